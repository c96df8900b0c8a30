import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class BubbleBobbleCanvas extends FullCanvas {

	public BubbleBobbleCanvas(int nWidth, int nHeight) {
		// Any exception silently skips the remaining steps, so a failing loadSound leaves the font
		// and grid sizes unset.
		try {

			loadSound("attack.wav", attackSoundId);
			loadSound("bubble.wav", bubbleSoundId);
			loadSound("jump.wav", jumpSoundId);
			loadSound("miss.wav", missSoundId);

			// Face 0, style 1 and size 8 are the system face, bold style and small size. The level
			// menus use size 0, which is medium.
			this.font = Font.getFont(0, 1, 8);

			loopIndex = getWidth();
			columnIndex = getHeight();

			// The play area is a grid of 6-pixel cells, at most 30 x 32 cells
			this.gridWidth_A = getWidth() / 6;
			this.gridHeight = getHeight() / 6;

			// With 6-pixel cells, the caps keep the play area within 180 x 192 pixels.
			if (this.gridWidth_A > 30) {
				this.gridWidth_A = 30;
			}

			if (this.gridHeight > 32) {
				this.gridHeight = 32;
			}

			this.gridWidth = this.gridWidth_A * 6;
			this.gridHeight2 = this.gridHeight * 6;

			// The grid is centred horizontally and pinned to the bottom edge. On a 176 x 208
			// screen this gives 29 x 32 cells and 174 x 192 pixels, with offsets 1 and 16, so
			// baseX is 1 and baseY is 4.
			menuOffsetX = (loopIndex - this.gridWidth) / 2;
			menuOffsetY = columnIndex - this.gridHeight2;

			// This runs before the clamps below, so screenSize keeps the full canvas size while
			// loopIndex and columnIndex end up as the play area size in pixels.
			screenSize[0] = loopIndex;
			screenSize[1] = columnIndex;

			if (loopIndex > this.gridWidth) {
				loopIndex = this.gridWidth;
			}

			if (columnIndex > this.gridHeight2) {
				columnIndex = this.gridHeight2;
			}

			this.initState = 0;
			// Negative states are a startup delay. runState sleeps 2 s per call and counts up, so
			// -2 reaches state 0 after two calls.
			this.screenState = -2;
			previousState = -1;
			this.baseX = menuOffsetX % 6;
			this.baseY = menuOffsetY % 6;
		} catch (Exception e) {

		}
	}

	/**
	 * Returns 1 once every entry is read and -1 on any failure. Each entry replaces currentSound,
	 * so afterwards it holds the last one. The counter is the shared static loopIndex, so its
	 * earlier value is lost.
	 */
	private int loadSounds() {
		try {
			// Sound.dat holds an int count, then for each sound an int byte length followed by
			// that many bytes. A length over 150 overflows soundBuffer and throws, so this returns
			// -1 with errorText set.
			BubbleBobbleCanvas.dataStream = new DataInputStream(Class.forName("BubbleBobble").getResourceAsStream("Sound.dat"));
			BubbleBobbleCanvas.soundCount = BubbleBobbleCanvas.dataStream.readInt();
			BubbleBobbleCanvas.loopIndex = 0;

			while (BubbleBobbleCanvas.loopIndex < BubbleBobbleCanvas.soundCount) {
				BubbleBobbleCanvas.soundSize = BubbleBobbleCanvas.dataStream.readInt();
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(BubbleBobbleCanvas.soundSize);
				BubbleBobbleCanvas.dataStream.readFully(BubbleBobbleCanvas.soundBuffer, 0, BubbleBobbleCanvas.soundSize);
				byteArrayOutputStream.write(BubbleBobbleCanvas.soundBuffer, 0, BubbleBobbleCanvas.soundSize);
				BubbleBobbleCanvas.currentSound = new Sound(byteArrayOutputStream.toByteArray(), 1);
				byteArrayOutputStream.close();
				++BubbleBobbleCanvas.loopIndex;
			}

			BubbleBobbleCanvas.dataStream.close();
			return 1;
		} catch (Exception e) {
			BubbleBobbleCanvas.errorText = "Error";
			return -1;
		}
	}

	private void stopSound() {
		try {
			if (currentSound != null) {
				if (soundOn == 1) {
					// Nokia Sound state 0 is playing and 1 is stopped. With sound on, a stopped
					// currentSound is started again. With sound off, a playing one is stopped.
					// Other soundOn values do nothing.
					if (currentSound.getState() == 1) {
						currentSound.play(0);
					}
				} else if (soundOn == 0 && currentSound.getState() == 0) {
					currentSound.stop();
				}
			}
		} catch (Exception e) {

		}

	}

	private void stopAllSounds() {
		try {
			if (null != currentSound && currentSound.getState() == 0) {
				currentSound.stop();
			}

			// A null pool entry throws here. The exception is caught and the later entries are not
			// checked.
			for (byte i = 0; i < BubbleBobbleCanvas.soundPool.length; ++i) {
				if (BubbleBobbleCanvas.soundPool[i].getState() == 0) {
					BubbleBobbleCanvas.soundPool[i].stop();
				}
			}

		} catch (Exception e) {
		}
	}

	private void playSound(byte nSound) {
		try {
			// Everything is stopped first, so at most one effect sounds at a time.
			this.stopAllSounds();

			if (BubbleBobbleCanvas.soundPool[nSound] != null) {
				if (soundOn == 1) {
					if (BubbleBobbleCanvas.soundPool[nSound].getState() == 1) {
						BubbleBobbleCanvas.soundPool[nSound].play(1);
					}
				} else if (soundOn == 0 && BubbleBobbleCanvas.soundPool[nSound].getState() == 0) {
					BubbleBobbleCanvas.soundPool[nSound].stop();
				}
			}
		} catch (Exception e) {

		}

		// The flag is cleared before the recursive call, so a pending bubble sound replays once
		// and the recursion goes no deeper.
		if (BubbleBobbleCanvas.soundPending && BubbleBobbleCanvas.bubbleSoundId == nSound) {
			BubbleBobbleCanvas.soundPending = false;
			this.playSound(nSound);
		}

	}

	/**
	 * One tick of the screen state machine. Nothing happens in state 4, or before paintDone is
	 * set. Any exception ends the tick early, including currentSound being null outside state 1.
	 */
	private void runState() {
		try {
			// Each call made while the state is negative blocks the calling thread for 2 s.
			if (0 > this.screenState) {
				Thread.sleep(2000L);
				++this.screenState;
			} else {
				if (this.screenState == 4) {
					return;
				}

				if (!paintDone) {
					return;
				}

				if (1 == this.screenState) {
					stopSound();
				} else if (currentSound.getState() == 0) {
					currentSound.stop();
				}

				if (this.screenState == 0) {
					this.screenState = 1;
					this.stopAllSounds();
				} else if (this.screenState != 1) {
					if (this.screenState == 2) {
						if (!confirmExit) {
							this.exitGame();
						}
					} else if (this.screenState == 3) {
						// The 40 ms sleep limits gameplay to at most 25 updates per second, and
						// update time adds to it.
						Thread.sleep(40L);
						this.updateGame();
					} else if (this.screenState != 5) {
						// State 10 always moves to 3 within the same tick and leaves deltaY at 0.
						if (this.screenState == 10) {
							deltaY = 1;
							if (deltaY > 0) {
								this.screenState = 3;
								deltaY = 0;
							}
						} else if (this.screenState == 11) {
							deltaY = 1;
						}
					}
				}
			}
		} catch (Exception e) {

		}

	}

	private void clearScreen(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
	}

	private void drawFooter(Graphics graphics, String leftText, String rightText) {
		this.drawFooterText(graphics, Font.getFont(0, 1, 8), leftText, rightText);
	}

	private void drawFooterText(Graphics graphics, Font font, String leftText, String rightText) {

		graphics.setColor(0, 255, 0);
		graphics.setFont(font);
		// Both labels sit one font height above the bottom edge. The right one is right-aligned
		// with a 5-pixel margin.
		graphics.drawString(leftText, 5, this.getHeight() - font.getHeight(), 20);
		graphics.drawString(rightText, this.getWidth() - font.stringWidth(rightText) - 5, this.getHeight() - font.getHeight(), 20);
	}

	/**
	 * Builds up to six rows ending at levelNumber. maxLevel is the zero-based index of the highest
	 * level offered, because rows run from 0 to visibleCount inclusive: maxLevel 3 lists Livello 1
	 * to 4. With levelNumber 12 and a higher maxLevel, the rows show Livello 8 to 13 and row 5 is
	 * selected.
	 */
	private void drawLevelMenu() {
		this.screenState = 101;
		// This pulls levelNumber back by one step only, so it ends within maxLevel only if it was
		// at most maxLevel + 1.
		if (maxLevel < levelNumber) {
			--levelNumber;
		}

		if (maxLevel < 6) {
			selectedRow = levelNumber;
			firstVisibleLevel = 0;
			visibleCount = maxLevel;
		} else {
			if (levelNumber < 6) {
				selectedRow = levelNumber;
			} else {
				selectedRow = 5;
			}

			visibleCount = 5;
			firstVisibleLevel = levelNumber - 5;
			if (firstVisibleLevel < 6 && levelNumber < 6) {
				firstVisibleLevel = 0;
			}
		}

		GameMenu.reset();
		Font font0 = Font.getFont(0, 1, 0);
		GameMenu.setLayout(font0, this.getHeaderHeight(font0), this.getHeight() - font0.getHeight());

		for (loopIndex = 0; loopIndex <= visibleCount && loopIndex < 6; ++loopIndex) {
			GameMenu.beginItem(0, 0, 0, null, 0, 0xFFFFFF, 20);
			GameMenu.addText("Livello " + (firstVisibleLevel + loopIndex + 1) + "", 0, 0, this.getWidth(), 0, font0.getHeight());
			GameMenu.endItem();
		}
	}

	/**
	 * Uses the same windowing as drawLevelMenu, with ten rows of 15 pixels starting at y = 22,
	 * just under the header line at y = 20. Row 3 sits at y = 67, and the full list needs 172
	 * pixels of height.
	 */
	private void drawLevelSelect(Graphics graphics) {
		try {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
			graphics.setFont(Font.getFont(0, 1, 0));
			graphics.setColor(255, 255, 255);
			// Anchor 17 is TOP | HCENTER. The footer text uses 20, which is TOP | LEFT.
			graphics.drawString("Seleziona livello", getWidth() >> 1, 3, 17);
			// Anchor 3 is HCENTER | VCENTER, so the image is centred on (10, 10).
			graphics.drawImage(menuImages[0], 10, 10, 3);
			graphics.drawLine(0, 20, this.getWidth(), 20);
			if (maxLevel < levelNumber) {
				--levelNumber;
			}

			if (maxLevel < 10) {
				selectedRow = levelNumber;
				firstVisibleLevel = 0;
				visibleCount = maxLevel;
			} else {
				if (levelNumber < 10) {
					selectedRow = levelNumber;
				} else {
					selectedRow = 9;
				}

				visibleCount = 9;
				firstVisibleLevel = levelNumber - 9;
				if (firstVisibleLevel < 10 && levelNumber < 10) {
					firstVisibleLevel = 0;
				}
			}

			for (loopIndex = 0; loopIndex < 10; ++loopIndex) {
				if (selectedRow == loopIndex) {
					graphics.setColor(0, 0, 255);
					graphics.fillRect(0, 15 * loopIndex + 22, this.getWidth(), 15);
				}

				graphics.setColor(255, 255, 255);
				graphics.drawString("Livello " + (firstVisibleLevel + loopIndex + 1) + "", 0, 15 * loopIndex + 22, 20);
				if (visibleCount == loopIndex) {
					break;
				}
			}

			this.drawFooter(graphics, "Seleziona", "Indietro");
		} catch (Exception e) {
		}

	}

	/**
	 * Opens the five-page help screen at page 0 in state 103.
	 */
	private final void powerUps() {
		this.screenState = 103;
		GameMenu.page = 0;
		GameMenu.lastPage = 4;
		this.drawPage(true);
	}

	private final void drawPage(boolean bRepaint) {
		int nHeight0 = this.font.getHeight();

		// The top leaves room for the page title line plus 4 pixels under the header. The bottom
		// keeps a font height plus 2 pixels for the footer.
		GameMenu.setLayout(this.font, this.getHeaderHeight(this.font) + nHeight0 + 4, this.getHeight() - nHeight0 + -2);
		// Pages 0 to 4 match the lastPage set in powerUps. Any other page adds no items but is
		// still laid out and shown.
		switch (GameMenu.page) {
			case 0:
				GameMenu.setTitle("Scopo del gioco");

				GameMenu.beginItem(0, 0, 0, null, 0, 0xFFFFFF, 20);
				GameMenu.addText("Per salvare la sua ragazza, rapita da Hyper Drunk, Bub parte alla volta della caverna dove vivono Hyper Drunk e i suoi compagni.", 3, 3, this.getWidth(), 0,
						nHeight0);
				GameMenu.addText(
						"Controlla Bub per catturare i cattivi. Fai bolle di sapone per intrappolare i cattivi, poi falle scoppiare con un grande salto.",
						3, 3, this.getWidth(), 0, nHeight0);
				GameMenu.addText("Cerca di mangiare il cibo che rimane quando le bolle scoppiano. Sbarazzati di tutti i cattivi per passare al livello successivo.", 3, 3,
						this.getWidth(), 0, nHeight0);

				GameMenu.endItem();
				break;
			case 1:
				GameMenu.setTitle("Comandi principali");

				GameMenu.beginItem(0, 0, 0, null, 0, 0xFFFFFF, 20);
				GameMenu.addText("Sinistra o 2 - Vai a sinistra", 3, 3, this.getWidth(), 0, nHeight0);

				GameMenu.endItem();

				GameMenu.beginItem(0, 0, 0, null, 0, 0xFFFFFF, 20);
				GameMenu.addText("Destra o * - Vai a destra", 3, 3, this.getWidth(), 0, nHeight0);

				GameMenu.endItem();

				GameMenu.beginItem(0, 0, 0, null, 0, 0xFFFFFF, 20);
				GameMenu.addText("Su o 1 - Vai su o salta", 3, 3, this.getWidth(), 0, nHeight0);

				GameMenu.endItem();

				GameMenu.beginItem(0, 0, 0, null, 0, 0xFFFFFF, 20);
				GameMenu.addText("4 - Salta a sinistra", 3, 3, this.getWidth(), 0, nHeight0);

				GameMenu.endItem();

				GameMenu.beginItem(0, 0, 0, null, 0, 0xFFFFFF, 20);

				GameMenu.addText("5 - Salta a destra", 3, 3, this.getWidth(), 0, nHeight0);

				GameMenu.endItem();

				GameMenu.beginItem(0, 0, 0, null, 0, 0xFFFFFF, 20);
				GameMenu.addText("# - Spara una bolla", 3, 3, this.getWidth(), 0, nHeight0);

				GameMenu.endItem();

				GameMenu.beginItem(0, 0, 0, null, 0, 0xFFFFFF, 20);
				GameMenu.addText("Softkey destra - Pausa", 3, 3, this.getWidth(), 0, nHeight0);

				GameMenu.endItem();

				GameMenu.beginItem(0, 0, 0, null, 0, 0xFFFFFF, 20);
				GameMenu.addText("Per salire su una bolla, tieni premuto Su o 1 mentre salti.", 3, 3, this.getWidth(), 0, nHeight0);

				GameMenu.endItem();
				break;
			case 2:
				GameMenu.setTitle("Cattivi");
				GameMenu.beginItem(3, 0, 0, menuImages[5], 0, 0xFFFFFF, 20);
				GameMenu.addText("Beluga", 25, 3, this.getWidth(), 0, nHeight0);
				GameMenu.endItem();
				GameMenu.beginItem(3, 0, 0, menuImages[2], 5, 0xFFFFFF, 20);
				GameMenu.addText("Coily", 25, 3, this.getWidth(), 0, nHeight0);
				GameMenu.endItem();
				GameMenu.beginItem(3, 0, 0, menuImages[4], 5, 0xFFFFFF, 20);
				GameMenu.addText("Stoner", 25, 3, this.getWidth(), 0, nHeight0);
				GameMenu.endItem();
				GameMenu.beginItem(3, 0, 0, menuImages[6], 5, 0xFFFFFF, 20);
				GameMenu.addText("Baron von Blubba", 25, 3, this.getWidth(), 0, nHeight0);
				GameMenu.endItem();
				break;
			case 3:
				GameMenu.setTitle("Capo");
				GameMenu.beginItem(3, 0, 0, null, menuImages[19].getHeight() + 10, 0xFFFFFF, 20);
				GameMenu.addText("Hyper Drunk ti aspetta al Livello 100.", 3, 3, this.getWidth(), 0, nHeight0);
				GameMenu.endItem();
				break;
			case 4:

				GameMenu.setTitle("Power-ups");

				// Description lines start past the ": " prefix, so they line up with the item name
				// on the line above.
				int nWidth = 25 + GameMenu.font.stringWidth(": ");
				GameMenu.beginItem(3, 0, 0, menuImages[9], 0, 0xFFFFFF, 20);
				GameMenu.addText(": Caramella", 25, 3, this.getWidth(), 0, nHeight0);
				GameMenu.addText("Potenzia le bolle", nWidth, 3, this.getWidth(), 0, nHeight0);
				GameMenu.endItem();
				GameMenu.beginItem(3, 0, 0, menuImages[10], 5, 0xFFFFFF, 20);
				GameMenu.addText(": Scarpa da ginnastica", 25, 3, this.getWidth(), 0, nHeight0);
				GameMenu.addText("Corri pi\u00f9 veloce", nWidth, 3, this.getWidth(), 0, nHeight0);
				GameMenu.endItem();
				GameMenu.beginItem(3, 0, 0, menuImages[23], 5, 0xFFFFFF, 20);
				GameMenu.addText(": Acqua santa", 25, 3, this.getWidth(), 0, nHeight0);
				GameMenu.addText("Vai al livello bonus", nWidth, 3, this.getWidth(), 0, nHeight0);
				GameMenu.endItem();
				GameMenu.beginItem(3, 0, 0, menuImages[17], 5, 0xFFFFFF, 20);
				GameMenu.addText(": Ombrello", 25, 3, this.getWidth(), 0, nHeight0);
				GameMenu.addText("Salti 3 livelli", nWidth, 3, this.getWidth(), 0, nHeight0);
				GameMenu.endItem();
				GameMenu.beginItem(3, 0, 0, null, 5, 0xFFFFFF, 20);
				GameMenu.addText("...e altri ancora! Quanti ne puoi trovare?", 3, 3, this.getWidth(), 0, nHeight0);
				GameMenu.endItem();
				break;
		}

		GameMenu.finishLayout();
		GameMenu.show(bRepaint);
	}

	/**
	 * Enters state 100 with a single page. Sounds are stopped after the menu is built.
	 */
	private final void showMainMenu() {
		this.screenState = 100;
		GameMenu.page = 0;
		GameMenu.lastPage = 0;
		this.buildMainMenu(true);
		this.stopAllSounds();
	}

	private static RecordStore recordStore;
	private static boolean soundPending = false;
	public static BubbleBobble game;
	private static Image[] menuImages = new Image[33];
	private static DataInputStream dataStream = null;
	private static Graphics currentGraphics;
	private static Image logoImage;
	private static DirectGraphics directGraphics;
	private static Sound currentSound;
	private static Random random = new Random();
	private static DeviceControl deviceControl;
	private static String errorText;
	private static int menuOffsetX;
	private static int menuOffsetY;
	private static int soundCount = 0;
	private static int soundSize = 0;
	private static int firstVisibleLevel = 0;
	private static int selectedRow = 0;
	private static int visibleCount = 6;
	private static int lastRow = 0;
	private static int lastKey;
	private static int pendingAction;
	private static int fontSize = 0;
	private static int fontHeight = 0;
	private static int recordCount = 0;
	private static int recordIndex = 0;
	private static int recordSize = 0;
	private static int loadState = 1;
	private static int menuState = 0;
	private static int translateX = 0;
	private static int translateY = 0;
	private static int canvasScale = 1;
	private static int initialized = 1;
	private static int frameCount = 0;
	private static int nextIndex;
	private static int loopIndex;
	private static int columnIndex;
	private static int scratchY;
	private static int deltaX;
	private static int deltaY;
	private static int fillIndex;
	private static int notifyFlag;
	private static int openFlag;
	private static int playCount;
	private static int readCount;
	private static int readOffset;
	private static int readValue;
	private static int repaintFlag = 0;
	private static int serviceFlag;
	private static int clipState;
	private static int[][] colorTable = new int[8][4];
	private static int fontIndex;
	private static int lightState;
	private static int recordFlag = 0;
	private static int skipCount = 0;
	private static int sleepCount;
	private static int[] screenSize = new int[2];
	private static int[] widthTable = new int[7];
	private static int[] byteTable = new int[7];
	private static int stringFlag = 1;
	private static int translateFlag = 1;
	public int inputFlags;
	private static short timeLeft;
	private static short bonusCount;
	private static short bubbleTimer;
	private static short[] bonusTable = {
			500, 1000, 2000, 3000, 4000, 5000, 6000, 6000
	};
	private static byte fireCooldown;
	private static byte difficulty;
	private static short[] spriteY = new short[32];
	private static short[] spriteX = new short[32];
	private static short[][] entities = new short[32][8];
	private static short deathTimer;
	private static short levelNumber;
	private static short savedLevel;
	private static short[][] enemyPos = new short[8][4];
	private static short[][] bonusPositions = new short[7][2];
	private static short[][] enemyStates = new short[8][5];
	private static short[] cooldowns = new short[4];
	private static short[] playerState = {
			0, 0, 0, 10, 0
	};
	private static short[] deathCounts = new short[30];
	private static short lives;
	private static short[] effectState = new short[2];
	private static int drawX;
	private static int drawY;
	private static short[] entityTypes = {
			0x2C,
			0x3C,

			0x8,
			0x68,
			0x6C,
			0x70,

			0x74,
			0x78,
			0x7C,
	};
	private static byte[] rotations = {
			0, 2, 3, 1,
	};
	private static byte[] rotationsAlt = {
			1, 0, 2, 3,
	};
	private static byte[] rotationsAlt2 = {
			2, 3, 1, 0,
	};
	private static byte[] rotationsAlt3 = {
			3, 1, 0, 2,
	};
	private static byte[] tileIndex = {
			0x0, 0x2, 0x4, 0x4,
			0x4, 0x4, 0x5, 0x5,
			0x5, 0x6
	};
	private static byte[] playerImageIndex = {
			0, 0, 0
	};
	private static byte[] enemyImageIndex = {
			0, 7, 7, 7,
			4, 7, 5, 4,
			4
	};
	private static short[] bonusImageIndex = {
			7, 7,
			7, 7, 7
	};
	private static short[] imageIndexTable = {
			9, 9, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 110, 111, 112, 20, 21, 22, 23, 23, 23, 23,
			23, 24, 24, 24, 24, 24, 24, 28, 28, 28, 28, 28, 28, 1
	};
	private static byte[] bubbleCellFlags = {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			2, 3, 4, 5, 0, 2, 3, 4, 5, 6, 0,
			2, 3, 4, 5, 6, 0,
	};
	private static int cellX = 0;
	private static int cellY = 0;
	private static int jitter = 0;
	static final short[] frameDurations = {700, 750, 750, 1250, 800, 600, 700, 650, 1200, 700, 700, 700, 700, 700, 1500, 1700, 2200,
			1200, 1200, 1200, 1200, 1700, 1200, 700, 1000, 700, 700, 500, 1500, 1500, 1500, 1200, 1700, 1350, 1200,
			1200, 1700, 1900, 1700, 1000, 500, 1200, 1700, 700, 700, 900, 700, 1000, 700, 900, 1200, 900, 2000, 1000,
			1000, 2000, 1500, 1000, 700, 850, 1000, 700, 850, 2200, 1000, 1050, 1000, 750, 750, 1000, 900, 700, 1500,
			1200, 1000, 1200, 1000, 800, 1500, 700, 1500, 1200, 1200, 1000, 800, 1350, 900, 2000, 1200, 1000, 850, 700,
			650, 700, 750, 1200, 1000, 1200, 1000, 2000};
	private static byte directionMask;
	private static byte[][] tileMap = new byte[34][32];
	private static byte[][] levelMapMeta = new byte[34][32];
	private static byte ballTimer;
	private static byte direction;
	private static byte[][] dropStates = new byte[7][2];
	private static byte[][] bubbleCells = new byte[8][4];
	private static byte[] bonusState = new byte[2];
	byte initState;
	private static byte[] colorFlags = new byte[2];
	private static byte[] collected = new byte[5];
	private static byte[] achievementFlags = new byte[5];
	private static byte clearedCount;
	private static byte fallState;
	private static byte dir;
	private static byte[][] bubbleStates = new byte[8][3];
	private static byte musicOn = 1;
	private static byte soundOn = 1;
	private static byte maxLevel = 0;

	private static byte previousState;
	private static char charCode;
	private static byte[] controlFlags = new byte[8];
	private static byte[][] dirtyTiles = new byte[15][16];
	private static byte[] tileRowBuffer = new byte[64];
	/**
	 * The first eleven steps sum to -30 before the sign turns, and the tail then stays at 3.
	 */
	static final byte[] gravity = {-3, -3, -3, -3, -3, -3, -3, -3, -3, -2, -1, 1, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3};
	private static byte[] mapData = new byte[777];
	private static boolean musicOn2 = true;
	private static boolean confirmExit = false;
	private static byte[] saveBuffer = new byte[22];
	static final byte[] levelData = {
			0, 0, 0, 8, 1, 1, 0, 0, 0, 1, 9, 1, 9, 0, 1, 0, 2, 1, 2, 1, 0, 2, 0, 0, 76, 76, 0, 68, 68,
			2, 0, 0, 12, 72, 0, 0, 68, 68, 4, 0, 0, 0, 74, 0, 0, 0, 4, 0, 8, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 66, 0,
			97, 71, 4, 68, 0, 0, 68, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 68, 0, 0, 0, 0, 0, 68, 68, 68, 0, 0, 0, 2, 0, 0,
			67, 0, 68, 0
	};
	static final byte[] spawnKinds = {
			4, 5, 6, 7, 8, 9, 6, 4, 8, 5, 9, 7, 5, 4, 6, 8
	};
	/**
	 * These are 48·cos(i·22.5°) with fractions dropped, over one full turn. Entry 2 gives 33 and
	 * entry 8 gives -48.
	 */
	static final byte[] sineTable = {48, 44, 33, 18, 0, -18, -33, -44, -48, -44, -33, -18, 0, 18, 33, 44};
	public static byte gameOverFlag;
	private static boolean paintDone;
	private Font font;
	private final StringBuffer scoreText = new StringBuffer();
	private static Image titleImage;
	private static Image footerImage;
	private static Sound[] soundPool = new Sound[4];

	private static byte[] doorMask = new byte[13];
	public byte screenState = -2;
	public byte menuStateNext;
	private static byte[] soundData = new byte[966];
	/**
	 * Holds one sound while it is read, so no entry in Sound.dat may be longer than 150 bytes.
	 */
	private static byte[] soundBuffer = new byte[150];
	private static int endingTimer = 0;

	private int baseX;
	private int baseY;
	private int gridWidth;
	private int gridHeight2;
	private int gridWidth_A;
	private int gridHeight;
	/**
	 * These ids index soundPool, which has four slots.
	 */
	private static byte attackSoundId = 0;
	private static byte bubbleSoundId = 1;
	private static byte jumpSoundId = 2;
	private static byte missSoundId = 3;
}
