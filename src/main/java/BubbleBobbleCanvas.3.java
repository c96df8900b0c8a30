import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BubbleBobbleCanvas extends FullCanvas {
    public static BubbleBobble game;
    private static Image[] spriteImages = new Image[33];
    private static DataInputStream spriteStream = null;
    private static Graphics offscreen;
    private static Image buffer;
    private static Random random = new Random();
    private static int spriteDataLength = 0;
    private static int stageCounter = 0;
    private static int pauseTimer = 0;
    private static int recordCount = 0;
    private static int levelTimer = 0;
    private static int scrollOffset = 0;
    private static int initFlag = 1;
    private static int frameCount = 0;
    private static int lastSpawn;
    private static int loopIndex;
    private static int columnIndex;
    private static int deltaY;
    private static int readCount;
    private static int repaintCount;
    private static int clipX;
    private static int[][] colorTable = new int[8][4];
    private static int fontIndex;
    private static int lightCount;
    private static int sleepTimer;
    private static int[] widthTable = new int[7];
    private static int[] byteTable = new int[7];
    private static byte difficulty;
    private static short[] spriteX = new short[32];
    private static short[] spriteY = new short[32];
    private static short[][] entities = new short[32][8];
    private static short deathTimer;
    private static short levelNumber;
    private static short savedLevel;
    private static short[][] enemyStates = new short[8][5];
    private static short[] cooldowns = new short[4];
    private static short[] playerState = {0, 0, 0, 10, 0};
    private static short[] deathCounts = new short[30];
    private static short[] effectState = new short[2];
    private static byte[][] tileMap = new byte[34][32];
    private static byte[][] levelMapMeta = new byte[34][32];
    private static byte ballTimer;
    private static byte[][] dropStates = new byte[7][2];
    private static byte[][] bubbleCells = new byte[8][4];
    private static byte[] colorFlags = new byte[2];
    private static byte[] collected = new byte[5];
    private static byte[] achievementFlags = new byte[5];
    private static byte clearedCount;
    private static byte fallState;
    private static byte dir;
    private static byte[][] bubbleStates = new byte[8][3];
    private static byte maxLevel = 0;
    private static char charCode;
    private static byte[] controlFlags = new byte[8];
    private static byte[][] dirtyTiles = new byte[15][16];
    public static byte gameOverFlag;
    public byte screenState = -2;
    private static byte[] soundData = new byte[966];

    private void loadLevel(int level) {
        // savedLevel keeps levelNumber as it was on entry.
        savedLevel = levelNumber;
        GameMenu.S();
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

            dir = 0;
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
                    dir++;
                    columnIndex++;
                }
            }

            // controlFlags[1] holds the number of enemies actually loaded, taken before level 100
            // overrides dir.
            controlFlags[1] = dir;
            if (levelNumber == 100) {
                dir = 1;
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
            widthTable[index] = -1;
            byteTable[index] = -1;
        }

        for (int index = 7; index >= 0; index--) {
            colorTable[index][0] = 0;
            bubbleCells[index][0] = 0;
        }

        for (int index = 1; index < 16; index++) {
            entities[index][0] = 0;
        }

        ballTimer = 0;
        lightCount = 0;
        fontIndex = 0;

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
                spriteImages[index] = Image.createImage(stream.toByteArray(), 0, spriteDataLength);
            } else {
                spriteImages[index] = null;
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

    private void updateTimer() {
        // deltaY is a phase counter. A call at 0 advances levelNumber, and the level loads once
        // later calls push it past 5.
        if (deltaY == 0) {
            ++levelNumber;
            ++deltaY;
            if (levelNumber > 100) {
                this.screenState = 11;
                levelNumber = 1;
                GameMenu.C = -1;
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

    private void resetGame() {
        try {
            --gameOverFlag;
            spriteX[0] = 12;
            spriteY[0] = 162;
            entities[0][0] = 0;
            colorFlags[0] = 0;
            colorFlags[1] = 0;
            // With deltaY at 0, the next updateTimer call advances levelNumber before any level
            // loads.
            deltaY = 0;
            this.screenState = 3;
            pauseTimer = 0;
            deathTimer = 0;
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

            readCount = 0;
            lastSpawn = 0;
            return;
        } catch (Exception e) {
        }
    }
}
