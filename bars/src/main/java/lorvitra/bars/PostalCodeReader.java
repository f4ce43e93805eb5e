package lorvitra.bars;

import java.util.ArrayList;

/**
 * Postnet (21), Planet (20) and RM4SCC (22): bars of one width at one pitch that differ in
 * height. Lines through the band that every bar crosses give the first and the last bar as
 * edges; canJoin then follows the line between them and measures each bar up and down from it.
 * Postnet and Planet have a full frame bar at each end, five bars a digit (two full for
 * Postnet, two half for Planet) and a check digit that makes the sum a multiple of ten. RM4SCC
 * has a start and a stop bar and four bars a character: two with an ascender give its row,
 * two with a descender its column, and a check character of the row and column sums modulo 6.
 */
class PostalCodeReader extends BarCodeCollector
{
	/**
	 * Full (1) and half (0) bars of the Postnet digits 0..9; Planet swaps them.
	 */
	private static final String[] DIGITS = { "11000", "00011", "00101", "00110", "01001", "01010", "01100",
		"10001", "10010", "10100" };

	/**
	 * The two of four bars that carry an ascender (row) or a descender (column), for 1..6.
	 */
	private static final String[] PAIRS = { "0011", "0101", "0110", "1001", "1010", "1100" };

	private static final String RM4SCC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private int symbology;
	private int quietZone;
	private BarReader reader;
	private ArrayList values = new ArrayList();

	PostalCodeReader(ScanContext context, int symbology, int quietZone, BarReader reader)
	{
		super(context);
		this.symbology = symbology;
		this.quietZone = quietZone;
		this.reader = reader;
	}

	int getSymbology() { return symbology; }

	int getSymbolValue(int count) { return -1; }

	double getHorizontalScale() { return 0; }

	double getVerticalScale() { return 0; }

	boolean allowsGaps() { return false; }

	/**
	 * Records three bars of about one width at one pitch after a quiet zone as a start, and before one
	 * as a stop (both, when both sides pass, as every group does under noQuietZone). The quiet zone is
	 * at least the pitch times 2.5 / quietZone: USPS asks for 2.75 pitches, less a tenth for print
	 * and scan.
	 */
	int decodeRun(int x, int y, int count, int[] runs, int direction, int threshold)
	{
		int smallest = Integer.MAX_VALUE;
		for (int i = runs[0] == 0 ? 3 : 1; i + 5 < count; i += 2)
		{
			int first = runs[i] + runs[i + 1], second = runs[i + 2] + runs[i + 3];
			int thinnest = Math.min(runs[i], Math.min(runs[i + 2], runs[i + 4]));
			int thickest = Math.max(runs[i], Math.max(runs[i + 2], runs[i + 4]));
			int width = first + second + runs[i + 4];
			if (2 * Math.max(first, second) > 3 * Math.min(first, second) || thickest > 2 * thinnest)
				continue;
			boolean start = 4 * runs[i - 1] * quietZone >= 5 * (first + second);
			boolean stop = 4 * runs[i + 5] * quietZone >= 5 * (first + second);
			if (start)
				findSegment(x, y, runs, i, 5, direction, 0, true, threshold);
			if (stop)
				findSegment(x, y, runs, i, 5, direction, 0, false, threshold);
			if (start || stop)
				smallest = Math.min(smallest, width);
		}
		return smallest;
	}

	/**
	 * Reads the bars on a line between the two edges, across the middle of the range both cover.
	 */
	boolean canJoin(int count, int[] runs, Edge start, Edge end)
	{
		int direction = start.getDirection();
		int dx = direction == 90 ? 1 : direction == 270 ? -1 : 0, dy = direction == 180 ? 1 : direction == 360 ? -1 : 0;
		// the middle of the range across the scan that both edges cover
		boolean rows = dx != 0;
		ElementLink a = start.getLine(), b = end.getLine();
		double lo = Math.max(Math.min(rows ? a.getY1() : a.getX1(), rows ? a.getY2() : a.getX2()),
			Math.min(rows ? b.getY1() : b.getX1(), rows ? b.getY2() : b.getX2()));
		double hi = Math.min(Math.max(rows ? a.getY1() : a.getX1(), rows ? a.getY2() : a.getX2()),
			Math.max(rows ? b.getY1() : b.getX1(), rows ? b.getY2() : b.getX2()));
		if (lo > hi)
			return false;
		int across = (int) Math.round((lo + hi) / 2);
		int from = (int) Math.round(start.getGradient() * across + start.getIntercept()) - 2 * (dx + dy);
		int to = (int) Math.round(end.getGradient() * across + end.getIntercept()) + 2 * (dx + dy);
		int x1 = rows ? from : across, y1 = rows ? across : from, x2 = rows ? to : across, y2 = rows ? across : to;
		int threshold = start.getBwBound();
		int[] t = new int[Math.abs(x2 - x1) + Math.abs(y2 - y1) + 3];
		int n = reader.traceLine(x1, y1, x2, y2, t, threshold, threshold);
		if (t[0] != 0)
			return false;
		// how far each bar reaches up and down from the line, measured at its middle
		ArrayList up = new ArrayList(), down = new ArrayList();
		int along = 0, total = 0;
		for (int i = 0; i < n; i++)
			total += t[i];
		for (int i = 0; i < n; along += t[i++])
		{
			if (i % 2 == 1 || t[i] == 0)
				continue;
			int x = x1 + (x2 - x1) * (along + t[i] / 2) / total, y = y1 + (y2 - y1) * (along + t[i] / 2) / total;
			up.add(new Integer(reach(x, y, dy, -dx, threshold)));
			down.add(new Integer(reach(x, y, -dy, dx, threshold)));
		}
		String tall = heights(up), deep = heights(down);
		values.clear();
		if (symbology == 22)
		{
			int bars = tall.length() - 2;
			if (bars < 8 || bars % 4 != 0 || tall.charAt(0) != '1' || tall.charAt(bars + 1) != '1' || deep.charAt(bars + 1) != '1')
				return false;
			for (int i = 1; i < bars; i += 4)
			{
				int row = indexOf(PAIRS, tall.substring(i, i + 4)), column = indexOf(PAIRS, deep.substring(i, i + 4));
				if (row < 0 || column < 0)
					return false;
				values.add(new Integer(6 * row + column));
			}
		}
		else
		{
			int bars = tall.length() - 2;
			if (bars < 10 || bars % 5 != 0 || tall.charAt(0) != '1' || tall.charAt(bars + 1) != '1')
				return false;
			for (int i = 1; i < bars; i += 5)
			{
				String digit = tall.substring(i, i + 5);
				int value = indexOf(DIGITS, symbology == 21 ? digit : digit.replace('0', '2').replace('1', '0').replace('2', '1'));
				if (value < 0)
					return false;
				values.add(new Integer(value));
			}
		}
		// the longest reading wins over the shorter ones inside it that a check digit lets pass
		getOrCreateBarCode(values, values.size() - 1, -1, start, end).setScore(values.size());
		return true;
	}

	private static int indexOf(String[] patterns, String pattern)
	{
		for (int i = 0; i < patterns.length; i++)
			if (patterns[i].equals(pattern))
				return i;
		return -1;
	}

	/**
	 * Steps from (x, y) by (dx, dy) while the pixels are dark; the number of dark steps.
	 */
	private int reach(int x, int y, int dx, int dy, int threshold)
	{
		int steps = 0;
		while (reader.getIntensity(x + (steps + 1) * dx, y + (steps + 1) * dy) < threshold)
			steps++;
		return steps;
	}

	/**
	 * '1' for each reach nearer the longest than the shortest, else '0'.
	 */
	private static String heights(ArrayList reaches)
	{
		int shortest = Integer.MAX_VALUE, longest = 0;
		for (int i = 0; i < reaches.size(); i++)
		{
			shortest = Math.min(shortest, ((Integer) reaches.get(i)).intValue());
			longest = Math.max(longest, ((Integer) reaches.get(i)).intValue());
		}
		StringBuffer marks = new StringBuffer();
		for (int i = 0; i < reaches.size(); i++)
			marks.append(2 * ((Integer) reaches.get(i)).intValue() > shortest + longest ? '1' : '0');
		return marks.toString();
	}

	/**
	 * The text without the check character; null when the check does not fit.
	 */
	String encodeChars(String data)
	{
		int last = data.length() - 1, sum = 0, rows = 0, columns = 0;
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < last; i++)
		{
			int value = data.charAt(i);
			sum += value;
			rows += value / 6 + 1;
			columns += value % 6 + 1;
			text.append(symbology == 22 ? RM4SCC.charAt(value) : (char) ('0' + value));
		}
		int check = data.charAt(last);
		if (symbology == 22 ? check != 6 * ((rows + 5) % 6) + (columns + 5) % 6 : (sum + check) % 10 != 0)
			return null;
		return new String(text);
	}
}
