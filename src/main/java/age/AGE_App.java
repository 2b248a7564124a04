/*
 * Runs a MIDlet whose lifecycle calls go to a shared GameScreen, and gives subclasses a state
 * stack and record store persistence. The stack of up to 32 ints changes only through replaceTop,
 * pushState, popState and popTo, which report to the abstract onLeave and onTransition hooks.
 * Saving is beginWrite, then writes, then saveRecord. Loading is loadRecord, then reads in the
 * same order, then closeRead. Stack misuse sets the static errorCode, which drawError paints.
 */
package age;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.GameScreen;
import unnamed.ScreenPainter;

/*
 * Core controller: owns the screen and painter, keeps a stack of game states and
 * offers simple record store persistence.
 */
public abstract class AGE_App extends MIDlet {
	public abstract void onKeyPressed(int keyCode);

	public abstract void onTick(int elapsedTime);

	public abstract void onPaint();

	public abstract void onLoaded(int slot);

	public abstract void onInit();

	public abstract void onTransition(int newState, int oldState);

	public abstract void onLeave(int state);

	/**
	 * The painter is sized while softkeys are shown, so it uses the game height with softkeys
	 * visible. The softkeys are hidden again once the painter exists. The screen draws through
	 * the same painter.
	 */
	public AGE_App() {
		screen = new GameScreen(this);
		screen.setSoftkeysVisible(true);
		graphics = new ScreenPainter(screen.getScreenWidth(), screen.getGameHeight(), screen.getScreenWidth(), screen.getGameHeight(), true, screen);
		screen.setSoftkeysVisible(false);
		screen.painter = graphics;
		random = new Random();
		random.setSeed(System.currentTimeMillis());
	}

	public final void startApp() {
		screen.resume();
	}

	public final void pauseApp() {
		screen.pause();
	}

	public final void destroyApp(boolean unconditional) {
		screen.requestStop();
	}

	public final void exit() {
		screen.stopSound();
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * Starts a fresh buffer for the named store and drops any unsaved one; always returns 0.
	 */
	public final int beginWrite(String name) {
		storeName = name;
		output = new ByteArrayOutputStream();
		dataOut = new DataOutputStream(output);
		return 0;
	}

	/**
	 * Returns 0 on success and 2 on failure, as the other calls here do. A failed write drops the
	 * buffer, so later writes and saveRecord return 2 until beginWrite runs again.
	 */
	public final int writeBool(boolean value) {
		if (output == null)
			return 2;

		try {
			dataOut.writeBoolean(value);
		} catch (Exception e) {
			output = null;
			dataOut = null;
			return 2;
		}

		return 0;
	}

	public final int writeInt(int value) {
		if (output == null)
			return 2;

		try {
			dataOut.writeInt(value);
		} catch (Exception e) {
			output = null;
			dataOut = null;
			return 2;
		}

		return 0;
	}

	public final int writeLong(long value) {
		if (output == null)
			return 2;

		try {
			dataOut.writeLong(value);
		} catch (Exception e) {
			output = null;
			dataOut = null;
			return 2;
		}

		return 0;
	}

	/**
	 * Record 1 is overwritten when present and otherwise added, so the store holds one save. The
	 * buffer stays after success, so a repeat call writes the same bytes again.
	 */
	public final int saveRecord() {
		if (output == null)
			return 2;

		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(storeName, true);
			byte[] data = output.toByteArray();

			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}

			store.closeRecordStore();
			return 0;
		} catch (Exception e) {
			// A failed write still closes the store it opened.
			try {
				store.closeRecordStore();
			} catch (Exception closeFailed) {
			}
			return 2;
		}
	}

	public final int loadRecord(String name) {
		try {
			byte[] data = null;
			RecordStore store;

			// The store is created if absent. With no record, data stays null and the stream built
			// from it throws, giving 2.
			if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
				data = store.getRecord(1);
			}

			store.closeRecordStore();
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			dataIn = new DataInputStream(stream);
			return 0;
		} catch (Exception e) {
			return 2;
		}
	}

	/**
	 * Values must be read in the order they were written. Before a successful load, after
	 * closeRead or after any failed read, reads return false or 0.
	 */
	public final boolean readBool() {
		if (dataIn == null)
			return false;

		try {
			return dataIn.readBoolean();
		} catch (Exception e) {
		}

		dataIn = null;
		return false;
	}

	public final int readInt() {
		if (dataIn == null)
			return 0;

		try {
			return dataIn.readInt();
		} catch (Exception e) {
		}

		dataIn = null;
		return 0;
	}

	public final long readLong() {
		if (dataIn == null)
			return 0L;

		try {
			return dataIn.readLong();
		} catch (Exception e) {
		}

		dataIn = null;
		return 0L;
	}

	public final int closeRead() {
		if (dataIn == null)
			return 2;

		dataIn = null;
		return 0;
	}

	/**
	 * Depth 0 is the top: with stackTop 2, depth 1 gives stack[1] and depth 3 gives -1.
	 */
	public final int peekStack(int depth) {
		return depth <= stackTop ? stack[stackTop - depth] : -1;
	}

	/**
	 * onLeave sees the replaced state before onTransition reports the change.
	 */
	public final void replaceTop(int state) {
		int previous = stack[stackTop];
		stack[stackTop] = state;
		onLeave(previous);
		onTransition(state, previous);
	}

	public final void pushState(int state) {
		int previous = stack[stackTop];

		// With all 32 slots used the push is refused and errorCode becomes -2, yet onTransition
		// still reports the state.
		if (stackTop < 31) {
			stack[++stackTop] = state;
		} else {
			errorCode = -2;
		}

		onTransition(state, previous);
	}

	public final void popState() {
		// The bottom entry is never popped; an attempt sets errorCode -1 and calls no hook.
		if (stackTop > 0) {
			int current = stack[stackTop];
			int previous = stack[--stackTop];
			onLeave(current);
			onTransition(previous, current);
		} else {
			errorCode = -1;
		}
	}

	// Pops states until the given one is on top; flags an error if it was not on the stack.
	public final void popTo(int state) {
		// Each popped state is passed to onLeave; onTransition runs only when the state was
		// found.
		int previous = stack[stackTop];
		
		while(stackTop >= 0 && stack[stackTop] != state) {
			onLeave(stack[stackTop--]);
		}
		
		// When the state was not found, it becomes the sole entry. If it was already on top
		// nothing is popped, but onTransition(state, state) still runs.
		if (stackTop == -1) {
			stackTop = 0;
			stack[stackTop] = state;
			errorCode = -1;
		} else {
			onTransition(state, previous);
		}
	}

	/**
	 * Returns true after painting the error, so a caller can skip its normal drawing.
	 */
	public final boolean drawError() {
		if (errorCode != 0) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, screen.getScreenWidth(), screen.getGameHeight());
			graphics.setColor(0);
			graphics.drawString(0, new StringBuffer("Error: ").append(errorCode).toString(), screen.getScreenWidth() >> 1, 10, 2);
			return true;
		} else {
			return false;
		}
	}

	public static int errorCode = 0;
	public static ScreenPainter graphics;
	public static GameScreen screen;
	private static Random random;
	private ByteArrayOutputStream output = null;
	private DataOutputStream dataOut = null;
	private DataInputStream dataIn = null;
	private String storeName;
	private static int[] stack = new int[32];
	private static int stackTop;
}
