import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The demo build: lang.txt with a [demo] section (written beside the test classes, which come
 * first on the class path, for this JVM only).
 */
public class DemoTest
{
	private static File lang;

	@BeforeClass
	public static void demoBuild() throws Exception
	{
		InputStream in = DemoTest.class.getResourceAsStream("/lang.txt");
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
			text.write(b);
		// Added with plain LF line ends, blank line included, as an editor here writes them.
		text.write("\n[demo]\nmsg__en=The demo is over.\nurl__en=http://localhost/full\n".getBytes("UTF-8"));
		lang = new File(new File(DemoTest.class.getResource("/game.jad").toURI()).getParentFile(), "lang.txt");
		FileOutputStream out = new FileOutputStream(lang);
		out.write(text.toByteArray());
		out.close();
		Phone.startToMainMenu();
	}

	@AfterClass
	public static void fullBuild()
	{
		lang.delete();
	}

	@Test
	public void demoMenusOwnStoreAndTheEndAfterWorldOne() throws Exception
	{
		MenuScreen s = Phone.screen();
		assertTrue(MenuScreen.demoMode);
		assertEquals(3, ((String[])Phone.get(s, "menuItems")).length);
		assertEquals(1, Phone.saved("BombermanV2_demo").readInt());
		Phone.toGameMenu(2, 0);
		assertEquals(2, ((String[])Phone.get(s, "menuItems")).length);
		Phone.press(Canvas.FIRE);
		Phone.frames(2);
		Phone.playOn();
		Phone.tap(238, 2);
		Phone.waitPhase(2);
		Phone.press(Canvas.FIRE);
		assertEquals(4, MenuState.phase);
		assertEquals("The demo is over.", ((String[])Phone.get(s, "menuItems"))[0]);
		Phone.key(-6);
		Phone.frames(2);
		assertTrue(Phone.logged().indexOf("http://localhost/full") >= 0);
		Phone.key(-7);
		Phone.waitScreen(4);
	}
}
