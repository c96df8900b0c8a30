import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose state is all static, so every instance shares it. tileMap is
 * [row][column] with 6-pixel tiles, so a pixel position maps to a tile by dividing by 6.
 */
class BubbleBobbleCanvas extends FullCanvas {
    public static BubbleBobble game;

    private static Image[] images = new Image[33];
    private static DataInputStream input = null;

    private static Graphics graphics;
    private static Image bufferImage;

    private static int loopIndex, columnIndex;

    private static int deltaY;
    private static int pauseTimer;
    private static int frameCounter;
    private static int idleTicks;
    private static int fadeTicks;
    private static int bonusPoints;
    private static int flashTicks = 0;
    private static int scrollTicks;
    private static int phase;

    private static int[] rewards = new int[7];
    private static int[] lastHits = new int[7];

    private static short tickCount;
    private static short[] spriteX = new short[32];
    private static short[] spriteY = new short[32];
    private static short[][] entities = new short[32][8];
    private static short levelNumber;
    private static short[][] enemyStates = new short[8][5];
    private static short[] cooldowns = new short[4];
    /**
     * Index 0 at 10 or more stops pickups and contact checks. A nonzero index 4 lets contact kill
     * an enemy; a nonzero index 3 only shields the player. Index 3 starts at 10.
     */
    private static short[] playerState = {0, 0, 0, 10, 0};
    private static short[] deathCounts = new short[30];
    private static short[] effectState = new short[2];

    private static byte directionMask;

    private static byte[][] tileMap = new byte[34][32];
    private static byte[][] dropStates = new byte[7][2];
    private static byte[] colorFlags = new byte[2];
    private static byte[] collected = new byte[5];
    private static byte[] achievementFlags = new byte[5];

    private static byte dir;
    private static char charCode;
    private static byte[] controlFlags = new byte[8];
    private static byte[][] dirtyTiles = new byte[15][16];

    /**
     * Step table for bouncing sprites, indexed by entities[id][3], which applyGravity caps at 20,
     * so the last entry is never read there. Counts 1 to 8 rise 3 px each and counts 9 and 10 rise
     * 2 and 1, so one bounce climbs 27 px before it falls.
     */
    static final byte[] gravity = {-3, -3, -3, -3, -3, -3, -3, -3, -3, -2, -1, 1, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    private static byte[] doorMask = new byte[13];

    public byte screenState = -2;

    private static byte attackSoundId = 0;
    private static byte missSoundId = 3;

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
                                            graphics.drawImage(images[31], col * 6, row * 6, Graphics.TOP | Graphics.LEFT);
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
                                            graphics.drawImage(images[31], col * 6, row * 6, Graphics.TOP | Graphics.LEFT);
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
                                            graphics.drawImage(images[31], col * 6, row * 6, Graphics.TOP | Graphics.LEFT);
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
                                            graphics.drawImage(images[31], col * 6, row * 6, Graphics.TOP | Graphics.LEFT);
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
                                            graphics.drawImage(images[31], col * 6, row * 6, Graphics.TOP | Graphics.LEFT);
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
                            bonusPoints += scores[enemyStates[loopIndex][3]];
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
            if ((controlFlags[0] & 1) == 0 && dir > 0 && levelNumber != 100 && phase == 20) {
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
        phase = 0;
        return 0;
    }

    private void checkCollision(int id) {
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
                bonusPoints += 100;
            }
        }
    }

    /**
     * Enemy slots are 17 to 23, matching the 7 rows of dropStates.
     */
    private void updateFade() {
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
                updateCaptured(id);
                break;
            case 20:
                spriteX[id] = spriteY[id] = 256;
                break;
            default:
                checkCollision(id);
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
                updateCaptured(id);
                return;
            case 20:
                spriteX[id] = spriteY[id] = 256;
                return;
            default:
                checkCollision(id);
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
                updateCaptured(id);
                return;
            case 20:
                spriteX[id] = spriteY[id] = 256;
                return;
            default:
                checkCollision(id);
                updateFacing(id, 1);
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
}
