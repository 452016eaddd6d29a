/*
 * Follows a first start on one emulator in name order, each test going on from the screen the one
 * before left. The locale is set to German, and the MIDlet is hidden once during the logo before
 * the menus exist. The tests then cover the language list, the music question, the main menu and
 * the exit question, checking the saved language along the way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start (hidden once during the logo), the language list, the music question, the main menu,
 * the exit question.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// Set before the emulator starts so the language list can preselect from it.
		System.setProperty("microedition.locale", "de-DE");
		// With true, Phone hides the MIDlet when the canvas reaches state 1, and the start must
		// still reach state 4.
		Phone.start(true);
	}

	@Test
	public void a1StartShowsTheFirstScreenReadable() throws Exception
	{
		MenuScreen s = Phone.screen();
		assertEquals(1, s.screenState);
		assertTrue(s.titleFont.lineHeight() > 10);
		for (int i = 0; i < s.uiImages.length; i++)
			assertNotNull(s.uiImages[i]);
		assertEquals(3, s.menuSprites.length);
		assertEquals(4, s.characterImages.length);
		// Every character of the texts has a glyph.
		String all = "English Deutsch äöüß ÄÖÜ 0123456789 ∞ .,:!?-/()";
		for (int i = 0; i < all.length(); i++)
			assertTrue("glyph " + all.charAt(i), all.charAt(i) == ' ' || s.bodyFont.textWidth(all.substring(i, i + 1)) > 1);
	}

	@Test
	public void a2LanguageFromTheLocaleIsChosenAndSaved() throws Exception
	{
		MenuScreen s = Phone.screen();
		// The locale put the cursor on row 1; FIRE chooses German and saves language 2.
		assertEquals(1, s.menuCursor);
		Phone.press(Canvas.FIRE);
		Phone.waitScreen(2);
		assertEquals("Spielen", MenuScreen.strings[1][0]);
		assertEquals("Möchtest du Musik?", MenuScreen.strings[7][0]);
		assertEquals(2, Phone.saved("BombermanV2").readInt());
	}

	@Test
	public void a3MusicYesTurnsMusicOnAtVolumeThree() throws Exception
	{
		MenuScreen s = Phone.screen();
		// Zeroed first so that answering yes is seen setting level 3, which gives music volume 60.
		s.volumeLevel = 0;
		Phone.press(Canvas.FIRE);
		Phone.waitScreen(3);
		assertTrue(s.musicOn);
		assertEquals(3, s.volumeLevel);
		TextTable music = (TextTable)Phone.get(s, "music");
		assertEquals(60, music.volume);
		assertEquals(0, ((Integer)Phone.get(music, "index")).intValue());
	}

	@Test
	public void a4MainMenuWrapsAndAsksBeforeExit() throws Exception
	{
		MenuScreen s = Phone.screen();
		assertEquals(6, ((String[])Phone.get(s, "menuItems")).length);
		assertEquals(0, s.menuCursor);
		// UP from row 0 wraps to row 5 and DOWN wraps back; the right soft key opens the exit
		// question.
		Phone.press(Canvas.UP);
		assertEquals(5, s.menuCursor);
		Phone.press(Canvas.DOWN);
		assertEquals(0, s.menuCursor);
		Phone.key(-7);
		Phone.waitScreen(13);
	}

	@Test
	public void a5ExitNoGoesBackYesEndsTheMidlet() throws Exception
	{
		MenuScreen s = Phone.screen();
		// FIRE on the exit question's first selected row goes back. UP then FIRE ends the MIDlet,
		// and the saved language is still 2.
		Phone.press(Canvas.FIRE);
		Phone.waitScreen(3);
		Phone.key(-7);
		Phone.waitScreen(13);
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		Phone.frames(3);
		assertTrue(s.exitChosen);
		assertFalse(((Boolean)Phone.get(MainCanvas.instance, "running")).booleanValue());
		DataInputStream saved = Phone.saved("BombermanV2");
		assertEquals(2, saved.readInt());
	}
}
