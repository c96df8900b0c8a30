/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a Canvas that
 * takes the whole screen. The soft keys reach keyPressed as -6 (left) and -7 (right).
 * MicroEmulator 2.0.4 calls showNotify before a canvas becomes current and fails on a
 * serviceRepaints made there while nothing is current yet, so a blank screen is made current
 * first. The MIDlet being built is asked of the emulator's own MIDletBridge, as the one that the
 * relaxed class loader gives this class is a separate copy.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
		try {
			Class bridge = ClassLoader.getSystemClassLoader().loadClass("org.microemu.MIDletBridge");
			Object context = bridge.getMethod("getMIDletContext").invoke(null);
			Display display = Display.getDisplay((MIDlet) context.getClass().getMethod("getMIDlet").invoke(context));
			if (display.getCurrent() == null) {
				display.setCurrent(new Form(""));
			}
		} catch (Exception e) {
		}
	}
}
