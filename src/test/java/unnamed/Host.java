package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts unnamed.Bugalug in MicroEmulator's headless host and drives it by key codes through its
 * live GameScreen. With the system class loader the MIDlet's classes are the test's own; with the
 * emulator's loader (which alone finds the sounds) they are reached by reflection.
 */
final class Host {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;

	MIDlet midlet;

	Host(boolean systemLoader, String... options) {
		final List<String> args = new ArrayList<String>(Arrays.asList(options));
		if (systemLoader) {
			args.add("--appclassloader");
			args.add("system");
		}
		args.add("unnamed.Bugalug");
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Headless.main(args.toArray(new String[0]));
			}
		});
		thread.setDaemon(true);
		thread.start();
		awaitMidlet();
	}

	/** Starts the MIDlet on the test's own classes and waits for its main menu. */
	static Bugalug atMainMenu() {
		Host host = new Host(true);
		host.awaitState(1);
		return (Bugalug) host.midlet;
	}

	/** Starts the MIDlet again in the same emulator, as a phone would after an exit. */
	void restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		awaitMidlet();
	}

	private void awaitMidlet() {
		final MIDlet old = midlet;
		midlet = null;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				MIDlet current = MIDletBridge.getCurrentMIDlet();
				if (current != old && current != null && current.getClass().getName().equals("unnamed.Bugalug"))
					midlet = current;
				return midlet != null && get(midlet, "screen") != null;
			}
		});
	}

	Object screen() {
		return get(midlet, "screen");
	}

	int state() {
		return (Integer) call(midlet, "peekStack", 0);
	}

	/** Presses a key until the game loop has taken it, then releases it and waits for its dispatch. */
	void key(int... codes) {
		for (int code : codes) {
			final Object screen = screen();
			call(screen, "keyPressed", code);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return (Integer) get(screen, "pressedNext") == 0;
				}
			});
			call(screen, "keyReleased", code);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return (Integer) get(screen, "releasedKeys") == 0 && (Integer) get(screen, "pendingReleased") == 0
							|| (Boolean) get(screen, "stopRequested");
				}
			});
		}
	}

	/** Waits for the state, skipping the timed screens of the start with a key. */
	void awaitState(final int state) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				int current = state();
				if (current != state && (current == 3 || current == 4))
					key(FIRE);
				return state() == state;
			}
		});
	}

	static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					fail("timed out");
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A field by name, searched up the class chain; static fields too. */
	static Object get(Object target, String name) {
		try {
			return field(target.getClass(), name).get(target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> type, String name) {
		for (; type != null; type = type.getSuperclass())
			for (Field f : type.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new AssertionError("no field " + name);
	}

	/** A public method by name and argument count. */
	static Object call(Object target, String name, Object... args) {
		for (Method m : target.getClass().getMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
				try {
					return m.invoke(target, args);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
		throw new AssertionError("no method " + name);
	}
}
