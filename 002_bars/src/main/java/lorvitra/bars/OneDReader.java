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
	 * Rounds count runs from start to modules whole modules (at least 1 each, the rounding error
	 * carried to the next run) and looks the pattern up. Returns its value when it lies in
	 * lo..hi, else -1. Rounding from the last run back is tried when the first way misses.
	 */
	final int matchPattern(int[] runs, int start, int count, int modules, int lo, int hi)
	{
		int total = 0;
		for (int i = 0; i < count; i++)
			total += runs[start + i];
		if (total == 0)
			return -1;
		for (int pass = 0; pass < 2; pass++)
		{
			int[] widths = new int[count];
			int carry = 0;
			for (int k = 0; k < count; k++)
			{
				int i = pass == 0 ? k : count - 1 - k;
				int scaled = runs[start + i] * modules + carry;
				int q = scaled / total;
				if (q == 0 || scaled % total > total / 2)
					q++;
				carry = scaled - q * total;
				widths[i] = q;
			}
			int pattern = 0;
			for (int i = 0; i < count; i++)
				pattern = pattern * 10 + widths[i];
			Object value = patternToValue.get(new Integer(pattern));
			if (value != null && (Integer) value >= lo && (Integer) value <= hi)
				return (Integer) value;
		}
		return -1;
	}

	final int decodePattern(int[] runs, int start, int count, int modules, int lo, int hi)
	{
		return matchPattern(runs, start, count, modules, lo, hi);
	}
}
