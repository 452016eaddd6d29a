/**
 * Tables shared by MainCanvas and MenuScreen: sprite rectangles, music tracks, menu id lists and
 * the battle palettes.
 */
public interface GameConstants
{
	/** x, y, w, h in the arrow sheet: [0] right, [1] left (the list cursor), [2] up, [3] down. */
	public static final int[][] spriteRects = {
		{0, 0, 10, 10},
		{10, 0, 10, 10},
		{20, 0, 10, 10},
		{30, 0, 10, 10}
	};

	/** Music tracks: 0 menu, 1 game. */
	public static final String[] musicTracks = {"/menu.mid", "/game.mid"};

	/** The in-game menu: help, sound, volume, difficulty, quit game (drawn last, 10 px lower). */
	public static final int[] menuOrder = {6, 1, 2, 3, 5};

	/** Main menu ids: 0 play, 1 quick game, 2 online ranking, 3 more games, 4 settings, 5 help. */
	public static final int[] allLinkItems = {0, 1, 2, 3, 4, 5};
	public static final int[] noPortalItems = {0, 1, 2, 4, 5};
	public static final int[] noCommunityItems = {0, 1, 3, 4, 5};
	public static final int[] noLinkItems = {0, 1, 4, 5};
	public static final int[] demoItems = {0, 4, 5};

	/** Game menu ids: 6 new game, 7 continue, 9 battle, 10 statistics, 11 high scores. */
	public static final int[] basicGameItems = {6, 9, 10, 11};
	public static final int[] coinGameItems = {6, 7, 9, 10, 11};
	public static final int[] demoGameItems = {6, 11};

	/** Settings rows: 0 hints, 1 sound, 2 volume, 3 difficulty, 4 language. */
	public static final int[] languageSettingsItems = {0, 1, 2, 3, 4};
	public static final int[] noLanguageSettingsItems = {0, 1, 2, 3};

	/** strings[3] indexes of the six battle arena names. */
	public static final int[] arenaNameIds = {10, 11, 12, 13, 14, 15};

	/** Shown for a battle time of 1000, which means no time limit. */
	public static final String noTimeLimitText = "\u221e";

	/**
	 * PLTE data (four RGB entries) and its CRC, one per battle character, written over the
	 * palette of sprite sheet entry 1: white, red, blue, green.
	 */
	public static final byte[][] characterPalettes = {
		{0, 0, 0, -16, -16, -16, 20, 20, 20, -6, -56, -96, -121, -16, 99, 48},
		{0, 0, 0, -36, 40, 40, 20, 20, 20, -6, -56, -96, -82, -31, 50, 12},
		{0, 0, 0, 50, 90, -26, 20, 20, 20, -6, -56, -96, 46, 66, 26, 78},
		{0, 0, 0, 40, -86, 60, 20, 20, 20, -6, -56, -96, -25, 116, -102, -32}
	};
}
