/*
 * Drives the settings, help and about screens from the main menu with the arrow keys, the tests
 * run in name order on one booted canvas. Settings are checked again after they are saved to the
 * record store and read back. The help and about tests check the list box's cursor and its
 * scrolling.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The settings, help and about screens, steered through GameScreen's list box. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ListScreensTest
{
	static GameCanvas c;

	@BeforeClass
	public static void boot()
	{
		c = Host.boot();
		Host.toMenu();
	}

	@Test
	public void a_settingsChangeAndAreKeptInRecord7() throws Exception
	{
		Host.chooseRow(3);
		Host.waitFor("the options drawn", () -> c.state == c.stateSettings && Host.count(12968836, 32, 68, 140, 30) > 0);
		Host.press(Host.UP);
		// UP from option 0 wraps to 3, so the screen has four options.
		assertEquals("the cursor wraps to the last option", 3, c.engine.cursor);
		assertTrue(c.uiStrings[114].startsWith(c.wrappedLines[0]));
		Host.press(Host.DOWN);
		assertEquals(0, c.engine.cursor);
		Host.press(Host.RIGHT);
		Host.press(Host.RIGHT);
		assertEquals(2, GameCanvas.settings[0]);
		assertNotNull("music started at the new volume", c.music);
		// Two DOWN presses from option 0 reach option 2, and LEFT lowers that option to 0.
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		Host.press(Host.LEFT);
		assertEquals(0, GameCanvas.settings[2]);
		Host.press(Host.OK);
		Host.waitForState(c.stateMenu);
		byte[] saved = {2, 0, 0, 0, 0};
		assertArrayEquals(saved, GameCanvas.settings);
		// A start reads them back from the record store.
		GameCanvas.settings = new byte[] {0, 0, 1, 0, 0};
		// The overwrite differs from the saved bytes at 0 and 2, so the match shows that
		// loadSettings read them back.
		c.loadSettings();
		assertArrayEquals(saved, GameCanvas.settings);
	}

	@Test
	public void b_helpSwitchesTopicsAndScrollsWithinTheText()
	{
		Host.chooseRow(5);
		Host.waitFor("the topic's name", () -> c.state == c.stateHelp && Host.count(15718476, 40, 56, 160, 18) > 0);
		assertEquals(10, c.stringTable.length);
		assertTrue(c.stringTable[0].startsWith(c.wrappedLines[0]));
		assertTrue("the first topic is longer than the box", c.engine.totalRows > c.engine.visibleRows);
		// UP at the top leaves the scroll at 0 and does not change the topic.
		Host.press(Host.UP);
		assertEquals(0, c.engine.scrollRow);
		// This loop presses DOWN once more than the last scroll row: totalRows 12 and visibleRows
		// 8 give five presses, while scrollRow stops at 4.
		for (int i = 0; i <= c.engine.totalRows - c.engine.visibleRows; i++)
		{
			Host.press(Host.DOWN);
		}
		assertEquals("stops at the end", c.engine.totalRows - c.engine.visibleRows, c.engine.scrollRow);
		// LEFT from topic 0 wraps to the last topic and shows its text from the top.
		Host.press(Host.LEFT);
		assertEquals("wraps to the last topic", 9, c.engine.cursorSlot);
		assertTrue(c.stringTable[9].startsWith(c.wrappedLines[0]));
		assertEquals(0, c.engine.scrollRow);
		Host.press(Host.BACK);
		Host.waitForState(c.stateMenu);
	}

	@Test
	public void c_aboutShowsItsTextAndScrolls()
	{
		Host.chooseRow(6);
		Host.waitForState(c.stateAbout);
		assertTrue(c.stringTable[0].startsWith(c.wrappedLines[0]));
		assertTrue(c.engine.totalRows > c.engine.visibleRows);
		Host.press(Host.DOWN);
		assertEquals(1, c.engine.scrollRow);
		Host.press(Host.BACK);
		Host.waitForState(c.stateMenu);
	}
}
