import javax.microedition.lcdui.Graphics;

/**
 * The campaign (modes 0 new game, 1 continue) and the battle (mode 3), played on an arena of its
 * own PlayState, with the in-game menu and its help topics.
 */
public final class MenuState
{
	/** The stage: world * 10 + stage, 11 to 18, 21 to 28, 31 to 38. */
	public static int stageNumber = 11;
	/** The phase; 10 is the hint question. */
	public static int phase = 0;
	/** The stage layout, kept to rebuild the stage after a lost life. */
	public static int[] keptLayout = null;
	public int[] layout = null;
	public boolean menuActive = false;
	public boolean quitAsked = false;
	public boolean toggleState = false;
	public boolean submenuOpen = false;
	public boolean quickMode = false;
	/** A message box waits for any key. */
	public boolean messageShown = false;
	public int itemIndex = 0;
	public int subIndex = 0;
	public int subOffset = 0;

	public static final int WORLDS = 3;
	public static final int LIVES = 3;

	/** Phases besides 10. */
	private static final int PLAYING = 0;
	private static final int LOADING = 1;
	private static final int MESSAGE = 2;
	private static final int GAME_OVER = 3;
	private static final int DEMO_OVER = 4;

	private static final int UP = 0x4 | 0x400;
	private static final int DOWN = 0x10 | 0x10000;
	private static final int LEFT = 0x2 | 0x1000;
	private static final int RIGHT = 0x8 | 0x4000;
	private static final int FIRE = 0x20 | 0x2000;
	private static final int LEFT_SOFT = 0x40000;
	private static final int RIGHT_SOFT = 0x80000;

	/** Hints are asked once a session. */
	private static boolean hintsAsked = false;

	private MenuScreen menuScreen;
	private BitmapFont titleFont;
	private BitmapFont bodyFont;
	private TextTable music;
	private int screenWidth;
	private int screenHeight;
	private PlayState arena = new PlayState();

	private int mode;
	public int lives;
	private int loadStep;
	/** What follows the message: the phase to go on with. */
	private int afterMessage;
	private String[] messageLines;
	private long startTime;
	private boolean topicShown;
	/** The stage in play, for the status line while the next one is announced. */
	private int stageShown;
	private String[] topicLines;

	/** Battle: rounds won per bomber, wins to take the match, frames a round (0: no limit). */
	public int[] wins;
	private int round;
	private int winsNeeded;
	private int roundFrames;
	private int timeLeft;
	private int[] colours;
	private boolean matchOver;

	public final void init(MenuScreen screen, BitmapFont title, BitmapFont body, TextTable music, int width, int height)
	{
		this.menuScreen = screen;
		this.titleFont = title;
		this.bodyFont = body;
		this.music = music;
		this.screenWidth = width;
		this.screenHeight = height;
		this.arena.init(screen, music, width, height);
	}

	/**
	 * 0 new game at stage 11; 1 continue: spends a coin and starts at stage 1 of the highest world
	 * reached; 3 battle with the setup screen's values.
	 */
	public final void setMode(int mode)
	{
		this.mode = mode;
		this.lives = LIVES;
		this.arena.points = 0;
		this.arena.kills = 0;
		this.menuActive = false;
		this.submenuOpen = false;
		this.quitAsked = false;
		this.quickMode = false;
		this.matchOver = false;
		this.layout = null;
		stageNumber = 11;
		if (mode == 1 && this.menuScreen.coins > 0)
		{
			this.menuScreen.coins--;
			stageNumber = Math.max(1, Math.min(WORLDS, this.menuScreen.highestLevel / 10)) * 10 + 1;
			this.menuScreen.saveProgress();
		}
		if (mode == 3)
		{
			this.wins = new int[4];
			this.round = 0;
			this.winsNeeded = this.menuScreen.winsNeeded;
			this.roundFrames = this.menuScreen.roundSeconds >= 1000 ? 0 : this.menuScreen.roundSeconds * 1000 / 120;
			// The player's colour first, the other three for the computer bombers.
			this.colours = new int[4];
			for (int b = 0, c = this.menuScreen.characterIndex; b < 4; b++, c++)
				this.colours[b] = PlayState.BOMBER_COLOURS[c % 4];
		}
	}

	/** Starts the game track and the first stage or round. */
	public final void start()
	{
		this.startTime = System.currentTimeMillis();
		this.music.setIndex(1);
		this.music.play();
		this.arena.takeKeys();
		startStage();
	}

	/** The loading bar, then the layout: a new one, or the kept one after a lost life. */
	private void startStage()
	{
		MainCanvas.instance.reset();
		MenuScreen.setSoftKeyLabels(-1, -1);
		phase = LOADING;
		this.loadStep = 0;
	}

	private void tickLoading()
	{
		this.loadStep++;
		this.menuScreen.setLoadingProgress(this.loadStep * 250);
		// A new stage or round needs a new layout; a lost life keeps the stage's.
		if (this.loadStep == 2 && this.layout == null)
		{
			int kind = this.mode == 3 ? this.menuScreen.arenaIndex : (stageNumber % 10 - 1) % 6;
			this.layout = this.arena.newLayout(kind);
			keptLayout = this.layout;
		}
		if (this.loadStep < 4)
			return;
		this.menuScreen.setLoadingProgress(-1);
		beginRound();
	}

	/** Sets the arena from keptLayout and shows the stage name or the battle round. */
	private void beginRound()
	{
		if (this.mode == 3)
		{
			this.arena.startArena(keptLayout, 0, 4);
			this.arena.bomberColour = this.colours;
			this.timeLeft = this.roundFrames;
			// Rounds are counted as they are played, draws too.
			this.round++;
			showMessage(MenuScreen.strings[4][8], BitmapFont.substitute("" + this.round, MenuScreen.strings[7][9]) + "|" + BitmapFont.substitute("" + this.winsNeeded, MenuScreen.strings[7][13]), PLAYING);
			return;
		}
		this.stageShown = stageNumber;
		// Two enemies plus one a stage and one a world; difficulty 2 makes them faster.
		this.arena.startArena(keptLayout, Math.min(10, 1 + stageNumber % 10 + stageNumber / 10), 1);
		String name = MenuScreen.strings[3][8] + " " + stageNumber / 10 + " - " + MenuScreen.strings[3][30] + " " + stageNumber % 10;
		showMessage(MenuScreen.strings[4][7], name + "|" + MenuScreen.strings[3][0] + " " + this.lives + "|" + MenuScreen.strings[7][5], PLAYING);
	}

	/** A message box; any key or tap goes on to the given phase. */
	private void showMessage(String title, String text, int next)
	{
		this.messageLines = PlayState.messageLines(this.titleFont, title, text, this.screenWidth);
		this.afterMessage = next;
		this.messageShown = true;
		phase = MESSAGE;
		MenuScreen.setSoftKeyLabels(-1, -1);
	}

	public final void tick()
	{
		int keys = this.arena.takeKeys();
		if (this.submenuOpen)
		{
			tickSubmenu(keys);
			return;
		}
		if (this.menuActive)
		{
			tickMenu(keys);
			return;
		}
		switch (phase)
		{
		case LOADING:
			tickLoading();
			return;
		case MESSAGE:
			if (keys == 0)
				return;
			this.messageShown = false;
			MainCanvas.instance.reset();
			goOn(this.afterMessage);
			return;
		case 10:
			tickHints(keys);
			return;
		case GAME_OVER:
			if (keys != 0)
				leave();
			return;
		case DEMO_OVER:
			this.menuScreen.handleDemoInput();
			if ((keys & RIGHT_SOFT) != 0)
				leave();
			return;
		}
		if ((keys & LEFT_SOFT) != 0)
		{
			openMenu(true);
			return;
		}
		if (this.quickMode)
		{
			this.quickMode = false;
			if (this.mode == 3)
				endRound(0);
			else
				stageCleared();
			return;
		}
		int result = this.arena.stepArena(keys, MainCanvas.getKeyFlags(), this.menuScreen.difficultyLevel);
		if (this.mode == 3)
			tickBattle(result);
		else if ((result & PlayState.PLAYER_DIED) != 0)
			lifeLost();
		else if ((result & PlayState.ENEMIES_CLEARED) != 0)
			stageCleared();
	}

	/** Where a message leads: play, the hint question on the session's first stage, or away. */
	private void goOn(int next)
	{
		if (next == PLAYING && this.mode != 3 && this.menuScreen.hintsEnabled && !hintsAsked)
		{
			hintsAsked = true;
			this.menuScreen.setTextMenu(6);
			this.toggleState = false;
			phase = 10;
			MenuScreen.setSoftKeyLabels(0, -1);
			return;
		}
		if (next == GAME_OVER)
		{
			this.menuScreen.setTextMenu(15);
			MenuScreen.setSoftKeyLabels(0, -1);
		}
		else if (next == LOADING)
		{
			if (this.matchOver)
			{
				leave();
				return;
			}
			startStage();
			return;
		}
		else if (next == DEMO_OVER)
		{
			this.menuScreen.setupHighlights();
			MenuScreen.setSoftKeyLabels(0, 1);
		}
		else
			MenuScreen.setSoftKeyLabels(3, -1);
		phase = next;
	}

	/**
	 * The hint text, page by page; on the last page up and down pick yes or no (toggleState true
	 * is no) and fire takes it: the answer sets the hints setting.
	 */
	private void tickHints(int keys)
	{
		boolean last = !this.menuScreen.scrollTextPage(6, false, false);
		// A tap on a choice also sends the direction of its side of the screen: fire comes first.
		if (last && (keys & (FIRE | LEFT_SOFT)) != 0)
		{
			MainCanvas.instance.reset();
			this.menuScreen.hintsEnabled = !this.toggleState;
			this.menuScreen.saveProgress();
			phase = PLAYING;
			MenuScreen.setSoftKeyLabels(3, -1);
		}
		else if (!last && (keys & (DOWN | FIRE)) != 0)
			this.menuScreen.scrollTextPage(6, false, true);
		else if (!last && (keys & UP) != 0)
			this.menuScreen.scrollTextPage(6, true, false);
		else if ((keys & UP) != 0)
			this.toggleState = false;
		else if ((keys & DOWN) != 0)
			this.toggleState = true;
	}

	/** A lost life plays the stage again from its kept layout; the last one ends the game. */
	private void lifeLost()
	{
		this.lives--;
		this.menuScreen.deathCount++;
		if (this.lives > 0)
		{
			showMessage(MenuScreen.strings[4][24], MenuScreen.strings[7][8] + "|" + MenuScreen.strings[3][0] + " " + this.lives, LOADING);
			return;
		}
		gameOver();
		goOn(GAME_OVER);
	}

	/** The score enters the table; kills, deaths and play time are added and saved. */
	private void gameOver()
	{
		this.menuScreen.insertScore(this.arena.points, this.arena.kills, stageNumber);
		addStats();
	}

	/** Adds the kills and the play time of this game, and saves. */
	private void addStats()
	{
		this.menuScreen.killCount += this.arena.kills;
		this.menuScreen.playTime += System.currentTimeMillis() - this.startTime;
		this.menuScreen.saveProgress();
	}

	/**
	 * The next stage: stage 8 of a world earns a coin and leads to the next world; the last world
	 * ends the game, the demo ends after world 1.
	 */
	private void stageCleared()
	{
		int world = stageNumber / 10;
		String text = BitmapFont.substitute("" + this.arena.points, MenuScreen.strings[7][7]);
		if (stageNumber % 10 >= 8)
		{
			this.menuScreen.coins++;
			text += "|" + MenuScreen.strings[7][10];
			world++;
		}
		if (world > WORLDS)
		{
			// The game is won: the message leads back to the game menu.
			gameOver();
			this.matchOver = true;
			showMessage(MenuScreen.strings[4][20], text + "|" + MenuScreen.strings[7][11], LOADING);
			return;
		}
		stageNumber = world > stageNumber / 10 ? world * 10 + 1 : stageNumber + 1;
		this.layout = null;
		// The highest stage reached, so that continue starts in its world.
		this.menuScreen.updateHighestLevel(stageNumber);
		this.menuScreen.saveProgress();
		showMessage(MenuScreen.strings[4][20], text, MenuScreen.demoMode && world > 1 ? DEMO_OVER : LOADING);
	}

	/** Battle: a round ends with one bomber left, the player out, or at the time limit. */
	private void tickBattle(int result)
	{
		if (this.roundFrames > 0)
			this.timeLeft--;
		boolean playerOut = this.arena.bomberTile[0] < 0;
		if ((result & PlayState.ONE_BOMBER_LEFT) == 0 && !playerOut && (this.roundFrames == 0 || this.timeLeft > 0))
			return;
		int winner = -1;
		int left = 0;
		for (int b = 0; b < 4; b++)
		{
			if (this.arena.bomberTile[b] >= 0)
			{
				left++;
				winner = b;
			}
		}
		endRound(left == 1 ? winner : -1);
	}

	/** Counts the round for its winner (-1: a draw) and shows the wins, or the match result. */
	private void endRound(int winner)
	{
		StringBuffer text = new StringBuffer();
		this.layout = null;
		if (winner >= 0)
			this.wins[winner]++;
		else
			text.append(MenuScreen.strings[7][12]).append('|');
		text.append(MenuScreen.strings[3][6]);
		for (int b = 0; b < 4; b++)
		{
			text.append(' ').append(b + 1).append(": ").append(this.wins[b]);
			this.matchOver |= this.wins[b] >= this.winsNeeded;
		}
		if (this.matchOver)
		{
			text.append('|').append(MenuScreen.strings[3][this.wins[0] >= this.winsNeeded ? 17 : 18]);
			addStats();
		}
		showMessage(MenuScreen.strings[4][this.matchOver ? 22 : 21], text.toString(), LOADING);
	}

	/** Back to the game menu, with the menu track; a key still held is not taken there. */
	private void leave()
	{
		MainCanvas.instance.reset();
		MainCanvas.clearKeys();
		this.messageShown = false;
		phase = PLAYING;
		this.menuScreen.returnFromGame(false);
	}

	//--------------------------------------------------------------
	// The in-game menu and its help topics
	//--------------------------------------------------------------

	/** Opens the in-game menu (show true: the phone hid the game, or the left soft key). */
	public final void openMenu(boolean show)
	{
		if (!show || this.menuActive || this.submenuOpen || phase != PLAYING)
			return;
		this.menuActive = true;
		this.quitAsked = false;
		this.itemIndex = 0;
		this.menuScreen.setupSettings();
		MenuScreen.setSoftKeyLabels(0, 1);
		this.music.pause();
	}

	/**
	 * Up and down pick a row; left and right change sound, volume and difficulty as on the
	 * settings screen; fire opens help, asks before quitting, or changes the row; back resumes.
	 */
	private void tickMenu(int keys)
	{
		if (this.quitAsked)
		{
			if ((keys & UP) != 0)
				this.toggleState = true;
			else if ((keys & DOWN) != 0)
				this.toggleState = false;
			else if ((keys & RIGHT_SOFT) != 0 || ((keys & (FIRE | LEFT_SOFT)) != 0 && this.toggleState))
			{
				MainCanvas.instance.reset();
				this.quitAsked = false;
				this.menuScreen.setupSettings();
				MenuScreen.setSoftKeyLabels(0, 1);
			}
			else if ((keys & (FIRE | LEFT_SOFT)) != 0)
			{
				this.menuActive = false;
				this.quitAsked = false;
				addStats();
				leave();
			}
			return;
		}
		int id = GameConstants.menuOrder[this.itemIndex];
		if ((keys & UP) != 0 || (keys & DOWN) != 0)
		{
			int n = GameConstants.menuOrder.length;
			this.itemIndex = (this.itemIndex + ((keys & UP) != 0 ? n - 1 : 1)) % n;
			id = GameConstants.menuOrder[this.itemIndex];
			MenuScreen.setSoftKeyLabels(id == 6 || id == 5 ? 0 : 7, 1);
		}
		else if ((keys & RIGHT_SOFT) != 0)
		{
			MainCanvas.instance.reset();
			this.menuActive = false;
			this.menuScreen.saveProgress();
			MenuScreen.setSoftKeyLabels(3, -1);
			this.music.play();
		}
		else if ((keys & (FIRE | LEFT_SOFT)) != 0 && id == 6)
		{
			MainCanvas.instance.reset();
			this.submenuOpen = true;
			this.topicShown = false;
			this.subIndex = 0;
			MenuScreen.setSoftKeyLabels(0, 1);
		}
		else if ((keys & (FIRE | LEFT_SOFT)) != 0 && id == 5)
		{
			MainCanvas.instance.reset();
			this.quitAsked = true;
			this.toggleState = true;
			this.menuScreen.setTextMenu(17);
		}
		else if ((keys & (FIRE | LEFT_SOFT | LEFT | RIGHT)) != 0)
			change(id, (keys & LEFT) != 0 ? -1 : 1);
	}

	/** Sound on or off, volume 0..5 with its bar animation, difficulty normal or hard. */
	private void change(int id, int step)
	{
		MenuScreen s = this.menuScreen;
		switch (id)
		{
		case 1:
			s.toggleSprites[1].setFrame(s.soundOn ? 0 : 1, false);
			s.soundOn = !s.soundOn;
			MainCanvas.vibrateIfEnabled();
			break;
		case 2:
			if (step > 0 && s.volumeLevel < 5)
				s.toggleSprites[0].setFrame(s.volumeLevel * 2 + 4, false);
			else if (step < 0 && s.volumeLevel > 0)
				s.toggleSprites[0].setFrame(5 - s.volumeLevel + 14, false);
			s.volumeLevel = Math.max(0, Math.min(5, s.volumeLevel + step));
			this.music.setLevel(s.volumeLevel * 20);
			s.musicOn = s.volumeLevel > 0;
			this.music.setEnabled(s.musicOn);
			break;
		case 3:
			s.difficultyLevel = 1 == s.difficultyLevel ? 2 : 1;
			break;
		}
	}

	/** The help topics: strings[8] without entry 3; a topic shows its text, which up and down scroll. */
	private void tickSubmenu(int keys)
	{
		if (this.topicShown)
		{
			if ((keys & UP) != 0 && this.subOffset > 0)
				this.subOffset--;
			else if ((keys & DOWN) != 0 && this.subOffset < this.topicLines.length - 1)
				this.subOffset++;
			else if ((keys & RIGHT_SOFT) != 0)
			{
				this.topicShown = false;
				MenuScreen.setSoftKeyLabels(0, 1);
			}
			// A tap's release on the topic's row confirms it: the list's rows go now.
			else if ((keys & FIRE) != 0)
				MainCanvas.instance.reset();
			return;
		}
		int n = MenuScreen.strings[8].length - 1;
		int row = this.subIndex > 3 ? this.subIndex - 1 : this.subIndex;
		if ((keys & UP) != 0)
			row = (row + n - 1) % n;
		else if ((keys & DOWN) != 0)
			row = (row + 1) % n;
		else if ((keys & (FIRE | LEFT_SOFT)) != 0)
		{
			MainCanvas.instance.reset();
			this.subOffset = 0;
			applySubmenu();
			return;
		}
		else if ((keys & RIGHT_SOFT) != 0)
		{
			MainCanvas.instance.reset();
			this.submenuOpen = false;
			this.menuScreen.setupSettings();
			MenuScreen.setSoftKeyLabels(0, 1);
			return;
		}
		this.subIndex = row >= 3 ? row + 1 : row;
	}

	/**
	 * Shows the text of topic subIndex from line subOffset, with the version as on the about
	 * screen. A tap calls it inside the canvas's pointer handling, so the canvas is reset later.
	 */
	public final void applySubmenu()
	{
		String text = BitmapFont.substitute(GMIDlet.midlet.getAppProperty("MIDlet-Version"), MenuScreen.strings[6][this.subIndex]);
		this.topicLines = this.bodyFont.wrapText(text, this.screenWidth - 20, 0)[0];
		this.topicShown = true;
		MenuScreen.setSoftKeyLabels(-1, 1);
	}

	//--------------------------------------------------------------
	// Drawing and keys
	//--------------------------------------------------------------

	public final void render(Graphics g)
	{
		if (phase == LOADING)
		{
			this.menuScreen.renderLoadingBar(g);
			return;
		}
		if (phase == DEMO_OVER)
		{
			this.menuScreen.renderHighlights(g);
			this.menuScreen.drawSoftKeys(g);
			return;
		}
		this.menuScreen.drawBackground(g);
		this.arena.drawArena(g);
		String status = this.mode == 3
			? MenuScreen.strings[3][6] + " " + this.wins[0] + (this.roundFrames > 0 ? "   " + MenuScreen.strings[3][5] + " " + (this.timeLeft * 120 / 1000) : "")
			: MenuScreen.strings[3][0] + " " + this.lives + "   " + MenuScreen.strings[3][30] + " " + this.stageShown / 10 + "-" + this.stageShown % 10;
		this.bodyFont.drawString(g, status, 4, 1, 20);
		this.bodyFont.drawString(g, MenuScreen.strings[3][1] + " " + this.arena.points, this.screenWidth - 4, 1, 24);
		int panelY = 40;
		if (this.submenuOpen)
			renderSubmenu(g);
		else if (this.menuActive && this.quitAsked)
			this.menuScreen.drawCentredPanel(g, this.toggleState, 10, (this.screenHeight - this.menuScreen.measureTextHeight()) / 2, this.screenWidth - 20, 0);
		else if (this.menuActive)
			this.menuScreen.drawSettingsPanel(g, this.itemIndex, 0, panelY, this.screenWidth, this.menuScreen.measureSettingsHeight() + 20);
		else if (phase == MESSAGE)
			this.menuScreen.drawMessageBox(g, this.messageLines);
		else if (phase == 10)
			this.menuScreen.drawCentredPanel(g, !this.toggleState, 10, 30, this.screenWidth - 20, 0);
		else if (phase == GAME_OVER)
			this.menuScreen.drawCentredPanel(g, false, 10, (this.screenHeight - this.menuScreen.measureTextHeight()) / 2, this.screenWidth - 20, 0);
		else
			this.arena.registerFireTap();
		this.menuScreen.drawSoftKeys(g);
	}

	/** The topic list with its cursor, or the chosen topic's text. */
	private void renderSubmenu(Graphics g)
	{
		int lineH = this.titleFont.lineHeight();
		if (this.topicShown)
		{
			int rows = Math.min(this.topicLines.length - this.subOffset, (this.screenHeight - 80) / this.bodyFont.lineHeight());
			this.menuScreen.drawFrame(g, 0, 30, this.screenWidth, rows * this.bodyFont.lineHeight() + 20);
			for (int i = 0; i < rows; i++)
				this.bodyFont.drawString(g, this.topicLines[this.subOffset + i], 10, 40 + i * this.bodyFont.lineHeight(), 20);
			return;
		}
		String[] topics = MenuScreen.strings[8];
		this.menuScreen.drawFrame(g, 0, 30, this.screenWidth, (topics.length - 1) * lineH + 10);
		for (int i = 0, row = 0; i < topics.length; i++)
		{
			if (i == 3)
				continue;
			int y = 35 + row * lineH;
			this.titleFont.drawString(g, topics[i], 36, y, 20);
			MainCanvas.instance.addAlignedMenuItem(0, row, 36, y, this.screenWidth - 60, lineH, 20);
			if (i == this.subIndex)
				this.titleFont.drawString(g, ">", 16, y, 20);
			row++;
		}
	}

	/** Keys go to the arena's queue; tick takes them. */
	public final void handleKey(int key)
	{
		this.arena.queueKey(key);
	}
}
