import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite of /menu_sprite.bin. Its data: the number of sheet images it uses, the
 * number of frames, then per frame the image, the source rectangle (x, y as shorts, w, h as bytes)
 * and the frame that follows it while playing. A frame that follows itself is a still.
 */
public final class MenuSprite
{
	/** The sheet images, frameCount() of them, handed in by MenuScreen.linkSpriteFrames. */
	public Image[] frames = null;

	private int imageCount;
	private int[] frameImage;
	private int[] frameX;
	private int[] frameY;
	private int[] frameW;
	private int[] frameH;
	private int[] nextFrame;

	private int frame = 0;
	private boolean playing = false;

	public MenuSprite(DataInputStream dis) throws IOException
	{
		this.imageCount = dis.readByte();
		int count = dis.readByte();
		this.frameImage = new int[count];
		this.frameX = new int[count];
		this.frameY = new int[count];
		this.frameW = new int[count];
		this.frameH = new int[count];
		this.nextFrame = new int[count];
		for (int i = 0; i < count; i++)
		{
			this.frameImage[i] = dis.readByte();
			this.frameX[i] = dis.readShort();
			this.frameY[i] = dis.readShort();
			this.frameW[i] = dis.readByte() & 0xFF;
			this.frameH[i] = dis.readByte() & 0xFF;
			this.nextFrame[i] = dis.readByte();
		}
	}

	private MenuSprite()
	{
	}

	/** The number of sheet images the sprite draws from. */
	public final int frameCount()
	{
		return this.imageCount;
	}

	/** Shows frame f; play starts the animation, otherwise it goes on as it was. */
	public final void setFrame(int f, boolean play)
	{
		this.frame = f;
		if (play)
			this.playing = true;
	}

	/** Replaces the image that frame f is drawn from. */
	public final void setFrame(int f, Image img)
	{
		this.frames[this.frameImage[f]] = img;
	}

	public final void play()
	{
		this.playing = true;
	}

	/** Stops the animation on frame 0. */
	public final void reset()
	{
		this.frame = 0;
		this.playing = false;
	}

	public final void nextFrame()
	{
		if (this.playing)
			this.frame = this.nextFrame[this.frame];
	}

	public final void draw(Graphics g, int x, int y)
	{
		draw(g, this.frame, x, y);
	}

	public final void draw(Graphics g, int f, int x, int y)
	{
		Image img = this.frames[this.frameImage[f]];
		if (null != img)
			MainCanvas.drawSprite(g, img, x, y, this.frameX[f], this.frameY[f], this.frameW[f], this.frameH[f], 20);
	}

	/** A sprite with its own frame and play state over the same frames and images. */
	public final MenuSprite copy()
	{
		MenuSprite s = new MenuSprite();
		s.frames = this.frames;
		s.imageCount = this.imageCount;
		s.frameImage = this.frameImage;
		s.frameX = this.frameX;
		s.frameY = this.frameY;
		s.frameW = this.frameW;
		s.frameH = this.frameH;
		s.nextFrame = this.nextFrame;
		s.frame = this.frame;
		s.playing = this.playing;
		return s;
	}
}
