import javax.microedition.lcdui.Graphics;

public final class PlayState
{
	public static int stageCode = 0;
	public static int pendingKey = 0;
	public boolean helpOpen = false;
	public int cursor = 0;
	private MenuScreen menuScreen;

	public final void init(MenuScreen screen, TextTable music, int width, int height)
	{
		this.menuScreen = screen;
	}

	public final void setupPlayer()
	{
	}

	public final void update()
	{
	}

	public final void tick()
	{
		this.menuScreen.returnFromGame(true);
	}

	public final void render(Graphics g)
	{
	}

	public final void handleKey(int key)
	{
	}

	public final void startGame()
	{
	}

	public final void queueKey(int key)
	{
	}
}
