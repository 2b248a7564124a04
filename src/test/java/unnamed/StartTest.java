/*
 * Follows the start from loading to the main menu on the emulator's class loader, keeping any
 * loading progress strictly between 0 and 100 seen while waiting for state 4. Once the preferences
 * carry the save version, FIRE moves from 4 to 3. State 3 is expected to hold for 2 s and to reach
 * the main menu within a further 1 s.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The start, in the emulator's own class loader, where the sounds load too. */
public class StartTest {
	@Test
	public void loadingSplashAndLogoLeadToTheMainMenu() throws Exception {
		final Host host = new Host(false);
		final int[] partly = { 0 };
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				int progress = (Integer) Host.call(host.screen(), "getLoadProgress");
				if (progress > 0 && progress < 100)
					partly[0] = progress;
				return host.state() == 4;
			}
		});
		assertTrue("a loading step between 0 and 100", partly[0] > 0);
		final Object logic = Host.get(host.midlet, "logic");
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Host.get(logic, "saveVersion").equals(0xdadebeef);
			}
		});
		host.key(Host.FIRE);
		assertEquals(3, host.state());
		Thread.sleep(2000);
		assertEquals(3, host.state());
		Thread.sleep(1000);
		assertEquals(1, host.state());
	}
}
