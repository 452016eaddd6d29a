/*
 * Drives a MIDP game canvas through a fixed sequence of states, stepped by a 120 ms loop on its
 * own thread: a pixel-by-pixel logo reveal, a sliding splash, resource loading spread over several
 * frames, then the menu screen and the game. Each pass of run calls updateFrame for the current
 * state and then forces a synchronous repaint. paint passes the frame to the matching renderer
 * only when needsRepaint is set. Key events are folded into bit masks that latchKeys freezes once
 * per frame for isKeyHeld, consumeKey and getKeyFlags. Touch, navigation and selection callbacks
 * become direction keys or direct edits of the menu and play objects, while static helpers read
 * length-prefixed images from resource streams and draw clipped sprite frames.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas
    extends MenuCanvas
    implements Runnable, GameConstants
{
	/**
	 * Set by the constructor; requestRepaint, setFontPaths and getFontPath reach the canvas
	 * through it, so they need the canvas to exist first.
	 */
	public static MainCanvas instance = null;
	/**
	 * menuState, playState and menuScreen stay null until loadResources step 0, which is why the
	 * input callbacks test them for null: events can arrive during the logo and splash states.
	 */
	private static MenuState menuState = null;
	private static PlayState playState = null;

	private static MenuScreen menuScreen = null;

	private static BitmapFont smallFont = null;
	private static BitmapFont largeFont = null;
	private static TextTable music = null;
	/**
	 * Counts loop passes; run sets it back to 0 once it reaches 0x00ffffff.
	 */
	public static int frameCount = 0;
	/**
	 * Captured once when run starts; paint compares the current getWidth against screenWidth to
	 * detect a width change.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * 0 loads the logo, 1 is the pixel reveal, 2 the sliding splash, 3 resource loading, 4 the
	 * menu screen, 5 the game, 6 stops the loop; it changes only through setState.
	 */
	private int state = 0;
	/**
	 * Which resource group loadResources handles on its next call, 0 through 5.
	 */
	private int initStep = 0;
	private boolean running = false;

	/**
	 * Index 0 is drawn centred and index 1 slides in from its left in drawSplash; the array is
	 * dropped once the slide finishes.
	 */
	private Image[] logoImages = new Image[2];

	/**
	 * keyBuffer is filled by the key callbacks and keySnapshot is the per-frame copy made by
	 * latchKeys, with the same index meaning.
	 */
	private static int[] keyBuffer = new int[3];
	private static int[] keySnapshot = new int[3];
	/**
	 * Held-key mask as frozen by latchKeys at the start of each update.
	 */
	private static int keyFlags;
	/**
	 * True while the canvas width differs from the width captured at start; key events are dropped
	 * and the loop stops updating.
	 */
	private boolean paused = false;

	/**
	 * paint draws nothing unless this is set; the run loop and requestRepaint set it, and paint
	 * clears it.
	 */
	public static boolean needsRepaint = false;

	private String smallFontPath = "";
	private String largeFontPath = "";

	/**
	 * Pixels the splash has slid so far.
	 */
	private int slideOffset = 0;

	/**
	 * Count of animated pixels not yet given a start scale while decodeLogo shuffles them; it ends
	 * at 0.
	 */
	private int remainingPixels = 0;
	/**
	 * Number of logo pixels that are neither black nor white, which is also the used length of
	 * pixelOrder.
	 */
	private int visiblePixelCount = 0;
	private int logoWidth;
	private int logoHeight;
	private int[] logoPixels;
	/**
	 * Per-pixel current draw scale, or -1 for black and white pixels, which are never drawn.
	 */
	private int[] pixelPhase;
	private int[] pixelOrder;

	/**
	 * Set once every animated pixel has shrunk to scale 1; revealStartTime then records that
	 * moment for the 2000 ms hold in updateReveal.
	 */
	private boolean revealDone = false;
	private long revealStartTime = -1L;

	/**
	 * Clip saved by saveClip and restored by restoreClip around each drawSprite call; clipTo
	 * intersects against these values.
	 */
	private static int savedClipX;
	private static int savedClipY;
	private static int savedClipW;
	private static int savedClipH;

	public boolean debugOverlay = false;
	/**
	 * Key code sent for the current touch, or Integer.MAX_VALUE when no touch key is down.
	 */
	public int touchKey = Integer.MAX_VALUE;
	/**
	 * Handshake flag set by onKeyPressedHook and cleared by run after each updateFrame.
	 */
	public boolean waitingForRepaint = false;
	
	public final void paint(Graphics g)
	{
		// Only repaints requested by the run loop or by requestRepaint draw anything.
		if(!needsRepaint)
			return;
		// Registers 15-by-15 squares at the top-left and top-right corners under indices 0 and 1,
		// the two positions onCheatActivated tells apart.
		addDefaultCheat(0,0,0,15, 15);
		addDefaultCheat(1,getWidth()-15, 0, 15, 15);
		try
		{
			if(running)
			{
				// A width other than the one captured in run pauses the game and shows a message,
				// once the menus exist, instead of rendering; the next paint at the original width
				// clears paused.
				if(screenWidth != getWidth())
				{
					paused=true;
					if (null != menuScreen)
					{
						MenuScreen.drawMessage(g, getWidth(),getHeight());
					}
					
					return;
				}
				paused=false;
				renderState(g);
				// Resets the clip to the whole screen so the overlay and the message below are not
				// cut off by a clip left by a renderer.
				g.setClip(0,0, screenWidth, screenHeight);
				if (debugOverlay)
				{
					// Debug overlay: a green "C" on a black box sized to the current font, at the
					// top-left corner.
					String c="C";
					g.setColor(0x000000);
					g.fillRect(0, 0, g.getFont().stringWidth(c), g.getFont().getHeight());
					g.setColor(0x00ff00);
					g.drawString(c,0,0,0);
				}
			}
			
			// Messages.message is drawn even before run has started.
			if(null != Messages.message)
			{
				g.drawString(Messages.message,4,40,Graphics.LEFT|Graphics.TOP);
			}
		}
		catch(Exception e)
		{
			// Any rendering exception replaces the frame with its text on white, and needsRepaint
			// is still cleared below.
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0x000000);
			g.drawString(""+e,0,0,Graphics.LEFT|Graphics.TOP);
			e.printStackTrace();
		}
		needsRepaint=false;
	}

	public final void hideNotify()
	{
		// A hide while paused for the width change, or before the menus are made, is ignored.
		if(paused || null == menuScreen)
		{
			return;
		}
		handleHide();
	}

	public final void showNotify()
	{
		
	}

	public MainCanvas()
	{
		// Publishes this canvas for the static helpers before full-screen mode is set.
		instance = this;
		setFullScreenMode(true);
	}
	
	public final void run()
	{
		// Target frame period. Each pass sleeps whatever is left of it after update and repaint,
		// or only yields when the pass took longer. Example: a 45 ms pass then sleeps 75 ms.
		final long LOOP_INTERVAL = 120L;
		long tickStart = 0L;
		long tickDuration = 0L;
		
		screenWidth = getWidth();
		screenHeight = getHeight();

		try
		{
			running = true;
			// The labelled outer loop only resets frameCount; leaving the inner loop, once running
			// turns false, exits the application.
			restart:
			for(;;)
			{
				frameCount = 0;
				while(running)
				{
					needsRepaint = true;
					// While paused, the loop keeps repainting so that paint can notice the width
					// returning, but it runs no update and does not sleep.
					if (paused)
					{
						repaint();
						serviceRepaints();
						continue;
					}
					tickStart = System.currentTimeMillis();
					updateFrame();
					// Cleared after the update, so that onKeyPressedHook, blocked in its polling
					// loop, returns once a frame has processed the key.
					waitingForRepaint=false;
					// serviceRepaints makes the repaint synchronous, so the frame time measured
					// below includes drawing.
					repaint();
					serviceRepaints();

					tickDuration = System.currentTimeMillis() - tickStart;
					sleepFor(LOOP_INTERVAL - tickDuration);
					// restart the frame counter before it grows too large
					if(0x00ffffff <= ++frameCount)
					{
						continue restart;
					}
				}

				// Reached only after stopRunning has set running to false in state 6.
				GMIDlet.exitApp();
				return;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Forces an immediate draw from outside the loop; needsRepaint must be set first, or paint
	 * would skip it.
	 */
	public static void requestRepaint()
	{
		needsRepaint = true;
		instance.repaint();
		instance.serviceRepaints();
	}
	
	/**
	 * In the game (plainBackground) this opens the pause panel for a quick game, or the menu
	 * otherwise, then re-enters state 5; on the menu screen in state 4 it pauses the menu screen
	 * instead.
	 */
	private void handleHide()
	{
		if (menuScreen.plainBackground)
		{
			if(menuScreen.quickGame)
			{
				playState.openPause();
			}
			else
			{
				menuState.openMenu(true);
			}
			setState(5);
		}
		else
		{
			if(4 == state)
				menuScreen.pauseGame();
		}
	}
	
	/**
	 * Non-positive times yield the thread instead of sleeping; an interrupt is ignored.
	 */
	private static void sleepFor(long ms)
	{
		try
		{
			if(0L < ms)
			{
				Thread.sleep(ms);
				return;
			}

			Thread.yield();
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Runs once in state 0. Failures are swallowed, so the sequence always moves on to the reveal,
	 * possibly with null images or logo arrays.
	 */
	private void loadLogo()
	{
		try
		{
			decodeLogo();
			logoImages[0] = Image.createImage("/h00.png");
			logoImages[1] = Image.createImage("/h01.png");
		}
		catch(Exception e)
		{
		}

		setState(1);
	}

	private void setState(int s)
	{
		// reset() runs on every state change, before the new state is stored.
		reset();
	
		if(s== 5)
		{
			System.out.println("STATE_GAME");
			// Entering the game sets the touch thresholds through ensureCenterRegion.
			ensureCenterRegion();
		}

		state = s;
	}

	private void updateFrame()
	{
		try
		{
			// Keys are latched before the state update so every state sees one consistent mask for
			// the whole frame.
			latchKeys();
			switch(state)
			{
				case 0:
					loadLogo();
					return;
				
				case 1:
					updateReveal();
					return;

				case 2:
					updateSlide();
					return;

				case 3:
					loadResources();
					return;

				case 4:
					updateGameLoading();
					return;

				case 5:
					updateGame();
					return;

				case 6:
					stopRunning();
					return;
			}
			return;
		}
		catch(Exception e)
		{
			// An exception in one state's update is printed, and the loop carries on with the next
			// frame in the same state.
			e.printStackTrace();
		}
	}

	private void renderState(Graphics g)
	{
		try
		{
			switch(state)
			{
				// States 0 and 3 only load data and draw nothing; state 6 also falls through
				// without drawing.
				case 0:
				case 3:
					return;
				
				case 1:
					renderReveal(g);
					return;
				
				case 2:
					renderSplash(g);
					return;
				
				case 4:
					renderGameState(g);
					return;
				
				case 5:
					renderGame(g);
					return;
			}
			return;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void renderReveal(Graphics g)
	{
		drawPixels(g);
	}
	
	private void renderSplash(Graphics g)
	{
		drawSplash(g, logoImages[0], logoImages[1]);
	}

	private static void renderGameState(Graphics g)
	{
		menuScreen.render(g);
	}

	private static void renderGame(Graphics g)
	{
		if (menuScreen.quickGame)
		{
			playState.render(g);
		}
		else
			menuState.render(g);
	}
	
	/**
	 * Holds the finished logo for 2000 ms after drawPixels reports completion, then switches to
	 * the slide and frees the pixel arrays.
	 */
	private void updateReveal()
	{
		if (revealDone)
		{
			if (2000L < System.currentTimeMillis() - revealStartTime)
			{
				setState(2);
				releaseLogo();
			}
		}
	}
	
	private void updateSlide()
	{
		// Example: on a 240-pixel-wide screen the offset grows by 8 per frame and passes 320 on
		// the 41st frame, about 4.9 s at the 120 ms period.
		slideOffset+=screenWidth /30; 
		if(screenWidth+ screenWidth/3 <slideOffset)
		{
			setState(3);
			// No later state uses the splash images.
			logoImages = null;
		}
	}

	// Loads one resource group per frame.
	private void loadResources()
	{
		switch (initStep)
		{
			// Step 0 only constructs objects; loading happens in steps 1 to 4, so the screen is
			// still repainted between groups.
			case 0:
				menuScreen = new MenuScreen();
				smallFont = new BitmapFont();
				largeFont = new BitmapFont();
				music = new TextTable();
				playState = new PlayState();
				menuState = new MenuState();
				initStep++;
				break;
			
			case 1:
				smallFont.load("/sfont.png", "/sfont.xft");
				initStep++;
				break;
			
			case 2:
				largeFont.load("/lfont.png", "/lfont.xft");
				initStep++;
				break;
			
			case 3:
				music.load(musicTracks);
				initStep++;
				break;
			
			case 4:
				menuScreen.loadMenuImages();
				initStep++;
				break;
			
			// Step 5 wires fonts, music and screen size into the three objects and enters state 4.
			// initStep stays at 5 because state 3 is not entered again.
			case 5:
				menuScreen.attach(largeFont, smallFont, music, screenWidth, screenHeight);
				playState.init(menuScreen, music, screenWidth, screenHeight);
				menuState.init(menuScreen, largeFont, smallFont, music, screenWidth, screenHeight);
				initKeyCodes();
				setState(4);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Runs the menu screen every frame in state 4 until it hands over to a game or asks to exit.
	 */
	private void updateGameLoading()
	{
		menuScreen.update();
		
		// plainBackground means the menu has handed over. quickGame chooses playState, and
		// otherwise menuState.
		if (menuScreen.plainBackground)
		{
			if (menuScreen.quickGame)
			{
				playState.setupPlayer();
				playState.start();
			}
			else
			{
				menuState.setMode(menuScreen.modeIndex);
				menuState.start();
			}
			setState(5);
		}
		else
		{
			// exitChosen leads to state 6, which stops the loop and exits the application.
			if(menuScreen.exitChosen)
			{
				setState(6);
			}
		}
	}
	
	/**
	 * Ticks whichever game object the menu chose. Once the menu screen leaves plainBackground,
	 * garbage is collected and control returns to the menu in state 4.
	 */
	private void updateGame()
	{
		if (menuScreen.plainBackground)
		{
			if (menuScreen.quickGame)
			{
				playState.tick();
			}
			else
			{
				menuState.tick();
			}
		}
		else
		{
			System.gc();
			setState(4);
		}
	}
	
	private void stopRunning()
	{
		running = false;
	}

	/**
	 * True if any bit of key is in the latched held mask, so a mask with several bits tests for
	 * any one of them.
	 */
	public static boolean isKeyHeld(int key)
	{
		if((keyFlags & key) != 0)
		{
            return true;
		}
		return false;
	}

	/**
	 * On a hit all key state is cleared, held bits included, so a held key reports once and again
	 * only after a fresh press.
	 */
	public static boolean consumeKey(int key)
	{
		boolean hit;
		
		hit = 0 != (keyFlags & key);
		if(hit)
		{
			clearKeys();
		}
	
		return hit;
	}

	public static int getKeyFlags()
	{
		return keyFlags;
	}
	
	// Index 0: pressed this frame, 1: held, 2: released this frame.
	private static void latchKeys()
	{
		for(int i = 0; i < 3; i++)
		{
			keySnapshot[i] = keyBuffer[i];
		}
		
		keyFlags = keySnapshot[1];
		// Pressed and released bits are zeroed after copying so each lasts one frame; held bits
		// stay until keyReleased clears them.
		keyBuffer[0] = 0;
		keyBuffer[2] = 0;
	}
	
	/**
	 * Drops every pressed, held and released bit in both buffers.
	 */
	public static void clearKeys()
	{
		for(int i = 0; i < 3; i++)
		{
			keySnapshot[i] = 0;
			keyBuffer[i] = 0;
		}
		keyFlags = 0;
	}
	
	/**
	 * Ignored while paused. The bit goes into both the pressed and held masks. The key is also
	 * passed straight away, outside the frame latch, to the play state in a quick game or to the
	 * menu state otherwise.
	 */
	public final void keyPressed(int keyCode)
	{
		if (paused)
		{
			return;
		}
		int gameKey = mapKeyCode(keyCode);

		keyBuffer[0] |= gameKey;
		keyBuffer[1] |= gameKey;
		
		if (null != menuScreen && menuScreen.quickGame)
		{
			if (null != playState)
				playState.handleKey(gameKey);
		}
		else if (null != menuState)
			menuState.handleKey(gameKey);
	}
	
	public final void keyReleased(int keyCode)
	{
		if (paused)
		{
			return;
		}
		int gameKey = mapKeyCode(keyCode);

		// Sets the released bit and removes the held bit; a pressed bit not yet latched is kept,
		// so a tap shorter than a frame is still seen.
		keyBuffer[2] |= gameKey;
		keyBuffer[1] &= ~gameKey;
	}

	/**
	 * -6 and -7 are the same soft-key codes mapKeyCode handles; any other code is ignored, and
	 * null is stored as "".
	 */
	private void setFontPath(int softKey, String path)
	{
		if (null == path)
			path = "";
		
        if (-6 == softKey)
        {
			smallFontPath = path;
		}
        else if (-7 == softKey)
        {
			largeFontPath = path;
		}
	}

	public static void setFontPaths(String smallPath, String largePath)
	{
		instance.setFontPath(-6, smallPath);
		instance.setFontPath(-7, largePath);
	}

	/**
	 * Returns null for any index other than -6 or -7.
	 */
	public static String getFontPath(int index)
	{
		if (-6 == index)
			return instance.smallFontPath;
        if (-7 == index)
			return instance.largeFontPath;

		return null;
	}

	// Maps a device key code to a single key bit.
	private int mapKeyCode(int code)
	{
		// -6 and -7 take the two highest bits; star, pound and the digits 0 to 9 each get their
		// own bit between 0x40 and 0x20000, for example KEY_NUM5 gives 0x2000.
		switch(code)
		{
			case -6:		
				return 0x40000;	
			
			case -7:		
				return 0x80000;	
			
			case KEY_STAR:		
				return 0x80;
			
			case KEY_POUND:		
				return 0x40;
			
			case KEY_NUM0:		
				return 0x100;	
			
			case KEY_NUM1:		
				return 0x200;	
			
			case KEY_NUM2:		
				return 0x400;	
			
			case KEY_NUM3:		
				return 0x800;	
			
			case KEY_NUM4:		
				return 0x1000;	
			
			case KEY_NUM5:		
				return 0x2000;	
			
			case KEY_NUM6:		
				return 0x4000;	
			
			case KEY_NUM7:		
				return 0x8000;	
			
			case KEY_NUM8:		
				return 0x10000;	
			
			case KEY_NUM9:		
				return 0x20000;	
		}
		
		// Any other code goes through getGameAction. Its exception for an invalid code is caught
		// and leaves 0, so an unknown key maps to 0 and sets no bit.
		int gameAction = 0;
		
		try
		{
			gameAction = getGameAction(code);
		}
		catch(Exception e)
		{
		}
		switch(gameAction)
		{
			case LEFT:			return 0x2;	
			case RIGHT:			return 0x8;		
			case UP:			return 0x4;		
			case DOWN:			return 0x10;		
			case FIRE:			return 0x20;	
		}
		return 0;
	}

	/**
	 * Fills the screen white, draws the centred image, then draws the second image slid right by
	 * slideOffset from just left of it. White bands then cover the image's rows right of offsetX +
	 * slideOffset, the margins beside the image and everything below it. Both images therefore
	 * show only inside the centred image's box and left of the moving edge.
	 */
	private void drawSplash(Graphics g, Image pencil, Image splash)
	{
		g.setColor(0x00ffffff);
		int offsetX = (screenWidth - pencil.getWidth()) /2;
		int offsetY = (screenHeight- pencil.getHeight()) /2;
		
		g.fillRect(0,0, screenWidth ,screenHeight);
		if(null != pencil)
			g.drawImage(pencil,offsetX,offsetY,Graphics.LEFT|Graphics.TOP);
		
		if(null != splash)
			g.drawImage(splash,offsetX -splash.getWidth() +slideOffset,offsetY,Graphics.LEFT|Graphics.TOP);
		g.fillRect(offsetX+slideOffset,offsetY, screenWidth+10,pencil.getHeight());
		g.fillRect(0,offsetY, offsetX,pencil.getHeight());
		g.fillRect(screenWidth-offsetX,offsetY, offsetX,pencil.getHeight());
		g.fillRect(0,offsetY +pencil.getHeight(),screenWidth,screenHeight -offsetY);
	}
	
	/**
	 * Reads the whole resource in 1024-byte chunks; if the resource is missing or a read fails, it
	 * returns null.
	 */
	private byte[] readResource(String path)
	{
		InputStream stream = getClass().getResourceAsStream(path);
		ByteArrayOutputStream output  = new ByteArrayOutputStream();
		
		byte[] data      = new byte[1024];
		int bytesRead = 0;
		try
		{
			while((bytesRead = stream.read(data)) != -1)
				output.write(data, 0, bytesRead);
		}
		catch(Exception e)
		{
			return null;
		}
		
		try
		{
			stream.close();
		}
		catch(Exception e)
		{
		}
		return output.toByteArray();
	}

	// The logo file holds width and height as big-endian ints, followed by ARGB pixels.
	private void decodeLogo()
	{
		try
		{
			byte[] data = readResource("lm_logo.png");
			int i = 0;
			
			// Example: header bytes 00 00 00 28 give a width of 40.
			logoWidth = (data[i++] & 0xff) << 24;
			logoWidth |= (data[i++] & 0xff) << 16;
			logoWidth |= (data[i++] & 0xff) << 8;
			logoWidth |= (data[i++] & 0xff);
			
			logoHeight = (data[i++] & 0xff) << 24;
			logoHeight |= (data[i++] & 0xff) << 16;
			logoHeight |= (data[i++] & 0xff) << 8;
			logoHeight |= (data[i++] & 0xff);
			int p = 0;
			logoPixels = new int[logoWidth * logoHeight];
			pixelPhase = new int[logoWidth * logoHeight];
			pixelOrder = new int[logoWidth * logoHeight];
			
			// Pixels not yet given a start scale; the list shrinks by one with each assignment
			// below.
			int[] remainingOrder = new int[logoWidth * logoHeight];
			
			while(i < data.length)
			{
				logoPixels[p] = (data[i++] & 0xff) << 24;
				logoPixels[p] |= (data[i++] & 0xff) << 16;
				logoPixels[p] |= (data[i++] & 0xff) << 8;
				logoPixels[p] |= (data[i++] & 0xff);
				
				p++;
			}
			visiblePixelCount = 0;

			// Alpha is masked off before the colour test. Every pixel starts at phase -1, and only
			// the animated ones get a real value below.
			for(i = 0; i < logoPixels.length; i++)
			{
				int color = logoPixels[i] & 0xffffff;
				
				pixelPhase[i] = -1;
				
				// black and white pixels are not animated
				if((color == 0) || (color == 0xffffff))
				{
                    continue;
				}
				
				pixelOrder[visiblePixelCount]     = i;
				remainingOrder[visiblePixelCount] = i;
			
				visiblePixelCount++;
			}

			// give every visible pixel a start scale in random order
			Random random = new Random();
			int step = 0;
			remainingPixels = visiblePixelCount;
			while(step < visiblePixelCount)
			{
				// A random position in remainingOrder is picked, then removed by shifting the rest
				// down. Pixels picked in steps 0 to 15 start at 32, steps 16 to 31 at 33, and so
				// on, so later picks start larger and appear later in drawPixels.
				int range = remainingPixels - 1 > 0 ? remainingPixels - 1 :        1;
				int offset;
				int idx;
				idx = remainingOrder[offset = Math.abs(random.nextInt()) % range];
				
				pixelPhase[idx] = 32 + (step >> 4);
				for(int j = offset; (j < remainingPixels - 1); j++)
				{
					remainingOrder[j] = remainingOrder[j + 1];
				}
				step++;
				remainingPixels--;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void releaseLogo()
	{
		logoPixels = null;
		pixelPhase = null;
		pixelOrder = null;
	}
	
	/**
	 * Each frame, every animated pixel with a scale above 1 drops by 4, with a floor of 1. A pixel
	 * is drawn only once its scale is below 33, as a disc of diameter scale×3, or a 1×1 rectangle
	 * at scale 1. Example: phase 32 draws at 28 on the first frame; phase 42 waits until it
	 * reaches 30 on its third frame.
	 */
	private void drawPixels(Graphics g)
	{
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		boolean allDone = true;
		for(int i = 0; i < visiblePixelCount; i++)
		{
			int pixel = pixelOrder[i];
			int scale = pixelPhase[pixel];
			if(1 < scale)
			{
				scale -= 4;
				if(scale < 1)
					scale = 1;
				
                allDone = false;
			}
			pixelPhase[pixel] = scale;
			if(scale < 33)
			{
				// Centres the logo grid at this scale: on a 240-wide screen with a 40-wide logo,
				// scale 4 gives offsetX (240-160)>>1 = 40; the extra 21 on the height shifts the
				// grid down by about 10 pixels.
				int offsetX = (screenWidth - logoWidth *scale) >>1;
				int offsetY = (screenHeight + 21 - logoHeight * scale) >> 1;
				int offsetX2 = offsetX + (pixel % logoWidth) * scale;
				int offsetY2 = offsetY + (pixel / logoWidth) * scale;
				if((offsetX2 > -scale) && (offsetY2> -scale) && (offsetX2 < screenWidth ) && (offsetY2 < screenHeight))
				{
					g.setColor(logoPixels[pixel] & 0xffffff);
					if(1 < scale)
					{
						g.fillArc(offsetX2, offsetY2, scale*3, scale*3, 0 ,360);
					}
					else
					{
						g.fillRect(offsetX2, offsetY2, scale, scale);
					}
				}
			}
		}
		// The completion time is stamped only once, on the first frame in which no pixel shrank.
		if(!revealDone && allDone)
		{
			revealDone = true;
			revealStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * Opens a resource through the MIDlet's class and skips its leading int, leaving the stream at
	 * the first record for readImage; the caller closes it with closeStream.
	 */
	public static DataInputStream openDataResource(String name)
		throws Exception
	{
		DataInputStream dataInputStream = null;
		dataInputStream = new DataInputStream(GMIDlet.instance.getClass().getResourceAsStream(name));
		dataInputStream.readInt();
		return dataInputStream;
	}

	/**
	 * Each record is an int byte count followed by that many bytes of image data; readFully throws
	 * on a short stream rather than returning a partial image.
	 */
	public static Image readImage(DataInputStream in)
		throws Exception
	{
		byte data[] = null;
		int size = in.readInt();
		data = new byte[size];
		in.readFully(data);

		return Image.createImage(data, 0, size);
	}
	public static void closeStream(DataInputStream in)
		throws Exception
	{
		if(null != in)
		{
			in.close();
		}
	}

	private static void saveClip(Graphics g)
	{
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipW = g.getClipWidth();
		savedClipH = g.getClipHeight();
	}

	private static void restoreClip(Graphics g)
	{
		g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
	}

	// Intersects the saved clip with the given rectangle; false if nothing is left.
	private static final boolean clipTo(Graphics g, int dstX, int dstY, int dstW, int dstH)
	{
		int clipLeft   = savedClipX;
		int clipTop    = savedClipY;
		int clipRight  = savedClipX + savedClipW;
		int clipBottom = savedClipY + savedClipH;
		int left       = dstX;
		int top        = dstY;
		int right      = dstX + dstW;
		int bottom     = dstY + dstH;
		if(left < clipLeft)
			left = clipLeft;
		
		if(top < clipTop)
			top = clipTop;
		
		if(clipRight < right)
			right = clipRight;
		
		if(clipBottom < bottom)
			bottom = clipBottom;
		
		int cw = right - left;
		int ch = bottom - top;
		// A zero width or height still sets an empty clip and returns true; only a negative extent
		// returns false. Example: a saved clip of 0,0,240,320 and a 20×20 box at (230,10) leave a
		// 10×20 clip at (230,10).
		if((cw < 0) || (ch < 0))
		{
			return false;
		}
		
		g.setClip(left, top, cw, ch);
		return true;
	}

	private static void drawImageAt(Graphics g, Image img, int x, int y, int anchor)
	{
		g.drawImage(img, x, y, anchor);
	}
	
	/**
	 * Draws the w×h frame at (srcX,srcY) of img to (dstX,dstY). The clip limits drawing to the
	 * destination box, and the image is shifted back by the source offset, which lines the frame
	 * up with that box under a LEFT|TOP anchor. The caller's clip is restored afterwards.
	 */
	public static final void drawSprite(Graphics g, Image img, int dstX, int dstY, int srcX, int srcY, int w, int h, int anchor)
	{
		saveClip(g);
		if(clipTo(g, dstX, dstY, w, h))
		{
			drawImageAt(g, img, dstX - srcX, dstY - srcY, anchor);
		}
		restoreClip(g);
	}
	
	/**
	 * Vibrates for 300 ms only when the menu screen's soundOn is set; menuScreen must already
	 * exist.
	 */
	public static void vibrateIfEnabled()
	{
		if(menuScreen.soundOn)
		{
			try
			{
				GMIDlet.display.vibrate(300);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Corner 0 on menu screen state 7 toggles the debug overlay, and every other action needs the
	 * overlay on. In an unpaused quick game outside stage code 10, both corners queue ROUND_WON,
	 * corner 1 first setting pendingKey to KEY_NUM1. In the menu-driven game, while menuState is
	 * not menuActive, both corners set quickMode.
	 */
	public final void onCheatActivated(int position)
	{
		if (menuScreen == null)
			return;
		
		if (position == 0 && menuScreen.screenState == 7)
		{
			debugOverlay = !debugOverlay;
			return;
		}
		if (!debugOverlay)
		{
			return;
		}

		if (menuScreen.quickGame && !playState.pauseOpen)
		{
			if (PlayState.stageCode == 10)
				return;
			if (position == 0)
			{
				playState.queueKey(PlayState.ROUND_WON);
			}
			else if (position == 1)
			{
				PlayState.pendingKey = KEY_NUM1;
				playState.queueKey(PlayState.ROUND_WON);
			} 
		}
		else if (!menuState.menuActive)
		{
			if (position == 0)
			{
				menuState.quickMode = true;
			}
			else if (position == 1)
			{
				menuState.quickMode = true;
                // Moves to a stage ending in 8: 23 becomes 24, then 2, then 20, then 28; 19 also
                // ends at 28, while 18 stays 18.
                MenuState.stageNumber += 1;
                MenuState.stageNumber /= 10;
                MenuState.stageNumber *= 10;
                MenuState.stageNumber += 8;
			}
		}
	}

	/**
	 * A quick-game touch always passes; otherwise both layouts must exist.
	 */
	private boolean ensureMenus(boolean quickTouch)
	{
		if (quickTouch)
			return true;
		
		if (menuState.layout == null || MenuState.keptLayout == null)
			return false;
		return true;
	}

	// Turns a touch into the direction key of the screen side it is closest to.
	private void dispatchKey(int x, int y)
	{
		int cx = screenWidth >> 1;
		int cy = screenHeight >> 1;
		
		int hx = Math.abs(cx - x);
		int hy = Math.abs(cy - y);
		
		// Example: on a 240×320 screen a touch at (120,20) has hx 0 and hy 140 above the centre,
		// so touchKey becomes getKey(2). When hx equals hy no test matches, and touchKey keeps its
		// earlier value.
		if (y < cy && hx < hy)
		{
            touchKey = getKey(2);
		}
		if (y > cy && hx < hy)
		{
            touchKey = getKey(8);
		}
		
		if (x > cx && hx > hy)
		{
			touchKey = getKey(6);
		}
		
		if (x < cx && hx > hy)
		{
			touchKey = getKey(4);
		}
		
		keyPressed(touchKey);
	}
	
	/**
	 * The superclass sees every touch first. Direction keys come only from the game, never from
	 * menu screens, and in the menu-driven game only while no menu or submenu is open.
	 */
	public final void pointerPressed(int x, int y)
	{
		super.pointerPressed(x, y);
		
        if (menuScreen == null)
        {
            return;
        }
        
        if (!menuScreen.plainBackground)
			return;

		if (menuScreen.quickGame && !playState.pauseOpen) 
		{
			// touches near the bottom edge are not turned into direction keys
			if(y >screenHeight - menuScreen.titleFont.lineHeight()- 5)
			{
				return;
			}
			if(!ensureMenus(true))
				return;
		}
		else
		{
			if (menuScreen.quickGame || menuState.menuActive || menuState.submenuOpen)
				return;

			if(y >screenHeight - menuScreen.titleFont.lineHeight()- 5)
			{
				return;
			}
		}
		dispatchKey(x, y);
	}
	
	/**
	 * Releases the direction key sent by the touch and resets the sentinel, under the same
	 * conditions pointerPressed used, before the superclass handles the release.
	 */
	public final void pointerReleased(int x, int y)
	{
        if (menuScreen != null && menuScreen.plainBackground)
        {
			if (menuScreen.quickGame && !playState.pauseOpen)
			{
				if (touchKey != Integer.MAX_VALUE)
					keyReleased(touchKey);
				touchKey = Integer.MAX_VALUE;
			}
			else if (!menuScreen.quickGame &&!menuState.menuActive && !menuState.submenuOpen)
			{
				if (touchKey != Integer.MAX_VALUE)
					keyReleased(touchKey);
				touchKey = Integer.MAX_VALUE;
			}
        }
		super.pointerReleased(x, y);
	}
	
	/**
	 * direction 0 to 3 means up, down, left and right; nothing happens until menus exist and
	 * keysLoaded is set.
	 */
	public final void onNavigate(int direction)
	{
        if (menuScreen == null || ! keysLoaded)
        {
            return;
        }

        boolean goUp = false;
		boolean goDown = false;
		boolean rightKey = false;
		boolean leftKey = false;
		
		switch (direction)
		{
		case 0:
			goUp = true;
			break;
		case 1:
			goDown = true;
			break;
		case 2:
			leftKey = true;
			break;
		case 3:
			rightKey = true;
			break;
		}
		if (menuScreen.plainBackground)
		{
			if (menuScreen.quickGame)
			{
				if (playState.pauseOpen)
				{
					if (goUp)
					{
						playState.cursor--;
					}
					else if (goDown)
					{
						playState.cursor++;
					}
                    // The pause panel has two entries, so the cursor wraps between 0 and 1.
                    if (1 < playState.cursor)
                    {
                        playState.cursor = 0;
                    }
                    if (playState.cursor < 0)
                    {
                        playState.cursor = 1;
                    }
				}
			}
			else
			{
				if (menuState.submenuOpen)
					return;
				if (menuState.menuActive)
				{
					if (!leftKey && !rightKey)
					{
						if (menuState.quitAsked)
						{
							// On the quit question, up sets toggleState true and down sets it
							// false; left and right are ignored.
							menuState.toggleState = !goDown;
						}
						else
						{
							if (goDown)
							{
								menuState.itemIndex++;
								if (menuOrder.length <= menuState.itemIndex)
									menuState.itemIndex = 0;
							}
							else
							{
								menuState.itemIndex--;
								if (menuState.itemIndex < 0)
								{
									menuState.itemIndex = menuOrder.length - 1;
								}
							}
							// Each menu entry kind sets the soft-key labels: kinds 6 and 5 use 0,
							// kinds 1 to 3 use 7, and any other kind returns without changing
							// them.
							int softKey = 0;
							switch (menuOrder[menuState.itemIndex])
							{
	                        case 6:
	                            softKey = 0;
	                            break;
	                        case 5:
	                            softKey = 0;
	                            break;
	                        case 1:
	                            softKey = 7;
	                            break;
	                        case 2:
	                            softKey = 7;
	                            break;
	                        case 3:
	                            softKey = 7;
	                            break;
	                        default:
	                            return;
							}
							MenuScreen.setSoftKeyLabels(softKey, 1);
						}
					}
				}
				else if (MenuState.phase == 10)
				{
					if (!leftKey && !rightKey)
					{
						menuState.toggleState = !goDown;
					}
				}
			}
		}
		else
		{
			switch (menuScreen.screenState)
			{
			// Screen 11 edits fields. Up and down move fieldCursor, and left and right change the
			// field under it. The character choice wraps over 0 to 3 and updates the preview
			// sprite frame.
			case 11:
				if (leftKey || rightKey)
				{
					if (rightKey)
					{
						switch (menuScreen.fieldCursor)
						{
						case 0:
							clearKeys();
							menuScreen.characterIndex++;
							if (4 <= menuScreen.characterIndex)
								menuScreen.characterIndex = 0;
							menuScreen.menuSprites[1].setFrame(0, menuScreen.characterImages[menuScreen.characterIndex]);
							break;
						case 1:
							clearKeys();
							menuScreen.arenaIndex++;
							break;
						case 2:
							// roundSeconds moves in steps of 10 between 10 and 1000, and winsNeeded moves
							// between 1 and 99.
							if (menuScreen.roundSeconds < 1000)
								menuScreen.roundSeconds += 10;
							break;
						case 3:
							if (menuScreen.winsNeeded < 99)
								menuScreen.winsNeeded++;
							break;
						}
					}
					else
					{
						switch (menuScreen.fieldCursor)
						{
						case 0:
							clearKeys();
							menuScreen.characterIndex--;
							if (menuScreen.characterIndex < 0)
								menuScreen.characterIndex = 3;
							menuScreen.menuSprites[1].setFrame(0, menuScreen.characterImages[menuScreen.characterIndex]);
							break;
						case 1:
							clearKeys();
							menuScreen.arenaIndex--;
							break;
						case 2:
							if (10 < menuScreen.roundSeconds)
								menuScreen.roundSeconds -= 10;
							break;
						case 3:
							if (1 < menuScreen.winsNeeded)
								menuScreen.winsNeeded--;
							break;
						}
					}
				}
				else
					menuScreen.fieldCursor = menuScreen.movePage(goDown);
				break;
            case 26:
                if (!leftKey && !rightKey)
                {
	                if (menuScreen.subScreenActive)
	                {
	                    menuScreen.scrollMenu(goUp, goDown);
	                }
	                else
	                {
	                    if (goUp)
	                    {
	                        menuScreen.selectedRow--;
	                    }
	                    else
	                    {
	                        menuScreen.selectedRow++;
	                    }
                        // selectedRow wraps over three rows, 0 to 2.
                        if (menuScreen.selectedRow < 0)
                        {
                            menuScreen.selectedRow = 2;
                        }
                        if (2 < menuScreen.selectedRow)
                        {
                            menuScreen.selectedRow = 0;
                        }
	                }
                }
                break;
            
            case 13:
				// On toggle screens 13 and 2, up sets the flag true and down sets it false.
				if(!leftKey && !rightKey)
				{
					menuScreen.optionToggled=!goDown;
				}
				
					break;
                case 2:
				if (!leftKey && !rightKey)
				{
					menuScreen.musicOn=!goDown;
				}
				break;
            
            case 7:
				if (!leftKey && !rightKey)
				{
					if (menuScreen.confirmMode)
					{
						menuScreen.levelCursor = menuScreen.movePage(goDown);
                    }
                    else
                    {
                        menuScreen.scrollMenu(goUp, goDown);
                    }
                }
                break;
                case 8:
                // Screen 8 scrolls on every direction; left and right pass false for both up and
                // down.
                menuScreen.scrollMenu(goUp, goDown);
                break;
            case 6:
				if (!leftKey && !rightKey)
					menuScreen.optionCursor = menuScreen.movePage(goDown);
				break;
			case 4:
				// Screen 4 moves slotCursor on left and right too, and they act as up because
				// goDown is false.
				menuScreen.slotCursor = menuScreen.movePage(goDown);
				break;
			default:
				if (!leftKey && !rightKey)
					menuScreen.menuCursor = menuScreen.movePage(goDown);
				break;
			}
		}
	}

	// Moves the cursor page by page until the visible row matches newFocus.
	private static int adjustValue(int newFocus, int cursor)
	{
		boolean increase = false;
		
		// Example: cursor 5 with pageOffset 3 is row 2, so a newFocus of 4 gives two forward
		// movePage calls. steps is never negative, because the larger side is subtracted from.
		int current = cursor - menuScreen.pageOffset;
		int steps = current - newFocus;
		if (newFocus > current)
		{
			increase = true;
			steps = newFocus - current;
		}
		for (int i = 0; i < steps; i++)
			cursor = menuScreen.movePage(increase);
		return cursor;
	}

	/**
	 * Sets a selection directly from a touched row idx, following the same screen and menu cases
	 * as onNavigate.
	 */
	public final void onSelect(int idx)
	{
        if (menuScreen == null)
        {
            return;
        }

        if (menuScreen.plainBackground)
		{
			if (menuScreen.quickGame)
			{
				playState.cursor = idx;
			}
			else
			{
				if (menuState.submenuOpen)
				{
					int target = idx;
                    // Rows from 3 onward map to the next submenu index, so row 3 selects entry 4
                    // and entry 3 is never chosen here.
                    if (3 <= idx)
                    {
                        target += 1;
                    }
                    
                    menuState.subIndex = target;
                    menuState.subOffset = 0;
                    menuState.applySubmenu();
					return;
				}
				
				if (MenuState.phase == 10)
				{
					// In phase 10, row 0 sets toggleState false, whereas on the quit question
					// below, row 0 sets it true.
					if (idx == 0)
					{
						menuState.toggleState = false;
					}
					else
						menuState.toggleState = true;
									
					return;
				}
				if (menuState.menuActive)
				{
					if (menuState.quitAsked)
					{
						if (idx == 0)
						{
							menuState.toggleState = true;
						}
						else
							menuState.toggleState = false;
										
						return;
					}
					menuState.itemIndex = idx;
					// An out-of-range row falls back to entry 0.
					if (menuOrder.length <= menuState.itemIndex)
						menuState.itemIndex = 0;
					int softKey = 0;
					switch (menuOrder[menuState.itemIndex])
					{
                        case 6:
                            softKey = 0;
                            break;
                        case 5:
                            softKey = 0;
                            break;
                        case 1:
                            softKey = 7;
                            break;
                        case 2:
                            softKey = 7;
                            break;
                        case 3:
                            softKey = 7;
                            break;
                        default:
						return;
					}
					MenuScreen.setSoftKeyLabels(softKey, 1);
				}
			}
		}
		else
		{
			switch (menuScreen.screenState)
			{
			case 11:
				menuScreen.fieldCursor = idx;
				break;
            case 26:
                menuScreen.selectedRow = idx;
                break;
            
            case 13:
				if(idx == 0)
				{
					menuScreen.optionToggled=true;
				}
				else
				{
					menuScreen.optionToggled=false;
				}
				break;
			case 2:
				if(idx == 0)
				{
					menuScreen.musicOn=true;
				}
				else
				{
					menuScreen.musicOn=false;
				}
				break;
            
            case 7:
				if (menuScreen.confirmMode)
				{
					menuScreen.levelCursor = adjustValue(idx, menuScreen.levelCursor);
				}
				break;
			case 6:
				menuScreen.optionCursor = idx;
				break;
			case 4:
				menuScreen.slotCursor = adjustValue(idx, menuScreen.slotCursor);
				break;
			default:
				menuScreen.menuCursor = adjustValue(idx, menuScreen.menuCursor);
				break;
			}
		}
	}

	/**
	 * Sends key 5 through selectKey, except on menu screen 11, where confirm is ignored.
	 */
	public final void onMenuConfirm()
	{
        if (menuScreen == null)
        {
            return;
        }
        
        if (!menuScreen.plainBackground)
		{
			switch (menuScreen.screenState)
			{
            case 11:
			    return;
			}
		}
		selectKey(5);
	}
	
	/**
	 * Blocks the caller, repainting every 10 ms, until run clears waitingForRepaint after its next
	 * updateFrame or until 1000 ms have passed.
	 */
	public final void onKeyPressedHook()
	{
		waitingForRepaint=true;
		long startTime = System.currentTimeMillis();
		while(waitingForRepaint)
		{
			try
			{
				Thread.sleep(10);
				if (System.currentTimeMillis() - startTime > 1000)
				{
					waitingForRepaint = false;
					return;
				}
				Thread.yield();
				this.repaint();
				this.serviceRepaints();
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * False before the menus exist; a quick game reports whether stage code is 11, and the other
	 * game reports menuState.messageShown.
	 */
	public final boolean isSuspended()
	{
		boolean result = false;

		if (menuScreen != null)
		{
			if (menuScreen.quickGame)
				result = PlayState.stageCode == 11;
			else
				result = menuState.messageShown;
		}
		return result;
	}

	/**
	 * Applied each time state 5 is entered.
	 */
	public final void ensureCenterRegion()
	{
		setThresholds(10, 10);
	}

}
