package lorvitra.bars;

import java.util.HashMap;

/**
 * A collector whose characters are looked up by their widths in modules, spelt as a decimal
 * number, first element first: widths 3, 2, 1, 1 read as 3211.
 */
abstract class OneDReader extends BarCodeCollector
{
	private HashMap patternToValue;

	OneDReader(HashMap patternToValue, ScanContext context)
	{
		super(context);
		this.patternToValue = patternToValue;
	}

	/**
	 * Each pattern of the table to its index.
	 */
	static HashMap valuesByPattern(int[] patterns)
	{
		HashMap values = new HashMap();
		for (int i = 0; i < patterns.length; i++)
			values.put(new Integer(patterns[i]), new Integer(i));
		return values;
	}

	// readers whose edges are matched without spacing and that read every line alone
	double getHorizontalScale() { return 0; }

	double getVerticalScale() { return 0; }

	boolean allowsGaps() { return false; }

	/**
	 * Rounds count runs from start to modules whole modules and looks the pattern up. Returns its
	 * value when it lies in lo..hi, else -1. Rounding from the last run back is tried when the
	 * first way misses.
	 */
	final int matchPattern(int[] runs, int start, int count, int modules, int lo, int hi)
	{
		int[] widths = new int[count];
		for (int pass = 0; pass < 2; pass++)
		{
			if (!roundToModules(runs, start, count, modules, widths, pass == 1))
				return -1;
			int pattern = 0;
			for (int i = 0; i < count; i++)
				pattern = pattern * 10 + widths[i];
			Object value = patternToValue.get(new Integer(pattern));
			if (value != null && (Integer) value >= lo && (Integer) value <= hi)
				return (Integer) value;
		}
		return -1;
	}

	/**
	 * Rounds count runs from start to modules whole modules into widths, at least 1 each, the
	 * rounding error carried on to the next run, from the last run back when backwards. False
	 * when the runs are all empty.
	 */
	static boolean roundToModules(int[] runs, int start, int count, int modules, int[] widths, boolean backwards)
	{
		int total = 0;
		for (int i = 0; i < count; i++)
			total += runs[start + i];
		if (total == 0)
			return false;
		int carry = 0;
		for (int k = 0; k < count; k++)
		{
			int i = backwards ? count - 1 - k : k;
			int scaled = runs[start + i] * modules + carry;
			int q = scaled / total;
			if (q == 0 || scaled % total > total / 2)
				q++;
			carry = scaled - q * total;
			widths[i] = q;
		}
		return true;
	}

	final int decodePattern(int[] runs, int start, int count, int modules, int lo, int hi)
	{
		return matchPattern(runs, start, count, modules, lo, hi);
	}

	/**
	 * Slides over the runs of a scanned line (odd entries dark) two at a time and records each
	 * start guard, startLength runs after a quiet zone, and each stop guard, stopLength runs
	 * before one, that guardValue accepts. A quiet zone is wider than 1 / (2 * quietZone) of the
	 * guard. Returns the smallest guard width recorded, as decodeRun does.
	 */
	final int findGuards(int x, int y, int count, int[] runs, int direction, int threshold,
		int startLength, int stopLength, int quietZone)
	{
		int smallest = Integer.MAX_VALUE;
		for (int i = runs[0] == 0 ? 3 : 1; i < count; i += 2)
			for (int pass = 0; pass < 2; pass++)
			{
				boolean start = pass == 0;
				int length = start ? startLength : stopLength;
				if (i + length > count)
					continue;
				int width = 0;
				for (int k = 0; k < length; k++)
					width += runs[i + k];
				if ((start ? runs[i - 1] : runs[i + length]) * 2 * quietZone <= width)
					continue;
				int value = guardValue(runs, i, length, start);
				if (value < 0)
					continue;
				findSegment(x, y, runs, i, length, direction, value, start, threshold);
				smallest = Math.min(smallest, width);
			}
		return smallest;
	}

	/**
	 * The value of a start (or stop) guard of length runs from start, or -1; for findGuards.
	 */
	int guardValue(int[] runs, int start, int length, boolean isStart)
	{
		return -1;
	}

	/**
	 * Reads count runs from start as narrow (1) and wide (2), split halfway between the narrowest
	 * and the widest, and looks the pattern up; -1 when it is not there.
	 */
	final int matchNarrowWide(int[] runs, int start, int count)
	{
		int narrowest = Integer.MAX_VALUE, widest = 0;
		for (int i = 0; i < count; i++)
		{
			narrowest = Math.min(narrowest, runs[start + i]);
			widest = Math.max(widest, runs[start + i]);
		}
		int pattern = 0;
		for (int i = 0; i < count; i++)
			pattern = pattern * 10 + (2 * runs[start + i] > narrowest + widest ? 2 : 1);
		Object value = patternToValue.get(new Integer(pattern));
		return value == null ? -1 : (Integer) value;
	}
}
