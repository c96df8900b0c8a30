/*
 * Creates the game canvas, makes it current, and runs its game loop on a minimum-priority thread;
 * the lifecycle callbacks only change the canvas's state fields.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BubbleBobble extends MIDlet implements Runnable {
	//--------------------------------------------------------------------------
	private BubbleBobbleCanvas					screen;
	//--------------------------------------------------------------------------
	private Thread							gameThread;
	//--------------------------------------------------------------------------
	final public void startApp() {
		// startApp also runs at first launch, so the earlier state is put back only when the
		// canvas is still in the paused state 4.
		if (screen.screenState == 4) {	screen.screenState = screen.previousState; screen.tick = 0; }
		screen.pauseTimer = 0;
	}
	//--------------------------------------------------------------------------
	final public void pauseApp() {
		// The current state is kept so that startApp can return to it after the pause.
		screen.previousState = screen.screenState; screen.screenState = 4;
	}
	//--------------------------------------------------------------------------
	final public void destroyApp(final boolean max) {
		screen.saveGame();
		screen.screenState = -4;
		screen.repaint();
		// serviceRepaints paints the state -4 frame at once, and the sleep leaves it on screen
		// before the MIDlet ends.
		screen.serviceRepaints();
		try { Thread.sleep(2000L); } catch (final Exception e) {}
	}
	//--------------------------------------------------------------------------
	final public void run() { screen.gameLoop(); }
	//--------------------------------------------------------------------------
	public BubbleBobble() {
		screen = new BubbleBobbleCanvas(255, 255);
		Display.getDisplay(this).setCurrent(screen); BubbleBobbleCanvas.game = this;
		(gameThread = new Thread(this)).setPriority(Thread.MIN_PRIORITY); gameThread.start();
	}
}
