/*
 * Loads resources bundled with the application, decodes images and text from them, and keeps one
 * save buffer in a record store. readResource first measures a resource by reading it to the end,
 * then reads it into an array of that size. loadImage and readText decode that array when it is
 * XOR-scrambled, and splitFields breaks the text into lines and fields. loadBuffer and saveBuffer
 * share the static buffer, firstLoad and dirty flags. The instance methods are reached through the
 * static instance, so createInstance must run before any of them, including BitmapFont's
 * constructor.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceUtil
{
	private static final void markNoSavedRecord()
	{
		GameCanvas2.noSavedRecord = true;
	}

	static final Image loadImage(String path)
	{
		// A missing resource gives null here; each attempt below then throws, and the last throw
		// reaches the caller.
		byte[] data = instance.readResource(path, -1);

		try
		{
			return Image.createImage(data, 0, data.length);
		}
		catch (Exception exceptionImage)
		{
			try
			{
				return Image.createImage(xorCipher(data, xorKey), 0, data.length);
			}
			catch (Exception exceptionImage2)
			{
				// xorCipher works in place, so the failed attempt left data scrambled and this
				// second pass undoes it; addCipher's key is read from byte 2 before any change,
				// and the image starts after the three leading bytes.
				xorCipher(data, xorKey);
				return Image.createImage(addCipher(data, data[2] - 3), 3, data.length - 3);
			}
		}
	}

	static final byte[] loadRecord(String storeName, byte[] data)
	{
		boolean loaded = false;
		RecordStore store = null;

		try
		{
			store = RecordStore.openRecordStore(storeName, true);

			// Only a store with exactly one record counts as saved data; record 1 is copied into
			// data, which must be large enough to hold it.
			if (store.getNumRecords() == 1)
			{
				store.getRecord(1, data, 0);
				loaded = true;
			}

			store.closeRecordStore();
		}
		catch (Exception exceptionRecord)
		{
			closeStore(store);
		}

		// When nothing was loaded, including after any exception above, the caller's data stays as
		// the default and is written as the first record.
		if (loaded == false)
		{
			markNoSavedRecord();
			data = unwrapCopy(data);
			saveRecord(storeName, data);
		}

		return data;
	}

	static final void saveBuffer()
	{
		buffer = unwrapCopy(buffer);

		if (dirty)
		{
			saveRecord(settingsStore, buffer);
		}

		dirty = false;
	}

	private static final void saveRecord(String storeName, byte[] data)
	{
		RecordStore store = null;

		try
		{
			store = RecordStore.openRecordStore(storeName, true);

			// Deleting and reopening the store leaves the new record as the only one, numbered 1
			// in a fresh store, which is the record loadRecord reads.
			if (store.getNumRecords() == 1)
			{
				store.closeRecordStore();

				if (RecordStore.listRecordStores() != null)
				{
					RecordStore.deleteRecordStore(storeName);
				}

				store = RecordStore.openRecordStore(storeName, true);
			}

			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			return;
		}
		catch (Exception exceptionRecord)
		{
			closeStore(store);
			return;
		}
	}

	static final void closeStore(RecordStore store)
	{
		try
		{
			// A null store, left by a failed open, throws here and is ignored.
			store.closeRecordStore();
		}
		catch (Exception exceptionClose)
		{
		}
	}

	private static final byte[] unwrapBytes(byte[] data)
	{
		return data;
	}

	private static final byte[] unwrapCopy(byte[] data)
	{
		return data;
	}

	private static final byte[] addCipher(byte[] data, int key)
	{
		int length = data.length;
		// Each byte is XORed with a running key that wraps within eight bits: key 7 gives 7, 8, 9
		// for the first three bytes.
		byte current = (byte)key;

		for (int index = 0; index < length; ++index)
		{
			data[index] = (byte)(data[index] ^ current);
			++current;
		}

		return data;
	}

	public static final byte[] xorCipher(byte[] data, int key)
	{
		int length = data.length;
		int index = 0;

		while (index != length)
		{
			// With key 100 the first bytes are XORed with 100, 101, 102, and after 255 the key
			// restarts at 0; running it twice with the same key restores the data.
			data[index] = (byte)(data[index] ^ key++);

			if (key > 255)
			{
				key = 0;
			}

			++index;
		}

		return data;
	}

	// Makes the path absolute and appends the default extension when it has none.
	static final String resolvePath(String path)
	{
		try
		{
			if (path.length() > 0)
			{
				if (path.charAt(0) != 47)
				{
					path = new StringBuffer().append('/').append(path).toString();
				}
			}
			else
			{
				path = new StringBuffer().append('/').append(path).toString();
			}

			boolean noExtension = true;
			int index = 0;

			while (true)
			{
				// A '.' anywhere in the path, even in a folder name, counts as an extension; "cf"
				// becomes "/cf" plus the default extension.
				if (index >= path.length())
				{
					if (noExtension)
					{
						path = new StringBuffer().append(path).append(unpackString(encodedExtension)).toString();
					}

					break;
				}

				if (path.charAt(index) == 46)
				{
					noExtension = false;
				}

				++index;
			}
		}
		catch (Exception exceptionResource)
		{
		}

		return path;
	}

	static final void loadBuffer()
	{
		if (firstLoad)
		{
			buffer = loadRecord(settingsStore, buffer);
		}

		firstLoad = false;
		buffer = unwrapBytes(buffer);
	}

	protected final int resourceLength(String path)
	{
		path = resolvePath(path);
		int value = 0;
		int length = -1;

		try
		{
			InputStream stream = GameCanvas.loadResource(this.getClass(), path);

			if (stream == null)
			{
				return -1;
			}

			// length starts at -1 so the end-of-stream read is not counted: a 3-byte resource
			// takes four reads and gives 3.
			while (value != -1)
			{
				value = stream.read();
				++length;
			}

			stream.close();
		}
		catch (Exception exceptionStream)
		{
			length = -1;
		}

		return length;
	}

	// Each int holds up to four characters, high byte first; a zero byte ends the text.
	public static final String unpackString(int[] packed)
	{
		String result = new String();

		for (int index = 0; index < packed.length; ++index)
		{
			long word = packed[index];

			if (word < 0L)
			{
				word += 4294967296L;
			}

			// The first byte of each word is always appended, even when zero; only the second,
			// third or fourth byte ends the text, so 0x41420000 yields "AB".
			result = new StringBuffer().append(result).append((char)(int)((word & 4278190080L) >> 24)).toString();
			byte second = (byte)(int)((word & 16711680L) >> 16);

			if (second == 0)
			{
				return result;
			}

			result = new StringBuffer().append(result).append((char)second).toString();
			byte third = (byte)(int)((word & 65280L) >> 8);

			if (third == 0)
			{
				return result;
			}

			result = new StringBuffer().append(result).append((char)third).toString();
			byte fourth = (byte)(int)(word & 255L);

			if (fourth == 0)
			{
				return result;
			}

			result = new StringBuffer().append(result).append((char)fourth).toString();
		}

		return result;
	}

	public final String[][] parseKeyValues(String path)
	{
		Object unused = null;

		if (GameCanvas.verifyChecksumFifteen())
		{
			return null;
		}

		// When the check above returns true, null is returned; otherwise 61 is '=', so lines are
		// split at equals signs.
		return splitFields(path, 61);
	}

	public final String[][] splitFields(String path, int separator)
	{
		String text = readWords(path);
		// Unmeasured wrapping splits only at line breaks, so each element is one line of the text.
		String[] lines = wrapText(text, null, 0, false, false);
		String[][] result = new String[lines.length][];

		for (int lineIndex = 0; lineIndex < result.length; ++lineIndex)
		{
			if (lines[lineIndex] != null)
			{
				String line = lines[lineIndex];
				// At most one field per character, capped at 256; an empty line yields an empty
				// array.
				int maxFields = line.length();

				if (maxFields > 256)
				{
					maxFields = 256;
				}

				String[] fields = new String[maxFields];
				int position = 0;
				int fieldStart = 0;
				int fieldCount = 0;

				do
				{
					if (position > line.length())
					{
						result[lineIndex] = new String[fieldCount];
						System.arraycopy(fields, 0, result[lineIndex], 0, fieldCount);
						break;
					}

					// The line end acts as a separator so the last field is kept: "a=b" gives "a"
					// and "b", and "a=" gives "a" and "".
					int ch = separator;

					if (position < line.length())
					{
						ch = line.charAt(position);
					}

					if (ch == separator && fieldCount < maxFields)
					{
						fields[fieldCount] = line.substring(fieldStart, position);
						fieldStart = position + 1;
						++fieldCount;
					}

					++position;
				}
				while (true);
			}
		}

		return result;
	}

	protected final byte[] readResource(String path, int length)
	{
		if (length < 0)
		{
			length = this.resourceLength(path);
		}

		path = resolvePath(path);

		if (length <= 0)
		{
			return null;
		}
		else
		{
			try
			{
				// If the class named by encodedNames loads, readFully fills the array; if it
				// throws, DataInputStream.readFully is used instead, and a failed read leaves the
				// array zeroed.
				Class.forName(unpackString(encodedNames));
				return this.readFully(path, length);
			}
			catch (Exception exceptionFully)
			{
				byte[] data = new byte[length];

				try
				{
					InputStream stream = GameCanvas.loadResource(this.getClass(), path);
					new DataInputStream(stream).readFully(data);
					stream.close();
				}
				catch (Exception exceptionStream)
				{
				}

				return data;
			}
		}
	}

	private final byte[] readFully(String path, int length)
	{
		byte[] data = new byte[length];

		try
		{
			InputStream stream = GameCanvas.loadResource(this.getClass(), path);

			if (stream == null)
			{
				return data;
			}
			else
			{
				DataInputStream input = new DataInputStream(stream);
				int offset = 0;
				int read;

				do
				{
					// A single read may return fewer bytes than asked, so reading repeats until
					// the array is full or the stream ends.
					read = input.read(data, offset, data.length - offset);
					offset += read;
				}
				while (read != -1 && offset < data.length);

				input.close();
			}
		}
		catch (Exception exceptionFully)
		{
		}

		return data;
	}

	public final String readText(String path, char blankChar)
	{
		Object unused = null;

		if (GameCanvas.verifyChecksumFifteen())
		{
			return null;
		}
		else
		{
			int end = this.resourceLength(path);
			String text = new String();
			byte[] data = this.readResource(path, end);

			if (data != null && data.length > 0)
			{
				// Data starting 59, 67 or -101, -101 is XOR-decoded as a whole, header included,
				// with the shared key.
				if (data.length > 1 && data[0] == 59 && data[1] == 67)
				{
					data = xorCipher(data, xorKey);
				}
				else if (data.length > 1 && data[0] == -101 && data[1] == -101)
				{
					data = xorCipher(data, xorKey);
				}

				int start = 0;

				if (data.length > 0 && data[0] == 95)
				{
					start = 2;
				}

				// Bytes FF FE after decoding mark UTF-16 little-endian text, handed whole to
				// decodeUtf16.
				if (data.length >= 2 && data[0] == -1 && data[1] == -2)
				{
					text = this.decodeUtf16(data);
					return text;
				}
				else
				{
					int charCount = data.length - start;
					int limit = charCount + start;

					for (int scan = start; scan < limit; ++scan)
					{
						// The text ends at the first zero byte, if any, otherwise at the end of
						// the data.
						if (data[scan] == 0)
						{
							charCount = scan - start;
							end = scan;
							break;
						}
					}

					char[] chars = new char[charCount];

					for (int charIndex = 0; charIndex < charCount; ++charIndex)
					{
						int value = data[charIndex + start];

						if (value < 0)
						{
							value += 256;
						}

						chars[charIndex] = (char)value;
					}

					for (int index = start; index < end; ++index)
					{
						int value = data[index];

						if (value < 0)
						{
							value += 256;
						}

						if (value == 0)
						{
							break;
						}

						if (value == blankChar)
						{
							chars[index - start] = ' ';
						}

						// Control bytes below 10, and the caller's blank character, become spaces.
						if (value < 10)
						{
							chars[index - start] = ' ';
						}

						// single-byte Cyrillic codes are shifted into the Unicode Cyrillic block
						if (value >= 192 && value <= 255)
						{
							value += 848;
							chars[index - start] = (char)value;
						}
					}

					try
					{
						text = new String(chars);
					}
					catch (Exception exceptionString)
					{
					}

					return text;
				}
			}
			else
			{
				return null;
			}
		}
	}

	public final String readWords(String path)
	{
		return this.readText(path, ' ');
	}

	final String[] wrapText(String text, BitmapFont font, int maxWidth, boolean measure, boolean trimTrailing)
	{
		int length = text.length();
		// At most one line is produced per loop step, so length + 1 slots suffice.
		String[] lines = new String[length + 1];
		int wordWidth = 0;
		int lineWidth = 0;
		int charsInLine = 0;
		int lineCount = 0;
		int lineStart = 0;
		int breakPos = 1;
		int nextLineStart = 0;

		for (int pos = 0; pos < length + 1; ++pos)
		{
			char ch;

			if (pos >= length)
			{
				ch = '\n';
			}
			else
			{
				ch = text.charAt(pos);
			}

			char current = ch;
			int advance;

			if (measure)
			{
				advance = font.charAdvance(ch);
			}
			else
			{
				// Without measuring, every character counts 5 and only line breaks end a line.
				advance = 5;
			}

			if (ch != '\n' && ch != '\r')
			{
				lineWidth += advance;
				wordWidth += advance;
			}

			switch (current)
			{
				case '\n':
				case '\r':
					breakPos = pos;
					lineWidth = maxWidth + 1;
					wordWidth = 0;

					if (pos < length)
					{
						// a CR LF or LF CR pair counts as one line break
						if (++pos < length)
						{
							char previous = ch;
							char next = text.charAt(pos);

							if ((next == '\n' || next == '\r') && next != previous)
							{
								++pos;
							}
						}

						// pos is stepped back so the loop's increment lands on nextLineStart, the
						// first character after the break.
						nextLineStart = pos;
						--pos;
					}
					else
					{
						nextLineStart = length;
					}

					ch = '\n';
					break;
				case ' ':
					// The break falls after the space, so the space stays on the finished line;
					// trimTrailing strips it.
					breakPos = pos + 1;
					wordWidth = 0;
					break;
				default:
					break;
			}

			// With maxWidth 20 and advance 6, "ab cd" overflows at 'c' (width 24), so "ab " ends
			// the line and 'c' carries over with width 6.
			if (lineWidth > maxWidth && measure || ch == '\n')
			{
				// no space since the line start: cut the line where it overflowed
				if (breakPos == lineStart && charsInLine > 0)
				{
					// With maxWidth 20 and advance 6, "abcd" overflows at 'd'; three characters
					// fit, so "abc" is cut and "d" starts the next line with width 6.
					breakPos = lineStart + charsInLine;
					wordWidth = 0;

					if (pos < length && pos + 1 > breakPos)
					{
						wordWidth = font.stringWidth(text.substring(breakPos, pos + 1));
					}
				}

				if (breakPos > lineStart)
				{
					lines[lineCount] = text.substring(lineStart, breakPos);
				}
				else
				{
					lines[lineCount] = "";
				}

				lineStart = breakPos;

				if (lineStart < nextLineStart)
				{
					lineStart = nextLineStart;
				}

				breakPos = lineStart;
				lineWidth = wordWidth;
				charsInLine = pos - breakPos + 1;

				if (trimTrailing && lines[lineCount] != null && lines[lineCount].length() > 0)
				{
					while (lines[lineCount].length() > 0 && lines[lineCount].charAt(lines[lineCount].length() - 1) == 32)
					{
						lines[lineCount] = lines[lineCount].substring(0, lines[lineCount].length() - 1);
					}
				}

				++lineCount;
			}
			else
			{
				++charsInLine;
			}
		}

		String[] result = new String[lineCount];
		System.arraycopy(lines, 0, result, 0, lineCount);
		return result;
	}

	final String[] wrapTextDefault(String text, BitmapFont font, int maxWidth, boolean measure)
	{
		return this.wrapText(text, font, maxWidth, measure, true);
	}

	public final String decodeUtf16(byte[] data)
	{
		int start = 0;

		if (data.length >= 2 && data[0] == -1 && data[1] == -2)
		{
			start = 2;
		}

		int charCount = 0;

		// Counting stops at the first 00 00 pair.
		for (int scan = start; scan < data.length && (data[scan] != 0 || scan + 1 < data.length && data[scan + 1] != 0); scan += 2)
		{
			++charCount;
		}

		char[] chars = new char[charCount];
		int offset = start;

		for (int charIndex = 0; charIndex < charCount; ++charIndex)
		{
			int low = data[offset];

			if (low < 0)
			{
				low += 256;
			}

			++offset;
			int high = data[offset];

			if (high < 0)
			{
				high += 256;
			}

			++offset;
			// Two bytes per character, low byte first: FF FE 41 00 decodes to "A". A leading "_&"
			// is then dropped.
			chars[charIndex] = (char)((high << 8) + low);
		}

		String text = new String(chars);

		if (text.length() >= 2 && text.charAt(0) == 95 && text.charAt(1) == 38)
		{
			text = text.substring(2, text.length());
		}

		return text;
	}

	public static final void releaseInstance()
	{
		instance = null;
	}

	public static final void createInstance()
	{
		// The instance methods, and BitmapFont's constructor, go through this field, so this must
		// run before them.
		instance = new ResourceUtil();
	}

	static byte[] buffer;
	private static String settingsStore;
	static int[] encodedNames;
	static int[] encodedExtension;
	static int bufferSize;
	static boolean firstLoad;
	public static ResourceUtil instance;
	static boolean dirty;
	static int xorKey;

	static
	{
		// Buffer size and store name come from GameCanvas2 when the class loads; xorKey is the
		// start key for loadImage and readText.
		bufferSize = GameCanvas2.saveSize;
		settingsStore = GameCanvas2.saveStoreName;
		buffer = new byte[bufferSize];
		dirty = false;
		firstLoad = true;
		xorKey = 100;
		encodedNames = new int[] { 1668246830, 1852795753, 1630432617, 1680766313, 776369516, 1816355182, 1986097920 };
		encodedExtension = new int[] { 779120231 };
	}
}
