package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Code 39: nine elements a character, three of them wide, a narrow gap between characters, and
 * the '*' character as start and stop.
 */
class Code39Reader extends OneDReader
{
	static final String CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%*";

	/**
	 * Element widths of each character of CHARACTERS, 1 narrow and 2 wide, bar first.
	 */
	private static final int[] PATTERNS = { 111221211, 211211112, 112211112, 212211111, 111221112,
		211221111, 112221111, 111211212, 211211211, 112211211, 211112112, 112112112, 212112111,
		111122112, 211122111, 112122111, 111112212, 211112211, 112112211, 111122211, 211111122,
		112111122, 212111121, 111121122, 211121121, 112121121, 111111222, 211111221, 112111221,
		111121221, 221111112, 122111112, 222111111, 121121112, 221121111, 122121111, 121111212,
		221111211, 122111211, 121212111, 121211121, 121112121, 111212121, 121121211 };

	private static final int GUARD = 43;

	private static HashMap patternToValue = valuesByPattern(PATTERNS);

	private boolean enforceChecksum;
	private boolean noGuard;
	private boolean dropEnds;
	private int quietZone;
	private ArrayList values = new ArrayList();

	/**
	 * @param noGuard read symbols printed without the '*' guards as well
	 * @param noGuardFFNX as noGuard, but the first and final characters of a symbol without
	 * guards stand for the guards and are left out of the text
	 */
	Code39Reader(ScanContext context, boolean enforceChecksum, boolean noGuard, boolean noGuardFFNX,
		int quietZone)
	{
		super(patternToValue, context);
		this.enforceChecksum = enforceChecksum;
		this.noGuard = noGuard || noGuardFFNX;
		this.dropEnds = noGuardFFNX;
		this.quietZone = quietZone;
	}

	int getSymbology() { return 3; }

	/**
	 * Ten runs a character less the gap after the last one: 10 * n - 1 runs give n characters.
	 */
	int getSymbolValue(int count)
	{
		return count > 0 && count % 10 == 9 ? (count + 1) / 10 : -1;
	}

	int decodeRun(int x, int y, int count, int[] runs, int direction, int threshold)
	{
		return findGuards(x, y, count, runs, direction, threshold, 9, 9, quietZone);
	}

	int guardValue(int[] runs, int start, int length, boolean isStart)
	{
		int value = matchNarrowWide(runs, start, 9);
		return value == GUARD || noGuard ? value : -1;
	}

	boolean canJoin(int count, int[] runs, Edge start, Edge end)
	{
		int characters = getSymbolValue(count);
		if (runs == null || characters < 2)
			return false;
		values.clear();
		for (int i = 0; i < characters; i++)
		{
			int value = matchNarrowWide(runs, 10 * i, 9);
			if (value < 0)
				return false;
			values.add(new Integer(value));
		}
		getOrCreateBarCode(values, -1, -1, start, end);
		return true;
	}

	/**
	 * The text between the guards; with enforceChecksum the last character must be the sum of
	 * the others modulo 43, and is left out.
	 */
	String encodeChars(String data)
	{
		boolean guarded = data.charAt(0) == GUARD && data.charAt(data.length() - 1) == GUARD;
		if (!guarded && !noGuard)
			return null;
		int from = guarded || dropEnds ? 1 : 0, to = data.length() - from;
		if (enforceChecksum)
		{
			if (to - from < 2)
				return null;
			int sum = 0;
			for (int i = from; i < to - 1; i++)
				sum += data.charAt(i);
			if (sum % 43 != data.charAt(--to))
				return null;
		}
		StringBuffer text = new StringBuffer();
		for (int i = from; i < to; i++)
		{
			if (data.charAt(i) == GUARD)
				return null;
			text.append(CHARACTERS.charAt(data.charAt(i)));
		}
		return new String(text);
	}
}
