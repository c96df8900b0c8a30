/*
 * Plays short scenes of a running game in the emulator and checks the outcome through the game's
 * fields. Each test starts a new game from the title and keeps references to the game's sprite,
 * player and entity arrays. Values written into them therefore reach the game, and the waits see
 * its updates, as long as the game keeps the same array objects. Most scenes first reduce the
 * level to one enemy with oneEnemyAt, then wait, within a time limit, for a field to change.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
	short[] x, y, player;
	short[][] entities;

	@Before
	public void newGame() throws Exception {
		Phone.title();
		Phone.set("score", 5000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.action(Canvas.FIRE));
		Phone.waitFor(() -> Phone.state() == 2, 5000);
		x = (short[]) Phone.get("spriteX");
		y = (short[]) Phone.get("spriteY");
		player = (short[]) Phone.get("playerState");
		entities = (short[][]) Phone.get("entities");
	}

	/** Keeps only the first enemy, standing on the floor at the given x, and shields the player. */
	private void oneEnemyAt(int enemyX) throws Exception {
		// Clearing the first value of slots 18 to 23 leaves slot 17, where loadLevel puts the
		// first enemy, as the only one.
		for (int slot = 18; slot <= 23; slot++) entities[slot][0] = 0;
		Phone.set("enemiesLeft", (byte) 1);
		x[17] = (short) enemyX;
		y[17] = 162;
		player[3] = 1000;
	}

	@Test
	public void newGameStartsLevelOneWithThreeLivesAndNoScore() throws Exception {
		assertEquals(1, Phone.num("levelNumber"));
		assertEquals(3, player[1]);
		// The 5000 set before starting is gone, so starting a new game clears the score.
		assertEquals(0, Phone.num("score"));
	}

	@Test
	public void bubbleCapturesAnEnemyAndPoppingItScores() throws Exception {
		oneEnemyAt(40);
		Phone.set("cooldowns", new short[] { 0, 1000, 0, 0 });
		Phone.press('#');
		// Slot 1 reaching 100 while slot 17 is emptied shows the shot has taken the enemy.
		Phone.waitFor(() -> entities[1][0] == 100, 3000);
		assertEquals(0, entities[17][0]);
		// The shot is moved 6 to the left of the player at the same height, where popping it must
		// add at least 110 to a score that started at 0.
		x[1] = (short) (x[0] - 6);
		y[1] = y[0];
		Phone.waitFor(() -> Phone.num("score") >= 110, 3000);
		assertTrue(entities[17][4] > 0);
	}

	@Test
	public void enemiesPoppedTogetherGetTheChainBonus() throws Exception {
		oneEnemyAt(100);
		entities[18][0] = 0;
		Phone.set("cooldowns", new short[] { 0, 1000, 0, 0 });
		// Both shots get the same fourth value and sit at the same spot, 4 to the left of the
		// player, so they are popped together.
		entities[1][3] = entities[2][3] = 500;
		x[1] = x[2] = (short) (x[0] - 4);
		y[1] = y[2] = y[0];
		entities[2][0] = 101;
		entities[1][0] = 100;
		Phone.waitFor(() -> entities[17][7] == 2 && entities[18][7] == 2, 3000);
		short[] bonus = (short[]) Phone.get("bonusTable");
		// A chain count of 2 on both enemies must look up 2000 in bonusTable.
		assertEquals(2000, bonus[entities[17][7]]);
	}

	@Test
	public void playerAndItemFallingThroughTheFloorWrapToTheTop() throws Exception {
		oneEnemyAt(150);
		// At x 84 the player falls through the floor and must reappear above y 30.
		x[0] = 84;
		Phone.waitFor(() -> y[0] < 30, 3000);
		short[][] items = (short[][]) Phone.get("enemyStates");
		// The third value of the new entry, 162, the same as the floor y used for enemies, must
		// also drop below 30.
		items[0] = new short[] { 2, 84, 162, 2, 300 };
		Phone.waitFor(() -> items[0][2] < 30, 3000);
	}

	@Test
	public void bouncingShotTurnsAtTheWallBesideIt() throws Exception {
		oneEnemyAt(12);
		byte[][] shots = (byte[][]) Phone.get("bubbleCells");
		short[][] at = (short[][]) Phone.get("enemyPos");
		// Entry 0 of enemyPos starts at x 120 while shot 0's second value is 0. The test waits for
		// that value to become 3 and requires x to stay under 180.
		at[0][0] = 120;
		at[0][1] = 100;
		shots[0] = new byte[] { 2, 0, 0, 0 };
		Phone.waitFor(() -> shots[0][1] == 3, 2000);
		assertTrue(at[0][0] < 180);
	}

	@Test
	public void hurryUpWarnsThenSendsTheChaser() throws Exception {
		oneEnemyAt(150);
		short[] limits = (short[]) Phone.get("levelTimeLimits");
		// Passing the first time limit must set bit 0 of fallState and start dropTimer. Then, 200
		// ticks later, slot 23, emptied by oneEnemyAt, must be filled with the values 1 and 9.
		Phone.set("elapsedTicks", limits[0] + 1);
		Phone.waitFor(() -> (Phone.num("fallState") & 1) == 1, 2000);
		assertTrue(Phone.num("dropTimer") > 0);
		Phone.set("elapsedTicks", limits[0] + 201);
		Phone.waitFor(() -> entities[23][0] == 1 && entities[23][1] == 9, 2000);
	}

	@Test
	public void sixthLetterEndsTheStageAndAddsALife() throws Exception {
		oneEnemyAt(150);
		// The first flag byte is preset to 0x1F, its low five bits, and the item in slot 8 is
		// placed beside the player.
		Phone.set("colorFlags", new byte[] { 0x1F, 0 });
		entities[8][3] = 500;
		x[8] = (short) (x[0] - 6);
		y[8] = y[0];
		entities[8][0] = 209;
		// The stage must end with bit 0x40 set in controlFlags and the enemy removed. Lives must
		// then rise from 3 to 4, and play must go on at level 2.
		Phone.waitFor(() -> (Phone.num("stageTimer") > 0 && (((byte[]) Phone.get("controlFlags"))[0] & 0x40) != 0), 3000);
		assertEquals(0, entities[17][0]);
		Phone.waitFor(() -> player[1] == 4, 6000);
		Phone.waitFor(() -> Phone.num("levelNumber") == 2 && Phone.state() == 2, 8000);
	}

	@Test
	public void clearedLevelLeadsToTheNextOne() throws Exception {
		// With no enemies left, the game must pass through state 3 before playing level 2.
		for (int slot = 17; slot <= 23; slot++) entities[slot][0] = 0;
		Phone.set("enemiesLeft", (byte) 0);
		Phone.waitFor(() -> Phone.state() == 3, 10000);
		Phone.waitFor(() -> Phone.state() == 2, 3000);
		assertEquals(2, Phone.num("levelNumber"));
		assertTrue(Phone.num("maxLevel") >= 1);
	}

	@Test
	public void losingTheLastLifeEndsTheGameAndKeepsTheBestScore() throws Exception {
		oneEnemyAt(12);
		// With lives and shield both at 0, the game must reach state 5 and then return to the
		// title.
		player[1] = 0;
		player[3] = 0;
		Phone.set("score", 777);
		Phone.set("bestScore", 10);
		Phone.waitFor(() -> Phone.state() == 5, 5000);
		Phone.waitFor(() -> Phone.state() == 1, 5000);
		// bestScore is zeroed before loadGame, so reading 777 shows the score was stored when the
		// game ended above the old best of 10.
		Phone.set("bestScore", 0);
		Phone.call("loadGame");
		assertEquals(777, Phone.num("bestScore"));
	}

	@Test
	public void pauseOpensTheMenuWithContinueWhichResumesTheSameGame() throws Exception {
		Phone.set("score", 120);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(100, Phone.state());
		// The pause menu has seven items, one more than from the title. FIRE on the first item
		// resumes the same game with its score and level kept.
		assertEquals(7, Phone.menuNum("itemCount"));
		Phone.press(Phone.action(Canvas.FIRE));
		assertEquals(2, Phone.state());
		assertEquals(120, Phone.num("score"));
		assertEquals(1, Phone.num("levelNumber"));
	}

	@Test
	public void hiddenDuringPlayComesBackPausedInTheMenu() throws Exception {
		// Phone.key calls the Notify methods without arguments, so the 0 is ignored.
		Phone.key("hideNotify", 0);
		assertTrue((Boolean) Phone.get("gamePaused"));
		Phone.key("showNotify", 0);
		assertEquals(100, Phone.state());
		assertEquals(7, Phone.menuNum("itemCount"));
	}

	@Test
	public void pauseAppFreezesPlayAndStartAppResumesIt() throws Exception {
		// pauseApp freezes play in state 4, and startApp goes straight back to state 2.
		Phone.midlet.getClass().getMethod("pauseApp").invoke(Phone.midlet);
		assertEquals(4, Phone.state());
		Phone.midlet.getClass().getMethod("startApp").invoke(Phone.midlet);
		assertEquals(2, Phone.state());
	}

	@Test
	public void bossTakesFifteenHitsLeavesAndTheEndingRepeatsUntilExit() throws Exception {
		// Setting state 3 at level 99 with deltaY 0 makes the game move on to level 100.
		Phone.set("levelNumber", (short) 99);
		Phone.set("deltaY", 0);
		Phone.set("screenState", (byte) 3);
		Phone.waitFor(() -> Phone.state() == 2 && Phone.num("levelNumber") == 100, 3000);
		player[3] = 1000;
		// The shielded player is placed at 48, 40, where picking up the item must set bit 0 of
		// collected.
		x[0] = 48;
		y[0] = 40;
		Phone.waitFor(() -> (((byte[]) Phone.get("collected"))[0] & 1) == 1, 2000);
		int[][] shots = (int[][]) Phone.get("effectTable");
		for (int hit = 1; hit <= 15; hit++) {
			// Each hit puts a new effect 20 to the right of and below the boss's position, then
			// waits for clearedCount to rise. For the fifteenth hit, sleepTimer reaching 69 is
			// also accepted.
			shots[0] = new int[] { 96, x[17] + 20, y[17] + 20, 0 };
			final int hits = hit;
			Phone.waitFor(() -> Phone.num("clearedCount") == hits || hits == 15 && Phone.num("sleepTimer") == 69, 2000);
		}
		assertEquals(1, ((byte[][]) Phone.get("dropStates"))[0][0]);
		// Moving the player onto the boss must lead to state 11 and then to page 1 of the ending,
		// and the right soft key returns to the title.
		x[0] = x[17];
		y[0] = y[17];
		Phone.waitFor(() -> Phone.state() == 11, 8000);
		Phone.waitFor(() -> Phone.menuNum("page") == 1, 8000);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, Phone.state());
	}
}
