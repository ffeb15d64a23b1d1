import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** Back on the logo starts with sound; then the exit pages end the MIDlet on left soft. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundStartTest
{
	static GameCanvas c;

	@BeforeClass
	public static void boot()
	{
		c = Host.boot();
	}

	@Test
	public void a_backStartsWithSound()
	{
		Host.press(Host.BACK);
		assertEquals(c.stateBoot, c.state);
		assertEquals(2, GameCanvas.settings[0]);
		assertEquals(2, GameCanvas.settings[1]);
		// The title track's player is made; the host without a sound line logs the sounds' failure.
		assertNotNull(c.music);
	}

	@Test
	public void b_exitPagesEndOnLeftSoftWithTheChannel()
	{
		Host.waitForState(c.stateSplash);
		Host.toMenu();
		Host.chooseRow(7);
		Host.waitForState(c.stateQuit);
		Host.press(Host.BACK);
		Host.waitFor("the second exit page", () -> c.state == c.stateExit && Host.count(0x604040, 0, 0, 240, 280) == 240 * 280);
		Host.press(Host.OK);
		Host.waitFor("the MIDlet ends", () -> !Host.isMidletRunning());
		assertEquals("http://studio.example", Host.requestedUrls.get(0));
	}
}
