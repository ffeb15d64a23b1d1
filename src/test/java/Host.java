import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertTrue;

/**
 * Boots GameMIDlet once per JVM in MicroEmulator's headless device (the parts of
 * org.microemu.app.Headless, kept here so the screen and the URLs handed to platformRequest can be
 * read), then presses keys through the host's display and waits on the game's states.
 */
public final class Host
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;
	static final List<String> requestedUrls = new Vector<String>();
	static final NoUiDisplayComponent display = new NoUiDisplayComponent();
	static GameCanvas canvas;

	static GameCanvas boot()
	{
		if (canvas != null)
		{
			return canvas;
		}
		EmulatorContext context = new EmulatorContext()
		{
			InputMethod inputMethod = new J2SEInputMethod();
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { requestedUrls.add(url); return false; }
		};
		List<String> params = new ArrayList<String>();
		for (String arg : new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"})
		{
			params.add(arg);
		}
		Common emulator = new Common(context);
		emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		// Unsmoothed text, so its pixels have the colours the game draws with.
		((J2SEFontManager) DeviceFactory.getDevice().getFontManager()).setAntialiasing(false);
		emulator.initMIDlet(true);
		waitFor("the canvas is painted", () -> GameMIDlet.gameCanvas != null && GameMIDlet.gameCanvas.isShown() && display.getDisplayImage() != null);
		return canvas = GameMIDlet.gameCanvas;
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	static void waitForState(int state)
	{
		waitFor("state " + state, () -> canvas.state == state);
	}

	/** Presses and releases a key between two frames, so the game sees it once. */
	static void press(int keyCode)
	{
		int frame = GameCanvas.frameCounter;
		DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		access.keyPressed(keyCode);
		access.keyReleased(keyCode);
		waitFor("the key is read", () -> GameCanvas.frameCounter > frame + 2 || !isMidletRunning());
	}

	/** From the logo (silent start) or the splash, on to the main menu with its input open. */
	static void toMenu()
	{
		if (canvas.state == canvas.stateLogo)
		{
			press(OK);
		}
		waitFor("the splash prompt", () -> canvas.state == canvas.stateSplash && canvas.titlePanel != null && !canvas.titlePanel.playing);
		press(FIRE);
		waitFor("the menu", () -> canvas.state == canvas.stateMenu && canvas.stateTimer >= 7);
	}

	/** Boots, starts a new game and waits for the map. */
	static GameScreen newGame()
	{
		boot();
		toMenu();
		chooseRow(0);
		waitForState(canvas.stateGame);
		return canvas.engine;
	}

	/** One step toward direction; true when the hero moved a tile. */
	static boolean walk(int key)
	{
		Role hero = canvas.engine.heroes[0];
		int row = hero.pixelX, column = hero.pixelY;
		press(key);
		waitFor("the step ends", () -> !hero.moving);
		return row != hero.pixelX || column != hero.pixelY;
	}

	/** Walks each way until the hero stops; the last way ends in an enemy. */
	static void walkIntoTheEnemy(int... keys)
	{
		for (int key : keys)
		{
			while (walk(key));
		}
	}

	/** Attacks on every party turn until the battle ends. */
	static void attackUntilTheEnd()
	{
		GameScreen engine = canvas.engine;
		while (engine.battleActive)
		{
			waitFor("a command", () -> engine.battlePhase == GameScreen.PHASE_COMMAND || !engine.battleActive);
			if (engine.battleActive)
			{
				press(FIRE);
				press(FIRE);
			}
		}
	}

	/** Moves the menu cursor down to row and chooses it. */
	static void chooseRow(int row)
	{
		waitForState(canvas.stateMenu);
		while (canvas.selectedIndex != row)
		{
			press(DOWN);
		}
		waitFor("the menu input", () -> canvas.stateTimer >= 7);
		press(FIRE);
	}

	static boolean isMidletRunning()
	{
		return MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet;
	}

	/** The screen as last painted. */
	static BufferedImage screen()
	{
		return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
	}

	/** Counts the pixels of exactly rgb in the rectangle. */
	static int count(int rgb, int x, int y, int width, int height)
	{
		BufferedImage image = screen();
		int n = 0;
		for (int j = y; j < y + height; j++)
		{
			for (int i = x; i < x + width; i++)
			{
				n += (image.getRGB(i, j) & 0xffffff) == rgb ? 1 : 0;
			}
		}
		return n;
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}
}
