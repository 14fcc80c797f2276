import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class CodeEntryScreen 
{
	static int screenHeight;

	static int centerY;

	static int clipHeightLimit = -100;

	static int screenWidth;

	static int centerX;

	int fontSize;

	static GameCanvas2 canvas;

	static boolean running;

	int charTotal;

	char[] keyChars;

	static BitmapFont font;

	static BitmapFont smallFont;

	static BitmapFont textFont;

	static GameCanvas2 display;

	boolean hasCachedCode;

	int listHeight2;

	int minBarHeight;

	Image backgroundImage;

	int kbHeight;

	int kbWidth;

	int maxIndex;

	BitmapFont activeFont;

	int defCols;

	int defRows;

	String title;

	boolean kbActive;

	boolean upperCase;

	static String inputText = "";

	int firstChar;

	boolean dirty;

	int cursorCol;

	int cursorRow;

	static int pendingKey;

	boolean keyHeld;

	static int lastKey;

	boolean keyRepeating;

	static boolean keyEnabled;

	static boolean keyReleased;

	static boolean pendingRelease;

	static boolean fastTick;

	boolean continueScroll;

	int scrollOffset;

	static String cachedResult;

	int slowScroll;

	int scrollSpeed;

	boolean scrollUp;

	boolean scrollDown;

	String message;

	boolean listMode;

	// indices of the lines that show the stored code
	int[] lastApiResponse;

	String[] lines;

	int state;

	static String storeName;

	static long tickDelay;

	static long fastTickDelay;

	static long slowTickDelay;

	boolean loading = false;

	static CodeEntryScreen instance;

	static String[] strings;

	static String[][] stringTable;

	boolean reverseScroll;

	static byte[] cacheBuffer;

	final int scrollStep;

	int firstLine;

	int topLine;

	int scrollY;

	int margin;

	static int listTop = 0;

	static int imageSupport = -1;

	int scrollBarWidth;

	int scrollBarGap;

	int scrollRem;

	int scrollRange2;

	static
	{
		tickDelay = 7L;
		fastTickDelay = 70L;
		slowTickDelay = 20L;
		running = false;
		keyReleased = false;
		pendingRelease = false;
		fastTick = false;
		keyEnabled = false;
		storeName = "names";
		cacheBuffer = new byte[256];
	}

	public CodeEntryScreen(GameCanvas2 canvas2, BitmapFont bitmapFont)
	{
		kbActive = false;
		upperCase = false;
		kbWidth = screenWidth / 2;
		kbHeight = screenHeight / 2;
		defCols = 6;
		defRows = 5;
		charTotal = 2;
		dirty = true;
		fontSize = 23;
		hasCachedCode = false;
		reverseScroll = false;
		scrollBarGap = 1;
		firstLine = 0;
		scrollBarWidth = 3;
		margin = 4;
		scrollStep = 1;
		topLine = 1;
		continueScroll = false;
		minBarHeight = 2;
		listHeight2 = 100;
		scrollRange2 = 100;
		scrollDown = false;
		scrollUp = false;
		display = canvas2;
		canvas = canvas2;
		font = bitmapFont;
		textFont = bitmapFont;
		smallFont = bitmapFont;
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		loadStrings();
	}
	
	static byte[] fetchBytes(String urlStr)
	{
		int count = 0;
		byte[] buf = new byte[2048];
		try
		{
			HttpConnection con = (HttpConnection)Connector.open(urlStr, Connector.READ, true);
			InputStream in = con.openInputStream();
			int b;
			while ((b = in.read()) != -1)
			{
				buf[count++] = (byte)b;
				if (count >= buf.length)
				{
					byte[] tmp = buf;
					buf = new byte[tmp.length + 1024];
					System.arraycopy(tmp, 0, buf, 0, tmp.length);
				}
			}
			in.close();
			con.close();
			byte[] result = new byte[count];
			System.arraycopy(buf, 0, result, 0, count);
			return result;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	private final String fetchRemoteText(String apiCode, boolean allowRetry, int levelSum)
	{
		String result = null;
		if (GameCanvas.verifyChecksumFifteen())
		{
			return result;
		}
		String baseUrl = strings[0];
		String baseUrl2 = strings[1];
		if (allowRetry)
		{
			baseUrl2 = strings[2];
		}
		String id = strings[3];
		String amp2 = strings[4];
		String domainHint = strings[5];
		String amp = strings[6];
		String check5 = new StringBuffer().append(baseUrl2)
				.append(10)
				.append(amp)
				.append(id)
				.append(apiCode)
				.append(amp)
				.append(amp2)
				.append(levelSum)
				.append(amp)
				.append(domainHint)
				.append(stringTable[0][GameCanvas2.fontIndex - 1])
				.toString();
		String urlStr = new StringBuffer().append(baseUrl).append(encodeHexText(check5)).toString();
		// show the loading screen while fetching
		loading = true;
		boolean prevRunning = running;
		running = true;
		try
		{
			byte[] data = fetchBytes(urlStr);
			loading = false;
			running = prevRunning;
			char[] chars = new char[data.length];
			for (int i = 0; i < chars.length; i++)
			{
				int c = data[i];
				if (c < 0)
					c += 256;
				// map cp1251 bytes to Cyrillic characters
				if (c >= 192) c += 848;
				chars[i] = (char)c;
			}
			result = new String(chars);
			// a reply without letters beyond 'f'/'F' and without spaces is hex-encoded
			boolean isHex = true;
			for (int i = 0; i < chars.length; i++)
			{
				char c = chars[i];
				if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))
				{
					isHex = true;
				}
				else if ((c > 'f' && c <= 'z') || (c > 'F' && c <= 'Z') || c == ' ')
				{
					isHex = false;
					break;
				}
			}
			if (isHex)
			{
				result = decodeHexText(result);
			}
			return result;
		}
		catch (Exception e)
		{
			loading = false;
			running = prevRunning;
			return null;
		}
	}
	
	private final String requestCode(String rawCode, boolean verify)
	{
		String home = null;
		if (GameCanvas.verifyChecksumNine())
		{
			return home;
		}
		int[] levels = new int[10];
		int check = 0;
		for (int i = 0; i < levels.length; i++)
		{
			try
			{
				levels[i] = GameCanvas2.getLevelId(i);
			}
			catch (Exception e)
			{
			}
			check += levels[i];
		}
		return fetchRemoteText(rawCode, verify, check);
	}
	
	private final boolean sameText(String s1, String s2)
	{
		if (s1 == null || s2 == null)
		{
			return s1 == null && s2 == null;
		}
		if (s1.length() != s2.length())
		{
			return false;
		}
		for (int i = 0; i < s1.length(); i++)
		{
			if (s1.charAt(i) != s2.charAt(i))
			{
				return false;
			}
		}
		return true;
	}
	
	private final void loadChars(String rows)
	{
		if (rows == null)
			return;
		keyChars = new char[rows.length()];
		for (int i = 0; i < rows.length(); i++)
		{
			keyChars[i] = rows.charAt(i);
		}
	}
	
	public static CodeEntryScreen getInstance(GameCanvas2 canvas2, BitmapFont bitmapFont)
	{
		CodeEntryScreen result;
		if (instance == null || display == null)
		{
			result = new CodeEntryScreen(canvas2, bitmapFont);
			if (strings == null || stringTable == null)
				result = null;
			instance = result;
		}
		else
		{
			result = instance;
		}
		return result;
	}
	
	private final void loadStrings()
	{
		try
		{
			if (strings == null)
				strings = ResourceUtil.instance.wrapTextDefault(ResourceUtil.instance.readWords("hs"), smallFont, 10000, false);
			if (stringTable == null)
				stringTable = ResourceUtil.instance.parseKeyValues("ht");
		}
		catch (Exception e)
		{
			strings = null;
			stringTable = null;
		}
	}
	
	final String buildResultText()
	{
		String result = new StringBuffer().append('\r').append("").append(stringTable[6][4]).append('\r').toString();
		String res = new StringBuffer().append(result).append('\r').toString();
		String runtimeString = "";
		try
		{
			if (stringTable.length > 7 && stringTable[7] != null && stringTable[7].length > 0 && stringTable[7][0] != null)
			{
				runtimeString = new String(stringTable[7][GameCanvas2.fontIndex]);
				if (runtimeString.length() > 2)
				{
					for (int i = 2; i < runtimeString.length(); i++)
					{
						if (runtimeString.charAt(i) >= '0' && runtimeString.charAt(i) <= '9')
						{
							runtimeString = runtimeString.substring(0, i);
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		res = new StringBuffer().append(res).append("").append(runtimeString).append('\r').append('\r').toString();
		if (hasCachedCode)
		{
			return new StringBuffer().append(res).append("").append(readStoredCode()).append('\r').append('\r').append(cachedResult).toString();
		}
		int nameWidth = centerX;
		try
		{
			nameWidth = paintEntry2(null, textFont, "", 0, 0) - margin;
			nameWidth -= textFont.stringWidth("  ");
		}
		catch (Exception e)
		{
		}
		int cutWidth = nameWidth - textFont.stringWidth("");
		int[] scores = new int[GameCanvas2.getLevelCount()];
		String[] names = new String[scores.length];
		for (int i = 0; i < scores.length; i++)
		{
			try
			{
				names[i] = GameCanvas2.getMenuItem(i);
			}
			catch (Exception e)
			{
			}
			if (names[i] != null)
			{
				int width = 0;
				if (textFont.stringWidth(names[i]) > nameWidth)
				{
					for (int k = 0; k < names[i].length(); k++)
					{
						width += textFont.charAdvance(names[i].charAt(k));
						if (width >= cutWidth)
						{
							names[i] = new StringBuffer().append(names[i].substring(0, k)).append("").toString();
							break;
						}
					}
				}
			}
			try
			{
				if (names[i] == null || names[i].length() <= 0)
				{
					names[i] = GameCanvas2.numberText(i);
				}
			}
			catch (Exception e)
			{
			}
			if (names[i] == null || names[i].length() <= 0)
			{
				names[i] = "";
			}
			try
			{
				scores[i] = GameCanvas2.getLevelId(i);
			}
			catch (Exception e)
			{
			}
		}
		for (int i = 0; i < scores.length; i++)
		{
			int idx = i;
			if (idx >= 0)
			{
				String name = names[idx];
				int score = scores[idx];
				String scoreText = new StringBuffer().append("").append(score).toString();
				if (score < 10000)
				{
					scoreText = new StringBuffer().append(" ").append(scoreText).toString();
				}
				if (score < 1000)
				{
					scoreText = new StringBuffer().append(" ").append(scoreText).toString();
				}
				if (score < 100)
				{
					scoreText = new StringBuffer().append(" ").append(scoreText).toString();
				}
				if (score < 10)
				{
					scoreText = new StringBuffer().append(" ").append(scoreText).toString();
				}
				String line = new StringBuffer().append(name).append(" *").append(scoreText).toString();
				res = new StringBuffer().append(res).append(line).append('\r').toString();
				scores[idx] = -1;
			}
		}
		return res;
	}
	
	static final byte[] loadRecord(String key, byte[] buf, boolean needSave)
	{
		int value = 0;
		RecordStore rms = null;
		try
		{
			rms = RecordStore.openRecordStore(key, true);
			if (rms.getNumRecords() == 1)
			{
				rms.getRecord(1, buf, 0);
				value = 1;
			}
			rms.closeRecordStore();
		}
		catch (Exception e)
		{
			ResourceUtil.closeStore(rms);
		}
		if (value == 0 && needSave)
		{
			saveRecord(key, buf);
		}
		return buf;
	}
	
	static final byte[] loadRecordDefault(String key, byte[] buf)
	{
		return loadRecord(key, buf, true);
	}
	
	static final void saveRecord(String key, byte[] buf)
	{
		RecordStore rms = null;
		try
		{
			rms = RecordStore.openRecordStore(key, true);
			if (rms.getNumRecords() == 1)
			{
				rms.closeRecordStore();
				if (RecordStore.listRecordStores() != null)
				{
					RecordStore.deleteRecordStore(key);
				}
				rms = RecordStore.openRecordStore(key, true);
			}
			rms.addRecord(buf, 0, buf.length);
			rms.closeRecordStore();
		}
		catch (Exception e)
		{
			ResourceUtil.closeStore(rms);
		}
	}
	
	private final void processCode()
	{
		if (GameCanvas.verifyChecksumFifteen())
		{
			return;
		}
		String code = inputText;
		String result = requestCode(code, true);
		int status = matchCode(result);
		if (status == 0)
		{
			storeCodeDefault(code);
			cachedResult = stripSlashes(result);
			hasCachedCode = true;
			state = 8;
			refreshList();
			updateScroll();
			return;
		}
		if (status == 1)
		{
			message = new StringBuffer().append('\r').append(stringTable[4][0]).toString();
		}
		else
		{
			message = new StringBuffer().append('\r').append(stringTable[5][0]).toString();
		}
		state = 9;
		refreshList();
		updateScroll();
	}
	
	private final void resetState()
	{
		running = false;
		lines = null;
		listMode = false;
		pendingKey = 0;
		keyReleased = false;
		pendingRelease = false;
	}
	
	static final void drawHatch(Graphics graphics, int x, int y, int w, int h, int base, int height)
	{
		if (w <= 0 || h <= 0 || height <= 0)
			return;
		try
		{
			int prevClipX = graphics.getClipX();
			int prevClipY = graphics.getClipY();
			int prevClipWidth = graphics.getClipWidth();
			int prevClipHeight = graphics.getClipHeight();
			int clipXStart = x;
			int clipYStart = y;
			if (x < prevClipX)
			{
				w -= prevClipX - x;
				clipXStart = prevClipX;
			}
			if (y < prevClipY)
			{
				h -= prevClipY - y;
				clipYStart = prevClipY;
			}
			if (clipXStart + w > prevClipX + prevClipWidth)
				w = prevClipX + prevClipWidth - clipXStart;
			if (clipYStart + h > prevClipY + prevClipHeight)
				h = prevClipY + prevClipHeight - clipYStart;
			if (w > 0 && h > 0 && x >= -w)
			{
				graphics.setClip(clipXStart, clipYStart, w, h);
				int extraDelta = 0;
				int deltaDelta = 0;
				// keep the diagonal pattern aligned to the pixel grid
				if ((x != x >> 1 << 1) ^ (y != y >> 1 << 1))
				{
					extraDelta++;
					deltaDelta++;
				}
				int d = w;
				if (d > h)
					d = h;
				graphics.setColor(base);
				for (int x2 = x + extraDelta; x2 < x + w; x2 += 2)
				{
					graphics.drawLine(x2, y, x2 + d, y + d);
				}
				for (int y2 = y + deltaDelta; y2 < y + h; y2 += 2)
				{
					graphics.drawLine(x, y2, x + d, y2 + d);
				}
			}
			graphics.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
		}
		catch (Exception e)
		{
		}
	}
	
	private final void checkStoredCode()
	{
		loadStrings();
		if (strings == null)
			return;
		hasCachedCode = true;
		String res = "";
		try
		{
			res = readStoredCode();
		}
		catch (Exception e)
		{
		}
		if (res != null && res.length() > 0)
		{
			String s = requestCode(res, false);
			int i = matchCode(s);
			if (i != 0)
			{
				if (i == 1)
				{
					message = new StringBuffer().append('\r').append(stringTable[4][0]).toString();
				}
				else
				{
					message = new StringBuffer().append('\r').append(stringTable[5][0]).toString();
				}
				state = 9;
				refreshList();
				updateScroll();
				if (i == 1)
				{
					storeCodeDefault("");
				}
				return;
			}
			cachedResult = stripSlashes(s);
			hasCachedCode = true;
			state = 8;
			refreshList();
			updateScroll();
		}
		else
		{
			setupDefault();
		}
	}
	
	static String decodeHexText(String hexStr)
	{
		int b = 0;
		if (hexStr == null || hexStr.length() <= 0)
			return "";
		char[] chars = new char[hexStr.length() >> 1];
		byte xorKey = 0;
		byte xorDelta = 1;
		try
		{
			xorKey = (byte)(strings[8].charAt(2) - 48);
			xorDelta = (byte)(strings[8].charAt(3) - 48);
		}
		catch (Exception e)
		{
		}
		int hexIdx = 0;
		for (int i = 0; i < chars.length; i++)
		{
			char hiChar = hexStr.charAt(hexIdx++);
			char loChar = hexStr.charAt(hexIdx++);
			int hi = 0;
			if (hiChar >= '0' && hiChar <= '9')
				hi = hiChar - 48;
			if (hiChar >= 'a' && hiChar <= 'f')
				hi = hiChar + 10 - 97;
			if (hiChar >= 'A' && hiChar <= 'F')
				hi = hiChar + 10 - 65;
			int lo = 0;
			if (loChar >= '0' && loChar <= '9')
				lo = loChar - 48;
			if (loChar >= 'a' && loChar <= 'f')
				lo = loChar + 10 - 97;
			if (loChar >= 'A' && loChar <= 'F')
				lo = loChar + 10 - 65;
			b = (hi << 4) + lo;
			b ^= xorKey;
			b = (byte)b;
			if (b < 0)
				b += 256;
			chars[i] = (char)b;
			xorKey += xorDelta;
			if (chars[i] >= '\u00c0')
				chars[i] += 848;
		}
		return new String(chars);
	}
	
	private final char charAtIndex(int index)
	{
		return index < keyChars.length ? keyChars[index] : (index == keyChars.length ? ' ' : '<');
	}
	
	private final void handleBack()
	{
		if (GameCanvas.verifyChecksumNine())
		{
			return;
		}
		kbActive = false;
		pendingKey = 0;
		if (hasCachedCode)
		{
			processCode();
			return;
		}
		resetState();
	}
	
	private final void paintEntry(Graphics graphics)
	{
		if (GameCanvas.verifyChecksumFifteen())
		{
			return;
		}
		if (!drawBackdrop(graphics, 59, 57, true))
		{
			int fontH = smallFont.computeLineHeight();
			try
			{
				String s = stringTable[6][3];
				String s2 = stringTable[6][2];
				smallFont.drawStringAt(graphics, s2, 4, screenHeight - fontH - 3, 20);
				smallFont.drawStringAt(graphics, s, screenWidth - activeFont.stringWidth(s) - 3, screenHeight - fontH - 3, 20);
			}
			catch (Exception e)
			{
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int width = kbWidth;
		int height = kbHeight;
		int index = firstChar;
		int cellW = activeFont.charAdvance('\u0429');
		int cellH = activeFont.computeLineHeight() - activeFont.ascent + 2;
		cellW++;
		if (screenHeight < 176)
		{
			cellH++;
		}
		int top = cellH + cellH + cellH + 4 + 4;
		int fitW = (width - 8 - cellW) / defCols;
		int fitH = (height - top - cellH - 4 - cellH) / defRows;
		int textH = cellH;
		if (cellW < fitW)
			cellW = fitW;
		if (cellH < fitH)
			cellH = fitH;
		int px = screenWidth - defCols * cellW >> 1;
		int py = top + (screenHeight - top - cellH - 4 - defRows * cellH >> 1);
		if (py < top)
			py = top;
		int halfW = cellW >> 1;
		int padY = 1;
		int extraH = cellH - textH >> 1;
		if (1 < extraH)
			padY = extraH;
		int gridW = defCols * cellW;
		int gridH = defRows * cellH + padY;
		int gridX = px;
		int gridY = py;
		int bannerY = gridY - 3 >> 1;
		if (bannerY < 1 + smallFont.computeLineHeight() + 5)
			bannerY = 1 + smallFont.computeLineHeight() + 5;
		if (gridY < bannerY + 2)
			gridY = bannerY + 2;
		drawBanner(graphics, title, 1, false);
		int bannerBottom = drawBanner(graphics, inputText, bannerY, true);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int boxX = gridX - halfW;
		int boxW = gridW + (halfW + halfW);
		int boxY = gridY - (padY >> 1);
		if (boxY < bannerBottom + 5)
		{
			boxY = bannerBottom + 5;
		}
		int centeredY = bannerBottom + (screenHeight - bannerBottom - textH - 2 - gridH >> 1);
		if (boxY < centeredY)
		{
			boxY = centeredY;
		}
		int rowY = boxY + (padY >> 1);
		if (gameSupportsAlpha())
		{
			GameCanvas2.fillAlphaRect(graphics, boxX, boxY, boxW, gridH, 0, 128);
		}
		else
		{
			drawHatch(graphics, boxX, boxY, boxW, gridH, 0, 128);
		}
		graphics.setColor(255, 255, 255);
		graphics.drawRect(boxX, boxY, boxW - 1, gridH - 1);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for (int row = 0; row < defRows; row++)
		{
			for (int col = 0; col < defCols; col++)
			{
				if (col == cursorCol & row == cursorRow)
				{
					graphics.setColor(0, 209, 27);
					int cellX = px + col * cellW;
					int cellY = rowY + row * cellH;
					int w3 = cellW;
					int h3 = cellH;
					graphics.setColor(31, 0, 0);
					graphics.drawRect(cellX, cellY, w3 - 1, h3 - 1);
					graphics.setColor(255, 234, 0);
					graphics.drawRect(cellX + 1, cellY + 1, w3 - 1 - 2, h3 - 1 - 2);
				}
				char c = charAtIndex(index);
				if (c == '<')
				{
					c = 'C';
				}
				smallFont.drawChar(graphics, c, px + col * cellW + (halfW + smallFont.charAdvance(c) - smallFont.charAdvance(c) >> 1), rowY + row * cellH + padY + (cellH - smallFont.charAdvance(c) >> 1));
				index++;
				if (index > maxIndex + 2)
				{
					break;
				}
			}
		}
	}
	
	private final int drawBanner(Graphics graphics, String text, int top, boolean useBg)
	{
		int textWidth = activeFont.stringWidth(text);
		if (textWidth < screenWidth / 3)
			textWidth = screenWidth / 3;
		int px = screenWidth - textWidth >> 1;
		int py = 1;
		int height = activeFont.computeLineHeight() - activeFont.ascent + 2;
		height++;
		if (useBg)
		{
			graphics.setColor(97, 58, 23);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			py = height + 2 - (activeFont.computeLineHeight() - activeFont.ascent) >> 1;
			graphics.fillRect(px - 5, top, textWidth + 10 - 1, height + 2);
			graphics.setColor(0, 0, 0);
			graphics.drawRect(px - 5 - 1, top - 1, textWidth + 10 - 1 - 1 + 2, height + 2 - 1 + 2);
			graphics.drawRect(px - 5 - 3, top - 3, textWidth + 10 - 1 - 1 + 6, height + 2 - 1 + 6);
			graphics.setColor(255, 255, 255);
			graphics.drawRect(px - 5 - 2, top - 2, textWidth + 10 - 1 - 1 + 4, height + 2 - 1 + 4);
		}
		else
		{
			GameCanvas2.fillAlphaRect(graphics, 0, 0, screenWidth, top + 1 + (activeFont.computeLineHeight() - activeFont.ascent) + 1 + top, 0, 128);
		}
		graphics.setColor(255, 255, 255);
		smallFont.drawStringAt(graphics, text, screenWidth - activeFont.stringWidth(text) >> 1, top + py, 20);
		return top + height + 4;
	}
	
	private final void moveCursor()
	{
		boolean left = false;
		boolean right = false;
		boolean up = false;
		boolean down = false;
		switch (pendingKey)
		{
		case -4:
		case 54:
			cursorCol++;
			right = true;
			break;
		case -3:
		case 52:
			cursorCol--;
			left = true;
			break;
		case -2:
		case 56:
			cursorRow++;
			down = true;
			break;
		case -1:
		case 50:
			cursorRow--;
			up = true;
			break;
		default:
			break;
		}
		if (cursorCol < 0)
			cursorCol = defCols - 1;
		if (cursorCol >= defCols)
			cursorCol = 0;
		if (cursorRow < 0)
			cursorRow = defRows - 1;
		if (cursorRow >= defRows)
			cursorRow = 0;
		int score = firstChar + cursorCol + defCols * cursorRow;
		if (score > maxIndex + charTotal)
		{
			if (right)
			{
				cursorCol = 0;
			}
			if (down)
			{
				cursorRow = 0;
			}
			if (up)
			{
				cursorRow = defRows - 2;
			}
			if (left)
			{
				cursorCol = maxIndex - firstChar + charTotal - defCols * (defRows - 1);
			}
		}
		if (pendingKey == 53 || pendingKey == -6 || pendingKey == -5)
		{
			if (score > maxIndex && charAtIndex(score) != ' ')
			{
				if (inputText != null && inputText.length() > 0)
				{
					inputText = inputText.substring(0, inputText.length() - 1);
				}
			}
			else if ((!upperCase & inputText.length() > 0) || charAtIndex(score) != ' ')
			{
				int i = kbWidth;
				if (inputText != null && inputText.length() > 0 && (smallFont.stringWidth(new StringBuffer().append(inputText).append("  ").toString()) > i || inputText.length() >= 22))
				{
					inputText = inputText.substring(0, inputText.length() - 1);
				}
				inputText = new StringBuffer().append(inputText).append(charAtIndex(score)).toString();
			}
		}
		if (pendingKey == -7 || pendingKey == 35)
		{
			while (inputText.length() > 0 && inputText.charAt(inputText.length() - 1) == ' ')
			{
				inputText = inputText.substring(0, inputText.length() - 1);
			}
			if (inputText.length() > 0)
				handleBack();
			return;
		}
	}
	
	private final void setup(boolean upper, String titlePrefix)
	{
		kbWidth = screenWidth - 4 - (screenWidth >> 4);
		kbHeight = screenHeight - 4 - (screenHeight >> 4);
		activeFont = smallFont;
		upperCase = upper;
		kbActive = true;
		if (upperCase)
		{
			firstChar = 48;
			maxIndex = 57;
			loadChars(strings[9]);
			title = stringTable[6][0];
			firstChar = 0;
			maxIndex = firstChar + keyChars.length - 1;
		}
		else
		{
			title = stringTable[6][1];
			firstChar = 65;
			maxIndex = 90;
			loadChars(strings[7]);
			firstChar = 0;
			maxIndex = firstChar + keyChars.length - 1;
		}
		if (titlePrefix != null && titlePrefix.length() > 0)
		{
			title = titlePrefix;
		}
		int totalChars = maxIndex - firstChar + charTotal + 1;
		defCols = integerSqrt(totalChars);
		if (defCols <= 0)
			defCols = 1;
		int charW2 = activeFont.charAdvance('W') + 2;
		if (defCols * charW2 > kbWidth)
			defCols = kbWidth / charW2;
		if (defCols <= 0)
			defCols = 1;
		defRows = totalChars / defCols;
		defCols = (kbWidth * defCols << 1) / (kbWidth + kbHeight);
		defRows = (kbHeight * defRows << 1) / (kbWidth + kbHeight);
		if (defCols <= 0)
			defCols = 1;
		if (defRows <= 0)
			defRows = 1;
		for (int i = 0; i < 3; i++)
		{
			if (defRows > 1)
			{
				defCols++;
				defRows--;
			}
		}
		while (defCols * defRows > totalChars & defRows > 1)
		{
			defRows--;
		}
		while (defCols * defRows < totalChars)
		{
			defRows++;
		}
		cursorCol = 0;
		cursorRow = 0;
		inputText = "";
		pendingKey = 0;
		updateScroll();
	}
	
	private final void setupDefault()
	{
		setup(false, null);
	}
	
	protected static final boolean pressKey(int keyCode)
	{
		if (isActive())
		{
			pendingKey = keyCode;
			lastKey = keyCode;
			keyReleased = false;
			tickDelay = 0L;
			fastTick = true;
			keyEnabled = true;
			return true;
		}
		return false;
	}
	
	protected static final boolean releaseKey(int keyCode)
	{
		if (isActive() && keyEnabled)
		{
			if (keyReleased)
			{
				pendingKey = 0;
			}
			else
			{
				pendingRelease = true;
			}
			tickDelay = 0L;
			fastTick = false;
			return true;
		}
		return false;
	}
	
	public final void handleKey()
	{
		keyReleased = true;
		if (listMode)
		{
			handleListKey();
			return;
		}
		if (kbActive)
		{
			moveCursor();
			return;
		}
	}
	
	private final void endKeyHold()
	{
		handleKey();
		switch (pendingKey)
		{
		case -7:
		case -6:
		case -5:
		case 35:
		case 53:
			pendingKey = 0;
			break;
		default:
			break;
		}
		if (pendingRelease || !listMode)
		{
			pendingKey = 0;
			pendingRelease = false;
			tickDelay = 0L;
		}
	}
	
	private final void handleListKey()
	{
		switch (pendingKey)
		{
		case -7:
			return;
		case -6:
		case -5:
		case 53:
			resetState();
			break;
		case -2:
		case 56:
			return;
		case -1:
		case 50:
			return;
		case 35:
			if (state != 1)
			{
				return;
			}
			break;
		default:
			break;
		}
	}
	
	static String readStoredLine(int lineIndex)
	{
		int lineOffset = 64 + lineIndex * 64;
		byte[] recBuf = cacheBuffer = loadRecordDefault(storeName, cacheBuffer);
		int k = 64;
		for (int i = 0; i < 64; i++)
		{
			if (recBuf[lineOffset + i] == 0)
			{
				k = i;
				break;
			}
		}
		if (k <= 0)
			return null;
		char[] chars = new char[k];
		for (int i = 0; i < k; i++)
		{
			int c = recBuf[lineOffset + i];
			if (c < 0)
				c += 256;
			if (c >= 192)
				c += 848;
			chars[i] = (char)c;
		}
		return new String(chars);
	}
	
	static String readStoredCode()
	{
		return readStoredLine(GameCanvas2.fontIndex - 1);
	}
	
	public static boolean paintScreen(Graphics graphics)
	{
		if (isActive())
		{
			try
			{
				if (instance.loading)
				{
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					if (instance.backgroundImage != null)
					{
						graphics.drawImage(instance.backgroundImage, centerX, centerY, 3);
					}
					graphics.setClip(0, 0, screenWidth, screenHeight);
					int h = font.computeLineHeight();
					if (instance.backgroundImage != null)
					{
						int height = h + 4;
						GameCanvas2.fillAlphaRect(graphics, 0, centerY - (height >> 1), screenWidth, height, 0, 128);
					}
					font.drawStringAt(graphics, stringTable[6][5], centerX, centerY - (h >> 1), 17);
					return true;
				}
				if (instance.listMode)
				{
					instance.paintList(graphics);
				}
				if (instance.kbActive)
				{
					instance.paintEntry(graphics);
				}
			}
			catch (Exception e)
			{
			}
			return true;
		}
		return false;
	}
	
	private final void paintList(Graphics graphics)
	{
		try
		{
			if (graphics != null)
			{
				if (backgroundImage == null || backgroundImage.getWidth() < screenWidth || backgroundImage.getHeight() < screenHeight)
				{
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
				}
				if (backgroundImage != null)
				{
					graphics.drawImage(backgroundImage, centerX, centerY, 3);
				}
			}
		}
		catch (Exception e)
		{
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		BitmapFont displayFont = textFont;
		try
		{
			int clipY = listTop;
			int listH = screenHeight;
			if (clipHeightLimit > 0)
				listH = clipHeightLimit;
			if (clipHeightLimit == 0)
				return;
			if (clipY + listH > screenHeight)
				listH = screenHeight - clipY;
			int scrollBarX = screenWidth - scrollBarWidth - scrollBarGap - 1;
			int lineHeight = displayFont.computeLineHeight() + 1;
			int textOffset = displayFont.computeLineHeight() - displayFont.ascent + 2 + 3;
			int visibleH = listH;
			continueScroll = true;
			int lastLine = lines.length - 1;
			int scrollH = textOffset + 1;
			listHeight2 = listH - scrollH * 2;
			scrollRange2 = listHeight2;
			int totalHeight = listH;
			if (graphics != null)
			{
				graphics.setClip(0, 0, screenWidth, screenHeight);
				int clipTop = totalHeight;
				if (reverseScroll)
				{
					clipTop = -totalHeight;
				}
				int clipW = totalHeight - scrollRem;
				if (backgroundImage != null)
				{
					if (gameSupportsAlpha())
					{
						GameCanvas2.fillAlphaRect(graphics, 0, listTop + (listH - clipW >> 1), screenWidth, clipW, 0, 128);
					}
					else
					{
						drawHatch(graphics, 0, listTop + (listH - clipW >> 1), screenWidth, clipW, 0, 128);
					}
				}
				// the shade band opens up over several frames before the text is drawn
				scrollRem -= clipTop >> 3;
				if (scrollRem > 0)
					return;
				scrollRem = 0;
				scrollRange2 = listHeight2;
				scrollRem = 0;
			}
			int viewH = totalHeight;
			graphics.setClip(0, clipY + scrollH, screenWidth, listH - scrollH * 2);
			int currentY = scrollY - viewH;
			topLine = 1;
			if (currentY >= lineHeight)
			{
				int extraLines = currentY / lineHeight;
				currentY -= extraLines * lineHeight;
				topLine += extraLines;
			}
			int cy = clipY - currentY;
			if (viewH > 0)
				continueScroll = topLine >= lines.length;
			int mark = 0;
			for (int line = topLine; line < lines.length; line++)
			{
				int startX = margin;
				if (graphics != null)
				{
					char ch = '\0';
					try
					{
						ch = lines[line].charAt(0);
					}
					catch (Exception e)
					{
					}
					boolean draw = true;
					switch (ch)
					{
					case '/':
						startX = scrollBarX - 1;
						draw = false;
						break;
					case '|':
						startX = (scrollBarX - smallFont.stringWidth(lines[line]) >> 1) + margin;
						draw = false;
						break;
					default:
						break;
					}
					if (lastApiResponse != null && mark < lastApiResponse.length)
					{
						while (mark < lastApiResponse.length && line > lastApiResponse[mark])
							mark++;
						if (mark < lastApiResponse.length && line == lastApiResponse[mark])
						{
							graphics.setColor(255, 255, 255);
							int half = margin >> 1;
							graphics.fillRect(half, cy - 1, screenWidth - half * 2, displayFont.computeLineHeight() - displayFont.ascent + 2 + 2);
							mark++;
						}
					}
					if (draw)
					{
						if (state == 8)
							paintEntry2(graphics, displayFont, lines[line], startX, cy);
						else
							displayFont.drawStringAt(graphics, lines[line], startX, cy, 20);
					}
					else
					{
						// skip the leading alignment marker
						displayFont.drawWrapped(graphics, lines[line], 1, lines[line].length() - 1, startX, cy, 20);
					}
				}
				cy += lineHeight;
				if (cy >= listTop + visibleH)
				{
					continueScroll = false;
					break;
				}
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			int currentY2 = scrollY;
			int l2 = listTop + (listH - listHeight2 >> 1);
			int scrollAreaH = lastLine * lineHeight;
			boolean fullBar = false;
			if (scrollAreaH <= 0)
			{
				scrollAreaH = 1;
				fullBar = true;
			}
			int cx = listHeight2 * totalHeight / scrollAreaH;
			if (cx > listHeight2 >> 3)
				cx = listHeight2 >> 3;
			if (cx < minBarHeight)
				cx = minBarHeight;
			if (cx > listHeight2)
				cx = listHeight2;
			int range = scrollAreaH - totalHeight + viewH * 2;
			if (range <= 0)
			{
				range = 1;
				fullBar = true;
			}
			int track = scrollRange2 - cx;
			int cy2 = track * currentY2 / range;
			if (fullBar)
			{
				cx = listHeight2;
				cy2 = 0;
			}
			if (cy2 < 0)
				cy2 = 0;
			if (cy2 > track)
				cy2 = track;
			if (state != 2)
			{
				graphics.setColor(255, 255, 255);
				graphics.fillRect(screenWidth - scrollBarWidth - scrollBarGap, l2, scrollBarWidth - 1, listHeight2 - 1);
				graphics.setColor(0);
				graphics.drawRect(screenWidth - scrollBarWidth - scrollBarGap, l2, scrollBarWidth - 1, listHeight2 - 1);
				graphics.setColor(0, 255, 0);
				graphics.fillRect(screenWidth - scrollBarWidth - scrollBarGap, l2 + cy2 + 1, scrollBarWidth, cx - 2);
				graphics.setColor(0);
				graphics.fillRect(screenWidth - scrollBarWidth - scrollBarGap + 1, l2 + cy2 + 1 + 1, scrollBarWidth - 1 - 1, cx - 2 - 2);
			}
			return;
		}
		catch (Exception e)
		{
		}
	}
	
	// draws a result line with the part after '*' in a right-aligned fixed-width column; returns that column's x
	private final int paintEntry2(Graphics graphics, BitmapFont serviceFont, String text, int x, int y)
	{
		int width = x;
		int py = y + serviceFont.computeLineHeight() - serviceFont.ascent;
		int length = text.length();
		int cpos = 0;
		boolean[] bool = { true };
		int[] minWidth = { serviceFont.stringWidth(""), screenWidth >> 1 };
		char[] rep = { ' ', '*' };
		int maxCharWidth = 0;
		for (char c = '0'; c <= '9'; c++)
		{
			if (maxCharWidth < serviceFont.charAdvance(c))
				maxCharWidth = serviceFont.charAdvance(c);
		}
		if (maxCharWidth < serviceFont.charAdvance('-'))
			maxCharWidth = serviceFont.charAdvance('-');
		int numBoxStart = screenWidth - margin - scrollBarWidth - scrollBarGap - 1 - maxCharWidth * 5 - 2;
		if (graphics == null)
			return numBoxStart;
		boolean block = false;
		for (int i2a = 0; i2a < length + 0; i2a++)
		{
			if (text.charAt(i2a) == '*')
			{
				if (width < numBoxStart)
					width = numBoxStart;
				i2a++;
				block = true;
			}
			if (block)
			{
				serviceFont.drawChar(graphics, text.charAt(i2a), width + (maxCharWidth - serviceFont.charAdvance(text.charAt(i2a)) >> 1), py);
				width += maxCharWidth;
			}
			else
			{
				width += serviceFont.drawChar(graphics, text.charAt(i2a), width, py);
			}
			if (cpos < bool.length && text.charAt(i2a) == rep[cpos])
			{
				if (minWidth[cpos] > 0 && width < minWidth[cpos])
				{
					width = minWidth[cpos];
				}
				while (i2a + 1 < text.length() && text.charAt(i2a + 1) == ' ')
				{
					i2a++;
				}
				cpos++;
			}
		}
		return numBoxStart;
	}
	
	final void loadItems(String rawText)
	{
		boolean skip = false;
		String str = null;
		try
		{
			if (state == 8)
			{
				str = buildResultText();
			}
			else if (state == 9)
			{
				str = message;
			}
			if (str == null)
				skip = true;
			else if (str.length() <= 0)
				skip = true;
		}
		catch (Exception e)
		{
			skip = true;
		}
		if (skip)
			return;
		lines = ResourceUtil.instance.wrapTextDefault(str, textFont, screenWidth - 2 * margin - scrollBarWidth - scrollBarGap - 1, true);
		topLine = 1;
		scrollY = 0;
		listMode = true;
		pendingKey = 0;
		keyReleased = false;
		pendingRelease = false;
		firstLine = 0;
		lastApiResponse = null;
		if (state == 8 && hasCachedCode)
		{
			try
			{
				String stored = readStoredCode();
				if (stored != null && stored.length() > 0)
				{
					lastApiResponse = new int[2];
					for (int k = 0; k < lastApiResponse.length; k++)
					{
						lastApiResponse[k] = -1;
					}
					int si = 0;
					for (int i2 = 0; i2 < lines.length; i2++)
					{
						if (sameText(stored, extractLabel(lines[i2])))
						{
							lastApiResponse[si] = i2;
							si++;
							if (si >= lastApiResponse.length)
								break;
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		scrollRem = centerY;
	}
	
	final void refreshList()
	{
		loadItems("");
	}
	
	static boolean isActive()
	{
		return running && instance != null;
	}
	
	final boolean drawBackdrop(Graphics graphics, int x, int y, boolean clear)
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(215, 42, 80);
		if (clear)
		{
			if (backgroundImage != null)
			{
				graphics.drawImage(backgroundImage, 0, 0, 20);
			}
			else
			{
				graphics.fillRect(0, 0, screenWidth, screenHeight);
			}
		}
		return false;
	}
	
	private final void updateScroll()
	{
		if (canvas == null)
			return;
		try
		{
			long startTime = GameCanvas.timeNow();
			boolean oldRunning = running;
			running = true;
			try
			{
				canvas.repaint();
				canvas.serviceRepaints();
			}
			catch (Exception e)
			{
			}
			running = oldRunning;
			long repaintRce = GameCanvas.timeNow() - startTime;
			long rectRce = 64L;
			if (listMode)
			{
				rectRce = 47L;
			}
			if (repaintRce < rectRce)
			{
				Thread.sleep(rectRce - repaintRce);
			}
			if (!listMode)
				return;
			repaintRce = GameCanvas.timeNow() - startTime;
			scrollSpeed = (int)(repaintRce * textFont.computeLineHeight() / 50L);
			slowScroll = (int)(repaintRce * textFont.computeLineHeight() / 350L);
			if (slowScroll <= 0)
				slowScroll = 1;
			if (slowScroll > textFont.computeLineHeight())
				slowScroll = textFont.computeLineHeight();
			if (scrollSpeed <= 0)
				scrollSpeed = 1;
			if (scrollRem > 0)
				return;
			int h2 = slowScroll;
			scrollDown = false;
			scrollUp = false;
			if (pendingKey != 0)
			{
				h2 = 0;
				switch (pendingKey)
				{
				case -2:
				case 56:
					h2 = scrollSpeed;
					scrollUp = true;
					break;
				case -1:
				case 50:
					h2 = -scrollSpeed;
					scrollDown = true;
					break;
				default:
					break;
				}
			}
			// ease the scroll speed towards the target one step per frame
			if (scrollOffset != h2)
			{
				int scrollDelta = Math.abs(scrollOffset - h2);
				if (scrollDelta > 1)
				{
					scrollDelta = 1;
				}
				if (scrollOffset < h2)
				{
					scrollOffset += scrollDelta;
				}
				else
				{
					scrollOffset -= scrollDelta;
				}
			}
			if (scrollOffset < 0)
			{
				if (scrollY > 0)
				{
					scrollY += scrollOffset;
				}
				if (scrollY < 0)
				{
					scrollY = 0;
				}
				return;
			}
			if (!continueScroll)
			{
				scrollY += scrollOffset;
				return;
			}
			scrollY = 0;
			return;
		}
		catch (Exception e)
		{
		}
	}
	
	void runLoop()
	{
		running = true;
		pendingKey = 0;
		pendingRelease = false;
		keyEnabled = false;
		long tickTime = 0L;
		while (running)
		{
			keyRepeating = false;
			keyHeld = false;
			try
			{
				if (pendingKey != 0)
				{
					long elapsed = GameCanvas.timeNow() - tickTime;
					if (elapsed >= tickDelay * 3L)
					{
						tickDelay = 0L;
					}
					else
					{
						tickDelay = (tickDelay * 3L - elapsed) / 3L;
					}
					if (!listMode)
					{
						for (int h = 0; h < tickDelay; h++)
						{
							try
							{
								Thread.sleep(3L);
							}
							catch (Exception h2)
							{
							}
							if (pendingKey == 0 || fastTick)
								break;
						}
					}
					if (pendingKey != 0)
					{
						endKeyHold();
					}
					tickDelay = slowTickDelay;
					if (fastTick)
					{
						fastTick = false;
						tickDelay = fastTickDelay;
					}
					tickTime = GameCanvas.timeNow();
				}
				if (running)
					updateScroll();
				Thread.sleep(3L);
			}
			catch (Exception e)
			{
			}
		}
		GameCanvas2.activeScreen = null;
		lines = null;
		backgroundImage = null;
		running = false;
	}
	
	static void openPrimary(Image image)
	{
		if (instance == null)
			return;
		instance.backgroundImage = image;
		instance.checkStoredCode();
		instance.runLoop();
	}
	
	static void openSecondary(Image image)
	{
		if (instance == null)
			return;
		instance.backgroundImage = image;
		instance.hasCachedCode = false;
		instance.state = 8;
		instance.refreshList();
		instance.runLoop();
	}
	
	static void storeCode(String code, int index)
	{
		int lineStart = 64 + index * 64;
		byte[] recordBuffer = cacheBuffer;
		for (int i = 0; i < 64; i++)
		{
			if (i < code.length())
			{
				int c = code.charAt(i);
				if (c >= 848)
					c -= 848;
				recordBuffer[lineStart + i] = (byte)c;
			}
			else
			{
				recordBuffer[lineStart + i] = 0;
			}
		}
		cacheBuffer = recordBuffer;
		saveRecord(storeName, cacheBuffer);
	}
	
	static void storeCodeDefault(String code)
	{
		storeCode(code, GameCanvas2.fontIndex - 1);
	}
	
	static final void resize(int y, int height)
	{
		listTop = y;
		clipHeightLimit = height;
	}
	
	private final String toUpper(String str)
	{
		String result = null;
		try
		{
			char[] chars = new char[str.length()];
			for (int i = 0; i < chars.length; i++)
			{
				chars[i] = str.charAt(i);
				if (chars[i] >= 'a' && chars[i] <= 'z')
				{
					chars[i] = (char)(chars[i] - 97 + 65);
				}
			}
			result = new String(chars);
		}
		catch (Exception e)
		{
			result = str;
		}
		return result;
	}
	
	private final int integerSqrt(int n)
	{
		int result = 0;
		for (int i = 0; i * i <= n; i++)
		{
			result = i;
		}
		return result;
	}
	
	private final String extractLabel(String apiResponse)
	{
		String result = apiResponse;
		if (result != null && result.length() > 0)
		{
			char c = result.charAt(0);
			if (c == '/' | c == '|')
			{
				return result.substring(1, result.length());
			}
			boolean numericStarted = false;
			int endIdx = result.length();
			int currentEndIdx = result.length() - 1;
			while (currentEndIdx >= 0)
			{
				if (result.charAt(currentEndIdx) != '*')
				{
					currentEndIdx--;
					continue;
				}
				endIdx = currentEndIdx;
				if (currentEndIdx > 0 && result.charAt(currentEndIdx - 1) == ' ')
					endIdx = currentEndIdx - 1;
				break;
			}
			for (int i = 0; i < endIdx; i++)
			{
				if (result.charAt(i) == ' ')
				{
					numericStarted = true;
				}
				else if (numericStarted)
				{
					return result.substring(i, endIdx);
				}
			}
			return result;
		}
		return result;
	}
	
	static String encodeHexText(String plainStr)
	{
		int b = 0;
		if (plainStr == null || plainStr.length() <= 0)
			return "";
		char[] chars = new char[plainStr.length() << 1];
		byte xorKey = 0;
		byte xorDelta = 1;
		try
		{
			xorKey = (byte)(strings[8].charAt(0) - 48);
			xorDelta = (byte)(strings[8].charAt(1) - 48);
		}
		catch (Exception e)
		{
		}
		int hexIdx = 0;
		for (int i = 0; i < plainStr.length(); i++)
		{
			b = plainStr.charAt(i);
			if (b >= 848)
				b -= 848;
			if (b > 255)
				b = 255;
			b ^= xorKey;
			b = (byte)b;
			if (b < 0)
				b += 256;
			xorKey += xorDelta;
			int hi = b >> 4;
			int lo = b - (hi << 4);
			if (hi < 10)
			{
				chars[hexIdx] = (char)(hi + 48);
			}
			else
			{
				chars[hexIdx] = (char)(65 + (hi - 10));
			}
			hexIdx++;
			if (lo < 10)
			{
				chars[hexIdx] = (char)(lo + 48);
			}
			else
			{
				chars[hexIdx] = (char)(65 + (lo - 10));
			}
			hexIdx++;
		}
		return new String(chars);
	}
	
	static final boolean gameSupportsAlpha()
	{
		if (imageSupport < 0)
		{
			imageSupport = 0;
			try
			{
				// draw a half-transparent black pixel over white and check the blended result
				Image image = Image.createImage(1, 1);
				Graphics g = image.getGraphics();
				g.setColor(16777215);
				g.fillRect(0, 0, 1, 1);
				GameCanvas2.fillAlphaRect(g, 0, 0, 1, 1, 0, 127);
				int[] tmp = new int[1];
				image.getRGB(tmp, 0, 1, 0, 0, 1, 1);
				int s = tmp[0] & 0xff;
				if (s > 96 && s < 160)
				{
					imageSupport = 1;
				}
			}
			catch (Exception e)
			{
			}
		}
		return imageSupport > 0;
	}
	
	private final int matchCode(String code)
	{
		int result = -1;
		try
		{
			if (code != null && code.length() > 0)
			{
				code = toUpper(code);
				String[] arr = stringTable[1];
				for (int i = 0; i < arr.length; i++)
				{
					String s = arr[i];
					boolean sh = true;
					for (int j = 0; j < s.length(); j++)
					{
						if (j >= code.length() || code.charAt(j) != s.charAt(j))
						{
							sh = false;
							break;
						}
					}
					if (sh)
					{
						if (i == 0)
						{
							result = 0;
							return result;
						}
						else if (i == 1)
						{
							try
							{
								int colonIdx = s.length();
								for (int j = s.length(); j < code.length(); j++)
								{
									if (code.charAt(j) >= 'A' && code.charAt(j) <= 'Z')
									{
										colonIdx = j;
										break;
									}
								}
								String[] arr2 = stringTable[2];
								for (int j = 0; j < arr2.length; j++)
								{
									String s2 = arr2[j];
									boolean s3 = true;
									for (int k = 0; k < s2.length(); k++)
									{
										if (k + colonIdx >= code.length() || code.charAt(k + colonIdx) != s2.charAt(k))
										{
											s3 = false;
											break;
										}
									}
									if (s3)
									{
										result = j + 1;
										return result;
									}
								}
								result = 10;
								return result;
							}
							catch (Exception e)
							{
								result = 20;
								return result;
							}
						}
					}
				}
				result = 0;
			}
			else
			{
				result = -1;
			}
		}
		catch (Exception e)
		{
			result = -1;
		}
		return result;
	}
	
	private final String stripSlashes(String str)
	{
		String result = null;
		try
		{
			char[] chars = new char[str.length()];
			for (int i = 0; i < chars.length; i++)
			{
				chars[i] = str.charAt(i);
				if (chars[i] == '/')
				{
					chars[i] = '\r';
				}
			}
			result = new String(chars);
		}
		catch (Exception e)
		{
			result = "";
		}
		return result;
	}
}
