import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Main menu row 2 asks to visit the game channel; left soft requests it and ends the MIDlet. */
public class ChannelTest
{
	@Test
	public void leftSoftRequestsTheChannelAndEnds()
	{
		GameCanvas c = Host.boot();
		Host.toMenu();
		Host.chooseRow(2);
		Host.waitFor("the question drawn", () -> c.state == c.stateMoreGames && Host.count(15718475, 0, 140, 240, 45) > 0);
		Host.press(Host.OK);
		Host.waitFor("the MIDlet ends", () -> !Host.isMidletRunning());
		assertEquals("http://studio.example", Host.requestedUrls.get(0));
	}
}
