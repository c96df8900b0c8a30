import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static. Entity 0 is the player; entities 1..16 can link to an enemy; entities
 * 17..23 are enemies, matched to dropStates rows by entity - 17.
 */
class BubbleBobbleCanvas extends FullCanvas {
    private static Image[] sprites;
    private static int readIndex;
    private static short writeValue;
    private static int score;
    private static int stageNumber;
    private static int fontIndex;
    private static Graphics graphics;
    private static Image image;
    private static DataInputStream inputStream;
    private static int columnIndex;
    private static int scratchY;
    private static int skipCount;
    private static int speedScale;
    private static int lightTimer;
    private static int recordIndex;
    private static int playTimer;
    private static int sleepTimer;
    private static int clipState;
    private static short[] spriteX;
    private static short[] spriteY;
    private static short[][] entities;
    private static short[][] enemyPos;
    private static short[] deathCounts;
    private static byte[][] tileMap;
    private static byte[][] dropStates;
    private static byte[][] bubbleCells;
    private static byte[] collected;
    private static byte[] achievementFlags;
    private static byte clearedCount;
    private static byte[] controlFlags;
    private static byte directionMask;
    private static int[] stopPos;
    private static int[] columnTable;
    private static int[] rowTable;
    static final byte[] gravity;
    private static byte dir;
    public static BubbleBobble game;
    private static RecordStore recordStore;
    private static boolean recordFlag;
    private static int[][] colorTable;
    private static byte attackSoundId;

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
                final short[] state = entities[entity];
                final int headingSlot = 2;
                state[headingSlot] += 4;
                entities[entity][3] = (short)((directionMask & 0x7) + 10);
            }
        }
        else {
            final short[] state = entities[entity];
            final int timerSlot = 3;
            --state[timerSlot];
        }
        // The chaser is also removed once dir reaches 0.
        if (dir == 0) {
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
                // 180. Then it is deactivated, parked at x 256, and lightTimer starts at 60.
                if (spriteY[17] < 0 || spriteX[17] > 180) {
                    entities[17][0] = 0;
                    dropStates[0][0] = 3;
                    spriteX[17] = 256;
                    lightTimer = 60;
                    break;
                }
                break;
            }
            default: {
                if (spriteX[0] + 11 >= spriteX[17] && spriteX[17] + 31 >= spriteX[0] && spriteY[17] + 32 >= spriteY[0] && spriteY[0] + 12 >= spriteY[17]) {
                    this.handleBossContact();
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
     * Deactivates each active enemy in 17..23 whose slot 4 is below 1, taking one from dir for
     * each. Then it clears entities 1..16 and deactivates any enemy they link to.
     */
    private void resetEnemies() {
        // The loops count with the static columnIndex, so nothing called inside them may write it.
        columnIndex = 6;
        while (columnIndex >= 0) {
            if (entities[columnIndex + 17][4] < 1 && entities[columnIndex + 17][0] > 0) {
                entities[columnIndex + 17][0] = 0;
                entities[columnIndex + 17][4] = 0;
                --dir;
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
    private void spawnEnemies() {
        columnIndex = 6;
        while (columnIndex >= 0) {
            if (entities[columnIndex + 17][4] < 1 && entities[columnIndex + 17][0] > 0) {
                entities[columnIndex + 17][0] = 1;
                entities[columnIndex + 17][4] = 1;
                if (spriteX[0] > spriteX[columnIndex]) {
                    entities[columnIndex + 17][2] = 1;
                }
                else {
                    entities[columnIndex + 17][2] = 0;
                }
                --dir;
            }
            --columnIndex;
        }
        columnIndex = 1;
        while (columnIndex <= 16) {
            // values 100..199 link this entity to the enemy it holds
            if (entities[columnIndex][0] >= 100 && entities[columnIndex][0] < 200) {
                spriteX[17 + entities[columnIndex][0] - 100] = spriteX[columnIndex];
                spriteY[17 + entities[columnIndex][0] - 100] = spriteY[columnIndex];
                this.initEnemy(17 + entities[columnIndex][0] - 100);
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
     * is chosen when the player is to the right. Each call takes one from dir.
     */
    private void initEnemy(int entity) {
        entities[entity][0] = 1;
        entities[entity][4] = 1;
        entities[entity][5] = 0;
        if (spriteX[0] > spriteX[entity]) {
            entities[entity][2] = 1;
        }
        else {
            entities[entity][2] = 0;
        }
        --dir;
    }

    /**
     * Sinks 2 pixels per tick while nothing solid is under its feet or slot 6 is positive. On
     * landing it sets slots 1, 2 and 4.
     */
    private void updateBubbleMotion(int entity) {
        entities[entity][5] = 0;
        final int tileSize = 6;
        final int footRow = (spriteY[entity] + 12) / tileSize;
        final int col = spriteX[entity] / tileSize;
        if (tileMap[footRow][col] == 0 && tileMap[(spriteY[entity] + 12) / tileSize][(spriteX[entity] + 5) / tileSize] == 0 && tileMap[(spriteY[entity] + 12) / tileSize][(spriteX[entity] + 11) / tileSize] == 0 || entities[entity][6] > 0) {
            spriteY[entity] += (short)2;
            final short[] state = entities[entity];
            final int counterSlot = 4;
            ++state[counterSlot];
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
    private void updateWalk(int entity) {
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
        final short[] state = entities[entity];
        final int frameSlot = 4;
        ++state[frameSlot];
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
                spriteX[entity] += (short)step;
                if (entities[entity][5] == 1) {
                    spriteX[entity] += (short)step;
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
                spriteX[entity] -= (short)step;
                if (entities[entity][5] == 1) {
                    spriteX[entity] -= (short)step;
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
            spriteY[entity] += (short)2;
            if (spriteY[entity] > 174) {
                spriteY[entity] = 0;
            }
        }
        else if (tileMap[(spriteY[entity] + 11) / tileSize][spriteX[entity] / tileSize] == 0 && tileMap[(spriteY[entity] + 11) / tileSize][(spriteX[entity] + 3) / tileSize] == 0 && tileMap[(spriteY[entity] + 11) / tileSize][(spriteX[entity] + 7) / tileSize] == 0) {
            dropStates[entity - 17][0] = 0;
        }
        else {
            spriteY[entity] += (short)2;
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
        final short[] state = entities[entity];
        final int counterSlot = 4;
        ++state[counterSlot];
        // Keeps the counter within 20..255 instead of letting it grow.
        if (entities[entity][4] > 255) {
            entities[entity][4] = 20;
        }
        // A negative entry in rowTable[0] or columnTable[0] ends the carry, as does passing y 174.
        // Every carried enemy reads the same index 0.
        if (spriteY[entity] > 174 || rowTable[0] < 0 || columnTable[0] < 0) {
            spriteY[entity] = 0;
            entities[entity][4] = 20;
            dropStates[entity - 17][0] = 0;
            --dir;
            score += 100;
            final short[] counts = deathCounts;
            final int slot = 6;
            ++counts[slot];
            // The fifth such exit sets bit 64 of achievementFlags.
            if (deathCounts[6] > 4) {
                achievementFlags[0] |= 64;
            }
        }
        else {
            // Path cells are 6-pixel tiles; column 10, row 20 gives x 57, y 114.
            spriteX[entity] = (short)(columnTable[0] * 6 - 3);
            spriteY[entity] = (short)(rowTable[0] * 6 - 6);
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
        BubbleBobbleCanvas.sprites = new Image[33];
        stopPos = new int[2];
        columnTable = new int[7];
        rowTable = new int[7];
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
        BubbleBobbleCanvas.inputStream = null;
        gravity = new byte[] { -3, -3, -3, -3, -3, -3, -3, -3, -3, -2, -1, 1, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
        BubbleBobbleCanvas.skipCount = 0;
        BubbleBobbleCanvas.recordIndex = 0;
        BubbleBobbleCanvas.stageNumber = 1;
        BubbleBobbleCanvas.speedScale = 1;
        BubbleBobbleCanvas.recordFlag = false;
        BubbleBobbleCanvas.colorTable = new int[8][4];
        BubbleBobbleCanvas.attackSoundId = 0;
    }
}
