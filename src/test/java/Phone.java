import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * Starts the MIDlet headless in MicroEmulator in this JVM (one start a test class: surefire gives
 * each class a JVM of its own) and drives MainCanvas.instance as a player does.
 */
public final class Phone
{
	public static final int FRAME = 120;
	/** Everything the phone printed, platformRequest URLs included. */
	public static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	public static void start() throws Exception
	{
		start(false);
	}

	/** With hideOnLogo the phone hides the MIDlet during the logo, before the menus are made. */
	public static void start(boolean hideOnLogo) throws Exception
	{
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream()
		{
			public void write(int b)
			{
				log.write(b);
				out.write(b);
			}
		}, true));
		String jad = Phone.class.getResource("/game.jad").getFile();
		final String[] args = {"--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, "GMIDlet"};
		Thread t = new Thread()
		{
			public void run()
			{
				org.microemu.app.Headless.main(args);
			}
		};
		t.setDaemon(true);
		t.start();
		if (hideOnLogo)
		{
			waitFor(40000, new Check()
			{
				public boolean ok() throws Exception
				{
					return MainCanvas.instance != null && ((Integer)get(MainCanvas.instance, "state")).intValue() == 1;
				}
			});
			GMIDlet.instance.pauseApp();
		}
		waitFor(40000, new Check()
		{
			public boolean ok() throws Exception
			{
				return MainCanvas.instance != null && screen() != null && ((Integer)get(MainCanvas.instance, "state")).intValue() == 4;
			}
		});
		frames(3);
	}

	/** Starts the phone and answers the first questions: language 1, music yes; ends on the main menu. */
	public static void startToMainMenu() throws Exception
	{
		start();
		press(Canvas.FIRE);
		press(Canvas.FIRE);
		waitScreen(3);
	}

	public interface Check
	{
		boolean ok() throws Exception;
	}

	public static void waitFor(long ms, Check c) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!c.ok())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	public static void waitScreen(final int state) throws Exception
	{
		waitFor(3000, new Check()
		{
			public boolean ok()
			{
				return screen().screenState == state && !screen().plainBackground;
			}
		});
	}

	public static void frames(int n) throws InterruptedException
	{
		Thread.sleep(n * FRAME + 20);
	}

	public static MenuScreen screen()
	{
		try
		{
			return (MenuScreen)get(null, MainCanvas.class, "menuScreen");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static Object get(Object o, String name) throws Exception
	{
		return get(o, o.getClass(), name);
	}

	public static Object get(Object o, Class c, String name) throws Exception
	{
		for (; c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static Object call(Object o, String name) throws Exception
	{
		Method m = o.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(o);
	}

	/** A game action (Canvas.UP, FIRE, ...) pressed for one frame. */
	public static void press(int gameAction) throws Exception
	{
		key(MainCanvas.instance.getKeyCode(gameAction));
	}

	/** A key code (-6 left soft, -7 right soft, '5', ...) held until the game loop has seen it. */
	public static void key(int code) throws Exception
	{
		MainCanvas.instance.keyPressed(code);
		nextFrames(2);
		MainCanvas.instance.keyReleased(code);
		nextFrames(1);
	}

	/** Waits until the game loop has ended n more frames, however slow the machine. */
	public static void nextFrames(int n) throws Exception
	{
		final int end = MainCanvas.frameCount + n;
		waitFor(5000, new Check()
		{
			public boolean ok()
			{
				return MainCanvas.frameCount >= end;
			}
		});
	}

	public static void tap(int x, int y) throws Exception
	{
		MainCanvas.instance.pointerPressed(x, y);
		nextFrames(1);
		MainCanvas.instance.pointerReleased(x, y);
		nextFrames(2);
	}

	/** Taps the middle of the touch row that the last frame registered as item i. */
	public static void tapItem(int i) throws Exception
	{
		Vector menus = (Vector)get(MainCanvas.instance, MenuCanvas.class, "menus");
		int[] r = (int[])((Vector)menus.elementAt(0)).elementAt(i);
		tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
	}

	/** From the main menu: the cheats on, then play, the hint question's row hintsRow, the game menu. */
	public static void toGameMenu(int aboutRow, int hintsRow) throws Exception
	{
		cheatsOn(aboutRow);
		while (screen().menuCursor != 0)
			press(Canvas.DOWN);
		press(Canvas.FIRE);
		waitScreen(26);
		for (int i = 0; i < hintsRow; i++)
			press(Canvas.DOWN);
		press(Canvas.FIRE);
		waitScreen(4);
	}

	public static void waitPhase(final int phase) throws Exception
	{
		waitFor(15000, new Check()
		{
			public boolean ok()
			{
				return MenuState.phase == phase;
			}
		});
	}

	/** Past MenuState's messages that wait for a key (and the loading between them), into play. */
	public static void playOn() throws Exception
	{
		for (int i = 0; i < 4 && MenuState.phase != 0; i++)
		{
			waitFor(3000, new Check()
			{
				public boolean ok()
				{
					return MenuState.phase == 2 || MenuState.phase == 0;
				}
			});
			if (MenuState.phase == 2)
				press(Canvas.FIRE);
		}
		waitPhase(0);
	}

	/** In a campaign or battle: the in-game menu, quit game, yes; ends on the game menu. */
	public static void quitGame() throws Exception
	{
		key(-6);
		((MenuState)get(null, MainCanvas.class, "menuState")).itemIndex = 4;
		press(Canvas.FIRE);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		waitScreen(4);
	}

	/** Presses on touch row i, drags dx to the side and lets go. */
	public static void dragItem(int i, int dx) throws Exception
	{
		Vector menus = (Vector)get(MainCanvas.instance, MenuCanvas.class, "menus");
		int[] r = (int[])((Vector)menus.elementAt(0)).elementAt(i);
		int x = r[0] + r[2] / 2;
		int y = r[1] + r[3] / 2;
		MainCanvas.instance.pointerPressed(x, y);
		MainCanvas.instance.pointerDragged(x + dx, y);
		MainCanvas.instance.pointerReleased(x + dx, y);
		frames(2);
	}

	/** Turns the corner cheats on: the top-left corner of the help/about screen, main menu row aboutRow. */
	public static void cheatsOn(int aboutRow) throws Exception
	{
		waitScreen(3);
		while (screen().menuCursor != aboutRow)
			press(Canvas.DOWN);
		press(Canvas.FIRE);
		waitScreen(7);
		tap(2, 2);
		key(-7);
		waitScreen(3);
	}

	/** The saved record: language, install time, two ids, music, sound, volume, difficulty, hints. */
	public static DataInputStream saved(String store) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	public static String logged()
	{
		return log.toString();
	}
}
