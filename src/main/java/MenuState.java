import javax.microedition.lcdui.Graphics;

public final class MenuState
{
	public static int menuDelay = 11;
	public static int menuPhase = 0;
	public static int[] cachedData = null;
	public int[] pendingData = null;
	public boolean menuActive = false;
	public boolean inSettings = false;
	public boolean toggleState = false;
	public boolean submenuOpen = false;
	public boolean quickMode = false;
	public boolean menuVisible = false;
	public int itemIndex = 0;
	public int subIndex = 0;
	public int subOffset = 0;
	private MenuScreen menuScreen;

	public final void init(MenuScreen screen, BitmapFont title, BitmapFont body, TextTable music, int width, int height)
	{
		this.menuScreen = screen;
	}

	public final void setMode(int mode)
	{
	}

	public final void update()
	{
	}

	public final void tick()
	{
		this.menuScreen.returnFromGame(false);
	}

	public final void render(Graphics g)
	{
	}

	public final void handleKey(int key)
	{
	}

	public final void exitMenu(boolean show)
	{
	}

	public final void applySubmenu()
	{
	}
}
