/*
 * Creates the single GameCanvas, stores it statically for other classes, and shows it when the
 * application starts.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
	static GameCanvas gameCanvas;

	public GameMIDlet()
	{
		gameCanvas = new GameCanvas(this);
	}

	public void startApp()
	{
		Display.getDisplay(this).setCurrent(gameCanvas);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
}
