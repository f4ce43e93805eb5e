package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Code 128: six elements over eleven modules a character, three start characters for the code
 * sets A, B and C, shifts and code changes, a modulo 103 check character and the stop
 * character with its closing bar.
 */
class Code128Reader extends OneDReader
{
	/**
	 * Element widths in modules of the values 0..105 and of the stop with its closing bar.
	 */
	private static final int[] PATTERNS = { 212222, 222122, 222221, 121223, 121322, 131222, 122213,
		122312, 132212, 221213, 221312, 231212, 112232, 122132, 122231, 113222, 123122, 123221,
		223211, 221132, 221231, 213212, 223112, 312131, 311222, 321122, 321221, 312212, 322112,
		322211, 212123, 212321, 232121, 111323, 131123, 131321, 112313, 132113, 132311, 211313,
		231113, 231311, 112133, 112331, 132131, 113123, 113321, 133121, 313121, 211331, 231131,
		213113, 213311, 213131, 311123, 311321, 331121, 312113, 312311, 332111, 314111, 221411,
		431111, 111224, 111422, 121124, 121421, 141122, 141221, 112214, 112412, 122114, 122411,
		142112, 142211, 241211, 221114, 413111, 241112, 134111, 111242, 121142, 121241, 114212,
		124112, 124211, 411212, 421112, 421211, 212141, 214121, 412121, 111143, 111341, 131141,
		114113, 114311, 411113, 411311, 113141, 114131, 311141, 411131, 211412, 211214, 211232,
		2331112 };

	private static final int SHIFT = 98, CODE_C = 99, FNC1 = 102, START_A = 103, START_C = 105, STOP = 106;

	private static HashMap patternToValue = valuesByPattern(PATTERNS);

	private boolean noChecksum;
	private int quietZone;
	private ArrayList values = new ArrayList();

	Code128Reader(ScanContext context, boolean noChecksum, int quietZone)
	{
		super(patternToValue, context);
		this.noChecksum = noChecksum;
		this.quietZone = quietZone;
	}

	int getSymbology() { return 2; }

	/**
	 * Six runs a character and the closing bar: 6 * n + 1 runs give n characters, at least
	 * start, check and stop.
	 */
	int getSymbolValue(int count)
	{
		return count >= 19 && count % 6 == 1 ? count / 6 : -1;
	}

	int decodeRun(int x, int y, int count, int[] runs, int direction, int threshold)
	{
		return findGuards(x, y, count, runs, direction, threshold, 6, 7, quietZone);
	}

	int guardValue(int[] runs, int start, int length, boolean isStart)
	{
		return isStart ? matchPattern(runs, start, 6, 11, START_A, START_C) : matchPattern(runs, start, 7, 13, STOP, STOP);
	}

	boolean canJoin(int count, int[] runs, Edge start, Edge end)
	{
		int characters = getSymbolValue(count);
		if (runs == null || characters < 0 || guardValue(runs, count - 7, 7, false) < 0)
			return false;
		values.clear();
		for (int i = 0; i < characters - 1; i++)
		{
			int value = matchPattern(runs, 6 * i, 6, 11, 0, START_C);
			if (value < 0 || (i == 0) != (value >= START_A))
				return false;
			values.add(new Integer(value));
		}
		getOrCreateBarCode(values, values.size() - 1, -1, start, end);
		return true;
	}

	/**
	 * The text in the code sets the start and the code changes select. FNC1 right after the
	 * start marks GS1-128 and adds nothing; elsewhere it gives the GS character (29). FNC2, FNC3
	 * and FNC4 add nothing. Null when the check character is wrong, unless noChecksum.
	 */
	String encodeChars(String data)
	{
		int last = data.length() - 1, sum = data.charAt(0);
		for (int i = 1; i < last; i++)
			sum += i * data.charAt(i);
		if (!noChecksum && sum % 103 != data.charAt(last))
			return null;
		StringBuffer text = new StringBuffer();
		int set = data.charAt(0) - START_A;
		for (int i = 1; i < last; i++)
		{
			int value = data.charAt(i);
			int current = set;
			if (value == SHIFT && set != 2 && i + 1 < last)
			{
				current = 1 - set;
				value = data.charAt(++i);
			}
			if (current == 2 && value < 100)
				text.append(value < 10 ? "0" : "").append(value);
			else if (value == FNC1)
				text.append(i == 1 ? "" : "\u001d");
			else if (value == CODE_C)
				set = 2;
			else if (current == 2 && value < FNC1)
				set = 101 - value;
			else if (value == 100 + current)
				set = 1 - current;
			else if (value < 96)
				text.append((char) (current == 0 && value >= 64 ? value - 64 : value + 32));
		}
		return new String(text);
	}
}
