package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Patch codes: four bars, two of them wide, with equal spaces; the text is the patch's name,
 * one of 1, 2, 3, 4, 6 and T.
 */
class PatchReader extends OneDReader
{
	private static final String[] NAMES = { "1", "2", "3", "4", "6", "T" };

	/**
	 * Bars and spaces of each patch in NAMES, 1 narrow and 2 wide.
	 */
	private static final int[] PATTERNS = { 2121111, 2111112, 2111211, 1121211, 1111212, 1121112 };

	private static HashMap patternToValue = valuesByPattern(PATTERNS);

	private int quietZone;
	private ArrayList values = new ArrayList();

	PatchReader(ScanContext context, int quietZone)
	{
		super(patternToValue, context);
		this.quietZone = quietZone;
	}

	int getSymbology() { return 9; }

	int getSymbolValue(int count)
	{
		return count == 7 ? 1 : -1;
	}

	int decodeRun(int x, int y, int count, int[] runs, int direction, int threshold)
	{
		return findGuards(x, y, count, runs, direction, threshold, 7, 7, quietZone);
	}

	int guardValue(int[] runs, int start, int length, boolean isStart)
	{
		return matchNarrowWide(runs, start, 7);
	}

	boolean canJoin(int count, int[] runs, Edge start, Edge end)
	{
		int value = runs == null || count != 7 ? -1 : guardValue(runs, 0, 7, true);
		if (value < 0)
			return false;
		values.clear();
		values.add(new Integer(value));
		getOrCreateBarCode(values, -1, -1, start, end);
		return true;
	}

	String encodeChars(String data)
	{
		return NAMES[data.charAt(0)];
	}
}
