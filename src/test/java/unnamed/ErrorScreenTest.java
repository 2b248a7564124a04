/*
 * Starts the MIDlet in the emulator's own class loader, with a temporary directory as its app
 * class path whose 6.png holds three bytes that form no image. It waits for errorCode -3, then
 * checks the drawn error screen and that only FIRE makes the MIDlet ask to stop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** An image that fails to load stops the start on the error screen. */
public class ErrorScreenTest {
	@Test
	public void aBrokenImageShowsTheErrorCodeAndOnlyFireExits() throws Exception {
		File art = Files.createTempDirectory("art").toFile();
		Files.write(new File(art, "6.png").toPath(), new byte[] { 1, 2, 3 });
		final Host host = new Host(false, "--appclasspath", art.toURI().toString());
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Host.get(host.midlet, "errorCode").equals(-3);
			}
		});
		// The pause gives the loop time to draw the error screen into the back buffer.
		Thread.sleep(300);
		Image frame = (Image) Host.get(host.screen(), "backBuffer");
		int[] band = new int[frame.getWidth() * 12];
		// Reads 12 rows from y 10 across the full width: the first pixel must be white, and at
		// least one pure black pixel shows the text.
		frame.getRGB(band, 0, frame.getWidth(), 0, 10, frame.getWidth(), 12);
		boolean text = false;
		for (int pixel : band)
			text |= (pixel & 0xFFFFFF) == 0;
		assertEquals(0xFFFFFF, band[0] & 0xFFFFFF);
		assertTrue("the error text", text);
		host.key(Host.DOWN, Host.SOFT);
		assertEquals(0, host.state());
		assertFalse((Boolean) Host.get(host.screen(), "stopRequested"));
		host.key(Host.FIRE);
		assertTrue((Boolean) Host.get(host.screen(), "stopRequested"));
	}
}
