/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves. The
 * DirectGraphics it hands out draws on the given Graphics with MIDP 2.0 drawRegion and
 * fillTriangle. Nokia turns counter-clockwise, MIDP's Sprite transforms clockwise.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				int transform = Sprite.TRANS_NONE;
				if (manipulation == FLIP_HORIZONTAL) {
					transform = Sprite.TRANS_MIRROR;
				} else if (manipulation == ROTATE_90) {
					transform = Sprite.TRANS_ROT270;
				} else if (manipulation == ROTATE_180) {
					transform = Sprite.TRANS_ROT180;
				} else if (manipulation == ROTATE_270) {
					transform = Sprite.TRANS_ROT90;
				}
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
						anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
			}

			public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
				int color = g.getColor();
				g.setColor(argbColor & 0xFFFFFF);
				g.fillTriangle(x1, y1, x2, y2, x3, y3);
				g.setColor(color);
			}
		};
	}
}
