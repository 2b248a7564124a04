/*
 * Plays the MIDlet through its keys on the system class loader, so fields such as app.menu and
 * app.logic are read directly. Progress is followed by polling the state stack, the game state or
 * pixels of the back buffer. Each test starts on the main menu with item 0 selected; the helpers
 * start level one, make one jump and wait for it to land, or leave a level.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Host.DOWN;
import static unnamed.Host.FIRE;
import static unnamed.Host.LEFT;
import static unnamed.Host.RIGHT;
import static unnamed.Host.SOFT;
import static unnamed.Host.UP;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import age.AGE_App;

/** The jobs that need no sound, played by keys on the MIDlet in the headless host. */
public class GameJobsTest {
	static Host host;
	static Bugalug app;

	@BeforeClass
	public static void start() {
		host = new Host(true);
		app = (Bugalug) host.midlet;
	}

	@Before
	public void atMainMenuTop() {
		// Waits past the start screens, then steps UP until item 0 is selected.
		host.awaitState(1);
		while (app.menu.selected != 0)
			host.key(UP);
	}

	@Test
	public void menuMovesWrapsOpensAndReturnsFocus() {
		GameScreen screen = AGE_App.screen;
		// The game area stops above a soft-key bar that is one font height plus two pixels tall.
		assertEquals("soft key bar", screen.getHeight() - screen.fonts[0].getHeight() - 2, screen.getGameHeight());
		// UP from item 0 wraps to 5, the last of six items; three DOWNs then wrap to 0, 1 and 2,
		// and FIRE opens state 6. SOFT goes back with item 2 still selected.
		host.key(UP);
		assertEquals(5, app.menu.selected);
		host.key(DOWN, DOWN, DOWN, FIRE);
		assertEquals(6, host.state());
		host.key(SOFT);
		assertEquals(1, host.state());
		assertEquals(2, app.menu.selected);
	}

	@Test
	public void playOpensTheLevelListAndALevelOverTheWholeGameArea() {
		// Item 0 opens the level list (state 14) with eight entries; DOWN and FIRE start index 1,
		// whose board must equal layout 1, and the loop then paints the game area down to its
		// bottom-right corner.
		host.key(FIRE);
		assertEquals(14, host.state());
		assertEquals(8, app.menu.count);
		host.key(DOWN, FIRE);
		assertEquals(2, host.state());
		assertEquals(1, app.logic.level);
		assertArrayEquals(PuzzleGame.LEVEL_LAYOUTS[1], app.logic.board);
		awaitPixel(AGE_App.screen.getScreenWidth() - 1, AGE_App.screen.getGameHeight() - 1, 0x144650);
		leaveLevel();
	}

	@Test
	public void solvingLevelOneShowsTheTimeAndSavesTheBestTime() throws Exception {
		startLevelOne();
		// Five jumps take level one from six pegs to one; each call moves the cursor, selects with
		// FIRE, aims and fires again.
		jump(UP, FIRE, LEFT, FIRE);
		jump(RIGHT, RIGHT, DOWN, DOWN, FIRE, UP, FIRE);
		jump(RIGHT, FIRE, LEFT, FIRE);
		jump(LEFT, FIRE, RIGHT, FIRE);
		jump(UP, FIRE, DOWN, FIRE);
		assertEquals(1, app.logic.pieceCount);
		// State 2 ends the level, and the time is kept as the best time of level index 0. FIRE
		// then moves to state 8, and record 1 of prefs.bin holds the version, the music flag and
		// then this time.
		awaitGameState(2);
		long time = app.logic.currentScore;
		assertTrue(time > 0 && app.logic.bestTimes[0] == time);
		host.key(FIRE);
		assertEquals(8, host.state());
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("prefs.bin", false).getRecord(1)));
		assertEquals(0xdadebeef, saved.readInt());
		saved.readBoolean();
		assertEquals(time, saved.readLong());
		host.key(FIRE);
	}

	@Test
	public void noMoveLeftShowsGameOverThenTheLevelList() {
		startLevelOne();
		jump(UP, FIRE, LEFT, FIRE);
		// After two jumps four pegs are left and none can jump, so the game reaches state 3; FIRE
		// returns to the level list and SOFT to the main menu.
		jump(RIGHT, RIGHT, DOWN, FIRE, DOWN, FIRE);
		assertEquals(4, app.logic.pieceCount);
		awaitGameState(3);
		host.key(FIRE);
		assertEquals(14, host.state());
		host.key(SOFT);
	}

	@Test
	public void helpScrollsItsTextAndShowsTheScrollBar() {
		// Item 1 opens help (state 5), whose text is longer than its box; the scroll bar is drawn
		// white three pixels in from the box's right edge.
		host.key(DOWN, FIRE);
		assertEquals(5, host.state());
		TextBlock text = app.textBlock;
		assertTrue(text.lineCount > text.visibleLines);
		awaitPixel(text.x + text.width - 3, text.y + 2, Bugalug.colorWhite);
		// One DOWN per line runs past the end, and the first line stops at the number of hidden
		// lines.
		for (int i = 0; i < text.lineCount; i++)
			host.key(DOWN);
		assertEquals(text.lineCount - text.visibleLines, text.firstLine);
		host.key(UP);
		assertEquals(text.lineCount - text.visibleLines - 1, text.firstLine);
		host.key(FIRE);
		assertEquals(1, host.state());
		assertEquals(1, app.menu.selected);
	}

	@Test
	public void bestTimesShowARecordedTimeOnItsLevelsRow() {
		// Set directly in the live array. Item 3 opens state 8, whose row for level index 6 is
		// expected to show 0xC8C8C8 at x 150.
		app.logic.bestTimes[6] = 325;
		host.key(DOWN, DOWN, DOWN, FIRE);
		assertEquals(8, host.state());
		awaitPixel(150, app.boxY + 6 * AGE_App.graphics.getFontHeight(app.fontId), 0xC8C8C8);
		host.key(FIRE);
		assertEquals(1, host.state());
		assertEquals(3, app.menu.selected);
	}

	@Test
	public void keysHeldAcrossAHostPauseAreDropped() {
		// DOWN is pressed before the pause and released after it; the test expects it to be
		// dropped, so FIRE still opens item 0's level list.
		AGE_App.screen.keyPressed(DOWN);
		app.pauseApp();
		app.startApp();
		AGE_App.screen.keyReleased(DOWN);
		host.key(FIRE);
		assertEquals(14, host.state());
		host.key(SOFT);
	}

	/** A key fires on its release, and the soft key only while its label is shown. */
	@Test
	public void keysActOnReleaseAndTheSoftKeyNeedsItsLabel() throws Exception {
		// A key held for 200 ms does not move the selection, and its release moves to item 1.
		// Codes 56, 50 and 53 are the MIDP digit keys 8, 2 and 5, acting here as down, up and
		// fire, so item 1 (help) opens.
		AGE_App.screen.keyPressed(DOWN);
		Thread.sleep(200);
		assertEquals(0, app.menu.selected);
		AGE_App.screen.keyReleased(DOWN);
		host.key(56, 50, 53);
		assertEquals(5, host.state());
		// With both labels empty SOFT is ignored; once the second label shows text 6, it goes
		// back.
		AGE_App.screen.setSoftkeys("", "");
		host.key(SOFT);
		assertEquals(5, host.state());
		AGE_App.screen.setSoftkeys("", app.map.getText(6));
		host.key(SOFT);
		assertEquals(1, host.state());
	}

	private void startLevelOne() {
		// FIRE twice opens the level list and starts index 0, a board of six pegs.
		host.key(FIRE, FIRE);
		assertEquals(2, host.state());
		assertEquals(6, app.logic.pieceCount);
	}

	/** Keys that select, aim and fire, then the wait until the jump has landed. */
	private void jump(int... keys) {
		host.key(keys);
		// Right after the keys the game is in state 1 with the jump under way; it returns to 0
		// when the jump lands.
		assertEquals(1, app.logic.state);
		awaitGameState(0);
	}

	private void awaitGameState(final int state) {
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.logic.state == state;
			}
		});
	}

	private void leaveLevel() {
		// SOFT pauses (state 13); UP wraps to the pause menu's last item and FIRE takes it.
		host.key(SOFT);
		assertEquals(13, host.state());
		host.key(UP, FIRE);
	}

	/**
	 * Polls the screen's private back buffer until the pixel, with alpha masked off, has the
	 * colour.
	 */
	private void awaitPixel(final int x, final int y, final int rgb) {
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				int[] pixel = new int[1];
				((Image) Host.get(AGE_App.screen, "backBuffer")).getRGB(pixel, 0, 1, x, y, 1, 1);
				return (pixel[0] & 0xFFFFFF) == rgb;
			}
		});
	}
}
