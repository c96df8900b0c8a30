/*
 * Checks how the game builds rooms from its packed map resources. Each test reads a room's raw
 * bytes itself, has the game load the same level through reflection, and compares the resulting
 * tile grid, sprite positions and enemy count. Every test starts from the title screen. A level is
 * loaded by setting levelNumber and then calling loadLevel.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

public class LevelsTest {
	@Before
	public void onTitle() throws Exception {
		Phone.title();
	}

	/**
	 * Each map file holds 25 rooms of 777 bytes. For level 30 the file index is 29 / 25 + 1 = 2,
	 * and 4 * 777 = 3108 bytes are skipped.
	 */
	private static byte[] room(int level) throws Exception {
		DataInputStream in = new DataInputStream(Phone.game.getResourceAsStream("map" + ((level - 1) / 25 + 1) + ".dat"));
		byte[] room = new byte[777];
		in.skipBytes((level - 1) % 25 * 777);
		in.readFully(room);
		return room;
	}

	private static void load(int level) throws Exception {
		Phone.set("levelNumber", (short) level);
		Phone.call("loadLevel", level);
	}

	@Test
	public void loadLevelBuildsWallsAndEnemiesFromEachMapFile() throws Exception {
		for (int level : new int[] { 1, 30, 64, 77 }) {
			byte[] room = room(level);
			load(level);
			byte[][] tiles = (byte[][]) Phone.get("tileMap");
			// The first 756 bytes cover 27 rows of 28 cells, which map to tile rows 4 to 30 and
			// columns 1 to 28. A cell whose low three bits are zero must become a nonzero tile.
			for (int row = 4; row < 31; row++)
				for (int column = 1; column < 29; column++)
					assertEquals("level " + level + " row " + row + " column " + column,
							(room[(row - 4) * 28 + column - 1] & 7) == 0, tiles[row][column] != 0);
			assertTrue(tiles[2][0] != 0 && tiles[31][1] == tiles[30][1]);
			short[] x = (short[]) Phone.get("spriteX"), y = (short[]) Phone.get("spriteY");
			short[][] entities = (short[][]) Phone.get("entities");
			int slot = 17;
			// Six 3-byte records follow, each giving x, y and type. Type 0 records are skipped,
			// and each other record fills the next sprite slot from 17 up.
			for (int record = 756; record < 774; record += 3) {
				if (room[record + 2] == 0) continue;
				assertEquals(room[record] & 0xff, x[slot]);
				assertEquals(room[record + 1] & 0xff, y[slot]);
				assertEquals(room[record + 2], entities[slot][1]);
				slot++;
			}
			assertEquals(slot - 17, Phone.num("enemiesLeft"));
			// Every checked room must have at least one enemy.
			assertTrue(slot > 17);
		}
	}

	@Test
	public void everyRoomIsPlayableAndUsesAllEightEnemyTypes() throws Exception {
		// Indexed by type, with slot 0 for empty records.
		boolean[] types = new boolean[9];
		for (int level = 1; level <= 99; level++) {
			byte[] room = room(level);
			load(level);
			byte[][] tiles = (byte[][]) Phone.get("tileMap");
			assertTrue("floor under the start of level " + level, tiles[29][2] != 0 && tiles[29][3] != 0 && tiles[28][2] == 0);
			for (int record = 756; record < 774; record += 3) {
				int type = room[record + 2];
				types[type] = true;
				if (type == 0) continue;
				/**
				 * Dividing the position by 6 gives the cell, which must be open, and so must the
				 * cell below it.
				 */
				int column = (room[record] & 0xff) / 6, row = (room[record + 1] & 0xff) / 6;
				assertTrue("enemy in an open cell, level " + level, tiles[row][column] == 0 && tiles[row + 1][column] == 0);
			}
		}
		for (int type = 1; type <= 8; type++) assertTrue("type " + type, types[type]);
	}

	@Test
	public void levelHundredHoldsTheBossAndALadderToTheLightningItem() throws Exception {
		load(100);
		assertEquals(60, ((short[]) Phone.get("spriteX"))[17]);
		assertEquals(60, ((short[]) Phone.get("spriteY"))[17]);
		assertEquals(1, Phone.num("enemiesLeft"));
		byte[][] tiles = (byte[][]) Phone.get("tileMap");
		assertTrue(tiles[9][6] != 0 && tiles[9][10] != 0 && tiles[8][8] == 0);
	}
}
