import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The arena, and the quick game of main menu item 1. The arena is a grid of 16 px tiles: walls on
 * the border and on every second tile, breakable blocks, bombs, flames, enemies and bombers.
 * Bomber 0 is the player. MenuState drives its own PlayState through the arena members for the
 * campaign and the battle.
 */
public final class PlayState
{
	/** Quick game phase: 0 playing, 10 just after a round ends, 11 a message waits for a key. */
	public static int stageCode = 0;
	/** A key code the next message takes as pressed. */
	public static int pendingKey = 0;
	/** The pause panel is open; cursor 0 Continue, 1 Quit. */
	public boolean pauseOpen = false;
	public int cursor = 0;

	public static final int TILE = 16;
	public static final int FLOOR = 0;
	public static final int WALL = 1;
	public static final int BLOCK = 2;
	/** A block broken in this frame's chain of bursts: it still stops the chain's other flames. */
	private static final int BROKEN = 3;
	/** Frames from a bomb's drop to its burst, and frames a flame stays. */
	public static final int FUSE = 25;
	public static final int FLAME_TIME = 4;
	/** Tiles a flame runs each way. */
	public static final int RANGE = 2;
	/** The event of the corner cheat: the round is won. */
	public static final int ROUND_WON = 40;

	/** stepArena results. */
	public static final int PLAYER_DIED = 1;
	public static final int ENEMIES_CLEARED = 2;
	public static final int ONE_BOMBER_LEFT = 4;

	/** Body colours of the bombers, as the four battle palettes. */
	public static final int[] BOMBER_COLOURS = {0xF0F0F0, 0xDC2828, 0x325AE6, 0x28AA3C};

	private static final int FIRE_KEYS = 0x20 | 0x2000;
	private static final int LEFT_SOFT = 0x40000;
	private static final int RIGHT_SOFT = 0x80000;

	private MenuScreen menuScreen;
	private TextTable music;
	private int screenWidth;
	private int screenHeight;
	private Random random = new Random();

	public int cols;
	public int rows;
	private int offX;
	private int offY;
	/** FLOOR, WALL or BLOCK per tile, row by row. */
	public int[] cells;
	/** Frames left of the flame on each tile. */
	public int[] flames;
	/** The bomber whose bomb lit the flame on each tile. */
	private int[] flameOwner;
	/** Bombs as int[] {tile, fuse, owner}. */
	public Vector bombs = new Vector();
	/** The tile of each bomber, -1 once out. */
	public int[] bomberTile = new int[0];
	public int[] bomberColour = new int[0];
	private int[] bomberDir = new int[0];
	/** The tile of each enemy, -1 once dead. */
	public int[] enemyTile = new int[0];
	private int[] enemyDir = new int[0];
	public int points;
	public int kills;
	private int frame;
	private int holdTimer;

	private int[] queue = new int[16];
	private int queueLength = 0;

	private int round;
	private int phaseTimer;
	private boolean gameOver;
	private String[] messageLines;

	public final void init(MenuScreen screen, TextTable music, int width, int height)
	{
		this.menuScreen = screen;
		this.music = music;
		this.screenWidth = width;
		this.screenHeight = height;
		// Odd counts, so that the border and every second tile are walls: 240 x 320 gives 15 x 17.
		this.cols = (width / TILE - 1) | 1;
		this.rows = ((height - 40) / TILE - 1) | 1;
		this.offX = (width - this.cols * TILE) / 2;
		this.offY = 16;
		this.cells = new int[this.cols * this.rows];
		this.flames = new int[this.cols * this.rows];
		this.flameOwner = new int[this.cols * this.rows];
	}

	//--------------------------------------------------------------
	// The arena
	//--------------------------------------------------------------

	/**
	 * A new layout of the given kind (0..5, the six battle arenas): walls, then blocks at random,
	 * leaving the three tiles of each start corner free.
	 */
	public final int[] newLayout(int kind)
	{
		int[] layout = new int[this.cols * this.rows];
		int cx = this.cols / 2;
		int cy = this.rows / 2;
		for (int y = 0; y < this.rows; y++)
		{
			for (int x = 0; x < this.cols; x++)
			{
				int i = y * this.cols + x;
				if (x == 0 || y == 0 || x == this.cols - 1 || y == this.rows - 1 || (x % 2 == 0 && y % 2 == 0))
				{
					layout[i] = WALL;
					continue;
				}
				int nx = Math.min(x, this.cols - 1 - x);
				int ny = Math.min(y, this.rows - 1 - y);
				if (nx + ny <= 3)
					continue;
				int chance;
				switch (kind)
				{
				case 1:
					// cross: the middle row and column stay open
					chance = (x == cx || y == cy) ? 0 : 55;
					break;
				case 2:
					// rooms: block lines every fourth tile
					chance = (x % 4 == 0 || y % 4 == 0) ? 80 : 15;
					break;
				case 3:
					// ring: blocks around the middle
					int d = Math.abs(x - cx) + Math.abs(y - cy);
					chance = (d >= 3 && d <= 5) ? 85 : 20;
					break;
				case 4:
					// checkers
					chance = ((x + y) % 4 == 1) ? 90 : 10;
					break;
				case 5:
					// fortress: nearly full
					chance = 80;
					break;
				default:
					chance = 40;
				}
				if (this.random.nextInt(100) < chance)
					layout[i] = BLOCK;
			}
		}
		return layout;
	}

	/**
	 * Starts a round on a copy of the layout: bombers in the corners (the player top left),
	 * enemies on random free tiles away from the player.
	 */
	public final void startArena(int[] layout, int enemies, int bombers)
	{
		System.arraycopy(layout, 0, this.cells, 0, this.cells.length);
		for (int i = 0; i < this.flames.length; i++)
			this.flames[i] = 0;
		this.bombs.removeAllElements();
		int[] corners = {tile(1, 1), tile(this.cols - 2, this.rows - 2), tile(this.cols - 2, 1), tile(1, this.rows - 2)};
		this.bomberTile = new int[bombers];
		this.bomberDir = new int[bombers];
		this.bomberColour = new int[bombers];
		for (int b = 0; b < bombers; b++)
		{
			this.bomberTile[b] = corners[b];
			this.bomberColour[b] = BOMBER_COLOURS[b % 4];
		}
		this.enemyTile = new int[enemies];
		this.enemyDir = new int[enemies];
		for (int e = 0; e < enemies; e++)
		{
			int t;
			do
			{
				t = this.random.nextInt(this.cells.length);
			}
			while (this.cells[t] != FLOOR || t % this.cols + t / this.cols < 6);
			this.enemyTile[e] = t;
			this.enemyDir[e] = this.random.nextInt(4);
		}
		this.frame = 0;
		this.holdTimer = 0;
	}

	private int tile(int x, int y)
	{
		return y * this.cols + x;
	}

	/** The tile next to t in direction d (0 left, 1 up, 2 right, 3 down). */
	private int neighbour(int t, int d)
	{
		switch (d)
		{
		case 0:
			return t - 1;
		case 1:
			return t - this.cols;
		case 2:
			return t + 1;
		default:
			return t + this.cols;
		}
	}

	public final int bombAt(int t)
	{
		for (int i = 0; i < this.bombs.size(); i++)
			if (((int[])this.bombs.elementAt(i))[0] == t)
				return i;
		return -1;
	}

	/** Floor with no bomb: a tile a bomber or an enemy may walk onto. */
	private boolean open(int t)
	{
		return this.cells[t] == FLOOR && bombAt(t) < 0;
	}

	/** The direction of the key bits (arrows or 4, 2, 6, 8): 0 left, 1 up, 2 right, 3 down, -1 none. */
	public static int direction(int keys)
	{
		if ((keys & (0x2 | 0x1000)) != 0)
			return 0;
		if ((keys & (0x4 | 0x400)) != 0)
			return 1;
		if ((keys & (0x8 | 0x4000)) != 0)
			return 2;
		if ((keys & (0x10 | 0x10000)) != 0)
			return 3;
		return -1;
	}

	/** Drops a bomb for bomber b on its tile; one bomb a tile, two at once per bomber. */
	public final boolean dropBomb(int b)
	{
		int t = this.bomberTile[b];
		if (t < 0 || bombAt(t) >= 0)
			return false;
		int own = 0;
		for (int i = 0; i < this.bombs.size(); i++)
			if (((int[])this.bombs.elementAt(i))[2] == b)
				own++;
		if (own >= 2)
			return false;
		this.bombs.addElement(new int[] {t, FUSE, b});
		return true;
	}

	/** Moves bomber b one tile in direction d when the tile there is open. */
	public final boolean moveBomber(int b, int d)
	{
		int t = this.bomberTile[b];
		if (t < 0)
			return false;
		int n = neighbour(t, d);
		if (!open(n))
			return false;
		this.bomberTile[b] = n;
		this.bomberDir[b] = d;
		return true;
	}

	/**
	 * Bursts bomb i: flames run RANGE tiles each way, stop at walls, break the first block and set
	 * off the bombs they reach, which burst in the same frame. Points go to the player's bombs.
	 */
	public final void burst(int i)
	{
		int[] bomb = (int[])this.bombs.elementAt(i);
		this.bombs.removeElementAt(i);
		int t = bomb[0];
		this.flames[t] = FLAME_TIME;
		this.flameOwner[t] = bomb[2];
		for (int d = 0; d < 4; d++)
		{
			int f = t;
			for (int r = 0; r < RANGE; r++)
			{
				f = neighbour(f, d);
				if (this.cells[f] == WALL)
					break;
				this.flames[f] = FLAME_TIME;
				this.flameOwner[f] = bomb[2];
				if (this.cells[f] != FLOOR)
				{
					if (this.cells[f] == BLOCK && bomb[2] == 0)
						this.points += 10;
					this.cells[f] = BROKEN;
					break;
				}
				int other = bombAt(f);
				if (other >= 0)
				{
					burst(other);
					break;
				}
			}
		}
	}

	/**
	 * One arena frame. keys holds the key bits pressed this frame for the player: a direction
	 * steps one tile (held, one more every second frame), fire or 5 drops a bomb. Returns
	 * PLAYER_DIED, ENEMIES_CLEARED and ONE_BOMBER_LEFT as they happen.
	 */
	public final int stepArena(int keys, int held, int difficulty)
	{
		this.frame++;
		if (this.bomberTile[0] >= 0)
		{
			// A tap on the bomber sends fire and a direction together: the bomb wins.
			int dir = -1;
			if ((keys & FIRE_KEYS) != 0)
				dropBomb(0);
			else
				dir = direction(keys);
			if (dir < 0 && direction(held) >= 0 && ++this.holdTimer >= 2)
				dir = direction(held);
			if (dir >= 0)
			{
				this.holdTimer = 0;
				moveBomber(0, dir);
			}
		}
		for (int b = 1; b < this.bomberTile.length; b++)
			if (this.bomberTile[b] >= 0 && this.frame % (difficulty == 2 ? 2 : 3) == 0)
				cpuBomber(b);

		for (int i = 0; i < this.flames.length; i++)
			if (this.flames[i] > 0)
				this.flames[i]--;
		for (int i = this.bombs.size() - 1; i >= 0; i--)
		{
			if (i >= this.bombs.size())
				continue;
			int[] bomb = (int[])this.bombs.elementAt(i);
			if (--bomb[1] <= 0)
				burst(i);
		}
		for (int i = 0; i < this.cells.length; i++)
			if (this.cells[i] == BROKEN)
				this.cells[i] = FLOOR;
		// Enemies step every fourth frame, every second on difficulty 2.
		if (this.frame % (difficulty == 2 ? 2 : 4) == 0)
			for (int e = 0; e < this.enemyTile.length; e++)
				if (this.enemyTile[e] >= 0)
					wander(e);
		return judge();
	}

	/**
	 * Flames kill enemies and bombers; an enemy on a bomber's tile kills the bomber. Points and
	 * kills go to the player for the player's own flames.
	 */
	private int judge()
	{
		int result = 0;
		int left = 0;
		for (int e = 0; e < this.enemyTile.length; e++)
		{
			if (this.enemyTile[e] >= 0 && this.flames[this.enemyTile[e]] > 0)
			{
				if (this.flameOwner[this.enemyTile[e]] == 0)
				{
					this.points += 100;
					this.kills++;
				}
				this.enemyTile[e] = -1;
			}
			if (this.enemyTile[e] >= 0)
				left++;
		}
		int bombersLeft = 0;
		for (int b = 0; b < this.bomberTile.length; b++)
		{
			int t = this.bomberTile[b];
			if (t < 0)
				continue;
			boolean dead = this.flames[t] > 0;
			for (int e = 0; e < this.enemyTile.length; e++)
				dead |= this.enemyTile[e] == t;
			if (dead)
			{
				this.bomberTile[b] = -1;
				if (b == 0)
				{
					result |= PLAYER_DIED;
					MainCanvas.vibrateIfEnabled();
				}
				else if (this.flames[t] > 0 && this.flameOwner[t] == 0)
				{
					this.points += 200;
					this.kills++;
				}
			}
			else
				bombersLeft++;
		}
		if (this.enemyTile.length > 0 && left == 0)
			result |= ENEMIES_CLEARED;
		if (this.bomberTile.length > 1 && bombersLeft <= 1)
			result |= ONE_BOMBER_LEFT;
		return result;
	}

	/** An enemy keeps its way, turning at random where it is blocked and now and then at a junction. */
	private void wander(int e)
	{
		int t = this.enemyTile[e];
		int d = this.enemyDir[e];
		if (!open(neighbour(t, d)) || this.random.nextInt(4) == 0)
		{
			int start = this.random.nextInt(4);
			for (int k = 0; k < 4; k++)
			{
				int nd = (start + k) % 4;
				if (open(neighbour(t, nd)))
				{
					d = nd;
					break;
				}
			}
		}
		this.enemyDir[e] = d;
		if (open(neighbour(t, d)))
			this.enemyTile[e] = neighbour(t, d);
	}

	/** Tiles that a flame or a ticking bomb reaches. */
	private boolean[] danger()
	{
		boolean[] danger = new boolean[this.cells.length];
		for (int i = 0; i < this.cells.length; i++)
			danger[i] = this.flames[i] > 0;
		for (int i = 0; i < this.bombs.size(); i++)
		{
			int t = ((int[])this.bombs.elementAt(i))[0];
			danger[t] = true;
			for (int d = 0; d < 4; d++)
			{
				int f = t;
				for (int r = 0; r < RANGE; r++)
				{
					f = neighbour(f, d);
					if (this.cells[f] != FLOOR)
						break;
					danger[f] = true;
				}
			}
		}
		return danger;
	}

	/**
	 * A computer bomber: flees a tile in danger, sometimes drops a bomb next to a block or a
	 * bomber when it can step out of the way, else wanders over safe tiles.
	 */
	private void cpuBomber(int b)
	{
		boolean[] danger = danger();
		int t = this.bomberTile[b];
		int safe = -1;
		int any = -1;
		int start = this.random.nextInt(4);
		for (int k = 0; k < 4; k++)
		{
			int d = (k == 0 && this.random.nextInt(2) == 0) ? this.bomberDir[b] : (start + k) % 4;
			int n = neighbour(t, d);
			if (!open(n))
				continue;
			if (any < 0)
				any = d;
			if (!danger[n] && safe < 0)
				safe = d;
		}
		boolean target = false;
		for (int d = 0; d < 4; d++)
		{
			int n = neighbour(t, d);
			target |= this.cells[n] == BLOCK;
			for (int o = 0; o < this.bomberTile.length; o++)
				target |= o != b && this.bomberTile[o] == n;
		}
		if (!danger[t] && target && any >= 0 && this.random.nextInt(4) == 0 && dropBomb(b))
			return;
		if (safe >= 0)
			moveBomber(b, safe);
		else if (danger[t] && any >= 0)
			moveBomber(b, any);
	}

	/** Plain shapes: grey walls, brown blocks, black bombs, orange flames, purple enemies. */
	public final void drawArena(Graphics g)
	{
		for (int i = 0; i < this.cells.length; i++)
		{
			int x = this.offX + i % this.cols * TILE;
			int y = this.offY + i / this.cols * TILE;
			switch (this.cells[i])
			{
			case WALL:
				g.setColor(0x8C8C8C);
				g.fillRect(x, y, TILE, TILE);
				g.setColor(0x5A5A5A);
				g.drawRect(x, y, TILE - 1, TILE - 1);
				break;
			case BLOCK:
				g.setColor(0x8B5A2B);
				g.fillRect(x, y, TILE, TILE);
				g.setColor(0x5C3A1A);
				g.drawLine(x, y + TILE / 2, x + TILE - 1, y + TILE / 2);
				g.drawRect(x, y, TILE - 1, TILE - 1);
				break;
			default:
				g.setColor(0x3C6E3C);
				g.fillRect(x, y, TILE, TILE);
			}
			if (this.flames[i] > 0)
			{
				g.setColor(this.flames[i] % 2 == 0 ? 0xFFA000 : 0xFFE040);
				g.fillRect(x + 1, y + 1, TILE - 2, TILE - 2);
			}
		}
		for (int i = 0; i < this.bombs.size(); i++)
		{
			int[] bomb = (int[])this.bombs.elementAt(i);
			int x = this.offX + bomb[0] % this.cols * TILE;
			int y = this.offY + bomb[0] / this.cols * TILE;
			g.setColor(0x101010);
			g.fillArc(x + 2, y + 3, 12, 12, 0, 360);
			g.setColor(bomb[1] % 4 < 2 ? 0xFF4000 : 0xFFFF00);
			g.fillRect(x + 10, y + 1, 3, 3);
		}
		for (int e = 0; e < this.enemyTile.length; e++)
		{
			if (this.enemyTile[e] < 0)
				continue;
			int x = this.offX + this.enemyTile[e] % this.cols * TILE;
			int y = this.offY + this.enemyTile[e] / this.cols * TILE;
			g.setColor(0xA040C0);
			g.fillArc(x + 1, y + 1, 14, 14, 0, 360);
			g.setColor(0xFFFFFF);
			g.fillRect(x + 4, y + 5, 3, 3);
			g.fillRect(x + 9, y + 5, 3, 3);
		}
		for (int b = 0; b < this.bomberTile.length; b++)
		{
			if (this.bomberTile[b] < 0)
				continue;
			int x = this.offX + this.bomberTile[b] % this.cols * TILE;
			int y = this.offY + this.bomberTile[b] / this.cols * TILE;
			g.setColor(this.bomberColour[b]);
			g.fillRect(x + 3, y + 7, 10, 8);
			g.setColor(0xFAC8A0);
			g.fillArc(x + 4, y + 1, 8, 8, 0, 360);
			g.setColor(0x141414);
			g.drawRect(x + 3, y + 7, 9, 7);
		}
	}

	/** The player's tile as a tap target: a tap on the bomber is the fire key. */
	public final void registerFireTap()
	{
		if (this.bomberTile.length > 0 && this.bomberTile[0] >= 0)
			MainCanvas.instance.setDefaultRegion(2, this.offX + this.bomberTile[0] % this.cols * TILE, this.offY + this.bomberTile[0] / this.cols * TILE, TILE, TILE);
	}

	/** The key events queued since the last call, or'ed together; ROUND_WON as bit 0x1, the soft keys included. */
	public final synchronized int takeKeys()
	{
		int keys = 0;
		for (int i = 0; i < this.queueLength; i++)
			keys |= this.queue[i] == ROUND_WON ? 0x1 : this.queue[i];
		this.queueLength = 0;
		return keys;
	}

	//--------------------------------------------------------------
	// The quick game
	//--------------------------------------------------------------

	/** A new player: one life, score 0, round 1. */
	public final void setupPlayer()
	{
		this.points = 0;
		this.kills = 0;
		this.round = 1;
		this.gameOver = false;
		this.pauseOpen = false;
		this.cursor = 0;
		pendingKey = 0;
	}

	/** Starts the game track and the first round. */
	public final void start()
	{
		this.music.setIndex(1);
		this.music.play();
		MainCanvas.instance.reset();
		takeKeys();
		startRound();
	}

	/** Rounds have more enemies each: two plus the round number, at most twelve. */
	private void startRound()
	{
		startArena(newLayout(this.random.nextInt(6)), Math.min(12, 2 + this.round), 1);
		showMessage(MenuScreen.strings[4][10], BitmapFont.substitute("" + this.round, MenuScreen.strings[7][9]));
	}

	/** The lines of a message box: the title, then the text wrapped to the screen. */
	public static String[] messageLines(BitmapFont font, String title, String text, int width)
	{
		String[] body = font.wrapText(text, width - 30, 0)[0];
		String[] lines = new String[body.length + 1];
		lines[0] = title;
		System.arraycopy(body, 0, lines, 1, body.length);
		return lines;
	}

	private void showMessage(String title, String text)
	{
		this.messageLines = messageLines(this.menuScreen.titleFont, title, text, this.screenWidth);
		stageCode = 11;
		MenuScreen.setSoftKeyLabels(-1, -1);
	}

	public final void tick()
	{
		int keys = takeKeys();
		if (this.pauseOpen)
		{
			tickPause(keys);
			return;
		}
		switch (stageCode)
		{
		case 11:
			if (keys == 0 && pendingKey == 0)
				return;
			pendingKey = 0;
			MainCanvas.instance.reset();
			if (this.gameOver)
			{
				leave();
				return;
			}
			stageCode = 0;
			MenuScreen.setSoftKeyLabels(4, -1);
			return;
		case 10:
			if (--this.phaseTimer <= 0)
			{
				this.round++;
				startRound();
			}
			return;
		}
		if ((keys & LEFT_SOFT) != 0)
		{
			openPause();
			return;
		}
		int result = stepArena(keys, MainCanvas.getKeyFlags(), this.menuScreen.difficultyLevel);
		if ((result & PLAYER_DIED) != 0)
		{
			this.gameOver = true;
			showMessage(MenuScreen.strings[4][15], BitmapFont.substitute("" + this.points, MenuScreen.strings[7][7]));
		}
		else if ((result & ENEMIES_CLEARED) != 0 || (keys & 0x1) != 0)
		{
			stageCode = 10;
			this.phaseTimer = 8;
		}
	}

	/** Up and down move the choice, fire takes it; the right soft key continues. */
	private void tickPause(int keys)
	{
		if ((keys & (0x4 | 0x10)) != 0)
			this.cursor = 1 - this.cursor;
		else if ((keys & (FIRE_KEYS | LEFT_SOFT | RIGHT_SOFT)) != 0)
		{
			MainCanvas.instance.reset();
			this.pauseOpen = false;
			if (this.cursor == 1 && (keys & RIGHT_SOFT) == 0)
			{
				leave();
				return;
			}
			MenuScreen.setSoftKeyLabels(4, -1);
			this.music.play();
		}
	}

	/** Back to the main menu: no message waits there, and a key still held is not taken. */
	private void leave()
	{
		stageCode = 0;
		MainCanvas.clearKeys();
		this.menuScreen.returnFromGame(true);
	}

	public final void render(Graphics g)
	{
		this.menuScreen.drawBackground(g);
		drawArena(g);
		BitmapFont font = this.menuScreen.bodyFont;
		font.drawString(g, MenuScreen.strings[3][1] + " " + this.points, 4, 1, 20);
		font.drawString(g, MenuScreen.strings[3][7] + " " + this.round, this.screenWidth - 4, 1, 24);
		if (this.pauseOpen)
		{
			int w = this.screenWidth - 20;
			this.menuScreen.drawCentredPanel(g, this.cursor == 0, 10, (this.screenHeight - this.menuScreen.measureTextHeight()) / 2, w, 0);
		}
		else if (stageCode == 11)
			this.menuScreen.drawMessageBox(g, this.messageLines);
		else if (stageCode == 0)
			registerFireTap();
		this.menuScreen.drawSoftKeys(g);
	}

	public final void handleKey(int key)
	{
		queueKey(key);
	}

	/** Opens the pause panel (the phone hid the game, or the left soft key). */
	public final void openPause()
	{
		if (this.pauseOpen || stageCode == 11)
			return;
		MainCanvas.instance.reset();
		this.pauseOpen = true;
		this.cursor = 0;
		this.menuScreen.setTextMenu(17);
		MenuScreen.setSoftKeyLabels(0, 5);
		this.music.pause();
	}

	/** Queues an event for the next tick: key bits, or ROUND_WON. */
	public final synchronized void queueKey(int key)
	{
		if (this.queueLength < this.queue.length)
			this.queue[this.queueLength++] = key;
	}
}
