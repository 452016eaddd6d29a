/*
 * Plays the quick game on the running emulator and checks the arena rules on fresh PlayState
 * objects that never reach the screen. The emulator tests (a1 to a5, which sort before the others)
 * share one MenuScreen; backToTheMainMenu quits any game still showing through the pause menu's
 * row 1, so each test starts on the main menu. For the rule tests, emptyArena builds a board
 * without blocks and fire steps it once with a bomb at a given tile; the result is checked through
 * the cells, flames, bombs and points arrays and through the flags that stepArena returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The quick game, hiding it, its taps and cheats; the arena's rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickGameTest
{
	private static MenuScreen s;
	/**
	 * The arena from the last emptyArena call; tile and fire index into it.
	 */
	private PlayState arena;

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.startToMainMenu();
		s = Phone.screen();
	}

	@After
	public void backToTheMainMenu() throws Exception
	{
		PlayState p = play();
		// A game is showing but the pause menu is shut, so the left soft key opens it first.
		if (s.plainBackground && !p.pauseOpen)
			Phone.key(-6);
		if (s.plainBackground)
		{
			// Row 1 of the pause menu quits, as a2 shows; it is set directly instead of pressed.
			p.cursor = 1;
			Phone.press(Canvas.FIRE);
		}
		Phone.waitScreen(3);
	}

	private static PlayState play() throws Exception
	{
		return (PlayState)Phone.get(null, MainCanvas.class, "playState");
	}

	/** The quick game, past its first message. */
	private static PlayState quickGame() throws Exception
	{
		// Main menu row 1 is the quick game. Its first message shows as stageCode 11, and FIRE
		// clears it to 0.
		while (s.menuCursor != 1)
			Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.frames(2);
		assertTrue(s.plainBackground);
		assertEquals(11, PlayState.stageCode);
		Phone.press(Canvas.FIRE);
		assertEquals(0, PlayState.stageCode);
		return play();
	}

	/** A layout with no blocks, the player in the far corner, no enemies. */
	private PlayState emptyArena()
	{
		this.arena = new PlayState();
		// 240x320 is the emulator's screen size.
		this.arena.init(s, null, 240, 320);
		int[] layout = this.arena.newLayout(0);
		for (int i = 0; i < layout.length; i++)
			if (layout[i] == PlayState.BLOCK)
				layout[i] = PlayState.FLOOR;
		this.arena.startArena(layout, 0, 1);
		// The bomber sits at (13, 15), away from the fires the tests set near the top-left.
		this.arena.bomberTile[0] = tile(13, 15);
		return this.arena;
	}

	private int tile(int x, int y)
	{
		// Row-major index: tile(3, 1) is 1 * cols + 3.
		return y * this.arena.cols + x;
	}

	private int fire(int x, int y)
	{
		// A fuse of 1 makes the bomb go off within this single stepArena call.
		this.arena.bombs.addElement(new int[] {tile(x, y), 1, 0});
		return this.arena.stepArena(0, 0, 1);
	}

	@Test
	public void a3QuickGameMovesBombsDiesAndShowsThePoints() throws Exception
	{
		PlayState p = quickGame();
		int start = p.bomberTile[0];
		Phone.press(Canvas.RIGHT);
		assertEquals(start + 1, p.bomberTile[0]);
		// A tap left of the middle walks left, a tap on the bomber drops a bomb.
		Phone.tap(20, 160);
		assertEquals(start, p.bomberTile[0]);
		Phone.tap(24, 40);
		assertEquals(1, p.bombs.size());
		assertEquals(start, p.bomberTile[0]);
		// The bomber stays on its own bomb, so the game ends with bomberTile -1.
		Phone.waitFor(6000, new Phone.Check()
		{
			public boolean ok()
			{
				return PlayState.stageCode == 11;
			}
		});
		assertEquals(-1, p.bomberTile[0]);
		Phone.press(Canvas.FIRE);
		Phone.waitScreen(3);
		// After the game the main menu keeps row 1 selected.
		assertEquals(1, s.menuCursor);
		// No message waits any more: a tap goes to its row.
		Phone.tapItem(5);
		Phone.waitScreen(7);
		Phone.key(-7);
	}

	@Test
	public void a1AKeyStillHeldAsTheGameEndsStartsNothing() throws Exception
	{
		quickGame();
		Phone.key(-6);
		Phone.press(Canvas.DOWN);
		int fire = MainCanvas.instance.getKeyCode(Canvas.FIRE);
		// FIRE is pressed and held through the game's end; it must not act on the main menu, whose
		// title stays strings[4][0].
		MainCanvas.instance.keyPressed(fire);
		Phone.nextFrames(4);
		Phone.waitScreen(3);
		MainCanvas.instance.keyReleased(fire);
		assertEquals(MenuScreen.strings[4][0], Phone.get(s, "titleText"));
	}

	@Test
	public void a2PauseContinuesOrQuits() throws Exception
	{
		PlayState p = quickGame();
		Phone.key(-6);
		assertTrue(p.pauseOpen);
		Phone.press(Canvas.DOWN);
		assertEquals(1, p.cursor);
		// UP then FIRE continues, and the game is still showing.
		Phone.press(Canvas.UP);
		Phone.press(Canvas.FIRE);
		assertFalse(p.pauseOpen);
		assertTrue(s.plainBackground);
		Phone.key(-6);
		Phone.tapItem(1);
		Phone.waitScreen(3);
	}

	@Test
	public void a4HidingTheGameOpensThePause() throws Exception
	{
		PlayState p = quickGame();
		GMIDlet.instance.pauseApp();
		assertTrue(p.pauseOpen);
		// Showing the MIDlet again keeps the pause open, and only tapping row 0 resumes.
		GMIDlet.instance.startApp();
		Phone.frames(2);
		assertTrue(p.pauseOpen);
		Phone.tapItem(0);
		assertFalse(p.pauseOpen);
	}

	@Test
	public void a5CornerCheatsWinTheRoundAndSkipTheMessage() throws Exception
	{
		// Help/about is main menu row 5 here.
		Phone.cheatsOn(5);
		PlayState p = quickGame();
		Phone.tap(2, 2);
		Phone.waitFor(3000, new Phone.Check()
		{
			public boolean ok()
			{
				return PlayState.stageCode == 11;
			}
		});
		// The won round has 4 enemies; after the top-right tap skips the message, the next round
		// has 5.
		assertEquals(4, p.enemyTile.length);
		Phone.press(Canvas.FIRE);
		Phone.tap(238, 2);
		Phone.frames(12);
		assertEquals(0, PlayState.stageCode);
		assertEquals(5, p.enemyTile.length);
	}

	@Test
	public void flamesStopAtWallsAndBreakTheFirstBlock()
	{
		PlayState a = emptyArena();
		// Blocks at x 4 and 5 to the right of the bomb at x 3.
		a.cells[tile(4, 1)] = PlayState.BLOCK;
		a.cells[tile(5, 1)] = PlayState.BLOCK;
		fire(3, 1);
		assertEquals(PlayState.FLOOR, a.cells[tile(4, 1)]);
		assertEquals(PlayState.BLOCK, a.cells[tile(5, 1)]);
		assertEquals(0, a.flames[tile(5, 1)]);
		// Above the bomb is a wall, so no flame there.
		assertEquals(0, a.flames[tile(3, 0)]);
		assertEquals(PlayState.WALL, a.cells[tile(3, 0)]);
		assertTrue(a.flames[tile(1, 1)] > 0);
		// The flame reaches two tiles: (1, 1) and (3, 3) burn, but (3, 4) does not. Only the one
		// broken block gives points: 10.
		assertTrue(a.flames[tile(3, 3)] > 0);
		assertEquals(0, a.flames[tile(3, 4)]);
		assertEquals(10, a.points);
	}

	@Test
	public void aBombInTheFlamesGoesOffToo()
	{
		PlayState a = emptyArena();
		// A second bomb at x 5, two tiles to the right, is reached and chained; its own flame
		// reaches x 7, and both bombs are gone.
		a.bombs.addElement(new int[] {tile(5, 1), PlayState.FUSE, 0});
		fire(3, 1);
		assertEquals(0, a.bombs.size());
		assertTrue(a.flames[tile(7, 1)] > 0);
	}

	@Test
	public void aChainedFlameStopsAtTheBlockTheChainBroke()
	{
		PlayState a = emptyArena();
		a.cells[tile(4, 1)] = PlayState.BLOCK;
		a.cells[tile(5, 1)] = PlayState.BLOCK;
		// The chained bomb at x 2 spreads fire toward the same blocks, yet the block at x 4 is
		// broken and scored once (10 points), and the block at x 5 still stands.
		a.bombs.addElement(new int[] {tile(2, 1), PlayState.FUSE, 0});
		fire(3, 1);
		assertEquals(PlayState.FLOOR, a.cells[tile(4, 1)]);
		assertEquals(PlayState.BLOCK, a.cells[tile(5, 1)]);
		assertEquals(10, a.points);
	}

	@Test
	public void flamesAndEnemiesKillTheBomber()
	{
		PlayState a = emptyArena();
		a.bomberTile[0] = tile(1, 1);
		// A bomb two tiles below the bomber reaches it, and the result is exactly PLAYER_DIED.
		assertEquals(PlayState.PLAYER_DIED, fire(1, 3));
		a = emptyArena();
		a.enemyTile = new int[] {tile(13, 15)};
		// An enemy on the bomber's tile kills it; the result is masked because other flags may be
		// set as well.
		assertEquals(PlayState.PLAYER_DIED, a.stepArena(0, 0, 1) & PlayState.PLAYER_DIED);
	}

	@Test
	public void theLastEnemyInTheFlamesWinsTheRound()
	{
		PlayState a = emptyArena();
		// An entry of -1 counts as an enemy already gone, so burning the one left clears the
		// round: 100 points, 1 kill.
		a.enemyTile = new int[] {tile(1, 1), -1};
		assertEquals(PlayState.ENEMIES_CLEARED, fire(1, 2));
		assertEquals(100, a.points);
		assertEquals(1, a.kills);
	}
}
