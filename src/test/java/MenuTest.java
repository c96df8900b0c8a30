/*
 * Drives the menus through simulated key presses and checks the screen state and GameMenu's static
 * fields. From the title, the left soft key opens the menu in state 100. DOWN and FIRE pick an
 * item, and the right soft key goes back. One test calls GameMenu directly to check how its line
 * arrays grow.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
	@Before
	public void onTitle() throws Exception {
		Phone.title();
	}

	/**
	 * Starts from the title and presses DOWN the given number of times before FIRE, so 1 selects
	 * the second item.
	 */
	private static void openItem(int downs) throws Exception {
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(100, Phone.state());
		for (int i = 0; i < downs; i++) Phone.press(Phone.action(Canvas.DOWN));
		Phone.press(Phone.action(Canvas.FIRE));
	}

	@Test
	public void mainMenuListsSixItemsWrapsAndGoesBackToTheTitle() throws Exception {
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(100, Phone.state());
		assertEquals(6, Phone.menuNum("itemCount"));
		// UP from the first item wraps to the last one, and DOWN from there wraps back to the
		// first.
		Phone.press(Phone.action(Canvas.UP));
		assertEquals(5, Phone.menuNum("cursor"));
		Phone.press(Phone.action(Canvas.DOWN));
		assertEquals(0, Phone.menuNum("cursor"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, Phone.state());
	}

	@Test
	public void eachItemOpensItsScreenAndBackLeadsToTheMenu() throws Exception {
		int[] states = { 101, 102, 103, 104 };
		for (int item = 0; item < states.length; item++) {
			openItem(item + 1);
			assertEquals(states[item], Phone.state());
			Phone.press(Phone.RIGHT_SOFT);
			assertEquals(100, Phone.state());
			// A second right soft press leaves the menu for the title, so the next openItem starts
			// from there as it expects.
			Phone.press(Phone.RIGHT_SOFT);
		}
	}

	@Test
	public void levelSelectWindowsTenLevelsWrapsAndStartsTheChosenLevel() throws Exception {
		Phone.set("maxLevel", (byte) 14);
		Phone.set("levelNumber", (short) 0);
		openItem(1);
		// With maxLevel 14, UP wraps the selection to level 14, and the ten-row window then starts
		// at 5 with its last row selected.
		Phone.press(Phone.action(Canvas.UP));
		Thread.sleep(100);
		assertEquals(14, Phone.num("levelNumber"));
		assertEquals(5, Phone.num("firstVisibleLevel"));
		assertEquals(9, Phone.num("selectedRow"));
		// Two DOWN presses wrap back to the start of the list, and FIRE then starts level 2.
		Phone.press(Phone.action(Canvas.DOWN));
		Phone.press(Phone.action(Canvas.DOWN));
		Thread.sleep(100);
		assertEquals(0, Phone.num("firstVisibleLevel"));
		assertEquals(1, Phone.num("selectedRow"));
		Phone.press(Phone.action(Canvas.FIRE));
		Phone.waitFor(() -> Phone.state() == 2, 3000);
		assertEquals(2, Phone.num("levelNumber"));
	}

	@Test
	public void soundSettingSwitchesAndIsReadBackAfterANewStart() throws Exception {
		openItem(2);
		int before = Phone.num("soundOn");
		// The left soft key switches the setting and 0 switches it back.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(1 - before, Phone.num("soundOn"));
		Phone.press('0');
		assertEquals(before, Phone.num("soundOn"));
		Phone.press(Phone.LEFT_SOFT);
		// The field is put back to the old value before loadGame, so the switched value can only
		// come from what was stored.
		Phone.set("soundOn", (byte) before);
		Phone.set("bestScore", 0);
		Phone.call("loadGame");
		assertEquals(1 - before, Phone.num("soundOn"));
		// Restores the setting the test started with.
		Phone.press('0');
	}

	@Test
	public void instructionPagesTurnForwardAndBackFromTheLastRow() throws Exception {
		openItem(3);
		assertEquals(0, Phone.menuNum("page"));
		while (Phone.menuNum("page") == 0) Phone.press(Phone.LEFT_SOFT);
		assertEquals(1, Phone.menuNum("page"));
		// On row 0 of page 1, scrollUp steps back to the last row of page 0.
		Phone.press(Phone.action(Canvas.UP));
		assertEquals(0, Phone.menuNum("page"));
		assertEquals(Phone.menuNum("lastRow"), Phone.menuNum("row"));
		for (int i = 0; i < 40 && Phone.menuNum("page") < 4; i++) Phone.press(Phone.LEFT_SOFT);
		assertEquals(4, Phone.menuNum("page"));
	}

	@Test
	public void informationShowsTheVersionAndBuildDateFromTheJad() throws Exception {
		openItem(4);
		String[] lines = (String[]) Phone.menu("lines");
		assertTrue(Arrays.asList(lines).contains("vers. 1.0.0"));
		assertTrue(Arrays.asList(lines).toString().matches(".*\\d\\d/\\d\\d/\\d{4}.*"));
	}

	@Test
	public void linesPastTheFirstFiftyContinueBelowTheOthers() throws Exception {
		// Methods are looked up by name alone, which works because none of the ones used here is
		// overloaded.
		Class<?> menu = Phone.game.getClassLoader().loadClass("GameMenu");
		java.util.Map<String, java.lang.reflect.Method> m = new java.util.HashMap<>();
		for (java.lang.reflect.Method method : menu.getDeclaredMethods()) { method.setAccessible(true); m.put(method.getName(), method); }
		synchronized (Phone.canvas) {
			m.get("setArea").invoke(null, javax.microedition.lcdui.Font.getDefaultFont(), 10, 2000);
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			m.get("beginItem").invoke(null, 0, 0, 0, null, 0, 0xFFFFFF, 20);
			// beginItem sets up 50 lines, so the 51st addLine makes addLines grow the arrays.
			// Starting at top 10 with spacing 15, line n sits at 10 + 15n, so rowY[49] is 745 and
			// rowY[50] must be 760.
			for (int i = 0; i < 55; i++) m.get("addLine").invoke(null, Phone.canvas, "riga", 15);
			m.get("endItem").invoke(null);
		}
		short[] rowY = (short[]) Phone.menu("rowY");
		assertEquals(rowY[49] + 15, rowY[50]);
	}

	@Test
	public void titleMusicPlaysOnlyOnTheTitleAndOnlyWithSoundOn() throws Exception {
		// getState is called on the game's current sound object by reflection. The test waits for
		// it to read 0 on the title and 1 once the menu opens.
		Object tune = Phone.get("currentSound");
		java.lang.reflect.Method playing = tune.getClass().getMethod("getState");
		Phone.set("soundOn", (byte) 1);
		Phone.waitFor(() -> playing.invoke(tune).equals(0), 1000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> playing.invoke(tune).equals(1), 1000);
		Phone.press(Phone.RIGHT_SOFT);
		// After going back and pressing 0, the value must still be 1 after 200 ms. The test
		// presses 0 again before it ends.
		Phone.press('0');
		Thread.sleep(200);
		assertEquals(1, playing.invoke(tune));
		Phone.press('0');
	}
}
