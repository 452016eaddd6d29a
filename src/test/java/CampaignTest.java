/*
 * Campaign tests that play one game on in method name order: each test starts from the phase,
 * lives, stage and menus the one before left. MenuState.stageNumber, phase and keptLayout are
 * static, so tests read them, and one sets the stage directly. Outcomes are checked through
 * MenuState, MenuScreen and arena fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The campaign, played on in order: the hint question, a lost life, cleared stages, a coin, the
 * in-game menu and its help, game over, continue; hiding and taps during play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest
{
	private static MenuScreen s;
	private static MenuState m;
	private static PlayState arena;

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.startToMainMenu();
		s = Phone.screen();
		Phone.toGameMenu(5, 1);
		m = (MenuState)Phone.get(null, MainCanvas.class, "menuState");
		arena = (PlayState)Phone.get(m, "arena");
	}

	@Test
	public void a1NewGameAsksTheHintsOnItsFirstStage() throws Exception
	{
		Phone.press(Canvas.FIRE);
		Phone.frames(1);
		assertTrue(s.plainBackground);
		Phone.waitPhase(2);
		assertEquals(11, MenuState.stageNumber);
		// The stage plays the kept layout itself, not a copy of it.
		assertSame(MenuState.keptLayout, m.layout);
		Phone.press(Canvas.FIRE);
		assertEquals(10, MenuState.phase);
		// Scroll page 6 down until it reports no more to scroll. One more Down then sets the
		// toggle.
		while (s.scrollTextPage(6, false, false))
			Phone.press(Canvas.DOWN);
		Phone.press(Canvas.DOWN);
		assertTrue(m.toggleState);
		// A quick tap on "Yes": its row sets the choice, then its side's direction and the fire
		// key arrive in one frame.
		m.toggleState = false;
		// In PlayState's key bits, 0x4 is up and 0x20 is fire. Both are queued before the two
		// frames run.
		m.handleKey(0x4);
		m.handleKey(0x20);
		Phone.frames(2);
		assertEquals(0, MenuState.phase);
		assertTrue(s.hintsEnabled);
	}

	@Test
	public void a2ALostLifePlaysTheSameLayoutAgain() throws Exception
	{
		int[] layout = MenuState.keptLayout;
		// Key '5' here costs a life: lives fall to two and the death count to one.
		Phone.key('5');
		Phone.waitPhase(2);
		assertEquals(2, m.lives);
		assertEquals(1, s.deathCount);
		Phone.playOn();
		assertSame(layout, MenuState.keptLayout);
		// startArena copies the kept layout into cells, so the retry starts on identical tiles.
		assertArrayEquals(layout, arena.cells);
		assertEquals(11, MenuState.stageNumber);
	}

	@Test
	public void a3ClearedStagesGoOnAndStageEightEarnsACoin() throws Exception
	{
		// A tap in the top left corner clears stage 11. Both the stage and the highest level reach
		// 12.
		Phone.tap(2, 2);
		Phone.waitPhase(2);
		assertEquals(12, MenuState.stageNumber);
		assertEquals(12, s.highestLevel);
		Phone.playOn();
		assertFalse(m.layout == null);
		// A tap in the top right corner moves the stage from 12 to 21 and adds the first coin.
		Phone.tap(238, 2);
		Phone.waitPhase(2);
		assertEquals(21, MenuState.stageNumber);
		assertEquals(1, s.coins);
		Phone.playOn();
	}

	@Test
	public void a4InGameMenuChangesSettingsAndShowsHelp() throws Exception
	{
		// Key -6 opens the in-game menu. Its rows are then stepped through for sound, volume,
		// difficulty and help.
		Phone.key(-6);
		assertTrue(m.menuActive);
		boolean sound = s.soundOn;
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.RIGHT);
		assertEquals(!sound, s.soundOn);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.LEFT);
		assertEquals(2, s.volumeLevel);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		assertEquals(2, s.difficultyLevel);
		Phone.press(Canvas.UP);
		Phone.press(Canvas.UP);
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		assertTrue(m.submenuOpen);
		// Item 3 opens topic index 4, and Down scrolls it by one line.
		Phone.tapItem(3);
		assertEquals(4, m.subIndex);
		Phone.press(Canvas.DOWN);
		assertEquals(1, m.subOffset);
		// One tap on Back returns to the topics.
		Phone.tap(230, 315);
		assertEquals(Boolean.FALSE, Phone.get(m, "topicShown"));
		// The first -7 closes the help, the second closes the menu and returns to phase 0.
		Phone.key(-7);
		assertFalse(m.submenuOpen);
		assertTrue(m.menuActive);
		Phone.key(-7);
		assertFalse(m.menuActive);
		assertEquals(0, MenuState.phase);
	}

	@Test
	public void a5HidingDuringPlayOpensTheMenuAndQuitAsksFirst() throws Exception
	{
		GMIDlet.instance.pauseApp();
		assertTrue(m.menuActive);
		// The item index is set directly, so one Down reaches the quit row.
		m.itemIndex = 3;
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		assertTrue(m.quitAsked);
		// Tapping item 0 answers the quit question and stays in the menu.
		Phone.tapItem(0);
		assertFalse(m.quitAsked);
		assertTrue(m.menuActive);
		Phone.key(-7);
		assertFalse(m.menuActive);
	}

	@Test
	public void a6TheLastLifeEndsTheGameAndTheScoreEntersTheTable() throws Exception
	{
		// The score is raised above 2500, so it takes the first table row and pushes 2500 to the
		// second.
		arena.points = 3000;
		Phone.key('5');
		Phone.waitPhase(2);
		Phone.playOn();
		Phone.key('5');
		// Two more losses end the game in phase 3. That gives three deaths counting the one from
		// a2.
		Phone.waitPhase(3);
		assertEquals(0, m.lives);
		assertEquals(arena.points, s.scoreLevels[0]);
		assertEquals(21, s.scoreStages[0]);
		assertEquals(2500, s.scoreLevels[1]);
		assertEquals(3, s.deathCount);
		assertTrue(s.playTime > 0);
		Phone.press(Canvas.FIRE);
		Phone.waitScreen(4);
		assertEquals(5, ((String[])Phone.get(s, "menuItems")).length);
	}

	@Test
	public void a7ContinueSpendsTheCoinAndStartsTheWorldReached() throws Exception
	{
		while (s.slotCursor != 1)
			Phone.press(Canvas.DOWN);
		// Slot 1 spends the coin from a3 and restarts at stage 21 with three lives.
		Phone.press(Canvas.FIRE);
		Phone.waitPhase(2);
		assertEquals(0, s.coins);
		assertEquals(21, MenuState.stageNumber);
		assertEquals(3, m.lives);
		Phone.playOn();
		Phone.quitGame();
	}

	@Test
	public void a8ClearingTheLastWorldGoesBackToTheGameMenu() throws Exception
	{
		while (s.slotCursor != 0)
			Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		Phone.playOn();
		// The stage is set to 31 before the top right tap clears it. Fire then returns to screen
		// 4.
		MenuState.stageNumber = 31;
		Phone.tap(238, 2);
		Phone.waitPhase(2);
		Phone.press(Canvas.FIRE);
		Phone.waitScreen(4);
	}
}
