import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules a battle rests on, run through GameScreen.hit and Fighter on the fighters of a new
 * game while the hero stands on the map.
 */
public class BattleRulesTest
{
	static GameCanvas c;
	static GameScreen e;

	@BeforeClass
	public static void boot()
	{
		e = Host.newGame();
		c = Host.canvas;
	}

	/** GameScreen.hit with command 0 (attack or skill actionSkill) or 2 (good actionSkill). */
	static void hit(Fighter actor, Fighter aim, int command, int actionSkill)
	{
		e.command = command;
		e.actionSkill = actionSkill;
		e.hit(actor, aim);
	}

	/** Runs the rising numbers out, as the battle's paints and updates do. */
	static void settle(Fighter f)
	{
		f.effectQueue[f.effectCount - 1] = 0;
		f.updateEffects();
	}

	@Test
	public void damageIsAttackLessDefenceAtLeastOne()
	{
		Fighter hero = e.allActors[0].copy(), enemy = e.enemies[0].copy();
		hero.baseStats[6] = 0;
		int hp = enemy.realStats[0];
		hit(hero, enemy, 0, -1);
		int damage = hero.getAttack() - enemy.getDefense();
		assertTrue(Math.abs(hp - enemy.realStats[0] - damage) <= damage / 20 + 1);
		// A copy may stand a level higher: full HP again, so the fireball is not cut off at 0.
		enemy.resetStats();
		hp = enemy.realStats[0];
		hit(hero, enemy, 0, 0);
		damage = hero.getAttack() * 150 / 100 - enemy.getDefense();
		assertTrue("the fireball's 150 percent", Math.abs(hp - enemy.realStats[0] - damage) <= damage / 20 + 1);
		hp = hero.realStats[0];
		enemy.baseStats[2] = 0;
		hit(enemy, hero, 0, -1);
		assertEquals(hp - 1, hero.realStats[0]);
	}

	@Test
	public void onlyABlindedAttackerCanMiss()
	{
		Fighter hero = e.allActors[0].copy(), enemy = e.enemies[0].copy();
		enemy.baseStats[4] = 0;
		hero.baseStats[5] = 10000;
		assertFalse(enemy.canEvade(hero));
		hero.buffValues[2] = 1;
		int hp = enemy.realStats[0];
		hit(hero, enemy, 0, -1);
		assertEquals(hp, enemy.realStats[0]);
	}

	@Test
	public void aSkillsStatusHoldsForItsTurns()
	{
		Fighter hero = e.allActors[0].copy(), enemy = e.enemies[0].copy();
		hit(hero, enemy, 0, 1);
		settle(enemy);
		assertEquals(1, enemy.buffValues[2]);
		assertEquals(3, enemy.buffTurns[2]);
		enemy.tickBuffs();
		enemy.tickBuffs();
		assertEquals(1, enemy.buffValues[2]);
		enemy.tickBuffs();
		assertEquals(0, enemy.buffValues[2]);
	}

	@Test
	public void aBuffRaisesAttackForThreeTurnsAndAGoodHeals()
	{
		Fighter healer = e.allActors[1].copy(), hero = e.allActors[0].copy();
		int attack = hero.getAttack();
		hit(healer, hero, 0, 3);
		assertEquals(attack + hero.baseStats[3] * 25 / 100, hero.getAttack());
		for (int i = 0; i < 3; i++)
		{
			hero.tickBuffs();
		}
		assertEquals(attack, hero.getAttack());
		hero.changeStat(0, -80);
		int hp = hero.realStats[0];
		hit(healer, hero, 2, 0);
		assertEquals(hp + 50, hero.realStats[0]);
	}

	@Test
	public void levelsComeWithExpAndLearnSkills()
	{
		// A copy takes the party's level or one more: start it over at level 1.
		Fighter hero = e.allActors[0].copy();
		hero.level = 1;
		hero.skillIds = new byte[] {0};
		int hp = hero.baseStats[0];
		assertFalse(hero.gainExp(42));
		assertTrue(hero.gainExp(1));
		assertEquals(2, hero.level);
		assertEquals(hp + 20, hero.baseStats[0]);
		assertEquals(3, hero.skillIds.length);
		assertEquals(0, GameCanvas.settings[4]);
		hero.levelUpTo(70);
		assertEquals("level 70 unlocks the inherited new game", 6, GameCanvas.settings[4]);
	}
}
