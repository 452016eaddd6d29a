import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from a strip of glyph images. The metrics file holds the line height, the glyph
 * count and, per glyph in ascending character order, its character, x in the strip and width.
 */
public final class BitmapFont
{
	/** The text that BitmapFont.substitute replaces, as in "Version %v". */
	private static final String PLACEHOLDER = "%v";

	private Image glyphs = null;
	private int height = 0;
	private char[] codes = new char[0];
	private int[] glyphX = new int[0];
	private int[] glyphWidth = new int[0];

	public final void load(String png, String metrics)
	{
		DataInputStream dis = null;
		try
		{
			this.glyphs = Image.createImage(png);
			dis = new DataInputStream(getClass().getResourceAsStream(metrics));
			this.height = dis.readShort();
			int count = dis.readShort();
			this.codes = new char[count];
			this.glyphX = new int[count];
			this.glyphWidth = new int[count];
			for (int i = 0; i < count; i++)
			{
				this.codes[i] = dis.readChar();
				this.glyphX[i] = dis.readShort();
				this.glyphWidth[i] = dis.readByte() & 0xFF;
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
				if (null != dis)
					dis.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	public final int lineHeight()
	{
		return this.height;
	}

	/** Binary search over the sorted codes; -1 when the font has no glyph for c. */
	private int glyphIndex(char c)
	{
		int lo = 0;
		int hi = this.codes.length - 1;
		while (lo <= hi)
		{
			int mid = (lo + hi) >> 1;
			if (this.codes[mid] < c)
				lo = mid + 1;
			else if (this.codes[mid] > c)
				hi = mid - 1;
			else
				return mid;
		}
		return -1;
	}

	public final int textWidth(String text)
	{
		if (null == text)
			return 0;
		int w = 0;
		for (int i = 0; i < text.length(); i++)
		{
			int g = glyphIndex(text.charAt(i));
			if (0 <= g)
				w += this.glyphWidth[g];
		}
		return w;
	}

	/** Anchors: HCENTER and RIGHT move x, VCENTER and BOTTOM move y; 20 is TOP|LEFT. */
	public final void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		if (null == text || null == this.glyphs)
			return;
		if (0 != (anchor & Graphics.HCENTER))
			x -= textWidth(text) / 2;
		else if (0 != (anchor & Graphics.RIGHT))
			x -= textWidth(text);
		if (0 != (anchor & Graphics.VCENTER))
			y -= this.height / 2;
		else if (0 != (anchor & Graphics.BOTTOM))
			y -= this.height;
		for (int i = 0; i < text.length(); i++)
		{
			int c = glyphIndex(text.charAt(i));
			if (c < 0)
				continue;
			MainCanvas.drawSprite(g, this.glyphs, x, y, this.glyphX[c], 0, this.glyphWidth[c], this.height, 20);
			x += this.glyphWidth[c];
		}
	}

	/** Cuts the text to maxWidth, ending it with ".." when it had to be cut. */
	public final String truncate(String text, int maxWidth)
	{
		if (textWidth(text) <= maxWidth)
			return text;
		int end = text.length();
		while (0 < end && maxWidth < textWidth(text.substring(0, end) + ".."))
			end--;
		return text.substring(0, end) + "..";
	}

	/**
	 * Wraps at spaces to lines of at most width pixels; '|' ends a line, so "a||b" gives "a", ""
	 * and "b". The lines are cut into pages of pageHeight / lineHeight() lines; pageHeight 0 gives
	 * one page.
	 */
	public final String[][] wrapText(String text, int width, int pageHeight)
	{
		Vector lines = new Vector();
		int start = 0;
		for (;;)
		{
			int bar = text.indexOf('|', start);
			wrapLine(bar < 0 ? text.substring(start) : text.substring(start, bar), width, lines);
			if (bar < 0)
				break;
			start = bar + 1;
		}
		int perPage = lines.size();
		if (0 < pageHeight)
			perPage = Math.max(1, pageHeight / this.height);
		int pages = Math.max(1, (lines.size() + perPage - 1) / Math.max(1, perPage));
		String[][] result = new String[pages][];
		for (int p = 0; p < pages; p++)
		{
			int n = Math.min(perPage, lines.size() - p * perPage);
			result[p] = new String[n];
			for (int i = 0; i < n; i++)
				result[p][i] = (String)lines.elementAt(p * perPage + i);
		}
		return result;
	}

	/** Adds the lines of one paragraph; a word wider than the line is broken inside. */
	private void wrapLine(String text, int width, Vector lines)
	{
		String line = "";
		int pos = 0;
		while (pos < text.length())
		{
			int space = text.indexOf(' ', pos);
			String word = space < 0 ? text.substring(pos) : text.substring(pos, space);
			pos = space < 0 ? text.length() : space + 1;
			String joined = 0 == line.length() ? word : line + " " + word;
			if (textWidth(joined) <= width)
			{
				line = joined;
				continue;
			}
			if (0 < line.length())
				lines.addElement(line);
			while (width < textWidth(word) && 1 < word.length())
			{
				int cut = word.length() - 1;
				while (1 < cut && width < textWidth(word.substring(0, cut)))
					cut--;
				lines.addElement(word.substring(0, cut));
				word = word.substring(cut);
			}
			line = word;
		}
		lines.addElement(line);
	}

	/** Puts value in place of the template's "%v"; a null value leaves it empty. */
	public static String substitute(String value, String template)
	{
		int at = template.indexOf(PLACEHOLDER);
		if (at < 0)
			return template;
		return template.substring(0, at) + (null == value ? "" : value) + template.substring(at + PLACEHOLDER.length());
	}

	/** Pads with leading zeros: padNumber(7, 2) is "07". */
	public static String padNumber(int value, int digits)
	{
		String s = String.valueOf(value);
		while (s.length() < digits)
			s = "0" + s;
		return s;
	}
}
