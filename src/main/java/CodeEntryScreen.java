/*
 * Runs a modal score screen with its own key loop: it shows a scrolling table of per-level scores,
 * fetches and shows an online table for a name stored on the device, or lets the player type that
 * name on an on-screen character grid and submit it. The static hooks pressKey, releaseKey and
 * paintScreen feed keys in and draw the current mode while running is true. openLevelScores and
 * openOnlineScores prepare the content, then block in runLoop until resetState clears running.
 * Requests carry the name, the summed level scores and a language code as an XOR-masked hex query
 * over HTTP. The entered name is kept per language in 64-byte slots of a single record-store
 * record.
 */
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

	/**
	 * Height of the list area below listTop: a negative value means the rest of the screen, zero
	 * makes paintList stop after the background, and a positive value is used as given but clipped
	 * to the screen bottom.
	 */
	static int listHeight = -100;

	static int screenWidth;

	static int centerX;

	int fontSize;

	static GameCanvas2 canvas;

	static boolean running;

	/**
	 * Keys placed after the loaded characters: charAtIndex yields a space for the first and '<'
	 * (delete) for the second.
	 */
	int extraKeys;

	char[] keyChars;

	static BitmapFont font;

	static BitmapFont smallFont;

	static BitmapFont textFont;

	static GameCanvas2 display;

	boolean onlineTable;

	int scrollBarHeight;

	int minBarHeight;

	Image backgroundImage;

	int kbHeight;

	int kbWidth;

	/**
	 * Index of the last loaded character; the space key sits at maxIndex + 1 and the delete key at
	 * maxIndex + 2.
	 */
	int maxIndex;

	BitmapFont activeFont;

	int gridCols;

	int gridRows;

	String title;

	boolean kbActive;

	boolean numeric;

	static String inputText = "";

	int firstChar;

	boolean dirty;

	int cursorCol;

	int cursorRow;

	/**
	 * Key code waiting for runLoop, zero when none; in the grid it is cleared after one handling,
	 * in list mode direction keys stay set while held so updateScroll keeps scrolling.
	 */
	static int pendingKey;

	boolean keyHeld;

	static int lastKey;

	boolean keyRepeating;

	/**
	 * Set by pressKey and cleared when runLoop starts, so releaseKey ignores a release whose press
	 * came before the loop began.
	 */
	static boolean pressTaken;

	/**
	 * True once handleKey has seen the current press; releaseKey then drops the key at once,
	 * otherwise it defers the release so a short tap is still handled once.
	 */
	static boolean keyHandled;

	static boolean pendingRelease;

	/**
	 * True from a press until its first handling; it cuts the runLoop wait short and makes the
	 * next wait pressDelay instead of repeatDelay.
	 */
	static boolean freshPress;

	/**
	 * True when every wrapped line has scrolled off the top; updateScroll then sets scrollY back
	 * to 0 so the text enters again from the bottom.
	 */
	boolean scrolledPastEnd;

	/**
	 * Current scroll step in pixels per frame; updateScroll moves it by at most 1 per frame
	 * towards the target speed.
	 */
	int scrollVelocity;

	/**
	 * Last successful server reply with each '/' replaced by '\r' so it wraps into separate lines.
	 */
	static String serverTable;

	int autoScrollSpeed;

	int scrollSpeed;

	boolean scrollUp;

	boolean scrollDown;

	String message;

	boolean listMode;

	// indices of the lines that show the stored name
	int[] markedLines;

	String[] lines;

	/**
	 * Selects the list content in loadItems: 8 is the score table, 9 is the error message; 2 hides
	 * the scroll bar in paintList.
	 */
	int state;

	static String storeName;

	/**
	 * Wait before handling a pending key, counted in the 3 ms sleeps of runLoop; pressDelay
	 * follows a new press and repeatDelay each repeat.
	 */
	static long tickDelay;

	static long pressDelay;

	static long repeatDelay;

	boolean loading = false;

	static CodeEntryScreen instance;

	/**
	 * Lines of the "hs" resource: entries 0 to 6 build the request URL, 7 and 9 hold the letter
	 * and digit keys, and 8 holds four digits used as XOR start values and steps.
	 */
	static String[] strings;

	/**
	 * Key/value table from the "ht" resource: row 0 language codes, row 1 reply prefixes, row 2
	 * error codes, rows 4 and 5 error messages, row 6 screen labels, row 7 the game name.
	 */
	static String[][] stringTable;

	boolean reverseScroll;

	/**
	 * Copy of the stored record: from offset 64 each 64-byte slot holds one name, zero-padded, so
	 * slots 0 to 2 fit in the 256 bytes.
	 */
	static byte[] cacheBuffer;

	final int scrollStep;

	int firstLine;

	int topLine;

	/**
	 * Scroll position in pixels; at 0 the first drawn line sits at the bottom of the list area,
	 * and it grows as text moves up.
	 */
	int scrollY;

	int margin;

	/**
	 * Top y of the list area, set with its height through resize.
	 */
	static int listTop = 0;

	/**
	 * Cached result of supportsAlpha: -1 not yet tested, 0 no blending, 1 blending works.
	 */
	static int alphaSupport = -1;

	int scrollBarWidth;

	int scrollBarGap;

	/**
	 * Remaining part of the list area still to be uncovered by the opening shade; text is drawn
	 * only once it reaches 0.
	 */
	int shadeToOpen;

	int scrollBarRange;

	static
	{
		tickDelay = 7L;
		pressDelay = 70L;
		repeatDelay = 20L;
		running = false;
		keyHandled = false;
		pendingRelease = false;
		freshPress = false;
		pressTaken = false;
		storeName = "names";
		cacheBuffer = new byte[256];
	}

	/**
	 * Stores the canvas and font in the static fields that the static hooks read, takes the screen
	 * size from the canvas and loads the text resources; setup recomputes kbWidth and kbHeight
	 * before the grid is shown.
	 */
	public CodeEntryScreen(GameCanvas2 canvas2, BitmapFont bitmapFont)
	{
		kbActive = false;
		numeric = false;
		kbWidth = screenWidth / 2;
		kbHeight = screenHeight / 2;
		gridCols = 6;
		gridRows = 5;
		extraKeys = 2;
		dirty = true;
		fontSize = 23;
		onlineTable = false;
		reverseScroll = false;
		scrollBarGap = 1;
		firstLine = 0;
		scrollBarWidth = 3;
		margin = 4;
		scrollStep = 1;
		topLine = 1;
		scrolledPastEnd = false;
		minBarHeight = 2;
		scrollBarHeight = 100;
		scrollBarRange = 100;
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
	
	/**
	 * Reads the whole HTTP response one byte at a time into a growing buffer and returns a copy
	 * trimmed to the bytes read; any exception while connecting or reading yields null.
	 */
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
				// When full the buffer grows by 1024 bytes: after 2048 bytes it becomes 3072, then
				// 4096.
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
	
	/**
	 * Builds the request query, sends it hex-encoded through fetchBytes and turns the reply bytes
	 * into text, hex-decoding it when it looks encoded; returns null when
	 * GameCanvas.verifyChecksumFifteen() is true or the fetch fails.
	 */
	private final String fetchRemoteText(String name, boolean send, int score)
	{
		String result = null;
		if (GameCanvas.verifyChecksumFifteen())
		{
			return result;
		}
		String baseUrl = strings[0];
		String action = strings[1];
		if (send)
		{
			action = strings[2];
		}
		String namePrefix = strings[3];
		String scorePrefix = strings[4];
		String languagePrefix = strings[5];
		String separator = strings[6];
		// The query is action, the text "10" (the int is appended as digits), then name, score and
		// language parts, each introduced by the separator; the language code is taken from
		// stringTable[0] by GameCanvas2.language - 1.
		String query = new StringBuffer().append(action)
				.append(10)
				.append(separator)
				.append(namePrefix)
				.append(name)
				.append(separator)
				.append(scorePrefix)
				.append(score)
				.append(separator)
				.append(languagePrefix)
				.append(stringTable[0][GameCanvas2.language - 1])
				.toString();
		String urlStr = new StringBuffer().append(baseUrl).append(encodeHexText(query)).toString();
		// show the loading screen while fetching
		loading = true;
		// running is forced on during the blocking fetch so isActive lets paintScreen draw the
		// loading screen, then put back to its old value.
		boolean prevRunning = running;
		running = true;
		try
		{
			byte[] data = fetchBytes(urlStr);
			loading = false;
			running = prevRunning;
			// When fetchBytes returned null, data.length throws and the catch restores loading and
			// running and returns null.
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
			// Only Latin letters beyond 'f'/'F' or a space clear the flag; other characters leave
			// it, so a reply of digits only, or an empty reply, is also passed to decodeHexText.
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
	
	/**
	 * Sums the scores of the first 10 levels, counting a level whose score lookup throws as 0, and
	 * asks the server with that sum; returns null when GameCanvas.verifyChecksumNine() is true.
	 */
	private final String requestTable(String name, boolean send)
	{
		String home = null;
		if (GameCanvas.verifyChecksumNine())
		{
			return home;
		}
		int[] scores = new int[10];
		int scoreSum = 0;
		for (int i = 0; i < scores.length; i++)
		{
			try
			{
				scores[i] = GameCanvas2.getLevelScore(i);
			}
			catch (Exception e)
			{
			}
			scoreSum += scores[i];
		}
		return fetchRemoteText(name, send, scoreSum);
	}
	
	/**
	 * Compares two strings character by character; two nulls are equal, one null never matches.
	 */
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
	
	/**
	 * Copies the key characters into keyChars; a null string leaves the previous keys in place.
	 */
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
	
	/**
	 * Creates the single instance on first use, or again when display is null; if the text
	 * resources failed to load it stores and returns null, so the next call tries again.
	 */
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
	
	/**
	 * Loads both resources once into the shared statics; any failure clears both, which makes
	 * getInstance return null.
	 */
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
	
	/**
	 * Builds the '\r'-separated text for the score table: a header label, the game name, then
	 * either the stored name and the server table, or one "name *score" line per level.
	 */
	final String buildResultText()
	{
		String result = new StringBuffer().append('\r').append(stringTable[6][4]).append('\r').toString();
		String res = new StringBuffer().append(result).append('\r').toString();
		String gameName = "";
		try
		{
			// The game name is cut at its first digit from index 2 on: "Game7" becomes "Game",
			// while digits at index 0 and 1 are kept.
			if (stringTable.length > 7 && stringTable[7] != null && stringTable[7].length > 0 && stringTable[7][0] != null)
			{
				gameName = stringTable[7][GameCanvas2.language];
				if (gameName.length() > 2)
				{
					for (int i = 2; i < gameName.length(); i++)
					{
						if (gameName.charAt(i) >= '0' && gameName.charAt(i) <= '9')
						{
							gameName = gameName.substring(0, i);
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		res = new StringBuffer().append(res).append(gameName).append('\r').append('\r').toString();
		if (onlineTable)
		{
			return new StringBuffer().append(res).append(readStoredName()).append('\r').append('\r').append(serverTable).toString();
		}
		// Names must end before the score column that drawScoreLine would use, less the width of
		// two spaces; centerX is the fallback if measuring throws.
		int nameWidth = centerX;
		try
		{
			nameWidth = drawScoreLine(null, textFont, "", 0, 0) - margin;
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
				names[i] = GameCanvas2.getLevelName(i);
			}
			catch (Exception e)
			{
			}
			if (names[i] != null)
			{
				int width = 0;
				// A name too wide is cut before the character at which the summed advances reach
				// cutWidth.
				if (textFont.stringWidth(names[i]) > nameWidth)
				{
					for (int k = 0; k < names[i].length(); k++)
					{
						width += textFont.charAdvance(names[i].charAt(k));
						if (width >= cutWidth)
						{
							names[i] = names[i].substring(0, k);
							break;
						}
					}
				}
			}
			try
			{
				// A level with no usable name is shown by GameCanvas2.numberText(i), and an empty
				// string if that also fails.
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
				scores[i] = GameCanvas2.getLevelScore(i);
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
				// Scores are left-padded with spaces to five characters: 42 gets three spaces, 7
				// gets four, 12345 none, so drawScoreLine aligns them in its five cells.
				String scoreText = new StringBuffer().append(score).toString();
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
	
	/**
	 * Reads record 1 into buf from offset 0 only when the store holds exactly one record;
	 * otherwise, or on any exception, buf is left as it was and, if needSave is true, written as
	 * the store's first record.
	 */
	static final byte[] loadRecord(String key, byte[] buf, boolean needSave)
	{
		int found = 0;
		RecordStore rms = null;
		try
		{
			rms = RecordStore.openRecordStore(key, true);
			if (rms.getNumRecords() == 1)
			{
				rms.getRecord(1, buf, 0);
				found = 1;
			}
			rms.closeRecordStore();
		}
		catch (Exception e)
		{
			ResourceUtil.closeStore(rms);
		}
		if (found == 0 && needSave)
		{
			saveRecord(key, buf);
		}
		return buf;
	}
	
	static final byte[] loadRecordDefault(String key, byte[] buf)
	{
		return loadRecord(key, buf, true);
	}
	
	/**
	 * Replaces the stored data: an existing single record is removed by deleting and reopening the
	 * store, so the store keeps the one record that loadRecord expects.
	 */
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
	
	/**
	 * Submits the typed name; on status 0 it stores the name, shows the returned table as state 8
	 * and paints at once, otherwise it shows the matching error message as state 9.
	 */
	private final void sendName()
	{
		if (GameCanvas.verifyChecksumFifteen())
		{
			return;
		}
		String name = inputText;
		String reply = requestTable(name, true);
		int status = parseReply(reply);
		if (status == 0)
		{
			writeStoredName(name);
			serverTable = stripSlashes(reply);
			onlineTable = true;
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
	
	/**
	 * Closes the screen: clearing running ends runLoop and clears the list and key state.
	 */
	private final void resetState()
	{
		running = false;
		lines = null;
		listMode = false;
		pendingKey = 0;
		keyHandled = false;
		pendingRelease = false;
	}
	
	static final void drawHatch(Graphics graphics, int x, int y, int w, int h, int rgb, int alpha)
	{
		if (w <= 0 || h <= 0 || alpha <= 0)
			return;
		try
		{
			int prevClipX = graphics.getClipX();
			int prevClipY = graphics.getClipY();
			int prevClipWidth = graphics.getClipWidth();
			int prevClipHeight = graphics.getClipHeight();
			int clipXStart = x;
			int clipYStart = y;
			// Trim the rectangle to the current clip; a rectangle fully outside ends with w or h
			// at or below 0 and draws nothing.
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
				int xPhase = 0;
				int yPhase = 0;
				// keep the diagonal pattern aligned to the pixel grid
				if ((x != x >> 1 << 1) ^ (y != y >> 1 << 1))
				{
					xPhase++;
					yPhase++;
				}
				// Each line runs min(w, h) pixels; lines start along the top edge and along the
				// left edge, and the clip trims what falls outside.
				int d = w;
				if (d > h)
					d = h;
				graphics.setColor(rgb);
				for (int x2 = x + xPhase; x2 < x + w; x2 += 2)
				{
					graphics.drawLine(x2, y, x2 + d, y + d);
				}
				for (int y2 = y + yPhase; y2 < y + h; y2 += 2)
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
	
	/**
	 * Entry for the online table: with a stored name it fetches the table at once, without one it
	 * opens the letter grid so the player can type a name.
	 */
	private final void checkStoredName()
	{
		loadStrings();
		if (strings == null)
			return;
		onlineTable = true;
		String name = "";
		try
		{
			name = readStoredName();
		}
		catch (Exception e)
		{
		}
		if (name != null && name.length() > 0)
		{
			String reply = requestTable(name, false);
			int status = parseReply(reply);
			if (status != 0)
			{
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
				// Status 1 is the first error code in stringTable[2]; for it the stored name is
				// cleared so the next visit asks for a name again.
				if (status == 1)
				{
					writeStoredName("");
				}
				return;
			}
			serverTable = stripSlashes(reply);
			onlineTable = true;
			state = 8;
			refreshList();
			updateScroll();
		}
		else
		{
			setupDefault();
		}
	}
	
	/**
	 * Reverses encodeHexText: each pair of hex digits gives one byte that is XORed with a key
	 * which grows by xorDelta per byte, with bytes from 192 up mapped to Cyrillic; the key digits
	 * come from strings[8] positions 2 and 3, while encoding uses positions 0 and 1.
	 */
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
		// An odd trailing hex digit is ignored, and any character that is not a hex digit counts
		// as 0.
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
	
	/**
	 * Maps a grid index to its key: loaded characters first, then a space at keyChars.length, then
	 * '<' for every index beyond.
	 */
	private final char charAtIndex(int index)
	{
		return index < keyChars.length ? keyChars[index] : (index == keyChars.length ? ' ' : '<');
	}
	
	/**
	 * Ends text entry: in online mode it submits the name, otherwise it closes the screen; nothing
	 * happens when GameCanvas.verifyChecksumNine() is true.
	 */
	private final void finishEntry()
	{
		if (GameCanvas.verifyChecksumNine())
		{
			return;
		}
		kbActive = false;
		pendingKey = 0;
		if (onlineTable)
		{
			sendName();
			return;
		}
		resetState();
	}
	
	/**
	 * Paints the text entry screen: background with soft-key labels, the title banner, the typed
	 * text in a framed box, and the character grid in a shaded box with the cursor cell outlined.
	 */
	private final void paintEntry(Graphics graphics)
	{
		if (GameCanvas.verifyChecksumFifteen())
		{
			return;
		}
		// drawBackdrop returns false on every path, so the two soft-key labels are always drawn:
		// the left one 4 pixels from the left, the right one right-aligned 3 pixels from the edge.
		if (!drawBackdrop(graphics, 59, 57, true))
		{
			int fontH = smallFont.computeLineHeight();
			try
			{
				String rightLabel = stringTable[6][3];
				String leftLabel = stringTable[6][2];
				smallFont.drawStringAt(graphics, leftLabel, 4, screenHeight - fontH - 3, 20);
				smallFont.drawStringAt(graphics, rightLabel, screenWidth - activeFont.stringWidth(rightLabel) - 3, screenHeight - fontH - 3, 20);
			}
			catch (Exception e)
			{
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int index = firstChar;
		int cellW = activeFont.charAdvance('\u0429');
		int cellH = activeFont.computeLineHeight() - activeFont.leading + 2;
		cellW++;
		if (screenHeight < 176)
		{
			cellH++;
		}
		// The grid starts below room for three text rows plus 8 pixels; each cell grows to fill
		// kbWidth and kbHeight when that is larger than the glyph size.
		int top = cellH + cellH + cellH + 4 + 4;
		int fitW = (kbWidth - 8 - cellW) / gridCols;
		int fitH = (kbHeight - top - cellH - 4 - cellH) / gridRows;
		int textH = cellH;
		if (cellW < fitW)
			cellW = fitW;
		if (cellH < fitH)
			cellH = fitH;
		// Centre the grid horizontally and vertically in the space below top, but never above it.
		int px = screenWidth - gridCols * cellW >> 1;
		int py = top + (screenHeight - top - cellH - 4 - gridRows * cellH >> 1);
		if (py < top)
			py = top;
		int halfW = cellW >> 1;
		int padY = 1;
		int extraH = cellH - textH >> 1;
		if (1 < extraH)
			padY = extraH;
		int gridW = gridCols * cellW;
		int gridH = gridRows * cellH + padY;
		int gridY = py;
		int bannerY = gridY - 3 >> 1;
		if (bannerY < 1 + smallFont.computeLineHeight() + 5)
			bannerY = 1 + smallFont.computeLineHeight() + 5;
		if (gridY < bannerY + 2)
			gridY = bannerY + 2;
		drawBanner(graphics, title, 1, false);
		int bannerBottom = drawBanner(graphics, inputText, bannerY, true);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int boxX = px - halfW;
		int boxW = gridW + (halfW + halfW);
		int boxY = gridY - (padY >> 1);
		// The box is pushed below the text banner and, when there is room, centred in the space
		// left between the banner and the bottom labels.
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
		// Use a real half-transparent fill where blending works, else the hatch pattern.
		if (supportsAlpha())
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
		for (int row = 0; row < gridRows; row++)
		{
			for (int col = 0; col < gridCols; col++)
			{
				// The cursor cell gets a dark outer and a yellow inner outline.
				if (col == cursorCol & row == cursorRow)
				{
					graphics.setColor(0, 209, 27);
					int cellX = px + col * cellW;
					int cellY = rowY + row * cellH;
					graphics.setColor(31, 0, 0);
					graphics.drawRect(cellX, cellY, cellW - 1, cellH - 1);
					graphics.setColor(255, 234, 0);
					graphics.drawRect(cellX + 1, cellY + 1, cellW - 1 - 2, cellH - 1 - 2);
				}
				char c = charAtIndex(index);
				// The delete key is shown as 'C'.
				if (c == '<')
				{
					c = 'C';
				}
				smallFont.drawChar(graphics, c, px + col * cellW + (halfW + smallFont.charAdvance(c) - smallFont.charAdvance(c) >> 1), rowY + row * cellH + padY + (cellH - smallFont.charAdvance(c) >> 1));
				index++;
				// Stop after the delete key, leaving the remaining cells of the last row empty.
				if (index > maxIndex + 2)
				{
					break;
				}
			}
		}
	}
	
	/**
	 * Draws text centred in a banner at least a third of the screen wide; with a background it
	 * draws a filled box with a three-line frame, without one it darkens a strip across the top.
	 * Returns the y just below the banner plus 4.
	 */
	private final int drawBanner(Graphics graphics, String text, int top, boolean useBg)
	{
		int textWidth = activeFont.stringWidth(text);
		if (textWidth < screenWidth / 3)
			textWidth = screenWidth / 3;
		int px = screenWidth - textWidth >> 1;
		int py = 1;
		int height = activeFont.computeLineHeight() - activeFont.leading + 2;
		height++;
		if (useBg)
		{
			graphics.setColor(97, 58, 23);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			py = height + 2 - (activeFont.computeLineHeight() - activeFont.leading) >> 1;
			graphics.fillRect(px - 5, top, textWidth + 10 - 1, height + 2);
			graphics.setColor(0, 0, 0);
			graphics.drawRect(px - 5 - 1, top - 1, textWidth + 10 - 1 - 1 + 2, height + 2 - 1 + 2);
			graphics.drawRect(px - 5 - 3, top - 3, textWidth + 10 - 1 - 1 + 6, height + 2 - 1 + 6);
			graphics.setColor(255, 255, 255);
			graphics.drawRect(px - 5 - 2, top - 2, textWidth + 10 - 1 - 1 + 4, height + 2 - 1 + 4);
		}
		else
		{
			GameCanvas2.fillAlphaRect(graphics, 0, 0, screenWidth, top + 1 + (activeFont.computeLineHeight() - activeFont.leading) + 1 + top, 0, 128);
		}
		graphics.setColor(255, 255, 255);
		smallFont.drawStringAt(graphics, text, screenWidth - activeFont.stringWidth(text) >> 1, top + py, 20);
		return top + height + 4;
	}
	
	/**
	 * Moves the grid cursor with wrap-around, adds or deletes characters on the select keys, and
	 * finishes entry on the confirm keys.
	 */
	private final void handleGridKey()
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
		// Moving off any edge wraps to the opposite side.
		if (cursorCol < 0)
			cursorCol = gridCols - 1;
		if (cursorCol >= gridCols)
			cursorCol = 0;
		if (cursorRow < 0)
			cursorRow = gridRows - 1;
		if (cursorRow >= gridRows)
			cursorRow = 0;
		int keyIndex = firstChar + cursorCol + gridCols * cursorRow;
		// A cursor landing on an empty cell after the last key is moved again: with 25 characters
		// in a 7x4 grid index 27 is empty, so left from column 0 of the last row lands on column
		// 5, the delete key; right goes to column 0, down to row 0, up to the row above the last.
		if (keyIndex > maxIndex + extraKeys)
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
				cursorRow = gridRows - 2;
			}
			if (left)
			{
				cursorCol = maxIndex - firstChar + extraKeys - gridCols * (gridRows - 1);
			}
		}
		// The delete key removes the last character; other keys append, except that a space is
		// never added in digit mode or as the first character.
		if (pendingKey == 53 || pendingKey == -6 || pendingKey == -5)
		{
			if (keyIndex > maxIndex && charAtIndex(keyIndex) != ' ')
			{
				if (inputText != null && inputText.length() > 0)
				{
					inputText = inputText.substring(0, inputText.length() - 1);
				}
			}
			else if ((!numeric & inputText.length() > 0) || charAtIndex(keyIndex) != ' ')
			{
				// When the text is too wide for the grid or already 22 characters long, its last
				// character is replaced instead of the text growing.
				if (inputText != null && inputText.length() > 0 && (smallFont.stringWidth(new StringBuffer().append(inputText).append("  ").toString()) > kbWidth || inputText.length() >= 22))
				{
					inputText = inputText.substring(0, inputText.length() - 1);
				}
				inputText = new StringBuffer().append(inputText).append(charAtIndex(keyIndex)).toString();
			}
		}
		// Trailing spaces are trimmed, and an empty result keeps the keyboard open.
		if (pendingKey == -7 || pendingKey == 35)
		{
			while (inputText.length() > 0 && inputText.charAt(inputText.length() - 1) == ' ')
			{
				inputText = inputText.substring(0, inputText.length() - 1);
			}
			if (inputText.length() > 0)
				finishEntry();
			return;
		}
	}
	
	/**
	 * Prepares the grid for letters or digits and sizes it to the screen. For 25 characters on a
	 * 240x320 screen: kbWidth 221, kbHeight 296, 27 keys, integer root 5, 5 rows, scaled by shape
	 * to 4x5, three shifts give 7x2, then rows grow until 7x4 holds all 27 keys.
	 */
	private final void setup(boolean digits, String customTitle)
	{
		kbWidth = screenWidth - 4 - (screenWidth >> 4);
		kbHeight = screenHeight - 4 - (screenHeight >> 4);
		activeFont = smallFont;
		numeric = digits;
		kbActive = true;
		if (numeric)
		{
			// firstChar and maxIndex are overwritten after loading, so the grid always indexes
			// keyChars from 0.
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
		if (customTitle != null && customTitle.length() > 0)
		{
			title = customTitle;
		}
		int totalChars = maxIndex - firstChar + extraKeys + 1;
		gridCols = integerSqrt(totalChars);
		if (gridCols <= 0)
			gridCols = 1;
		int charW2 = activeFont.charAdvance('W') + 2;
		if (gridCols * charW2 > kbWidth)
			gridCols = kbWidth / charW2;
		if (gridCols <= 0)
			gridCols = 1;
		gridRows = totalChars / gridCols;
		// Scale columns and rows by the keyboard area's shape relative to a square, so a wider
		// area gets more columns.
		gridCols = (kbWidth * gridCols << 1) / (kbWidth + kbHeight);
		gridRows = (kbHeight * gridRows << 1) / (kbWidth + kbHeight);
		if (gridCols <= 0)
			gridCols = 1;
		if (gridRows <= 0)
			gridRows = 1;
		// Trade up to three rows for columns, then drop rows that are not needed and add rows
		// until every key has a cell.
		for (int i = 0; i < 3; i++)
		{
			if (gridRows > 1)
			{
				gridCols++;
				gridRows--;
			}
		}
		while (gridCols * gridRows > totalChars & gridRows > 1)
		{
			gridRows--;
		}
		while (gridCols * gridRows < totalChars)
		{
			gridRows++;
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
	
	/**
	 * Records a new key press for runLoop and returns true only while the screen is active;
	 * tickDelay 0 makes the loop handle it without waiting.
	 */
	protected static final boolean pressKey(int keyCode)
	{
		if (isActive())
		{
			pendingKey = keyCode;
			lastKey = keyCode;
			keyHandled = false;
			tickDelay = 0L;
			freshPress = true;
			pressTaken = true;
			return true;
		}
		return false;
	}
	
	/**
	 * Handles a key release while active: a press already handled is dropped, one not yet handled
	 * is marked so runLoop handles it once and then clears it.
	 */
	protected static final boolean releaseKey(int keyCode)
	{
		if (isActive() && pressTaken)
		{
			if (keyHandled)
			{
				pendingKey = 0;
			}
			else
			{
				pendingRelease = true;
			}
			tickDelay = 0L;
			freshPress = false;
			return true;
		}
		return false;
	}
	
	/**
	 * Dispatches the pending key to the list or the grid, marking it as seen for releaseKey.
	 */
	public final void handleKey()
	{
		keyHandled = true;
		if (listMode)
		{
			handleListKey();
			return;
		}
		if (kbActive)
		{
			handleGridKey();
			return;
		}
	}
	
	/**
	 * After handling, select and confirm keys are cleared so they act once; in the grid, or after
	 * a release, any key is cleared, leaving only held direction keys in list mode for scrolling.
	 */
	private final void handlePendingKey()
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
	
	/**
	 * Only the select keys act in list mode, closing the screen; the direction keys are left for
	 * updateScroll.
	 */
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
	
	/**
	 * Returns the name in the given slot up to its first zero byte, mapping bytes from 192 up to
	 * Cyrillic; an empty slot gives null. The record is loaded, or created from cacheBuffer, on
	 * each call.
	 */
	static String readStoredLine(int lineIndex)
	{
		int lineOffset = 64 + lineIndex * 64;
		byte[] recBuf = cacheBuffer = loadRecordDefault(storeName, cacheBuffer);
		int length = 64;
		for (int i = 0; i < 64; i++)
		{
			if (recBuf[lineOffset + i] == 0)
			{
				length = i;
				break;
			}
		}
		if (length <= 0)
			return null;
		char[] chars = new char[length];
		for (int i = 0; i < length; i++)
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
	
	/**
	 * Languages are numbered from 1, so language 1 uses slot 0.
	 */
	static String readStoredName()
	{
		return readStoredLine(GameCanvas2.language - 1);
	}
	
	/**
	 * Draws the screen while it is active and returns true, so the caller knows the frame is
	 * taken; while loading it shows only the background and a centred loading label over a dark
	 * strip.
	 */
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
	
	/**
	 * Paints the scrolling list: background, an opening shade, the visible lines from scrollY,
	 * highlight bars behind the stored name's lines, and a scroll bar.
	 */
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
			if (listHeight > 0)
				listH = listHeight;
			if (listHeight == 0)
				return;
			if (clipY + listH > screenHeight)
				listH = screenHeight - clipY;
			int scrollBarX = screenWidth - scrollBarWidth - scrollBarGap - 1;
			int lineHeight = displayFont.computeLineHeight() + 1;
			int textOffset = displayFont.computeLineHeight() - displayFont.leading + 2 + 3;
			int visibleH = listH;
			scrolledPastEnd = true;
			int lastLine = lines.length - 1;
			int scrollH = textOffset + 1;
			// The bar spans the list height minus one text row and margin at top and bottom.
			scrollBarHeight = listH - scrollH * 2;
			scrollBarRange = scrollBarHeight;
			int totalHeight = listH;
			if (graphics != null)
			{
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// With a 320-pixel area and centerY 160 the shade is 160, 200, 240 and 280 pixels
				// high on four frames, and text appears on the fourth, when shadeToOpen reaches 0.
				int openStep = totalHeight;
				if (reverseScroll)
				{
					openStep = -totalHeight;
				}
				int shadeH = totalHeight - shadeToOpen;
				if (backgroundImage != null)
				{
					if (supportsAlpha())
					{
						GameCanvas2.fillAlphaRect(graphics, 0, listTop + (listH - shadeH >> 1), screenWidth, shadeH, 0, 128);
					}
					else
					{
						drawHatch(graphics, 0, listTop + (listH - shadeH >> 1), screenWidth, shadeH, 0, 128);
					}
				}
				// the shade band opens up over several frames before the text is drawn
				shadeToOpen -= openStep >> 3;
				if (shadeToOpen > 0)
					return;
				shadeToOpen = 0;
				scrollBarRange = scrollBarHeight;
				shadeToOpen = 0;
			}
			int viewH = totalHeight;
			graphics.setClip(0, clipY + scrollH, screenWidth, listH - scrollH * 2);
			// Starting one area height below the top makes the first line enter from the bottom;
			// whole lines scrolled past the top are skipped by raising topLine, so lines[0] is
			// never drawn.
			int currentY = scrollY - viewH;
			topLine = 1;
			if (currentY >= lineHeight)
			{
				int extraLines = currentY / lineHeight;
				currentY -= extraLines * lineHeight;
				topLine += extraLines;
			}
			int cy = clipY - currentY;
			// Only true when topLine is past the last line, meaning every line has left the top.
			if (viewH > 0)
				scrolledPastEnd = topLine >= lines.length;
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
					// A line starting with '|' is centred in the area left of the scroll bar;
					// marker lines are drawn without their first character.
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
					// markedLines is in ascending order, so mark only moves forward as lines are
					// drawn.
					if (markedLines != null && mark < markedLines.length)
					{
						while (mark < markedLines.length && line > markedLines[mark])
							mark++;
						if (mark < markedLines.length && line == markedLines[mark])
						{
							graphics.setColor(255, 255, 255);
							int half = margin >> 1;
							graphics.fillRect(half, cy - 1, screenWidth - half * 2, displayFont.computeLineHeight() - displayFont.leading + 2 + 2);
							mark++;
						}
					}
					if (draw)
					{
						// In the score table the score part after '*' goes into its own right-hand
						// column.
						if (state == 8)
							drawScoreLine(graphics, displayFont, lines[line], startX, cy);
						else
							displayFont.drawStringAt(graphics, lines[line], startX, cy, 20);
					}
					else
					{
						// skip the leading alignment marker
						displayFont.drawSubstring(graphics, lines[line], 1, lines[line].length() - 1, startX, cy, 20);
					}
				}
				cy += lineHeight;
				if (cy >= listTop + visibleH)
				{
					scrolledPastEnd = false;
					break;
				}
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			int barY = listTop + (listH - scrollBarHeight >> 1);
			int scrollAreaH = lastLine * lineHeight;
			boolean fullBar = false;
			if (scrollAreaH <= 0)
			{
				scrollAreaH = 1;
				fullBar = true;
			}
			// Thumb height is the view's share of the text height, capped at an eighth of the bar
			// and at least minBarHeight.
			int thumbH = scrollBarHeight * totalHeight / scrollAreaH;
			if (thumbH > scrollBarHeight >> 3)
				thumbH = scrollBarHeight >> 3;
			if (thumbH < minBarHeight)
				thumbH = minBarHeight;
			if (thumbH > scrollBarHeight)
				thumbH = scrollBarHeight;
			// range equals the text height plus one area height, the scrollY at which the last
			// line leaves the top: with 600 pixels of text, a 320 area, a 280 bar and a 35 thumb,
			// scrollY 460 puts the thumb at 122, mid-track.
			int range = scrollAreaH - totalHeight + viewH * 2;
			if (range <= 0)
			{
				range = 1;
				fullBar = true;
			}
			int track = scrollBarRange - thumbH;
			int thumbY = track * scrollY / range;
			if (fullBar)
			{
				thumbH = scrollBarHeight;
				thumbY = 0;
			}
			if (thumbY < 0)
				thumbY = 0;
			if (thumbY > track)
				thumbY = track;
			if (state != 2)
			{
				graphics.setColor(255, 255, 255);
				graphics.fillRect(screenWidth - scrollBarWidth - scrollBarGap, barY, scrollBarWidth - 1, scrollBarHeight - 1);
				graphics.setColor(0);
				graphics.drawRect(screenWidth - scrollBarWidth - scrollBarGap, barY, scrollBarWidth - 1, scrollBarHeight - 1);
				graphics.setColor(0, 255, 0);
				graphics.fillRect(screenWidth - scrollBarWidth - scrollBarGap, barY + thumbY + 1, scrollBarWidth, thumbH - 2);
				graphics.setColor(0);
				graphics.fillRect(screenWidth - scrollBarWidth - scrollBarGap + 1, barY + thumbY + 1 + 1, scrollBarWidth - 1 - 1, thumbH - 2 - 2);
			}
			return;
		}
		catch (Exception e)
		{
		}
	}
	
	// draws a result line with the part after '*' in a right-aligned fixed-width column; returns that column's x
	private final int drawScoreLine(Graphics graphics, BitmapFont lineFont, String text, int x, int y)
	{
		// Returns the x of the score column; with a null Graphics it only measures, which
		// buildResultText uses to size names.
		int penX = x;
		int py = y + lineFont.computeLineHeight() - lineFont.leading;
		int length = text.length();
		int tab = 0;
		boolean[] tabsUsed = { true };
		// Only the first tab stop is in use: at the first space the pen jumps to tabX[0] if that
		// is positive and further right, and the spaces after it are skipped.
		int[] tabX = { lineFont.stringWidth(""), screenWidth >> 1 };
		char[] tabChars = { ' ', '*' };
		int maxCharWidth = 0;
		// Every digit cell is as wide as the widest digit or '-', so scores line up.
		for (char c = '0'; c <= '9'; c++)
		{
			if (maxCharWidth < lineFont.charAdvance(c))
				maxCharWidth = lineFont.charAdvance(c);
		}
		if (maxCharWidth < lineFont.charAdvance('-'))
			maxCharWidth = lineFont.charAdvance('-');
		// The column holds five cells before the scroll bar: with a 240-pixel screen, margin 4,
		// bar 3, gap 1 and 8-pixel digits it starts at 189.
		int numBoxStart = screenWidth - margin - scrollBarWidth - scrollBarGap - 1 - maxCharWidth * 5 - 2;
		if (graphics == null)
			return numBoxStart;
		boolean block = false;
		for (int i = 0; i < length; i++)
		{
			// The '*' itself is skipped; each character after it is centred in a fixed-width cell.
			if (text.charAt(i) == '*')
			{
				if (penX < numBoxStart)
					penX = numBoxStart;
				i++;
				block = true;
			}
			if (block)
			{
				lineFont.drawChar(graphics, text.charAt(i), penX + (maxCharWidth - lineFont.charAdvance(text.charAt(i)) >> 1), py);
				penX += maxCharWidth;
			}
			else
			{
				penX += lineFont.drawChar(graphics, text.charAt(i), penX, py);
			}
			if (tab < tabsUsed.length && text.charAt(i) == tabChars[tab])
			{
				if (tabX[tab] > 0 && penX < tabX[tab])
				{
					penX = tabX[tab];
				}
				while (i + 1 < text.length() && text.charAt(i + 1) == ' ')
				{
					i++;
				}
				tab++;
			}
		}
		return numBoxStart;
	}
	
	/**
	 * Wraps the text for the current state into lines and enters list mode with the scroll and key
	 * state reset; any state other than 8 or 9, or empty text, leaves the screen unchanged.
	 */
	final void loadItems(String rawText)
	{
		boolean skip = false;
		String text = null;
		try
		{
			if (state == 8)
			{
				text = buildResultText();
			}
			else if (state == 9)
			{
				text = message;
			}
			if (text == null)
				skip = true;
			else if (text.length() <= 0)
				skip = true;
		}
		catch (Exception e)
		{
			skip = true;
		}
		if (skip)
			return;
		// Lines are wrapped to the width left after both margins and the scroll bar.
		lines = ResourceUtil.instance.wrapTextDefault(text, textFont, screenWidth - 2 * margin - scrollBarWidth - scrollBarGap - 1, true);
		topLine = 1;
		scrollY = 0;
		listMode = true;
		pendingKey = 0;
		keyHandled = false;
		pendingRelease = false;
		firstLine = 0;
		markedLines = null;
		// In the online table, up to two lines whose extracted name equals the stored name are
		// recorded for highlighting.
		if (state == 8 && onlineTable)
		{
			try
			{
				String stored = readStoredName();
				if (stored != null && stored.length() > 0)
				{
					markedLines = new int[2];
					for (int k = 0; k < markedLines.length; k++)
					{
						markedLines[k] = -1;
					}
					int marked = 0;
					for (int i = 0; i < lines.length; i++)
					{
						if (sameText(stored, extractName(lines[i])))
						{
							markedLines[marked] = i;
							marked++;
							if (marked >= markedLines.length)
								break;
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		// Starts the opening shade from half the screen height.
		shadeToOpen = centerY;
	}
	
	final void refreshList()
	{
		loadItems("");
	}
	
	/**
	 * The static hooks act only while runLoop or a repaint has running set and an instance exists.
	 */
	static boolean isActive()
	{
		return running && instance != null;
	}
	
	/**
	 * Clears the screen to the background image, or a plain fill when there is none, and always
	 * returns false.
	 */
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
	
	/**
	 * Paints one frame synchronously, waits out the frame time, and in list mode advances scrollY
	 * by a speed eased towards auto-scroll or the held direction key.
	 */
	private final void updateScroll()
	{
		if (canvas == null)
			return;
		try
		{
			long startTime = GameCanvas.timeNow();
			boolean oldRunning = running;
			// running is set during the repaint so paintScreen draws even when called before
			// runLoop starts.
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
			long elapsed = GameCanvas.timeNow() - startTime;
			// Frames take at least 64 ms, or 47 ms in list mode.
			long frameTime = 64L;
			if (listMode)
			{
				frameTime = 47L;
			}
			if (elapsed < frameTime)
			{
				Thread.sleep(frameTime - elapsed);
			}
			if (!listMode)
				return;
			elapsed = GameCanvas.timeNow() - startTime;
			// Speeds scale with frame time and line height: a 47 ms frame and 14-pixel lines give
			// 13 pixels per frame for a held key and 1 for auto-scroll.
			scrollSpeed = (int)(elapsed * textFont.computeLineHeight() / 50L);
			autoScrollSpeed = (int)(elapsed * textFont.computeLineHeight() / 350L);
			if (autoScrollSpeed <= 0)
				autoScrollSpeed = 1;
			if (autoScrollSpeed > textFont.computeLineHeight())
				autoScrollSpeed = textFont.computeLineHeight();
			if (scrollSpeed <= 0)
				scrollSpeed = 1;
			// No scrolling while the shade is still opening.
			if (shadeToOpen > 0)
				return;
			int targetSpeed = autoScrollSpeed;
			scrollDown = false;
			scrollUp = false;
			// Any pending key stops auto-scroll; keys 8 and -2 scroll forward, 2 and -1 scroll
			// back.
			if (pendingKey != 0)
			{
				targetSpeed = 0;
				switch (pendingKey)
				{
				case -2:
				case 56:
					targetSpeed = scrollSpeed;
					scrollUp = true;
					break;
				case -1:
				case 50:
					targetSpeed = -scrollSpeed;
					scrollDown = true;
					break;
				default:
					break;
				}
			}
			// ease the scroll speed towards the target one step per frame
			if (scrollVelocity != targetSpeed)
			{
				int scrollDelta = Math.abs(scrollVelocity - targetSpeed);
				if (scrollDelta > 1)
				{
					scrollDelta = 1;
				}
				if (scrollVelocity < targetSpeed)
				{
					scrollVelocity += scrollDelta;
				}
				else
				{
					scrollVelocity -= scrollDelta;
				}
			}
			// Scrolling back stops at 0.
			if (scrollVelocity < 0)
			{
				if (scrollY > 0)
				{
					scrollY += scrollVelocity;
				}
				if (scrollY < 0)
				{
					scrollY = 0;
				}
				return;
			}
			// Forward scrolling continues until all lines are off the top, then the text starts
			// over from the bottom.
			if (!scrolledPastEnd)
			{
				scrollY += scrollVelocity;
				return;
			}
			scrollY = 0;
			return;
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Blocks the caller until running is cleared, handling pending keys with press and repeat
	 * delays and repainting each pass; afterwards it releases the list and background image.
	 */
	void runLoop()
	{
		running = true;
		pendingKey = 0;
		pendingRelease = false;
		pressTaken = false;
		long tickTime = 0L;
		while (running)
		{
			keyRepeating = false;
			keyHeld = false;
			try
			{
				if (pendingKey != 0)
				{
					// The wait is reduced by the time since the last handling: with tickDelay 20
					// (60 ms) and 30 ms already passed, 10 sleeps of 3 ms remain; 60 ms or more
					// gives no wait.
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
						// The wait applies only to the grid and ends early on release or a new
						// press.
						for (int h = 0; h < tickDelay; h++)
						{
							try
							{
								Thread.sleep(3L);
							}
							catch (Exception h2)
							{
							}
							if (pendingKey == 0 || freshPress)
								break;
						}
					}
					if (pendingKey != 0)
					{
						handlePendingKey();
					}
					tickDelay = repeatDelay;
					if (freshPress)
					{
						freshPress = false;
						tickDelay = pressDelay;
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
	
	/**
	 * Shows the online table or the name keyboard over the given image and blocks until the screen
	 * closes; nothing happens when no instance exists.
	 */
	static void openOnlineScores(Image image)
	{
		if (instance == null)
			return;
		instance.backgroundImage = image;
		instance.checkStoredName();
		instance.runLoop();
	}
	
	/**
	 * Shows the local level scores as state 8 over the given image and blocks until the screen
	 * closes.
	 */
	static void openLevelScores(Image image)
	{
		if (instance == null)
			return;
		instance.backgroundImage = image;
		instance.onlineTable = false;
		instance.state = 8;
		instance.refreshList();
		instance.runLoop();
	}
	
	/**
	 * Writes the name into its 64-byte slot of cacheBuffer, mapping Cyrillic back to single bytes,
	 * truncating past 64 characters and zero-filling the rest, then saves the whole buffer.
	 */
	static void writeStoredLine(String name, int slot)
	{
		int lineStart = 64 + slot * 64;
		for (int i = 0; i < 64; i++)
		{
			if (i < name.length())
			{
				int c = name.charAt(i);
				if (c >= 848)
					c -= 848;
				cacheBuffer[lineStart + i] = (byte)c;
			}
			else
			{
				cacheBuffer[lineStart + i] = 0;
			}
		}
		saveRecord(storeName, cacheBuffer);
	}
	
	static void writeStoredName(String code)
	{
		writeStoredLine(code, GameCanvas2.language - 1);
	}
	
	/**
	 * Sets the list area used by paintList; a height of 0 hides the list text, a negative one uses
	 * the full screen.
	 */
	static final void resize(int y, int height)
	{
		listTop = y;
		listHeight = height;
	}
	
	/**
	 * Upper-cases ASCII letters only; on any exception, such as a null argument, the input is
	 * returned as is.
	 */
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
	
	/**
	 * Largest i with i*i not above n: 28 gives 5, and any n below 1 gives 0.
	 */
	private final int integerSqrt(int n)
	{
		int result = 0;
		for (int i = 0; i * i <= n; i++)
		{
			result = i;
		}
		return result;
	}
	
	/**
	 * Pulls the player name out of a table line for comparison with the stored name. For "3 BOB
	 * *450" the last '*' is at 6, the space before it ends the name at 5, and the text starts
	 * after the first space, giving "BOB"; a line with no space before the name is returned whole.
	 */
	private final String extractName(String line)
	{
		if (line != null && line.length() > 0)
		{
			char c = line.charAt(0);
			if (c == '/' | c == '|')
			{
				return line.substring(1, line.length());
			}
			boolean afterSpace = false;
			int endIdx = line.length();
			int star = line.length() - 1;
			while (star >= 0)
			{
				if (line.charAt(star) != '*')
				{
					star--;
					continue;
				}
				endIdx = star;
				if (star > 0 && line.charAt(star - 1) == ' ')
					endIdx = star - 1;
				break;
			}
			for (int i = 0; i < endIdx; i++)
			{
				if (line.charAt(i) == ' ')
				{
					afterSpace = true;
				}
				else if (afterSpace)
				{
					return line.substring(i, endIdx);
				}
			}
			return line;
		}
		return line;
	}
	
	/**
	 * Turns text into upper-case hex, two digits per character: Cyrillic characters are mapped
	 * back to single bytes, values above 255 become 255, and each byte is XORed with a key that
	 * grows by xorDelta per byte.
	 */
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
			// Split the byte into two hex digits: 200 gives 12 and 8, written as "C8".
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
	
	/**
	 * Tests once whether half-transparent fills blend, by filling a white pixel with black at
	 * alpha 127 and checking that its blue channel lands between 96 and 160.
	 */
	static final boolean supportsAlpha()
	{
		if (alphaSupport < 0)
		{
			alphaSupport = 0;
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
				int blue = tmp[0] & 0xff;
				if (blue > 96 && blue < 160)
				{
					alphaSupport = 1;
				}
			}
			catch (Exception e)
			{
			}
		}
		return alphaSupport > 0;
	}
	
	/**
	 * Classifies a server reply: 0 success, j + 1 when the text after the error prefix matches
	 * error code j in stringTable[2], 10 for an unknown code, 20 if parsing throws, -1 for null or
	 * empty.
	 */
	private final int parseReply(String reply)
	{
		int result = -1;
		try
		{
			if (reply != null && reply.length() > 0)
			{
				reply = toUpper(reply);
				String[] prefixes = stringTable[1];
				for (int i = 0; i < prefixes.length; i++)
				{
					String prefix = prefixes[i];
					boolean prefixMatches = true;
					for (int j = 0; j < prefix.length(); j++)
					{
						if (j >= reply.length() || reply.charAt(j) != prefix.charAt(j))
						{
							prefixMatches = false;
							break;
						}
					}
					if (prefixMatches)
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
								int codeStart = prefix.length();
								for (int j = prefix.length(); j < reply.length(); j++)
								{
									if (reply.charAt(j) >= 'A' && reply.charAt(j) <= 'Z')
									{
										codeStart = j;
										break;
									}
								}
								String[] errorCodes = stringTable[2];
								for (int j = 0; j < errorCodes.length; j++)
								{
									String errorCode = errorCodes[j];
									boolean codeMatches = true;
									for (int k = 0; k < errorCode.length(); k++)
									{
										if (k + codeStart >= reply.length() || reply.charAt(k + codeStart) != errorCode.charAt(k))
										{
											codeMatches = false;
											break;
										}
									}
									if (codeMatches)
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
				// A reply matching neither prefix counts as success, so any other non-empty text
				// is taken as the table itself.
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
	
	/**
	 * Replaces each '/' with '\r', the line separator the list text uses; a null input gives an
	 * empty string.
	 */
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
