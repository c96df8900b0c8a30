import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class BubbleBobbleCanvas extends FullCanvas {

    private static RecordStore recordStore;

    private static boolean recordPending = false;

    public static BubbleBobble game;

    private static Graphics graphicsBuffer;
    private static Image scratchImage;

    private static Sound sound;

    private static Random random = new Random();
    private static DeviceControl deviceControl;
    private static String statusText;
    private static int frameCount;
    private static int tickCount;
    private static int animFrame = 0;
    private static int animTimer = 0;
    private static int bonusTimer = 0;
    private static int extendCount = 0;
    private static int startDelay = 6;
    private static int pauseTimer = 0;
    private static int keyState;
    private static int stageTimer = 0;
    private static int splashTimer = 0;
    private static int softKeyChoice = 0;
    private static int randomValue;
    // shared loop counters
    private static int i;
    private static int j;
    private static int drawMode;
    private static int exitTimer;
    private static int soundIndex;
    private static int score;
    private static int bestScore = 0;
    private static int[][] effectTable = new int[8][4];
    private static int freezeTimer;
    private static int[] ballX = new int[7];
    private static int[] ballY = new int[7];
    public int inputFlags;
    private static short stageCounter;
    private static short frameDelay;
    private static short[] pointValues = {500, 1000, 2000, 3000, 4000, 5000, 6000, 6000};
    private static byte playerLives;
    private static byte difficulty;
    private static short[] spriteX = new short[32];
    private static short[] spriteY = new short[32];
    private static short[][] entities = new short[32][8];
    private static short levelNumber;
    private static short savedLevel;
    private static short[][] enemyPos = new short[8][4];
    private static short[][] bonusPositions = new short[7][2];
    private static short[] playerState = {0, 0, 0, 10, 0};
    private static short[] deathCounts = new short[30];
    private static short[] effectState = new short[2];
    private static byte directionMask;
    private static byte[][] tileMap = new byte[34][32];
    private static byte ballTimer;
    private static byte direction;
    private static byte[][] dropStates = new byte[7][2];
    private static byte[][] bubbleCells = new byte[8][4];
    private static byte[] bonusState = new byte[2];
    private static byte[] colorFlags = new byte[2];
    private static byte[] achievementFlags = new byte[5];
    private static byte clearedCount;
    private static byte soundOn = 1;
    private static byte maxLevel = 0;
    private static byte[] controlFlags = new byte[8];
    private static boolean gamePaused = false;
    static final byte[] spawnKinds = {4, 5, 6, 7, 8, 9, 6, 4, 8, 5, 9, 7, 5, 4, 6, 8};
    // 16-step direction table, values scaled by 16
    static final byte[] sineTable = {48, 44, 33, 18, 0, -18, -33, -44, -48, -44, -33, -18, 0, 18, 33, 44};
    public byte screenState = -2;

    /**
     * Each slot with a non-zero type moves 4 pixels per frame, or a table step for type 5. Leaving
     * the playfield clears the type, which frees the slot.
     */
    private void updateBubbles() {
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
                            if (tileMap[(enemyPos[i][0] / 6)][(enemyPos[i][1] / 6)] != 0) {
                                bubbleCells[i][1] = 3;
                            }

                            break;
                        case 1:
                            enemyPos[i][0] -= 4;
                            if (enemyPos[i][0] < 6) {
                                bubbleCells[i][1] = 2;
                            }
                            if (tileMap[(enemyPos[i][0] / 6)][(enemyPos[i][1] / 6)] != 0) {
                                bubbleCells[i][1] = 2;
                            }

                            break;
                        case 2:
                            enemyPos[i][0] += 4;
                            if (enemyPos[i][0] > 192) {
                                bubbleCells[i][0] = 0;
                            }
                            if (tileMap[(enemyPos[i][0] / 6)][(enemyPos[i][1] / 6)] != 0) {
                                bubbleCells[i][0] = 0;
                            }

                            break;
                        case 3:
                            enemyPos[i][0] -= 4;
                            if (enemyPos[i][0] < 6) {
                                bubbleCells[i][0] = 0;
                            }
                            if (tileMap[(enemyPos[i][0] / 6)][(enemyPos[i][1] / 6)] != 0) {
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
                playSound();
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

    private void moveSprite(short speed) {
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
                            collectItem((int) (j + 17));
                            playEffect(attackSoundId);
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
                                collectItem((int) (j + 17));
                                playEffect(attackSoundId);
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
        // A positive freezeTimer, or level 100, suppresses all spawning here.
        if (freezeTimer <= 0) {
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

    private static byte attackSoundId = 0;
    private static byte bubbleSoundId = 1;
    private static byte jumpSoundId = 2;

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
                playEffect(jumpSoundId);
            }
        } else if (keyCode == 49) {
            inputFlags |= 4096;
            if (screenState == 2) {
                playEffect(jumpSoundId);
            }
        } else if (keyCode == 53) {
            inputFlags |= 16385;
            if (screenState == 2) {
                playEffect(jumpSoundId);
            }
        } else if (keyCode == 50) {
            inputFlags |= 8192;
        } else if (keyCode == 35) {
            inputFlags |= 65536;
            if (screenState == 2) {
                playEffect(bubbleSoundId);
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
                        saveRecord(false);
                    }
                } else if (screenState == 104) {
                    GameMenu.scrollUp();
                } else {
                    inputFlags |= 4096;
                }
            }

            if (screenState == 2) {
                playEffect(jumpSoundId);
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
                        saveRecord(true);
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
                playEffect(bubbleSoundId);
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
                leaveMenu();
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
                    saveRecord(true);
                }
            } else if (screenState == 2) {
                if (8 == gameAction) {
                    inputFlags |= 65536;
                    playEffect(bubbleSoundId);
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
                    recordPending = true;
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
                        showStatistics();
                        break;
                    case 5:
                        showBestScores();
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
        if (drawMode == 1) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 120, 120);
            splashTimer = 0;
        } else if (drawMode == 0) {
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

    private static Image titleImage;
    private static Image footerImage;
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
            drawButtons(graphics, "Menu", "Esci");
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
}
