/*
 * Runs the game's front-end menus as a state machine keyed by screenState. update reads keys
 * through MainCanvas and calls the handler for the current screen, render draws the matching
 * screen, and changeScreen runs that screen's setup and sets its soft-key labels before the screen
 * is shown. Localised text is loaded from INI-style resources into the static strings table.
 * Settings, statistics and a three-entry score table persist in one record-store record. attach
 * and loadMenuImages must run before anything is drawn, since fonts, images and sprites are used
 * without null checks, and the shared paging fields back only one paged list at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * The item-id arrays (demoItems, menuOrder and the rest), spriteRects, arenaNameIds,
 * characterPalettes and noTimeLimitText are not declared in this class, which has no superclass,
 * so they come from GameConstants.
 */
public final class MenuScreen implements GameConstants
{
	/**
	 * bodyFont draws the scrolled text lists and the score lines. titleFont draws titles, paged
	 * lists, choices and soft keys. Both are set by attach.
	 */
	public BitmapFont bodyFont = null;
	public BitmapFont titleFont = null;
	/**
	 * Music controller set by attach. Its volume field seeds the settings toggle frame, and update
	 * restarts it after a pause.
	 */
	private TextTable music = null;
	public long startTime = 0L;
	/**
	 * When true, drawBackground fills one colour instead of tiling. Handlers set it when a game is
	 * chosen, and returnFromGame clears it.
	 */
	public boolean plainBackground = false;
	public boolean exitChosen = false;
	public boolean quickGame = false;
	/**
	 * Current screen code, shared by render, update and changeScreen. Code 0 runs the start-up
	 * loader once. A code with no case, such as 12, draws only the soft keys and takes no input
	 * here.
	 */
	public int screenState = 0;
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * checkDemoMode appends "_demo" to this name, so demo progress is kept in a separate record
	 * store.
	 */
	private String recordStoreName = "BombermanV2";
	/**
	 * Seven images read in order from /menu.bin: 0 is the background tile, 1 the frame tile, 2 the
	 * corner mark, 3 the sheet cut by spriteRects, and 4 to 6 the score-row icons.
	 */
	public Image[] uiImages = null;
	/**
	 * Row in the main menu and in the language list. changeScreen(1) sets it to the current
	 * language, and the language handler resets it to 0.
	 */
	public int menuCursor = 0;
	/**
	 * Settings row. handleSettingsMenuInput wraps it into 0..itemIds.length-1 after every key.
	 */
	public int optionCursor = 0;
	/**
	 * Help-topic row, used as an index into scrollStops to jump the about text.
	 */
	public int levelCursor = 0;
	/**
	 * Game-menu row. It is kept between visits, so setupGameMenu reopens the list on the last
	 * choice.
	 */
	public int slotCursor = 0;
	/**
	 * Battle-setup field, wrapped into 0..3: character, arena, round time, wins.
	 */
	public int fieldCursor = 0;
	/**
	 * Maps each visible row to a fixed item id, so handlers switch on the id rather than the row.
	 * The same row means different items depending on which array the setup chose.
	 */
	private int[] itemIds = null;
	private String titleText = null;
	/**
	 * Lines of the current screen. Paged lists truncate them in place, and scrollMenu clamps
	 * against their count.
	 */
	private String[] menuItems = null;
	private String[] secondaryItems = null;
	/**
	 * The two choice labels shown under the result panel. Null in either slot hides the choices.
	 */
	private String[] menuHints = new String[2];
	public int selectedRow = 0;
	public boolean optionToggled = false;
	public boolean subScreenActive = false;
	/**
	 * First visible line of drawScrollableList, clamped by scrollMenu.
	 */
	private int scrollOffset = 0;
	/**
	 * Persisted. While true, starting a game from the main menu goes through the hints question,
	 * which clears it.
	 */
	private boolean firstRun = true;
	/**
	 * Written by drawScrollableList during render and read by scrollMenu, so clamping uses the row
	 * count of the last drawn frame.
	 */
	private int visibleRows = 0;
	public int characterIndex = 0;
	public int arenaIndex = 0;
	public int roundSeconds = 0;
	public int winsNeeded = 0;
	public boolean confirmMode = false;
	/**
	 * Line offsets in the wrapped about text where each section begins, indexed by help topic.
	 */
	private int[] scrollStops;
	private String[] helpLines = null;
	public int modeIndex = 0;
	/**
	 * Set by pauseGame. While true, update ignores all screen input until the pause ends.
	 */
	private boolean pendingExit = false;
	private boolean exitDone = false;
	public MenuSprite[] menuSprites = null;
	public MenuSprite[] toggleSprites = null;
	private Image[] spriteImages = null;
	public Image[] characterImages = null;
	/**
	 * highestLevel through coins are persisted by saveProgress in the order written there.
	 */
	public int highestLevel;
	public long playTime;
	public int killCount;
	public int deathCount;
	public int coins;
	/**
	 * Score table of three entries, kept in descending order by insertScore. A zero time marks an
	 * empty slot on the score screen.
	 */
	public long[] scoreTimes = new long[3];
	public int[] scoreValues = new int[3];
	public int[] scoreLevels = new int[3];
	public int[] scoreStages = new int[3];
	public boolean hintsEnabled = false;
	public int difficultyLevel = 1;
	/**
	 * The lengths of unlockFlags and unlockCounts fix the size of the saved record. Changing
	 * either shifts every later field of stored data.
	 */
	public int[] unlockFlags = new int[12];
	public int[] unlockCounts = new int[6];
	public boolean compactLayout = false;
	/**
	 * Index of the first list item shown in the paged window.
	 */
	public int pageOffset = 0;
	/**
	 * Row of the highlight inside the paged window, from 0 to visible-1.
	 */
	private int pageTop = 0;
	/**
	 * Absolute index of the highlighted item. movePage returns it.
	 */
	private int cursorInPage = 0;
	private int pageX = 0;
	private int pageY = 0;
	private int pageWidth = 0;
	private int pageHeight = 0;
	/**
	 * List being paged. setupPagedList replaces it, so only the last list set up can be moved or
	 * drawn.
	 */
	private String[] pageLines = null;
	/**
	 * Text sections by slot: 0 soft keys, 1 menu, 2 options, 3 labels, 4 titles, 5 portal, 6
	 * help/about, 7 messages, 8 help titles, 9 history, 10 items, 11 and 12 hint and error texts.
	 */
	public static String[][] strings;
	/**
	 * One-based index into languageCodes. 0 means no language has been chosen yet.
	 */
	public static int languageIndex = 0;
	public static int languageCount;
	public static String[] languageCodes = null;
	public static String[] languageNames = null;

	/**
	 * Draws the screen for screenState and always finishes with the soft keys, so a code without a
	 * case still shows them.
	 */
	public final void render(Graphics g)
	{
		switch (this.screenState)
		{
		case 1:
			renderLanguageList(g);
			break;
		case 2:
			renderMusicQuestion(g);
			break;
		case 3:
			renderMainMenu(g);
			break;
		case 4:
			renderGameMenu(g);
			break;
		case 5:
			renderPortal(g);
			break;
		case 6:
			renderSettingsMenu(g);
			break;
		case 7:
			renderAbout(g);
			break;
		case 8:
			renderStatistics(g);
			break;
		case 9:
			renderHistory(g);
			break;
		case 10:
			renderScoreScreen(g);
			break;
		case 11:
			renderBattleSetup(g);
			break;
		case 13:
			renderExitQuestion(g);
			break;
		case 26:
			renderHintsQuestion(g);
		}

		drawSoftKeys(g);
	}

	public final void update()
	{
		// After pauseGame, input for the screens is suspended. Either consuming key -1 or exitDone
		// ends the pause, and the music is started again only if it is not already playing.
		if (this.pendingExit)
		{
			if ((heldKey(-1)) || (this.exitDone))
			{
				this.exitDone = false;
				this.pendingExit = false;
				if (Player.STARTED != this.music.getStatus())
				{
					try
					{
						Thread.sleep(100L);
					}
					catch (Exception ignored) {
					}
					this.music.play();
				}
			}
			return;
		}

		switch (this.screenState)
		{
		case 0:
			loadAndSelectLanguage();
			break;
		case 1:
			handleLanguageInput();
			break;
		case 2:
			handleMusicQuestionInput();
			break;
		case 3:
			handleMainMenuInput();
			break;
		case 4:
			handleGameMenuInput();
			break;
		case 5:
			handlePortalInput();
			break;
		case 6:
			handleSettingsMenuInput();
			break;
		case 7:
			handleAboutInput();
			break;
		case 8:
			handleStatisticsInput();
			break;
		case 9:
			handleHistoryInput();
			break;
		case 10:
			handleScoreInput();
			break;
		case 11:
			handleBattleSetupInput();
			break;
		case 13:
			handleExitQuestionInput();
			break;
		case 26:
			handleHintsQuestionInput();
		}
	}

	/**
	 * Reads seven length-prefixed images from /menu.bin. A read failure is printed and leaves the
	 * remaining entries null, and loadAssets still runs afterwards.
	 */
	public final void loadMenuImages()
	{
		DataInputStream dis = null;
		try
		{
			this.uiImages = new Image[7];

			dis = MainCanvas.openDataResource("/menu.bin");
			for (int i = 0; i < this.uiImages.length; i++) {
				this.uiImages[i] = MainCanvas.readImage(dis);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				MainCanvas.closeStream(dis);
			}
			catch (Exception localException1) {
			}
		}
		loadAssets();
	}

	/**
	 * Must be called before drawing. It also switches compactLayout off, so the full title bars
	 * are used.
	 */
	public final void attach(BitmapFont title, BitmapFont body, TextTable music, int width, int height)
	{
		this.titleFont = title;
		this.bodyFont = body;
		this.music = music;
		this.screenWidth = width;
		this.screenHeight = height;
		this.compactLayout = false;
	}

	/**
	 * Polls MainCanvas.isKeyHeld. The scroll and battle-setup value handlers use it, while one-off
	 * actions use heldKey.
	 */
	private static boolean pressedKey(int key)
	{
		return MainCanvas.isKeyHeld(key);
	}

	/**
	 * Wraps MainCanvas.consumeKey. Confirm, back and cursor steps go through it.
	 */
	private static boolean heldKey(int key)
	{
		return MainCanvas.consumeKey(key);
	}

	private static void clearKeys()
	{
		MainCanvas.clearKeys();
	}

	/**
	 * Start-up step run once from state 0. It checks for a demo build, restores saved progress
	 * (including languageIndex), then resolves the language and loads its strings. The language
	 * list is offered only when several languages exist and none was saved, because only then does
	 * chooseInitialLanguage return false.
	 */
	private void loadAndSelectLanguage()
	{
		checkDemoMode();
		this.exitChosen = false;
		// demoChecked is reused here as the flag that says the language list must be shown.
		demoChecked = false;
		severalLanguages = false;
		loadProgress();
		if (!chooseInitialLanguage())
		{
			demoChecked = true;
			// pickLanguageFromLocale always leaves a value of at least 1, so this guard only
			// matters if that changes.
			if (0 == languageIndex) {
				languageIndex = 1;
			}
			loadStrings();
		}
		else
		{
			loadStrings();
		}

		if (1 < languageCount) {
			severalLanguages = true;
		}
		changeScreen(((1 < languageCount) && (demoChecked)) ? 1 : 2);
	}

	public final void drawSelectionMarker(Graphics g)
	{
		this.menuSprites[2].draw(g, 2, this.screenWidth / 2 - 5, 8);
		this.menuSprites[2].nextFrame();
	}

	/**
	 * Tiles uiImages[0] from the top-left corner and lets Graphics clip the last partial tiles.
	 * For example, a width of 240 with 64-pixel tiles draws columns at 0, 64, 128 and 192.
	 */
	public final void drawBackground(Graphics g)
	{
		if (this.plainBackground)
		{
			g.setColor(15, 30, 102);
			g.fillRect(0, 0, this.screenWidth, this.screenHeight);
			return;
		}

		int w = this.uiImages[0].getWidth();
		int h = this.uiImages[0].getHeight();

		for (int x = 0; x < this.screenWidth; x += w) {
			for (int y = 0; y < this.screenHeight; y += h) {
				g.drawImage(this.uiImages[0], x, y, 20);
			}
		}
	}

	private void drawCursorLeft(Graphics g)
	{
		this.menuSprites[2].draw(g, 0, this.screenWidth / 2 - 5, 8);
		this.menuSprites[2].nextFrame();
	}

	/**
	 * Copies the names, because setupPagedList truncates items in place and would otherwise
	 * shorten languageNames as well. The list starts at y 85 and leaves 21 pixels free at the
	 * bottom, as the other screens do.
	 */
	private void buildLanguageMenu()
	{
		this.menuItems = new String[languageNames.length];
		for (int i = 0; i < languageNames.length; i++) {
			this.menuItems[i] = languageNames[i];
		}
		int availHeight = this.screenHeight - 85 - 21;
		setupPagedList(this.menuItems, this.menuCursor, 0, 85, this.screenWidth, availHeight);
	}

	private void renderLanguageList(Graphics g)
	{
		drawBackground(g);
		drawCursorLeft(g);

		renderFrame(g);
	}

	/**
	 * Confirm turns the zero-based row into the one-based languageIndex, reloads the strings for
	 * it, saves the choice and moves on to the music question.
	 */
	private void handleLanguageInput()
	{
		if (heldKey(270368))
		{
			languageIndex = (1 + this.menuCursor);
			loadStrings();

			this.menuCursor = 0;
			saveProgress();
			changeScreen(2);

			return;
		}

		if (heldKey(1028))
			this.menuCursor = movePage(false);
		else if (heldKey(65552))
			this.menuCursor = movePage(true);
	}

	/**
	 * Only the first page of wrapped text is kept. musicOn is preset to true, so the first choice
	 * is marked each time the question opens.
	 */
	private void setupMusicQuestion()
	{
		this.titleText = strings[4][0];
		this.menuItems = this.titleFont.wrapText(strings[7][0], this.screenWidth - 20, 0)[0];

		this.musicOn = true;
	}

	/**
	 * The title bar is drawn only if the box still fits above the bottom margin below it.
	 * Otherwise the title is dropped and the box moves up to y 77.
	 */
	private void renderMusicQuestion(Graphics g)
	{
		int y = 77 + menuItemOffset();

		drawBackground(g);
		drawCursorLeft(g);

		y += 8;

		int panelHeight = measureList(this.menuItems);
		if (y + panelHeight < this.screenHeight - 21) {
			drawTitleBar(g, this.titleText, 0, 77);
		} else {
			y = 77;
		}

		drawChoiceBox(g, this.menuItems, strings[3][23], strings[3][24], this.musicOn, 0, y, this.screenWidth);
	}

	/**
	 * Confirm applies the chosen setting. Enabling with volumeLevel 0 restores volumeLevel 3, so the level
	 * becomes 3 * 20 = 60 instead of 0.
	 */
	private void handleMusicQuestionInput()
	{
		if (heldKey(270368))
		{
			changeScreen(3);
			this.music.setEnabled(this.musicOn);
			if (this.musicOn)
			{
				if (this.volumeLevel <= 0) {
					this.volumeLevel = 3;
				}
			}
			else {
				this.volumeLevel = 0;
			}
			this.music.setLevel(this.volumeLevel * 20);
			this.music.setIndex(0);
		}
		else if (heldKey(66580))
		{
			// Key 66580 flips the marked choice. Confirm then applies it.
			this.musicOn = (!this.musicOn);
		}
	}

	/**
	 * Picks the id array by demo mode and by which of portalUrl and communityUrl were found. Then
	 * each row label is strings[1][id], and the list starts 8 pixels below the title bar.
	 */
	private void setupMainMenu()
	{
		this.titleText = strings[4][0];

		if (demoMode) {
			this.itemIds = demoItems;
		} else if ((null == portalUrl) && (null == communityUrl)) {
			this.itemIds = noLinkItems;
		} else if (null == portalUrl) {
			this.itemIds = noPortalItems;
		} else if (null == communityUrl) {
			this.itemIds = noCommunityItems;
		} else {
			this.itemIds = allLinkItems;
		}
		this.menuItems = new String[this.itemIds.length];
		for (int i = 0; i < this.menuItems.length; i++) {
			this.menuItems[i] = strings[1][this.itemIds[i]];
		}

		int top = 77 + menuItemOffset();

		top += 8;

		int availHeight = this.screenHeight - top - 21;

		setupPagedList(this.menuItems, this.menuCursor, 0, top, this.screenWidth, availHeight);
	}

	private void renderMainMenu(Graphics g)
	{
		drawBackground(g);
		drawTitleBar(g, this.titleText, 0, 77);
		drawCursorLeft(g);

		renderFrame(g);
	}

	/**
	 * Dispatches on the item id of the row. Id 0 goes to the hints question while firstRun is set,
	 * and to the game menu otherwise. Id 1 changes no screen and only sets quickGame and
	 * plainBackground. Back opens the exit question.
	 */
	private void handleMainMenuInput()
	{
		if (heldKey(270368))
		{
			int target;
			switch (this.itemIds[this.menuCursor])
			{
			case 0:
				if (this.firstRun) {
					target = 26;
				} else {
					target = 4;
				}
				break;
			case 1:
				this.quickGame = true;
				this.plainBackground = true;
				return;
			case 2:
				target = 9;
				break;
			case 3:
				target = 5;
				break;
			case 4:
				target = 6;
				break;
			case 5:
				target = 7;
				break;
			default:
				return;
			}
			changeScreen(target);
		}
		else if (heldKey(524288))
		{
			changeScreen(13);
		}
		else if (heldKey(1028))
		{
			this.menuCursor = movePage(false);
		}
		else if (heldKey(65552))
		{
			this.menuCursor = movePage(true);
		}
	}

	/**
	 * Height of the title bar (10 plus one title line), or 0 in compact layout, where no title is
	 * drawn.
	 */
	private int menuItemOffset()
	{
		if (this.compactLayout) {
			return 0;
		}
		return 10 + titleFont.lineHeight();
	}

	public final int drawTitleBar(Graphics g, String text, int x, int y)
	{
		return drawTitleBar(g, text, x, y, this.compactLayout);
	}

	/**
	 * Returns the height drawn, so callers can place content below it. Compact mode draws nothing
	 * and returns 0. Text anchor 3 centres the text both ways.
	 */
	public final int drawTitleBar(Graphics g, String text, int x, int y, boolean compact)
	{
		if (compact) {
			return 0;
		}
		int height = 10 + titleFont.lineHeight();
		drawFrame(g, x, y, this.screenWidth, height);
		titleFont.drawString(g, text, this.screenWidth / 2, y + titleFont.lineHeight() / 2 + 6, 3);
		return height;
	}

	private void renderFrame(Graphics g)
	{
		drawPagedFrame(g, true);
	}

	/**
	 * Sets up the shared paging state and truncates every item in place to 148 pixels. When the
	 * list is longer than the window and the highlight falls past the last visible row, the window
	 * shifts so the highlight sits on the bottom row. Example: height 110 and line height 20 give
	 * 5 visible rows; with 8 items and highlight 6, pageOffset becomes 2 and pageTop 4.
	 */
	private void setupPagedList(String[] items, int highlight, int x, int y, int width, int height)
	{
		this.pageLines = items;
		this.pageOffset = 0;
		this.pageTop = highlight;
		this.cursorInPage = highlight;
		this.pageX = x;
		this.pageY = y;
		this.pageWidth = width;
		this.pageHeight = height;

		for (int i = 0; i < items.length; i++) {
			items[i] = this.titleFont.truncate(items[i], 148);
		}
		int total = items.length;
		int lineH = titleFont.lineHeight();
		int visible = Math.min((height - 10) / lineH, total);
		boolean needPages = (height - 10) / lineH < total;
		if (needPages)
		{
			if (total < visible) {
				this.pageTop = (highlight - this.pageOffset);
			} else {
				if (this.pageOffset + (visible - 1) > this.pageTop) {
					return;
				}
				this.pageOffset = (this.pageTop - (visible - 1));
				this.pageTop = (visible - 1);
			}
		}
	}

	/**
	 * Moves the highlight one item and returns its absolute index, which callers store as their
	 * cursor. When paging, the window scrolls only once the highlight reaches its edge. Moving
	 * past the last item wraps to the top with the window reset, and moving before the first wraps
	 * to the end. Example: 8 items, 5 visible, stepping back from 0 gives cursor 7, pageOffset 3
	 * and pageTop 4.
	 */
	public final int movePage(boolean next)
	{
		String[] items = this.pageLines;
		int height = this.pageHeight;
		int total = items.length;
		int lineH = titleFont.lineHeight();
		int visible = Math.min((height - 10) / lineH, total);

		if (next)
		{
			if ((height - 10) / lineH < total)
			{
				// The highlight is already on the bottom row of the window, so the window scrolls
				// instead of the highlight row.
				if (this.pageOffset + (visible - 1) <= this.cursorInPage) {
					this.pageOffset += 1;
					this.pageTop = (visible - 1);
				} else {
					this.pageTop += 1;
				}
			} else {
				this.pageTop += 1;
			}
			this.cursorInPage += 1;
			if (items.length <= this.cursorInPage)
			{
				this.cursorInPage = 0;
				this.pageOffset = (this.pageTop = 0);
			}
		}
		else
		{
			if ((height - 10) / lineH < total)
			{
				// The highlight is on the top row, so the window scrolls back one item.
				if (this.pageTop <= 0) {
					this.pageOffset -= 1;
					this.pageTop = 0;
				} else {
					this.pageTop -= 1;
				}
			} else {
				this.pageTop -= 1;
			}
			this.cursorInPage -= 1;
			if (this.cursorInPage < 0)
			{
				this.cursorInPage = (items.length - 1);

				this.pageTop = (visible - 1);
				this.pageOffset = (total - visible);
			}
		}

		return this.cursorInPage;
	}

	/**
	 * Draws only the visible slice of the list. Each row is registered as a touch item by its
	 * position in the window, not its absolute index. The arrow sprite is placed on the pageTop
	 * row. When paging, both scroll arrows are shown whatever the position.
	 */
	private void drawPagedFrame(Graphics g, boolean active)
	{
		String[] items = this.pageLines;
		int x = this.pageX;
		int y = this.pageY;
		int width = this.pageWidth;
		int height = this.pageHeight;
		int total = items.length;
		int lineH = titleFont.lineHeight();
		int offset = this.pageOffset;
		int page = this.pageTop;
		int y_ = y + 2;
		int visible = Math.min((height - 10) / lineH, total);
		boolean needScroll = (height - 10) / lineH < total;

		if (active) {
			// The active argument chooses corner mask 0 (all four corners) or 1 (no top corners).
			drawTiledFrame(g, x, y, width, lineH * visible + 10, 0);
		} else {
			drawTiledFrame(g, x, y, width, lineH * visible + 10, 1);
		}
		for (int i = offset; i < offset + visible; i++)
		{
			titleFont.drawString(g, items[i], x + 36, y_, 20);
			MainCanvas.instance.addAlignedMenuItem(0, i - offset, x + 36, y_, titleFont.textWidth(items[i]), titleFont.lineHeight(), 20);
			y_ += lineH;
		}
		drawSpriteRegion(g, this.uiImages[3], 14, y + 7 + page * lineH, GameConstants.spriteRects[1][0], GameConstants.spriteRects[1][1], GameConstants.spriteRects[1][2], GameConstants.spriteRects[1][3]);
		drawScrollArrows(g, needScroll, needScroll);
	}

	/**
	 * Height of the panel drawChoiceBox draws for these lines, less 5 pixels, used to test whether
	 * a title bar still fits. Example: line height 16 and 3 lines give 48 + 40 + 10 - 5 = 93.
	 */
	private int measureList(String[] items)
	{
		int total = items.length;
		int lineH = titleFont.lineHeight();
		return lineH * total + lineH * 5 / 2 + 10 - 5;
	}

	/**
	 * Draws the wrapped lines centred, half a line of space, then the two choices registered as
	 * touch items 0 and 1. mode true marks the first choice and false the second, with arrow
	 * sprites on both sides of the marked text. Example: width 240 and a 40-pixel label give
	 * cursorOffset 60, so the arrows sit left of x 90 and at x 150.
	 */
	private void drawChoiceBox(Graphics g, String[] items, String oText, String pText, boolean mode, int x, int y, int width)
	{
		int total = items.length;
		int lineH = titleFont.lineHeight();
		int y_ = y + 2;
		drawFrame(g, x, y, width, lineH * total + lineH * 5 / 2 + 10);
		for (int i = 0; i < total; i++)
		{
			titleFont.drawString(g, items[i], x + width / 2, y_, 17);
			y_ += lineH;
		}

		y_ += lineH / 2;
		int uniqueIndex = 0;
		titleFont.drawString(g, oText, x + width / 2, y_, 17);
		MainCanvas.instance.addAlignedMenuItem(0, uniqueIndex++, x + width / 2, y_, titleFont.textWidth(oText), titleFont.lineHeight(), 17);
		y_ += lineH;
		titleFont.drawString(g, pText, x + width / 2, y_, 17);
		MainCanvas.instance.addAlignedMenuItem(0, uniqueIndex++, x + width / 2, y_, titleFont.textWidth(pText), titleFont.lineHeight(), 17);

		int cursorOffset = 20 + titleFont.textWidth(mode ? oText : pText);
		drawSpriteRegion(g, this.uiImages[3], x + width / 2 - cursorOffset / 2 - GameConstants.spriteRects[1][2], y + 7 + (mode ? total : total + 1) * lineH + lineH / 2, GameConstants.spriteRects[1][0], GameConstants.spriteRects[1][1], GameConstants.spriteRects[1][2], GameConstants.spriteRects[1][3]);
		drawSpriteRegion(g, this.uiImages[3], x + width / 2 + cursorOffset / 2, y + 7 + (mode ? total : total + 1) * lineH + lineH / 2, GameConstants.spriteRects[0][0], GameConstants.spriteRects[0][1], GameConstants.spriteRects[0][2], GameConstants.spriteRects[0][3]);
	}

	/**
	 * A negative index clears that label.
	 */
	public static void setSoftKeyLabels(int left, int right)
	{
		MainCanvas.setFontPaths(left < 0 ? null : strings[0][left], right < 0 ? null : strings[0][right]);
	}

	/**
	 * Both soft-key boxes are sized to the wider label so they match. An empty label draws no box.
	 * Text anchor 33 places the text by its bottom centre on the screen's bottom edge.
	 */
	public final void drawSoftKeys(Graphics g)
	{
		int leftW = titleFont.textWidth(MainCanvas.getFontPath(-6));
		int rightW = titleFont.textWidth(MainCanvas.getFontPath(-7));
		int regionW = Math.max(leftW, rightW);

		if (0 < MainCanvas.getFontPath(-6).length())
		{
			int x = 0;
			int y = this.screenHeight - titleFont.lineHeight() + 0;
			int w = regionW + 15;
			int h = titleFont.lineHeight() + 6;
			MainCanvas.instance.setDefaultRegion(0, -6, y, w, h);
			drawFrame(g, -6, y, w, h);
			titleFont.drawString(g, MainCanvas.getFontPath(-6), (regionW + 15) / 2 - 5, this.screenHeight + 0, 33);
		}

		if (0 < MainCanvas.getFontPath(-7).length())
		{
			int x = this.screenWidth - regionW - 7 - 3;
			int y = this.screenHeight - titleFont.lineHeight() + 0;
			int w = regionW + 16;
			int h = titleFont.lineHeight() + 6;
			MainCanvas.instance.setDefaultRegion(1, x, y, w, h);
			drawFrame(g, x, y, w, h);
			titleFont.drawString(g, MainCanvas.getFontPath(-7), this.screenWidth - regionW - 7 - 3 + (regionW + 16) / 2, this.screenHeight + 0, 33);
		}
	}

	/**
	 * Picks the demo id array, the variant offered with at least one coin, or the basic one, then
	 * builds the paged list starting on the last chosen row.
	 */
	private void setupGameMenu()
	{
		this.titleText = strings[4][1];

		if (demoMode) {
			this.itemIds = demoGameItems;
		} else if (1 <= this.coins) {
			this.itemIds = coinGameItems;
		} else {
			this.itemIds = basicGameItems;
		}
		this.menuItems = new String[this.itemIds.length];

		for (int i = 0; i < this.menuItems.length; i++) {
			this.menuItems[i] = strings[1][this.itemIds[i]];
		}

		int top = 77 + menuItemOffset();

		top += 8;

		int availHeight = this.screenHeight - top - 21;

		setupPagedList(this.menuItems, this.slotCursor, 0, top, this.screenWidth, availHeight);
	}

	public final void drawCursorRight(Graphics g)
	{
		this.menuSprites[2].draw(g, 1, this.screenWidth / 2 - 5, 8);
		this.menuSprites[2].nextFrame();
	}

	private void renderGameMenu(Graphics g)
	{
		drawBackground(g);
		drawTitleBar(g, this.titleText, 0, 77);
		drawCursorRight(g);

		renderFrame(g);
	}

	/**
	 * Ids 6 and 7 only set modeIndex and plainBackground and change no screen. Id 8 sets mode 2
	 * and goes to code 12, which has no case here. Id 9 opens battle setup, 10 statistics and 11
	 * scores.
	 */
	private void handleGameMenuInput()
	{
		if (heldKey(270368))
		{
			int target;
			switch (this.itemIds[this.slotCursor])
			{
			case 6:
				this.modeIndex = 0;
				this.plainBackground = true;
				return;
			case 7:
				this.modeIndex = 1;
				this.plainBackground = true;
				return;
			case 8:
				this.modeIndex = 2;
				target = 12;
				break;
			case 9:
				this.modeIndex = 3;
				target = 11;
				break;
			case 10:
				target = 8;
				break;
			case 11:
				target = 10;
				break;
			default:
				return;
			}
			changeScreen(target);
		}
		else if (heldKey(524288))
		{
			changeScreen(3);
		}
		else if (heldKey(1028))
		{
			this.slotCursor = movePage(false);
		}
		else if (heldKey(65552))
		{
			this.slotCursor = movePage(true);
		}
	}

	/**
	 * Loads each named section of the current language's text file into its fixed slot, then the
	 * portal text, then the demo and link settings. Any failure is swallowed, leaving the slots
	 * not yet read as null. languageIndex must be at least 1 here, since it is used minus one.
	 */
	private static void loadStrings()
	{
		try
		{
			String tag = languageCodes[(languageIndex - 1)];

			IniParser parser = null;
			try
			{
				// A fresh table is made on each call, so a failed load cannot leave sections from
				// the previous language mixed in.
				strings = new String[13][];

				parser = new IniParser("/text__" + tag + ".txt");
				strings[0] = parser.getLines("softkeys");
				strings[1] = parser.getLines("menu");
				strings[4] = parser.getLines("titles");
				strings[7] = parser.getLines("messages");
				strings[2] = parser.getLines("options");
				strings[6] = parser.getLines("helpabout");
				strings[3] = parser.getLines("labels");
				strings[8] = parser.getLines("helptitle");
				strings[9] = parser.getLines("history");
				strings[10] = parser.getLines("items");
				strings[11] = parser.getLines("bthints");
				strings[12] = parser.getLines("bterrors");

				parser = new IniParser("/portal__" + tag + ".txt");
				strings[5] = parser.getLines("portal");
			}
			catch (Exception e) {
			}
			loadLanguageData(languageIndex - 1);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Returns false only when several languages are available and none was saved. In that case the
	 * locale picks a starting choice and the caller offers the list. With at most one language,
	 * the first is forced.
	 */
	private boolean chooseInitialLanguage()
	{
		loadLanguageList();
		if (languageCount <= 1)
		{
			languageIndex = 1;
			return true;
		}
		if (0 == languageIndex)
		{
			pickLanguageFromLocale();
			return false;
		}
		return true;
	}

	/**
	 * A "demo" section in lang.txt marks a demo build and gives it a separate record store. A
	 * missing file leaves demo mode off.
	 */
	private void checkDemoMode()
	{
		demoMode = false;
		IniParser parser = null;
		try
		{
			parser = new IniParser("lang.txt");
			if (parser.hasSection("demo"))
			{
				demoMode = true;
				this.recordStoreName = (this.recordStoreName + "_demo");
			}
			parser.release();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Each line of the lang section has the form "code,name". Only languages whose text resource
	 * opens are kept, and languageCodes is compacted in the same order as the names. languageNames
	 * is then rebuilt at the exact count. If lang.txt cannot be read, the resulting exception is
	 * swallowed and the lists are left as they were.
	 */
	private static void loadLanguageList()
	{
		IniParser fileObj = null;
		try
		{
			try
			{
				fileObj = new IniParser("lang.txt");
			}
			catch (Exception e) {
			}
			String[] section = fileObj.getLines("lang");
			languageCodes = new String[section.length];
			languageNames = new String[section.length];
			int pos = 0;

			Vector list = new Vector();
			for (int i = 0; i < section.length; i++)
			{
				int z = section[i].indexOf(",");
				languageCodes[pos] = section[i].substring(0, z);
				languageNames[pos] = section[i].substring(z + 1, section[i].length());
				try
				{
					// Closing fails when the text resource is missing.
					DataInputStream is = new DataInputStream(GMIDlet.midlet.getClass().getResourceAsStream("/text__" + languageCodes[pos] + ".txt"));
					is.close();
				}
				catch (Exception e)
				{
					continue;
				}
				list.addElement(languageNames[pos]);
				pos++;
			}
			languageCount = pos;
			languageNames = new String[languageCount];
			pos = 0;
			for (Enumeration eL = list.elements(); eL.hasMoreElements(); pos++) {
				languageNames[pos] = ((String)eL.nextElement());
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Picks the first code that the device locale starts with, and falls back to 1 when no code
	 * matches or no locale is set. Example: locale "de-DE" with codes {en, de} gives 2.
	 */
	private static void pickLanguageFromLocale()
	{
		String locale = System.getProperty("microedition.locale");
		if (locale != null)
		{
			for (languageIndex = 1; (languageIndex <= languageCount) && (!locale.startsWith(languageCodes[(languageIndex - 1)])); languageIndex += 1) {
			}
			if (languageIndex < languageCount + 1) {
				return;
			}
		}
		languageIndex = 1;
	}

	/**
	 * One static saved clip. A nested saveClip would overwrite it, so frame drawers must not call
	 * each other between save and restore.
	 */
	private static int clipX = 0;
	private static int clipY = 0;
	private static int clipWidth = 0;
	private static int clipHeight = 0;

	private static void saveClip(Graphics g)
	{
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	private static void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Narrows the clip to the intersection of the saved clip and the given rectangle, and returns
	 * false without changing the clip when they do not overlap. Example: saved clip 0,0,240,320
	 * and rectangle 200,10,100,20 give 200,10,40,20.
	 */
	private static boolean intersectClip(Graphics g, int x, int y, int w, int h)
	{
		int bx = clipX;
		int by = clipY;
		int bw = clipWidth;
		int bh = clipHeight;
		int ax = Math.max(x, bx);

		int ay = Math.max(y, by);
		int aw = Math.min(x + w, bx + bw);
		int ah = Math.min(y + h, by + bh);
		w = aw - ax;
		h = ah - ay;
		if ((w < 0) || (h < 0)) {
			return false;
		}
		g.setClip(ax, ay, w, h);
		return true;
	}

	/**
	 * Resets MainCanvas first, then records the code and runs the screen's setup. Most cases set
	 * their soft keys before setup and return. Cases 1, 2 and 26 set them after the switch. An
	 * unknown code keeps the new screenState and leaves the labels unchanged.
	 */
	private void changeScreen(int code)
	{
		MainCanvas.instance.reset();
		this.screenState = code;
		int currentSoft;
		int rightSoft;
		switch (code)
		{
		case 1:
			// Starts the language list on the language currently in use.
			this.menuCursor = languageIndex - 1;
			buildLanguageMenu();
			currentSoft = 0;
			rightSoft = -1;
			break;
		case 2:
			setupMusicQuestion();
			currentSoft = 0;
			rightSoft = -1;
			break;
		case 3:
			setSoftKeyLabels(0, 2);
			setupMainMenu();
			return;
		case 4:
			setSoftKeyLabels(0, 1);
			this.quickGame = false;
			setupGameMenu();
			return;
		case 5:
			setSoftKeyLabels(0, 1);
			setupPortalMenu();
			return;
		case 6:
			setSoftKeyLabels(7, 1);
			setupSettingsMenu();
			return;
		case 7:
			setSoftKeyLabels(8, 1);
			setupAboutScreen();
			return;
		case 8:
			setSoftKeyLabels(-1, 1);
			setupStatistics();
			return;
		case 9:
			setSoftKeyLabels(0, 1);
			setupHistory();
			return;
		case 10:
			setSoftKeyLabels(-1, 1);
			setupScoreScreen();
			return;
		case 11:
			setSoftKeyLabels(0, 1);
			setupBattleSetup();
			return;
		case 13:
			setSoftKeyLabels(0, 1);
			setupExitQuestion();
			return;
		case 26:
			setupHintsQuestion();
			currentSoft = 0;
			rightSoft = 1;
			break;
		default:
			return;
		}

		setSoftKeyLabels(currentSoft, rightSoft);
	}

	/**
	 * Writes the whole progress in one record. The field order here must match loadProgress
	 * exactly.
	 */
	public final void saveProgress()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(this.recordStoreName, true);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bo);
			byte[] data = null;
			try
			{
				dos.writeInt(languageIndex);
				dos.writeLong(installTime);
				dos.writeInt(playerId1);
				dos.writeInt(playerId2);
				dos.writeBoolean(this.musicOn);
				dos.writeBoolean(this.soundOn);
				dos.writeInt(this.volumeLevel);
				dos.writeInt(this.difficultyLevel);
				dos.writeBoolean(this.hintsEnabled);
				dos.writeBoolean(this.firstRun);
				dos.writeInt(this.highestLevel);
				dos.writeLong(this.playTime);
				dos.writeInt(this.killCount);
				dos.writeInt(this.deathCount);
				dos.writeInt(this.coins);
				for (int i = 0; i < this.unlockFlags.length; i++) {
					dos.writeInt(this.unlockFlags[i]);
				}
				for (int i = 0; i < this.unlockCounts.length; i++) {
					dos.writeInt(this.unlockCounts[i]);
				}
				for (int i = 0; i < 3; i++)
				{
					dos.writeLong(this.scoreTimes[i]);
					dos.writeInt(this.scoreValues[i]);
					dos.writeInt(this.scoreLevels[i]);
					dos.writeInt(this.scoreStages[i]);
				}
				dos.flush();
				data = bo.toByteArray();
				// setRecord throws InvalidRecordIDException when record 1 does not exist yet.
				// Adding to a new, empty store then creates it, as the first record ID is 1.
				rs.setRecord(1, data, 0, data.length);
			}
			catch (InvalidRecordIDException e)
			{
				rs.addRecord(data, 0, data.length);
			}
			finally
			{
				rs.closeRecordStore();
			}
			dos.close();
			bo.close();
			System.gc();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads record 1 in saveProgress order. A missing or empty record is replaced by 1024 zero
	 * bytes and reset is set, so languageIndex reads as 0, which chooseInitialLanguage treats as
	 * not chosen. The other fields then take defaults instead of being read.
	 */
	private void loadProgress()
	{
		boolean reset = false;
		try
		{
			byte[] data = null;
			try
			{
				RecordStore rs = RecordStore.openRecordStore(this.recordStoreName, true);
				try
				{
					data = rs.getRecord(1);
					if ((null == data) || (data.length == 0)) {
						throw new IllegalStateException();
					}
				}
				catch (Exception e)
				{
					data = new byte[1024];
					reset = true;
				}
				rs.closeRecordStore();
				System.gc();
			}
			catch (Exception localException1) {
			}
			try
			{
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

				languageIndex = dis.readInt();
				if (reset)
				{
					this.musicOn = true;
					this.soundOn = true;
					this.volumeLevel = 3;
					this.hintsEnabled = false;
					this.difficultyLevel = 1;
					this.firstRun = true;
					// Seeds the score table with entries at levels 11, 6 and 3, already in
					// descending order.
					insertScore(2500, 1900, 11);
					insertScore(1000, 950, 6);
					insertScore(600, 570, 3);
					// Install time and player ids are made once per run of the program. They are
					// static, so they survive a reset in the same session.
					if (installTime == 0L)
					{
						installTime = System.currentTimeMillis();

						Random rnd = new Random(System.currentTimeMillis());
						playerId2 = rnd.nextInt();
						playerId1 = (int)System.currentTimeMillis() + Math.abs(rnd.nextInt() % 10000) + 12345;
					}
				}
				else
				{
					installTime = dis.readLong();
					playerId1 = dis.readInt();
					playerId2 = dis.readInt();
					this.musicOn = dis.readBoolean();
					this.soundOn = dis.readBoolean();
					this.volumeLevel = dis.readInt();
					this.difficultyLevel = dis.readInt();
					this.hintsEnabled = dis.readBoolean();
					this.firstRun = dis.readBoolean();
					this.highestLevel = dis.readInt();
					this.playTime = dis.readLong();
					this.killCount = dis.readInt();
					this.deathCount = dis.readInt();
					this.coins = dis.readInt();
					for (int i = 0; i < this.unlockFlags.length; i++) {
						this.unlockFlags[i] = dis.readInt();
					}
					for (int i = 0; i < this.unlockCounts.length; i++) {
						this.unlockCounts[i] = dis.readInt();
					}
					for (int i = 0; i < 3; i++)
					{
						this.scoreTimes[i] = dis.readLong();
						this.scoreValues[i] = dis.readInt();
						this.scoreLevels[i] = dis.readInt();
						this.scoreStages[i] = dis.readInt();
					}
				}
				dis.close();
				System.gc();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * With gameOver, the main menu is kept and set up again, as a pause panel took its title.
	 * Otherwise the game menu is shown.
	 */
	public final void returnFromGame(boolean gameOver)
	{
		if (gameOver) {
			setSoftKeyLabels(0, 2);
			setupMainMenu();
		} else {
			setSoftKeyLabels(0, 1);
			changeScreen(4);
		}
		this.music.setIndex(0);
		this.plainBackground = false;
	}

	/**
	 * Draws a 6 by 6 outline, since drawRect covers width plus one, with the corner image inside
	 * it.
	 */
	public final void drawSelectionCorner(Graphics g, int x, int y)
	{
		g.setColor(16760324);
		g.drawRect(x, y, 5, 5);
		g.drawImage(this.uiImages[2], x + 1, y + 1, 20);
	}

	public final void drawFrame(Graphics g, int x, int y, int w, int h)
	{
		drawTiledFrame(g, x, y, w, h, 0);
	}

	/**
	 * Tiles uiImages[1] over the rectangle under a clip, so partial tiles do not spill, then
	 * outlines it and adds corner marks. cornerMask 0 draws all four corners, 1 skips the top
	 * pair, 2 skips the bottom pair and 3 draws none. Width and height are reduced by one so the
	 * outline stays inside w by h.
	 */
	public final void drawTiledFrame(Graphics g, int x, int y, int w, int h, int cornerMask)
	{
		try
		{
			saveClip(g);

			intersectClip(g, x, y, w, h);

			int iw = this.uiImages[1].getWidth();
			int ih = this.uiImages[1].getHeight();
			for (int bx = 0; bx < w; bx += iw) {
				for (int by = 0; by < h; by += ih) {
					g.drawImage(this.uiImages[1], x + bx, y + by, 20);
				}
			}
			w--;
			h--;
			g.setColor(16760324);
			g.drawRect(x, y, w, h);
			if (3 != cornerMask)
			{
				if (1 != cornerMask)
				{
					drawSelectionCorner(g, x, y);
					drawSelectionCorner(g, x + w - 5, y);
				}
				if (2 != cornerMask)
				{
					drawSelectionCorner(g, x, y + h - 5);
					drawSelectionCorner(g, x + w - 5, y + h - 5);
				}
			}

			restoreClip(g);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies one region of a sheet with the top-left anchor (20).
	 */
	public static void drawSpriteRegion(Graphics g, Image src, int dx, int dy, int sx, int sy, int sw, int sh)
	{
		MainCanvas.drawSprite(g, src, dx, dy, sx, sy, sw, sh, 20);
	}

	/**
	 * optionToggled starts false, so the second choice is marked when the question opens.
	 */
	private void setupExitQuestion()
	{
		this.titleText = strings[4][13];
		String[][] helpText = this.titleFont.wrapText(strings[7][1], this.screenWidth - 20, 0);

		this.secondaryItems = helpText[0];
		this.optionToggled = false;
	}

	private void renderExitQuestion(Graphics g)
	{
		int y = 77 + menuItemOffset();

		drawBackground(g);
		drawCursorLeft(g);

		y += 8;

		int boxHeight = measureList(this.secondaryItems);
		if (y + boxHeight < this.screenHeight - 21) {
			drawTitleBar(g, this.titleText, 0, 77);
		} else {
			y = 77;
		}

		drawChoiceBox(g, this.secondaryItems, strings[3][23], strings[3][24], this.optionToggled, 0, y, this.screenWidth);
	}

	private void handleExitQuestionInput()
	{
		if (heldKey(270368))
		{
			// Only the first choice releases the music and sets exitChosen; the second
			// returns to the main menu.
			if (this.optionToggled)
			{
				this.music.release();
				this.exitChosen = true;
			}
			else
			{
				changeScreen(3);
			}
		}
		else if (heldKey(524288))
		{
			changeScreen(3);
		}
		else if (heldKey(66580))
		{
			this.optionToggled = (!this.optionToggled);
		}
	}

	/**
	 * Steps one line and clamps to 0..length-visibleRows. Example: 12 lines with 5 visible allow
	 * offsets 0 to 7. visibleRows never exceeds the list length, so the upper clamp cannot go
	 * below 0.
	 */
	public final void scrollMenu(boolean up, boolean down)
	{
		if (up) {
			this.scrollOffset -= 1;
		} else if (down) {
			this.scrollOffset += 1;
		}
		if (this.scrollOffset < 0) {
			this.scrollOffset = 0;
		}
		int limit = this.menuItems.length;
		if (limit - this.scrollOffset < this.visibleRows) {
			this.scrollOffset = (limit - this.visibleRows);
		}
	}

	/**
	 * Besides drawing, stores visibleRows for scrollMenu. The frame is sized to the rows shown,
	 * and the arrows appear only in a direction that has more lines.
	 */
	private void drawScrollableList(Graphics g, String[] items, int start, int x, int y, int width, int height)
	{
		int total = items.length;
		int lineH = this.bodyFont.lineHeight();
		int iy = y + 2;

		this.visibleRows = Math.min((height - 20) / lineH, total);

		drawFrame(g, x, y, width, lineH * this.visibleRows + 20);
		for (int i = start; (i < start + this.visibleRows) && (total > i); i++)
		{
			this.bodyFont.drawString(g, items[i], x + 10, iy, 20);
			iy += lineH;
		}

		drawScrollArrows(g, start > 0, total - this.visibleRows > start);
	}

	/**
	 * Both arrows share one framed box centred near the bottom. Their touch regions include the
	 * current translation, so they line up with the screen when Graphics is translated.
	 */
	private void drawScrollArrows(Graphics g, boolean canUp, boolean canDown)
	{
		int x = this.screenWidth / 2 - GameConstants.spriteRects[2][2] - 5;
		int y = this.screenHeight - GameConstants.spriteRects[2][3] - 10;
		int fw = GameConstants.spriteRects[2][2] + GameConstants.spriteRects[3][2] + 10;
		int fh = GameConstants.spriteRects[2][3] + 10;
		if ((canUp) || (canDown)) {
			drawFrameBorder(g, x, y, fw, fh);
		}
		if (canUp) {
			Image src = this.uiImages[3];
			int dx = x + 5;
			int dy = y + 5;
			int sw = GameConstants.spriteRects[2][2];
			int sh = GameConstants.spriteRects[2][3];
			MainCanvas.instance.setDpadRegion(0, dx + g.getTranslateX(), dy + g.getTranslateY(), sw, sh);
			drawSpriteRegion(g, src, dx, dy, GameConstants.spriteRects[2][0], GameConstants.spriteRects[2][1], sw, sh);
		}
		if (canDown) {
			Image src = this.uiImages[3];
			int dx = x + GameConstants.spriteRects[3][2] + 5;
			int dy = y + 5;
			int sw = GameConstants.spriteRects[3][2];
			int sh = GameConstants.spriteRects[3][3];
			MainCanvas.instance.setDpadRegion(1, dx + g.getTranslateX(), dy + g.getTranslateY(), sw, sh);
			drawSpriteRegion(g, src, dx, dy, GameConstants.spriteRects[3][0], GameConstants.spriteRects[3][1], sw, sh);
		}
	}

	/**
	 * Tiles the frame like drawTiledFrame, but its outline stops one pixel short at each corner,
	 * so the corners stay open, and no corner marks are drawn.
	 */
	private void drawFrameBorder(Graphics g, int x, int y, int w, int h)
	{
		try
		{
			saveClip(g);

			intersectClip(g, x, y, w, h);

			int iw = this.uiImages[1].getWidth();
			int ih = this.uiImages[1].getHeight();
			for (int bx = 0; bx < w; bx += iw) {
				for (int by = 0; by < h; by += ih) {
					g.drawImage(this.uiImages[1], x + bx, y + by, 20);
				}
			}
			g.setColor(16760324);
			g.drawLine(x + 1, y, x + w - 2, y);
			g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
			g.drawLine(x, y + 1, x, y + h - 2);
			g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);

			restoreClip(g);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void setupPortalMenu()
	{
		this.titleText = strings[4][4];

		String[][] portalLines = this.bodyFont.wrapText(strings[5][0], this.screenWidth - 20, 0);
		this.menuItems = portalLines[0];
		this.scrollOffset = 0;
	}

	/**
	 * The link key is tested on its own and not chained with else, so a back press in the same
	 * frame is still handled.
	 */
	private void handlePortalInput()
	{
		if (heldKey(262144)) {
			openPlatformUrl(portalUrl);
		}
		if (heldKey(524288))
		{
			changeScreen(3);
		}
		else
		{
			if (pressedKey(1028)) {
				scrollMenu(true, false);
			} else if (pressedKey(65552)) {
				scrollMenu(false, true);
			}
		}
	}

	private void renderPortal(Graphics g)
	{
		drawBackground(g);
		int y = drawTitleBar(g, this.titleText, 0, 77);
		drawCursorLeft(g);

		y += 77 + 8;
		int availHeight = this.screenHeight - y - 21;
		drawScrollableList(g, this.menuItems, this.scrollOffset, 0, y, this.screenWidth, availHeight);
	}

	private void setupHistory()
	{
		this.titleText = strings[4][3];

		String[][] historyLines = this.bodyFont.wrapText(strings[7][15], this.screenWidth - 20, 0);

		this.menuItems = historyLines[0];
		this.scrollOffset = 0;
	}

	/**
	 * Submits the best stored level, scoreLevels[0], through buildSubmitUrl.
	 */
	private void handleHistoryInput()
	{
		if (heldKey(262144))
		{
			openPlatformUrl(buildSubmitUrl(this.scoreLevels[0]));
		}
		else if (heldKey(524288))
		{
			changeScreen(3);
		}
		else
		{
			if (pressedKey(1028)) {
				scrollMenu(true, false);
			} else if (pressedKey(65552)) {
				scrollMenu(false, true);
			}
		}
	}

	private void renderHistory(Graphics g)
	{
		drawBackground(g);
		int y = drawTitleBar(g, this.titleText, 0, 77);
		drawCursorLeft(g);

		y += 77 + 8;
		int availHeight = this.screenHeight - y - 21;
		drawScrollableList(g, this.menuItems, this.scrollOffset, 0, y, this.screenWidth, availHeight);
	}

	/**
	 * Joins the about sections (all but the last, and skipping 4 and 5) with "||" and wraps them
	 * as one text. scrollStops records where each section starts: the previous start plus its
	 * wrapped lines plus one blank line. Example: sections of 3 and 2 lines give stops 0, 4 and 7.
	 * Section 8 gets a "Demo " prefix in a demo build.
	 */
	private void setupAboutScreen()
	{
		this.titleText = strings[4][6];

		StringBuffer buf = new StringBuffer();
		int offset = strings[6].length - 1;

		this.scrollStops = new int[offset - 1];
		this.scrollStops[0] = 0;

		int scrollIndex = 0;
		String version = ((MIDlet)GMIDlet.midlet).getAppProperty("MIDlet-Version");
		for (int i = 0; i < offset; i++)
		{
			if ((5 == i) || (4 == i)) {
				continue;
			}
			String entry = BitmapFont.substitute(version, strings[6][i]);
			if ((8 == i) && (entry.indexOf("Bomberman") != -1) && (showDemoMessage)) {
				entry = "Demo " + entry;
			}
			String[][] wrapped = this.bodyFont.wrapText(entry, this.screenWidth - 20, 0);
			String[] aboutLines = wrapped[0];

			if (i + 1 < offset) {
				this.scrollStops[(scrollIndex + 1)] = (this.scrollStops[scrollIndex] + aboutLines.length + 1);
			}
			buf.append(entry);
			buf.append("||");
			scrollIndex++;
		}
		this.menuItems = this.bodyFont.wrapText(buf.toString(), this.screenWidth - 20, 0)[0];
		this.scrollOffset = 0;

		this.confirmMode = false;

		setupHelpMenu();
	}

	/**
	 * Key 262144 opens the topic list over the text. While it is open, all input goes to
	 * handleHelpInput.
	 */
	private void handleAboutInput()
	{
		if (this.confirmMode)
		{
			handleHelpInput();
		}
		else if (heldKey(524288))
		{
			changeScreen(3);
		}
		else if (heldKey(262144))
		{
			MainCanvas.instance.reset();
			this.confirmMode = true;
			setSoftKeyLabels(0, -1);
		}
		else
		{
			if (pressedKey(1028)) {
				scrollMenu(true, false);
			} else if (pressedKey(65552)) {
				scrollMenu(false, true);
			}
		}
	}

	private void renderAbout(Graphics g)
	{
		drawBackground(g);
		int y = drawTitleBar(g, this.titleText, 0, 77);
		drawCursorLeft(g);

		y += 77 + 8;
		int availHeight = this.screenHeight - y - 21;
		if (this.confirmMode) {
			renderHelpOverlay(g);
		} else {
			drawScrollableList(g, this.menuItems, this.scrollOffset, 0, y, this.screenWidth, availHeight);
		}
	}

	/**
	 * Takes the help titles while skipping entries 4 and 5, as setupAboutScreen does, so each
	 * topic row lines up with its entry in scrollStops.
	 */
	private void setupHelpMenu()
	{
		int offset = strings[8].length - 1;
		this.helpLines = new String[offset - 1];
		int idx = 0;
		for (int i = 0; i < strings[8].length; i++)
		{
			if ((4 == i) || (5 == i)) {
				continue;
			}
			this.helpLines[idx] = strings[8][i];
			idx++;
		}

		int top = 77 + menuItemOffset();

		top += 8;

		int availHeight = this.screenHeight - top - 21;

		setupPagedList(this.helpLines, this.levelCursor, 0, top, this.screenWidth, availHeight);
	}

	/**
	 * Confirm closes the topic list and jumps the text to the chosen section's start.
	 */
	private void handleHelpInput()
	{
		if (heldKey(270368))
		{
			MainCanvas.instance.reset();
			this.confirmMode = false;
			this.scrollOffset = this.scrollStops[this.levelCursor];
			setSoftKeyLabels(8, 1);
			return;
		}

		if (heldKey(1028))
			this.levelCursor = movePage(false);
		else if (heldKey(65552))
			this.levelCursor = movePage(true);
	}

	private void renderHelpOverlay(Graphics g)
	{
		renderFrame(g);
	}

	private void setupStatistics()
	{
		this.titleText = strings[4][11];
		String[][] s = this.bodyFont.wrapText(strings[9][0], this.screenWidth - 20, 0);
		this.menuItems = s[0];
		this.scrollOffset = 0;
	}

	/**
	 * Back returns to the game menu, which opened this screen.
	 */
	private void handleStatisticsInput()
	{
		if (heldKey(524288))
		{
			changeScreen(4);
		}
		else
		{
			if (pressedKey(1028)) {
				scrollMenu(true, false);
			} else if (pressedKey(65552)) {
				scrollMenu(false, true);
			}
		}
	}

	private void renderStatistics(Graphics g)
	{
		drawBackground(g);
		int y = drawTitleBar(g, this.titleText, 0, 77);
		drawCursorLeft(g);

		y += 77 + 8;
		int availHeight = this.screenHeight - y - 21;
		drawScrollableList(g, this.menuItems, this.scrollOffset, 0, y, this.screenWidth, availHeight);
	}

	/**
	 * Called after a language change. It reloads every string and rebuilds the labels, keeping
	 * optionCursor so the highlight stays on the language row.
	 */
	private void reloadSettingsMenu()
	{
		loadStrings();
		this.titleText = strings[4][5];
		if (severalLanguages) {
			this.itemIds = languageSettingsItems;
		} else {
			this.itemIds = noLanguageSettingsItems;
		}
		this.menuItems = new String[this.itemIds.length];

		for (int i = 0; i < this.menuItems.length; i++) {
			this.menuItems[i] = strings[2][this.itemIds[i]];
		}
		setSoftKeyLabels(7, 1);
	}

	/**
	 * The rows include the language item only when several languages are available.
	 */
	private void setupSettingsMenu()
	{
		this.titleText = strings[4][5];

		if (severalLanguages) {
			this.itemIds = languageSettingsItems;
		} else {
			this.itemIds = noLanguageSettingsItems;
		}
		this.menuItems = new String[this.itemIds.length];

		for (int i = 0; i < this.menuItems.length; i++) {
			this.menuItems[i] = strings[2][this.itemIds[i]];
		}

		// The toggle frame comes from the music volume: 60 gives 60 / 20 * 2 + 3 = 9.
		int frameIndex = this.music.volume / 20 * 2 + 3;
		this.toggleSprites[0].setFrame(frameIndex, false);
		this.toggleSprites[0].play();

		// The sound toggle frame is 1 when sound is on and 0 when off.
		this.toggleSprites[1].setFrame(this.soundOn ? 1 : 0, false);
		this.toggleSprites[1].play();
	}

	/**
	 * Rows are handled by item id: 0 hints, 1 sound, 2 volumeLevel from 0 to 5, 3 difficulty 1 or 2, 4
	 * language. Settings are saved only when leaving with back.
	 */
	private void handleSettingsMenuInput()
	{
		if (heldKey(524288))
		{
			saveProgress();
			changeScreen(3);
		}
		else if (heldKey(1028))
		{
			this.optionCursor -= 1;
			setSoftKeyLabels(7, 1);
		}
		else if (heldKey(65552))
		{
			this.optionCursor += 1;
			setSoftKeyLabels(7, 1);
		}
		else if (heldKey(4098))
			switch (this.itemIds[this.optionCursor])
			{
			case 0:
				this.hintsEnabled = (!this.hintsEnabled);
				break;
			case 2:
				if (0 < this.volumeLevel) {
					// Example: volumeLevel 3 gives frame 16 before dropping to 2.
					this.toggleSprites[0].setFrame(5 - this.volumeLevel + 14, false);
				}
				// The music volume is volumeLevel * 20, from 0 to 100. Reaching 0 also turns music
				// off.
				this.volumeLevel = Math.max(0, this.volumeLevel - 1);
				this.music.setLevel(this.volumeLevel * 20);
				if (this.volumeLevel <= 0)
				{
					this.musicOn = false;
					this.music.setEnabled(this.musicOn);
				}
				break;
			case 3:
				this.difficultyLevel = (1 == this.difficultyLevel ? 2 : 1);
				break;
			case 4:
				languageIndex -= 1;
				if (languageIndex <= 0) {
					languageIndex = languageCount;
				}
				reloadSettingsMenu();
				break;
			case 1:
				// The toggle frame is set from the old state before soundOn flips, which gives the
				// frame for the new state.
				this.toggleSprites[1].setFrame(this.soundOn ? 0 : 1, false);

				this.soundOn = (!this.soundOn);
				MainCanvas.vibrateIfEnabled();
			}
		else if (heldKey(16392))
		{
			switch (this.itemIds[this.optionCursor])
			{
			default:
				break;
			case 0:
				this.hintsEnabled = (!this.hintsEnabled);
				break;
			case 2:
				if (this.volumeLevel < 5) {
					// Example: volumeLevel 3 gives frame 10 before rising to 4.
					this.toggleSprites[0].setFrame(this.volumeLevel * 2 + 4, false);
				}
				this.volumeLevel = Math.min(5, this.volumeLevel + 1);
				this.music.setLevel(this.volumeLevel * 20);

				this.musicOn = true;
				this.music.setEnabled(this.musicOn);
				this.music.play();
				break;
			case 3:
				this.difficultyLevel = (1 == this.difficultyLevel ? 2 : 1);
				break;
			case 4:
				// Wraps past the last language to 1. Example: languageCount 3 and index 3 give 1.
				languageIndex += 1;
				if (languageCount < languageIndex) {
					languageIndex = 1;
				}
				reloadSettingsMenu();
				break;
			case 1:
				this.toggleSprites[1].setFrame(this.soundOn ? 0 : 1, false);

				this.soundOn = (!this.soundOn);
				MainCanvas.vibrateIfEnabled();
			}
		}
		else if (heldKey(270368))

			switch (this.itemIds[this.optionCursor])
			{
			case 0:
				this.hintsEnabled = (!this.hintsEnabled);
				break;
			case 2:
				// The confirm key cycles volumeLevel up to 5, then back to 0.
				if (5 <= this.volumeLevel)
				{
					if (0 < this.volumeLevel) {
						this.toggleSprites[0].setFrame(20, false);
					}
					this.volumeLevel = 0;
				}
				else
				{
					if (this.volumeLevel < 5) {
						this.toggleSprites[0].setFrame(this.volumeLevel * 2 + 4, false);
					}
					this.volumeLevel = Math.min(5, this.volumeLevel + 1);
				}
				this.music.setLevel(this.volumeLevel * 20);
				if (this.volumeLevel <= 0)
				{
					this.musicOn = false;
					this.music.setEnabled(this.musicOn);
				}
				else
				{
					this.musicOn = true;
					this.music.setEnabled(this.musicOn);
					this.music.play();
				}
				break;
			case 3:
				this.difficultyLevel = (1 == this.difficultyLevel ? 2 : 1);
				break;
			case 4:
				languageIndex += 1;
				if (languageCount < languageIndex) {
					languageIndex = 1;
				}
				reloadSettingsMenu();
				break;
			case 1:
				this.toggleSprites[1].setFrame(this.soundOn ? 0 : 1, false);

				this.soundOn = (!this.soundOn);
				MainCanvas.vibrateIfEnabled();
			}
		// The cursor wrap runs after every key, including the language reload, whose item list can
		// have a different length.
		if (this.optionCursor < 0) {
			this.optionCursor = (this.itemIds.length - 1);
		}
		if (this.itemIds.length <= this.optionCursor) {
			this.optionCursor = 0;
		}
	}

	/**
	 * Draws labels at x 30 and values at x 144. When the panel would run into the bottom margin,
	 * it is moved up to end just above it. The arrow is placed on the optionCursor row.
	 */
	private void renderSettingsMenu(Graphics g)
	{
		drawBackground(g);
		int y = drawTitleBar(g, this.titleText, 0, 77);
		drawCursorLeft(g);

		y += 77 + 8;
		int x = 0;
		int width = this.screenWidth;
		int total = this.menuItems.length;
		int lineH = titleFont.lineHeight();
		int panelHeight = lineH * total + 10;
		int maxHeight = this.screenHeight - y - 21;
		if (maxHeight <= panelHeight) {
			y = this.screenHeight - (panelHeight + 21);
		}
		int y_ = y + 2;
		drawFrame(g, x, y, width, lineH * total + 10);
		for (int i = 0; i < total; i++)
		{
			titleFont.drawString(g, this.menuItems[i], 30, y_, 20);
			MainCanvas.instance.addAlignedMenuItem(0, i, 30, y_, MainCanvas.instance.getWidth() - 60, titleFont.lineHeight(), 20);
			y_ += lineH;
		}

		y_ = y + 7;
		for (int i = 0; i < total; i++)
		{
			switch (this.itemIds[i])
			{
			case 4:
				titleFont.drawString(g, titleFont.truncate(languageNames[(languageIndex - 1)], this.screenWidth - 144 - 10), 144, y_ - 5, 20);
				break;
			case 2:
				this.toggleSprites[0].draw(g, 144, y_ - 3);
				this.toggleSprites[0].nextFrame();
				break;
			case 0:
				titleFont.drawString(g, titleFont.truncate(strings[3][(this.hintsEnabled ? 3 : 2)], this.screenWidth - 144 - 10), 144, y_ - 5, 20);
				break;
			case 1:
				this.toggleSprites[1].draw(g, 144, y_ - 1);
				this.toggleSprites[1].nextFrame();
				break;
			case 3:
				// Difficulty 0 also has a label here, although the handlers only switch between 1
				// and 2.
				String text = "";
				switch (this.difficultyLevel)
				{
				case 1:
					text = strings[3][25];
					break;
				case 2:
					text = strings[3][26];
					break;
				case 0:
					text = strings[3][27];
				}

				titleFont.drawString(g, text, 144, y_ - 5, 20);
			}

			y_ += lineH;
		}

		drawSpriteRegion(g, this.uiImages[3], 8, y + 7 + this.optionCursor * lineH, GameConstants.spriteRects[1][0], GameConstants.spriteRects[1][1], GameConstants.spriteRects[1][2], GameConstants.spriteRects[1][3]);
	}

	/**
	 * Builds two lines per filled score entry, level and stage, then the date. Empty slots add
	 * only separators, so they show as blank lines. Calendar fields 5, 2, 1, 11 and 12 are day,
	 * month, year, hour and minute. The month gets plus one because Calendar months start at 0.
	 */
	private void setupScoreScreen()
	{
		this.titleText = strings[4][12];

		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < 3; i++)
		{
			if (this.scoreTimes[i] > 0L)
			{
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(this.scoreTimes[i]));

				buf.append(strings[3][29]).append(" ").append(this.scoreLevels[i]).append(" - ").append(strings[3][30]).append(" ").append(this.scoreStages[i]).append("|").append(strings[3][28]).append(" ").append(cal.get(5)).append(".").append(cal.get(2) + 1).append(".").append(cal.get(1)).append(" - ").append(BitmapFont.padNumber(cal.get(11), 2)).append(":").append(BitmapFont.padNumber(cal.get(12), 2));
			}
			if (i != 2) {
				buf.append("|");
			}
		}
		this.menuItems = this.bodyFont.wrapText(buf.toString(), this.screenWidth - 20, 0)[0];
	}

	private void handleScoreInput()
	{
		if (heldKey(524288)) {
			changeScreen(4);
		}
	}

	private void renderScoreScreen(Graphics g)
	{
		drawBackground(g);

		int total = this.menuItems.length;
		int lineH = this.bodyFont.lineHeight();

		int top = 77 + menuItemOffset();
		top += 8;

		int panelHeight = lineH * total + 20;
		if (top + panelHeight < this.screenHeight - 21) {
			drawTitleBar(g, this.titleText, 0, 77);
		} else {
			top = this.screenHeight - (panelHeight + 21);
		}
		int y = 5 + top + 2;
		drawTiledFrame(g, 0, top + 1, this.screenWidth, lineH * total + 20, 0);
		for (int i = 0; i < total; i++)
		{
			if (0 == i % 2)
			{
				g.drawImage(this.uiImages[(4 + i / 2)], 10, y + 2, 20);

				this.bodyFont.drawString(g, this.menuItems[i], 36, y, 20);
			}
			else
			{
				this.bodyFont.drawString(g, this.menuItems[i], 10, y, 20);
			}

			y += lineH;
		}

		if (128 <= this.screenHeight) {
			if (this.compactLayout) {
				drawCursorLeft(g);
			} else {
				drawCursorRight(g);
			}
		}
	}

	/**
	 * Ranges kept by handleBattleSetupInput: characterIndex 0 to 3, arenaIndex 0 to 5, roundSeconds 10 to
	 * 1000 in steps of 10, winsNeeded 1 to 99.
	 */
	private void setupBattleSetup()
	{
		this.titleText = strings[4][19];

		this.characterIndex = 0;
		this.arenaIndex = 0;
		this.roundSeconds = 120;
		this.winsNeeded = 4;

		this.fieldCursor = 0;

		// The character sprite takes the current character's image for frame 0.
		this.menuSprites[1].setFrame(0, this.characterImages[this.characterIndex]);
		this.menuSprites[1].setFrame(5, true);
	}

	/**
	 * Back returns to the game menu, and confirm only sets plainBackground. Value keys are polled
	 * with pressedKey. Character and arena wrap (0..3 and 0..5), time steps by 10 between 10 and
	 * 1000, and wins between 1 and 99. Example: 990 plus one step gives 1000, which the screen
	 * shows as noTimeLimitText.
	 */
	private void handleBattleSetupInput()
	{
		boolean updatePlayer = false;
		if (heldKey(524288))
		{
			changeScreen(4);
		}
		else if (heldKey(270368))
		{
			this.plainBackground = true;
		}
		else if (heldKey(1028))
		{
			this.fieldCursor -= 1;
			updatePlayer = true;
		}
		else if (heldKey(65552))
		{
			this.fieldCursor += 1;
			updatePlayer = true;
		}
		else if (pressedKey(4098))

			switch (this.fieldCursor)
			{
			case 0:
				clearKeys();
				this.characterIndex -= 1;
				if (this.characterIndex < 0) {
					this.characterIndex = 3;
				}
				this.menuSprites[1].setFrame(0, this.characterImages[this.characterIndex]);
				break;
			case 2:
				if (10 < this.roundSeconds) {
					this.roundSeconds -= 10;
				}
				break;
			case 1:
				clearKeys();
				this.arenaIndex -= 1;
				break;
			case 3:
				if (1 < this.winsNeeded) {
					this.winsNeeded -= 1;
				}
				break;
			}
		else if (pressedKey(16392))
		{
			switch (this.fieldCursor)
			{
			case 0:
				clearKeys();
				this.characterIndex += 1;
				if (4 <= this.characterIndex) {
					this.characterIndex = 0;
				}
				this.menuSprites[1].setFrame(0, this.characterImages[this.characterIndex]);
				break;
			case 2:
				if (this.roundSeconds < 1000) {
					this.roundSeconds += 10;
				}
				break;
			case 1:
				clearKeys();
				this.arenaIndex += 1;
				break;
			case 3:
				if (this.winsNeeded < 99) {
					this.winsNeeded += 1;
				}
				break;
			}
		}
		// arenaIndex wraps here rather than in the switch, which covers both directions.
		if (this.arenaIndex < 0) {
			this.arenaIndex = 5;
		}
		if (5 < this.arenaIndex) {
			this.arenaIndex = 0;
		}
		if (this.fieldCursor < 0) {
			this.fieldCursor = 3;
		}
		if (3 < this.fieldCursor) {
			this.fieldCursor = 0;
		}
		// After a cursor move, the character sprite animates only while its row is selected and is
		// reset otherwise.
		if (updatePlayer)
		{
			if (0 == this.fieldCursor) {
				this.menuSprites[1].setFrame(5, true);
			} else {
				this.menuSprites[1].reset();
			}
		}
	}

	/**
	 * The panel has a fixed height of 132. When it would not fit under the title, it moves up
	 * above the bottom margin and the cursor sprite is not drawn. Each row is registered as a
	 * touch item in order, and the selected row's value gets arrows from drawHudBar.
	 */
	private void renderBattleSetup(Graphics g)
	{
		drawBackground(g);

		int panelTop = 77 + drawTitleBar(g, this.titleText, 0, 77);
		panelTop += 8;
		int panelHeight = 132;
		if (panelTop + panelHeight + 21 < this.screenHeight) {
			drawCursorRight(g);
		} else {
			panelTop = this.screenHeight - (panelHeight + 21);
		}
		drawFrame(g, 0, panelTop, this.screenWidth, panelHeight);

		int y = panelTop + 2;
		y += 14;
		int lineH = titleFont.lineHeight();
		int itemTop = 5 + panelTop;
		int itemWidth = MainCanvas.instance.getWidth() - 24;

		int m = 0;
		MainCanvas.instance.addDefaultMenuItem(0, m++, 12, itemTop, itemWidth, titleFont.lineHeight() + 10);
		titleFont.drawString(g, strings[2][7], 12, y, 20);
		this.menuSprites[1].draw(g, 188, itemTop);
		this.menuSprites[1].nextFrame();
		if (0 == this.fieldCursor) {
			drawHudBar(g, 200, y + 5 - 2, 32);
		}

		int rowY = y + lineH;
		MainCanvas.instance.addDefaultMenuItem(0, m++, 12, rowY, itemWidth, titleFont.lineHeight() * 2);
		titleFont.drawString(g, strings[2][8], 12, rowY, 20);
		titleFont.drawString(g, strings[3][arenaNameIds[this.arenaIndex]], 128, y + lineH * 2, 17);
		if (1 == this.fieldCursor) {
			drawHudBar(g, 128, y + lineH * 2 + 5 - 2, 20 + titleFont.textWidth(strings[3][arenaNameIds[this.arenaIndex]]));
		}

		rowY = y + lineH * 3;
		MainCanvas.instance.addDefaultMenuItem(0, m++, 12, rowY, itemWidth, titleFont.lineHeight());
		titleFont.drawString(g, strings[2][9], 12, rowY, 20);
		// At 1000 and above, noTimeLimitText replaces the number.
		if (1000 <= this.roundSeconds)
		{
			titleFont.drawString(g, noTimeLimitText, 200, y + lineH * 3, 17);
			if (2 == this.fieldCursor) {
				drawHudBar(g, 200, y + lineH * 3 + 5 - 2, 20 + titleFont.textWidth(noTimeLimitText));
			}
		}
		else
		{
			titleFont.drawString(g, String.valueOf(this.roundSeconds), 200, y + lineH * 3, 17);
			if (2 == this.fieldCursor) {
				drawHudBar(g, 200, y + lineH * 3 + 5 - 2, 20 + titleFont.textWidth(String.valueOf(this.roundSeconds)));
			}
		}

		rowY = y + lineH * 4;
		MainCanvas.instance.addDefaultMenuItem(0, m++, 12, rowY, itemWidth, titleFont.lineHeight());
		MainCanvas.instance.horizontalThreshold = 20;
		titleFont.drawString(g, strings[2][10], 12, rowY, 20);
		titleFont.drawString(g, String.valueOf(this.winsNeeded), 200, y + lineH * 4, 17);
		if (3 == this.fieldCursor) {
			drawHudBar(g, 200, y + lineH * 4 + 5 - 2, 20 + titleFont.textWidth(String.valueOf(this.winsNeeded)));
		}
	}

	private void drawHudBar(Graphics g, int x, int y, int arrowOffset)
	{
		drawStatBox(g, false, x, y, arrowOffset);
	}

	/**
	 * Places arrow sprites on either side of a value centred at x. The halfWidth argument is used
	 * as the full gap between the arrows. Example: x 200 and a gap of 32 put the left arrow ending
	 * at x 184 and the right one at x 216. With fill, the two positions swap and only the
	 * right-hand sprite is drawn.
	 */
	public final void drawStatBox(Graphics g, boolean fill, int x, int y, int halfWidth)
	{
		int lx = x - (halfWidth / 2 + GameConstants.spriteRects[0][2]);
		int rx = x + halfWidth / 2;
		if (fill)
		{
			int tmp = lx;
			lx = rx;
			rx = tmp;
		}
		if (!fill)
		{
			Image src = this.uiImages[3];
			int dx = lx;
			int dy = y;
			int sw = GameConstants.spriteRects[0][2];
			int sh = GameConstants.spriteRects[0][3];
			MainCanvas.instance.setDpadRegion(2, dx, dy, sw, sh);
			drawSpriteRegion(g, src, dx, dy, GameConstants.spriteRects[0][0], GameConstants.spriteRects[0][1], sw, sh);
		}

		Image src = this.uiImages[3];
		int dx = rx;
		int dy = y;
		int sw = GameConstants.spriteRects[1][2];
		int sh = GameConstants.spriteRects[1][3];
		MainCanvas.instance.setDpadRegion(3, dx, dy, sw, sh);
		drawSpriteRegion(g, src, dx, dy, GameConstants.spriteRects[1][0], GameConstants.spriteRects[1][1], sw, sh);
	}

	/**
	 * Draws every second horizontal line in colour 0, starting one line below y.
	 */
	public static void fillStripes(Graphics g, int x, int y, int w, int h)
	{
		g.setColor(0);
		for (int ly = y + 1; ly < y + h; ly += 2) {
			g.drawLine(x, ly, x + w - 1, ly);
		}
	}

	/**
	 * Joins a header frame (corner mask 2) to a body frame (mask 1) that overlaps it by one pixel,
	 * then adds corner marks at the seam. The two choices and their arrows appear only when both
	 * labels are non-null. The scroll arrows follow scrollPos and pageCount.
	 */
	private void drawResultPanel(Graphics g, String title, String[] body, String leftTxt, String rightTxt, boolean localWin, int x, int y, int width)
	{
		int total = 0;
		if (null != body) {
			total = body.length;
		}
		int lineH = titleFont.lineHeight();
		int hdrHeight = 10 + titleFont.lineHeight();
		int y_ = y + hdrHeight + 1;

		drawTiledFrame(g, x, y, width, hdrHeight, 2);
		if ((null != leftTxt) && (null != rightTxt)) {
			drawTiledFrame(g, x, y + hdrHeight - 1, width, lineH * total + 10 + lineH * 2 + lineH / 2, 1);
		} else {
			drawTiledFrame(g, x, y + hdrHeight - 1, width, lineH * total + 10, 1);
		}
		g.setColor(16760324);
		drawSelectionCorner(g, x, y + hdrHeight - 4);
		drawSelectionCorner(g, x + width - 6, y + hdrHeight - 4);
		titleFont.drawString(g, title, this.screenWidth / 2, y + titleFont.lineHeight() / 2 + 6, 3);
		for (int i = 0; i < total; i++)
		{
			titleFont.drawString(g, body[i], x + width / 2, y_, 17);
			y_ += lineH;
		}

		if ((null != leftTxt) && (null != rightTxt))
		{
			y_ += lineH / 2;
			int uniqueIndex = 0;
			titleFont.drawString(g, leftTxt, x + width / 2, y_, 17);
			MainCanvas.instance.addAlignedMenuItem(0, uniqueIndex++, x + width / 2, y_, titleFont.textWidth(leftTxt), titleFont.lineHeight(), 17);

			y_ += lineH;
			titleFont.drawString(g, rightTxt, x + width / 2, y_, 17);
			MainCanvas.instance.addAlignedMenuItem(0, uniqueIndex++, x + width / 2, y_, titleFont.textWidth(rightTxt), titleFont.lineHeight(), 17);

			int cursorOffset = 20 + titleFont.textWidth(localWin ? leftTxt : rightTxt);
			drawSpriteRegion(g, this.uiImages[3], x + width / 2 - cursorOffset / 2 - GameConstants.spriteRects[1][2], y + hdrHeight - 1 + 7 + (localWin ? total : total + 1) * lineH + lineH / 2, GameConstants.spriteRects[1][0], GameConstants.spriteRects[1][1], GameConstants.spriteRects[1][2], GameConstants.spriteRects[1][3]);
			drawSpriteRegion(g, this.uiImages[3], x + width / 2 + cursorOffset / 2, y + hdrHeight - 1 + 7 + (localWin ? total : total + 1) * lineH + lineH / 2, GameConstants.spriteRects[0][0], GameConstants.spriteRects[0][1], GameConstants.spriteRects[0][2], GameConstants.spriteRects[0][3]);
		}

		drawScrollArrows(g, this.scrollPos > 0, this.pageCount - 1 != this.scrollPos);
	}

	/**
	 * Only ids 6, 15 and 17 change the panel. For 6, the page count is taken from the text with
	 * three empty lines added, but the body shows the first page of the plain text. The choices
	 * are shown at once only when everything fits on one page.
	 */
	public final void setTextMenu(int id)
	{
		switch (id)
		{
		case 6:
			this.titleText = strings[2][6];
			int suggestedHeight = this.screenHeight - (15 + titleFont.lineHeight() * 2 + 21);
			String[][] paged = this.titleFont.wrapText(strings[7][2] + "|||", this.screenWidth - 30, suggestedHeight);
			boolean isSinglePage = paged.length <= 1;
			this.pageCount = paged.length;

			System.out.println("height " + suggestedHeight + ", " + 5);
			paged = this.titleFont.wrapText(strings[7][2], this.screenWidth - 30, suggestedHeight);
			this.scrollPos = 0;
			this.secondaryItems = paged[0];
			if (isSinglePage)
			{
				this.menuHints[0] = strings[3][23];
				this.menuHints[1] = strings[3][24];
			}
			else
			{
				this.menuHints[0] = null;
				this.menuHints[1] = null;
			}
			break;
		default:
			break;
		case 17:
			this.titleText = strings[4][17];
			this.secondaryItems = this.titleFont.wrapText(strings[7][17], this.screenWidth - 30, 0)[0];
			this.menuHints[0] = strings[1][7];
			this.menuHints[1] = strings[3][22];
			break;
		case 15:
			this.titleText = strings[4][15];
			this.secondaryItems = this.titleFont.wrapText(strings[7][3], this.screenWidth - 30, 0)[0];
			this.menuHints[0] = null;
			this.menuHints[1] = null;
		}
	}

	/**
	 * Moves one page within 0..pageCount-1 and returns false once the last page is reached. On the
	 * last page, if the padded text's final page holds at most three lines, the body is hidden so
	 * that the choices stand alone.
	 */
	public final boolean scrollTextPage(int id, boolean up, boolean down)
	{
		boolean updated = false;
		if ((up) && (0 < this.scrollPos))
		{
			this.scrollPos -= 1;
			updated = true;
		}
		if ((down) && (this.scrollPos < this.pageCount - 1))
		{
			this.scrollPos += 1;
			updated = true;
		}
		if (updated) {
			switch (id)
			{
			case 6:
				int suggestedHeight = this.screenHeight - (15 + titleFont.lineHeight() * 2 + 21);

				String[][] paged = this.titleFont.wrapText(strings[7][2] + "|||", this.screenWidth - 30, suggestedHeight);
				boolean isSinglePage = paged[(paged.length - 1)].length <= 3;

				paged = this.titleFont.wrapText(strings[7][2], this.screenWidth - 30, suggestedHeight);
				this.secondaryItems = ((isSinglePage) && (this.scrollPos == this.pageCount - 1) ? null : paged[this.scrollPos]);
				if (this.scrollPos == this.pageCount - 1)
				{
					this.menuHints[0] = strings[3][23];
					this.menuHints[1] = strings[3][24];
				}
				else
				{
					this.menuHints[0] = null;
					this.menuHints[1] = null;
				}
				break;
			}
		}
		if (this.scrollPos == this.pageCount - 1) {
			return false;
		}
		return true;
	}

	public final void drawCentredPanel(Graphics g, boolean flip, int x, int y, int width, int height)
	{
		drawResultPanel(g, this.titleText, this.secondaryItems, this.menuHints[0], this.menuHints[1], flip, x, y, width);
	}

	/**
	 * Height needed for the result panel: the body plus four lines, or four lines when the body is
	 * hidden.
	 */
	public final int measureTextHeight()
	{
		if (null == this.secondaryItems) {
			return 4 * titleFont.lineHeight();
		}
		return (1 + this.secondaryItems.length + 3) * titleFont.lineHeight();
	}

	/**
	 * Compact layout draws only the body frame. Otherwise a titled header is joined to it as in
	 * drawResultPanel. The last row and its arrow are pushed down 10 pixels to set it apart.
	 * Values are drawn at x 124 for the difficulty, volume and sound items.
	 */
	private void drawOptionsBox(Graphics g, String title, String[] opts, int sel, int x, int y, int w, int h)
	{
		int count = opts.length;
		int lineH = titleFont.lineHeight();
		int menuY = menuItemOffset();
		int rows = Math.min((h - 20) / lineH, count);

		int y_ = y + menuY + 1;
		if (this.compactLayout)
		{
			drawFrame(g, x, y + menuY - 1, w, lineH * rows + 20 + 10);
		}
		else
		{
			drawTiledFrame(g, x, y, w, menuY, 2);
			drawTiledFrame(g, x, y + menuY - 1, w, lineH * rows + 20 + 10, 1);
			drawSelectionCorner(g, x, y + menuY - 4);
			drawSelectionCorner(g, x + w - 6, y + menuY - 4);

			titleFont.drawString(g, title, this.screenWidth / 2, y + titleFont.lineHeight() / 2 + 6, 3);
		}
		for (int i = 0; i < count; i++)
		{
			if (count - 1 == i) {
				y_ += 10;
			}
			titleFont.drawString(g, this.menuItems[i], 30, y_, 20);
			MainCanvas.instance.addDefaultMenuItem(0, i, 30, y_, MainCanvas.instance.getWidth() - 60, titleFont.lineHeight());
			y_ += lineH;
		}

		y_ = y + menuY + 6;
		for (int i = 0; i < count; i++)
		{
			switch (this.itemIds[i])
			{
			case 3:
				String text = "";
				switch (this.difficultyLevel)
				{
				case 1:
					text = strings[3][25];
					break;
				case 2:
					text = strings[3][26];
					break;
				case 0:
					text = strings[3][27];
				}

				titleFont.drawString(g, text, 124, y_ - 5, 20);
				break;
			case 2:
				this.toggleSprites[0].draw(g, 124, y_ - 3);
				this.toggleSprites[0].nextFrame();
				break;
			case 1:
				this.toggleSprites[1].draw(g, 124, y_ - 1);
				this.toggleSprites[1].nextFrame();
			}

			y_ += lineH;
		}

		int arrowY = y + menuY + 8 + sel * lineH;
		if (count - 1 == sel) {
			arrowY += 10;
		}
		drawSpriteRegion(g, this.uiImages[3], 8, arrowY, GameConstants.spriteRects[1][0], GameConstants.spriteRects[1][1], GameConstants.spriteRects[1][2], GameConstants.spriteRects[1][3]);
	}

	/**
	 * In-game variant of the settings list, using menuOrder and its own title. Touch items are
	 * reset here, because no changeScreen call is involved.
	 */
	public final void setupSettings()
	{
		MainCanvas.instance.reset();
		this.titleText = strings[4][14];

		this.itemIds = menuOrder;
		this.menuItems = new String[this.itemIds.length];
		for (int i = 0; i < this.menuItems.length; i++)
			this.menuItems[i] = strings[2][this.itemIds[i]];

		int frameIndex = this.music.volume / 20 * 2 + 3;
		this.toggleSprites[0].setFrame(frameIndex, false);
		this.toggleSprites[0].play();

		this.toggleSprites[1].setFrame(this.soundOn ? 1 : 0, false);
		this.toggleSprites[1].play();
	}

	public final void drawSettingsPanel(Graphics g, int sel, int x, int y, int w, int h)
	{
		drawOptionsBox(g, this.titleText, this.menuItems, sel, x, y, w, h);
	}

	public final int measureSettingsHeight()
	{
		return (2 + this.menuItems.length) * titleFont.lineHeight();
	}

	/**
	 * Pauses the music and sets pendingExit for update to clear. It does nothing during the
	 * start-up screens (0 to 2) or when already paused.
	 */
	public final void pauseGame()
	{
		if (this.pendingExit) {
			return;
		}
		if ((this.screenState != 0) && (this.screenState != 1) && (this.screenState != 2))
		{
			this.music.pause();
			MainCanvas.clearKeys();
			this.pendingExit = true;
		}
	}

	/**
	 * The order matters: linkSpriteFrames needs both the sprite definitions and the sheet images
	 * loaded before it.
	 */
	private void loadAssets()
	{
		loadMenuSprites();
		loadSpriteSheet();
		linkSpriteFrames();
	}

	/**
	 * The file starts with a sprite count. Each sprite then has 4 bytes skipped before MenuSprite
	 * reads its own data. A count of 0 or less leaves menuSprites null, which makes
	 * linkSpriteFrames do nothing.
	 */
	private void loadMenuSprites()
	{
		DataInputStream dis = null;
		try
		{
			int count;
			if ((count = (dis = new DataInputStream(getClass().getResourceAsStream("/menu_sprite.bin"))).readInt()) <= 0) {
				return;
			}
			this.menuSprites = new MenuSprite[count];
			for (int i = 0; i < count; i++)
			{
				dis.skip(4L);

				this.menuSprites[i] = new MenuSprite(dis);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (null != dis) {
					dis.close();
				}
			}
			catch (Exception localException1)
			{
			}
		}
	}

	/**
	 * Reads imageCount length-prefixed images from the pack. A failure leaves spriteImages partly
	 * filled or null.
	 */
	private void loadSpriteSheet()
	{
		DataInputStream dis = null;
		int count = 0;
		try
		{
			dis = openSpriteStream("/menu_sprite.pak");
			count = this.imageCount;
			if (0 < count)
			{
				this.spriteImages = new Image[count];
				for (int i = 0; i < count; i++)
				{
					this.spriteImages[i] = readImage(dis);
				}
			}
			closeStream(dis);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				closeStream(dis);
			}
			catch (Exception localException1) {
			}
		}
	}

	/**
	 * Sheet images are handed out in order, frameCount of them per sprite. Image 1 is replaced by
	 * recoloured copies, one per characterPalettes entry, and the first copy serves as the default.
	 * Sprite 0 is copied twice for the two settings toggles.
	 */
	private void linkSpriteFrames()
	{
		if (null == this.menuSprites) {
			return;
		}
		int idx = 0;
		for (int i = 0; i < this.menuSprites.length; i++)
		{
			Image[] frames = new Image[this.menuSprites[i].frameCount()];
			for (int j = 0; j < this.menuSprites[i].frameCount(); j++)
			{
				if (1 == idx)
				{
					this.characterImages = loadSpriteFrames(characterPalettes, idx);
					this.spriteImages[idx] = null;
					this.spriteImages[idx] = this.characterImages[0];
				}
				frames[j] = this.spriteImages[(idx++)];
			}
			this.menuSprites[i].frames = frames;
			if (0 == i)
			{
				this.toggleSprites = new MenuSprite[2];
				this.toggleSprites[0] = this.menuSprites[i].copy();
				this.toggleSprites[1] = this.menuSprites[i].copy();
			}
		}
	}

	/**
	 * Returns a copy of the base image data with the overlay written over it after the tag. If
	 * building that image fails, the unmodified base image is returned.
	 */
	private static Image combineImage(byte[] base, byte[] overlay)
	{
		int off = 0;
		byte[] combo = null;
		try
		{
			// Overwrites the data that follows the PNG "PLTE" chunk tag with the overlay palette.
			for (int i = 16; i < base.length; i++) {
				if ((base[(i - 3)] == 80) && (base[(i - 2)] == 76) && (base[(i - 1)] == 84) && (base[(i - 0)] == 69))
				{
					off = i + 1;
					break;
				}
			}
			combo = new byte[base.length];
			System.arraycopy(base, 0, combo, 0, base.length);
			System.arraycopy(overlay, 0, combo, off, overlay.length);
			return Image.createImage(combo, 0, combo.length);
		}
		catch (Exception e) {
		}
		return Image.createImage(base, 0, base.length);
	}

	/**
	 * Reopens the pack and skips length-prefixed entries until entry index. That one entry is read
	 * and turned into one recoloured image per overlay. Entries of length 0 or less have no data
	 * and are passed over.
	 */
	private Image[] loadSpriteFrames(byte[][] overlayFrames, int index)
	{
		DataInputStream dis = null;
		Image[] frames = null;
		int count = 0;
		try
		{
			frames = new Image[overlayFrames.length];

			dis = openSpriteStream("/menu_sprite.pak");
			count = this.imageCount;
			if (0 < count) {
				for (int i = 0; i < count; i++)
				{
					int len = dis.readInt();
					if (0 < len) {
						if (index == i)
						{
							byte[] frame = new byte[len];
							dis.readFully(frame);
							for (int j = 0; j < overlayFrames.length; j++) {
								frames[j] = combineImage(frame, overlayFrames[j]);
							}
							break;
						}
						dis.skip(len);
					}
				}
			}
			closeStream(dis);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				closeStream(dis);
			}
			catch (Exception localException1) {
			}
		}
		return frames;
	}

	/**
	 * imageCount is zeroed first, so a failed open leaves 0 for the caller's count check.
	 */
	private DataInputStream openSpriteStream(String path)
		throws Exception
	{
		this.imageCount = 0;
		DataInputStream dis = null;
		dis = new DataInputStream(getClass().getResourceAsStream(path));
		this.imageCount = dis.readInt();
		return dis;
	}

	/**
	 * A length of 0 or less gives a null image without reading further data.
	 */
	private static Image readImage(DataInputStream dis) throws Exception
	{
		Image img = null;
		int len = dis.readInt();
		if (0 < len)
		{
			byte[] data = new byte[len];
			dis.readFully(data);

			img = Image.createImage(data, 0, data.length);
		}
		return img;
	}

	private static void closeStream(DataInputStream dis) throws Exception
	{
		if (null != dis) {
			dis.close();
		}
	}

	/**
	 * Ranks entries by level, then by stage. The score value is not compared. The new entry goes
	 * into the first slot it beats, the entries below shift down, and the last one is dropped. A
	 * tie in both level and stage places it below the existing entry. Example: levels 11, 6, 3
	 * with a new entry at level 6 and a higher stage put it in slot 1, and level 3 is dropped.
	 * Returns false if it ranks below all three.
	 */
	public final boolean insertScore(int level, int score, int wave)
	{
		boolean updated = false;
		for (int i = 0; i < 3; i++)
		{
			if ((this.scoreLevels[i] >= level) && ((this.scoreLevels[i] != level) || (this.scoreStages[i] >= wave))) {
				continue;
			}
			updated = true;
			for (int j = 2; i < j; j--)
			{
				this.scoreTimes[j] = this.scoreTimes[(j - 1)];
				this.scoreValues[j] = this.scoreValues[(j - 1)];
				this.scoreLevels[j] = this.scoreLevels[(j - 1)];
				this.scoreStages[j] = this.scoreStages[(j - 1)];
			}
			this.scoreTimes[i] = Calendar.getInstance().getTime().getTime();
			this.scoreValues[i] = score;
			this.scoreLevels[i] = level;
			this.scoreStages[i] = wave;
			break;
		}
		return updated;
	}

	public final boolean updateHighestLevel(int level)
	{
		if (this.highestLevel < level)
		{
			this.highestLevel = level;
			return true;
		}
		return false;
	}

	/**
	 * Clears only the play statistics. Settings and scores are kept, and the result is saved at
	 * once.
	 */
	public final void resetStats()
	{
		this.playTime = 0L;
		this.killCount = 0;
		this.deathCount = 0;
		this.coins = 0;
		saveProgress();
	}

	/**
	 * Centres the box vertically on the text lines alone. The 10 pixels of padding are not
	 * counted.
	 */
	public final void drawMessageBox(Graphics g, String[] lines)
	{
		int total = lines.length;
		int lineH = titleFont.lineHeight();
		int y = (this.screenHeight - total * lineH) / 2;
		int w = this.screenWidth - 10;
		int h = total * lineH + 10;

		int y_ = y + 6;
		drawTiledFrame(g, 5, y, w, h, 0);
		for (int i = 0; i < total; i++)
		{
			titleFont.drawString(g, lines[i], 5 + w / 2, y_, 17);
			y_ += lineH;
		}
	}

	/**
	 * Builds the three-way question and also prepares the help text for the scrolled view that row
	 * 2 opens.
	 */
	private void setupHintsQuestion()
	{
		this.titleText = strings[4][1];

		this.secondaryItems = this.titleFont.wrapText(strings[7][4], this.screenWidth - 20, 0)[0];
		this.selectedRow = 0;
		this.subScreenActive = false;

		this.menuItems = this.bodyFont.wrapText(strings[6][3], this.screenWidth - 20, 0)[0];
		this.scrollOffset = 0;
	}

	/**
	 * Row 0 turns hints off and row 1 turns them on. Both clear firstRun, save and open the game
	 * menu. Row 2 opens the scrolled help text, where confirm is ignored and back returns to the
	 * question.
	 */
	private void handleHintsQuestionInput()
	{
		if (this.subScreenActive)
		{
			if (heldKey(270368)) {
				return;
			}
			if (heldKey(524288))
			{
				MainCanvas.instance.reset();
				this.subScreenActive = false;
				setSoftKeyLabels(0, 1);
				return;
			}
			if (pressedKey(1028))
			{
				scrollMenu(true, false);
				return;
			}
			if (pressedKey(65552))
			{
				scrollMenu(false, true);
				return;
			}
		}
		else
		{
			if (heldKey(524288))
			{
				changeScreen(3);
			}
			else if (heldKey(270368))
			{
				switch (this.selectedRow)
				{
				case 0:
					this.hintsEnabled = false;
					this.firstRun = false;
					saveProgress();
					changeScreen(4);
					break;
				case 1:
					this.hintsEnabled = true;
					this.firstRun = false;
					saveProgress();
					changeScreen(4);
					break;
				case 2:
					setSoftKeyLabels(-1, 1);
					this.scrollOffset = 0;
					MainCanvas.instance.reset();
					this.subScreenActive = true;
				}
			}
			else
			{
				if (heldKey(1028)) {
					this.selectedRow -= 1;
				} else if (heldKey(65552)) {
					this.selectedRow += 1;
				}
			}
			if (this.selectedRow < 0) {
				this.selectedRow = 2;
			}
			if (2 < this.selectedRow) {
				this.selectedRow = 0;
			}
		}
	}

	private void renderHintsQuestion(Graphics g)
	{
		drawBackground(g);

		int y = 77 + menuItemOffset();

		y += 8;
		int panelHeight = measureSubmenu(this.secondaryItems);
		if (y + panelHeight < this.screenHeight - 21) {
			drawTitleBar(g, this.titleText, 0, 77);
		} else {
			y = 77;
		}
		int availHeight = this.screenHeight - y - 21;

		if (this.subScreenActive)
		{
			drawScrollableList(g, this.menuItems, this.scrollOffset, 0, y, this.screenWidth, availHeight);
		}
		else
		{
			String text1 = strings[3][2];
			String text2 = strings[3][3];
			String text3 = strings[3][4];
			drawOptionsPanel(g, this.secondaryItems, text1, text2, text3, this.selectedRow, 0, y, this.screenWidth);
		}

		drawCursorRight(g);
	}

	/**
	 * Matches the panel height used by drawOptionsPanel, three choice lines plus half a line of
	 * gap included.
	 */
	private int measureSubmenu(String[] items)
	{
		int total = items.length;
		int lineH = titleFont.lineHeight();
		return lineH * total + lineH * 7 / 2 + 10;
	}

	private void drawOptionsPanel(Graphics g, String[] items, String txt0, String txt1, String txt2, int selectedIdx, int x, int y, int width)
	{
		int total = items.length;
		int lineH = titleFont.lineHeight();
		int y_ = y + 2;
		drawFrame(g, x, y, width, lineH * total + lineH * 7 / 2 + 10);
		for (int i = 0; i < total; i++)
		{
			titleFont.drawString(g, items[i], x + width / 2, y_, 17);
			y_ += lineH;
		}

		y_ += lineH / 2;
		int uniqueIndex = 0;
		titleFont.drawString(g, txt0, x + width / 2, y_, 17);
		MainCanvas.instance.addAlignedMenuItem(0, uniqueIndex++, x + width / 2, y_, titleFont.textWidth(txt0), titleFont.lineHeight(), 17);
		y_ += lineH;
		titleFont.drawString(g, txt1, x + width / 2, y_, 17);
		MainCanvas.instance.addAlignedMenuItem(0, uniqueIndex++, x + width / 2, y_, titleFont.textWidth(txt1), titleFont.lineHeight(), 17);
		y_ += lineH;
		titleFont.drawString(g, txt2, x + width / 2, y_, 17);
		MainCanvas.instance.addAlignedMenuItem(0, uniqueIndex++, x + width / 2, y_, titleFont.textWidth(txt2), titleFont.lineHeight(), 17);

		int cursorOffset = 0;
		switch (selectedIdx)
		{
		case 0:
			cursorOffset = 20 + titleFont.textWidth(txt0);
			break;
		case 1:
			cursorOffset = 20 + titleFont.textWidth(txt1);
			break;
		case 2:
			cursorOffset = 20 + titleFont.textWidth(txt2);
		}

		// The arrows sit on line total + selectedIdx, after the body lines and the half-line gap.
		drawSpriteRegion(g, this.uiImages[3], x + width / 2 - cursorOffset / 2 - GameConstants.spriteRects[1][2], y + 7 + (total + selectedIdx) * lineH + lineH / 2, GameConstants.spriteRects[1][0], GameConstants.spriteRects[1][1], GameConstants.spriteRects[1][2], GameConstants.spriteRects[1][3]);
		drawSpriteRegion(g, this.uiImages[3], x + width / 2 + cursorOffset / 2, y + 7 + (total + selectedIdx) * lineH + lineH / 2, GameConstants.spriteRects[0][0], GameConstants.spriteRects[0][1], GameConstants.spriteRects[0][2], GameConstants.spriteRects[0][3]);
	}

	/**
	 * Values above 1000 are clamped, and a negative value hides the bar. It runs garbage
	 * collection, sleeps 20 ms and asks for a repaint, so progress can be shown during a long
	 * load.
	 */
	public final void setLoadingProgress(int thousandths)
	{
		if (1000 < thousandths) {
			thousandths = 1000;
		}
		this.loadingVisible = (0 <= thousandths);
		this.loadProgress = thousandths;
		try
		{
			System.gc();
			Thread.sleep(20L);
		}
		catch (Exception localException) {
		}
		MainCanvas.requestRepaint();
	}

	public final void renderLoadingBar(Graphics g)
	{
		if (!this.loadingVisible) {
			return;
		}

		drawBackground(g);
		drawCursorRight(g);

		int lineH = titleFont.lineHeight();
		int y = (this.screenHeight - lineH) / 2;
		drawFrame(g, 0, y, this.screenWidth, lineH * 3);

		int y_ = y + 5;
		titleFont.drawString(g, strings[3][31], this.screenWidth / 2, y_, 17);

		y_ += lineH + 10;
		// Example: width 240 gives a 208-pixel track, and progress 500 fills 104 pixels of it.
		int fill = (this.screenWidth - 32) * this.loadProgress / 1000;
		g.setColor(10822);
		g.fillRect(16, y_, this.screenWidth - 32, 6);
		g.setColor(16566300);
		g.fillRect(16, y_, fill, 6);
		g.setColor(16760324);
		g.drawRect(16, y_, this.screenWidth - 32, 6);
	}

	/**
	 * Demo builds with a demo message show that text instead of the normal message.
	 */
	public final void setupHighlights()
	{
		this.titleText = strings[4][26];
		this.menuItems = this.bodyFont.wrapText(showDemoMessage ? demoText : strings[7][14], this.screenWidth - 20, 0)[0];
		this.scrollOffset = 0;
	}

	public final void handleDemoInput()
	{
		if (heldKey(262144))
			openPlatformUrl(demoUrl);
		else if (heldKey(1028))
			scrollMenu(true, false);
		else if (heldKey(65552))
			scrollMenu(false, true);
	}

	public final void renderHighlights(Graphics g)
	{
		drawBackground(g);
		int y = drawTitleBar(g, this.titleText, 0, 77);
		drawCursorLeft(g);

		y += 77 + 8;
		int availHeight = this.screenHeight - y - 21;
		drawScrollableList(g, this.menuItems, this.scrollOffset, 0, y, this.screenWidth, availHeight);
	}

	/**
	 * Pauses first, so the music stops and update waits until the pause ends. A null URL only
	 * pauses. Exceptions from the platform request are swallowed.
	 */
	private void openPlatformUrl(String url)
	{
		pauseGame();
		try
		{
			if (null != url)
			{
				Thread.sleep(100L);
				((MIDlet)GMIDlet.midlet).platformRequest(url);
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Reads the demo and link settings for language lang (zero-based) from lang.txt. In the demo
	 * section, lines containing "msg__<code>" and "url__<code>" set the demo text and URL. In the
	 * urls section, lines starting "portal=" and "community=" set the links; the community link is
	 * skipped when a demo message is set. If the demo section fails, the demo text gets a default
	 * value.
	 */
	private static void loadLanguageData(int lang)
	{
		System.out.println(" readSpecialFeatures ");
		try
		{
			resources = new IniParser("lang.txt");
		}
		catch (Exception e) {
			return;
		}

		demoUrl = null;

		String[] section = null;
		try
		{
			section = resources.getLines("demo");
			for (int i = 0; i < section.length; i++)
			{
				if (section[i].indexOf("msg__" + languageCodes[lang]) != -1)
				{
					demoText = afterEquals(section[i]);
					if (demoText.length() > 0) {
						showDemoMessage = true;
					}
				}
				if (section[i].indexOf("url__" + languageCodes[lang]) != -1)
				{
					demoUrl = resolveUrl(afterEquals(section[i]));

					System.out.println(" demoURL " + demoUrl);
				}
			}
		}
		catch (Exception e)
		{
			if (demoText == null) {
				demoText = "Demo is over";
			}
		}

		portalUrl = null;
		communityUrl = null;
		try
		{
			section = resources.getLines("urls");
			if (section != null)
			{
				for (int i = 0; i < section.length; i++)
				{
					if (section[i].indexOf("portal=") == 0) {
						portalUrl = resolveUrl(afterEquals(section[i]));
					}
					if ((section[i].indexOf("community=") == 0) && (!showDemoMessage)) {
						communityUrl = resolveUrl(afterEquals(section[i]));
					}
				}
			}
		}
		catch (Exception localException2) {
		}
		// Releases lang.txt before the portal file is opened into the same static field.
		releaseLangFile();

		String code = languageCodes[lang];
		try
		{
			resources = new IniParser("portal__" + code + ".txt");
			section = resources.getLines("portal");
			section = resources.getLines("portal");
			section = resources.getLines("portal");
		}
		catch (Exception e) {
			return;
		}
		releaseLangFile();
	}

	private static void releaseLangFile()
	{
		if (resources != null)
		{
			resources.sections.clear();
			resources = null;
			System.gc();
		}
	}

	public static boolean demoMode = false;
	private static boolean demoChecked = false;
	private static boolean severalLanguages = false;
	public boolean musicOn = true;
	public int volumeLevel = 3;
	public boolean soundOn = true;
	private int scrollPos = 0;
	public int pageCount = 0;
	private int imageCount = 0;
	public boolean loadingVisible = false;
	private int loadProgress = 0;
	public static String demoUrl;
	public static boolean showDemoMessage = false;
	public static String demoText;
	public static String portalUrl;
	public static IniParser resources = null;
	private static int seed = 1086498103;
	public static String communityUrl = null;
	public static long installTime = 0L;
	public static int playerId1 = 0;
	public static int playerId2 = 0;

	/**
	 * A value of the form "jad:KEY|base" is replaced by base + "&url=" + the application property
	 * KEY. If the property is missing, only base is returned, and if the result is over 128
	 * characters, only the property value. Any other value is returned unchanged.
	 */
	private static String resolveUrl(String raw)
	{
		String url = raw;
		int pos = url.indexOf("jad:");
		if (pos == 0)
		{
			int delim = url.indexOf('|');
			String key = url.substring(pos + "jad:".length(), delim);
			String root = url.substring(delim + 1);
			String filename;
			if ((filename = ((MIDlet)GMIDlet.midlet).getAppProperty(key)) == null) {
				return root;
			}
			url = root + "&url=" + filename;
			if (url.length() > 128) {
				url = filename;
			}
		}
		return url;
	}

	/**
	 * Without an "=", indexOf returns -1 and the whole string is returned.
	 */
	private static String afterEquals(String s)
	{
		int pos = s.indexOf("=");
		return s.substring(pos + 1, s.length());
	}

	/**
	 * The id is 32 hex digits built from the install time and the two player ids. It seeds the
	 * generator, which is advanced by the GID found in communityUrl, and the result is stored in
	 * the static seed that computeChecksum then uses.
	 */
	private static String buildSubmitUrl(int level)
	{
		String id = buildPayload();
		seed = seededRandom(id, parseGid(communityUrl));

		String sign = computeChecksum(level);

		String u = communityUrl + "=" + id + "&l=" + languageCodes[(languageIndex - 1)] + "&s=" + sign;
		return u;
	}

	/**
	 * XORs the level with seed and sums the four bytes of the result modulo 256. That sum is
	 * negated modulo 256 and written as two hex digits, followed by the XORed value in hex.
	 * Example: an XORed value of 0x105 gives a byte sum of 6 and 256 - 6 = 250, so the output is
	 * "fa105".
	 */
	private static String computeChecksum(int level)
	{
		int levX = level ^ seed;
		int chk = (levX & 0xFF) + (levX >> 8 & 0xFF) + (levX >> 16 & 0xFF) + (levX >> 24 & 0xFF) & 0xFF;

		chk = 256 - chk & 0xFF;
		StringBuffer buf = new StringBuffer();
		String hex;
		if ((hex = Integer.toHexString(chk)).length() != 2) {
			buf.append('0');
		}
		buf.append(hex);
		buf.append(Integer.toHexString(levX));
		return buf.toString();
	}

	/**
	 * Digits 0 to 15 hold installTime, 16 to 23 playerId1 and 24 to 31 playerId2.
	 */
	private static String buildPayload()
	{
		char[] buf = new char[32];
		writeHex(buf, 0, 16, installTime);
		writeHex(buf, 16, 8, playerId1);
		writeHex(buf, 24, 8, playerId2);
		return new String(buf);
	}

	/**
	 * Writes width hex digits, most significant first. Example: width 8 and value 255 give
	 * "000000ff". Negative ints are sign-extended to long, so their lower eight digits show the
	 * two's-complement form.
	 */
	private static void writeHex(char[] dest, int at, int width, long value)
	{
		for (int i = width - 1; i >= 0; i--)
		{
			dest[(at++)] = "0123456789abcdef".charAt((int)(value >>> 4 * i) & 0xF);
		}
	}

	private static long parseHex(String text)
	{
		long value = 0L;
		// Each digit is merged in before the shift, so the result ends with an extra zero nibble.
		for (int i = 0; (i < text.length()) && (i < 16); i++) {
			value = (value | 0xF & "0123456789abcdef".indexOf(text.charAt(i))) << 4;
		}
		return value;
	}

	/**
	 * Seeds the generator from the hex id, then returns the offset-th value. An offset of 0 or 1
	 * returns the first value. Example: offset 3 returns the third.
	 */
	private static int seededRandom(String input, int offset)
	{
		long base = parseHex(input);
		int skip = offset;
		seedRng(base);
		for (int i = 0; i < skip - 1; i++) {
			nextRandom();
		}
		return nextRandom();
	}

	private static int rngState = 0;
	private static int rngAdd = 0;
	private static int rngMul = 0;

	/**
	 * The arithmetic wraps in int. A state that would be 0 is replaced by the base constant,
	 * because a zero state would keep both factors at 0.
	 */
	private static void seedRng(long value)
	{
		rngState = (int)value + 19760418;
		if (0 == rngState) {
			rngState = 19760418;
		}
		rngMul = rngState * rngState * 3 + rngState;
		rngAdd = rngState * rngState * 7 + rngState;
	}

	/**
	 * Multiplies, adds, then shifts right with sign extension, so a negative state stays negative.
	 */
	private static int nextRandom()
	{
		rngState *= rngMul;
		rngState += rngAdd;
		rngState >>= 4;

		return rngState;
	}

	/**
	 * Returns the digits between "GID=" and the next "&" (or the end of the string), and 0 when
	 * there is no GID. Text that is not a number makes Integer.parseInt throw, which is not caught
	 * here.
	 */
	private static int parseGid(String url)
	{
		int start;
		if ((start = url.indexOf("GID=")) < 0) {
			return 0;
		}
		start += 4;
		int end;
		if ((end = url.indexOf("&", start)) < 0) {
			end = url.length();
		}
		int gid;
		return gid = Integer.parseInt(url.substring(start, end));
	}

	/**
	 * Draws message 21 with the platform default font, wrapped word by word. A word that would
	 * pass width - 20 starts a new line at x 20. Each word keeps its trailing space, so widths
	 * include it. The word count is the number of spaces plus one.
	 */
	public static void drawMessage(Graphics g, int width, int height)
	{
		try
		{
			g.setColor(0);
			g.fillRect(0, 0, width, height);

			g.setColor(16776960);
			String message;
			int len = (message = strings[7][21]).length();
			int x = 20;
			int y = 20;
			Font font = Font.getDefaultFont();
			int count = 0;
			for (int i = 0; i < len; i++) {
				if (' ' == message.charAt(i)) {
					count++;
				}
			}
			count++;
			String[] words = new String[count];
			for (int i = 0; i < count; i++) {
				words[i] = new String();
			}
			count = 0;
			for (int i = 0; i < len; i++)
			{
				words[count] += message.charAt(i);
				if (' ' == message.charAt(i)) {
					count++;
				}
			}
			count++;
			for (int i = 0; i < count; i++) {
				if (width - 20 < x + font.stringWidth(words[i]))
				{
					x = 20;
					y += font.getHeight();
				}
				g.drawString(words[i], x, y, 20);

				x += font.stringWidth(words[i]);
			}
		}
		catch (Exception e) {
		}
	}
}
