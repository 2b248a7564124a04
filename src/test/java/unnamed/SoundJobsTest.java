/*
 * Plays options, the pause menu, sound playback, exit and restart on a MIDlet in the emulator's
 * class loader, so every field and method is reached through Host.get and Host.call. Before each
 * test, a MIDlet that has asked to stop is restarted in the same emulator; then the main menu is
 * reached and item 0 selected. The helpers read the game logic and the menu by reflection, and
 * assertEnded waits until the MIDlet has left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Host.DOWN;
import static unnamed.Host.FIRE;
import static unnamed.Host.SOFT;
import static unnamed.Host.UP;
import static unnamed.Host.call;
import static unnamed.Host.get;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The jobs that need the sounds (the music items exist only while sound 4 loaded), the exit and
 * the restart, in the emulator's own class loader: the MIDlet is reached by reflection.
 */
public class SoundJobsTest {
	static Host host;

	@BeforeClass
	public static void start() {
		host = new Host(false);
	}

	@Before
	public void atMainMenuTop() {
		if ((Boolean) get(host.screen(), "stopRequested"))
			host.restart();
		host.awaitState(1);
		while (selected() != 0)
			host.key(UP);
	}

	@Test
	public void optionsSaveTheMusicFlagAndResetBestTimesAfterYes() {
		// Item 4 opens options (state 7), whose first item shows text 14. FIRE switches it to 15
		// and saves at once, so prefs.bin holds the version with music off.
		host.key(DOWN, DOWN, DOWN, DOWN, FIRE);
		assertEquals(7, host.state());
		assertEquals(14, item(0));
		host.key(FIRE);
		assertEquals(15, item(0));
		call(host.midlet, "loadRecord", "prefs.bin");
		assertEquals(0xdadebeef, call(host.midlet, "readInt"));
		assertEquals(false, call(host.midlet, "readBool"));
		// The live best-times array, changed without saving.
		long[] best = (long[]) get(logic(), "bestTimes");
		best[2] = 100;
		// FIRE turns music back on, and item 1 opens the reset question (state 10). Its first
		// answer returns to options without resetting, with item 1 selected.
		host.key(FIRE);
		assertEquals(true, get(logic(), "musicOn"));
		host.key(DOWN, FIRE);
		assertEquals(10, host.state());
		host.key(FIRE);
		assertEquals(7, host.state());
		assertEquals(100, best[2]);
		assertEquals(1, selected());
		// The second answer saves the reset: music on and all seven best times -1.
		host.key(FIRE, DOWN, FIRE);
		assertEquals(7, host.state());
		call(host.midlet, "loadRecord", "prefs.bin");
		assertEquals(0xdadebeef, call(host.midlet, "readInt"));
		assertEquals(true, call(host.midlet, "readBool"));
		for (int i = 0; i < 7; i++)
			assertEquals(-1L, call(host.midlet, "readLong"));
		// SOFT returns to the main menu with item 4 selected again.
		host.key(SOFT);
		assertEquals(4, selected());
	}

	@Test
	public void pauseMenuResumesTogglesMusicAndGoesBack() throws Exception {
		// Starting level index 0 and pressing SOFT gives the pause menu (13); elapsed stays fixed
		// while paused and grows again once FIRE resumes.
		host.key(FIRE, FIRE, SOFT);
		assertEquals(13, host.state());
		long elapsed = (Long) get(logic(), "elapsed");
		Thread.sleep(300);
		assertEquals(elapsed, get(logic(), "elapsed"));
		host.key(FIRE);
		assertEquals(2, host.state());
		Thread.sleep(300);
		assertTrue((Long) get(logic(), "elapsed") > elapsed);
		// Item 1 of the pause menu switches music off and its label to text 15 while keeping the
		// selection; FIRE switches music on again, and item 2 returns to the main menu.
		host.key(SOFT, DOWN, FIRE);
		assertEquals(false, get(logic(), "musicOn"));
		assertEquals(15, item(1));
		assertEquals(1, selected());
		host.key(FIRE, DOWN, FIRE);
		assertEquals(true, get(logic(), "musicOn"));
		assertEquals(1, host.state());
	}

	@Test
	public void soundsPlayOneAtATimeForTheirDuration() {
		final Object screen = host.screen();
		Object map = get(host.midlet, "map");
		// Starting a level plays the map's sound 2; each sound id is looked up by index.
		host.key(FIRE, FIRE);
		int levelStart = (Integer) call(map, "getSoundId", 2);
		int jump = (Integer) call(map, "getSoundId", 1);
		assertEquals(levelStart, get(screen, "playerIndex"));
		assertEquals(Player.STARTED, ((Player) ((Vector<?>) get(screen, "players")).elementAt(levelStart)).getState());
		// The test expects 1 while the level-start sound is running; once the remaining time has
		// run out, it expects 0, with jump as the current player.
		assertEquals(1, call(screen, "playSound", jump, 1000));
		Callable<Boolean> soundOver = new Callable<Boolean>() {
			public Boolean call() {
				return (Integer) get(screen, "playbackRemaining") <= 0;
			}
		};
		Host.waitFor(soundOver);
		assertEquals(0, call(screen, "playSound", jump, 1000));
		assertEquals(jump, get(screen, "playerIndex"));
		int win = (Integer) call(map, "getSoundId", 3);
		assertEquals("stopping the last sound keeps the new one's time", 1, call(screen, "playSound", win, 1000));
		Host.waitFor(soundOver);
		@SuppressWarnings("unchecked")
		Vector<Object> players = (Vector<Object>) get(screen, "players");
		int loss = (Integer) call(map, "getSoundId", 0);
		Object lossPlayer = players.elementAt(loss);
		// A null entry makes the loss sound look like one that failed to load; the player is put
		// back afterwards.
		players.setElementAt(null, loss);
		assertEquals("a failed load leaves null", 1, call(screen, "playSound", loss, 1000));
		players.setElementAt(lossPlayer, loss);
		assertEquals("a sound that failed holds no time", 0, call(screen, "playSound", win, 1000));
		// Leaves the level through the pause menu's last item.
		host.key(SOFT, UP, FIRE);
	}

	@Test
	public void exitAsksFirstAndYesOrTheBackKeyEndsTheMidlet() {
		// UP wraps to item 5, the exit question (state 9). Its first answer goes back with item 5
		// still selected, and the second ends the MIDlet; after a restart, SOFT on the main menu
		// ends it too.
		host.key(UP, FIRE);
		assertEquals(9, host.state());
		host.key(FIRE);
		assertEquals(1, host.state());
		assertEquals(5, selected());
		host.key(FIRE, DOWN, FIRE);
		assertEnded();
		host.restart();
		host.awaitState(1);
		host.key(SOFT);
		assertEnded();
	}

	@Test
	public void preferencesAreReadBackAfterARestart() {
		((long[]) get(logic(), "bestTimes"))[3] = 321;
		// The music toggle saves the in-memory time along with the flag; then two SOFTs leave
		// options and end the MIDlet.
		host.key(DOWN, DOWN, DOWN, DOWN, FIRE, FIRE, SOFT, SOFT);
		assertEnded();
		host.restart();
		host.awaitState(1);
		assertEquals(false, get(logic(), "musicOn"));
		assertEquals(321L, ((long[]) get(logic(), "bestTimes"))[3]);
		// Switches music back on and leaves options for the tests that follow.
		host.key(DOWN, DOWN, DOWN, DOWN, FIRE, FIRE, SOFT);
	}

	private void assertEnded() {
		// The MIDlet must have asked to stop, and the emulator's current MIDlet must become one
		// that is not a Bugalug.
		assertTrue((Boolean) get(host.screen(), "stopRequested"));
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MIDletBridge.getCurrentMIDlet() != host.midlet;
			}
		});
		assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("unnamed.Bugalug"));
	}

	private Object logic() {
		return get(host.midlet, "logic");
	}

	private int selected() {
		return (Integer) get(get(host.midlet, "menu"), "selected");
	}

	private int item(int index) {
		// Text ids of the menu's items, by position.
		return ((int[]) get(get(host.midlet, "menu"), "itemIds"))[index];
	}
}
