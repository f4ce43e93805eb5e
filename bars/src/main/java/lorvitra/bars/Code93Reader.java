package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Code 93: six elements over nine modules a character, two check characters C and K, four shift
 * characters for full ASCII, and a start and a stop character (the stop with a closing bar).
 */
class Code93Reader extends OneDReader
{
	private static final String CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";

	/**
	 * Element widths in modules of the characters 0..46 (the four shifts last), then start and
	 * the stop with its closing bar.
	 */
	private static final int[] PATTERNS = { 131112, 111213, 111312, 111411, 121113, 121212, 121311,
		111114, 131211, 141111, 211113, 211212, 211311, 221112, 221211, 231111, 112113, 112212,
		112311, 122112, 132111, 111123, 111222, 111321, 121122, 131121, 212112, 212211, 211122,
		211221, 221121, 222111, 112122, 112221, 122121, 123111, 121131, 311112, 311211, 321111,
		112131, 113121, 211131, 121221, 312111, 311121, 122211, 111141, 1111411 };

	private static final int START = 47, STOP = 48;

	/**
	 * Full ASCII: the characters that the shifts ($), (%), (/) and (+) give with A..Z, '?' where
	 * the pair means nothing.
	 */
	private static final String[] SHIFTED = {
		"\u0001\u0002\u0003\u0004\u0005\u0006\u0007\b\t\n\u000b\f\r\u000e\u000f\u0010\u0011\u0012\u0013\u0014\u0015\u0016\u0017\u0018\u0019\u001a",
		"\u001b\u001c\u001d\u001e\u001f;<=>?[\\]^_{|}~\u007f\u0000@`\u007f\u007f\u007f",
		"!\"#$%&'()*+,-./??????????:",
		"abcdefghijklmnopqrstuvwxyz" };

	private static HashMap patternToValue = valuesByPattern(PATTERNS);

	private boolean enforceChecksum;
	private int quietZone;
	private ArrayList values = new ArrayList();

	Code93Reader(ScanContext context, boolean enforceChecksum, int quietZone)
	{
		super(patternToValue, context);
		this.enforceChecksum = enforceChecksum;
		this.quietZone = quietZone;
	}

	int getSymbology() { return 4; }

	/**
	 * Six runs a character and the closing bar: 6 * n + 1 runs give n characters, at least
	 * start, C, K and stop.
	 */
	int getSymbolValue(int count)
	{
		return count >= 25 && count % 6 == 1 ? count / 6 : -1;
	}

	int decodeRun(int x, int y, int count, int[] runs, int direction, int threshold)
	{
		return findGuards(x, y, count, runs, direction, threshold, 6, 7, quietZone);
	}

	int guardValue(int[] runs, int start, int length, boolean isStart)
	{
		return isStart ? matchPattern(runs, start, 6, 9, START, START) : matchPattern(runs, start, 7, 10, STOP, STOP);
	}

	boolean canJoin(int count, int[] runs, Edge start, Edge end)
	{
		int characters = getSymbolValue(count);
		if (runs == null || characters < 0 || guardValue(runs, 0, 6, true) < 0 || guardValue(runs, count - 7, 7, false) < 0)
			return false;
		values.clear();
		for (int i = 1; i < characters - 1; i++)
		{
			int value = matchPattern(runs, 6 * i, 6, 9, 0, 46);
			if (value < 0)
				return false;
			values.add(new Integer(value));
		}
		getOrCreateBarCode(values, values.size() - 2, -1, start, end);
		return true;
	}

	/**
	 * Weighted sum of the characters before index end, weights 1 to limit from the right.
	 */
	private static int checkValue(String data, int end, int limit)
	{
		int sum = 0;
		for (int i = end - 1, weight = 1; i >= 0; i--, weight = weight % limit + 1)
			sum += data.charAt(i) * weight;
		return sum % 47;
	}

	/**
	 * The text without C and K, the shifted pairs turned into their ASCII characters; null when
	 * enforceChecksum finds C or K wrong, or a shift is not followed by a letter.
	 */
	String encodeChars(String data)
	{
		int length = data.length() - 2;
		if (enforceChecksum && (checkValue(data, length, 20) != data.charAt(length)
			|| checkValue(data, length + 1, 15) != data.charAt(length + 1)))
			return null;
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < length; i++)
		{
			int value = data.charAt(i);
			if (value < 43)
				text.append(CHARACTERS.charAt(value));
			else if (++i < length && data.charAt(i) >= 10 && data.charAt(i) < 36)
				text.append(SHIFTED[value - 43].charAt(data.charAt(i) - 10));
			else
				return null;
		}
		return new String(text);
	}
}
