/*
 * Presses the right soft key on the title screen, waits for state -4 and for the press to return,
 * then checks that loadGame brings back the best score set before the exit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Runs last (the tests run in name order): it ends the MIDlet. */
public class TitleExitTest {
	@Test
	public void exitFromTheTitleSavesShowsTheSplashAndEnds() throws Exception {
		Phone.title();
		Phone.set("bestScore", 4321);
		Phone.set("score", 0);
		Thread exit = new Thread(() -> { try { Phone.press(Phone.RIGHT_SOFT); } catch (Exception e) { } });
		exit.start();
		Phone.waitFor(() -> Phone.state() == -4, 3000);
		exit.join(6000);
		assertFalse("destroyApp and notifyDestroyed returned", exit.isAlive());
		// Cleared first, so that 4321 can only come from what loadGame reads back.
		Phone.set("bestScore", 0);
		Phone.call("loadGame");
		assertEquals(4321, Phone.num("bestScore"));
	}
}
