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
	static boolean sawSplash;

	static synchronized void start() throws Exception {
		if (canvas != null) return;
		new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "relaxed",
				new java.io.File(System.getProperty("jad")).toURI().toString() })).start();
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof Canvas, 20000);
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
		game = canvas.getClass();
		waitFor(() -> (sawSplash |= state() < 0) && state() == 1, 20000);
	}

	/** Back on the title with no game in progress, as after leaving the menu. */
	static void title() throws Exception {
		start();
		set("gamePaused", false);
		set("screenState", (byte) 1);
		Thread.sleep(100);
	}

	static Object menu(String name) throws Exception {
		Field f = game.getClassLoader().loadClass("GameMenu").getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static int menuNum(String name) throws Exception { return ((Number) menu(name)).intValue(); }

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

	/** A key press and release, delivered on the emulator's event thread as its keypad does. */
	static void press(int keyCode) throws Exception {
		key("keyPressed", keyCode);
		key("keyReleased", keyCode);
	}

	static void key(String method, int keyCode) throws Exception {
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(() -> {
			try { if (method.endsWith("Notify")) call(method); else call(method, keyCode); } catch (Exception e) { throw new RuntimeException(e); } finally { done.countDown(); }
		});
		done.await(5, java.util.concurrent.TimeUnit.SECONDS);
		Thread.sleep(60);
	}

	static int action(int gameAction) { return canvas.getKeyCode(gameAction); }

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
}
