/*
 * Takes a new game through its map one test at a time in name order, sharing the booted canvas c
 * and the hero role. After the loading transition it checks the hero's steps against a wall and
 * the map's edge, then talks to the villager. It also opens the status page, the book and the
 * pause page, and ends with the return to the title.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** New game: the loading transition, the map and its walking rules, the villager, the in-game menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMapTest
{
	static GameCanvas c;
	static Role hero;

	@BeforeClass
	public static void boot()
	{
		c = Host.boot();
		Host.toMenu();
	}

	@Test
	public void a_newGameLoadsBehindTheTransition()
	{
		Host.chooseRow(0);
		Host.waitFor("the loading transition", () -> c.state == c.stateTransition && c.transitionPanel != null);
		// Any of the three loading tips may be shown, so the first wrapped line is matched against
		// each of them.
		String tip = c.wrappedLines[0];
		assertTrue(tip, c.loadingTips[0].startsWith(tip) || c.loadingTips[1].startsWith(tip) || c.loadingTips[2].startsWith(tip));
		Host.waitForState(c.stateGame);
		assertNotNull(c.engine.tileset);
		assertEquals(0, c.engine.sceneType);
		assertEquals(2, c.engine.allActors.length);
		hero = c.engine.heroes[0];
		// pixelX counts rows and pixelY counts columns, as Host.walk reads them: UP lowers pixelX.
		assertEquals(10, hero.pixelX);
		assertEquals(7, hero.pixelY);
	}

	@Test
	public void b_stepsEndOnTheNextTileAndWallsAndTheEdgeStopThem()
	{
		assertTrue(Host.walk(Host.RIGHT));
		// One step right ends on column 8 with x = 8*16+8 = 136, and row 10 gives y = 10*16+15 =
		// 175.
		assertEquals(8 * 16 + 8, hero.position.x);
		assertEquals(10 * 16 + 15, hero.position.y);
		assertEquals("standing, facing right", 7, hero.facing);
		while (hero.pixelX > 0)
		{
			assertTrue(Host.walk(Host.UP));
		}
		assertTrue("the map's edge", !Host.walk(Host.UP));
		assertTrue("a wall", !Host.walk(Host.LEFT));
		// The wall leaves the hero on column 8, so neither the column nor x changes.
		assertEquals(8, hero.pixelY);
		assertEquals(8 * 16 + 8, hero.position.x);
	}

	@Test
	public void c_theVillagerTurnsAndSpeaks()
	{
		// Row 7 puts the villager to the hero's left.
		while (hero.pixelX < 7)
		{
			Host.walk(Host.DOWN);
		}
		assertTrue("the villager blocks the way", !Host.walk(Host.LEFT));
		Host.press(Host.FIRE);
		assertEquals(c.engine.npcLine, c.engine.dialogText);
		assertEquals(hero.oppositeFacing(), c.engine.npc.facing);
		// One FIRE per page closes the dialog.
		for (int page = 0; page < c.pageCount; page++)
		{
			Host.press(Host.FIRE);
		}
		assertNull(c.engine.dialogText);
		assertEquals(0, c.engine.overlayLevel);
	}

	@Test
	public void d_theStatusPageShowsTheParty()
	{
		Host.press(Host.OK);
		Host.waitFor("the menu", () -> c.engine.overlayLevel == 1);
		Host.press(Host.FIRE);
		// More than 40000 of the box's 224*280 = 62720 pixels must have the page's colour.
		Host.waitFor("the status page", () -> c.engine.statusPage && Host.count(2327976, 8, 8, 224, 280) > 40000);
		Host.press(Host.BACK);
		Host.press(Host.BACK);
		Host.waitFor("the map", () -> c.engine.overlayLevel == 0);
	}

	@Test
	public void e_key9OpensTheBookAndReturns()
	{
		Host.press(57);
		Host.waitForState(c.stateBook);
		Host.press(57);
		Host.waitForState(c.stateGame);
		Host.press(57);
		Host.waitForState(c.stateBook);
		Host.press(Host.BACK);
		Host.waitForState(c.stateGame);
	}

	@Test
	public void f_pauseReturnsToTheMap()
	{
		// Called directly, as the platform does when the canvas is hidden.
		c.hideNotify();
		Host.waitForState(c.stateResume);
		Host.press(Host.BACK);
		Host.waitForState(c.stateGame);
	}

	@Test
	public void g_returnToTitleFadesToTheSplash()
	{
		Host.press(Host.OK);
		Host.waitFor("the menu", () -> c.engine.overlayLevel == 1);
		Host.press(Host.UP);
		Host.press(Host.FIRE);
		Host.waitForState(c.stateFade);
		Host.toMenu();
		assertNull(c.engine.tileset);
	}
}
