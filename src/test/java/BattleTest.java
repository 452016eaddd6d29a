/*
 * Battle tests, run in name order and sharing one MenuState and arena that @BeforeClass reaches
 * from the main menu, so each test starts where the one before left the menus. Every test except
 * the last opens the setup with setup(). The setup is changed through its rows and a match is
 * played through its rounds. The last test builds its own PlayState and drives stepArena directly
 * to check round ends and scoring.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The battle: setup, rounds, the match; its round ends. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest
{
	private static MenuScreen s;
	private static MenuState m;
	private static PlayState arena;

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.startToMainMenu();
		s = Phone.screen();
		Phone.toGameMenu(5, 0);
		m = (MenuState)Phone.get(null, MainCanvas.class, "menuState");
		arena = (PlayState)Phone.get(m, "arena");
	}

	private static void setup() throws Exception
	{
		// Down moves the slot cursor until it reaches slot 1. Fire then opens the battle setup on
		// screen 11.
		while (s.slotCursor != 1)
			Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.waitScreen(11);
	}

	@Test
	public void a1ABattleOfTwoWins() throws Exception
	{
		setup();
		Phone.press(Canvas.RIGHT);
		// Two drags to the left on the wins row.
		Phone.dragItem(3, -240);
		Phone.dragItem(3, -240);
		// The drags leave the cursor on row 3 and lower the wins needed to two.
		assertEquals(3, s.fieldCursor);
		assertEquals(2, s.winsNeeded);
		Phone.press(Canvas.FIRE);
		Phone.playOn();
		assertEquals(4, arena.bomberTile.length);
		// The player's bomber wears palette entry 1, not entry 0 that startArena gives bomber 0,
		// so the match sets the colours itself.
		assertEquals(PlayState.BOMBER_COLOURS[1], arena.bomberColour[0]);
		for (int round = 1; round <= 2; round++)
		{
			// Each tap in the top left corner gives bomber 0 one more win, as the assertion
			// checks.
			Phone.tap(2, 2);
			Phone.waitPhase(2);
			assertEquals(round, m.wins[0]);
			// The second win reaches the two needed and ends the match, so only the first round
			// plays on.
			if (round == 1)
				Phone.playOn();
		}
		Phone.press(Canvas.FIRE);
		Phone.waitScreen(4);
	}

	@Test
	public void a3ARoundEndsAtTheTimeLimit() throws Exception
	{
		setup();
		// Two steps down reach the round time row, which is then lowered to at most ten seconds.
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.DOWN);
		while (s.roundSeconds > 10)
			Phone.press(Canvas.LEFT);
		Phone.press(Canvas.FIRE);
		Phone.playOn();
		long start = System.currentTimeMillis();
		Phone.waitPhase(2);
		int out = 0;
		for (int b = 0; b < 4; b++)
			out += arena.bomberTile[b] < 0 ? 1 : 0;
		// The round ends with at least one bomber out, or after the limit, with a second of slack.
		assertTrue(out > 0 || System.currentTimeMillis() - start >= 9000);
		Phone.key(-6);
	}

	@Test
	public void a2ADrawCountsAsARound() throws Exception
	{
		setup();
		Phone.press(Canvas.FIRE);
		Phone.playOn();
		// Key -6 opens the in-game menu, as CampaignTest checks, so all bombers are put out with
		// no arena frame in between. Key -7 closes it.
		Phone.key(-6);
		for (int b = 0; b < 4; b++)
			arena.bomberTile[b] = -1;
		Phone.key(-7);
		Phone.waitPhase(2);
		assertEquals(0, m.wins[0] + m.wins[1] + m.wins[2] + m.wins[3]);
		Phone.press(Canvas.FIRE);
		Phone.waitPhase(2);
		assertEquals(BitmapFont.substitute("2", MenuScreen.strings[7][9]), ((String[])Phone.get(m, "messageLines"))[1]);
		Phone.playOn();
		Phone.quitGame();
	}

	@Test
	public void theLastBomberStandingEndsTheRoundAndOnlyThePlayersFlamesScore() throws Exception
	{
		PlayState a = new PlayState();
		a.init(s, null, 240, 320);
		int[] layout = a.newLayout(0);
		for (int i = 0; i < layout.length; i++)
			layout[i] = layout[i] == PlayState.BLOCK ? PlayState.FLOOR : layout[i];
		// There are no enemies, so ENEMIES_CLEARED can't be set. At difficulty 1 the computer
		// bombers act only on frames divisible by three, so they stand still for the two frames
		// below.
		a.startArena(layout, 0, 4);
		a.bomberTile[1] = -1;
		// A computer bomber's bomb kills bomber 2 and breaks a block: no points for the player.
		a.cells[a.bomberTile[2] + a.cols] = PlayState.BLOCK;
		a.bombs.addElement(new int[] {a.bomberTile[2], 1, 3});
		// Bombers 0 and 3 remain, which is two, so no round end is reported.
		assertEquals(0, a.stepArena(0, 0, 1));
		assertEquals(-1, a.bomberTile[2]);
		assertEquals(0, a.points + a.kills);
		// A fuse of 1 bursts in the next frame. The player's flame kills bomber 3 for 200 points
		// and one kill, leaving only bomber 0.
		a.bombs.addElement(new int[] {a.bomberTile[3], 1, 0});
		assertEquals(PlayState.ONE_BOMBER_LEFT, a.stepArena(0, 0, 1));
		assertEquals(200, a.points);
		assertEquals(1, a.kills);
	}
}
