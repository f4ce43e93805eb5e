package lorvitra.bars;

import java.util.ArrayList;

/**
 * Telepen: each ASCII character, with an even parity bit on top, is sent least significant bit
 * first in 16 modules of narrow (1) and wide (3) elements, every bar followed by its space: a 1
 * is bar 1 space 1, 00 is bar 3 space 1, 010 is bar 3 space 3, and 0 1..1 0 opens with bar 1
 * space 3 and closes with the same. '_' starts a symbol; a check character that brings the sum
 * to a multiple of 127 and 'z' end it. DLE (16) switches to numeric (double density) characters,
 * 27 + n for the digit pair n and 17 + d for d followed by X, and back.
 */
class TelepenReader extends BarCodeCollector
{
	private static final String START = "111111111133", STOP = "33111111111";

	private static final int DLE = 16;

	private int quietZone;
	private ArrayList values = new ArrayList();

	TelepenReader(ScanContext context, int quietZone)
	{
		super(context);
		this.quietZone = quietZone;
	}

	int getSymbology() { return 13; }

	double getHorizontalScale() { return 0; }

	double getVerticalScale() { return 0; }

	boolean allowsGaps() { return false; }

	/**
	 * A symbol is an odd number of runs, bar first and last, of start, check and stop at least.
	 */
	int getSymbolValue(int count)
	{
		return count >= START.length() + 5 + STOP.length() && count % 2 == 1 ? count : -1;
	}

	/**
	 * The runs from start as 1 and 3 by the width of one module in modules of them.
	 */
	private static String widths(int[] runs, int start, int count, int modules)
	{
		int total = 0;
		for (int i = 0; i < count; i++)
			total += runs[start + i];
		StringBuffer widths = new StringBuffer();
		for (int i = 0; i < count; i++)
			widths.append(runs[start + i] * modules > 2 * total ? '3' : '1');
		return widths.toString();
	}

	int decodeRun(int x, int y, int count, int[] runs, int direction, int threshold)
	{
		int smallest = Integer.MAX_VALUE;
		for (int i = runs[0] == 0 ? 3 : 1; i + START.length() <= count; i += 2)
		{
			int width = 0;
			for (int k = 0; k < START.length(); k++)
				width += runs[i + k];
			if (runs[i - 1] * 2 * quietZone > width && widths(runs, i, START.length(), 16).equals(START))
				findSegment(x, y, runs, i, START.length(), direction, 0, true, threshold);
			else if (runs[i + STOP.length()] * 2 * quietZone > width && widths(runs, i, STOP.length(), 15).equals(STOP))
				findSegment(x, y, runs, i, STOP.length(), direction, 0, false, threshold);
			else
				continue;
			smallest = Math.min(smallest, width);
		}
		return smallest;
	}

	boolean canJoin(int count, int[] runs, Edge start, Edge end)
	{
		if (runs == null || getSymbolValue(count) < 0)
			return false;
		int narrowest = Integer.MAX_VALUE, widest = 0;
		for (int i = 0; i < count; i++)
		{
			narrowest = Math.min(narrowest, runs[i]);
			widest = Math.max(widest, runs[i]);
		}
		// bits from each bar and the space after it; the last bar's space is the quiet zone
		StringBuffer bits = new StringBuffer();
		boolean open = false;
		for (int i = 0; i < count; i += 2)
		{
			boolean wideBar = 2 * runs[i] > narrowest + widest;
			boolean wideSpace = i + 1 < count && 2 * runs[i + 1] > narrowest + widest;
			if (!wideBar && !wideSpace)
				bits.append('1');
			else if (!wideBar)
			{
				bits.append(open ? "10" : "01");
				open = !open;
			}
			else if (open)
				return false;
			else
				bits.append(wideSpace ? "010" : "00");
		}
		if (open || bits.length() % 8 != 0)
			return false;
		values.clear();
		for (int i = 0; i < bits.length(); i += 8)
		{
			int value = 0, ones = 0;
			for (int bit = 7; bit >= 0; bit--)
			{
				value = 2 * value + bits.charAt(i + bit) - '0';
				ones += bits.charAt(i + bit) - '0';
			}
			if (ones % 2 != 0)
				return false;
			values.add(new Integer(value & 0x7F));
		}
		if (((Integer) values.get(0)).intValue() != '_' || ((Integer) values.get(values.size() - 1)).intValue() != 'z')
			return false;
		getOrCreateBarCode(values, values.size() - 2, -1, start, end);
		return true;
	}

	/**
	 * The text between start and check; null when the check character is wrong.
	 */
	String encodeChars(String data)
	{
		int sum = 0, check = data.length() - 2;
		for (int i = 1; i <= check; i++)
			sum += data.charAt(i);
		if (sum % 127 != 0)
			return null;
		StringBuffer text = new StringBuffer();
		boolean numeric = false;
		for (int i = 1; i < check; i++)
		{
			int value = data.charAt(i);
			if (value == DLE)
				numeric = !numeric;
			else if (!numeric)
				text.append((char) value);
			else if (value >= 27)
				text.append(value < 37 ? "0" : "").append(value - 27);
			else if (value >= 17)
				text.append(value - 17).append('X');
			else
				return null;
		}
		return new String(text);
	}
}
