/*
 * Draws text from one font image, using a metrics table read from a resource that gives each
 * glyph's place in the image, its size and its offsets. The constructor loads the metrics, then
 * the image, then stores the line height in a static field that each new instance overwrites.
 * glyphIndex turns a character code into a table column, and drawChar clips the screen to that
 * glyph's box and draws the whole image shifted so only the glyph shows. charAdvance, stringWidth
 * and drawSubstring move the pen by glyph width plus spacing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
	public BitmapFont()
	{
		this.metricsSuffix = "";
		this.glyphCount = 127;
		this.charMap = new byte[] { 0, 4, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 10, 0, 0, 0, 0, 0, 12, 0, 0, 2, 0, 0, 0, 16, 0, 3, 17, 0,
				1, 0, 4, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 10, 0, 0, 0, 0, 0, 12, 0, 0, 2, 0, 0, 0, 16, 0, 3, 17, 1, 0,
				0, 0, 5, 5, 19, 19, 20, 20, 0, 0, 0, 0, 6, 6, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0, 21, 21, 9, 9, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22, 22,
				23, 23, 0, 0, 11, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 13, 13, 24, 24, 0, 0, 0, 0, 14, 14,
				0, 0, 15, 15, 0, 0, 0, 0, 0, 0, 0, 0, 27, 27, 0, 0, 0, 0, 0, 0, 0, 0, 0, 25, 25, 26, 26, 18, 18, 0, 0,
				0 };
		this.charSpacing = 1;
		this.leading = 1;

		if (this.glyphMetrics == null)
		{
			this.loadMetrics();
		}

		if (this.fontImage == null)
		{
			this.loadImage();
		}

		// computeLineHeight reads the metrics, so it must run after loadMetrics; the value is
		// static, so the last font built sets it for all fonts.
		BitmapFont.lineHeight = this.computeLineHeight();
	}

	// The metrics resource holds six bytes per glyph, one for each row of the table.
	private final void loadMetrics()
	{
		byte[] data = ResourceUtil.instance.readResource("cf" + this.metricsSuffix, -1);
		int count = data.length / 6;

		if (this.glyphCount < count)
		{
			this.glyphCount = count;
		}

		// glyphCount is at least 127 and grows to fit the resource; columns with no data, and the
		// two spare columns, stay zero.
		this.glyphMetrics = new short[6][this.glyphCount + 2];
		int offset = 0;

		for (int glyph = 0; glyph < this.glyphCount; ++glyph)
		{
			for (int row = 0; row < 6; ++row)
			{
				this.glyphMetrics[row][glyph] = data[offset];
				++offset;
			}

			// Rows 0 and 1 hold image coordinates up to 255, so a byte read as negative is lifted
			// back, e.g. -16 becomes 240.
			if (this.glyphMetrics[0][glyph] < 0)
			{
				this.glyphMetrics[0][glyph] += 256;
			}

			if (this.glyphMetrics[1][glyph] < 0)
			{
				this.glyphMetrics[1][glyph] += 256;
			}

			if (offset >= data.length)
			{
				break;
			}
		}

		// Unmapped characters land in column 0; if it has no width it borrows the width of column
		// 16, the column that '0' maps to.
		if (this.glyphMetrics[2][0] == 0)
		{
			this.glyphMetrics[2][0] = this.glyphMetrics[2][16];
		}

		// Zero height keeps column 0 invisible in drawChar while it still advances the pen.
		this.glyphMetrics[3][0] = 0;
	}

	private final void loadImage()
	{
		try
		{
			this.fontImage = ResourceUtil.loadImage("/fnt" + this.imageSuffix + ".png");
		}
		catch (Exception exceptionFontImage)
		{
		}
	}

	public final int drawChar(Graphics graphics, char ch, int x, int y)
	{
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int glyph = this.glyphIndex(ch);
		short glyphHeight = this.glyphMetrics[3][glyph];
		int glyphX = x + this.glyphMetrics[4][glyph];
		// y is the baseline: the glyph top is y minus the row-5 offset and the height, e.g. y 50,
		// offset 0, height 8 gives top 42.
		int glyphY = y - (this.glyphMetrics[5][glyph] + glyphHeight);
		int visibleWidth = this.glyphMetrics[2][glyph];
		int visibleHeight = glyphHeight;
		int visibleX = glyphX;
		int visibleY = glyphY;

		// These four checks shrink the glyph box to its overlap with the current clip; if nothing
		// is left, nothing is drawn.
		if (glyphX < clipX)
		{
			visibleWidth -= clipX - glyphX;
			visibleX = clipX;
		}

		if (glyphY < clipY)
		{
			visibleHeight -= clipY - glyphY;
			visibleY = clipY;
		}

		if (visibleX + visibleWidth > clipX + clipWidth)
		{
			visibleWidth = clipX + clipWidth - visibleX;
		}

		if (visibleY + visibleHeight > clipY + clipHeight)
		{
			visibleHeight = clipY + clipHeight - visibleY;
		}

		if (visibleWidth > 0 && visibleHeight > 0)
		{
			graphics.setClip(visibleX, visibleY, visibleWidth, visibleHeight);
			// Anchor 20 is TOP|LEFT; shifting the image back by the glyph's image position puts
			// that glyph at glyphX, glyphY inside the clip.
			graphics.drawImage(this.fontImage, glyphX - this.glyphMetrics[0][glyph], glyphY - this.glyphMetrics[1][glyph], 20);
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		return this.charAdvance(ch);
	}

	public final void drawStringAt(Graphics graphics, String text, int x, int y, int anchor)
	{
		this.drawSubstring(graphics, text, 0, text.length(), x, y, anchor);
	}

	public final void drawSubstring(Graphics graphics, String text, int start, int count, int x, int y, int anchor)
	{
		int penX = x;
		int baseline = y + lineHeight - this.leading;

		for (int index = start; index < start + count; ++index)
		{
			penX += drawChar(graphics, text.charAt(index), penX, baseline);
		}
	}

	public static BitmapFont createFont(int face, int style, int size)
	{
		return new BitmapFont();
	}

	public int computeLineHeight()
	{
		return this.leading + this.glyphMetrics[3][this.glyphIndex(1062)];
	}

	// Maps a character code to its column in the glyph metrics table.
	private int glyphIndex(int code)
	{
		int index = code;

		if (code == 946)
		{
			index = 223;
		}

		// Codes from charBase up to charBase plus the table length take columns from 100 upward,
		// as charMap gives them.
		if (index >= this.charBase && index - this.charBase < this.charMap.length)
		{
			return 100 + this.charMap[index - this.charBase];
		}

		// Codes above 848 are shifted down by 848 and the ranges below fold lower case onto upper
		// case: 1072 becomes 224, then 96, then column 64, the same as 1040; 'a' and 'A' both
		// reach column 33. Anything out of range falls back to column 0.
		if (index > 848)
		{
			index = code - 848;
		}

		if (index >= 97 && index <= 122)
		{
			index -= 32;
		}
		else if (index >= 192 && index <= 223)
		{
			index -= 96;
		}
		else if (index >= 224 && index <= 255)
		{
			index -= 128;
		}

		index -= 32;

		if (index < 0 || index >= this.glyphCount)
		{
			index = 0;
		}

		return index;
	}

	public int stringWidth(String text)
	{
		int width = 0;
		int length = text.length();

		for (int index = 0; index < length; ++index)
		{
			width += this.charAdvance(text.charAt(index));
		}

		return width;
	}

	public int charAdvance(char ch)
	{
		// A glyph 5 wide with spacing 1 advances 6; line breaks advance 0 whatever their table
		// width.
		int advance = this.charSpacing + this.glyphMetrics[2][this.glyphIndex(ch)];

		if (ch == '\n' || ch == '\r')
		{
			advance = 0;
		}

		return advance;
	}

	static int lineHeight;
	short[][] glyphMetrics;
	Image fontImage;
	final byte[] charMap;
	final int charBase = 192;
	String metricsSuffix;
	String imageSuffix = "";
	int charSpacing;
	int leading;
	int glyphCount;
}
