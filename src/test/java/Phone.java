import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet once, from its JAD, in MicroEmulator's headless host with the relaxed
 * class loader, and reaches the game's canvas and its fields by reflection, since the MIDlet's
 * classes live in the emulator's class loader.
 */
class Phone {
	static MIDlet midlet;
	static Canvas canvas;
	static Class<?> game;

	static synchronized void start() throws Exception {
		if (canvas != null) return;
		new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "relaxed",
				new java.io.File(System.getProperty("jad")).toURI().toString() })).start();
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof Canvas, 20000);
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
		game = canvas.getClass();
		waitFor(() -> state() == 1, 20000);
	}

	interface Check { boolean ok() throws Exception; }

	static void waitFor(Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	static Field field(String name) throws Exception {
		Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception { return field(name).get(canvas); }

	static int num(String name) throws Exception { return ((Number) get(name)).intValue(); }

	static void set(String name, Object value) throws Exception { field(name).set(canvas, value); }

	static int state() throws Exception { return num("screenState"); }

	static Object call(String name, Object... args) throws Exception {
		for (Method m : game.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(canvas, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** A key press and release on the canvas, then a few frames for the game to take it in. */
	static void press(int keyCode) throws Exception {
		call("keyPressed", keyCode);
		Thread.sleep(60);
		call("keyReleased", keyCode);
		Thread.sleep(60);
	}

	static int action(int gameAction) { return canvas.getKeyCode(gameAction); }

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
}
