import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BubbleBobbleCanvas extends FullCanvas {

    /**
     * Image slots are 0 to 32. Any index from a table or entity field that reaches images must
     * stay below 33; larger values such as 110 are drawn as shapes instead.
     */
    private static Image[] images = new Image[33];
    private static Image background;
    /**
     * This is used for mirrored and rotated images and for ARGB triangles. It draws into the
     * Graphics it was obtained from, so it has to wrap the same g passed to drawScene.
     */
    private static DirectGraphics directGraphics;
    private static Random random = new Random();
    private static int scrollOffset;
    private static int warningTimer = 0;
    private static int recordCount = 0;
    private static int rotationStep = 1;
    /**
     * This one counter is shared by every loop in drawScene. Each loop resets it on entry, but the
     * level-100 boss branch reads whatever value the previous loop left behind, so it acts as
     * state and not as scratch.
     */
    private static int loopIndex;
    private static int columnIndex;
    private static int score;
    private static int[][] sprites = new int[8][4];
    private static int praiseTimer;
    private static int cameraX = 0;
    private static int cameraY = 0;
    private static int flashTimer;
    private static int[] dotColumns = new int[7];
    private static int[] dotRows = new int[7];
    private static short[] spriteX = new short[32];
    private static short[] spriteY = new short[32];
    private static short[][] entities = new short[32][8];
    private static short levelNumber;
    private static short[][] enemyPos = new short[8][4];
    private static short[][] bonusPositions = new short[7][2];
    private static short[][] enemyStates = new short[8][5];
    /**
     * In playerState, [0] above 9 spins the player and [1] is the life count shown in the status
     * bar. [2] picks the frame through playerImageIndex, and [3] above 0 lets directionMask bit 0
     * hide the player. [3] starts at 10.
     */
    private static short[] playerState = {0, 0, 0, 10, 0};
    private static short offsetY;
    private static short[] effectState = new short[2];
    private static int drawX;
    private static int drawY;
    /**
     * Indexed by the item bubble code minus 201, so valid codes are 201 to 209.
     */
    private static short[] entityTypes = {44, 60, 8, 104, 108, 112, 116, 120, 124};
    private static byte[] rotations = {0, 2, 3, 1};
    /**
     * Maps tile field 1, in the range 0 to 9, to an image slot.
     */
    private static byte[] tileIndex = {0, 2, 4, 4, 4, 4, 5, 5, 5, 6};
    private static byte[] playerImageIndex = {0, 0, 0};
    private static short[] bonusImageIndex = {7, 7, 7, 7, 7};
    /**
     * Indexed by the enemy frame code minus 2, or by the code itself for codes 31 to 36.
     */
    private static short[] imageIndexTable = {9, 9, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 110, 111, 112, 20, 21, 22, 23, 23, 23, 23, 23, 24, 24, 24, 24, 24, 24, 28, 28, 28, 28, 28, 28, 1};
    private static int cellX = 0;
    private static int cellY = 0;
    private static int jitter = 0;
    private static byte directionMask;
    private static byte[][] bubbleCells = new byte[8][4];
    private static byte[] bonusState = new byte[2];
    private static byte[] colorFlags = new byte[2];
    private static byte[] collected = new byte[5];
    private static byte[] controlFlags = new byte[8];
    public static BubbleBobble game;

    private Font font;
    private final StringBuffer scoreText = new StringBuffer();
    private int baseX;
    private int baseY;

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
        g.drawImage(background, -(cameraX + this.baseX), -(cameraY + this.baseY), 16|4);
        for (BubbleBobbleCanvas.loopIndex = 5; BubbleBobbleCanvas.loopIndex >= 0; BubbleBobbleCanvas.loopIndex--) {
            // A column of 0 marks an empty slot. Cells are 6 px, so column 3 draws at x 18 minus
            // cameraX. This loop covers entries 5 down to 0.
            if (dotColumns[BubbleBobbleCanvas.loopIndex] > 0) {
                BubbleBobbleCanvas.cellX = BubbleBobbleCanvas.dotColumns[BubbleBobbleCanvas.loopIndex] * 6 - BubbleBobbleCanvas.cameraX;
                BubbleBobbleCanvas.cellY = BubbleBobbleCanvas.dotRows[BubbleBobbleCanvas.loopIndex] * 6 - BubbleBobbleCanvas.cameraY;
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
        // The warning shows while warningTimer is positive. The timer is decremented once per
        // drawn frame, so its value is a frame count. The red copy sits one pixel up and left of
        // the white one and shows as its edge. Anchor 1|16 is HCENTER|TOP, and subtracting half
        // the font height centres the line vertically.
        if (warningTimer > 0) {
            BubbleBobbleCanvas.warningTimer--;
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
        // The message shows while bit 0x40 of controlFlags[0] is set and praiseTimer is below 30.
        // This method only reads the timer.
        if ((controlFlags[0] & 0x40) > 0 && BubbleBobbleCanvas.praiseTimer < 30) {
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
        // Frame codes 31 to 36 read imageIndexTable at the code itself, and all other codes read
        // it at the code minus 2. For example, code 5 gives entry 3, which is 10, and code 31
        // gives entry 31, which is 28. Entries 110 to 112 are reached through codes 14 to 16 and
        // are drawn as shapes, because images has only 33 slots. Any exception while drawing one
        // enemy is swallowed, so that enemy is skipped for this frame and the loop goes on.
        for (BubbleBobbleCanvas.loopIndex = 7; BubbleBobbleCanvas.loopIndex >= 0; BubbleBobbleCanvas.loopIndex--) {
            if (enemyStates[BubbleBobbleCanvas.loopIndex][0] > 0) {
                try {
                    if (enemyStates[BubbleBobbleCanvas.loopIndex][3] >= 31 && enemyStates[BubbleBobbleCanvas.loopIndex][3] <= 36) {
                        g.drawImage(images[imageIndexTable[enemyStates[BubbleBobbleCanvas.loopIndex][3]]], enemyStates[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraX, enemyStates[BubbleBobbleCanvas.loopIndex][2] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4);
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
                            directGraphics.drawImage(images[tileIndex[entities[BubbleBobbleCanvas.loopIndex][1]]], spriteX[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraX, spriteY[BubbleBobbleCanvas.loopIndex] - BubbleBobbleCanvas.cameraY - 4, 16|4, DirectGraphics.FLIP_HORIZONTAL);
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
                // When flashTimer is exactly 69, a 52 px green ring shifted 3 px up and left is
                // drawn round the boss, so the ring appears for that single timer value.
                if (BubbleBobbleCanvas.flashTimer == 69) {
                    g.setColor(0, 255, 0);
                    g.drawArc(spriteX[17] - BubbleBobbleCanvas.cameraX - 3, spriteY[17] - BubbleBobbleCanvas.cameraY - 4 + offsetY - 3, 52, 52, 0, 360);
                }
            } else {
                directGraphics.drawImage(images[19], spriteX[17] - BubbleBobbleCanvas.cameraX, spriteY[17] - BubbleBobbleCanvas.cameraY - 4 + offsetY, 16|4, DirectGraphics.FLIP_HORIZONTAL);
                if (BubbleBobbleCanvas.flashTimer == 69) {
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
                if (sprites[BubbleBobbleCanvas.loopIndex][0] != 0) {
                    if (96 != sprites[BubbleBobbleCanvas.loopIndex][0]) {
                        if (sprites[BubbleBobbleCanvas.loopIndex][0] != 0) {
                            g.drawImage(images[sprites[BubbleBobbleCanvas.loopIndex][0]], sprites[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraX, sprites[BubbleBobbleCanvas.loopIndex][2] - BubbleBobbleCanvas.cameraY + offsetY, 16|4);
                        }
                    } else {
                        directGraphics.fillTriangle(sprites[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraX + 6 - 6, sprites[BubbleBobbleCanvas.loopIndex][2] - BubbleBobbleCanvas.cameraY + 4 - 6, sprites[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraX + 3 - 6, sprites[BubbleBobbleCanvas.loopIndex][2] - BubbleBobbleCanvas.cameraY + 6 - 6, sprites[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraX + 8 - 6, sprites[BubbleBobbleCanvas.loopIndex][2] - BubbleBobbleCanvas.cameraY + 6 - 6, -1426063616);
                        directGraphics.fillTriangle(sprites[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraX + 7 - 6, sprites[BubbleBobbleCanvas.loopIndex][2] - BubbleBobbleCanvas.cameraY + 8 - 6, sprites[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraX + 4 - 6, sprites[BubbleBobbleCanvas.loopIndex][2] - BubbleBobbleCanvas.cameraY + 6 - 6, sprites[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraX + 12 - 6, sprites[BubbleBobbleCanvas.loopIndex][2] - BubbleBobbleCanvas.cameraY + 6 - 6, -1426063616);
                    }
                } else if (sprites[BubbleBobbleCanvas.loopIndex][0] != 0) {
                    g.drawImage(images[sprites[BubbleBobbleCanvas.loopIndex][0]], sprites[BubbleBobbleCanvas.loopIndex][1] - BubbleBobbleCanvas.cameraX, sprites[BubbleBobbleCanvas.loopIndex][2] - BubbleBobbleCanvas.cameraY + offsetY, 16|4);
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

}
