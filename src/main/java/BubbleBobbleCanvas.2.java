import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class BubbleBobbleCanvas extends FullCanvas {

	private static RecordStore rs;
	public static BubbleBobble game;
	private static Image[] i = new Image[33];
	private static DataInputStream dis = null;
	private static Graphics bImg;
	private static Image ing;
	private static DirectGraphics dg;
	private static Sound s;
	private static Random random = new Random();
	private static DeviceControl dc;
	private static int x_off_set;
	private static int y_off_set;
	private static int rect = 0;
	private static int tr = 0;
	private static int menuState = 0;

	private static int up = 0;
	private static int h = 6;
	private static int rid = 0;
	private static int fontState;
	private static int actionState;

	private static int dwn = 0;
	private static int keyStateFlag = 0;
	private static int pixelPosState = 0;
	private static int recordState = 0;
	private static int rid2 = 0;
	private static int resourceState = 1;
	private static int stateFlag = 0;

	private static int tick = 1;
	private static int ID = 0;
	private static int numRecordsState;
	private static int rid3;

	private static int scoreByte3;
	private static int scoreByte2;
	private static int scoreByte1;
	private static int scoreByte0;
	private static int ns;
	private static int score = 0;
	private static int serviceState;
	private static int sleepState;
	private static int selectedItem = 1;
	private static byte fires;
	private static short[] spriteY = new short[32];
	private static short[][] spriteState = new short[32][8];

	private static short t;
	private static byte music = 1;
	private static byte sound = 1;
	private static byte future = 0;
	private static byte[] buffer = new byte[777];
	private static boolean menu = false;

	private static byte[] bufsalvabile = new byte[22];

	public static byte gameOverFlag;

	private static boolean paintDone;

	private Font font;

	private static Image logo1;
	private static Image logoT;
	private static byte[] num3 = new byte[13];
	public byte wo = -2;
	private static int ty = 0;

	private final void drawMainMenu(boolean repaint) {
		Font menuFont = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		int height = menuFont.getHeight();
		int padding = 2;
		GameMenu.setArea(menuFont, 25,
				getHeight() - (height + padding));
		// "Continua" appears only while menu is true, so every item below it moves down one
		// position when a game can be resumed.
		if (menu) {
			GameMenu.beginItem(0, 0, 0, null, 0, 16777215,
					Graphics.TOP | Graphics.LEFT);
			GameMenu.addText("Continua", 3, 0,
					this.getWidth(), 0, height + padding);
			GameMenu.endItem();
		}
		GameMenu.beginItem(0, 0, 0, null, 0, 16777215,
				Graphics.TOP | Graphics.LEFT);
		GameMenu.addText("Nuova partita", 3, 0,
				this.getWidth(), 0, height + padding);
		GameMenu.endItem();
		GameMenu.beginItem(0, 0, 0, null, 0, 16777215,
				Graphics.TOP | Graphics.LEFT);
		GameMenu.addText("Seleziona livello", 3, 0,
				this.getWidth(), 0, height + padding);
		GameMenu.endItem();
		GameMenu.beginItem(0, 0, 0, null, 0, 16777215,
				Graphics.TOP | Graphics.LEFT);
		GameMenu.addText("Impostazioni", 3, 0,
				this.getWidth(), 0, height + padding);
		GameMenu.endItem();
		GameMenu.beginItem(0, 0, 0, null, 0, 16777215,
				Graphics.TOP | Graphics.LEFT);
		GameMenu.addText("Istruzioni", 3, 0,
				this.getWidth(), 0, height + padding);
		GameMenu.endItem();
		GameMenu.beginItem(0, 0, 0, null, 0, 16777215,
				Graphics.TOP | Graphics.LEFT);
		GameMenu.addText("Informazioni", 3, 0,
				this.getWidth(), 0, height + padding);
		GameMenu.endItem();
		GameMenu.beginItem(0, 0, 0, null, 0, 16777215,
				Graphics.TOP | Graphics.LEFT);
		GameMenu.addText("Esci", 3,
				0, this.getWidth(), 0, height + padding);
		GameMenu.endItem();
		GameMenu.layout();
		GameMenu.show(repaint);
	}

	private void drawLevelScreen(Graphics graphics) {
		try {
			drawTitleBar(graphics, GameMenu.font,
					"BubbleBobble");
			graphics.setColor(0, 0, 187);
			GameMenu.paintHighlight(this, graphics);
			GameMenu.paintItems(this, graphics);
			if (GameMenu.hasMoreAbove()
					|| GameMenu.hasMoreBelow()) {
				// The scroll arrow is drawn only when the list extends past the visible area.
				graphics.drawImage(i[32],
						this.getWidth() >> 1, this.getHeight() - font.getHeight(),
						Graphics.TOP | Graphics.HCENTER);
			}
			drawSoftKeys(graphics, "Seleziona", "Indietro");
		} catch (Exception e) {
		}
	}

	private void drawSettings(Graphics graphics) {
		try {
			GameMenu.font = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			drawTitleBar(graphics, GameMenu.font, "Impostazioni");
			int settingsAreaTop = getRowY(GameMenu.font) + 2;
			int x = settingsAreaTop + GameMenu.font.getHeight() + 2;
			// selectedItem 1 highlights the first row and 2 the row one font height plus 2 pixels
			// lower; any other value draws no highlight.
			if (selectedItem == 1) {
				graphics.setColor(0, 0, 255);
				graphics.fillRect(0, settingsAreaTop, this.getWidth(),
						GameMenu.font.getHeight());
			}
			else if (selectedItem == 2) {
				graphics.setColor(0, 0, 255);
				graphics.fillRect(0, x, this.getWidth(), GameMenu.font.getHeight());
			}
			graphics.setColor(255, 255, 255);
			if (sound == 1) {
				graphics.drawString("Suono attivo", 5,
						settingsAreaTop, Graphics.TOP | Graphics.LEFT);
			} else if (sound == 0) {
				graphics.drawString("Suono disattivo", 5,
						settingsAreaTop, Graphics.TOP | Graphics.LEFT);
			}
			drawSoftKeys(graphics, "Cambia", "Indietro");
		} catch (Exception e) {
		}
	}

	private final void drawTitleBar(Graphics graphics, Font font,
			String title) {
		graphics.setFont(font);
		graphics.setColor(255, 255, 255);
		if (i[0].getHeight() > font.getHeight()) {
			graphics.drawImage(i[0], 0, 0,
					Graphics.TOP | Graphics.LEFT);
			if (i[0].getHeight()
					- font.getHeight() > 1) {
				// The title is centred only when half the free width exceeds the icon width; on a
				// 128-pixel screen with a 60-pixel title, 34 must exceed the icon width, otherwise
				// it is right-aligned to keep clear of the icon.
				if ((this.getWidth() - font.stringWidth(title))
						/ 2 > i[0].getWidth()) {
					// Subtraction binds tighter than the shift, so y is half the gap: a 20-pixel
					// icon over a 14-pixel font puts the title at 3.
					graphics.drawString(title, this.getWidth() >> 1,
							i[0].getHeight() - font.getHeight() >> 1,
							Graphics.TOP | Graphics.HCENTER);
				} else {
					graphics.drawString(title, this.getWidth(),
							i[0].getHeight() - font.getHeight() >> 1,
							Graphics.TOP | Graphics.RIGHT);
				}
			} else {
				if ((this.getWidth() - font.stringWidth(title))
						/ 2 > i[0].getWidth()) {
					graphics.drawString(title, this.getWidth() >> 1, 1,
							Graphics.TOP | Graphics.HCENTER);
				} else {
					graphics.drawString(title, this.getWidth(), 1,
							Graphics.TOP | Graphics.RIGHT);
				}
			}
		} else {
			graphics.drawImage(i[0], 0, font.getHeight() / 2,
					Graphics.LEFT | Graphics.VCENTER);
			if ((this.getWidth() - font.stringWidth(title)) / 2 > i[0].getWidth()) {
				graphics.drawString(title, this.getWidth() >> 1, 0,
						Graphics.TOP | Graphics.HCENTER);
			}
			else {
				graphics.drawString(title, this.getWidth(), 0,
						Graphics.TOP | Graphics.RIGHT);
			}
		}
		// The separator sits one pixel below the taller of icon and font; getRowY adds 3 so rows
		// start below it.
		graphics.drawLine(0, getTitleHeight(font) + 1, this.getWidth(),
				getTitleHeight(font) + 1);
	}

	private final int getTitleHeight(Font font) {
		if (i[0].getHeight() > font.getHeight()) {
			return i[0].getHeight();
		}
		return font.getHeight();
	}

	private final int getRowY(Font font) {
		return getTitleHeight(font) + 3;
	}

	private void drawInstructions(Graphics graphics) {
		try {
			drawTitleBar(graphics, font, "Istruzioni");
			graphics.setColor(0, 255, 0);
			GameMenu.paintFrom(this, graphics, getRowY(font) + 2);
			graphics.setColor(255, 255, 255);
			if (3 == GameMenu.page) {
				graphics.drawImage(i[19], this.getWidth() / 2, getRowY(font)
						+ 4 + font.getHeight(),
						Graphics.TOP | Graphics.HCENTER);
			}
			GameMenu.paintItems(this, graphics);
			graphics.drawImage(i[32],
					this.getWidth() >> 1, this.getHeight() - font.getHeight(),
					Graphics.TOP | Graphics.HCENTER);
			drawMenuButtons(graphics, font, "Altro", "Indietro");
		} catch (Exception e) {
		}
	}

	private void drawEnding(Graphics graphics) {
		try {
			// ty counts painted frames: 1 to 100 show the first page, 101 to 200 the second, and
			// 201 resets it so the sequence repeats.
			ty++;
			graphics.setFont(Font.getFont(0, 1, Font.SIZE_SMALL));
			if ((0 < ty) && (ty <= 100)) {
				// GameMenu.page marks which page's items are built, so text is laid out once per
				// page change rather than every frame.
				if (0 != GameMenu.page) {
					GameMenu.setArea(font, 15,
							this.getHeight() - font.getHeight()
									- 2);
					GameMenu.beginItem(0, 0, 0, null, 0,
							268435200, Graphics.TOP | Graphics.LEFT);
					GameMenu.addText(
							"Ora Hyper Drunk \u00e8 a terra e Bubby \u00e8 di nuovo umano!",
							3, 3,
							this.getWidth(), 0, 15);

					GameMenu.addText("S\u00ec!",
							3, 3,
							this.getWidth(), 0, 15);

					GameMenu.addText("Ce l'ho fatta!",
							3, 3,
							this.getWidth(), 0, 15);

					GameMenu.endItem();
					GameMenu.layout();
					GameMenu.page = 0;
				}
				GameMenu.paintItems(this, graphics);
				graphics.drawImage(i[26],
						(this.getWidth() - i[26].getWidth()) / 2, GameMenu.getContentBottom(),
						Graphics.TOP | Graphics.HCENTER);
			} else if ((100 < ty) && (ty <= 200)) {

				if (1 != GameMenu.page) {
					GameMenu.setArea(font, 15,
							this.getHeight() - font.getHeight()
									- 2);
					GameMenu.beginItem(0, 0, 0, null, 0,
							268435455, Graphics.TOP | Graphics.LEFT);
					GameMenu.addText(
							"Bubby riabbracci\u00f2 Betty e da quel momento vissero felici e contenti!",
							3, 3,
							this.getWidth(), 0, 15);
					GameMenu.endItem();
					GameMenu.beginItem(0, 0, 0, null, 0,
							268435455, Graphics.TOP | Graphics.HCENTER);
					GameMenu.addLine(this, "Ti voglio bene!", 15);
					GameMenu.addLine(this, "Anch'io!", 15);
					GameMenu.endItem();
					GameMenu.page = 1;
					GameMenu.layout();
				}
				GameMenu.paintItems(this, graphics);
				dg.drawImage(i[26], 50, 105, Graphics.TOP
						| Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
				dg.drawImage(i[27], 65, 105, Graphics.TOP
						| Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
				graphics.drawImage(i[25], 35, 110,
						Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(i[25], 25, 100,
						Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(i[25], 35, 90,
						Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(i[25], 80, 110,
						Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(i[25], 90, 100,
						Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(i[25], 100, 90,
						Graphics.TOP | Graphics.LEFT);
			} else {
				ty = 0;
			}
			graphics.setFont(Font.getFont(0, 1, Font.SIZE_MEDIUM));
			drawSoftKeys(graphics, "", "Esci");
		} catch (Exception exc) {
		}
	}

	private final void drawAboutText() {
		// Setting wo here makes the next paint show these lines through drawInfo.
		wo = 104;
		Font menuFont = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		GameMenu.setArea(menuFont, getRowY(menuFont),
				this.getHeight() - menuFont.getHeight() - 2);
		GameMenu.setArea(menuFont, getRowY(menuFont), this.getHeight()
				- menuFont.getHeight() - 1);
		GameMenu.beginItem(0, 0, 0, null, 15,
				268435455, Graphics.TOP | Graphics.HCENTER);
		GameMenu.addLine(this, "BubbleBobble", 15);
		GameMenu.addLine(this,
				"vers. " + game.getAppProperty("MIDlet-Version") + "",
				15);
		GameMenu.addLine(this, game.getAppProperty("MIDlet-builddate"),
				15);
		GameMenu.addLine(this, "Supporto: support@ publisher.example",
				15);
		GameMenu.endItem();
		GameMenu.layout();
	}

	private void drawInfo(Graphics graphics) {
		drawTitleBar(graphics, GameMenu.font, "Informazioni");
		GameMenu.paintItems(this, graphics);
		drawSoftKeys(graphics, "", "Indietro");
	}

	private final void drawSplash(Graphics graphics, int i, int j, String s) {
		drawFullScreenImage(graphics, i, j, Image.createImage(s));
		Image image = null;
		System.gc();
	}

	private final void drawFullScreenImage(Graphics graphics, int i, int j,
			Image img) {
		graphics.setColor(i);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		graphics.drawImage(img, (this.getWidth() - img.getWidth()) / 2,
				(this.getHeight() - img.getHeight()) / 2, Graphics.TOP
						| Graphics.LEFT);
		graphics.setColor(j);
		graphics.drawLine(0, 0, this.getWidth(), 0);
		graphics.drawLine(0, this.getHeight() - 1, this.getWidth(),
				this.getHeight() - 1);
		graphics.drawLine(0, 0, 0, this.getHeight());
		graphics.drawLine(this.getWidth() - 1, 0, this.getWidth() - 1,
				this.getHeight());
	}

	public final synchronized void paint(Graphics g) {
		try {
			if (wo == 4) {
				return;
			}
			// Cleared here and set again only after every branch finishes, which is what gameLoop
			// waits on.
			paintDone = false;
			clearScreen(g);
			dg = DirectUtils.getDirectGraphics(g);
			if (-2 == wo
					|| -4 == wo) {
				drawSplash(g, 0, 16777215, "/ts.png");
			} else if (-1 == wo) {
				logo1 = Image.createImage("/gs.png");
				drawFullScreenImage(g, 0, 16777215, logo1);
				logoT = Image.createImage("/ts1.png");
			}
			else {
				// Translations accumulate, so the origin is first moved back to 0,0 and the clip
				// reset before any screen draws.
				g.translate(-g.getTranslateX(), -g.getTranslateY());
				g.setClip(0, 0, this.getWidth(), this.getHeight());
				clearScreen(g);

				if (wo == 0) {
					// Asset loading is retried on every -1, blocking this paint until it succeeds;
					// the offscreen image and initGame come after it.
					while (loadAssets() == -1) {
					}
					ing = Image.createImage(180, 192);

					bImg = ing.getGraphics();
					initGame();
					System.gc();
				} else if (2 != wo) {
					if (wo == 1) {
						drawPlayScreen(g);
					} else if (wo == 3) {
						drawOptionsMenu(g);

					} else if (wo == 5) {
						drawIntro(g);
						// The intro lasts 40 painted frames, then switches to wo == 1 and returns
						// to the menu with no game in progress.
						ID++;
						if (ID == 40) {
							wo = 1;
							resetToMenu();
							ID = 0;
							menu = false;
						}
					} else if (wo == 100) {
						drawLevelScreen(g);
					} else if (wo == 101) {
						drawScoreScreen(g);
					} else if (wo == 102) {
						drawSettings(g);
					} else if (wo == 103) {
						drawInstructions(g);
					} else if (wo == 104) {
						drawInfo(g);
					} else if (wo == 10) {

					} else if (wo == 11) {
						drawEnding(g);
					}
				} else if (wo == 2) {

					if (!menu) {
						// Play-area drawing is offset and clipped to 180x192, the same size as the
						// offscreen image made for wo == 0.
						g.translate(x_off_set - g.getTranslateX(), y_off_set
								- g.getTranslateY());
						g.setClip(0, 0, 180, 192);
						drawStory(g);
					}
				}
			}
			paintDone = true;

		} catch (Exception e) {
		}
	}

	public final void gameLoop() {
		initStorage();
		do {
			try {
				updateFrame();
				// A repaint is requested only after the previous paint reached its end; a paint
				// that throws before setting paintDone stops these requests.
				if (paintDone) {
					this.repaint();
					this.serviceRepaints();
				}
				// The 25 ms sleep is added on top of update and paint time, so the loop runs at
				// most about 40 frames a second; exceptions are swallowed and the loop never
				// exits.
				Thread.sleep(25L);
			} catch (Exception exception) {
			}
		} while (true);
	}

	private byte[] loadMap(byte worldNum, byte roomNum) {
		System.gc();
		try {
			dis = new DataInputStream(Class
					.forName("BubbleBobble")
					.getResourceAsStream("map" + worldNum + ".dat"));
			rid = 777;
			// Rooms are stored back to back, 777 bytes each, so room 3 starts at byte 2331.
			dis.skipBytes(roomNum * rid);
			// The shared static buffer is returned, so every caller sees the same array; if
			// opening or reading throws, it still holds the room loaded before.
			dis.read(buffer);
			dis.close();
		} catch (Exception exception) {
		}
		System.gc();
		return buffer;
	}

	private int initStorage() {
		System.gc();
		DeviceControl.setLights(0, 100);
		loadGame();
		return 0;
	}

	// Saved record: 10, future, score as four bytes (high byte first), music, sound
	private int loadGame() {
		int savedRecordSize = 0;
		try {
			rs = RecordStore.openRecordStore("BubbleBobble", true);
			if (rs.getNumRecords() != 0) {
				// Only record 1 is ever read, written or created; a stored record longer than the
				// 22-byte buffer makes getRecord throw, and the method then returns -1 with the
				// earlier field values kept.
				savedRecordSize = rid = rs.getRecordSize(1);
				rs.getRecord(1, bufsalvabile, 0);
				rid3 = 0;
				gameOverFlag = bufsalvabile[rid3++];
				// The byte read just above is replaced here, so gameOverFlag is 10 after any
				// successful load.
				gameOverFlag = 10;
				future = bufsalvabile[rid3++];
				scoreByte3 = (bufsalvabile[rid3++] << 24) & 0xff000000;
				scoreByte2 = (bufsalvabile[rid3++] << 16) & 0x00ff0000;
				scoreByte1 = (bufsalvabile[rid3++] << 8) & 0x0000ff00;
				scoreByte0 = (bufsalvabile[rid3++]) & 0x000000ff;
				score = scoreByte3 | scoreByte2 | scoreByte1 | scoreByte0;
				music = bufsalvabile[rid3++];
				sound = bufsalvabile[rid3++];
				rs.closeRecordStore();
				return savedRecordSize;
			} else {
				rid3 = 0;
				gameOverFlag = 10;
				music = 1;
				sound = 1;
				future = 0;
				score = 0;
				numRecordsState = 0;
				while (numRecordsState < 13) {
					num3[numRecordsState] = 0;
					numRecordsState++;
				}
				fires = 0;

				// The fresh record uses the same eight-byte layout as saveGame and is written at
				// the full 22-byte length, the unused tail left zero.
				bufsalvabile[rid3++] = 10;
				bufsalvabile[rid3++] = future;
				bufsalvabile[rid3++] = (byte) (score >> 24);
				bufsalvabile[rid3++] = (byte) ((score & 0x00ff0000) >> 16);
				bufsalvabile[rid3++] = (byte) ((score & 0x0000ff00) >> 8);
				bufsalvabile[rid3++] = (byte) (score & 0x000000ff);
				bufsalvabile[rid3++] = music;
				bufsalvabile[rid3++] = sound;

				rs.addRecord(bufsalvabile, 0, bufsalvabile.length);
				rs.closeRecordStore();
				return 0;
			}
		} catch (Exception exception) {
		}
		return -1;
	}

	public final int saveGame() {
		try {
			// Opened without create, so this returns -1 unless loadGame has already created the
			// store and record 1.
			RecordStore rs2 = RecordStore.openRecordStore("BubbleBobble",
					false);
			int i = 0;
			bufsalvabile[i++] = 10;
			// Progress only moves forward: with t = 5 and future = 3, future becomes 4; a lower t
			// leaves it unchanged, and score likewise keeps the larger of ns and the stored value.
			if (t > future) {
				future = (byte) (t - 1);
			}

			bufsalvabile[i++] = future;
			if (ns > score) {
				score = ns;
			}
			// The byte casts keep only the low eight bits of each shifted value, giving the
			// high-byte-first order that loadGame rebuilds.
			bufsalvabile[i++] = (byte) (score >> 24);
			bufsalvabile[i++] = (byte) ((score & 0x00ff0000) >> 16);
			bufsalvabile[i++] = (byte) ((score & 0x0000ff00) >> 8);
			bufsalvabile[i++] = (byte) (score & 0x000000ff);
			bufsalvabile[i++] = music;
			bufsalvabile[i++] = sound;
			rs2.setRecord(1, bufsalvabile, 0, bufsalvabile.length);
			rs2.closeRecordStore();
			return 0;
		} catch (Exception exception) {
		}
		return -1;
	}

}
