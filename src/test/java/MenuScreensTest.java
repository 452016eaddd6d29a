/*
 * Drives each menu screen from the main menu (screen state 3) and back on one emulator started
 * once in start(), with keys and taps sent through Phone and private fields read by reflection.
 * The tests run in name order because they share one MenuScreen and one saved record: a1 answers
 * the hints question, so every later open(0, 4) lands straight on the game menu, and a4 puts the
 * language back before the URL and scroll tests. After each test backToTheMainMenu backs out of
 * whatever screen is left open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu screens, each from the main menu back to it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest
{
	/**
	 * The single MenuScreen that MainCanvas holds after the start; every test reads and sets its
	 * fields directly.
	 */
	private static MenuScreen s;

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.startToMainMenu();
		s = Phone.screen();
	}

	@After
	public void backToTheMainMenu() throws Exception
	{
		// The state is checked before each press because the right soft key on the main menu opens
		// the exit question. Four presses is the limit; if state 3 is still not reached,
		// waitScreen fails after three seconds.
		for (int i = 0; i < 4 && s.screenState != 3; i++)
			Phone.key(-7);
		Phone.waitScreen(3);
	}

	/**
	 * Moves only downward and relies on the main menu wrapping, so row must exist in the current
	 * menu or the loop never ends.
	 */
	private static void open(int row, int screen) throws Exception
	{
		while (s.menuCursor != row)
			Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.waitScreen(screen);
	}

	@Test
	public void a1HintsQuestionIsAskedOnceAndSaved() throws Exception
	{
		// With nothing saved yet, row 0 first asks the hints question (screen 26, as
		// Phone.toGameMenu expects).
		open(0, 26);
		// Back on the question is taken once: the main menu stays, with no exit question.
		Phone.key(-7);
		Phone.waitScreen(3);
		Phone.frames(2);
		assertEquals(3, s.screenState);
		// Third choice opens a sub-screen that the back key closes on its own; UP then FIRE picks
		// the row above it, which enables hints.
		open(0, 26);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		assertTrue(s.subScreenActive);
		Phone.key(-7);
		assertFalse(s.subScreenActive);
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		Phone.waitScreen(4);
		assertTrue(s.hintsEnabled);
		DataInputStream saved = Phone.saved("BombermanV2");
		// Skips language (int), install time (long), the two int ids, music and sound (one byte
		// each), volume and difficulty (ints): 4+8+4+4+1+1+4+4 = 30 bytes. The first boolean after
		// them is the saved hints flag and the second is expected false.
		saved.skip(4 + 8 + 4 + 4 + 1 + 1 + 4 + 4);
		assertTrue(saved.readBoolean());
		assertFalse(saved.readBoolean());
		Phone.key(-7);
		// Row 0 now goes straight to the game menu, so the answer was kept.
		open(0, 4);
	}

	@Test
	public void a2GameMenuShowsContinueWithACoinAndSetsUpTheBattle() throws Exception
	{
		open(0, 4);
		assertEquals(4, ((String[])Phone.get(s, "menuItems")).length);
		Phone.key(-7);
		// A coin is set before the menu is built so that row 1 shows strings[1][7]; it is cleared
		// again at once, and two rows down from the top FIRE then opens screen 11.
		s.coins = 1;
		open(0, 4);
		assertEquals(MenuScreen.strings[1][7], ((String[])Phone.get(s, "menuItems"))[1]);
		s.coins = 0;
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.waitScreen(11);
		Phone.press(Canvas.RIGHT);
		assertEquals(1, s.characterIndex);
		assertSame(s.characterImages[1], s.menuSprites[1].frames[0]);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.LEFT);
		assertEquals(5, s.arenaIndex);
		Phone.press(Canvas.DOWN);
		// Set just below 1000 so one RIGHT is checked to land exactly on 1000.
		s.roundSeconds = 990;
		Phone.press(Canvas.RIGHT);
		assertEquals(1000, s.roundSeconds);
		Phone.press(Canvas.DOWN);
		// At 1, LEFT must leave winsNeeded unchanged: the lower bound holds.
		s.winsNeeded = 1;
		Phone.press(Canvas.LEFT);
		assertEquals(1, s.winsNeeded);
		Phone.key(-7);
		Phone.waitScreen(4);
	}

	@Test
	public void a3StatisticsAndTheFirstRunScores() throws Exception
	{
		open(0, 4);
		// The game menu keeps its own cursor, slotCursor, apart from menuCursor.
		while (s.slotCursor != 2)
			Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.waitScreen(8);
		assertTrue(((String[])Phone.get(s, "menuItems")).length > 2);
		Phone.key(-7);
		Phone.waitScreen(4);
		while (s.slotCursor != 3)
			Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.waitScreen(10);
		String[] lines = (String[])Phone.get(s, "menuItems");
		// Checks the first-run score line: strings[3][29], the number 2500, a dash, strings[3][30]
		// and the number 11.
		assertTrue(lines[0].startsWith(MenuScreen.strings[3][29] + " 2500 - " + MenuScreen.strings[3][30] + " 11"));
		assertTrue(lines[1].startsWith(MenuScreen.strings[3][28] + " "));
		Phone.key(-7);
	}

	@Test
	public void a4SettingsAreSavedOnBack() throws Exception
	{
		open(4, 6);
		// Cleared first so the RIGHT press is seen turning it on.
		s.hintsEnabled = false;
		Phone.press(Canvas.RIGHT);
		assertTrue(s.hintsEnabled);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.RIGHT);
		assertFalse(s.soundOn);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.RIGHT);
		// Music volume is level times 20: 4 gives 80 here, as 3 gives 60 in StartTest.
		assertEquals(4, s.volumeLevel);
		assertEquals(80, ((TextTable)Phone.get(s, "music")).volume);
		for (int i = 0; i < 4; i++)
			Phone.press(Canvas.LEFT);
		// Four LEFT presses take the level from 4 to 0, and level 0 also turns music off.
		assertEquals(0, s.volumeLevel);
		assertFalse(s.musicOn);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.RIGHT);
		assertEquals(2, s.difficultyLevel);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.RIGHT);
		assertEquals("Spielen", MenuScreen.strings[1][0]);
		Phone.key(-7);
		Phone.waitScreen(3);
		// What a new start reads back.
		s.difficultyLevel = 1;
		s.volumeLevel = 3;
		MenuScreen.languageIndex = 1;
		Phone.call(s, "loadProgress");
		assertEquals(2, MenuScreen.languageIndex);
		assertEquals(2, s.difficultyLevel);
		assertEquals(0, s.volumeLevel);
		assertFalse(s.soundOn);
		open(4, 6);
		while (s.optionCursor != 4)
			Phone.press(Canvas.DOWN);
		Phone.press(Canvas.RIGHT);
		// The language row moved on once more, back to the English texts the other tests expect.
		assertEquals("Play", MenuScreen.strings[1][0]);
	}

	@Test
	public void a5AboutFillsTheVersionAndJumpsToATopic() throws Exception
	{
		open(5, 7);
		String[] lines = (String[])Phone.get(s, "menuItems");
		boolean version = false;
		for (int i = 0; i < lines.length; i++)
			version |= lines[i].indexOf("version 1.0.0") >= 0;
		assertTrue(version);
		Phone.key(-6);
		// The left soft key opens a topic list; DOWN and FIRE pick the second topic, which closes
		// the list and scrolls to it.
		assertTrue(s.confirmMode);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		assertFalse(s.confirmMode);
		int[] stops = (int[])Phone.get(s, "scrollStops");
		assertEquals(stops[1], ((Integer)Phone.get(s, "scrollOffset")).intValue());
		// The scroll stop must be above 0, or the jump would look the same as not scrolling at
		// all.
		assertTrue(stops[1] > 0);
	}

	@Test
	public void a6MoreGamesHandsThePortalUrlToThePhone() throws Exception
	{
		open(3, 5);
		Phone.key(-6);
		Phone.frames(2);
		// Phone copies System.out into its log, so the URL handed to the phone shows up there.
		assertTrue(Phone.logged().indexOf("http://localhost/games") >= 0);
		Phone.press(Canvas.FIRE);
	}

	@Test
	public void a7RankingHandsTheSignedUrlWithTheBestScore() throws Exception
	{
		open(2, 9);
		Phone.key(-6);
		Phone.frames(2);
		String log = Phone.logged();
		int at = log.indexOf("http://localhost/ranking?GID=4711&game=maze&id=");
		assertTrue(at >= 0);
		// Cuts the logged line at its newline. The id must be 32 hex digits, l two word characters
		// and s hex digits.
		String url = log.substring(at, log.indexOf('\n', at)).trim();
		assertTrue(url, url.matches(".*&id=[0-9a-f]{32}&l=\\w\\w&s=[0-9a-f]+.*"));
		Phone.press(Canvas.FIRE);
	}

	@Test
	public void a8HiddenMenuWaitsForAKey() throws Exception
	{
		while (s.menuCursor != 0)
			Phone.press(Canvas.DOWN);
		// Hiding the MIDlet on the main menu sets pendingExit.
		GMIDlet.instance.pauseApp();
		assertTrue(((Boolean)Phone.get(s, "pendingExit")).booleanValue());
		// The first key after showing again only clears pendingExit; the cursor stays on row 0,
		// and only the second DOWN moves it.
		Phone.press(Canvas.DOWN);
		assertFalse(((Boolean)Phone.get(s, "pendingExit")).booleanValue());
		assertEquals(0, s.menuCursor);
		Phone.press(Canvas.DOWN);
		assertEquals(1, s.menuCursor);
	}

	@Test
	public void a9TapsAndDragsInTheMenus() throws Exception
	{
		// A drag moves the cursor, a tap on a row selects and confirms it.
		int row = s.menuCursor;
		// A 20-pixel drag downward moves the cursor down one row.
		MainCanvas.instance.pointerPressed(5, 150);
		MainCanvas.instance.pointerDragged(5, 170);
		MainCanvas.instance.pointerReleased(5, 170);
		Phone.frames(2);
		assertEquals(row + 1, s.menuCursor);
		// Row 5 of the last registered touch rows opens the help/about screen.
		Phone.tapItem(5);
		Phone.waitScreen(7);
		// The scroll arrow and the right soft key.
		Phone.tap(120 + 8, 320 - 10);
		assertTrue(((Integer)Phone.get(s, "scrollOffset")).intValue() > 0);
		Phone.tap(230, 315);
		Phone.waitScreen(3);
		// The exit question's choices.
		Phone.key(-7);
		Phone.waitScreen(13);
		// The exit question's row 1 goes back to the main menu, and the canvas still exists.
		Phone.tapItem(1);
		Phone.waitScreen(3);
		assertNotNull(MainCanvas.instance);
	}
}
