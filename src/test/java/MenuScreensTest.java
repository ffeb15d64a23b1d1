/*
 * Goes through the screens before the game in one boot, the tests run in name order, and each
 * leaves the canvas on the screen the next one expects. The screen checks count pixels of a given
 * colour in a rectangle of the frame last painted.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The screens before the game, one boot in order: logo, silent start, boot animation, splash,
 * main menu, the game channel page, the exit pages and the pause page.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest
{
	static GameCanvas c;

	@BeforeClass
	public static void boot()
	{
		c = Host.boot();
	}

	@Test
	public void a_logoShows()
	{
		assertEquals(c.stateLogo, c.state);
		// 400 is the whole 20*20 square.
		Host.waitFor("logo 0 drawn", () -> Host.count(0x3060c0, 110, 150, 20, 20) == 400);
	}

	@Test
	public void b_okStartsSilentWithTheBootAnimation()
	{
		// OK on the logo starts silently: settings 0 and 1 stay at 0 and music stays null.
		Host.press(Host.OK);
		assertEquals(0, GameCanvas.settings[0]);
		assertEquals(0, GameCanvas.settings[1]);
		assertNull(c.music);
		Host.waitFor("the boot dialog drawn", () -> c.state == c.stateBoot && Host.count(0xc08030, 100, 150, 40, 10) > 0);
	}

	@Test
	public void c_splashHasParticlesAndABlinkingPrompt()
	{
		Host.waitForState(c.stateSplash);
		Host.waitFor("particles", () -> Host.count(0xffe080, 0, 0, 240, 320) > 0);
		Host.waitFor("the prompt", () -> !c.titlePanel.playing && Host.count(11722846, 0, 280, 240, 22) > 0);
		// Finding the second colour as well shows that the prompt blinks.
		Host.waitFor("the prompt's other colour", () -> Host.count(12838372, 0, 280, 240, 22) > 0);
	}

	@Test
	public void d_menuShowsEightLabelsAndTheCursorWraps()
	{
		Host.toMenu();
		Host.waitFor("the labels drawn", () -> countInRow(c, 8230541, 1) > 0);
		assertTrue("row 2 red", countInRow(c, 0xff0000, 2) > 0);
		assertEquals("row 0 not red", 0, countInRow(c, 0xff0000, 0));
		for (int row = 3; row < 8; row++)
		{
			assertTrue("row " + row, countInRow(c, 12838372, row) > 0);
		}
		assertEquals(0, c.selectedIndex);
		// UP from row 0 wraps to row 7, the last of eight rows.
		Host.press(Host.UP);
		assertEquals(7, c.selectedIndex);
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		assertEquals(1, c.selectedIndex);
	}

	/** Counts rgb in the text line of a menu row, laid out as drawMenu does. */
	static int countInRow(GameCanvas c, int rgb, int row)
	{
		// For example, lineHeight 16 gives step 19, so row 0's bottom is 145 + 0 + 17 - 3 = 159,
		// and the strip counted spans y 144 to 159.
		int step = Math.max(c.lineHeight - 1, 19);
		int bottom = 145 + row * step + (c.lineHeight + step) / 2 - 3;
		return Host.count(rgb, 0, bottom - c.lineHeight + 1, 240, c.lineHeight);
	}

	@Test
	public void e_gameChannelPageReturnsOnRightSoft()
	{
		Host.chooseRow(2);
		Host.waitForState(c.stateMoreGames);
		Host.press(Host.BACK);
		Host.waitForState(c.stateMenu);
		assertTrue(Host.requestedUrls.isEmpty());
		assertTrue(Host.isMidletRunning());
	}

	@Test
	public void f_exitPagesReturnOnOk()
	{
		Host.chooseRow(7);
		Host.waitForState(c.stateQuit);
		// The whole 240*140 top area, 33600 pixels, must be that one colour.
		Host.waitFor("the first exit page", () -> Host.count(0x406040, 0, 0, 240, 140) == 240 * 140);
		// OK here goes back to the menu, while ExitPageTest takes BACK on to the second exit page.
		Host.press(Host.OK);
		Host.waitForState(c.stateMenu);
	}

	@Test
	public void g_pauseShowsItsPageAndResumes()
	{
		c.hideNotify();
		Host.waitFor("the pause page", () -> c.state == c.stateResume && Host.count(0x1c3a5a, 0, 0, 240, 100) > 0);
		Host.press(Host.BACK);
		Host.waitForState(c.stateMenu);
	}
}
