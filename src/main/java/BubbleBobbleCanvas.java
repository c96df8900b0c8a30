import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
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
			scrollOffset = columnIndex - this.gridHeight2;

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
			this.baseY = scrollOffset % 6;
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

	private void updateMusic() {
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
	 * set. Any exception ends the tick early.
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
					updateMusic();
				} else if (null != currentSound && currentSound.getState() == 0) {
					currentSound.stop();
				}

				if (this.screenState == 0) {
					this.screenState = 1;
					this.stopAllSounds();
				} else if (this.screenState != 1) {
					if (this.screenState == 2) {
						if (!gamePaused) {
							this.updateGame();
						}
					} else if (this.screenState == 3) {
						// The 40 ms sleep paces the level change ("Livello N", then the level
						// loads), and update time adds to it.
						Thread.sleep(40L);
						this.updateLevelChange();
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

	private void drawSoftKeys(Graphics graphics, String leftText, String rightText) {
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
	private void showLevelSelect() {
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
		GameMenu.setArea(font0, this.getRowY(font0), this.getHeight() - font0.getHeight());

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
			graphics.drawImage(images[0], 10, 10, 3);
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

			this.drawSoftKeys(graphics, "Seleziona", "Indietro");
		} catch (Exception e) {
		}

	}

	/**
	 * Opens the five-page help screen at page 0 in state 103.
	 */
	private final void showInstructions() {
		this.screenState = 103;
		GameMenu.page = 0;
		GameMenu.lastPage = 4;
		this.buildInstructionPage(true);
	}

	private final void buildInstructionPage(boolean bRepaint) {
		int nHeight0 = this.font.getHeight();

		// The top leaves room for the page title line plus 4 pixels under the header. The bottom
		// keeps a font height plus 2 pixels for the footer.
		GameMenu.setArea(this.font, this.getRowY(this.font) + nHeight0 + 4, this.getHeight() - nHeight0 + -2);
		// Pages 0 to 4 match the lastPage set in showInstructions. Any other page adds no items but
		// is still laid out and shown.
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
				GameMenu.beginItem(3, 0, 0, images[5], 0, 0xFFFFFF, 20);
				GameMenu.addText("Beluga", 25, 3, this.getWidth(), 0, nHeight0);
				GameMenu.endItem();
				GameMenu.beginItem(3, 0, 0, images[2], 5, 0xFFFFFF, 20);
				GameMenu.addText("Coily", 25, 3, this.getWidth(), 0, nHeight0);
				GameMenu.endItem();
				GameMenu.beginItem(3, 0, 0, images[4], 5, 0xFFFFFF, 20);
				GameMenu.addText("Stoner", 25, 3, this.getWidth(), 0, nHeight0);
				GameMenu.endItem();
				GameMenu.beginItem(3, 0, 0, images[6], 5, 0xFFFFFF, 20);
				GameMenu.addText("Baron von Blubba", 25, 3, this.getWidth(), 0, nHeight0);
				GameMenu.endItem();
				break;
			case 3:
				GameMenu.setTitle("Capo");
				GameMenu.beginItem(3, 0, 0, null, images[19].getHeight() + 10, 0xFFFFFF, 20);
				GameMenu.addText("Hyper Drunk ti aspetta al Livello 100.", 3, 3, this.getWidth(), 0, nHeight0);
				GameMenu.endItem();
				break;
			case 4:

				GameMenu.setTitle("Power-ups");

				// Description lines start past the ": " prefix, so they line up with the item name
				// on the line above.
				int nWidth = 25 + GameMenu.font.stringWidth(": ");
				GameMenu.beginItem(3, 0, 0, images[9], 0, 0xFFFFFF, 20);
				GameMenu.addText(": Caramella", 25, 3, this.getWidth(), 0, nHeight0);
				GameMenu.addText("Potenzia le bolle", nWidth, 3, this.getWidth(), 0, nHeight0);
				GameMenu.endItem();
				GameMenu.beginItem(3, 0, 0, images[10], 5, 0xFFFFFF, 20);
				GameMenu.addText(": Scarpa da ginnastica", 25, 3, this.getWidth(), 0, nHeight0);
				GameMenu.addText("Corri pi\u00f9 veloce", nWidth, 3, this.getWidth(), 0, nHeight0);
				GameMenu.endItem();
				GameMenu.beginItem(3, 0, 0, images[23], 5, 0xFFFFFF, 20);
				GameMenu.addText(": Acqua santa", 25, 3, this.getWidth(), 0, nHeight0);
				GameMenu.addText("Vai al livello bonus", nWidth, 3, this.getWidth(), 0, nHeight0);
				GameMenu.endItem();
				GameMenu.beginItem(3, 0, 0, images[17], 5, 0xFFFFFF, 20);
				GameMenu.addText(": Ombrello", 25, 3, this.getWidth(), 0, nHeight0);
				GameMenu.addText("Salti 3 livelli", nWidth, 3, this.getWidth(), 0, nHeight0);
				GameMenu.endItem();
				GameMenu.beginItem(3, 0, 0, null, 5, 0xFFFFFF, 20);
				GameMenu.addText("...e altri ancora! Quanti ne puoi trovare?", 3, 3, this.getWidth(), 0, nHeight0);
				GameMenu.endItem();
				break;
		}

		GameMenu.layout();
		GameMenu.show(bRepaint);
	}

	/**
	 * Enters state 100 with a single page. Sounds are stopped after the menu is built.
	 */
	private final void showMenu() {
		this.screenState = 100;
		GameMenu.page = 0;
		GameMenu.lastPage = 0;
		this.buildMainMenu(true);
		this.stopAllSounds();
	}

	private static RecordStore recordStore;
	private static boolean soundPending = false;
	public static BubbleBobble game;
	private static Image[] images = new Image[33];
	private static DataInputStream dataStream = null;
	private static Graphics offscreen;
	private static Image buffer;
	private static DirectGraphics directGraphics;
	private static Sound currentSound;
	private static Random random = new Random();
	private static DeviceControl deviceControl;
	private static String errorText;
	private static int menuOffsetX;
	private static int scrollOffset;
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
	private static int[][] effectTable = new int[8][4];
	private static int elapsedTicks;
	private static int stageTimer;
	private static int cameraX = 0;
	private static int cameraY = 0;
	private static int sleepTimer;
	private static int[] screenSize = new int[2];
	private static int[] ballX = new int[7];
	private static int[] ballY = new int[7];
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
	private static short jumpTimer;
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
	static final short[] levelTimeLimits = {700, 750, 750, 1250, 800, 600, 700, 650, 1200, 700, 700, 700, 700, 700, 1500, 1700, 2200,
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
	private static byte enemiesLeft;
	private static byte[][] bubbleStates = new byte[8][3];
	private static byte musicOn = 1;
	private static byte soundOn = 1;
	private static byte maxLevel = 0;

	static byte previousState;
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
	private static boolean gamePaused = false;
	private static byte[] saveBuffer = new byte[22];
	static final byte[] levelFlags = {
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

	private static int rect = 0;
	private static int tr = 0;

	private static int up = 0;
	private static int h = 6;
	private static int dataSize = 0;
	private static int fontState;
	private static int actionState;

	private static int dwn = 0;
	private static int keyStateFlag = 0;
	private static int pixelPosState = 0;
	private static int recordState = 0;
	private static int rid2 = 0;
	private static int resourceState = 1;
	private static int stateFlag = 0;

	static int tick = 1;
	private static int gameOverFrames = 0;
	private static int numRecordsState;
	private static int rid3;

	private static int scoreByte3;
	private static int scoreByte2;
	private static int scoreByte1;
	private static int scoreByte0;
	private static int score;
	private static int bestScore = 0;
	private static int serviceState;
	private static int sleepState;
	private static int selectedItem = 1;
	private static byte fires;
	private static short[][] spriteState = new short[32][8];


	private static byte[] bufsalvabile = new byte[22];




	private static int endingFrame = 0;

	private final void buildMainMenu(boolean repaint) {
		Font menuFont = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		int height = menuFont.getHeight();
		int padding = 2;
		GameMenu.setArea(menuFont, 25,
				getHeight() - (height + padding));
		// "Continua" appears only while gamePaused is true, so every item below it moves down one
		// position when a game can be resumed.
		if (gamePaused) {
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

	private void drawMainMenu(Graphics graphics) {
		try {
			drawTitleBar(graphics, GameMenu.font,
					"BubbleBobble");
			graphics.setColor(0, 0, 187);
			GameMenu.paintHighlight(this, graphics);
			GameMenu.paintItems(this, graphics);
			if (GameMenu.hasMoreAbove()
					|| GameMenu.hasMoreBelow()) {
				// The scroll arrow is drawn only when the list extends past the visible area.
				graphics.drawImage(images[32],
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
			if (soundOn == 1) {
				graphics.drawString("Suono attivo", 5,
						settingsAreaTop, Graphics.TOP | Graphics.LEFT);
			} else if (soundOn == 0) {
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
		if (images[0].getHeight() > font.getHeight()) {
			graphics.drawImage(images[0], 0, 0,
					Graphics.TOP | Graphics.LEFT);
			if (images[0].getHeight()
					- font.getHeight() > 1) {
				// The title is centred only when half the free width exceeds the icon width; on a
				// 128-pixel screen with a 60-pixel title, 34 must exceed the icon width, otherwise
				// it is right-aligned to keep clear of the icon.
				if ((this.getWidth() - font.stringWidth(title))
						/ 2 > images[0].getWidth()) {
					// Subtraction binds tighter than the shift, so y is half the gap: a 20-pixel
					// icon over a 14-pixel font puts the title at 3.
					graphics.drawString(title, this.getWidth() >> 1,
							images[0].getHeight() - font.getHeight() >> 1,
							Graphics.TOP | Graphics.HCENTER);
				} else {
					graphics.drawString(title, this.getWidth(),
							images[0].getHeight() - font.getHeight() >> 1,
							Graphics.TOP | Graphics.RIGHT);
				}
			} else {
				if ((this.getWidth() - font.stringWidth(title))
						/ 2 > images[0].getWidth()) {
					graphics.drawString(title, this.getWidth() >> 1, 1,
							Graphics.TOP | Graphics.HCENTER);
				} else {
					graphics.drawString(title, this.getWidth(), 1,
							Graphics.TOP | Graphics.RIGHT);
				}
			}
		} else {
			graphics.drawImage(images[0], 0, font.getHeight() / 2,
					Graphics.LEFT | Graphics.VCENTER);
			if ((this.getWidth() - font.stringWidth(title)) / 2 > images[0].getWidth()) {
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
		if (images[0].getHeight() > font.getHeight()) {
			return images[0].getHeight();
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
			GameMenu.paintTitle(this, graphics, getRowY(font) + 2);
			graphics.setColor(255, 255, 255);
			if (3 == GameMenu.page) {
				graphics.drawImage(images[19], this.getWidth() / 2, getRowY(font)
						+ 4 + font.getHeight(),
						Graphics.TOP | Graphics.HCENTER);
			}
			GameMenu.paintItems(this, graphics);
			graphics.drawImage(images[32],
					this.getWidth() >> 1, this.getHeight() - font.getHeight(),
					Graphics.TOP | Graphics.HCENTER);
			drawFooterText(graphics, font, "Altro", "Indietro");
		} catch (Exception e) {
		}
	}

	private void drawEnding(Graphics graphics) {
		try {
			// endingFrame counts painted frames: 1 to 100 show the first page, 101 to 200
			// the second, and 201 resets it so the sequence repeats.
			endingFrame++;
			graphics.setFont(Font.getFont(0, 1, Font.SIZE_SMALL));
			if ((0 < endingFrame) && (endingFrame <= 100)) {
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
				graphics.drawImage(images[26],
						this.getWidth() / 2, GameMenu.getContentBottom(),
						Graphics.TOP | Graphics.HCENTER);
			} else if ((100 < endingFrame) && (endingFrame <= 200)) {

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
				directGraphics.drawImage(images[26], 50, 105, Graphics.TOP
						| Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
				directGraphics.drawImage(images[27], 65, 105, Graphics.TOP
						| Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
				graphics.drawImage(images[25], 35, 110,
						Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(images[25], 25, 100,
						Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(images[25], 35, 90,
						Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(images[25], 80, 110,
						Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(images[25], 90, 100,
						Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(images[25], 100, 90,
						Graphics.TOP | Graphics.LEFT);
			} else {
				endingFrame = 0;
			}
			graphics.setFont(Font.getFont(0, 1, Font.SIZE_MEDIUM));
			drawSoftKeys(graphics, "", "Esci");
		} catch (Exception exc) {
		}
	}

	private final void showInformation() {
		// Setting screenState here makes the next paint show these lines through drawInfo.
		screenState = 104;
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

	private final void drawSplash(Graphics graphics, int i, int j, String s) throws java.io.IOException {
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
			if (screenState == 4) {
				return;
			}
			// Cleared here and set again only after every branch finishes, which is what gameLoop
			// waits on.
			paintDone = false;
			clearScreen(g);
			directGraphics = DirectUtils.getDirectGraphics(g);
			if (-2 == screenState
					|| -4 == screenState) {
				drawSplash(g, 0, 16777215, "/ts.png");
			} else if (-1 == screenState) {
				titleImage = Image.createImage("/gs.png");
				drawFullScreenImage(g, 0, 16777215, titleImage);
				footerImage = Image.createImage("/ts1.png");
			}
			else {
				// Translations accumulate, so the origin is first moved back to 0,0 and the clip
				// reset before any screen draws.
				g.translate(-g.getTranslateX(), -g.getTranslateY());
				g.setClip(0, 0, this.getWidth(), this.getHeight());
				clearScreen(g);

				if (screenState == 0) {
					// Asset loading is retried on every -1, blocking this paint until it succeeds;
					// the offscreen image and loadSprites come after it.
					while (loadSounds() == -1) {
					}
					buffer = Image.createImage(180, 192);

					offscreen = buffer.getGraphics();
					loadSprites();
					System.gc();
				} else if (2 != screenState) {
					if (screenState == 1) {
						drawTitleScreen(g);
					} else if (screenState == 3) {
						drawLevelSplash(g);

					} else if (screenState == 5) {
						drawGameOver(g);
						// The intro lasts 40 painted frames, then switches to screenState == 1 and returns
						// to the menu with no game in progress.
						gameOverFrames++;
						if (gameOverFrames == 40) {
							screenState = 1;
							saveGame();
							gameOverFrames = 0;
							gamePaused = false;
						}
					} else if (screenState == 100) {
						drawMainMenu(g);
					} else if (screenState == 101) {
						drawLevelSelect(g);
					} else if (screenState == 102) {
						drawSettings(g);
					} else if (screenState == 103) {
						drawInstructions(g);
					} else if (screenState == 104) {
						drawInfo(g);
					} else if (screenState == 10) {

					} else if (screenState == 11) {
						drawEnding(g);
					}
				} else if (screenState == 2) {

					if (!gamePaused) {
						// Play-area drawing is offset and clipped to 180x192, the same size as the
						// offscreen image made for screenState == 0.
						g.translate(menuOffsetX - g.getTranslateX(), scrollOffset
								- g.getTranslateY());
						g.setClip(0, 0, 180, 192);
						drawScene(g);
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
				runState();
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

	private byte[] readLevelData(byte worldNum, byte roomNum) {
		System.gc();
		try {
			dataStream = new DataInputStream(Class
					.forName("BubbleBobble")
					.getResourceAsStream("map" + worldNum + ".dat"));
			dataSize = 777;
			// Rooms are stored back to back, 777 bytes each, so room 3 starts at byte 2331.
			dataStream.skipBytes(roomNum * dataSize);
			// The shared static buffer is returned, so every caller sees the same array; if
			// opening or reading throws, it still holds the room loaded before.
			dataStream.read(mapData);
			dataStream.close();
		} catch (Exception exception) {
		}
		System.gc();
		return mapData;
	}

	private int initStorage() {
		System.gc();
		DeviceControl.setLights(0, 100);
		loadGame();
		return 0;
	}

	// Saved record: 10, maxLevel, best score as four bytes (high byte first), musicOn, soundOn
	private int loadGame() {
		int savedRecordSize = 0;
		try {
			recordStore = RecordStore.openRecordStore("BubbleBobble", true);
			if (recordStore.getNumRecords() != 0) {
				// Only record 1 is ever read, written or created; a stored record longer than the
				// 22-byte buffer makes getRecord throw, and the method then returns -1 with the
				// earlier field values kept.
				savedRecordSize = dataSize = recordStore.getRecordSize(1);
				recordStore.getRecord(1, bufsalvabile, 0);
				rid3 = 0;
				gameOverFlag = bufsalvabile[rid3++];
				// The byte read just above is replaced here, so gameOverFlag is 10 after any
				// successful load.
				gameOverFlag = 10;
				maxLevel = bufsalvabile[rid3++];
				scoreByte3 = (bufsalvabile[rid3++] << 24) & 0xff000000;
				scoreByte2 = (bufsalvabile[rid3++] << 16) & 0x00ff0000;
				scoreByte1 = (bufsalvabile[rid3++] << 8) & 0x0000ff00;
				scoreByte0 = (bufsalvabile[rid3++]) & 0x000000ff;
				bestScore = scoreByte3 | scoreByte2 | scoreByte1 | scoreByte0;
				musicOn = bufsalvabile[rid3++];
				soundOn = bufsalvabile[rid3++];
				recordStore.closeRecordStore();
				return savedRecordSize;
			} else {
				rid3 = 0;
				gameOverFlag = 10;
				musicOn = 1;
				soundOn = 1;
				maxLevel = 0;
				bestScore = 0;
				numRecordsState = 0;
				while (numRecordsState < 13) {
					doorMask[numRecordsState] = 0;
					numRecordsState++;
				}
				fires = 0;

				// The fresh record uses the same eight-byte layout as saveGame and is written at
				// the full 22-byte length, the unused tail left zero.
				bufsalvabile[rid3++] = 10;
				bufsalvabile[rid3++] = maxLevel;
				bufsalvabile[rid3++] = (byte) (bestScore >> 24);
				bufsalvabile[rid3++] = (byte) ((bestScore & 0x00ff0000) >> 16);
				bufsalvabile[rid3++] = (byte) ((bestScore & 0x0000ff00) >> 8);
				bufsalvabile[rid3++] = (byte) (bestScore & 0x000000ff);
				bufsalvabile[rid3++] = musicOn;
				bufsalvabile[rid3++] = soundOn;

				recordStore.addRecord(bufsalvabile, 0, bufsalvabile.length);
				recordStore.closeRecordStore();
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
			// Progress only moves forward: with levelNumber = 5 and maxLevel = 3, maxLevel becomes 4; a lower levelNumber
			// leaves it unchanged, and bestScore likewise keeps the larger of score and the stored value.
			if (levelNumber > maxLevel) {
				maxLevel = (byte) (levelNumber - 1);
			}

			bufsalvabile[i++] = maxLevel;
			if (score > bestScore) {
				bestScore = score;
			}
			// The byte casts keep only the low eight bits of each shifted value, giving the
			// high-byte-first order that loadGame rebuilds.
			bufsalvabile[i++] = (byte) (bestScore >> 24);
			bufsalvabile[i++] = (byte) ((bestScore & 0x00ff0000) >> 16);
			bufsalvabile[i++] = (byte) ((bestScore & 0x0000ff00) >> 8);
			bufsalvabile[i++] = (byte) (bestScore & 0x000000ff);
			bufsalvabile[i++] = musicOn;
			bufsalvabile[i++] = soundOn;
			rs2.setRecord(1, bufsalvabile, 0, bufsalvabile.length);
			rs2.closeRecordStore();
			return 0;
		} catch (Exception exception) {
		}
		return -1;
	}


    private static DataInputStream spriteStream = null;
    private static int spriteDataLength = 0;
    private static int stageCounter = 0;
    static int pauseTimer = 0;
    private static int levelTimer = 0;
    private static int initFlag = 1;
    private static int lastSpawn;
    private static int repaintCount;
    private static int clipX;

    private void loadLevel(int level) {
        // savedLevel keeps levelNumber as it was on entry.
        savedLevel = levelNumber;
        GameMenu.reset();
        charCode = '\0';

        for (int row = 15; row >= 0; row--) {
            columnIndex = 14;
            while (columnIndex >= 0) {
                dirtyTiles[columnIndex][row] = 0;
                columnIndex--;
            }
        }

        // Wall tiles cycle 1 to 8 with levelNumber, not with the level argument. Level 8 gives 8,
        // and level 9 gives 1.
        int wallTile = (levelNumber - 1 & 7) + 1;

        // Enemy slots 17 to 23 are cleared first. At most six are refilled, into slots 17 to 22,
        // so slot 23 stays empty.
        for (int slot = 17; slot <= 23; slot++) {
            entities[slot][0] = 0;
            entities[slot][4] = 0;
        }

        try {
            byte[] levelData;
            // Levels are stored 25 per resource group. Level 30 reads entry 4 of group 2, and
            // every level from 76 up goes to group 4.
            if (level < 26) {
                levelData = this.readLevelData((byte) 1, (byte) (level - 1));
            } else if (level < 51) {
                levelData = this.readLevelData((byte) 2, (byte) (level - 26));
            } else if (level < 76) {
                levelData = this.readLevelData((byte) 3, (byte) (level - 51));
            } else {
                levelData = this.readLevelData((byte) 4, (byte) (level - 76));
            }

            int offset = 0;
            // The grid covers rows 4 to 30 and columns 1 to 28, which is 27 by 28 bytes, so the
            // enemy records begin at offset 756.
            for (int row = 4; row < 31; row++) {
                columnIndex = 1;
                while (columnIndex < 29) {
                    tileMap[row][columnIndex] = levelData[offset++];
                    columnIndex++;
                }
            }

            enemiesLeft = 0;
            int enemy = 0;
            columnIndex = 0;
            // Each enemy record is x, y and type; a zero type leaves the slot empty
            for (; enemy < 6; enemy++) {
                spriteX[17 + columnIndex] = (short) (levelData[offset++] & 0xff);
                spriteY[17 + columnIndex] = (short) (levelData[offset++] & 0xff);
                // The slot index advances only on a nonzero type. Loaded enemies are therefore
                // packed into consecutive slots from 17, and an empty record is overwritten by the
                // next one.
                entities[17 + columnIndex][1] = (short) levelData[offset++];
                if (entities[17 + columnIndex][1] != 0) {
                    entities[17 + columnIndex][0] = 1;
                    entities[17 + columnIndex][2] = 0;
                    entities[17 + columnIndex][3] = 0;
                    entities[17 + columnIndex][4] = 0;
                    entities[17 + columnIndex][5] = 0;
                    entities[17 + columnIndex][6] = 1;
                    entities[17 + columnIndex][7] = 0;
                    dropStates[columnIndex][0] = 1;
                    enemiesLeft++;
                    columnIndex++;
                }
            }

            // controlFlags[1] holds the number of enemies actually loaded, taken before level 100
            // overrides enemiesLeft.
            controlFlags[1] = enemiesLeft;
            if (levelNumber == 100) {
                enemiesLeft = 1;
            }
        } catch (Exception e) {
        }

        // This runs even when loading failed, so slot 17 is always pinned at 60,60 on level 100.
        if (levelNumber == 100) {
            dropStates[0][0] = 0;
            entities[17][5] = 0;
            spriteX[17] = 60;
            spriteY[17] = 60;
        }

        // Upper bits hold the tile metadata, lower three bits mark empty cells
        for (int row = 4; row < 31; row++) {
            columnIndex = 1;
            while (columnIndex < 29) {
                // The shift must read the raw byte before the next line masks it. Byte shifts keep
                // the sign, so a raw value with the top bit set gives negative metadata.
                levelMapMeta[row][columnIndex] = (byte) (tileMap[row][columnIndex] >> 3);
                tileMap[row][columnIndex] &= 7;
                if (tileMap[row][columnIndex] != 0) {
                    tileMap[row][columnIndex] = 0;
                } else {
                    tileMap[row][columnIndex] = (byte) wallTile;
                }
                columnIndex++;
            }
        }

        // Side walls cover rows 0 to 29 only. The left column gets metadata 7 and the right column
        // gets 6.
        for (int row = 0; row < 30; row++) {
            tileMap[row][0] = (byte) wallTile;
            levelMapMeta[row][0] = 7;
            tileMap[row][29] = (byte) wallTile;
            levelMapMeta[row][29] = 6;
        }

        // This runs after the side walls so the copied rows include them. Rows 0 to 3 repeat row
        // 4, and row 31 repeats row 30.
        for (int row = 0; row < 4; row++) {
            columnIndex = 0;
            while (columnIndex < 30) {
                tileMap[row][columnIndex] = tileMap[4][columnIndex];
                tileMap[31][columnIndex] = tileMap[30][columnIndex];
                columnIndex++;
            }
        }

        for (int index = 7; index >= 0; index--) {
            enemyStates[index][0] = 0;
        }

        for (int index = 6; index >= 0; index--) {
            ballX[index] = -1;
            ballY[index] = -1;
        }

        for (int index = 7; index >= 0; index--) {
            effectTable[index][0] = 0;
            bubbleCells[index][0] = 0;
        }

        for (int index = 1; index < 16; index++) {
            entities[index][0] = 0;
        }

        ballTimer = 0;
        stageTimer = 0;
        elapsedTicks = 0;

        for (int index = 7; index >= 0; index--) {
            columnIndex = 2;
            while (columnIndex >= 0) {
                bubbleStates[index][columnIndex] = 0;
                columnIndex--;
            }
        }

        for (int index = 23; index >= 0; index--) {
            // This also clears flags 5 and 6 of the enemy slots, overwriting the 1 that was
            // written into flag 6 while the enemies were loaded.
            entities[index][6] = 0;
            entities[index][5] = 0;
        }

        spriteX[0] = 12;
        repaintCount = 12;
        spriteY[0] = 162;
        clipX = 24;
        playerState[0] = 0;
        playerState[3] = 60;
        // Bit 0 is cleared here and set again below only for difficulty 6.
        collected[0] &= 0xfe;
        clearedCount = 0;
        fallState = 0;
        stageCounter = 0;
        effectState[0] = 0;
        controlFlags[0] = 0;
        controlFlags[2] = 0;
        controlFlags[4] = 0;
        controlFlags[5] = 0;
        controlFlags[6] = 0;
        controlFlags[7] = 0;
        // The byte cast drops the top bit, so a bit set here is shifted out after eight calls.
        colorFlags[1] = (byte) (colorFlags[1] << 1);
        // Each difficulty sets one bit of collected[0]: 1 to 4 map to 0x04 to 0x20, 5 maps to
        // 0x40, and 6 maps to 0x01.
        if (difficulty == 1) {
            collected[0] |= 4;
        } else if (difficulty == 2) {
            collected[0] |= 8;
        } else if (difficulty == 3) {
            collected[0] |= 0x10;
        } else if (difficulty == 4) {
            collected[0] |= 0x20;
        } else if (difficulty == 5) {
            collected[0] |= 0x40;
            charCode = '\u0010';
        } else if (difficulty == 6) {
            collected[0] |= 1;
        }

        for (int index = 3; index >= 0; index--) {
            cooldowns[index] = 0;
        }

        offscreen.fillRect(0, 0, 180, 186);
        // Red falls in 55 to 254, and green and blue fall in 55 to 204.
        int red = Math.abs(random.nextInt()) % 200 + 55;
        int green = Math.abs(random.nextInt()) % 150 + 55;
        int blue = Math.abs(random.nextInt()) % 150 + 55;
        offscreen.setColor(0, 0, 0);
        offscreen.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
        offscreen.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());

        // Each tile is a 6 by 6 block, so the 30 by 32 grid spans 180 by 192 pixels. The two lines
        // shade each tile's right and bottom edge at offset 4.
        for (int row = 0; row < 32; row++) {
            for (int column = 0; column < 30; column++) {
                if (tileMap[row][column] != 0) {
                    offscreen.setColor(red, green, blue);
                    offscreen.fillRect(column * 6, row * 6, 6, 6);
                    offscreen.setColor(100, 50, 50);
                    offscreen.drawLine(column * 6 + 4, row * 6, column * 6 + 4, row * 6 + 4);
                    offscreen.drawLine(column * 6, row * 6 + 4, column * 6 + 4, row * 6 + 4);
                }
            }
        }

        offscreen.setColor(0, 0, 0);
        sleepTimer = 19;
    }

    private void loadSprite(int index) {
        try {
            // Each entry is an int length followed by that many bytes, read through the 966-byte
            // soundData buffer. A longer entry throws, and the slot keeps its previous image.
            spriteDataLength = spriteStream.readInt();
            ByteArrayOutputStream stream = new ByteArrayOutputStream(spriteDataLength);
            spriteStream.readFully(soundData, 0, spriteDataLength);
            stream.write(soundData, 0, spriteDataLength);
            // A one-byte entry marks an empty sprite slot
            if (spriteDataLength != 1) {
                images[index] = Image.createImage(stream.toByteArray(), 0, spriteDataLength);
            } else {
                images[index] = null;
            }

            stream.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    private void loadSprites() {
        try {
            spriteStream = new DataInputStream(Class.forName("BubbleBobble").getResourceAsStream("sp.dat"));
            // sp.dat starts with the entry count, and entries fill slots from 0 in order.
            int count = spriteStream.readInt();
            for (int index = 0; index < count; index++) {
                this.loadSprite(index);
            }

            System.gc();
            spriteStream.close();
            return;
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (Exception e) {
        }
    }

    private void updateLevelChange() {
        // deltaY is a phase counter. A call at 0 advances levelNumber, and the level loads once
        // later calls push it past 5.
        if (deltaY == 0) {
            ++levelNumber;
            ++deltaY;
            if (levelNumber > 100) {
                this.screenState = 11;
                levelNumber = 1;
                GameMenu.page = -1;
                deltaY = 0;
            }

            // maxLevel rises one step at a time and stays at most one below levelNumber. With
            // maxLevel 3 and level 5, it becomes 4.
            if (levelNumber - maxLevel > 1) {
                ++maxLevel;
            }
        } else {
            ++deltaY;
            if (deltaY > 5) {
                if (colorFlags[0] == 63) {
                    colorFlags[0] = 0;
                }

                this.loadLevel(levelNumber);
                this.saveGame();
                this.screenState = 2;
            }
        }

    }

    private void startLevel() {
        try {
            --gameOverFlag;
            spriteX[0] = 12;
            spriteY[0] = 162;
            entities[0][0] = 0;
            colorFlags[0] = 0;
            colorFlags[1] = 0;
            // With deltaY at 0, the next updateLevelChange call advances levelNumber before any
            // level loads.
            deltaY = 0;
            this.screenState = 3;
            pauseTimer = 0;
            jumpTimer = 0;
            playerState[1] = 3;
            loopIndex = 29;

            while (loopIndex >= 0) {
                deathCounts[loopIndex] = 0;
                --loopIndex;
            }

            loopIndex = 4;

            while (loopIndex >= 0) {
                collected[loopIndex] = 0;
                achievementFlags[loopIndex] = 0;
                --loopIndex;
            }

            score = 0;
            lastSpawn = 0;
            return;
        } catch (Exception e) {
        }
    }

	private static int stringCounter;
	private static int rectCounter = 0;
	private static int triangleCounter = 0;
	private static int nameCounter = 0;
	private static int cellColumn;
	private static int cellRow;
	private static int dropTimer = 0;
	private static int wrapFlag = 0;
	private static int exitCounter;
	private static int recordCounter;
	private static int readTimer;
	private static int fullCounter;
	private static int spawnX;
	private static int spawnY;
	private static int[] intPair = new int[2];
	private static int phase = 1;
	private static int lineMode = 1;
	private static short moveStep;
	// Vertical offsets applied per frame while jumping
	static final byte[] jumpOffsets = {-3, -3, -3, -3, -3, -3, -3, -3, -3, -2, -1, 1, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3};

	// Advances the game state by one frame.
	private void updateGame() {
		// Capped so the count never overflows and stays comparable with levelTimeLimits.
		if (elapsedTicks < 30000) {
			elapsedTicks++;
		}

		// directionMask is a byte that wraps, but its low bits keep cycling: bit 0 alternates
		// every frame and bit 2 flips every 4 frames for the walk animation.
		directionMask++;
		frameCount++;

		for (loopIndex = 3; loopIndex >= 0; loopIndex--) {
			if (cooldowns[loopIndex] > 0) {
				cooldowns[loopIndex]--;
			}
		}

		updateDrops();
		updateWorld();
		updateShots();
		updateEffects();
		this.updateBall();
		updateBonus();

		// 0x173b1 is the union of the left (8208), right (16416), jump (4097) and fire (0x10380)
		// masks, so all play input is dropped while bit 0x20 is set.
		if ((controlFlags[0] & 0x20) > 0) {
			inputFlags &= ~0x173b1;
		}

		// Bit 0 is set on any frame an enemy bubble pops. Shifting it into bit 1 here means a
		// chain continues only while pops happen on consecutive frames. When the chain breaks,
		// every enemy popped in it (the bits of controlFlags[5]) gets the chain length
		// (controlFlags[6]) in entities[][7], which later picks its score from bonusTable. For
		// example, three in one chain pay 3000 each. There are 7 enemy slots, so the chain length
		// stays within bonusTable's 8 entries.
		controlFlags[4] = (byte) (controlFlags[4] << 1);

		if ((controlFlags[4] & 0x02) == 0) {
			if (controlFlags[6] != 0) {
				loopIndex = 7;

				while (loopIndex >= 0) {
					if ((controlFlags[5] & (1 << loopIndex)) > 0) {
						entities[17 + loopIndex][7] = (short) controlFlags[6];
					}

					loopIndex--;
				}
			}

			controlFlags[6] = 0;
			controlFlags[5] = 0;
		}

		if (playerState[3] > 0) {
			playerState[3]--;
		}

		if (playerState[4] > 0) {
			playerState[4]--;
		}

		playerState[2] = 0;

		if ((collected[0] & 0x20) > 0) {
			moveStep = 3;
		} else {
			moveStep = 2;
		}

		// Player state: 1 and 2 jumping, 3 moved to the exit position, 10 losing a life
		switch (playerState[0]) {
			default:
				// This is the row just below the 12-pixel-tall sprite, sampled at three points
				// across its width. If all three are empty, the player falls 3 pixels per frame.
				cellRow = (spriteY[0] + 12) / 6;

				if (tileMap[cellRow][(spriteX[0] + 1) / 6] == 0 && tileMap[cellRow][(spriteX[0] + 5) / 6] == 0 && tileMap[cellRow][(spriteX[0] + 10) / 6] == 0) {
					spriteY[0] += 3;

					// Falling past the bottom wraps the player to the top of the screen.
					if (spriteY[0] > 174) {
						spriteY[0] = 0;
						wrapFlag = 0;

						if (++deathCounts[20] == 15) {
							achievementFlags[2] |= 16;
						}

						if (++deathCounts[21] == 31) {
							achievementFlags[2] |= 32;
						}

						if (++deathCounts[22] == 48) {
							achievementFlags[2] |= 64;
						}

						if (++deathCounts[23] == 66) {
							achievementFlags[2] |= 128;
						}

						if (++deathCounts[24] == 85) {
							achievementFlags[3] |= 1;
						}
					}

					if ((inputFlags & 8208) != 0) {
						if (tileMap[(spriteY[0] + 11) / 6][(spriteX[0] - 2) / 6] == 0) {
							// In the air the step is halved, so both 2 and 3 give 1 pixel per
							// frame.
							spriteX[0] -= moveStep >> 1;

							if (spriteX[0] < 6) {
								spriteX[0] = 6;
							}
						}

						entities[0][0] = 1;
						playerState[2] = (byte) ((directionMask & 4) >> 2);
					}

					if ((inputFlags & 16416) != 0) {
						if (tileMap[(spriteY[0] + 11) / 6][(spriteX[0] + 11 + 2) / 6] == 0) {
							spriteX[0] += moveStep >> 1;

							if (spriteX[0] > 162) {
								spriteX[0] = 162;
							}
						}

						entities[0][0] = 0;
						playerState[2] = (byte) ((directionMask & 4) >> 2);
					}

					jumpTimer = -2;

					if ((inputFlags & 4097) != 0) {
						for (loopIndex = 1; loopIndex <= 16; loopIndex++) {
							if (entities[loopIndex][0] != 0) {
								deltaX = spriteX[0] - spriteX[loopIndex];
								deltaY = spriteY[0] - spriteY[loopIndex];

								// To bounce off a bubble, the player must be within 11 pixels of
								// it horizontally and 11 to 13 pixels above it while jump is held.
								if (deltaX < 12 && deltaX > -12 && deltaY < -10 && deltaY > -14) {
									jumpTimer = 22;
									entities[loopIndex][1] = 1;
									playerState[0] = 1;

									if (++deathCounts[2] > 35) {
										achievementFlags[0] |= 4;
									}
								}
							}
						}
					}
				} else {
					if ((inputFlags & 8208) != 0) {
						if (tileMap[(spriteY[0] + 11) / 6][(spriteX[0] - 2) / 6] == 0) {
							spriteX[0] -= moveStep;

							if (spriteX[0] < 6) {
								spriteX[0] = 6;
							}
						}

						entities[0][0] = 1;
						playerState[2] = (byte) ((directionMask & 4) >> 2);
					}

					if ((inputFlags & 16416) != 0) {
						if (tileMap[(spriteY[0] + 11) / 6][(spriteX[0] + 11 + 2) / 6] == 0) {
							spriteX[0] += moveStep;

							if (spriteX[0] > 162) {
								spriteX[0] = 162;
							}
						}

						entities[0][0] = 0;
						playerState[2] = (byte) ((directionMask & 4) >> 2);
					}

					if (entities[0][6] == 0) {
						jumpTimer = 0;
						// Snaps the feet to the 6-pixel row grid; for example, 165 becomes 162.
						spriteY[0] -= spriteY[0] % 6;

						if ((inputFlags & 24624) != 0) {
							if (++deathCounts[5] > 200) {
								achievementFlags[0] |= 32;
							}

							if ((collected[2] & 1) > 0) {
								score += 10;
							}
						}
					} else {
						spriteY[0] += 3;

						if (spriteY[0] > 174) {
							spriteY[0] = 0;
							wrapFlag = 0;
						}

						jumpTimer = -2;

						if ((inputFlags & 4097) != 0) {
							for (loopIndex = 1; loopIndex <= 16; loopIndex++) {
								if (entities[loopIndex][0] != 0) {
									deltaX = spriteX[0] - spriteX[loopIndex];
									deltaY = spriteY[0] - spriteY[loopIndex];

									if (deltaX < 12 && deltaX > -12 && deltaY < -10 && deltaY > -14) {
										jumpTimer = 22;
										entities[loopIndex][1] = 1;
										playerState[0] = 1;

										if (++deathCounts[2] > 35) {
											achievementFlags[0] |= 4;
										}

										if ((collected[1] & 128) > 0) {
											score += 100;
										}
									}
								}
							}
						}
					}
				}

				entities[0][1] = spriteY[0];

				if ((inputFlags & 4097) != 0 && jumpTimer <= 0) {
					if (tileMap[cellRow][spriteX[0] / 6] != 0 || tileMap[cellRow][(spriteX[0] + 5) / 6] != 0 || tileMap[cellRow][(spriteX[0] + 11) / 6] != 0) {
						if (entities[0][6] == 0) {
							jumpTimer = 20;
							playerState[0] = 1;

							if (++deathCounts[2] > 35) {
								achievementFlags[0] |= 4;
							}

							if ((collected[1] & 128) > 0) {
								score += 100;
							}
						}
					}
				}

				break;

			case 1:
				// jumpTimer starts at 20 for a jump from the floor or 22 for a bounce off a
				// bubble, and drops by 2 each frame. The player rises 3 pixels per frame for 10 or
				// 11 frames (30 or 33 pixels). Both starting values are even; an odd one would
				// never reach zero.
				jumpTimer -= 2;

				if (jumpTimer == 0) {
					// Restarting at 9 makes the apex use jumpOffsets[9..12] (-2, -1, 1, 2). At 13
					// the state returns to 0 and normal falling takes over.
					jumpTimer = 9;
					playerState[0] = 2;
				}

				spriteY[0] -= 3;

				if (spriteY[0] < 0) {
					spriteY[0] = 162;
					wrapFlag = 0;
				}

				moveWhileJumping(moveStep);

				break;

			case 2:
				spriteY[0] += jumpOffsets[jumpTimer];

				if (spriteY[0] < 0) {
					spriteY[0] = 162;
					wrapFlag = 0;
				}

				jumpTimer++;

				if (jumpTimer > 12) {
					playerState[0] = 0;
				}

				moveWhileJumping(moveStep);

				break;

			case 3:
				cellRow = (spriteY[0] + 12) / 6;

				if ((inputFlags & 4097) != 0 && jumpTimer <= 0) {
					if (tileMap[cellRow][spriteX[0] / 6] != 0 || tileMap[cellRow][(spriteX[0] + 5) / 6] != 0 || tileMap[cellRow][(spriteX[0] + 11) / 6] != 0) {
						if (entities[0][6] == 0) {
							jumpTimer = 20;
							playerState[0] = 1;

							if (++deathCounts[2] > 35) {
								achievementFlags[0] |= 4;
							}

							if ((collected[1] & 32768) > 0) {
								score += 100;
							}
						}
					}
				}

				if (spriteY[0] <= 174 && ballY[0] >= 0 && ballX[0] >= 0) {
					// Pins the player to the exit cell; for example, column 5 gives x 27 and row
					// 10 gives y 54.
					spriteX[0] = (short) ((ballX[0] * 6) - 3);
					spriteY[0] = (short) ((ballY[0] * 6) - 6);
				} else {
					playerState[0] = 0;

					if (++deathCounts[20] == 15) {
						achievementFlags[2] |= 16;
					}

					if (++deathCounts[21] == 31) {
						achievementFlags[2] |= 32;
					}

					if (++deathCounts[22] == 48) {
						achievementFlags[2] |= 64;
					}

					if (++deathCounts[23] == 66) {
						achievementFlags[2] |= 128;
					}

					if (++deathCounts[24] == 85) {
						achievementFlags[3] |= 1;
					}
				}

				break;

			case 10:
				entities[0][4]++;

				// The life-loss state waits 30 frames, counted in entities[0][4].
				if (entities[0][4] > 30) {
					removeChaser();

					for (loopIndex = 4; loopIndex >= 0; loopIndex--) {
						collected[loopIndex] = 0;
					}

					elapsedTicks = 0;
					charCode = 0;
					dropTimer = 0;
					fallState = 0;

					// playerState[1] is the number of remaining lives. With none left, the game
					// ends and the best score is kept.
					if (playerState[1] > 0) {
						playerState[1]--;
						spriteX[0] = 12;
						spawnX = 12;
						spriteY[0] = 162;
						spawnY = 162;
						playerState[0] = 0;
						// playerState[3] counts down 100 frames from the respawn.
						playerState[3] = 100;
						wrapFlag = 0;

						for (loopIndex = 17; loopIndex <= 23; loopIndex++) {
							if (entities[loopIndex][0] > 0 && entities[loopIndex][5] > 0) {
								entities[loopIndex][5] = 0;
							}
						}
					} else {
						deltaY = 0;

						if (score > bestScore) {
							bestScore = score;
						}

						screenState = 5;

						for (loopIndex = 4; loopIndex >= 0; loopIndex--) {
							achievementFlags[loopIndex] = 0;
						}

						for (loopIndex = 29; loopIndex >= 0; loopIndex--) {
							deathCounts[loopIndex] = 0;
						}
					}
				}

				break;
		}

		sumTileColumns(0);
		cellColumn = spriteX[0] / 12;
		cellRow = spriteY[0] / 12;

		// dirtyTiles is indexed [column][row] in 12-pixel cells, unlike tileMap's [row][column] in
		// 6-pixel cells. The player's top-left and bottom-right corners each clear one cell. Each
		// clear is counted in controlFlags[2], which pays 100 per cell when the stage ends.
		if (dirtyTiles[cellColumn][cellRow] != 0) {
			controlFlags[2]++;
			offscreen.fillRect(cellColumn * 12, cellRow * 12, 12, 12);
			dirtyTiles[cellColumn][cellRow] = 0;
		}

		cellColumn = (spriteX[0] + 11) / 12;
		cellRow = (spriteY[0] + 11) / 12;

		if (dirtyTiles[cellColumn][cellRow] != 0) {
			controlFlags[2]++;
			offscreen.fillRect(cellColumn * 12, cellRow * 12, 12, 12);
			dirtyTiles[cellColumn][cellRow] = 0;
		}

		// bonusCount is the bubble speed in pixels per frame and bubbleTimer is its flight count.
		// The four cases give flights of 7, 12, 5 or 8 frames, carrying a bubble 28, 48, 30 or 48
		// pixels unless a wall or the screen edge stops it first.
		if ((collected[0] & 8) == 0) {
			bonusCount = 4;

			if ((collected[0] & 0x10) == 0) {
				bubbleTimer = 29;
			} else {
				bubbleTimer = 49;
			}
		} else {
			bonusCount = 6;

			if ((collected[0] & 0x10) == 0) {
				bubbleTimer = 21;
			} else {
				bubbleTimer = 33;
			}
		}

		if (charCode > 0) {
			if ((inputFlags & 0x10380) != 0 && playerState[0] < 10 && cooldowns[0] == 0) {
				charCode--;
				columnIndex = 0;

				do {
					if (effectTable[columnIndex][0] == 0) {
						effectTable[columnIndex][0] = 101;
						effectTable[columnIndex][3] = (byte) entities[0][0];
						effectTable[columnIndex][1] = spriteX[0];
						effectTable[columnIndex][2] = spriteY[0];
						inputFlags &= ~0x10380;
						break;
					}

					columnIndex++;
				} while (columnIndex < 8);
			}
		} else {
			if ((inputFlags & 0x10380) != 0 && playerState[0] < 10 && cooldowns[0] == 0) {
				columnIndex = 500;
				deltaY = -1;

				// Player bubbles use slots 1 to 6 only; slots 8 to 13 hold the letter items.
				for (loopIndex = 1; loopIndex <= 6; loopIndex++) {
					if (entities[loopIndex][0] == 0) {
						spriteX[loopIndex] = spriteX[0];
						spriteY[loopIndex] = spriteY[0];

						if (entities[0][0] == 1) {
							entities[loopIndex][0] = (short) (-bubbleTimer);
						} else {
							entities[loopIndex][0] = bubbleTimer;
						}

						// This is the lifetime in frames. It counts down each frame, and at zero
						// the bubble is marked expired (-110).
						entities[loopIndex][3] = 500;
						break;
					} else {
						if (entities[loopIndex][0] < 100) {
							// Only busy bubbles with values under 100 are candidates, so a bubble
							// holding an enemy or an item is never replaced. The candidate with
							// the least lifetime left is chosen.
							if (columnIndex > entities[loopIndex][3]) {
								columnIndex = entities[loopIndex][3];
								deltaY = loopIndex;
							}
						}
					}
				}

				// No free slot: reuse the oldest bubble
				if (loopIndex > 6 && deltaY != -1) {
					spriteX[deltaY] = spriteX[0];
					spriteY[deltaY] = spriteY[0];

					if (entities[0][0] == 1) {
						entities[deltaY][0] = (short) (-bubbleTimer);
					} else {
						entities[deltaY][0] = bubbleTimer;
					}

					entities[deltaY][3] = 500;
				}

				inputFlags &= ~0x10380;

				if ((collected[1] & 64) > 0) {
					score += 100;
				}

				if (++deathCounts[4] > 35) {
					achievementFlags[0] |= 16;
				}

				if ((collected[0] & 4) == 0) {
					// This is the fire cooldown in frames; collected[0] bit 4 halves it.
					cooldowns[0] = 6;
				} else {
					cooldowns[0] = 3;
				}

				playerState[2] = 2;
			}
		}

		moveStep = 0;

		// Bubbles, including bubbles holding an enemy
		for (loopIndex = 1; loopIndex <= 16; loopIndex++) {
			if (entities[loopIndex][0] != 0) {
				// A bubble in flight holds a signed count: positive values fly right and negative
				// values fly left. Each frame the bubble moves bonusCount pixels and the count
				// moves 4 closer to zero. It settles at exactly 1 or -1 and then floats.
				// bubbleTimer must therefore stay one more than a multiple of 4; otherwise the
				// count would skip past ±1 and never settle.
				if ((entities[loopIndex][0] != 1) && (entities[loopIndex][0] != -1) && (entities[loopIndex][0] < 100) && (entities[loopIndex][0] >= -100)) {
					if (entities[loopIndex][0] > 0) {
						spriteX[loopIndex] += bonusCount;
						entities[loopIndex][0] -= 4;

						if (spriteX[loopIndex] > 162) {
							spriteX[loopIndex] = 162;
							entities[loopIndex][0] = 1;
						}

						if (tileMap[(spriteY[loopIndex] + 9) / 6][(spriteX[loopIndex] + bonusCount) / 6] != 0) {
							entities[loopIndex][0] = 1;
						}
					} else {
						spriteX[loopIndex] -= bonusCount;
						entities[loopIndex][0] += 4;

						if (spriteX[loopIndex] < 6) {
							spriteX[loopIndex] = 6;
							entities[loopIndex][0] = -1;
						}

						if (tileMap[(spriteY[loopIndex] + 9) / 6][(spriteX[loopIndex] - bonusCount) / 6] != 0) {
							entities[loopIndex][0] = 1;
						}
					}

					if (levelNumber != 100) {
						// Enemy capture is tested only on frames whose parity matches the bubble
						// slot, so each bubble checks every other frame. Player contact further
						// down uses the opposite parity.
						if ((directionMask & 1) == (loopIndex & 1)) {
							for (columnIndex = 17; columnIndex <= 23; columnIndex++) {
								if (entities[columnIndex][0] != 0 && entities[columnIndex][4] == 0 && entities[columnIndex][1] != 9) {
									if ((spriteX[columnIndex] + 11 >= spriteX[loopIndex]) && (spriteX[loopIndex] + 11 >= spriteX[columnIndex]) && (spriteY[loopIndex] + 11 >= spriteY[columnIndex]) && (spriteY[columnIndex] + 11 >= spriteY[loopIndex])) {
										entities[columnIndex][0] = 0;
										entities[columnIndex][5] = 0;
										// The held enemy is stored as 100 plus its slot offset (0
										// to 6). The expression 17 + value - 100 recovers the
										// enemy slot when the bubble pops or expires.
										entities[loopIndex][0] = (byte) (100 + columnIndex - 17);
										spriteX[loopIndex] = spriteX[columnIndex];
										spriteY[loopIndex] = spriteY[columnIndex];

										break;
									}
								}
							}
						}

					}
				} else {
					if ((collected[0] & 1) > 0 && entities[loopIndex][0] < 100) {
						entities[loopIndex][0] = 202;
					}

					// A cell with any of bits 2 to 4 set pushes the bubble by value >> 2 pixels.
					// The low two bits give the direction: 1 down, 2 left, 3 right, 0 up. The
					// direction is kept in entities[][4], so the bubble keeps drifting 1 pixel per
					// frame that way after it leaves the cell.
					if ((levelMapMeta[(spriteY[loopIndex] + 5) / 6][(spriteX[loopIndex] + 5) / 6] & 28) != 0) {
						switch (levelMapMeta[(spriteY[loopIndex] + 5) / 6][(spriteX[loopIndex] + 5) / 6] & 3) {
							case 1:
								spriteY[loopIndex] += levelMapMeta[(spriteY[loopIndex] + 5) / 6][(spriteX[loopIndex] + 5) / 6] >> 2;

								break;

							case 2:
								spriteX[loopIndex] -= levelMapMeta[(spriteY[loopIndex] + 5) / 6][(spriteX[loopIndex] + 5) / 6] >> 2;

								break;

							case 3:
								spriteX[loopIndex] += levelMapMeta[(spriteY[loopIndex] + 5) / 6][(spriteX[loopIndex] + 5) / 6] >> 2;

								break;

							default:
								spriteY[loopIndex] -= levelMapMeta[(spriteY[loopIndex] + 5) / 6][(spriteX[loopIndex] + 5) / 6] >> 2;

								break;
						}

						entities[loopIndex][4] = (byte) (levelMapMeta[(spriteY[loopIndex] + 5) / 6][(spriteX[loopIndex] + 5) / 6] & 3);
					} else {
						switch (entities[loopIndex][4]) {
							case 1:
								spriteY[loopIndex]++;

								break;

							case 2:
								spriteX[loopIndex]--;

								break;

							case 3:
								spriteX[loopIndex]++;

								break;

							default:
								spriteY[loopIndex]--;

								break;
						}
					}

					if (((directionMask & 1) ^ (loopIndex & 1)) > 0 && playerState[0] < 10) {
						// entities[][1] is set when the player bounces off this bubble, so the
						// bubble cannot be popped until the player has fully left its 12-pixel
						// box.
						if (entities[loopIndex][1] == 0) {
							if ((spriteX[0] + 11 >= spriteX[loopIndex]) && (spriteX[loopIndex] + 11 >= spriteX[0]) && (spriteY[loopIndex] + 11 >= spriteY[0]) && (spriteY[0] + 11 >= spriteY[loopIndex]) && ((controlFlags[0] & 0x40) == 0)) {
								// A touched bubble ahead of the player at about the same height is
								// pushed 2 pixels. A bubble behind the player pops, and so does
								// one the player touches from more than 6 pixels below.
								if (entities[0][0] != 0) {
									if (spriteX[loopIndex] < spriteX[0]) {
										if (spriteY[0] - spriteY[loopIndex] > 6) {
											entities[loopIndex][2] = -100;
										} else {
											spriteX[loopIndex] -= 2;
										}
									} else {
										entities[loopIndex][2] = -100;
									}
								} else {
									if (spriteX[loopIndex] > spriteX[0]) {
										if (spriteY[0] - spriteY[loopIndex] > 6) {
											entities[loopIndex][2] = -100;
										} else {
											spriteX[loopIndex] += 2;
										}
									} else {
										entities[loopIndex][2] = -100;
									}
								}
							}
						} else {
							if ((spriteX[0] + 11 < spriteX[loopIndex]) || (spriteX[loopIndex] + 11 < spriteX[0]) || (spriteY[loopIndex] + 11 < spriteY[0]) || (spriteY[0] + 11 < spriteY[loopIndex])) {
								entities[loopIndex][1] = 0;
							}
						}
					}
				}

				// Popping spreads to touching bubbles
				for (columnIndex = 1; columnIndex <= 16; columnIndex++) {
					if (entities[columnIndex][2] == -100) {
						for (scratchY = 1; scratchY <= 16; scratchY++) {
							if (columnIndex != scratchY && entities[scratchY][2] != 100 && entities[scratchY][0] != 0) {
								if ((spriteX[columnIndex] + 11 >= spriteX[scratchY]) && (spriteX[scratchY] + 11 >= spriteX[columnIndex]) && (spriteY[scratchY] + 11 >= spriteY[columnIndex]) && (spriteY[columnIndex] + 11 >= spriteY[scratchY])) {
									entities[scratchY][2] = -100;
								}
							}
						}
					}
				}

				scratchY = (directionMask & 15) + 1;

				for (columnIndex = 1; columnIndex <= 16; columnIndex++) {
					if (columnIndex != loopIndex) {
						// When the 8-pixel boxes of two bubbles overlap, the other bubble is
						// pushed 1 pixel apart each frame. Only X is clamped to the playfield.
						if ((spriteX[columnIndex] + 8 <= spriteX[loopIndex] + 1 || spriteX[loopIndex] + 8 <= spriteX[columnIndex] + 1 || spriteY[loopIndex] + 8 <= spriteY[columnIndex] + 1 || spriteY[columnIndex] + 8 <= spriteY[loopIndex] + 1 || entities[columnIndex][0] == 0) || entities[loopIndex][0] == 0) {
						} else {
							if (spriteX[columnIndex] >= spriteX[loopIndex]) {
								spriteX[columnIndex]++;

								if (spriteX[columnIndex] > 162) {
									spriteX[columnIndex] = 162;
								}
							}

							if (spriteX[columnIndex] < spriteX[loopIndex]) {
								spriteX[columnIndex]--;

								if (spriteX[columnIndex] < 6) {
									spriteX[columnIndex] = 6;
								}
							}

							if (spriteY[columnIndex] >= spriteY[loopIndex]) {
								spriteY[columnIndex]++;
							}

							if (spriteY[columnIndex] < spriteY[loopIndex]) {
								spriteY[columnIndex]--;
							}
						}

						if (!((spriteX[columnIndex] + 11 >= spriteX[loopIndex]) && (spriteX[loopIndex] + 11 >= spriteX[columnIndex]) && (spriteY[loopIndex] + 11 >= spriteY[columnIndex]) && (spriteY[columnIndex] + 11 >= spriteY[loopIndex])) || ((controlFlags[0] & 0x40) != 0)) {
						} else {
							if (entities[columnIndex][2] == -100) {
								entities[loopIndex][2] = -100;
							} else {
								if (entities[loopIndex][2] == -100) {
									entities[columnIndex][2] = -100;
								}
							}
						}
					}
				}

				// Bubbles holding an enemy wrap vertically and are clamped horizontally, so the
				// off-screen removal below never discards a captured enemy.
				if (entities[loopIndex][0] > 99 && entities[loopIndex][0] < 200) {
					if (spriteX[loopIndex] < 6) {
						spriteX[loopIndex] = 6;
					}

					if (spriteX[loopIndex] > 168) {
						spriteX[loopIndex] = 168;
					}

					if (spriteY[loopIndex] < 0) {
						spriteY[loopIndex] = 173;
					}

					if (spriteY[loopIndex] > (180)) {
						spriteY[loopIndex] = 0;
					}
				}

				entities[loopIndex][3]--;

				if (entities[loopIndex][3] == 0) {
					entities[loopIndex][2] = -110;
				}

				if ((spriteY[loopIndex] > (180)) || (spriteY[loopIndex] < 0)) {
					entities[loopIndex][0] = 0;

					continue;
				}

				if ((spriteX[loopIndex] > 168) || (spriteX[loopIndex] < 0)) {
					entities[loopIndex][0] = 0;

					continue;
				}
			}

			// A pop scores 10. Values above 200 are items with their own effect. Values from 100
			// hold an enemy, which is killed for another 100 and joins the current chain.
			if (entities[loopIndex][2] == -100) {
				score += 10;

				// The score is capped at six digits.
				if (score > 999999) {
					score = 999999;
				}

				entities[loopIndex][2] = 0;

				if (++deathCounts[3] > 35) {
					achievementFlags[0] |= 8;
				}

				if (entities[loopIndex][0] > 200) {
					switch (entities[loopIndex][0]) {
						case 201:
							// Only one exit is placed at a time. Its cell is the bubble's own cell
							// or, if that is solid, the first free cell to the right, below or
							// diagonally. -1 means no free cell was found.
							if (ballX[0] < 0) {
								ballX[0] = (byte) (spriteX[loopIndex] / 6);
								ballY[0] = (byte) (spriteY[loopIndex] / 6);

								if (tileMap[ballY[0]][ballX[0]] != 0) {
									if (tileMap[ballY[0]][ballX[0] + 1] == 0) {
										ballX[0]++;
									} else {
										if (tileMap[ballY[0] + 1][ballX[0]] == 0) {
											ballY[0]++;
										} else {
											if (tileMap[ballY[0] + 1][ballX[0] + 1] == 0) {
												ballX[0]++;
												ballY[0]++;
											} else {
												ballX[0] = -1;
											}
										}
									}
								}

								ballTimer = 120;

								if (++deathCounts[12] == 35) {
									achievementFlags[1] |= 16;
								}
							}

							break;

						case 202:
							columnIndex = 0;

							do {
								if (effectTable[columnIndex][0] == 0) {
									effectTable[columnIndex][0] = 96;
									effectTable[columnIndex][3] = (byte) (1 - entities[0][0]);
									effectTable[columnIndex][1] = spriteX[0];
									effectTable[columnIndex][2] = spriteY[0];

									if (++deathCounts[11] == 13) {
										achievementFlags[1] |= 8;
									}

									break;
								} else {
									columnIndex++;
								}
							} while (columnIndex < 8);

							break;

						case 203:
							if (bonusState[0] == 0) {
								bonusPositions[0][0] = spriteX[0];
								bonusPositions[0][1] = spriteY[0];
								bonusState[0] = 1;
								deathCounts[18]++;

								if (deathCounts[18] == 10 || deathCounts[18] == 13 || deathCounts[18] == 20 || deathCounts[18] == 25) {
									achievementFlags[2] |= 4;
								}
							}

							break;

						case 204:
						case 205:
						case 206:
						case 207:
						case 208:
						case 209:
							if (++deathCounts[13] == 1) {
								achievementFlags[1] |= 32;
							}

							// Items 204 to 209 each set one of the six low bits; 63 means all six
							// are set.
							colorFlags[0] |= (1 << (entities[loopIndex][0] - 204));

							// All six letters collected
							if (colorFlags[0] == 63) {
								this.resetEnemies();
								stageTimer = 120;
								controlFlags[0] |= 96;
								colorFlags[0] = 0;
							}

							break;
					}
				} else {
					if (entities[loopIndex][0] >= 100) {
						spriteX[17 + entities[loopIndex][0] - 100] = spriteX[loopIndex];
						spriteY[17 + entities[loopIndex][0] - 100] = spriteY[loopIndex];
						this.killEnemy(17 + entities[loopIndex][0] - 100);
						playSound(attackSoundId);
						score += 100;
						controlFlags[5] |= (1 << (entities[loopIndex][0] - 100));
						controlFlags[6]++;
						controlFlags[4] |= 1;
					}
				}

				entities[loopIndex][0] = 0;
			} else {
				if (entities[loopIndex][2] == -110) {
					if (entities[loopIndex][0] >= 100 && entities[loopIndex][0] <= 200) {
						// Expired bubble releases its enemy
						if (spriteY[loopIndex] > 30 && spriteY[loopIndex] < 162) {
							columnIndex = 17 + entities[loopIndex][0] - 100;
							entities[columnIndex][0] = 1;
							spriteX[columnIndex] = spriteX[loopIndex];
							spriteY[columnIndex] = spriteY[loopIndex];
							entities[columnIndex][5] = 1;
							dropStates[entities[loopIndex][0] - 100][0] = 0;

							if (entities[columnIndex][1] == 8) {
								entities[columnIndex][3] = 0;
							}

							entities[loopIndex][0] = 0;
							entities[loopIndex][2] = 0;
						}
					} else {
						// An expired empty bubble still scores 10.
						entities[loopIndex][0] = 0;
						score += 10;
						entities[loopIndex][2] = 0;
					}
				}
			}
		}

		if (controlFlags[6] == controlFlags[1]) {
			colorFlags[1] |= 1;
		}

		// Level 100 runs the boss instead of bubble capture and the regular enemies.
		if (levelNumber != 100) {
			for (loopIndex = 17; loopIndex <= 23; loopIndex++) {
				// A value above 20 in entities[][2] marks a defeated enemy left as a pickup.
				// Collecting it pays the bonusTable entry for its chain length.
				if (entities[loopIndex][2] > 20) {
					if ((spriteX[0] + 11 >= spriteX[loopIndex]) && (spriteX[loopIndex] + 11 >= spriteX[0]) && (spriteY[loopIndex] + 12 >= spriteY[0]) && (spriteY[0] + 12 >= spriteY[loopIndex])) {
						entities[loopIndex][0] = 0;
						entities[loopIndex][2] = 0;
						score += bonusTable[entities[loopIndex][7]];

						if (difficulty == 7) {
							deathCounts[7]++;

							if (deathCounts[7] == 5 || deathCounts[7] == 10 || deathCounts[7] == 15) {
								achievementFlags[0] |= 128;
							}
						} else {
							deathCounts[8]++;
							deathCounts[9]++;

							if (deathCounts[8] == 12 || deathCounts[8] == 14 || deathCounts[8] == 16) {
								achievementFlags[1] |= 1;
							}

							if (deathCounts[9] == 35 || deathCounts[9] == 40) {
								achievementFlags[1] |= 2;
							}
						}
					}
				} else {
					if (entities[loopIndex][4] > 0 && entities[loopIndex][4] < 19) {
						this.updateDefeatedArc(loopIndex);
					} else {
						if (entities[loopIndex][0] != 0) {
							if (entities[loopIndex][4] > 0 && dropStates[loopIndex - 17][0] != 10) {
								this.updateDefeatedFall(loopIndex);
							} else {
								if (fallState > 0) {
									for (columnIndex = 17; columnIndex <= 23; columnIndex++) {
										if (entities[columnIndex][5] == 0 && entities[columnIndex][1] != 9) {
											entities[columnIndex][5] |= 1;
										}
									}
								}

								if (enemiesLeft == 1) {
									if (entities[loopIndex][1] != 9) {
										entities[loopIndex][5] |= 1;
									}
								}

								// While cooldowns[1] runs, enemies use the frozen update instead
								// of their type behaviour.
								if (cooldowns[1] > 0) {
									tickEntity(loopIndex);
								} else {
									// Enemy behaviour by type
									if (entities[loopIndex][1] != 0) {
										if (entities[loopIndex][1] == 1) {
											this.updateFloating(loopIndex);
										} else if (entities[loopIndex][1] == 2) {
											this.updateTrapped(loopIndex);
										} else if (entities[loopIndex][1] == 3) {
											this.updateRising(loopIndex);
										} else if (entities[loopIndex][1] == 4) {
											this.updateLanding(loopIndex);
										} else if (entities[loopIndex][1] == 5) {
											this.moveSprite(loopIndex);
										} else if (entities[loopIndex][1] == 6) {
											this.moveEnemy(loopIndex);
										} else if (entities[loopIndex][1] == 7) {
											this.updateSliding(loopIndex);
										} else if (entities[loopIndex][1] == 9) {
											this.updateChase(loopIndex);
										} else {
											this.applyGravity(loopIndex);
										}
									}
								}
							}
						}
					}
				}

				this.sumTileColumns(loopIndex);
			}

			columnIndex = 0;

			for (loopIndex = 17; loopIndex <= 23; loopIndex++) {
				if (entities[loopIndex][0] == 0 || entities[loopIndex][4] >= 20) {
				} else {
					if (entities[loopIndex][1] != 9) {
						columnIndex++;
					}
				}
			}

			for (loopIndex = 1; loopIndex <= 16; loopIndex++) {
				if (entities[loopIndex][0] >= 100 && entities[loopIndex][0] < 200) {
					columnIndex++;
				}
			}

			// Stage time limit: enemies speed up, then the timeout enemy appears
			if (enemiesLeft > 0) {
				// levelTimeLimits is indexed from levelNumber 1. Past the limit, fallState bit 0
				// makes every enemy get flag [5] and sets dropTimer. Bit 1 follows 30 frames
				// later. After 200 frames, one timeout enemy (type 9) spawns in the highest free
				// slot. Each bit lets its step happen once, and elapsedTicks and fallState reset
				// when a life is lost.
				if (elapsedTicks > levelTimeLimits[levelNumber - 1] && (fallState & 1) == 0) {
					fallState |= 1;
					dropTimer = 20;
				}

				if (elapsedTicks > levelTimeLimits[levelNumber - 1] + 30 && (fallState & 2) == 0) {
					fallState |= 2;
				}

				if (elapsedTicks > levelTimeLimits[levelNumber - 1] + 200 && (fallState & 4) == 0) {
					for (loopIndex = 23; loopIndex >= 17; loopIndex--) {
						if (entities[loopIndex][0] == 0) {
							entities[loopIndex][0] = 1;
							entities[loopIndex][1] = 9;
							entities[loopIndex][4] = 0;
							entities[loopIndex][5] = 0;
							spriteY[loopIndex] = 20;
							spriteX[loopIndex] = 10;
							fallState |= 4;

							break;
						}
					}
				}
			}

		} else {
			this.updateBoss();
			columnIndex = 1;
		}

		if (score > 999999) {
			score = 999999;
		}

		if (stageTimer != 0) {
			if ((controlFlags[0] & 0x10) == 0) {
				stageTimer--;
			} else {
				if (cooldowns[3] == 0) {
					// Keeping only the top three bits clears 0x10, so the cell bonus is paid once
					// before the 60-frame wait.
					controlFlags[0] &= 0xe0;
					controlFlags[0] |= 0x20;
					score += controlFlags[2] * 100;
					stageTimer = 60;
				}
			}

			if (stageTimer == 0) {
				screenState = 3;
				deltaY = 0;
				// Marks the level cleared by setting bit (n-1) % 8 of byte (n-1) / 8; for example,
				// level 10 sets bit 1 of doorMask[1].
				doorMask[(levelNumber - 1) / 8] |= (1 << ((levelNumber - 1) % 8));
			}
		} else {
			if (enemiesLeft == 0) {
				// With enemiesLeft at 0, a 200-frame countdown to the end of the stage starts.
				stageTimer = 200;
				this.removeChaser();

				if ((collected[1] & 32) > 0) {
					for (loopIndex = 7; loopIndex >= 0; loopIndex--) {
						enemyStates[loopIndex][0] = 2;
						enemyStates[loopIndex][1] = (short) (loopIndex * 20 + 6);
						enemyStates[loopIndex][2] = 30;
						enemyStates[loopIndex][3] = 37;
						enemyStates[loopIndex][4] = 200;
					}

					enemyStates[4][3] = 31;
					collected[1] &= (~32);
				}

				if ((collected[2] & 8) > 0) {
					for (loopIndex = 7; loopIndex >= 0; loopIndex--) {
						enemyStates[loopIndex][0] = 2;
						enemyStates[loopIndex][1] = (short) (loopIndex * 20 + 6);
						enemyStates[loopIndex][2] = 30;
						enemyStates[loopIndex][3] = 25;
						enemyStates[loopIndex][4] = 200;
					}

					collected[2] &= (~8);
				}
			}
		}

		if ((controlFlags[0] & 0x40) > 0) {
			if ((stageTimer == 119 | stageTimer == 117)) {
				effectState[0] = 1;
			}

			if (stageTimer < 110) {
				// While bit 0x40 is set, the letters are rewritten every frame at 12-pixel
				// spacing, with one more appearing every 10 frames from stageTimer 110 down to 60.
				// Below 30 they are removed, and at exactly 30 one life is added.
				entities[8][0] = 204;
				spriteX[8] = (short) (24 + cameraX);
				spriteY[8] = (short) (50 + cameraY);
				entities[8][3] = 500;

			}

			if (stageTimer < 100) {
				entities[9][0] = 205;
				spriteX[9] = (short) (36 + cameraX);
				spriteY[9] = (short) (50 + cameraY);
				entities[9][3] = 500;
			}

			if (stageTimer < 90) {
				entities[10][0] = 206;
				spriteX[10] = (short) (48 + cameraX);
				spriteY[10] = (short) (50 + cameraY);
				entities[10][3] = 500;
			}

			if (stageTimer < 80) {
				entities[11][0] = 207;
				spriteX[11] = (short) (60 + cameraX);
				spriteY[11] = (short) (50 + cameraY);
				entities[11][3] = 500;
			}

			if (stageTimer < 70) {
				entities[12][0] = 208;
				spriteX[12] = (short) (72 + cameraX);
				spriteY[12] = (short) (50 + cameraY);
				entities[12][3] = 500;
			}

			if (stageTimer < 60) {
				entities[13][0] = 209;
				spriteX[13] = (short) (84 + cameraX);
				spriteY[13] = (short) (50 + cameraY);
				entities[13][3] = 500;
			}

			if (stageTimer < 30) {
				for (loopIndex = 8; loopIndex < 14; loopIndex++) {
					entities[loopIndex][0] = 0;
				}
			}

			if (stageTimer == 30) {
				playerState[1]++;
				effectState[0] = 1;
			}
		}
	}

    private static int frameCounter;
    private static int idleTicks;
    private static int fadeTicks;
    private static int flashTicks = 0;
    private static int scrollTicks;

    private static int[] rewards = new int[7];
    private static int[] lastHits = new int[7];








    private void updateWorld() {
        // Points per item type. Its length of 38 is why only types below 38 are scored.
        short[] scores = {0, 0, 100, 100, 100, 100, 3000, 3000, 3000, 3000, 3000, 200, 200, 500, 1000, 1000, 1000, 2000, 200, 1000, 300, 300, 300, 300, 300, 1000, 1000, 1000, 1000, 1000, 1000, 5000, 5000, 5000, 5000, 5000, 5000, 500};

        // per-level spawn tile (column row, then row row) for bonus items
        byte[][] spawnPos = {{17, 14, 19, 2, 14, 5, 3, 7, 23, 26, 13, 18, 11, 21, 10, 8, 17, 18, 25, 6, 5, 8, 4, 8, 15, 6, 12, 11, 14, 25, 7, 14, 9, 11, 26, 14, 24, 20, 16, 14, 22, 24, 21, 20, 12, 10, 14, 19, 8, 14, 14, 14, 8, 8, 14, 23, 14, 22, 19, 23, 14, 24, 5, 10, 18, 18, 15, 13, 1, 23, 3, 14, 9, 18, 6, 8, 18, 14, 9, 12, 21, 8, 12, 19, 19, 24, 4, 11, 10, 7, 4, 21, 19, 14, 1, 20, 5, 20, 16, 8}, {12, 22, 7, 27, 27, 7, 7, 9, 7, 6, 5, 6, 19, 19, 8, 11, 12, 6, 6, 8, 10, 25, 15, 21, 22, 17, 16, 8, 21, 6, 14, 15, 5, 7, 14, 13, 6, 26, 5, 19, 22, 6, 24, 20, 15, 22, 8, 6, 16, 18, 15, 27, 7, 9, 22, 7, 9, 7, 8, 5, 19, 6, 9, 21, 4, 17, 20, 16, 20, 20, 14, 25, 6, 11, 18, 10, 18, 19, 8, 6, 16, 6, 12, 5, 27, 20, 10, 9, 5, 5, 20, 15, 27, 5, 12, 11, 6, 11, 17, 7}};

        // Any exception is swallowed, so a bad index ends this frame's update and skips the later
        // steps.
        try {
            // falling items stop once they land on a tile
            for (loopIndex = 7; loopIndex >= 0; loopIndex--) {
                // Item rows hold state (0 empty, 1 resting, 2 falling), x, y, type and remaining
                // lifetime.
                if (enemyStates[loopIndex][0] == 2) {
                    enemyStates[loopIndex][2] += 2;
                    // Falling past the bottom wraps the item to the top, as sprites do.
                    if (enemyStates[loopIndex][2] > 174) {
                        enemyStates[loopIndex][2] = 0;
                    }
                    // The item is 12 px tall. nextRow is the tile row just under it and row the
                    // one holding its lower part. It lands only when the row below is solid and
                    // its own row is clear, so an item overlapping a platform keeps falling. For y
                    // 30, nextRow is 7 and row is 6.
                    int nextRow = (enemyStates[loopIndex][2] + 12) / 6;
                    int row = (enemyStates[loopIndex][2] + 9) / 6;
                    if (tileMap[nextRow][(enemyStates[loopIndex][1] + 1) / 6] + tileMap[nextRow][(enemyStates[loopIndex][1] + 5) / 6] + tileMap[nextRow][(enemyStates[loopIndex][1] + 10) / 6] > 0 && tileMap[row][(enemyStates[loopIndex][1] + 1) / 6] + tileMap[row][(enemyStates[loopIndex][1] + 5) / 6] + tileMap[row][(enemyStates[loopIndex][1] + 10) / 6] == 0) {
                        enemyStates[loopIndex][0] = 1;
                    }
                }
            }
            if (playerState[0] < 10) {
                loopIndex = 7;
                for (; loopIndex >= 0; loopIndex--) {
                    // The item and sprite 0 touch when they are within 11 px horizontally and 12
                    // px vertically.
                    if (enemyStates[loopIndex][0] != 0 && spriteX[0] + 11 >= enemyStates[loopIndex][1] && enemyStates[loopIndex][1] + 11 >= spriteX[0] && enemyStates[loopIndex][2] + 12 >= spriteY[0] && spriteY[0] + 12 >= enemyStates[loopIndex][2]) {
                        switch (enemyStates[loopIndex][3]) {
                            case 2:
                                // collected is a bit set by item type: byte type >> 3, bit type &
                                // 7. Type 2 is byte 0, bit 2, and five bytes cover types 0 to 39.
                                collected[(int) enemyStates[loopIndex][3] >> 3] |= (1 << (enemyStates[loopIndex][3] & 7));
                                // deathCounts is indexed by the reward type being earned, not the
                                // type picked up. The third pickup of type 2 sets bit 14 of
                                // achievementFlags (byte 1, value 64), and spawning type 14 later
                                // clears deathCounts[14]. Types 3, 4 and 10 earn 15, 16 and 19 the
                                // same way, and type 12 earns 17 on its first pickup.
                                deathCounts[14]++;
                                if (deathCounts[14] == 3) {
                                    achievementFlags[1] |= 64;
                                }
                                break;
                            case 3:
                                collected[(int) enemyStates[loopIndex][3] >> 3] |= (1 << (enemyStates[loopIndex][3] & 7));
                                deathCounts[15]++;
                                if (deathCounts[15] == 3) {
                                    achievementFlags[1] |= 128;
                                }
                                break;
                            case 4:
                                collected[(int) enemyStates[loopIndex][3] >> 3] |= (1 << (enemyStates[loopIndex][3] & 7));
                                deathCounts[16]++;
                                if (deathCounts[16] == 3) {
                                    achievementFlags[2] |= 1;
                                }
                                break;
                            case 6:
                                // Same bit the generic path would set for type 6.
                                collected[0] |= 64;
                                charCode = 16;
                                break;
                            case 7:
                                effectState[0] = 2;
                                triggerEffect();
                                break;
                            case 8:
                                effectState[0] = 3;
                                triggerEffect();
                                break;
                            case 9:
                                playerState[3] = 200;
                                playerState[4] = 200;
                                break;
                            case 10:
                                effectState[0] = 10;
                                effectState[1] = 30;
                                triggerEffect();
                                deathCounts[19]++;
                                if (deathCounts[19] == 3) {
                                    achievementFlags[2] |= 8;
                                }
                                break;
                            case 11:
                                cooldowns[1] = 120;
                                break;
                            case 12:
                                screenState = 3;
                                deltaY = 0;
                                // Marks the current level in doorMask, one bit per level: level 10
                                // sets byte 1, bit 1. The level then jumps by 6, from 10 to 16.
                                doorMask[(levelNumber - 1) / 8] |= 1 << (levelNumber - 1) % 8;
                                levelNumber += 6;
                                deathCounts[17]++;
                                if (deathCounts[17] == 1) {
                                    achievementFlags[2] |= 2;
                                }
                                break;
                            case 17:
                                effectState[0] = 4;
                                triggerEffect();
                                break;
                            case 18:
                                effectState[0] = 5;
                                triggerEffect();
                                break;
                            // Cases 20 to 24 run the same steps, so a change to one must be copied
                            // to the others.
                            case 20:
                                triggerEffect();
                                cooldowns[3] = 300;
                                controlFlags[0] |= 24;
                                // Draws images[31] over every empty 2×2 tile block in rows 6 to 27
                                // and columns 4 to 29, and marks each block in dirtyTiles[col /
                                // 2][row / 2].
                                for (int row = 26; row > 5; row -= 2) {
                                    for (int col = 28; col > 2; col -= 2) {
                                        if (tileMap[row][col] + tileMap[row][col + 1] + tileMap[row + 1][col] + tileMap[row + 1][col + 1] == 0) {
                                            offscreen.drawImage(images[31], col * 6, row * 6, Graphics.TOP | Graphics.LEFT);
                                            dirtyTiles[col / 2][row / 2] = 1;
                                        }
                                    }
                                }
                                break;
                            case 21:
                                triggerEffect();
                                cooldowns[3] = 300;
                                controlFlags[0] |= 24;
                                for (int row = 26; row > 5; row -= 2) {
                                    for (int col = 28; col > 2; col -= 2) {
                                        if (tileMap[row][col] + tileMap[row][col + 1] + tileMap[row + 1][col] + tileMap[row + 1][col + 1] == 0) {
                                            offscreen.drawImage(images[31], col * 6, row * 6, Graphics.TOP | Graphics.LEFT);
                                            dirtyTiles[col / 2][row / 2] = 1;
                                        }
                                    }
                                }
                                break;
                            case 22:
                                triggerEffect();
                                cooldowns[3] = 300;
                                controlFlags[0] |= 24;
                                for (int row = 26; row > 5; row -= 2) {
                                    for (int col = 28; col > 2; col -= 2) {
                                        if (tileMap[row][col] + tileMap[row][col + 1] + tileMap[row + 1][col] + tileMap[row + 1][col + 1] == 0) {
                                            offscreen.drawImage(images[31], col * 6, row * 6, Graphics.TOP | Graphics.LEFT);
                                            dirtyTiles[col / 2][row / 2] = 1;
                                        }
                                    }
                                }
                                break;
                            case 23:
                                triggerEffect();
                                cooldowns[3] = 300;
                                controlFlags[0] |= 24;
                                for (int row = 26; row > 5; row -= 2) {
                                    for (int col = 28; col > 2; col -= 2) {
                                        if (tileMap[row][col] + tileMap[row][col + 1] + tileMap[row + 1][col] + tileMap[row + 1][col + 1] == 0) {
                                            offscreen.drawImage(images[31], col * 6, row * 6, Graphics.TOP | Graphics.LEFT);
                                            dirtyTiles[col / 2][row / 2] = 1;
                                        }
                                    }
                                }
                                break;
                            case 24:
                                triggerEffect();
                                cooldowns[3] = 300;
                                controlFlags[0] |= 24;
                                for (int row = 26; row > 5; row -= 2) {
                                    for (int col = 28; col > 2; col -= 2) {
                                        if (tileMap[row][col] + tileMap[row][col + 1] + tileMap[row + 1][col] + tileMap[row + 1][col + 1] == 0) {
                                            offscreen.drawImage(images[31], col * 6, row * 6, Graphics.TOP | Graphics.LEFT);
                                            dirtyTiles[col / 2][row / 2] = 1;
                                        }
                                    }
                                }
                                break;
                            default:
                                // Only types below 25 record a collected bit here; higher types
                                // just score.
                                if (enemyStates[loopIndex][3] < 25) {
                                    collected[(int) enemyStates[loopIndex][3] >> 3] |= (1 << (enemyStates[loopIndex][3] & 7));
                                }
                                break;
                        }
                        if (enemyStates[loopIndex][3] < 38) {
                            score += scores[enemyStates[loopIndex][3]];
                        }
                        // The item is removed on touch whatever its type.
                        enemyStates[loopIndex][0] = 0;
                    }
                }
            }
            // Every live item, falling ones included, loses one lifetime tick per frame and is
            // removed once it is at 0, so a lifetime of 300 lasts 301 frames.
            columnIndex = 7;
            for (; columnIndex >= 0; columnIndex--) {
                if (enemyStates[columnIndex][0] != 0) {
                    if (enemyStates[columnIndex][4] > 0) {
                        enemyStates[columnIndex][4]--;
                    } else {
                        enemyStates[columnIndex][0] = 0;
                    }
                }
            }
            // spawn one earned but not yet collected bonus item per level
            if ((controlFlags[0] & 1) == 0 && enemiesLeft > 0 && levelNumber != 100 && elapsedTicks == 20) {
                // Scans types 29 down to 1, so the highest earned type wins. It always goes into
                // slot 0, replacing whatever that slot held.
                for (columnIndex = 29; columnIndex > 0; columnIndex--) {
                    if ((achievementFlags[columnIndex >> 3] & (1 << (columnIndex & 7))) > 0 && (collected[columnIndex >> 3] & (1 << (columnIndex & 7))) == 0) {
                        enemyStates[0][0] = 1;
                        // Tile units to pixels: on level 1 the item appears at x 102, y 72.
                        // levelNumber must be 1 to 100 to index spawnPos.
                        enemyStates[0][1] = (short) (6 * spawnPos[0][levelNumber - 1]);
                        enemyStates[0][2] = (short) (6 * spawnPos[1][levelNumber - 1]);
                        enemyStates[0][3] = (short) columnIndex;
                        enemyStates[0][4] = 300;
                        // 255 ^ mask clears only this reward's bit, so it has to be earned again
                        // before it reappears.
                        achievementFlags[columnIndex >> 3] &= 255 ^ (1 << (columnIndex & 7));
                        deathCounts[columnIndex] = 0;
                        break;
                    }
                }
                // Set even when nothing qualified, so the scan does not repeat while this bit
                // stays set.
                controlFlags[0] |= 1;
            }
        } catch (ArrayIndexOutOfBoundsException e) {

        } catch (Exception e) {

        }
    }

    /**
     * Returns 1 when contact kills the enemy, 0 otherwise. An unshielded player is caught unless
     * colorFlags[0] is 63: the miss sound plays and playerState[0] becomes 10, which blocks
     * further contact and pickups.
     */
    private int canAttack() {
        if (playerState[0] > 9) return 0;
        if (playerState[4] > 0) return 1;
        if (playerState[3] > 0) return 0;
        if (colorFlags[0] == 63) return 0;
        playSound(missSoundId);
        playerState[0] = 10;
        entities[0][4] = 0;
        elapsedTicks = 0;
        return 0;
    }

    private void tickEntity(int id) {
        // only every fourth sprite is checked per frame
        if ((id & 3) != (directionMask & 3)) {
            return;
        }
        if (playerState[0] > 9) {
            return;
        }
        // Touching means within 11 px horizontally, with the enemy's top from 6 px above the
        // player's top to 12 px below it.
        if (spriteX[0] + 11 >= spriteX[id] && spriteX[id] + 11 >= spriteX[0] && spriteY[id] + 6 >= spriteY[0] && spriteY[0] + 12 >= spriteY[id]) {
            if (canAttack() > 0) {
                killEnemy(id);
                playSound(attackSoundId);
                score += 100;
            }
        }
    }

    /**
     * Enemy slots are 17 to 23, matching the 7 rows of dropStates.
     */
    private void removeChaser() {
        for (loopIndex = 17; loopIndex <= 23; loopIndex++) {
            if (entities[loopIndex][1] == 9) {
                entities[loopIndex][0] = 0;
            }
        }
    }

    /**
     * Valid only for ids 17 to 23, since dropStates is read at id - 17. Mode 10 goes to
     * updateCaptured and mode 20 parks the sprite at 256, 256. entities[id][2] is the facing (0
     * moves right), [3] a hop counter and [5] an extra speed.
     */
    private void moveSprite(int id) {
        switch (dropStates[id - 17][0]) {
            case 10:
                updateCarried(id);
                break;
            case 20:
                spriteX[id] = spriteY[id] = 256;
                break;
            default:
                tickEntity(id);
                if (entities[id][3] != 0) {
                    // deltaY doubles as the step counter, so a hop runs entities[id][5] + 1 steps
                    // per frame and stops early once the counter reaches 0.
                    deltaY = entities[id][5];
                    for (; deltaY >= 0; deltaY--) {
                        if (entities[id][3] > 0) {
                            entities[id][3]--;
                            if (entities[id][2] == 0) {
                                if (tileMap[spriteY[id] / 6][(spriteX[id] + 12) / 6] == 0 && tileMap[(spriteY[id] + 5) / 6][(spriteX[id] + 12) / 6] == 0 && tileMap[(spriteY[id] + 11) / 6][(spriteX[id] + 12) / 6] == 0) {
                                    spriteX[id]++;
                                }
                            } else if (tileMap[spriteY[id] / 6][(spriteX[id] - 1) / 6] == 0 && tileMap[(spriteY[id] + 5) / 6][(spriteX[id] - 1) / 6] == 0 && tileMap[(spriteY[id] + 11) / 6][(spriteX[id] - 1) / 6] == 0) {
                                spriteX[id]--;
                            }
                            // A hop started at 20 counts down through 7 steps up, 6 level and 7
                            // down, ending at its starting height.
                            if (entities[id][3] > 12) {
                                spriteY[id]--;
                            } else if (entities[id][3] < 7) {
                                spriteY[id]++;
                            }
                        } else {
                            // A negative counter is a climb: each step rises 3 px, so -10 lifts
                            // the sprite 30 px.
                            entities[id][3]++;
                            spriteY[id] -= 3;
                        }
                        // Vertical wrap: leaving the bottom reappears at the top, and the reverse.
                        if (spriteY[id] > 174) {
                            spriteY[id] = 0;
                        }
                        if (spriteY[id] < 0) {
                            spriteY[id] = 171;
                        }
                        if (entities[id][3] == 0) {
                            break;
                        }
                    }
                    return;
                }
                // fall while there is no floor below
                if (tileMap[(spriteY[id] + 12) / 6][spriteX[id] / 6] == 0 && tileMap[(spriteY[id] + 12) / 6][(spriteX[id] + 5) / 6] == 0 && tileMap[(spriteY[id] + 12) / 6][(spriteX[id] + 11) / 6] == 0 || spriteY[id] < 20 || entities[id][6] > 0) {
                    spriteY[id] += 2;
                    if (spriteY[id] > 174) {
                        spriteY[id] = 0;
                    }
                    if (entities[id][6] == 0 && tileMap[(spriteY[id] + 12) / 6][spriteX[id] / 6] != 0 && spriteY[id] > 20) {
                        // Puts the feet on the tile top: y 33 becomes (45 / 6) * 6 - 12 = 30. Only
                        // the left column is tested here.
                        spriteY[id] = (short) ((spriteY[id] + 12) / 6 * 6 - 12);
                    }
                    return;
                }
                // When entities[0][1] is above this sprite, a platform 3 to 28 px up that is solid
                // across all three columns starts a climb.
                if (entities[0][1] < spriteY[id]) {
                    for (columnIndex = 3; columnIndex < 29; columnIndex++) {
                        if (tileMap[(spriteY[id] - columnIndex) / 6][spriteX[id] / 6] != 0 && tileMap[(spriteY[id] - columnIndex) / 6][(spriteX[id] + 5) / 6] != 0 && tileMap[(spriteY[id] - columnIndex) / 6][(spriteX[id] + 11) / 6] != 0) {
                            entities[id][3] = -10;
                            break;
                        }
                    }
                }
                if (entities[id][3] == 0) {
                    if (entities[id][2] == 0) {
                        // A speed of 1 takes an extra step first, so these sprites move 2 px per
                        // frame.
                        if (entities[id][5] == 1) {
                            if (tileMap[spriteY[id] / 6][(spriteX[id] + 12) / 6] == 0 && tileMap[(spriteY[id] + 5) / 6][(spriteX[id] + 12) / 6] == 0 && tileMap[(spriteY[id] + 11) / 6][(spriteX[id] + 12) / 6] == 0) {
                                spriteX[id]++;
                                // Reaching an edge with nothing below ahead, at the same height as
                                // entities[0][1], starts a hop across the gap.
                                if (tileMap[(spriteY[id] + 12) / 6][(spriteX[id] + 12) / 6] == 0 && spriteY[id] == entities[0][1]) {
                                    entities[id][3] = 20;
                                }
                            } else {
                                entities[id][2] = 1;
                            }
                        }
                        if (tileMap[spriteY[id] / 6][(spriteX[id] + 12) / 6] == 0 && tileMap[(spriteY[id] + 5) / 6][(spriteX[id] + 12) / 6] == 0 && tileMap[(spriteY[id] + 11) / 6][(spriteX[id] + 12) / 6] == 0) {
                            spriteX[id]++;
                            if (tileMap[(spriteY[id] + 12) / 6][(spriteX[id] + 12) / 6] == 0 && spriteY[id] == entities[0][1]) {
                                entities[id][3] = 20;
                            }
                            return;
                        } else {
                            entities[id][2] = 1;
                            return;
                        }
                    } else {
                        if (entities[id][5] == 1) {
                            if (tileMap[spriteY[id] / 6][(spriteX[id] - 1) / 6] == 0 && tileMap[(spriteY[id] + 5) / 6][(spriteX[id] - 1) / 6] == 0 && tileMap[(spriteY[id] + 11) / 6][(spriteX[id] - 1) / 6] == 0) {
                                spriteX[id]--;
                                if (tileMap[(spriteY[id] + 12) / 6][(spriteX[id] - 1) / 6] == 0 && spriteY[id] == entities[0][1]) {
                                    entities[id][3] = 20;
                                }
                            } else {
                                entities[id][2] = 0;
                            }
                        }
                        if (tileMap[spriteY[id] / 6][(spriteX[id] - 1) / 6] == 0 && tileMap[(spriteY[id] + 5) / 6][(spriteX[id] - 1) / 6] == 0 && tileMap[(spriteY[id] + 11) / 6][(spriteX[id] - 1) / 6] == 0) {
                            spriteX[id]--;
                            if (tileMap[(spriteY[id] + 12) / 6][(spriteX[id] - 1) / 6] == 0 && spriteY[id] == entities[0][1]) {
                                entities[id][3] = 20;
                            }
                            return;
                        } else {
                            entities[id][2] = 0;
                            return;
                        }
                    }
                }
                return;
        }
    }

    /**
     * Uses the same modes as moveSprite, for an 8-pixel box. The sprite drops only while
     * entities[id][4] is nonzero. Otherwise it drifts and reverses [2] horizontally or [3]
     * vertically (0 down, 1 up) when it hits a tile.
     */
    private void moveEnemy(int id) {
        switch (dropStates[id - 17][0]) {
            case 10:
                updateCarried(id);
                return;
            case 20:
                spriteX[id] = spriteY[id] = 256;
                return;
            default:
                tickEntity(id);
                if (tileMap[(spriteY[id] + 8) / 6][spriteX[id] / 6] == 0 && entities[id][4] != 0 && tileMap[(spriteY[id] + 8) / 6][(spriteX[id] + 3) / 6] == 0 && tileMap[(spriteY[id] + 8) / 6][(spriteX[id] + 7) / 6] == 0) {
                    spriteY[id] += 2;
                    if (tileMap[(spriteY[id] + 8) / 6][spriteX[id] / 6] != 0) {
                        // Puts the bottom on the tile top: y 33 becomes 6 * 6 - 8 = 28.
                        spriteY[id] = (short) ((((int) spriteY[id] + 8) / 6) * 6 - 8);
                    }
                } else {
                    if (entities[id][2] == 0) {
                        if (tileMap[spriteY[id] / 6][(spriteX[id] + 8) / 6] == 0 && tileMap[(spriteY[id] + 3) / 6][(spriteX[id] + 8) / 6] == 0 && tileMap[(spriteY[id] + 7) / 6][(spriteX[id] + 8) / 6] == 0) {
                            spriteX[id]++;
                        } else {
                            entities[id][2] = 1;
                        }
                    } else if (tileMap[spriteY[id] / 6][(spriteX[id] - 1) / 6] == 0 && tileMap[(spriteY[id] + 3) / 6][(spriteX[id] - 1) / 6] == 0 && tileMap[(spriteY[id] + 7) / 6][(spriteX[id] - 1) / 6] == 0) {
                        spriteX[id]--;
                    } else {
                        entities[id][2] = 0;
                    }
                    if (entities[id][3] == 0) {
                        if (tileMap[(spriteY[id] + 8) / 6][spriteX[id] / 6] == 0 && tileMap[(spriteY[id] + 8) / 6][(spriteX[id] + 3) / 6] == 0 && tileMap[(spriteY[id] + 8) / 6][(spriteX[id] + 7) / 6] == 0) {
                            spriteY[id]++;
                        } else {
                            entities[id][3] = 1;
                        }
                    } else if (tileMap[(spriteY[id] - 1) / 6][spriteX[id] / 6] == 0 && tileMap[(spriteY[id] - 1) / 6][(spriteX[id] + 3) / 6] == 0 && tileMap[(spriteY[id] - 1) / 6][(spriteX[id] + 7) / 6] == 0) {
                        spriteY[id]--;
                    } else {
                        entities[id][3] = 0;
                    }
                }
                // x is held between 6 and 180 while y wraps.
                if (spriteX[id] > 180) {
                    spriteX[id] = 180;
                }
                if (spriteX[id] < 6) {
                    spriteX[id] = 6;
                }
                if (spriteY[id] > 174) {
                    spriteY[id] = 0;
                }
                if (spriteY[id] < 0) {
                    spriteY[id] = 173;
                    return;
                }
                return;
        }
    }

    /**
     * Uses the same modes as moveSprite; otherwise the sprite bounces along the gravity table.
     */
    private void applyGravity(int id) {
        switch (dropStates[id - 17][0]) {
            case 10:
                updateCarried(id);
                return;
            case 20:
                spriteX[id] = spriteY[id] = 256;
                return;
            default:
                tickEntity(id);
                moveHorizontal(id, 1);
                entities[id][3]++;
                if (entities[id][3] > 20) {
                    entities[id][3] = 20;
                }
                spriteY[id] += gravity[entities[id][3]];
                // Here y wraps within 0 to 161.
                if (spriteY[id] < 0) {
                    spriteY[id] = 159;
                }
                if (spriteY[id] > 161) {
                    spriteY[id] = 0;
                }
                if ((spriteY[id] + 12) / 6 > 32) {
                }
                if ((spriteX[id] + 11) / 6 > 30) {
                }
                // Landing is tested only while falling (counter above 10) and with entities[id][6]
                // at 0. Resetting the counter starts the next bounce on the following frame.
                if (entities[id][3] > 10 && entities[id][6] == 0 && (tileMap[(spriteY[id] + 10) / 6][spriteX[id] / 6] != 0 || tileMap[(spriteY[id] + 10) / 6][(spriteX[id] + 5) / 6] != 0 || tileMap[(spriteY[id] + 10) / 6][(spriteX[id] + 11) / 6] != 0)) {
                    entities[id][3] = 0;
                    return;
                }
                return;
        }
    }

    private static int readIndex;
    private static short writeValue;
    private static int stageNumber;
    private static int skipCount;
    private static int speedScale;
    private static int playTimer;
    private static int[] stopPos;
    private static boolean recordFlag;

    /**
     * States in dropStates[entity - 17][0]: 0 walk, 1 fall, 2 jump, 3 wait then shoot, 10 carried,
     * 20 parked. Only entities 17..23 are valid, because dropStates has seven rows.
     */
    private void updateTrapped(int entity) {
        switch (dropStates[entity - 17][0]) {
            case 1: {
                this.tickEntity(entity);
                this.applyFall(entity);
                break;
            }
            case 2: {
                this.tickEntity(entity);
                this.moveHorizontal(entity, 2);
                if (entities[entity][3] > 0) {
                    short[] state = entities[entity];
                    int timerSlot = 3;
                    --state[timerSlot];
                    spriteY[entity] = (short)(spriteY[entity] - 3);
                    break;
                }
                dropStates[entity - 17][0] = 0;
                break;
            }
            case 3: {
                this.tickEntity(entity);
                if (dropStates[entity - 17][1] > 0) {
                    final byte[] drop = dropStates[entity - 17];
                    final int delaySlot = 1;
                    --drop[delaySlot];
                    break;
                }
                this.spawnProjectile(entity, (byte)2);
                dropStates[entity - 17][0] = 0;
                break;
            }
            case 10: {
                this.updateCarried(entity);
                break;
            }
            case 20: {
                // State 20 parks the enemy at 256,256, outside the 192 by 180 field that
                // tileCollision accepts.
                spriteY[entity] = 256;
                spriteX[entity] = 256;
                break;
            }
            default: {
                this.tickEntity(entity);
                this.moveHorizontal(entity, 2);
                final int tileSize = 6;
                final int headRow = (spriteY[entity] + 11) / tileSize;
                final int col = spriteX[entity] / tileSize;
                // any solid tile at head height starts a fall
                if (tileMap[headRow][col] != 0 | tileMap[headRow][(spriteX[entity] + 5) / tileSize] != 0 | tileMap[headRow][(spriteX[entity] + 11) / tileSize] != 0) {
                    dropStates[entity - 17][0] = 1;
                }
                // Setting state 1 above does not end the tick. The checks below can still replace
                // it with 2 or 3; otherwise the enemy falls.
                final int footRow = (spriteY[entity] + 12) / tileSize;
                // Above y 20 an enemy is always put into falling, whatever lies under it.
                if (tileMap[footRow][spriteX[entity] / tileSize] == 0 && tileMap[footRow][(spriteX[entity] + 5) / tileSize] == 0 && tileMap[footRow][(spriteX[entity] + 11) / tileSize] == 0 || spriteY[entity] < 20) {
                    dropStates[entity - 17][0] = 1;
                    break;
                }
                if (this.shouldJump(entity) > 0) {
                    dropStates[entity - 17][0] = 2;
                    // The jump lasts 12 ticks of 3 pixels each, a 36-pixel rise, then returns to
                    // state 0.
                    entities[entity][3] = 12;
                    break;
                }
                // Each enemy index matches a different value of directionMask & 63 (index 0 at 0,
                // index 3 at 24, index 6 at 48), so no two enemies start a shot on the same value.
                // The shot also needs the enemy to be less than 4 pixels below the player; any
                // height above the player qualifies.
                if ((entity - 17) * 8 == (directionMask & 63) && spriteY[entity] + 4 - spriteY[0] < 8) {
                    dropStates[entity - 17][0] = 3;
                    dropStates[entity - 17][1] = 5;
                    break;
                }
                break;
            }
        }
        // Vertical wrap. Going past 174 re-enters at the top, and going above 0 re-enters at 171.
        if (spriteY[entity] > 174) {
            spriteY[entity] = 0;
        }
        if (spriteY[entity] < 0) {
            spriteY[entity] = 171;
        }
    }

    /**
     * Uses the same states as updateTrapped but has no head-row check; its shots are type 3.
     */
    private void updateRising(int entity) {
        switch (dropStates[entity - 17][0]) {
            case 1: {
                this.tickEntity(entity);
                this.applyFall(entity);
                break;
            }
            case 2: {
                this.tickEntity(entity);
                this.moveHorizontal(entity, 2);
                if (entities[entity][3] > 0) {
                    short[] state = entities[entity];
                    int timerSlot = 3;
                    --state[timerSlot];
                    spriteY[entity] = (short)(spriteY[entity] - 3);
                    break;
                }
                dropStates[entity - 17][0] = 0;
                break;
            }
            case 3: {
                this.tickEntity(entity);
                if (dropStates[entity - 17][1] > 0) {
                    final byte[] drop = dropStates[entity - 17];
                    final int delaySlot = 1;
                    --drop[delaySlot];
                    break;
                }
                this.spawnProjectile(entity, (byte)3);
                dropStates[entity - 17][0] = 0;
                break;
            }
            case 10: {
                this.updateCarried(entity);
                break;
            }
            case 20: {
                spriteY[entity] = 256;
                spriteX[entity] = 256;
                break;
            }
            default: {
                this.tickEntity(entity);
                this.moveHorizontal(entity, 2);
                final int tileSize = 6;
                final int footRow = (spriteY[entity] + 12) / tileSize;
                final int col = spriteX[entity] / tileSize;
                if (tileMap[footRow][col] == 0 && tileMap[footRow][(spriteX[entity] + 5) / tileSize] == 0 && tileMap[footRow][(spriteX[entity] + 11) / tileSize] == 0 || spriteY[entity] < 20) {
                    dropStates[entity - 17][0] = 1;
                    break;
                }
                if (this.shouldJump(entity) > 0) {
                    dropStates[entity - 17][0] = 2;
                    entities[entity][3] = 12;
                    break;
                }
                // Uses spacing 16 within directionMask & 127, so index 0 matches 0 and index 6
                // matches 96.
                if ((entity - 17) * 16 == (directionMask & 127) && spriteY[entity] + 4 - spriteY[0] < 8) {
                    dropStates[entity - 17][0] = 3;
                    dropStates[entity - 17][1] = 5;
                    break;
                }
                break;
            }
        }
        if (spriteY[entity] > 174) {
            spriteY[entity] = 0;
        }
        if (spriteY[entity] < 0) {
            spriteY[entity] = 171;
        }
    }

    /**
     * Has no jump and no delayed shot. A type 4 shot fires at once when the enemy lines up
     * horizontally with the player.
     */
    private void updateLanding(int entity) {
        switch (dropStates[entity - 17][0]) {
            case 1: {
                this.tickEntity(entity);
                this.applyFall(entity);
                break;
            }
            case 10: {
                this.updateCarried(entity);
                break;
            }
            case 20: {
                spriteY[entity] = 256;
                spriteX[entity] = 256;
                break;
            }
            default: {
                this.tickEntity(entity);
                this.moveHorizontal(entity, 2);
                final int tileSize = 6;
                final int footRow = (spriteY[entity] + 12) / tileSize;
                final int col = (spriteX[entity] + 1) / tileSize;
                if (tileMap[footRow][col] == 0 && tileMap[footRow][(spriteX[entity] + 5) / tileSize] == 0 && tileMap[footRow][(spriteX[entity] + 11) / tileSize] == 0 || spriteY[entity] < 20) {
                    dropStates[entity - 17][0] = 1;
                    break;
                }
                // Uses spacing 4 within directionMask & 31, up to 24 for index 6. A shot fires
                // only when the enemy's x is within 3 pixels of the player's x, from -3 to +3.
                if ((entity - 17) * 4 == (directionMask & 31) && spriteX[entity] + 4 - spriteX[0] < 8 && spriteX[entity] + 4 - spriteX[0] > 0) {
                    this.spawnProjectile(entity, (byte)4);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Matches updateRising, but walks at step 1 instead of 2 and fires type 1 shots.
     */
    private void updateFloating(int entity) {
        switch (dropStates[entity - 17][0]) {
            case 1: {
                this.tickEntity(entity);
                this.applyFall(entity);
                break;
            }
            case 2: {
                this.tickEntity(entity);
                this.moveHorizontal(entity, 1);
                if (entities[entity][3] > 0) {
                    short[] state = entities[entity];
                    int timerSlot = 3;
                    --state[timerSlot];
                    spriteY[entity] = (short)(spriteY[entity] - 3);
                    break;
                }
                dropStates[entity - 17][0] = 0;
                break;
            }
            case 3: {
                this.tickEntity(entity);
                if (dropStates[entity - 17][1] > 0) {
                    final byte[] drop = dropStates[entity - 17];
                    final int delaySlot = 1;
                    --drop[delaySlot];
                    break;
                }
                this.spawnProjectile(entity, (byte)1);
                dropStates[entity - 17][0] = 0;
                break;
            }
            case 10: {
                this.updateCarried(entity);
                break;
            }
            case 20: {
                spriteY[entity] = 256;
                spriteX[entity] = 256;
                break;
            }
            default: {
                this.tickEntity(entity);
                this.moveHorizontal(entity, 1);
                final int tileSize = 6;
                final int footRow = (spriteY[entity] + 12) / tileSize;
                final int col = spriteX[entity] / tileSize;
                if (tileMap[footRow][col] == 0 && tileMap[footRow][(spriteX[entity] + 5) / tileSize] == 0 && tileMap[footRow][(spriteX[entity] + 11) / tileSize] == 0 || spriteY[entity] < 20) {
                    dropStates[entity - 17][0] = 1;
                    break;
                }
                if (this.shouldJump(entity) > 0) {
                    dropStates[entity - 17][0] = 2;
                    entities[entity][3] = 12;
                    break;
                }
                // Uses the same spacing as updateRising: multiples of 16 within directionMask &
                // 127.
                if ((entity - 17) * 16 == (directionMask & 127) && spriteY[entity] + 4 - spriteY[0] < 8) {
                    dropStates[entity - 17][0] = 3;
                    dropStates[entity - 17][1] = 5;
                    break;
                }
                break;
            }
        }
        if (spriteY[entity] > 174) {
            spriteY[entity] = 0;
        }
        if (spriteY[entity] < 0) {
            spriteY[entity] = 171;
        }
    }

    // Moves along one of twelve headings and turns to the next one on contact.
    private void updateSliding(int entity) {
        switch (dropStates[entity - 17][0]) {
            case 10: {
                this.updateCarried(entity);
                break;
            }
            case 20: {
                spriteY[entity] = 256;
                spriteX[entity] = 256;
                break;
            }
            default: {
                this.tickEntity(entity);
                int step;
                // A positive slot 5 raises the main step from 2 to 3 pixels. The 1-pixel diagonal
                // drift does not change.
                if (entities[entity][5] > 0) {
                    step = 3;
                }
                else {
                    step = 2;
                }
                final int oldX = spriteX[entity];
                final int oldY = spriteY[entity];
                // Headings run clockwise on screen: 0 right, 3 down, 6 left, 9 up. The headings in
                // between add a 1-pixel drift on the neighbouring axis; for example, 1 is right
                // with 1 down. Only the four straight headings turn on directionMask & 7 == 0;
                // diagonal headings turn only on contact.
                switch (entities[entity][2]) {
                    case 9: {
                        spriteY[entity] -= (short)step;
                        if ((directionMask & 0x7) == 0x0) {
                            final short[] state = entities[entity];
                            final int headingSlot = 2;
                            ++state[headingSlot];
                            break;
                        }
                        break;
                    }
                    case 10: {
                        final short[] xs = spriteX;
                        final int target = entity;
                        ++xs[target];
                        spriteY[entity] -= (short)step;
                        break;
                    }
                    case 11: {
                        spriteX[entity] += (short)step;
                        final short[] ys = spriteY;
                        final int target = entity;
                        --ys[target];
                        break;
                    }
                    case 6: {
                        spriteX[entity] -= (short)step;
                        if ((directionMask & 0x7) == 0x0) {
                            final short[] state = entities[entity];
                            final int headingSlot = 2;
                            ++state[headingSlot];
                            break;
                        }
                        break;
                    }
                    case 7: {
                        spriteX[entity] -= (short)step;
                        final short[] ys = spriteY;
                        final int target = entity;
                        --ys[target];
                        break;
                    }
                    case 8: {
                        final short[] xs = spriteX;
                        final int target = entity;
                        --xs[target];
                        spriteY[entity] -= (short)step;
                        break;
                    }
                    case 3: {
                        spriteY[entity] += (short)step;
                        if ((directionMask & 0x7) == 0x0) {
                            final short[] state = entities[entity];
                            final int headingSlot = 2;
                            ++state[headingSlot];
                            break;
                        }
                        break;
                    }
                    case 4: {
                        final short[] xs = spriteX;
                        final int target = entity;
                        --xs[target];
                        spriteY[entity] += (short)step;
                        break;
                    }
                    case 5: {
                        spriteX[entity] -= (short)step;
                        final short[] ys = spriteY;
                        final int target = entity;
                        ++ys[target];
                        break;
                    }
                    default: {
                        spriteX[entity] += (short)step;
                        if ((directionMask & 0x7) == 0x0) {
                            final short[] state = entities[entity];
                            final int headingSlot = 2;
                            ++state[headingSlot];
                            break;
                        }
                        break;
                    }
                    case 1: {
                        spriteX[entity] += (short)step;
                        final short[] ys = spriteY;
                        final int target = entity;
                        ++ys[target];
                        break;
                    }
                    case 2: {
                        final short[] xs = spriteX;
                        final int target = entity;
                        ++xs[target];
                        spriteY[entity] += (short)step;
                        break;
                    }
                }
                // On a hit the move is undone before the heading turns, so a blocked move leaves
                // the entity where it was.
                if (this.tileCollision(entity) > 0) {
                    spriteX[entity] = (short)oldX;
                    spriteY[entity] = (short)oldY;
                    final short[] state = entities[entity];
                    final int headingSlot = 2;
                    ++state[headingSlot];
                }
                // Heading 12 wraps to 0, which keeps the value within the twelve cases.
                if (entities[entity][2] > 11) {
                    entities[entity][2] = 0;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Moves 4 pixels per tick on heading 1 left, 2 right, 3 down or 4 up, clamped to x 6..168 and
     * y 6..180. Headings 0 and 5..8 do not move.
     */
    private void updateChase(int entity) {
        int chaseStep;
        // If bit 64 of controlFlags[0] is set, the entity is removed at once.
        if ((controlFlags[0] & 64) != 0x0) {
            chaseStep = 0;
        }
        else {
            chaseStep = 4;
        }
        if (chaseStep == 0) {
            entities[entity][0] = 0;
            return;
        }
        this.tickEntity(entity);
        switch (entities[entity][2]) {
            case 1: {
                spriteX[entity] = (short)(spriteX[entity] - 4);
                if (spriteX[entity] < 6) {
                    spriteX[entity] = 6;
                    break;
                }
                break;
            }
            case 3: {
                spriteY[entity] = (short)(spriteY[entity] + 4);
                if (spriteY[entity] > 180) {
                    spriteY[entity] = 180;
                    break;
                }
                break;
            }
            case 4: {
                spriteY[entity] = (short)(spriteY[entity] - 4);
                if (spriteY[entity] < 6) {
                    spriteY[entity] = 6;
                    break;
                }
                break;
            }
            case 2: {
                spriteX[entity] = (short)(spriteX[entity] + 4);
                if (spriteX[entity] > 168) {
                    spriteX[entity] = 168;
                    break;
                }
                break;
            }
        }
        // When the timer reaches 0, a moving heading n becomes pause heading n+4 for 10..17 ticks.
        // When a pause ends, an odd pause heading aims vertically at the player and an even one
        // aims horizontally. A start heading of 0 becomes 4, so the chaser moves up first.
        if (entities[entity][3] == 0) {
            if (entities[entity][2] > 4) {
                if ((entities[entity][2] & 0x1) > 0) {
                    if (spriteY[0] > spriteY[entity]) {
                        entities[entity][2] = 3;
                        // Run time is the distance at 4 pixels per tick plus 0..7 extra ticks. For
                        // example, 40 pixels with directionMask & 7 == 3 gives 13 ticks (52
                        // pixels), overshooting by 12 unless the clamp stops it.
                        entities[entity][3] = (short)((spriteY[0] - spriteY[entity]) / 4 + (directionMask & 0x7));
                    }
                    else {
                        entities[entity][2] = 4;
                        entities[entity][3] = (short)((spriteY[entity] - spriteY[0]) / 4 + (directionMask & 0x7));
                    }
                }
                else if (spriteX[0] > spriteX[entity]) {
                    entities[entity][2] = 2;
                    entities[entity][3] = (short)((spriteX[0] - spriteX[entity]) / 4 + (directionMask & 0x7));
                }
                else {
                    entities[entity][2] = 1;
                    entities[entity][3] = (short)((spriteX[entity] - spriteX[0]) / 4 + (directionMask & 0x7));
                }
            }
            else {
                entities[entity][2] += 4;
                entities[entity][3] = (short)((directionMask & 0x7) + 10);
            }
        }
        else {
            --entities[entity][3];
        }
        // The chaser is also removed once enemiesLeft reaches 0.
        if (enemiesLeft == 0) {
            entities[entity][0] = 0;
        }
    }

    /**
     * Drives the boss in entity 17. Its state is in dropStates[0][0]: 1 after clearedCount exceeds
     * 14, 2 after contact during state 1, 3 once it has left. Other values use the default branch.
     */
    private void updateBoss() {
        // Sets bit 0 of collected while the player is inside x 37..59, y 29..51.
        if (spriteX[0] < 60 && 36 < spriteX[0] && 28 < spriteY[0] && spriteY[0] < 52 && (collected[0] & 0x1) == 0x0) {
            collected[0] |= 1;
        }
        switch (dropStates[0][0]) {
            case 1: {
                final short[] state = entities[17];
                final int timerSlot = 4;
                ++state[timerSlot];
                // After more than 120 ticks in state 1, the boss returns to state 0 and
                // clearedCount starts again from 0.
                if (entities[17][4] > 120) {
                    sleepTimer = 44;
                    dropStates[0][0] = 0;
                    clearedCount = 0;
                }
                // Box overlap test. The player's box is 12 by 13 pixels and the boss's is 32 by
                // 33.
                if (spriteX[0] + 11 >= spriteX[17] && spriteX[17] + 31 >= spriteX[0] && spriteY[17] + 32 >= spriteY[0] && spriteY[0] + 12 >= spriteY[17]) {
                    dropStates[0][0] = 2;
                    sleepTimer = 19;
                    break;
                }
                break;
            }
            case 2: {
                final short[] xs = spriteX;
                final int bossIndex = 17;
                ++xs[bossIndex];
                spriteY[17] -= (short)3;
                // The boss drifts 1 pixel right and 3 up per tick until it passes the top or x
                // 180. Then it is deactivated, parked at x 256, and stageTimer starts at 60.
                if (spriteY[17] < 0 || spriteX[17] > 180) {
                    entities[17][0] = 0;
                    dropStates[0][0] = 3;
                    spriteX[17] = 256;
                    stageTimer = 60;
                    break;
                }
                break;
            }
            default: {
                if (spriteX[0] + 11 >= spriteX[17] && spriteX[17] + 31 >= spriteX[0] && spriteY[17] + 32 >= spriteY[0] && spriteY[0] + 12 >= spriteY[17]) {
                    this.canAttack();
                }
                int speed;
                // A positive slot 5 doubles the speed to 6 and fires once per 32 values of
                // directionMask instead of 64.
                if (entities[17][5] > 0) {
                    speed = 6;
                    if ((directionMask & 0x1F) == 0x0) {
                        this.fireBossSpread();
                    }
                }
                else {
                    speed = 3;
                    if ((directionMask & 0x3F) == 0x0) {
                        this.fireBossSpread();
                    }
                }
                // bit 0 of the heading flips horizontal, bit 1 vertical movement
                switch (entities[17][2] & 0x3) {
                    case 2: {
                        final short[] xs = spriteX;
                        final int xIndex = 17;
                        xs[xIndex] += (short)speed;
                        final short[] ys = spriteY;
                        final int yIndex = 17;
                        ys[yIndex] -= (short)speed;
                        break;
                    }
                    case 0: {
                        final short[] xs = spriteX;
                        final int xIndex = 17;
                        xs[xIndex] += (short)speed;
                        final short[] ys = spriteY;
                        final int yIndex = 17;
                        ys[yIndex] += (short)speed;
                        break;
                    }
                    case 1: {
                        final short[] xs = spriteX;
                        final int xIndex = 17;
                        xs[xIndex] -= (short)speed;
                        final short[] ys = spriteY;
                        final int yIndex = 17;
                        ys[yIndex] += (short)speed;
                        break;
                    }
                    case 3: {
                        final short[] xs = spriteX;
                        final int xIndex = 17;
                        xs[xIndex] -= (short)speed;
                        final short[] ys = spriteY;
                        final int yIndex = 17;
                        ys[yIndex] -= (short)speed;
                        break;
                    }
                }
                // The bounce box is x 6..140, y 26..132. Each edge sets or clears its bit rather
                // than toggling it, so the boss cannot flip back and forth while still past an
                // edge.
                if (spriteX[17] < 6) {
                    final short[] state = entities[17];
                    final int headingSlot = 2;
                    state[headingSlot] &= 0xFE;
                }
                if (spriteX[17] > 140) {
                    final short[] state = entities[17];
                    final int headingSlot = 2;
                    state[headingSlot] |= 1;
                }
                if (spriteY[17] < 26) {
                    final short[] state = entities[17];
                    final int headingSlot = 2;
                    state[headingSlot] &= 0xFD;
                }
                if (spriteY[17] > 132) {
                    final short[] state = entities[17];
                    final int headingSlot = 2;
                    state[headingSlot] |= 2;
                }
                // More than 14 in clearedCount sends the boss to state 1 and sets slot 5, the
                // faster mode.
                if (clearedCount > 13 + 1) {
                    sleepTimer = 69;
                    dropStates[0][0] = 1;
                    entities[17][5] = 1;
                    entities[17][4] = 0;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Deactivates each active enemy in 17..23 whose slot 4 is below 1, taking one from enemiesLeft
     * for each. Then it clears entities 1..16 and deactivates any enemy they link to.
     */
    private void resetEnemies() {
        // The loops count with the static columnIndex, so nothing called inside them may write it.
        columnIndex = 6;
        while (columnIndex >= 0) {
            if (entities[columnIndex + 17][4] < 1 && entities[columnIndex + 17][0] > 0) {
                entities[columnIndex + 17][0] = 0;
                entities[columnIndex + 17][4] = 0;
                --enemiesLeft;
            }
            --columnIndex;
        }
        columnIndex = 1;
        while (columnIndex <= 16) {
            // A link value v refers to entity 17 + v - 100; for example, 102 refers to entity 19.
            if (entities[columnIndex][0] >= 100 && entities[columnIndex][0] < 200) {
                entities[17 + entities[columnIndex][0] - 100][0] = 0;
            }
            entities[columnIndex][0] = 0;
            ++columnIndex;
        }
    }

    /**
     * Reactivates the same enemies that resetEnemies would clear. Each enemy linked from entities
     * 1..16 is released at its holder's position and scores 100.
     */
    private void triggerEffect() {
        columnIndex = 6;
        while (columnIndex >= 0) {
            if (entities[columnIndex + 17][4] < 1 && entities[columnIndex + 17][0] > 0) {
                entities[columnIndex + 17][0] = 1;
                entities[columnIndex + 17][4] = 1;
                if (spriteX[0] > spriteX[columnIndex + 17]) {
                    entities[columnIndex + 17][2] = 1;
                }
                else {
                    entities[columnIndex + 17][2] = 0;
                }
                --enemiesLeft;
            }
            --columnIndex;
        }
        columnIndex = 1;
        while (columnIndex <= 16) {
            // values 100..199 link this entity to the enemy it holds
            if (entities[columnIndex][0] >= 100 && entities[columnIndex][0] < 200) {
                spriteX[17 + entities[columnIndex][0] - 100] = spriteX[columnIndex];
                spriteY[17 + entities[columnIndex][0] - 100] = spriteY[columnIndex];
                this.killEnemy(17 + entities[columnIndex][0] - 100);
                this.playSound(BubbleBobbleCanvas.attackSoundId);
                score += 100;
            }
            entities[columnIndex][0] = 0;
            ++columnIndex;
        }
        // This attack sound plays even when nothing was released.
        this.playSound(BubbleBobbleCanvas.attackSoundId);
    }

    /**
     * Activates the enemy at normal speed with slot 4 at 1. Heading 1 (leftward in moveHorizontal)
     * is chosen when the player is to the right. Each call takes one from enemiesLeft.
     */
    private void killEnemy(int entity) {
        entities[entity][0] = 1;
        entities[entity][4] = 1;
        entities[entity][5] = 0;
        if (spriteX[0] > spriteX[entity]) {
            entities[entity][2] = 1;
        }
        else {
            entities[entity][2] = 0;
        }
        --enemiesLeft;
    }

    /**
     * Sinks 2 pixels per tick while nothing solid is under its feet or slot 6 is positive. On
     * landing it sets slots 1, 2 and 4.
     */
    private void updateDefeatedFall(int entity) {
        entities[entity][5] = 0;
        final int tileSize = 6;
        final int footRow = (spriteY[entity] + 12) / tileSize;
        final int col = spriteX[entity] / tileSize;
        if (tileMap[footRow][col] == 0 && tileMap[(spriteY[entity] + 12) / tileSize][(spriteX[entity] + 5) / tileSize] == 0 && tileMap[(spriteY[entity] + 12) / tileSize][(spriteX[entity] + 11) / tileSize] == 0 || entities[entity][6] > 0) {
            spriteY[entity] += (short)2;
            ++entities[entity][4];
            if (spriteY[entity] > 174) {
                spriteY[entity] = 0;
            }
        }
        else {
            // snap onto the floor tile
            spriteY[entity] = (short)((spriteY[entity] + 12) / tileSize * 6 - 12);
            entities[entity][2] = 40;
            entities[entity][4] = 40;
            entities[entity][1] = 1;
        }
    }

    /**
     * Heading 1 moves left and any other value moves right, 2 pixels per tick, bouncing between x
     * 6 and 162.
     */
    private void updateDefeatedArc(int entity) {
        if (entities[entity][2] == 1) {
            spriteX[entity] = (short)(spriteX[entity] - 2);
            if (spriteX[entity] < 6) {
                spriteX[entity] = 6;
                entities[entity][2] = 0;
            }
        }
        else {
            spriteX[entity] = (short)(spriteX[entity] + 2);
            if (spriteX[entity] > 162) {
                spriteX[entity] = 162;
                entities[entity][2] = 1;
            }
        }
        // Slot 4 indexes gravity and rises on every call, so it must stay within 0..21. Indices
        // 0..8 lift 3 pixels each and 9 and 10 lift 2 and 1, a 30-pixel rise in total; after that
        // it falls 1, 2, then 3 per tick.
        spriteY[entity] += (short)BubbleBobbleCanvas.gravity[entities[entity][4]];
        ++entities[entity][4];
        if (spriteY[entity] > 174) {
            spriteY[entity] = 0;
        }
        entities[entity][5] = 0;
    }

    /**
     * Probes tile row (y + 10) / 6 one tile ahead: x + 12 for heading 0, x - 2 otherwise. A solid
     * tile reverses the heading without moving. A slot 5 equal to 1 doubles the step. x is clamped
     * to 6..162.
     */
    private void moveHorizontal(int entity, int step) {
        if (entities[entity][2] == 0) {
            if (tileMap[(spriteY[entity] + 10) / 6][(spriteX[entity] + 12) / 6] == 0) {
                spriteX[entity] += step;
                if (entities[entity][5] == 1) {
                    spriteX[entity] += step;
                }
            }
            else {
                entities[entity][2] = 1;
            }
            if (spriteX[entity] > 162) {
                entities[entity][2] = 1;
                spriteX[entity] = 162;
            }
        }
        else {
            if (tileMap[(spriteY[entity] + 10) / 6][(spriteX[entity] - 2) / 6] == 0) {
                spriteX[entity] -= step;
                if (entities[entity][5] == 1) {
                    spriteX[entity] -= step;
                }
            }
            else {
                entities[entity][2] = 0;
            }
            if (spriteX[entity] < 6) {
                entities[entity][2] = 0;
                spriteX[entity] = 6;
            }
        }
    }

    /**
     * Probes x, x+3 and x+7 at y+13. If all three are empty, the enemy falls 2. If something is
     * there but row y+11 is clear, it has landed. If both rows are solid, it is inside a platform
     * and keeps falling through it.
     */
    private void applyFall(int entity) {
        final int tileSize = 6;
        final int footRow = (spriteY[entity] + 13) / tileSize;
        final int col = spriteX[entity] / tileSize;
        if (tileMap[footRow][col] == 0 && tileMap[(spriteY[entity] + 13) / tileSize][(spriteX[entity] + 3) / tileSize] == 0 && tileMap[(spriteY[entity] + 13) / tileSize][(spriteX[entity] + 7) / tileSize] == 0) {
            spriteY[entity] += 2;
            if (spriteY[entity] > 174) {
                spriteY[entity] = 0;
            }
        }
        else if (tileMap[(spriteY[entity] + 11) / tileSize][spriteX[entity] / tileSize] == 0 && tileMap[(spriteY[entity] + 11) / tileSize][(spriteX[entity] + 3) / tileSize] == 0 && tileMap[(spriteY[entity] + 11) / tileSize][(spriteX[entity] + 7) / tileSize] == 0) {
            dropStates[entity - 17][0] = 0;
        }
        else {
            spriteY[entity] += 2;
            if (spriteY[entity] > 174) {
                spriteY[entity] = 0;
            }
        }
    }

    /**
     * Returns 1 when the player's slot 1 value is less than this enemy's y and a solid tile lies
     * in the player's foot row at column col, col+1 or col+2.
     */
    private byte shouldJump(int entity) {
        final int tileSize = 6;
        final int col = spriteX[entity] / tileSize;
        final int playerRow = (spriteY[0] + 12) / tileSize;
        if (entities[0][1] < spriteY[entity] && (tileMap[playerRow][col] != 0 || tileMap[playerRow][col + 1] != 0 || tileMap[playerRow][col + 2] != 0)) {
            return 1;
        }
        return 0;
    }

    /**
     * A positive result means blocked. Positions outside x 0..192 or y 0..180 count as blocked,
     * and so does any probe that indexes off tileMap, which the catch turns into 1. For example, x
     * 192 probes column 34 of a 32-column map. Otherwise the result is the byte sum of six tiles
     * on the top and bottom rows.
     */
    private byte tileCollision(int entity) {
        try {
            if (spriteY[entity] < 0 || spriteY[entity] > 180 || spriteX[entity] < 0 || spriteX[entity] > 192) {
                return 1;
            }
            final int tileSize = 6;
            final int topRow = spriteY[entity] / tileSize;
            final int leftCol = spriteX[entity] / tileSize;
            final int topRow2 = spriteY[entity] / tileSize;
            final int midCol = (spriteX[entity] + 6) / tileSize;
            final int topRow3 = spriteY[entity] / tileSize;
            final int rightCol = (spriteX[entity] + 12) / tileSize;
            final int bottomRow = (spriteY[entity] + 11) / tileSize;
            final int bottomLeftCol = spriteX[entity] / tileSize;
            final int bottomRow2 = (spriteY[entity] + 11) / tileSize;
            final int bottomMidCol = (spriteX[entity] + 6) / tileSize;
            final int bottomRow3 = (spriteY[entity] + 11) / tileSize;
            final int bottomRightCol = (spriteX[entity] + 11) / tileSize;
            return (byte)(tileMap[topRow][leftCol] + tileMap[topRow2][midCol] + tileMap[topRow3][rightCol] + tileMap[bottomRow][bottomLeftCol] + tileMap[bottomRow2][bottomMidCol] + tileMap[bottomRow3][bottomRightCol]);
        }
        catch (Exception ex) {
            return 1;
        }
    }

    // Follows the path position, or leaves play once off the path or the screen.
    private void updateCarried(int entity) {
        ++entities[entity][4];
        // Keeps the counter within 20..255 instead of letting it grow.
        if (entities[entity][4] > 255) {
            entities[entity][4] = 20;
        }
        // A negative entry in ballY[0] or ballX[0] ends the carry, as does passing y 174.
        // Every carried enemy reads the same index 0.
        if (spriteY[entity] > 174 || ballY[0] < 0 || ballX[0] < 0) {
            spriteY[entity] = 0;
            entities[entity][4] = 20;
            dropStates[entity - 17][0] = 0;
            --enemiesLeft;
            score += 100;
            ++deathCounts[6];
            // The fifth such exit sets bit 64 of achievementFlags.
            if (deathCounts[6] > 4) {
                achievementFlags[0] |= 64;
            }
        }
        else {
            // Path cells are 6-pixel tiles; column 10, row 20 gives x 57, y 114.
            spriteX[entity] = (short)(ballX[0] * 6 - 3);
            spriteY[entity] = (short)(ballY[0] * 6 - 6);
        }
    }

    /**
     * Takes the first free slot of the eight shot slots. When all are busy, the shot is dropped.
     * The heading is copied into slot 1.
     */
    private void spawnProjectile(int entity, byte type) {
        int slot = 0;
        do {
            if (bubbleCells[slot][0] == 0) {
                bubbleCells[slot][0] = type;
                bubbleCells[slot][1] = (byte)entities[entity][2];
                enemyPos[slot][0] = spriteX[entity];
                enemyPos[slot][1] = spriteY[entity];
                return;
            }
        } while (++slot < 8);
    }

    // Fires five shots fanned out toward the player from the boss.
    private void fireBossSpread() {
        int quadrant = 0;
        // This method uses the static columnIndex as scratch. Calling it from a loop that counts
        // with columnIndex, such as the ones in spawnEnemies or resetEnemies, would change that
        // loop's counter.
        columnIndex = spriteX[0] - spriteX[17];
        if (columnIndex < 0) {
            quadrant = 1;
            columnIndex = -columnIndex;
        }
        this.scratchY = spriteY[0] - spriteY[17];
        if (this.scratchY < 0) {
            quadrant |= 2;
            this.scratchY = -this.scratchY;
        }
        // Picks a base on a 16-step wheel. The five shots take base..base+4, so the middle one is
        // base+2. When the player is mostly to the right, base is -2 and the shots are 14, 15, 0,
        // 1, 2, centred on 0. Mostly left centres on 8, mostly below on 4 and mostly above on 12.
        if (columnIndex > this.scratchY) {
            if ((quadrant & 0x1) == 0x0) {
                columnIndex = -2;
            }
            else {
                columnIndex = 6;
            }
        }
        else if ((quadrant & 0x2) == 0x0) {
            columnIndex = 2;
        }
        else {
            columnIndex = 10;
        }
        int i = 0;
        while (i < 5) {
            // Slots 0..4 are always overwritten, even if they hold live shots. Slots 5..7 are
            // never touched here.
            bubbleCells[i][0] = 5;
            bubbleCells[i][1] = (byte)(columnIndex + i & 0xF);
            enemyPos[i][0] = (short)(spriteX[17] + 20);
            enemyPos[i][1] = (short)(spriteY[17] + 20);
            // Slots 2 and 3 hold the same start position times 16. For example, a start x of 60 is
            // stored as 960.
            enemyPos[i][2] = (short)((spriteX[17] + 20) * 16);
            enemyPos[i][3] = (short)((spriteY[17] + 20) * 16);
            ++i;
        }
    }

    static {
        BubbleBobbleCanvas.images = new Image[33];
        stopPos = new int[2];
        ballX = new int[7];
        ballY = new int[7];
        spriteX = new short[32];
        spriteY = new short[32];
        entities = new short[32][8];
        enemyPos = new short[8][4];
        deathCounts = new short[30];
        // The map is 34 rows by 32 columns of 6-pixel tiles. The deepest probe, (174 + 13) / 6 =
        // 31, stays inside it.
        tileMap = new byte[34][32];
        dropStates = new byte[7][2];
        bubbleCells = new byte[8][4];
        collected = new byte[5];
        achievementFlags = new byte[5];
        controlFlags = new byte[8];
        BubbleBobbleCanvas.dataStream = null;
        BubbleBobbleCanvas.skipCount = 0;
        BubbleBobbleCanvas.recordIndex = 0;
        BubbleBobbleCanvas.stageNumber = 1;
        BubbleBobbleCanvas.speedScale = 1;
        BubbleBobbleCanvas.recordFlag = false;
        BubbleBobbleCanvas.effectTable = new int[8][4];
        BubbleBobbleCanvas.attackSoundId = 0;
    }

    private static String statusText;
    private static int tickCount;
    private static int animFrame = 0;
    private static int animTimer = 0;
    private static int bonusTimer = 0;
    private static int extendCount = 0;
    private static int startDelay = 6;
    private static int keyState;
    private static int splashTimer = 0;
    private static int softKeyChoice = 0;
    private static int randomValue;
    // shared loop counters
    private static int i;
    private static int j;
    private static int exitTimer;
    private static int soundIndex;
    private static short frameDelay;
    private static short[] pointValues = {500, 1000, 2000, 3000, 4000, 5000, 6000, 6000};
    private static byte playerLives;

    /**
     * Each slot with a non-zero type moves 4 pixels per frame, or a table step for type 5. Leaving
     * the playfield clears the type, which frees the slot.
     */
    private void updateShots() {
        for (int i = 0; i < 8; ++i) {
            switch (bubbleCells[i][0]) {
                case 1:
                    if (bubbleCells[i][1] == 0) {
                        enemyPos[i][0] += 4;
                        if (enemyPos[i][0] > 192) {
                            bubbleCells[i][0] = 0;
                        }
                    } else {
                        enemyPos[i][0] -= 4;
                        if (enemyPos[i][0] < 6) {
                            bubbleCells[i][0] = 0;
                        }
                    }

                    break;
                case 2:
                    // Subtype 2 bounces once. States 0 and 1 become 3 and 2 (the reverse
                    // direction) at an edge or solid cell, and 2 and 3 vanish at the next one.
                    switch (bubbleCells[i][1]) {
                        case 0:
                            enemyPos[i][0] += 4;
                            if (enemyPos[i][0] > 192) {
                                bubbleCells[i][1] = 3;
                            }

                            // Tiles are 6 pixels square, so a pixel coordinate divided by 6 gives
                            // the cell.
                            if (tileMap[(enemyPos[i][1] / 6)][(enemyPos[i][0] / 6)] != 0) {
                                bubbleCells[i][1] = 3;
                            }

                            break;
                        case 1:
                            enemyPos[i][0] -= 4;
                            if (enemyPos[i][0] < 6) {
                                bubbleCells[i][1] = 2;
                            }
                            if (tileMap[(enemyPos[i][1] / 6)][(enemyPos[i][0] / 6)] != 0) {
                                bubbleCells[i][1] = 2;
                            }

                            break;
                        case 2:
                            enemyPos[i][0] += 4;
                            if (enemyPos[i][0] > 192) {
                                bubbleCells[i][0] = 0;
                            }
                            if (tileMap[(enemyPos[i][1] / 6)][(enemyPos[i][0] / 6)] != 0) {
                                bubbleCells[i][0] = 0;
                            }

                            break;
                        case 3:
                            enemyPos[i][0] -= 4;
                            if (enemyPos[i][0] < 6) {
                                bubbleCells[i][0] = 0;
                            }
                            if (tileMap[(enemyPos[i][1] / 6)][(enemyPos[i][0] / 6)] != 0) {
                                bubbleCells[i][0] = 0;
                            }

                            break;
                    }
                    break;
                case 3:
                    if (bubbleCells[i][1] == 0) {
                        enemyPos[i][0] += 4;
                        if (enemyPos[i][0] > 192) {
                            bubbleCells[i][0] = 0;
                        }
                    } else {
                        enemyPos[i][0] -= 4;
                        if (enemyPos[i][0] < 6) {
                            bubbleCells[i][0] = 0;
                        }

                    }
                    break;
                case 4:
                    enemyPos[i][1] += 4;
                    if (enemyPos[i][1] > 190) {
                        bubbleCells[i][0] = 0;
                    }
                    break;
                case 5:
                    // Case 5 keeps its position in sixteenths of a pixel in slots 2 and 3, so
                    // fractional steps add up. Slots 0 and 1 are those values divided by 16. With
                    // direction 0 the bubble gains 48 in x and 0 in y each frame, which is 3
                    // pixels to the right.
                    enemyPos[i][2] += sineTable[bubbleCells[i][1]];
                    // Adding 12 and masking with 0xF wraps the index into 0..15 and reads the
                    // table a quarter turn away, so the x and y components are 90 degrees apart.
                    enemyPos[i][3] += sineTable[(bubbleCells[i][1] + 12) & 0xF];
                    enemyPos[i][0] = (short) (enemyPos[i][2] / 16);
                    enemyPos[i][1] = (short) (enemyPos[i][3] / 16);

                    if (enemyPos[i][0] > 192) {
                        bubbleCells[i][0] = 0;
                    }
                    if (enemyPos[i][0] < 6) {
                        bubbleCells[i][0] = 0;
                    }
                    if (enemyPos[i][1] > 192) {
                        bubbleCells[i][0] = 0;
                    }
                    if (enemyPos[i][1] < 6) {
                        bubbleCells[i][0] = 0;
                    }
                    break;
                default:
            }

            // The player overlaps a live bubble when the two differ by at most 5 pixels on both
            // axes.
            if (bubbleCells[i][0] != 0 && spriteX[0] + 5 >= enemyPos[i][0] && enemyPos[i][0] + 5 >= spriteX[0] && enemyPos[i][1] + 5 >= spriteY[0] && spriteY[0] + 5 >= enemyPos[i][1]) {
                canAttack();
            }   
        }
    }

    private void sumTileColumns(int index) {
        // The three probes sit on the tile row just below the sprite, at x + 1, x + 5 and x + 10,
        // and their tile values are summed. For y 60 the row is 71 / 6 = 11.
        int row = (spriteY[index] + 11) / 6;
        entities[index][6] = (short) (tileMap[row][(spriteX[index] + 1) / 6]
                + tileMap[row][(spriteX[index] + 5) / 6]
                + tileMap[row][(spriteX[index] + 10) / 6]);
    }

    private void moveWhileJumping(short speed) {
        // 8208 is 8192 | 16 and 16416 is 16384 | 32, so either bit of a pair moves the sprite. The
        // probes sit at mid height, 2 pixels left of x or 2 pixels past x + 12, and walls are
        // ignored above y 30. X is clamped to 6..162, and entities[0][0] records facing: 1 for
        // left, 0 for right.
        if ((inputFlags & 8208) != 0 && (tileMap[(spriteY[0] + 5) / 6][(spriteX[0] - 2) / 6] == 0 || spriteY[0] < 30)) {
            spriteX[0] -= speed;
            if (spriteX[0] < 6) {
                spriteX[0] = 6;
            }
            entities[0][0] = 1;
        }
        if ((inputFlags & 16416) != 0 && (tileMap[(spriteY[0] + 5) / 6][(spriteX[0] + 2 + 12) / 6] == 0 || spriteY[0] < 30)) {
            spriteX[0] += speed;
            if (spriteX[0] > 162) {
                spriteX[0] = 162;
            }
            entities[0][0] = 0;
        }
    }

    /**
     * Effects of type 96 or 101 move 4 pixels per frame in the direction held in slot 3, and are
     * removed past 192 or below 0. Outside level 100, each enemy hit adds 100 to score. A hit
     * needs effect position + 6 minus the enemy's position to lie strictly between 0 and 12 on
     * both axes.
     */
    private void updateEffects() {
        for (i = 7; i >= 0; --i) {
            if (effectTable[i][0] == 96 || effectTable[i][0] == 101) {
                if (levelNumber != 100) {

                    for (j = 0; j < 7; ++j) {
                        if (entities[j + 17][4] < 1 && entities[j + 17][0] > 0 && effectTable[i][1] + 6 - spriteX[j + 17] < 12 && effectTable[i][1] + 6 - spriteX[j + 17] > 0 && effectTable[i][2] + 6 - spriteY[j + 17] < 12 && effectTable[i][2] + 6 - spriteY[j + 17] > 0 && entities[j + 17][1] != 9) {
                            killEnemy(j + 17);
                            playSound(attackSoundId);
                            score += 100;
                        }
                    }

                } else if (dropStates[0][0] < 1 && effectTable[i][1] - 12 > spriteX[17] && effectTable[i][1] < spriteX[17] + 52 && effectTable[i][2] - 12 > spriteY[17] && effectTable[i][2] < spriteY[17] + 52) {
                    effectTable[i][0] = 0;
                    clearedCount++;
                    effectState[0] = 1;
                }
                if (effectTable[i][3] == 0) {
                    effectTable[i][1] += 4;
                    if (effectTable[i][1] > 192) {
                        effectTable[i][0] = 0;
                    }
                } else {
                    effectTable[i][1] -= 4;
                    if (effectTable[i][1] < 0) {
                        effectTable[i][0] = 0;
                    }
                }
            }
        }
    }

    private void updateBonus() {
        switch (bonusState[0]) {
            case 1:
                // In state 1 the bonus falls 2 pixels per frame until the tile under its column is
                // solid, and is dropped past y 174.
                short col = (short) ((bonusPositions[0][0] + 3) / 6);
                short row = (short) (bonusPositions[0][1] / 6);
                if (tileMap[row + 1][col] > 0) {
                    bonusState[0] = 2;
                    // The spread stays active for 60 frames in state 2.
                    bonusState[1] = 60;

                    // All seven slots are reset to -1 first, and the later x > 0 check skips the
                    // unused ones.
                    for (i = 0; i < 7; ++i) {
                        bonusPositions[i][0] = -1;
                        bonusPositions[i][1] = -1;
                    }

                    // Slots 0..3 take the landing cell and up to three cells to its right; slots
                    // 4..6 take up to three cells to its left. Each run stops at the first cell
                    // that has no floor below or is not empty.
                    for (i = 0; i < 4 && tileMap[row + 1][col + i] > 0 && tileMap[row][col + i] == 0; ++i) {
                        bonusPositions[i][0] = (short) ((col + i) * 6);
                        bonusPositions[i][1] = (short) (row * 6);
                    }

                    for (i = 1; i < 4 && tileMap[row + 1][col - i] > 0 && tileMap[row][col - i] == 0; ++i) {
                        bonusPositions[3 + i][0] = (short) ((col - i) * 6);
                        bonusPositions[3 + i][1] = (short) (row * 6);
                    }
                } else {
                    bonusPositions[0][1] += 2;
                    if (bonusPositions[0][1] > 174) {
                        bonusState[0] = 0;
                    }
                }
                break;
            case 2:
                if (bonusState[1] > 0) {
                    --bonusState[1];
                } else {
                    bonusState[0] = 0;
                }

                for (i = 0; i < 7; ++i) {
                    if (bonusPositions[i][0] > 0) {
                        for (j = 0; j < 7; ++j) {
                            if (entities[j + 17][4] < 1 && entities[j + 17][0] > 0 && bonusPositions[i][0] + 3 - spriteX[j + 17] < 18 && bonusPositions[i][0] + 3 - spriteX[j + 17] > 0 && bonusPositions[i][1] + 6 - spriteY[j + 17] < 18 && bonusPositions[i][1] + 6 - spriteY[j + 17] > 0 && entities[j + 17][1] != 9) {
                                killEnemy(j + 17);
                                playSound(attackSoundId);
                                score += 100;
                                ++deathCounts[10];
                                // Bit 4 of achievementFlags[1] is set when the running count in
                                // deathCounts[10] reaches 10, 12, 14 or 16.
                                if (deathCounts[10] == 10 || deathCounts[10] == 12 || deathCounts[10] == 14 || deathCounts[10] == 16) {
                                    achievementFlags[1] = (byte) (achievementFlags[1] | 4);
                                }
                            }
                        }
                    }
                }
            default:
        }
    }

    /**
     * Slot 0 is the ball's head, in tile units; its pixel position is the value times 6. Slots
     * 1..6 hold the head's positions from earlier frames, and -1 marks an empty slot. When
     * ballTimer reaches zero the head is cleared, and the trail drains over the next six frames.
     */
    private void updateBall() {
        if (ballTimer == 0) {
            if (ballX[0] != -1) {
                ballX[0] = -1;
                ballY[0] = -1;
            }
        } else {
            --ballTimer;
        }

        for (i = 1; i < 7; ++i) {
            // The copy runs from the tail toward the head (slot 6 from 5, down to slot 1 from 0),
            // so each old position moves exactly one place. The opposite order would smear slot 0
            // across the whole trail.
            ballX[7 - i] = ballX[6 - i];
            ballY[7 - i] = ballY[6 - i];
        }

        if (ballX[0] > 0) {
            for (j = 17; j < 23; ++j) {
                // An enemy in slots 17..22 is caught when the ball's pixel position plus 6, minus
                // the enemy's, lies strictly between 0 and 20 on both axes. It must not be of type
                // 9 and must have entities[...][4] below 1.
                if (entities[j][4] < 1 && entities[j][0] > 0 && ballX[0] * 6 + 6 - spriteX[j] < 20 && ballX[0] * 6 + 6 - spriteX[j] > 0 && ballY[0] * 6 + 6 - spriteY[j] < 20 && ballY[0] * 6 + 6 - spriteY[j] > 0 && entities[j][1] != 9) {
                    dropStates[j - 17][0] = 10;
                    entities[j][4] = 20;
                }
            }

            if (playerState[0] == 0 && ballX[0] * 6 + 6 - spriteX[0] < 20 && ballX[0] * 6 + 6 - spriteX[0] > 0 && ballY[0] * 6 + 6 - spriteY[0] < 20 && ballY[0] * 6 + 6 - spriteY[0] > 0) {
                playerState[0] = 3;
            }

            // While the cell below is empty, the ball falls one tile per frame and is dropped once
            // it passes row 30. On solid ground it rolls one tile per frame in direction, turns
            // round when the cell ahead is blocked, and stays put when blocked on both sides.
            if (tileMap[ballY[0] + 1][ballX[0]] == 0) {
                ballY[0] += 1;
                if (ballY[0] > 30) {
                    ballY[0] = -1;
                    ballX[0] = -1;
                    ballTimer = 0;
                }
            } else {
                if (direction == 0) {
                    if (tileMap[ballY[0]][ballX[0] + 1] == 0) {
                        ballX[0] += 1;
                    } else if (tileMap[ballY[0]][ballX[0] - 1] == 0) {
                        ballX[0] -= 1;
                        direction = 1;
                    }
                } else if (tileMap[ballY[0]][ballX[0] - 1] == 0) {
                    ballX[0] -= 1;
                } else if (tileMap[ballY[0]][ballX[0] + 1] == 0) {
                    ballX[0] += 1;
                    direction = 0;
                }
            }
        }
    }

    private void updateDrops() {
        // A positive stageTimer, or level 100, suppresses all spawning here.
        if (stageTimer <= 0) {
            if (levelNumber == 100) {

            } else {
                // A spawn check happens only when the low seven bits are 0, 32, 64 or 96.
                switch (directionMask & 127) {
                    case 0:
                        // && binds tighter than ||, so difficulty 8 spawns regardless of the flag
                        // and of the cap of three counted in controlFlags[7].
                        if ((colorFlags[1] & 2) > 0 && controlFlags[7] < 3 || difficulty == 8) {
                            // score >> 2 & 15 picks one of 16 kinds. For score 100: 100 >> 2 is
                            // 25, 25 & 15 is 9, and spawnKinds[9] is 5.
                            spawnEnemy(spawnKinds[score >> 2 & 15]);
                            ++controlFlags[7];
                        }
                        break;
                    case 32:
                        // levelFlags is indexed by levelNumber - 1, so this path needs levelNumber
                        // of at least 1. Bits 1, 2 and 4 enable kinds 1, 2 and 3.
                        if ((levelFlags[levelNumber - 1] & 1) > 0) {
                            spawnEnemy(1);
                        }

                        return;
                    case 64:
                        if ((levelFlags[levelNumber - 1] & 2) > 0) {
                            spawnEnemy(2);
                        }
                        break;
                    case 96:
                        if ((levelFlags[levelNumber - 1] & 4) > 0) {
                            spawnEnemy(3);
                        }
                }

            }
        }
    }

    private void spawnEnemy(int kind) {
        // This uses the shared static i, so it must not be called from inside a loop that counts
        // with i. Only slots 8..15 are searched, and nothing spawns when all of them are taken.
        for (i = 8; i < 16; ++i) {
            if (entities[i][0] == 0) {
                if ((directionMask & 128) > 0) {
                    // Spawn x is 66 when bit 128 of directionMask is set and 126 otherwise.
                    // levelFlags bit 32 forces 126, and bit 64 picks y 24 instead of 166.
                    spriteX[i] = 66;
                } else {
                    spriteX[i] = 126;
                }

                if ((levelFlags[levelNumber - 1] & 32) > 0) {
                    spriteX[i] = 126;
                }

                if ((levelFlags[levelNumber - 1] & 64) > 0) {
                    spriteY[i] = 24;
                } else {
                    spriteY[i] = 166;
                }

                entities[i][0] = (short) (200 + kind);
                entities[i][3] = 500;
                break;
            }
        }

    }


    /**
     * Number keys arrive as character codes ('0' is 48 through '9' at 57, '#' 35, '*' 42). Other
     * keys fall back to MIDP game actions: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8. Those actions
     * set bits 4096, 8192, 16384, 32768 and 65536. Some number keys set two bits at once, for
     * example 55 sets 40960 = 32768 + 8192.
     */
    public synchronized final void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (keyCode == 51) {
            if (screenState != 2) {
                inputFlags |= 1;
            }
        } else if (keyCode == 52) {
            inputFlags |= 8193;
            if (screenState == 2) {
                playSound(jumpSoundId);
            }
        } else if (keyCode == 49) {
            inputFlags |= 4096;
            if (screenState == 2) {
                playSound(jumpSoundId);
            }
        } else if (keyCode == 53) {
            inputFlags |= 16385;
            if (screenState == 2) {
                playSound(jumpSoundId);
            }
        } else if (keyCode == 50) {
            inputFlags |= 8192;
        } else if (keyCode == 35) {
            inputFlags |= 65536;
            if (screenState == 2) {
                playSound(bubbleSoundId);
            }
        } else if (keyCode == 42) {
            inputFlags |= 16384;
        } else if (keyCode == 55) {
            inputFlags |= 40960;
        } else if (keyCode == 56) {
            inputFlags |= 32768;
        } else if (keyCode == 54) {
            inputFlags |= 49152;
        } else if (keyCode == 48) {
            inputFlags |= 1024;
        } else if (keyCode == 57) {
            inputFlags |= 2048;
        } else if (gameAction == 2) {
            inputFlags |= 8192;
        } else if (gameAction == 1) {
            if (screenState == 100) {
                GameMenu.selectPrevious();
            } else if (screenState == 101) {
                --levelNumber;
                // Level selection wraps: going below 0 jumps to maxLevel, and going above maxLevel
                // returns to 0.
                if (levelNumber < 0) {
                    levelNumber = (short) maxLevel;
                }

                showLevelSelect();
            } else if (screenState != 102) {
                if (screenState == 103) {
                    if (GameMenu.scrollUp()) {
                        buildInstructionPage(false);
                    }
                } else if (screenState == 104) {
                    GameMenu.scrollUp();
                } else {
                    inputFlags |= 4096;
                }
            }

            if (screenState == 2) {
                playSound(jumpSoundId);
            }
        } else if (gameAction == 5) {
            inputFlags |= 16384;
        } else if (gameAction == 6) {
            if (screenState == 100) {
                GameMenu.selectNext();

            } else if (screenState == 101) {
                ++levelNumber;
                if (levelNumber > maxLevel) {
                    levelNumber = 0;
                }

                showLevelSelect();
            } else if (screenState != 102) {
                if (screenState == 103) {
                    if (GameMenu.scrollDown()) {
                        buildInstructionPage(true);
                    }
                } else if (screenState == 104) {
                    GameMenu.scrollDown();
                } else {
                    inputFlags |= 32768;
                }
            }
        } else if (gameAction == 8) {
            inputFlags |= 65536;
            if (screenState == 2) {
                playSound(bubbleSoundId);
            }
        }

        // -7 and -6 are the FullCanvas right and left soft keys. These checks run after the
        // mapping above, so one press can both set input bits and act on the current screen.
        if (keyCode == -7) {
            if (screenState == 102) {
                showMenu();
            } else if (screenState == 101) {
                showMenu();
            } else if (screenState == 103) {
                showMenu();
            } else if (screenState == 104) {
                showMenu();
            } else if (screenState == 2) {
                gamePaused = true;
                showMenu();
            } else if (screenState == 5) {
                softKeyChoice = 2;
            } else if (screenState == 100 || screenState == 11) {
                screenState = 1;
                saveGame();
            } else if (screenState == 1) {
                // The right soft key on the title screen quits the application.
                game.destroyApp(false);
                game.notifyDestroyed();
            }
        } else if (keyCode == 48) {
            if (soundOn == 1) {
                soundOn = 0;
            } else if (soundOn == 0) {
                soundOn = 1;
            }

            saveGame();
        }

        if (keyCode == -6 || gameAction == 8) {
            if (screenState == 1) {
                showMenu();
            } else if (screenState == 5) {
                softKeyChoice = 1;
            } else if (screenState == 103) {
                if (GameMenu.scrollDown()) {
                    buildInstructionPage(true);
                }
            } else if (screenState == 2) {
                if (8 == gameAction) {
                    inputFlags |= 65536;
                    playSound(bubbleSoundId);
                }
            } else if (screenState == 102) {
                if (soundOn == 1) {
                    soundOn = 0;
                } else if (soundOn == 0) {
                    soundOn = 1;
                }

                saveGame();
            } else if (screenState == 101) {
                inputFlags |= 2;
                // Taken together, these two lines leave bit 2 clear.
                inputFlags &= -3;
                gamePaused = false;
                startLevel();
            } else if (screenState == 100) {
                int menuItem = GameMenu.getSelection();

                // without a paused game the "continue" entry is absent
                if (!gamePaused) {
                    ++menuItem;
                } else {
                    // Choosing any entry while a game is paused marks recordPending.
                    soundPending = true;
                }

                switch (menuItem) {
                    case 0:
                        screenState = 2;
                        gamePaused = false;
                        // Continue restores savedLevel and resumes play without restarting the
                        // level.
                        levelNumber = savedLevel;
                        break;
                    case 1:
                        levelNumber = 0;
                        gamePaused = false;
                        startLevel();
                        break;
                    case 2:
                        showLevelSelect();
                        break;
                    case 3:
                        screenState = 102;
                        break;
                    case 4:
                        showInstructions();
                        break;
                    case 5:
                        showInformation();
                        break;
                    case 6:
                        game.destroyApp(false);
                        game.notifyDestroyed();
                }
            }
        }

    }

    /**
     * Keys that set two bits on press clear every flag on release, which also drops any other key
     * still held. Single-bit keys clear only their own bit with its complement, for example -4097
     * is ~4096.
     */
    public synchronized final void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (keyCode == 51) {
            inputFlags &= -2;
        } else if (keyCode == 52) {
            inputFlags = 0;
        } else if (keyCode == 49) {
            inputFlags &= -4097;
        } else if (keyCode == 53) {
            inputFlags = 0;
        } else if (keyCode == 50) {
            inputFlags &= -8193;
        } else if (keyCode == 35) {
            inputFlags &= -65537;
        } else if (keyCode == 42) {
            inputFlags &= -16385;
        } else if (keyCode == 55) {
            inputFlags = 0;
        } else if (keyCode == 56) {
            inputFlags &= -32769;
        } else if (keyCode == 54) {
            inputFlags = 0;
        } else if (keyCode == 48) {
            inputFlags &= -1025;
        } else if (keyCode == 57) {
            inputFlags &= -2049;
        } else if (gameAction == 2) {
            inputFlags &= -8193;
        } else if (gameAction == 1) {
            inputFlags &= -4097;
        } else if (gameAction == 5) {
            inputFlags &= -16385;
        } else if (gameAction == 6) {
            inputFlags &= -32769;
        } else if (gameAction == 8) {
            inputFlags &= -65537;
        }

    }

    /**
     * Modes 0 and 1 only blank a 120 by 120 area, and mode 1 also resets splashTimer. Any other
     * mode shows the level number centred, where anchor 17 is HCENTER | TOP.
     */
    protected final void drawLevelSplash(Graphics graphics) {
        if (deltaY == 1) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 120, 120);
            splashTimer = 0;
        } else if (deltaY == 0) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 120, 120);
        } else {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setFont(Font.getFont(0, 1, 0));
            graphics.setColor(255, 255, 255);
            graphics.drawString(new StringBuffer().append("Livello ").append(levelNumber).append("").toString(), this.getWidth() / 2, this.getHeight() / 2, 17);
        }
    }

    protected final void drawTitleScreen(Graphics graphics) {
        // Any exception, such as an unloaded title image, ends the drawing silently and leaves
        // whatever was already painted.
        try {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 120, 120);

            graphics.setColor(255, 255, 255);
            graphics.drawImage(titleImage, this.getWidth() / 2, 0, 17);
            graphics.setColor(255, 255, 255);

            // Font.getFont(0, 1, 8) is the system face, bold, small; (0, 1, 0) is the same at
            // medium size.
            Font font = Font.getFont(0, 1, 8);
            graphics.setFont(font);
            graphics.drawString("(c)Example Studio 1986, 2003", this.getWidth() / 2, titleImage.getHeight() + font.getHeight() / 2, 17);
            graphics.drawString(new StringBuffer().append("Punteggio migliore ").append(bestScore).append("").toString(), this.getWidth() / 2, titleImage.getHeight() + font.getHeight() * 2 + font.getHeight() / 2, 17);
            graphics.drawImage(footerImage, this.getWidth() / 2, titleImage.getHeight() + font.getHeight() * 4, 17);
            graphics.setFont(Font.getFont(0, 1, 0));
            drawSoftKeys(graphics, "Menu", "Esci");
        } catch (ArrayIndexOutOfBoundsException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Only a 120 by 120 area is cleared. The score line sits two font heights below the message.
     */
    protected final void drawGameOver(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 120, 120);
        graphics.setColor(255, 0, 0);

        Font font = graphics.getFont();
        graphics.drawString("Game over", this.getWidth() / 2, this.getHeight() / 2, 17);
        graphics.setColor(255, 255, 255);
        graphics.drawString(new StringBuffer().append("Punti ").append(score).append("").toString(), this.getWidth() / 2, this.getHeight() / 2 + font.getHeight() * 2, 17);
    }

    private static int rotationStep = 1;
    private static short offsetY;


    // Draws the playfield, entities, effects and the status bar.
    protected final void drawScene(Graphics g) {
        // Everything is painted in one pass, and later calls cover earlier ones. The order is
        // background, sparkle cells, warning text, indicator dots, flash, enemies, bubbles, tiles
        // or boss, player, sprites, bonus items and finally the status bar. Effect 10 shakes the
        // view: effectState[1] counts down once per frame and cameraY grows on each odd value. A
        // count of 4 therefore moves the view down by 2 over four frames, and on the fifth frame
        // the effect returns to 0. cameraY is not put back in this method.
        if (this.effectState[0] == 10) {
            if (this.effectState[1] > 0) {
                BubbleBobbleCanvas.effectState[1]--;
                if ((BubbleBobbleCanvas.effectState[1] & 1) > 0) {
                    BubbleBobbleCanvas.cameraY++;
                }
            } else {
                this.effectState[0] = 0;
            }
        }
        // Anchor 16|4 is TOP|LEFT. The background moves against both the camera and the fixed base
        // offset, while every other world object subtracts only the camera.
        g.drawImage(buffer, -(cameraX + this.baseX), -(cameraY + this.baseY), 16|4);
        for (BubbleBobbleCanvas.loopIndex = 5; BubbleBobbleCanvas.loopIndex >= 0; BubbleBobbleCanvas.loopIndex--) {
            // A column of 0 marks an empty slot. Cells are 6 px, so column 3 draws at x 18 minus
            // cameraX. This loop covers entries 5 down to 0.
            if (ballX[BubbleBobbleCanvas.loopIndex] > 0) {
                BubbleBobbleCanvas.cellX = BubbleBobbleCanvas.ballX[BubbleBobbleCanvas.loopIndex] * 6 - BubbleBobbleCanvas.cameraX;
                BubbleBobbleCanvas.cellY = BubbleBobbleCanvas.ballY[BubbleBobbleCanvas.loopIndex] * 6 - BubbleBobbleCanvas.cameraY;
                g.setColor(0, 255, 255);
                g.fillRect(BubbleBobbleCanvas.cellX, BubbleBobbleCanvas.cellY, 6, 6);
                g.setColor(255, 255, 255);
                for (BubbleBobbleCanvas.columnIndex = 0; BubbleBobbleCanvas.columnIndex < 6; BubbleBobbleCanvas.columnIndex++) {
                    jitter = Math.abs(BubbleBobbleCanvas.random.nextInt()) % 6;
                    // Start and end are the same point, so each call plots one pixel on the cell's
                    // diagonal. Six random pixels per cell every frame give the flicker.
                    g.drawLine(BubbleBobbleCanvas.cellX + BubbleBobbleCanvas.jitter, BubbleBobbleCanvas.cellY + BubbleBobbleCanvas.jitter, BubbleBobbleCanvas.cellX + BubbleBobbleCanvas.jitter, BubbleBobbleCanvas.cellY + BubbleBobbleCanvas.jitter);
                }
            }
        }
        // This image appears only on level 100 while bit 0 of collected[0] is clear. Its position
        // is fixed in world space at 48, 42.
        if ((collected[0] & 1) == 0 && levelNumber == 100) {
            g.drawImage(images[29], 48 - cameraX, 42 - cameraY, 0);
        }
        // The warning shows while dropTimer is positive. The timer is decremented once per
        // drawn frame, so its value is a frame count. The red copy sits one pixel up and left of
        // the white one and shows as its edge. Anchor 1|16 is HCENTER|TOP, and subtracting half
        // the font height centres the line vertically.
        if (dropTimer > 0) {
            BubbleBobbleCanvas.dropTimer--;
            g.setColor(255, 0, 0);
            g.drawString("Sbrigati!", this.getWidth() / 2, this.getHeight() / 2 - this.font.getHeight() / 2, 1 | 16);
            g.setColor(255, 255, 255);
            g.drawString("Sbrigati!", this.getWidth() / 2 + 1, this.getHeight() / 2 - this.font.getHeight() / 2 + 1, 1 | 16);
        }
        // Each of bits 0 to 5 of colorFlags[0] shows one dot in the left column. The dots are 8 px
        // apart starting at y 20, so bit 2, for instance, sits at y 36.
        for (BubbleBobbleCanvas.loopIndex = 0; BubbleBobbleCanvas.loopIndex < 6; BubbleBobbleCanvas.loopIndex++) {
            if ((colorFlags[0] & 1 << BubbleBobbleCanvas.loopIndex) > 0) {
                if (BubbleBobbleCanvas.loopIndex == 0) {
                    g.setColor(204, 0, 0);
                } else if (BubbleBobbleCanvas.loopIndex == 1) {
                    g.setColor(136, 16, 16);
                } else if (BubbleBobbleCanvas.loopIndex == 2) {
                    g.setColor(255, 255, 0);
                } else if (BubbleBobbleCanvas.loopIndex == 3) {
                    g.setColor(153, 255, 204);
                } else if (BubbleBobbleCanvas.loopIndex == 4) {
                    g.setColor(0, 0, 255);
                } else if (BubbleBobbleCanvas.loopIndex == 5) {
                    g.setColor(64, 64, 64);
                }
                g.fillArc(0, (BubbleBobbleCanvas.loopIndex << 3) + 20, 6, 6, 0, 360);
            }
        }
        // The message shows while bit 0x40 of controlFlags[0] is set and stageTimer is below 30.
        // This method only reads the timer.
        if ((controlFlags[0] & 0x40) > 0 && BubbleBobbleCanvas.stageTimer < 30) {
            g.setColor(255, 255, 255);
            g.drawString("Bella mossa!", 36, 60, 0);
        }
        if ((controlFlags[0] & 8) > 0) {
        }
        // Effects 1 to 5 fill a fixed 120 by 120 square with one colour and then clear themselves,
        // so each flash lasts one drawn frame unless it is set again. It is painted before enemies
        // and bubbles, which stay visible on top of it.
        if (effectState[0] == 1) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 120, 120);
            effectState[0] = 0;
        } else if (effectState[0] == 2) {
            g.setColor(255, 255, 0);
            g.fillRect(0, 0, 120, 120);
            effectState[0] = 0;
        } else if (effectState[0] == 3) {
            g.setColor(0, 255, 255);
            g.fillRect(0, 0, 120, 120);
            effectState[0] = 0;
        } else if (effectState[0] == 4) {
            g.setColor(255, 128, 160);
            g.fillRect(0, 0, 120, 120);
            effectState[0] = 0;
        } else if (effectState[0] == 5) {
            g.setColor(255, 0, 0);
            g.fillRect(0, 0, 120, 120);
            effectState[0] = 0;
        }
        if ((controlFlags[0] & 8) > 0) {
            g.setColor(255, 255, 255);
            // Font.getFont(0, 1, 8) is the small bold system font, and it stays set on g for text
            // drawn later.
            g.setFont(Font.getFont(0, 1, 8));
            if (loopIndex > 99) {
            }
            if (loopIndex > 9) {
            }
            if (controlFlags[2] > 99) {
            }
            if (controlFlags[2] > 9) {
            }
        }
        // Every code reads imageIndexTable at the code minus 2. For example, code 5 gives entry 3,
        // which is 10, and code 31 gives entry 29, which is 28. Entries 110 to 112 are reached
        // through codes 14 to 16 and are drawn as shapes, because images has only 33 slots. Any exception while drawing one
        // enemy is swallowed, so that enemy is skipped for this frame and the loop goes on.
        for (BubbleBobbleCanvas.loopIndex = 7; BubbleBobbleCanvas.loopIndex >= 0; BubbleBobbleCanvas.loopIndex--) {
            if (enemyStates[BubbleBobbleCanvas.loopIndex][0] > 0) {
                try {
                    if (enemyStates[BubbleBobbleCanvas.loopIndex][3] >= 31 && enemyStates[BubbleBobbleCanvas.loopIndex][3] <= 36) {
                        g.drawImage(images[imageIndexTable[enemyStates[BubbleBobbleCanvas.loopIndex][3] - 2]], enemyStates[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraX, enemyStates[BubbleBobbleCanvas.loopIndex][2] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4);
                    } else {
                        // Enemies, bubbles and tiles are drawn 4 px above their stored y, plus
                        // offsetY for the whole field.
                        BubbleBobbleCanvas.drawX = enemyStates[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraX;
                        BubbleBobbleCanvas.drawY = enemyStates[BubbleBobbleCanvas.loopIndex][2] - BubbleBobbleCanvas.cameraY - 4 + offsetY;
                        if (imageIndexTable[enemyStates[BubbleBobbleCanvas.loopIndex][3] - 2] == 44) {
                            g.setColor(0, 176, 255);
                            g.fillArc(BubbleBobbleCanvas.drawX, BubbleBobbleCanvas.drawY, 9, 9, 0, 360);
                            g.setColor(255, 255, 255);
                            g.drawArc(BubbleBobbleCanvas.drawX, BubbleBobbleCanvas.drawY, 10, 10, 0, 360);
                        } else if (imageIndexTable[enemyStates[BubbleBobbleCanvas.loopIndex][3] - 2] == 8) {
                            g.setColor(255, 255, 255);
                            g.drawArc(BubbleBobbleCanvas.drawX, BubbleBobbleCanvas.drawY, 10, 10, 0, 360);
                            g.drawImage(images[8], BubbleBobbleCanvas.drawX + 3, BubbleBobbleCanvas.drawY + 3, 16|4);
                        } else if (imageIndexTable[enemyStates[BubbleBobbleCanvas.loopIndex][3] - 2] == 110) {
                            g.setColor(176, 176, 255);
                            g.drawArc(BubbleBobbleCanvas.drawX + 1, BubbleBobbleCanvas.drawY + 4, 8, 8, 0, 360);
                            g.setColor(176, 0, 0);
                            g.fillArc(BubbleBobbleCanvas.drawX + 2, BubbleBobbleCanvas.drawY + 2, 7, 7, 0, 360);
                            g.setColor(255, 255, 255);
                            g.fillArc(BubbleBobbleCanvas.drawX + 3, BubbleBobbleCanvas.drawY + 3, 2, 2, 0, 360);
                        } else if (imageIndexTable[enemyStates[BubbleBobbleCanvas.loopIndex][3] - 2] == 111) {
                            g.setColor(176, 176, 255);
                            g.drawArc(BubbleBobbleCanvas.drawX + 1, BubbleBobbleCanvas.drawY + 4, 8, 8, 0, 360);
                            g.setColor(255, 0, 255);
                            g.fillArc(BubbleBobbleCanvas.drawX + 2, BubbleBobbleCanvas.drawY + 2, 7, 7, 0, 360);
                            g.setColor(255, 255, 255);
                            g.fillArc(BubbleBobbleCanvas.drawX + 3, BubbleBobbleCanvas.drawY + 3, 2, 2, 0, 360);
                        } else if (imageIndexTable[enemyStates[BubbleBobbleCanvas.loopIndex][3] - 2] == 112) {
                            g.setColor(176, 176, 255);
                            g.drawArc(BubbleBobbleCanvas.drawX + 1, BubbleBobbleCanvas.drawY + 4, 8, 8, 0, 360);
                            g.setColor(176, 255, 255);
                            g.fillArc(BubbleBobbleCanvas.drawX + 2, BubbleBobbleCanvas.drawY + 2, 7, 7, 0, 360);
                            g.setColor(255, 255, 255);
                            g.fillArc(BubbleBobbleCanvas.drawX + 3, BubbleBobbleCanvas.drawY + 3, 2, 2, 0, 360);
                        } else {
                            g.drawImage(images[imageIndexTable[enemyStates[BubbleBobbleCanvas.loopIndex][3] - 2]], enemyStates[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraX, enemyStates[BubbleBobbleCanvas.loopIndex][2] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4);
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
        // Bubbles in entities 1 to 16 are chosen by field 0. A value above 200 is an item bubble
        // whose kind is entityTypes at field 0 minus 201, so 201 to 209 are the valid codes.
        // Values from 100 to 200 are one kind of bubble, and any other non-zero value is another;
        // in both, field 3 above 100 switches the colours. The above-200 test must come first, or
        // item bubbles would fall into the 100 to 200 case.
        for (BubbleBobbleCanvas.loopIndex = 1; BubbleBobbleCanvas.loopIndex <= 16; BubbleBobbleCanvas.loopIndex++) {
            if (entities[BubbleBobbleCanvas.loopIndex][0] > 200) {
                g.setFont(Font.getFont(0, 1, 8));
                if (entityTypes[entities[BubbleBobbleCanvas.loopIndex][0] - 201] == 44) {
                    g.setColor(0, 200, 200);
                    g.fillArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 8, 8, 0, 360);
                    g.setColor(0, 255, 255);
                    g.drawArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 10, 10, 0, 360);
                } else if (entityTypes[entities[BubbleBobbleCanvas.loopIndex][0] - 201] == 60) {
                    g.setColor(0, 255, 100);
                    g.drawArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 10, 10, 0, 360);
                    g.setColor(0, 200, 100);
                    g.fillArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 9, 9, 0, 360);
                    // translucent yellow (ARGB 0xAAFFFF00)
                    directGraphics.fillTriangle(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX + 6 - 6, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY + 4 - 6, spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX + 3 - 6, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY + 6 - 6, spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX + 8 - 6, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY + 6 - 6, -1426063616);
                    directGraphics.fillTriangle(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX + 7 - 6, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY + 8 - 6, spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX + 4 - 6, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY + 6 - 6, spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX + 12 - 6, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY + 6 - 6, -1426063616);
                } else if (entityTypes[entities[BubbleBobbleCanvas.loopIndex][0] - 201] == 104) {
                    // Codes 204 to 209 show the letters E, X, T, E, N, D. Their fill colours are
                    // the same six, in the same order, as the indicator dots for colorFlags bits 0
                    // to 5.
                    g.setColor(204, 0, 0);
                    g.fillArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 10, 10, 0, 360);
                    g.setColor(255, 255, 255);
                    g.drawString("E", spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX + 3, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY + 1, 16|4);
                } else if (entityTypes[entities[BubbleBobbleCanvas.loopIndex][0] - 201] == 108) {
                    g.setColor(136, 16, 16);
                    g.fillArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 10, 10, 0, 360);
                    g.setColor(255, 255, 255);
                    g.drawString("X", spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX + 3, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY + 1, 16|4);
                } else if (entityTypes[entities[BubbleBobbleCanvas.loopIndex][0] - 201] == 112) {
                    g.setColor(255, 255, 0);
                    g.fillArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 10, 10, 0, 360);
                    g.setColor(255, 255, 255);
                    g.drawString("T", spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX + 3, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY + 1, 16|4);
                } else if (entityTypes[entities[BubbleBobbleCanvas.loopIndex][0] - 201] == 116) {
                    g.setColor(153, 255, 204);
                    g.fillArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 10, 10, 0, 360);
                    g.setColor(255, 255, 255);
                    g.drawString("E", spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX + 3, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY + 1, 16|4);
                } else if (entityTypes[entities[BubbleBobbleCanvas.loopIndex][0] - 201] == 120) {
                    g.setColor(0, 0, 255);
                    g.fillArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 10, 10, 0, 360);
                    g.setColor(255, 255, 255);
                    // This letter and the next use TOP|HCENTER, so x plus 3 is the centre of the
                    // glyph rather than its left edge as it is for the other letters.
                    g.drawString("N", spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX + 3, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY + 1, 16|1);
                } else if (entityTypes[entities[BubbleBobbleCanvas.loopIndex][0] - 201] == 124) {
                    g.setColor(64, 64, 64);
                    g.fillArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 10, 10, 0, 360);
                    g.setColor(255, 255, 255);
                    g.drawString("D", spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX + 3, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY + 1, 16|1);
                }
            } else if (entities[BubbleBobbleCanvas.loopIndex][0] >= 100) {
                if (entities[BubbleBobbleCanvas.loopIndex][3] > 100) {
                    g.setColor(0, 176, 255);
                    g.fillArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 9, 9, 0, 360);
                    g.setColor(255, 255, 255);
                    g.fillArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX + 3, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY + 3, 4, 4, 0, 360);
                    g.setColor(255, 0, 176);
                    g.fillArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX + 3, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY + 6, 3, 3, 0, 360);
                    g.fillArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX + 6, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY + 6, 3, 3, 0, 360);
                    g.setColor(0, 255, 0);
                    g.drawArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 10, 10, 0, 360);
                } else {
                    g.setColor(0, 176, 255);
                    g.fillArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 9, 9, 0, 360);
                    g.setColor(255, 255, 255);
                    g.fillArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX + 3, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY + 3, 4, 4, 0, 360);
                    g.setColor(255, 0, 176);
                    g.fillArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX + 3, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY + 6, 3, 3, 0, 360);
                    g.fillArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX + 6, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY + 6, 3, 3, 0, 360);
                    g.setColor(204, 0, 0);
                    g.drawArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 10, 10, 0, 360);
                }
            } else if (entities[BubbleBobbleCanvas.loopIndex][0] != 0) {
                if (entities[BubbleBobbleCanvas.loopIndex][3] > 100) {
                    try {
                        g.setColor(176, 255, 176);
                        g.fillArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 9, 9, 0, 360);
                        g.setColor(0, 255, 0);
                        g.drawArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 10, 10, 0, 360);
                    } catch (ArrayIndexOutOfBoundsException ex) {
                    } catch (Exception ex) {
                    }
                } else {
                    try {
                        g.setColor(255, 0, 255);
                        g.fillArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 9, 9, 0, 360);
                        g.setColor(255, 255, 255);
                        g.drawArc(spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 10, 10, 0, 360);
                    } catch (ArrayIndexOutOfBoundsException ex) {
                    } catch (Exception ex) {
                    }
                }
            }
        }
        if (levelNumber != 100) {
            for (BubbleBobbleCanvas.loopIndex = 17; BubbleBobbleCanvas.loopIndex <= 23; BubbleBobbleCanvas.loopIndex++) {
                if (entities[BubbleBobbleCanvas.loopIndex][0] != 0) {
                    // Tiles 17 to 23 are shown only outside level 100.
                    if (entities[BubbleBobbleCanvas.loopIndex][5] != 0 && entities[BubbleBobbleCanvas.loopIndex][4] == 0) {
                        if (entities[BubbleBobbleCanvas.loopIndex][2] == 0) {
                            g.drawImage(images[tileIndex[entities[BubbleBobbleCanvas.loopIndex][1]]], spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4);
                        } else {
                            directGraphics.drawImage(images[tileIndex[entities[BubbleBobbleCanvas.loopIndex][1]]], spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4, DirectGraphics.FLIP_HORIZONTAL);
                        }
                    } else {
                        // When field 2 is above 20, field 1 is used directly as the image slot and
                        // tileIndex is skipped.
                        if (entities[BubbleBobbleCanvas.loopIndex][2] > 20) {
                            g.drawImage(images[entities[BubbleBobbleCanvas.loopIndex][1]], spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4);
                        } else if ((entities[BubbleBobbleCanvas.loopIndex][2] & 1) == 0) {
                            // rotations turns the low two bits of field 4 into a DirectGraphics
                            // quarter-turn. 0 draws the tile as is, 1 gives 2 and ROTATE_90, 2
                            // gives 3 and ROTATE_180, and 3 gives 1 and ROTATE_270. An odd field 2
                            // mirrors the tile only when it is unrotated, so rotated tiles look
                            // the same for odd and even values.
                            if (rotations[entities[BubbleBobbleCanvas.loopIndex][4] & 3] == 0) {
                                g.drawImage(images[tileIndex[entities[BubbleBobbleCanvas.loopIndex][1]]], spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4);
                            } else if (rotations[entities[BubbleBobbleCanvas.loopIndex][4] & 3] == 2) {
                                directGraphics.drawImage(images[tileIndex[entities[BubbleBobbleCanvas.loopIndex][1]]], spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4, DirectGraphics.ROTATE_90);
                            } else if (rotations[entities[BubbleBobbleCanvas.loopIndex][4] & 3] == 3) {
                                directGraphics.drawImage(images[tileIndex[entities[BubbleBobbleCanvas.loopIndex][1]]], spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4, DirectGraphics.ROTATE_180);
                            } else if (rotations[entities[BubbleBobbleCanvas.loopIndex][4] & 3] == 1) {
                                directGraphics.drawImage(images[tileIndex[entities[BubbleBobbleCanvas.loopIndex][1]]], spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4, DirectGraphics.ROTATE_270);
                            }
                        } else if (rotations[entities[BubbleBobbleCanvas.loopIndex][4] & 3] == 0) {
                            directGraphics.drawImage(images[tileIndex[entities[BubbleBobbleCanvas.loopIndex][1]]], spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4, DirectGraphics.FLIP_HORIZONTAL);
                        } else if (rotations[entities[BubbleBobbleCanvas.loopIndex][4] & 3] == 2) {
                            directGraphics.drawImage(images[tileIndex[entities[BubbleBobbleCanvas.loopIndex][1]]], spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4, DirectGraphics.ROTATE_90);
                        } else if (rotations[entities[BubbleBobbleCanvas.loopIndex][4] & 3] == 3) {
                            directGraphics.drawImage(images[tileIndex[entities[BubbleBobbleCanvas.loopIndex][1]]], spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4, DirectGraphics.ROTATE_180);
                        } else if (rotations[entities[BubbleBobbleCanvas.loopIndex][4] & 3] == 1) {
                            directGraphics.drawImage(images[tileIndex[entities[BubbleBobbleCanvas.loopIndex][1]]], spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4, DirectGraphics.ROTATE_270);
                        }
                    }
                }
            }
        } else {
            BubbleBobbleCanvas.drawX = 4;
            BubbleBobbleCanvas.drawY = 4;
            // In this branch the tile loop above does not run, so loopIndex still holds 17, the
            // value left when the loop over entities 1 to 16 ended. This test therefore reads
            // entity 17, the same entity whose position is drawn. Moving or reordering any loop
            // that uses loopIndex changes which entity decides the mirror here.
            if ((entities[BubbleBobbleCanvas.loopIndex][2] & 1) == 0) {
                g.drawImage(images[19], spriteX[17] - BubbleBobbleCanvas.cameraX, spriteY[17] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4);
                // When sleepTimer is exactly 69, a 52 px green ring shifted 3 px up and left is
                // drawn round the boss, so the ring appears for that single timer value.
                if (BubbleBobbleCanvas.sleepTimer == 69) {
                    g.setColor(0, 255, 0);
                    g.drawArc(spriteX[17] - BubbleBobbleCanvas.cameraX - 3, spriteY[17] - BubbleBobbleCanvas.cameraY - 4 + offsetY - 3, 52, 52, 0, 360);
                }
            } else {
                directGraphics.drawImage(images[19], spriteX[17] - BubbleBobbleCanvas.cameraX, spriteY[17] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4, DirectGraphics.FLIP_HORIZONTAL);
                if (BubbleBobbleCanvas.sleepTimer == 69) {
                    g.setColor(0, 255, 0);
                    g.drawArc(spriteX[17] - BubbleBobbleCanvas.cameraX - 3, spriteY[17] - BubbleBobbleCanvas.cameraY - 4 + offsetY - 3, 52, 52, 0, 360);
                }
            }
        }
        // While playerState[0] is above 9 the player spins a quarter turn per frame. Each step
        // draws its own rotation and then advances to the next, so steps 1, 2, 3 and 4 show 90,
        // 180, 270 and 0 degrees before wrapping back to 1.
        if (playerState[0] > 9) {
            if (BubbleBobbleCanvas.rotationStep == 1) {
                BubbleBobbleCanvas.rotationStep = 2;
                directGraphics.drawImage(images[0], spriteX[0] - BubbleBobbleCanvas.cameraX, spriteY[0] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4, DirectGraphics.ROTATE_90);
            } else if (BubbleBobbleCanvas.rotationStep == 2) {
                BubbleBobbleCanvas.rotationStep = 3;
                directGraphics.drawImage(images[0], spriteX[0] - BubbleBobbleCanvas.cameraX, spriteY[0] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4, DirectGraphics.ROTATE_180);
            } else if (BubbleBobbleCanvas.rotationStep == 3) {
                BubbleBobbleCanvas.rotationStep = 4;
                directGraphics.drawImage(images[0], spriteX[0] - BubbleBobbleCanvas.cameraX, spriteY[0] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4, DirectGraphics.ROTATE_270);
            } else if (BubbleBobbleCanvas.rotationStep == 4) {
                BubbleBobbleCanvas.rotationStep = 1;
                g.drawImage(images[0], spriteX[0] - BubbleBobbleCanvas.cameraX, spriteY[0] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4);
            }
        } else if (playerState[3] <= 0 || (directionMask & 1) <= 0) {
            // This is reached when the player is not spinning and either playerState[3] is zero or
            // less or bit 0 of directionMask is clear. Otherwise the player is not drawn this
            // frame. entities[0][0] equal to 1 mirrors the sprite. playerState[2] must be 0 to 2
            // to stay inside playerImageIndex.
            if (entities[0][0] != 1) {
                g.drawImage(images[playerImageIndex[playerState[2]]], spriteX[0] - BubbleBobbleCanvas.cameraX, spriteY[0] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4);
            } else {
                directGraphics.drawImage(images[playerImageIndex[playerState[2]]], spriteX[0] - BubbleBobbleCanvas.cameraX, spriteY[0] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        // Sprite field 0 is an image slot, with 0 meaning unused. The value 96 instead draws the
        // same two translucent triangles as item type 60. Sprite positions add offsetY but not the
        // 4 px lift. An exception skips only the current index.
        for (BubbleBobbleCanvas.loopIndex = 7; BubbleBobbleCanvas.loopIndex >= 0; BubbleBobbleCanvas.loopIndex--) {
            try {
                if (effectTable[BubbleBobbleCanvas.loopIndex][0] != 0) {
                    if (96 != effectTable[BubbleBobbleCanvas.loopIndex][0]) {
                        if (effectTable[BubbleBobbleCanvas.loopIndex][0] != 0) {
                            g.drawImage(images[effectTable[BubbleBobbleCanvas.loopIndex][0]], effectTable[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraX, effectTable[BubbleBobbleCanvas.loopIndex][2] - BubbleBobbleCanvas.cameraY + offsetY, 16|4);
                        }
                    } else {
                        directGraphics.fillTriangle(effectTable[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraX + 6 - 6, effectTable[BubbleBobbleCanvas.loopIndex][2] - BubbleBobbleCanvas.cameraY + 4 - 6, effectTable[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraX + 3 - 6, effectTable[BubbleBobbleCanvas.loopIndex][2] - BubbleBobbleCanvas.cameraY + 6 - 6, effectTable[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraX + 8 - 6, effectTable[BubbleBobbleCanvas.loopIndex][2] - BubbleBobbleCanvas.cameraY + 6 - 6, -1426063616);
                        directGraphics.fillTriangle(effectTable[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraX + 7 - 6, effectTable[BubbleBobbleCanvas.loopIndex][2] - BubbleBobbleCanvas.cameraY + 8 - 6, effectTable[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraX + 4 - 6, effectTable[BubbleBobbleCanvas.loopIndex][2] - BubbleBobbleCanvas.cameraY + 6 - 6, effectTable[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraX + 12 - 6, effectTable[BubbleBobbleCanvas.loopIndex][2] - BubbleBobbleCanvas.cameraY + 6 - 6, -1426063616);
                    }
                } else if (effectTable[BubbleBobbleCanvas.loopIndex][0] != 0) {
                    g.drawImage(images[effectTable[BubbleBobbleCanvas.loopIndex][0]], effectTable[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraX, effectTable[BubbleBobbleCanvas.loopIndex][2] - BubbleBobbleCanvas.cameraY + offsetY, 16|4);
                }
                // A bubbleCells value of 4 reads bonusImageIndex[4] and shifts 1 px left. Other
                // values read the entry one lower, so values 1 to 5 stay in range. The position
                // comes from enemyPos at the same index.
                if (bubbleCells[BubbleBobbleCanvas.loopIndex][0] != 0) {
                    if (bubbleCells[BubbleBobbleCanvas.loopIndex][0] == 4) {
                        g.drawImage(images[bonusImageIndex[bubbleCells[BubbleBobbleCanvas.loopIndex][0]]], enemyPos[BubbleBobbleCanvas.loopIndex][0] - BubbleBobbleCanvas.cameraX - 1, enemyPos[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraY + offsetY, 16|4);
                    } else {
                        g.drawImage(images[bonusImageIndex[bubbleCells[BubbleBobbleCanvas.loopIndex][0] - 1]], enemyPos[BubbleBobbleCanvas.loopIndex][0] - BubbleBobbleCanvas.cameraX, enemyPos[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraY + offsetY, 16|4);
                    }
                }
            } catch (Exception ex) {
            }
        }
        // State 1 draws one ringed item at bonusPositions[0]. State 2 draws every slot whose x is
        // above 0, so an x of 0 marks an empty slot.
        if (bonusState[0] == 1) {
            g.setColor(255, 255, 255);
            g.drawArc(bonusPositions[0][0] - BubbleBobbleCanvas.cameraX, bonusPositions[0][1] - BubbleBobbleCanvas.cameraY + offsetY, 10, 10, 0, 360);
            g.drawImage(images[8], bonusPositions[0][0] - BubbleBobbleCanvas.cameraX + 3, bonusPositions[0][1] - BubbleBobbleCanvas.cameraY + offsetY + 3, 16|4);
        } else if (bonusState[0] == 2) {
            for (BubbleBobbleCanvas.loopIndex = 6; BubbleBobbleCanvas.loopIndex >= 0; BubbleBobbleCanvas.loopIndex--) {
                if (bonusPositions[BubbleBobbleCanvas.loopIndex][0] > 0) {
                    g.drawImage(images[8], bonusPositions[BubbleBobbleCanvas.loopIndex][0] - BubbleBobbleCanvas.cameraX, bonusPositions[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraY + offsetY, 16|4);
                }
            }
        }
        try {
            g.setColor(255, 255, 0);
            // The status bar fills the scrollOffset rows just above y 0 in the current
            // coordinates. It is visible only if g has been translated down by at least that much.
            // The clip is still set when the method returns.
            g.setClip(0, -BubbleBobbleCanvas.scrollOffset, this.getWidth(), BubbleBobbleCanvas.scrollOffset);
            g.fillRect(0, -BubbleBobbleCanvas.scrollOffset, this.getWidth(), BubbleBobbleCanvas.scrollOffset);
            Font font = Font.getFont(0, 1, 8);
            g.setFont(font);
            // This centres the font in the bar and then lowers it by 3 px. With scrollOffset 16
            // and font height 10, (16 - 10) / 2 is 3, and -(16 - 3) + 3 gives -10.
            int textY = -(BubbleBobbleCanvas.scrollOffset - (BubbleBobbleCanvas.scrollOffset - font.getHeight()) / 2) + 3;
            Integer.toString(playerState[1]);
            g.drawImage(images[0], 2, -BubbleBobbleCanvas.scrollOffset + 2, 20);
            g.setColor(255, 132, 0);
            // The life count from playerState[1] starts 7 px to the right of the player icon.
            g.drawString(Integer.toString(playerState[1]), images[0].getWidth() + 7, textY, 20);
            // The same buffer is cleared and refilled each frame rather than allocated anew.
            this.scoreText.delete(0, this.scoreText.length());
            this.scoreText.append("Punti ");
            this.scoreText.append(score);
            this.scoreText.append("");
            g.drawString(this.scoreText.toString(), this.getWidth() / 2, textY, 1 | 16);
        } catch (ArrayIndexOutOfBoundsException ex) {
        }
    }


  private static int counter = 0;



  // サウンドのロード
  private static void loadSound(String fileName, byte soundIndex) {
    // Each slot loads once; a failed load leaves it null, so a later call tries again.
    if (null == BubbleBobbleCanvas.soundPool[soundIndex]) {
      try {
        DataInputStream dataInputStream = new DataInputStream(Class.forName("BubbleBobble").getResourceAsStream(fileName));
        // Skip the first 4 header bytes; the next 4 hold the data size, little-endian. E.g. bytes
        // 10,39,0,0 give 10000 + 8 = 10008 bytes to read.
        dataInputStream.readInt();
        int int1 = dataInputStream.read();
        int int2 = dataInputStream.read();
        int int3 = dataInputStream.read();
        // リトルエンディアンのサイズ + ヘッダ 8 バイト
        int soundSize = (dataInputStream.read() << 24) + (int3 << 16) + (int2 << 8) + (int1 << 0) + 8;
        dataInputStream.close();

        // Reopen the resource, because the first stream is past the header and the buffer must
        // start at byte 0.
        DataInputStream dataInputStream2 = new DataInputStream(Class.forName("BubbleBobble").getResourceAsStream(fileName));
        byte[] array2 = new byte[soundSize];
        dataInputStream2.read(array2, 0, soundSize);
        dataInputStream2.close();
        BubbleBobbleCanvas.soundPool[soundIndex] = new Sound(array2, 5);
        BubbleBobbleCanvas.soundPool[soundIndex].init(array2, 5);
      }
      catch (Exception ex) {}
      System.gc();
    }
  }

  // アプリが隠れたときに呼び出されるメソッド
  protected final void hideNotify() {
      if (  -4 == screenState) {
          return;
      }


      // ポーズや終了確認を行う
    if (2 == screenState || 100 == screenState && BubbleBobbleCanvas.gamePaused || 101 == screenState && BubbleBobbleCanvas.gamePaused || 102 == screenState && BubbleBobbleCanvas.gamePaused || 103 == screenState && BubbleBobbleCanvas.gamePaused || 104 == screenState && BubbleBobbleCanvas.gamePaused) {
      // Screen 2 always sets the flag; screens 100 to 104 keep it only if already set. Clearing
      // input stops keys staying held.
      BubbleBobbleCanvas.gamePaused = true;
      this.inputFlags = 0;
    }
    else {
      BubbleBobbleCanvas.gamePaused = false;
    }
  }

    // アプリが表示されたときに呼び出されるメソッド
    protected final void showNotify()
    {
            if((-4) == screenState) {
                return;
            }

        BubbleBobbleCanvas.paintDone = true;
        if (0 < screenState) {
            resumeScreen();
        }
        repaint();
        serviceRepaints();
    }

    // A game hidden during play was paused by hideNotify: its menu, with "Continua", comes up.
    // Any other screen comes back as it was.
    private void resumeScreen() {
        if (2 == screenState && gamePaused) {
            showMenu();
        }
    }

}
