/*
 * Starts the MIDlet through Phone, then checks that the splash was shown and that the image strip,
 * title image and footer image were loaded.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashLeadsToTitleWithImagesLoaded() throws Exception {
		Phone.start();
		assertTrue(Phone.sawSplash);
		Image[] images = (Image[]) Phone.get("images");
		assertEquals(12, images[0].getWidth());
		assertEquals(32, images[19].getHeight());
		assertNotNull(Phone.get("titleImage"));
		assertNotNull(Phone.get("footerImage"));
	}
}
