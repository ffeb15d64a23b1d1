/*
 * Plays one battle from the map to the victory with key presses, the tests run in name order on
 * one game booted once and kept in c and e. Each test starts where the previous one left the
 * battle: the healer's turn, the hero's attack, the enemy's hit, a good, then attacks to the end.
 * commandOf waits for a given party member's command menu, and act steers that menu with DOWN and
 * FIRE presses.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A battle started by walking into the enemy, played with the keys up to the victory. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest
{
	static GameCanvas c;
	static GameScreen e;

	@BeforeClass
	public static void boot()
	{
		e = Host.newGame();
		c = Host.canvas;
	}

	/** Waits for party member k's command menu. */
	static void commandOf(int k)
	{
		// Both checks are needed, since the phase alone would also match the other member's menu.
		Host.waitFor("the command menu of " + k, () -> e.battlePhase == GameScreen.PHASE_COMMAND && e.currentUnit == k);
	}

	/** Chooses command row, list row (skill or good) if any, then the first target. */
	static void act(int row, int listRow)
	{
		for (int i = 0; i < row; i++)
		{
			Host.press(Host.DOWN);
		}
		Host.press(Host.FIRE);
		for (int i = 0; i < listRow; i++)
		{
			Host.press(Host.DOWN);
		}
		// A listRow of -1 means the command opens no list, so act(0, -1) presses FIRE just twice:
		// once for the command, once for the target.
		if (listRow >= 0)
		{
			Host.press(Host.FIRE);
		}
		Host.press(Host.FIRE);
	}

	@Test
	public void a_walkingIntoTheEnemyStartsTheBattle()
	{
		GameCanvas.settings[0] = 2;
		Host.walkIntoTheEnemy(Host.DOWN);
		assertTrue(e.battleActive);
		assertEquals(4, c.currentMusicId);
		// Member 1 comes first in turnOrder, which is why the next test waits for commandOf(1).
		assertEquals("the turns by stat 4", 1, e.turnOrder[0]);
		assertEquals(Fighter.positionTable[0], e.allActors[0].drawX);
		assertEquals(Fighter.positionTable[6 + 1], e.battleUnits[0].drawY);
		Host.waitFor("the HUD", () -> Host.count(15718476, 8, 232, 224, 56) > 0);
	}

	@Test
	public void b_aSkillSpendsMpAndHeals()
	{
		commandOf(1);
		Fighter healer = e.allActors[1];
		// Taking 50 HP off the hero first leaves room for the heal to show.
		e.allActors[0].realStats[0] -= 50;
		int hp = e.allActors[0].realStats[0];
		act(1, 0);
		Host.waitFor("the heal", () -> e.allActors[0].realStats[0] > hp);
		// The healer's MP, realStats[1], drops by the skill's cost of 12, from 70 to 58.
		assertEquals(70 - 12, healer.realStats[1]);
	}

	@Test
	public void c_anAttackRunsToTheTargetAndItsHpFalls()
	{
		commandOf(0);
		Fighter hero = e.allActors[0], enemy = e.battleUnits[0];
		int hp = enemy.realStats[0], homeX = hero.drawX;
		act(0, -1);
		// Moving left of home shows that the run has started; the HP is read only once a rising
		// number is queued on the enemy.
		Host.waitFor("the run", () -> hero.drawX < homeX);
		Host.waitFor("the number rises", () -> enemy.effectCount > 0);
		assertTrue(enemy.realStats[0] < hp);
		Host.waitFor("back home", () -> hero.drawX == homeX && hero.state == Fighter.STATE_STAND);
	}

	@Test
	public void d_theEnemyAttacks()
	{
		// Summing both members' HP catches the hit, whichever member it falls on.
		int hp = e.allActors[0].realStats[0] + e.allActors[1].realStats[0];
		Host.waitFor("its hit", () -> e.allActors[0].realStats[0] + e.allActors[1].realStats[0] < hp);
	}

	@Test
	public void e_aGoodHealsAndItsCountDrops()
	{
		commandOf(1);
		int hp = e.allActors[0].realStats[0] + e.allActors[1].realStats[0];
		act(2, 0);
		Host.waitFor("the heal", () -> e.allActors[0].realStats[0] + e.allActors[1].realStats[0] > hp);
		// The good's count falls to 2 here, and f_ expects the drop to bring it back to 3.
		assertEquals(2, e.items[0]);
	}

	@Test
	public void f_victoryGivesExpGoldTheDropAndLevels()
	{
		Host.attackUntilTheEnd();
		Host.waitFor("the dialog", () -> e.dialogText != null);
		// The dialog opens with the exp line, with 45 inserted, then the gold line, with 30
		// inserted, which is also the gold asserted next.
		assertTrue(e.dialogText, e.dialogText.startsWith(c.insertNumber(c.menuLabels[33], 45) + "\n" + c.insertNumber(c.menuLabels[34], 30)));
		assertEquals(30, e.gold);
		assertEquals("the drop", 3, e.items[0]);
		assertEquals(2, e.allActors[0].level);
		assertEquals("learned at level 2", 3, e.allActors[0].skillIds.length);
		assertNull(e.enemyRoles[0]);
		while (e.dialogText != null)
		{
			Host.press(Host.FIRE);
		}
		Host.waitFor("the map", () -> e.sceneType == 0);
		assertFalse(e.battleActive);
		assertEquals(e.musicId, c.currentMusicId);
	}
}
