import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** Key 0 skips the walking; a lost battle returns to the title through the fade. */
public class BattleDefeatTest
{
	@Test
	public void aLostBattleReturnsToTheTitle()
	{
		GameScreen e = Host.newGame();
		GameCanvas c = Host.canvas;
		e.allActors[0].prevStats[0] = 1;
		e.allActors[1].prevStats[0] = 0;
		Host.walkIntoTheEnemy();
		assertTrue(e.allActors[1].isDead);
		Host.waitFor("the hero's command", () -> e.battlePhase == GameScreen.PHASE_COMMAND);
		Host.press(48);
		assertTrue("key 0 skips the walking", GameCanvas.isSkipEnabled());
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		Host.waitForState(c.stateFade);
		Host.waitForState(c.stateSplash);
		assertTrue(c.engine != e);
	}
}
