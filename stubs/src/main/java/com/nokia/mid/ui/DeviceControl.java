/*
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. There are no
 * lights to drive: it only keeps the level last set.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	static int lightLevel = 100;

	public static void setLights(int num, int level) {
		lightLevel = level;
	}
}
