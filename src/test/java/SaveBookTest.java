/*
 * Covers the book, saving, continuing and a new game over a save, the tests run in name order on
 * one new game. The book's first enemy line reads "???" until that enemy is defeated. The save is
 * written from the in-game menu, then read back by continue, by the title menu's book and by an
 * unlocked new game. A new game with settings[4] at 0 wipes the save.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The book in the game and from the menu, save, continue, and new game over a save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveBookTest
{
	static GameCanvas c;
	/**
	 * These hold a snapshot taken right after the save in b_, which d_ compares with the continued
	 * game.
	 */
	static int gold, level, hp, row, column;
	static byte[] skills;
	static int[] items;

	@BeforeClass
	public static void boot()
	{
		Host.newGame();
		c = Host.canvas;
	}

	/** Opens the book's enemies from its list and returns the first page's first line, or null. */
	static String firstEnemyLine()
	{
		Host.waitForState(c.stateBook);
		Host.press(Host.FIRE);
		Host.waitForState(c.stateBookPage);
		// A page with no lines gives null, as happens once f_ has wiped the save.
		String line = c.lineCount == 0 ? null : c.wrappedLines[0];
		Host.press(Host.BACK);
		Host.waitForState(c.stateBook);
		// BACK from a page lands on the first category again, where the next FIRE reopens it.
		assertEquals("back on its category", 0, c.engine.cursor);
		return line;
	}

	/** In-game menu row. */
	static void menu(int row)
	{
		Host.press(Host.OK);
		Host.waitFor("the menu", () -> c.engine.overlayLevel == 1);
		for (int i = 0; i < row; i++)
		{
			Host.press(Host.DOWN);
		}
		Host.press(Host.FIRE);
	}

	static void toTitleMenu()
	{
		// Row 2 of the in-game menu returns to the title through the fade.
		menu(2);
		Host.waitForState(c.stateFade);
		Host.toMenu();
	}

	@Test
	public void a_theBookCountsTheDefeatedEnemy()
	{
		Host.press(57);
		assertEquals("???", firstEnemyLine());
		Host.press(57);
		Host.waitForState(c.stateGame);
		// Walking down from the start runs into the enemy, as it does in BattleTest.
		Host.walkIntoTheEnemy(Host.DOWN);
		Host.attackUntilTheEnd();
		// FIRE pages through the victory dialog until it closes.
		while (c.engine.dialogText != null)
		{
			Host.press(Host.FIRE);
		}
		Host.press(57);
		assertEquals(c.engine.enemies[0].name, firstEnemyLine());
		Host.press(Host.BACK);
		Host.waitForState(c.stateGame);
	}

	@Test
	public void b_saveWritesTheGame()
	{
		GameScreen e = c.engine;
		menu(1);
		assertEquals(c.menuLabels[37], e.dialogText);
		// The save already exists when the row is chosen, before FIRE closes its dialog.
		assertTrue(c.hasSave);
		Host.press(Host.FIRE);
		gold = e.gold;
		level = e.allActors[0].level;
		hp = e.allActors[0].realStats[0];
		skills = e.allActors[0].skillIds;
		items = e.items;
		row = e.heroes[0].pixelX;
		column = e.heroes[0].pixelY;
		toTitleMenu();
		assertEquals("the cursor starts on continue", 1, c.selectedIndex);
		assertEquals("continue is not grey", 0, MenuScreensTest.countInRow(c, 8230541, 1));
	}

	@Test
	public void c_theMenusBookShowsTheSavesRecords()
	{
		Host.chooseRow(4);
		String line = firstEnemyLine();
		assertEquals(c.engine.bookEnemies[0].name, line);
		Host.press(Host.BACK);
		Host.waitForState(c.stateMenu);
	}

	@Test
	public void d_continueRestoresTheGame()
	{
		Host.chooseRow(1);
		Host.waitForState(c.stateTransition);
		Host.waitForState(c.stateGame);
		GameScreen e = c.engine;
		assertEquals(gold, e.gold);
		assertEquals(level, e.allActors[0].level);
		assertEquals(hp, e.allActors[0].realStats[0]);
		assertArrayEquals(skills, e.allActors[0].skillIds);
		assertArrayEquals(items, e.items);
		assertEquals(row, e.heroes[0].pixelX);
		assertEquals(column, e.heroes[0].pixelY);
		// The defeated enemy's absence and its book record both come back from the save.
		assertNull("the defeated enemy stays gone", e.enemyRoles[0]);
		assertEquals(1, e.monsterRecords[0]);
	}

	/** New game from the title with settings[4] unlocked: its page shows uiStrings[page], then OK. */
	static void newGameOverTheSave(int unlocked, int page)
	{
		// 6 is the value that level 70 stores in BattleRulesTest; with it the page shows
		// uiStrings[126] and the save stays, while 0 shows uiStrings[1] and wipes the save.
		GameCanvas.settings[4] = (byte) unlocked;
		toTitleMenu();
		Host.chooseRow(0);
		// With a save present, row 0 opens this page before the game starts.
		Host.waitForState(c.stateNewGame);
		assertTrue(c.uiStrings[page].startsWith(c.wrappedLines[0]));
		Host.press(Host.OK);
		Host.waitForState(c.stateGame);
	}

	@Test
	public void e_anUnlockedNewGameReadsTheSave()
	{
		newGameOverTheSave(6, 126);
		assertEquals(level, c.engine.allActors[0].level);
		assertTrue(c.hasSave);
	}

	@Test
	public void f_aNewGameOverTheSaveWipesIt() throws Exception
	{
		newGameOverTheSave(0, 1);
		assertFalse(c.hasSave);
		assertEquals(1, c.engine.allActors[0].level);
		// a start finds the save empty
		c.hasSave = true;
		c.loadSettings();
		assertFalse(c.hasSave);
		toTitleMenu();
		// With no save, continue turns grey again.
		Host.waitFor("continue grey", () -> MenuScreensTest.countInRow(c, 8230541, 1) > 0);
		Host.chooseRow(4);
		assertNull("no records without a save", firstEnemyLine());
	}
}
