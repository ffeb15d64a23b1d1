import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** Main menu row 7: back on the first exit page, then right soft ends the MIDlet. */
public class ExitPageTest
{
	@Test
	public void backThenRightSoftEnds()
	{
		GameCanvas c = Host.boot();
		Host.toMenu();
		Host.chooseRow(7);
		Host.waitForState(c.stateQuit);
		Host.press(Host.BACK);
		Host.waitForState(c.stateExit);
		Host.press(Host.BACK);
		Host.waitFor("the MIDlet ends", () -> !Host.isMidletRunning());
		assertTrue(Host.requestedUrls.isEmpty());
	}
}
