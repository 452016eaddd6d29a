import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once, shows it and runs its loop on a thread of its own.
 */
public final class GMIDlet extends MIDlet
{
	public static MIDlet midlet = null;
	public static GMIDlet instance = null;
	public static Display display = null;

	private MainCanvas canvas = null;

	public GMIDlet()
	{
		instance = this;
		midlet = this;
	}

	/**
	 * The first start makes the canvas and starts its thread; a later start only shows it again.
	 */
	protected void startApp()
	{
		display = Display.getDisplay(this);
		if (null == this.canvas)
		{
			this.canvas = new MainCanvas();
			display.setCurrent(this.canvas);
			new Thread(this.canvas).start();
		}
		else
		{
			display.setCurrent(this.canvas);
		}
	}

	/** The phone pauses the MIDlet (MicroEmulator: the window is minimised): the game is hidden. */
	protected void pauseApp()
	{
		if (null != this.canvas)
			this.canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public static void exitApp()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
