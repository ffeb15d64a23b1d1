import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Key 0 skips the walking; a party that only attacks loses to the second enemy and returns to the title. */
public class BattleDefeatTest
{
	@Test
	public void aLostBattleReturnsToTheTitle()
	{
		GameScreen e = Host.newGame();
		GameCanvas c = Host.canvas;
		Host.walkIntoTheEnemy(Host.RIGHT, Host.UP);
		assertEquals(e.enemies[1].name, e.battleUnits[0].name);
		Host.waitFor("the hero's command", () -> e.battlePhase == GameScreen.PHASE_COMMAND);
		Host.press(48);
		assertTrue("key 0 skips the walking", GameCanvas.isSkipEnabled());
		Host.attackUntilTheEnd();
		assertTrue(e.allActors[0].isDead && e.allActors[1].isDead);
		Host.waitForState(c.stateFade);
		Host.waitForState(c.stateSplash);
		assertTrue(c.engine != e);
	}
}
