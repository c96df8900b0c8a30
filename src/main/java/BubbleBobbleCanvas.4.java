import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BubbleBobbleCanvas extends FullCanvas {
	public static BubbleBobble game;

	private static Graphics graphics;
	private static Image image;
	private static Sound sound;
	private static Random random = new Random();
	private static DeviceControl deviceControl;
	private static int stringCounter;
	private static int rectCounter = 0;
	private static int triangleCounter = 0;
	private static int nameCounter = 0;
	private static int cellColumn;
	private static int cellRow;
	private static int dropTimer = 0;
	private static int wrapFlag = 0;
	private static int frameCount;
	private static int loopIndex;
	private static int columnIndex;
	private static int scratchY;
	private static int deltaX;
	private static int deltaY;
	private static int exitCounter;
	private static int recordCounter;
	private static int readTimer;
	private static int fullCounter;
	private static int score;
	private static int bestScore = 0;
	private static int spawnX;
	private static int spawnY;
	private static int[][] bubbles = new int[8][4];
	private static int elapsedTicks;
	private static int stageTimer;
	private static int itemOffsetX = 0;
	private static int itemOffsetY = 0;
	private static int idleTimer;
	private static int[] intPair = new int[2];
	private static int[] exitColumn = new int[7];
	private static int[] exitRow = new int[7];
	private static int phase = 1;
	private static int lineMode = 1;
	public int inputFlags;
	private static short moveStep;
	private static short bonusCount;
	private static short bubbleTimer;
	private static short[] bonusTable = {500, 1000, 2000, 3000, 4000, 5000, 6000, 6000};
	private static byte difficulty;
	private static short[] spriteX = new short[32];
	private static short[] spriteY = new short[32];
	private static short[][] entities = new short[32][8];
	private static short deathTimer;
	private static short levelNumber;
	private static short[][] bonusPositions = new short[7][2];
	private static short[][] enemyStates = new short[8][5];
	private static short[] cooldowns = new short[4];
	private static short[] playerState = {0, 0, 0, 10, 0};
	private static short[] deathCounts = new short[30];
	private static short[] effectState = new short[2];
	private static byte directionMask;
	private static byte[][] tileMap = new byte[34][32];
	private static byte[][] levelMapMeta = new byte[34][32];
	private static byte ballTimer;
	private static byte[][] dropStates = new byte[7][2];
	private static byte[] bonusState = new byte[2];
	private static byte[] colorFlags = new byte[2];
	private static byte[] collected = new byte[5];
	private static byte[] achievementFlags = new byte[5];
	private static byte fallState;
	private static byte dir;
	private static char charCode;
	private static byte[] controlFlags = new byte[8];
	private static byte[][] dirtyTiles = new byte[15][16];
	// Vertical offsets applied per frame while jumping
	static final byte[] jumpOffsets = {-3, -3, -3, -3, -3, -3, -3, -3, -3, -2, -1, 1, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3};
	private static byte[] doorMask = new byte[13];
	public byte screenState = -2;
	private static byte attackSoundId = 0;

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

		updateTimers();
		updateItems();
		updateShots();
		updateEffects();
		this.updateHazards();
		updateSounds();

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

					deathTimer = -2;

					if ((inputFlags & 4097) != 0) {
						for (loopIndex = 1; loopIndex <= 16; loopIndex++) {
							if (entities[loopIndex][0] != 0) {
								deltaX = spriteX[0] - spriteX[loopIndex];
								deltaY = spriteY[0] - spriteY[loopIndex];

								// To bounce off a bubble, the player must be within 11 pixels of
								// it horizontally and 11 to 13 pixels above it while jump is held.
								if (deltaX < 12 && deltaX > -12 && deltaY < -10 && deltaY > -14) {
									deathTimer = 22;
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
						deathTimer = 0;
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

						deathTimer = -2;

						if ((inputFlags & 4097) != 0) {
							for (loopIndex = 1; loopIndex <= 16; loopIndex++) {
								if (entities[loopIndex][0] != 0) {
									deltaX = spriteX[0] - spriteX[loopIndex];
									deltaY = spriteY[0] - spriteY[loopIndex];

									if (deltaX < 12 && deltaX > -12 && deltaY < -10 && deltaY > -14) {
										deathTimer = 22;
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

				if ((inputFlags & 4097) != 0 && deathTimer <= 0) {
					if (tileMap[cellRow][spriteX[0] / 6] != 0 || tileMap[cellRow][(spriteX[0] + 5) / 6] != 0 || tileMap[cellRow][(spriteX[0] + 11) / 6] != 0) {
						if (entities[0][6] == 0) {
							deathTimer = 20;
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
				// deathTimer starts at 20 for a jump from the floor or 22 for a bounce off a
				// bubble, and drops by 2 each frame. The player rises 3 pixels per frame for 10 or
				// 11 frames (30 or 33 pixels). Both starting values are even; an odd one would
				// never reach zero.
				deathTimer -= 2;

				if (deathTimer == 0) {
					// Restarting at 9 makes the apex use jumpOffsets[9..12] (-2, -1, 1, 2). At 13
					// the state returns to 0 and normal falling takes over.
					deathTimer = 9;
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
				spriteY[0] += jumpOffsets[deathTimer];

				if (spriteY[0] < 0) {
					spriteY[0] = 162;
					wrapFlag = 0;
				}

				deathTimer++;

				if (deathTimer > 12) {
					playerState[0] = 0;
				}

				moveWhileJumping(moveStep);

				break;

			case 3:
				cellRow = (spriteY[0] + 12) / 6;

				if ((inputFlags & 4097) != 0 && deathTimer <= 0) {
					if (tileMap[cellRow][spriteX[0] / 6] != 0 || tileMap[cellRow][(spriteX[0] + 5) / 6] != 0 || tileMap[cellRow][(spriteX[0] + 11) / 6] != 0) {
						if (entities[0][6] == 0) {
							deathTimer = 20;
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

				if (spriteY[0] <= 174 && exitRow[0] >= 0 && exitColumn[0] >= 0) {
					// Pins the player to the exit cell; for example, column 5 gives x 27 and row
					// 10 gives y 54.
					spriteX[0] = (short) ((exitColumn[0] * 6) - 3);
					spriteY[0] = (short) ((exitRow[0] * 6) - 6);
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
					resetEntities();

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
							achievementFlags[0] = 0;
						}

						for (loopIndex = 29; loopIndex >= 0; loopIndex--) {
							deathCounts[loopIndex] = 0;
						}
					}
				}

				break;
		}

		animateEntity(0);
		cellColumn = spriteX[0] / 12;
		cellRow = spriteY[0] / 12;

		// dirtyTiles is indexed [column][row] in 12-pixel cells, unlike tileMap's [row][column] in
		// 6-pixel cells. The player's top-left and bottom-right corners each clear one cell. Each
		// clear is counted in controlFlags[2], which pays 100 per cell when the stage ends.
		if (dirtyTiles[cellColumn][cellRow] != 0) {
			controlFlags[2]++;
			graphics.fillRect(cellColumn * 12, cellRow * 12, 12, 12);
			dirtyTiles[cellColumn][cellRow] = 0;
		}

		cellColumn = (spriteX[0] + 11) / 12;
		cellRow = (spriteY[0] + 11) / 12;

		if (dirtyTiles[cellColumn][cellRow] != 0) {
			controlFlags[2]++;
			graphics.fillRect(cellColumn * 12, cellRow * 12, 12, 12);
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
					if (bubbles[columnIndex][0] == 0) {
						bubbles[columnIndex][0] = 101;
						bubbles[columnIndex][3] = (byte) entities[0][0];
						bubbles[columnIndex][1] = spriteX[0];
						bubbles[columnIndex][2] = spriteY[0];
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
					if ((collected[0] & 1) > 0) {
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

					break;
				}

				if ((spriteX[loopIndex] > 168) || (spriteX[loopIndex] < 0)) {
					entities[loopIndex][0] = 0;

					break;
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
							if (exitColumn[0] < 0) {
								exitColumn[0] = (byte) (spriteX[loopIndex] / 6);
								exitRow[0] = (byte) (spriteY[loopIndex] / 6);

								if (tileMap[exitRow[0]][exitColumn[0]] != 0) {
									if (tileMap[exitRow[0]][exitColumn[0] + 1] == 0) {
										exitColumn[0]++;
									} else {
										if (tileMap[exitRow[0] + 1][exitColumn[0]] == 0) {
											exitRow[0]++;
										} else {
											if (tileMap[exitRow[0] + 1][exitColumn[0] + 1] == 0) {
												exitColumn[0]++;
												exitRow[0]++;
											} else {
												exitColumn[0] = -1;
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
								if (bubbles[columnIndex][0] == 0) {
									bubbles[columnIndex][0] = 96;
									bubbles[columnIndex][3] = (byte) (1 - entities[0][0]);
									bubbles[columnIndex][1] = spriteX[0];
									bubbles[columnIndex][2] = spriteY[0];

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
								this.onLettersCollected();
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
						this.updateEnemyAnimation(loopIndex);
					} else {
						if (entities[loopIndex][0] != 0) {
							if (entities[loopIndex][4] > 0 && dropStates[loopIndex - 17][0] != 10) {
								this.updateEnemyMovement(loopIndex);
							} else {
								if (fallState > 0) {
									for (columnIndex = 17; columnIndex <= 23; columnIndex++) {
										if (entities[columnIndex][5] == 0 && entities[columnIndex][1] != 9) {
											entities[columnIndex][5] |= 1;
										}
									}
								}

								if (dir == 1) {
									if (entities[loopIndex][1] != 9) {
										entities[loopIndex][5] |= 1;
									}
								}

								// While cooldowns[1] runs, enemies use the frozen update instead
								// of their type behaviour.
								if (cooldowns[1] > 0) {
									updateFrozenEnemy(loopIndex);
								} else {
									// Enemy behaviour by type
									if (entities[loopIndex][1] != 0) {
										if (entities[loopIndex][1] == 1) {
											this.updateEnemyType1(loopIndex);
										} else if (entities[loopIndex][1] == 2) {
											this.updateEnemyType2(loopIndex);
										} else if (entities[loopIndex][1] == 3) {
											this.updateEnemyType3(loopIndex);
										} else if (entities[loopIndex][1] == 4) {
											this.updateEnemyType4(loopIndex);
										} else if (entities[loopIndex][1] == 5) {
											this.updateEnemyType5(loopIndex);
										} else if (entities[loopIndex][1] == 6) {
											this.updateEnemyType6(loopIndex);
										} else if (entities[loopIndex][1] == 7) {
											this.updateEnemyType7(loopIndex);
										} else if (entities[loopIndex][1] == 9) {
											this.updateTimeoutEnemy(loopIndex);
										} else {
											this.updateOtherEnemy(loopIndex);
										}
									}
								}
							}
						}
					}
				}

				this.animateEntity(loopIndex);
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
			if (dir > 0) {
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
			if (dir == 0) {
				// With dir at 0, a 200-frame countdown to the end of the stage starts.
				stageTimer = 200;
				this.resetEntities();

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
				spriteX[8] = (short) (24 + itemOffsetX);
				spriteY[8] = (short) (50 + itemOffsetY);
				entities[8][3] = 500;

			}

			if (stageTimer < 100) {
				entities[9][0] = 205;
				spriteX[9] = (short) (36 + itemOffsetX);
				spriteY[9] = (short) (50 + itemOffsetY);
				entities[9][3] = 500;
			}

			if (stageTimer < 90) {
				entities[10][0] = 206;
				spriteX[10] = (short) (48 + itemOffsetX);
				spriteY[10] = (short) (50 + itemOffsetY);
				entities[10][3] = 500;
			}

			if (stageTimer < 80) {
				entities[11][0] = 207;
				spriteX[11] = (short) (60 + itemOffsetX);
				spriteY[11] = (short) (50 + itemOffsetY);
				entities[11][3] = 500;
			}

			if (stageTimer < 70) {
				entities[12][0] = 208;
				spriteX[12] = (short) (72 + itemOffsetX);
				spriteY[12] = (short) (50 + itemOffsetY);
				entities[12][3] = 500;
			}

			if (stageTimer < 60) {
				entities[13][0] = 209;
				spriteX[13] = (short) (84 + itemOffsetX);
				spriteY[13] = (short) (50 + itemOffsetY);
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
}
