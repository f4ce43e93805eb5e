package lorvitra.bars;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * PDF417: rows of codewords of 17 modules (8 elements) between a start pattern with the left row
 * indicator and the right row indicator with a stop pattern. A row's codewords are of its
 * cluster, 0, 3 or 6 for the row number modulo 3; the row indicators tell the row, the rows,
 * the columns and the error-correction level. prepare builds a Pdf417RowIndicator for each
 * start and stop edge from the indicators next to it; canJoin reads the rows between a start
 * and a stop edge (or from a start edge alone), corrects the codewords over GF(929) and decodes
 * the text, byte and numeric compaction modes.
 */
class Pdf417Reader extends OneDReader
{
	private static final int START = 0, STOP = 1;

	private static HashMap guards = new HashMap();

	/**
	 * The 17 modules of each codeword as bits, bar first, to cluster index * 1000 + value, from
	 * the symbol character tables of the PDF417 specification (pdf417-patterns.txt).
	 */
	private static HashMap codewords = new HashMap();

	private static final String MIXED = "0123456789&\r\t,:#-.$/+%*=^";
	private static final String PUNCTUATION = ";<>@[\\]_`~!\r\t,:\n-.$/\"|*()?{}'";

	static
	{
		guards.put(new Integer(81111113), new Integer(START));
		guards.put(new Integer(711311121), new Integer(STOP));
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(
				Pdf417Reader.class.getResourceAsStream("pdf417-patterns.txt"), "US-ASCII"));
			for (int cluster = 0; cluster < 3; cluster++)
			{
				String line = in.readLine();
				for (int value = 0; value < 929; value++)
					codewords.put(new Integer(0x10000 | Integer.parseInt(line.substring(4 * value, 4 * value + 4), 16)),
						new Integer(cluster * 1000 + value));
			}
			in.close();
		}
		catch (IOException e)
		{
			throw new IllegalStateException("pdf417-patterns.txt: " + e.getMessage());
		}
	}

	private int quietZone;
	private ArrayList text = new ArrayList();

	Pdf417Reader(ScanContext context, int quietZone)
	{
		super(guards, context);
		this.quietZone = quietZone;
	}

	int getSymbology() { return 10; }

	int getSymbolValue(int count) { return -1; }

	/**
	 * PDF417's own quiet zone is 2 modules: findGuards asks for more than a tenth of the 17 or 18
	 * module guard (1.7 or 1.8 modules) at the default, and less as quietZone grows.
	 */
	int decodeRun(int x, int y, int count, int[] runs, int direction, int threshold)
	{
		return findGuards(x, y, count, runs, direction, threshold, 8, 9, 5 * quietZone);
	}

	int guardValue(int[] runs, int start, int length, boolean isStart)
	{
		return isStart ? matchPattern(runs, start, 8, 17, START, START) : matchPattern(runs, start, 9, 18, STOP, STOP);
	}

	String encodeChars(String data)
	{
		return data;
	}

	/**
	 * The codeword whose eight runs start at from (backwards from from + 7 when reversed), as
	 * cluster index * 1000 + value, or -1.
	 */
	private static int codeword(int[] runs, int from, boolean reversed)
	{
		int[] elements = new int[8];
		for (int i = 0; i < 8; i++)
			elements[i] = runs[reversed ? from + 7 - i : from + i];
		int[] widths = new int[8];
		if (!OneDReader.roundToModules(elements, 0, 8, 17, widths, false))
			return -1;
		int bits = 0, length = 0;
		for (int i = 0; i < 8; i++)
			for (int k = 0; k < widths[i]; k++, length++)
				bits = bits << 1 | (i % 2 == 0 ? 1 : 0);
		Object value = length == 17 ? codewords.get(new Integer(bits)) : null;
		return value == null ? -1 : ((Integer) value).intValue();
	}

	/**
	 * Reads the row indicators beside each start and stop edge, one on each of its scans, and
	 * gives the edge a Pdf417RowIndicator: rows, columns and error-correction level by vote, the
	 * row number fitted along the edge and the line where the indicators begin.
	 */
	void prepare(BarReader reader, int[] t)
	{
		for (int list = 0; list < 2; list++)
			for (Iterator i = (list == 0 ? horizontalSegments : verticalSegments).iterator(); i.hasNext(); )
			{
				Edge edge = (Edge) i.next();
				boolean start = list == 0;
				int direction = edge.getDirection();
				int dx = direction == 90 ? 1 : direction == 270 ? -1 : 0, dy = direction == 180 ? 1 : direction == 360 ? -1 : 0;
				IntHistogram[] votes = { new IntHistogram(), new IntHistogram(), new IntHistogram() };
				double n = 0, sumA = 0, sumR = 0, sumAA = 0, sumAR = 0, width = 0;
				for (Iterator s = edge.getScans().iterator(); s.hasNext(); )
				{
					Rectangle r = (Rectangle) s.next();
					int length = r.width + r.height - 1;
					// the last pixel of a start window, or the pixel before a stop window, in scan order
					int x = start ? (dx < 0 ? r.x : r.x + r.width - 1) : (dx < 0 ? r.x + r.width : dx > 0 ? r.x - 1 : r.x);
					int y = start ? (dy < 0 ? r.y : r.y + r.height - 1) : (dy < 0 ? r.y + r.height : dy > 0 ? r.y - 1 : r.y);
					// along the row, at right angles to the edge
					int across = (start ? 1 : -1) * (dx + dy) * 2 * length, slant = (int) Math.round(-edge.getGradient() * across);
					int count = reader.traceLine(x, y, x + (dx != 0 ? across : slant), y + (dx != 0 ? slant : across), t,
						edge.getBwBound(), edge.getBwBound());
					if (t[0] != 0 || count < 10)
						continue;
					int value = codeword(t, start ? 2 : 1, !start);
					if (value < 0)
						continue;
					int cluster = value / 1000, row = 3 * (value % 1000 / 30) + cluster;
					// what the indicator tells: (rows - 1) / 3, level * 3 + (rows - 1) % 3 or columns - 1
					votes[(cluster + (start ? 0 : 2)) % 3].increment(value % 1000 % 30);
					double along = dx != 0 ? r.y : r.x;
					n++;
					sumA += along;
					sumR += row + 1;
					sumAA += along * along;
					sumAR += along * (row + 1);
					for (int k = start ? 2 : 1; k < (start ? 10 : 9); k++)
						width += t[k];
				}
				try
				{
					int rowGroups = votes[0].mostFrequent(), levelRows = votes[1].mostFrequent(), columns = votes[2].mostFrequent() + 1;
					double scale = (n * sumAR - sumA * sumR) / (n * sumAA - sumA * sumA);
					if (n < 2 || Double.isNaN(scale) || Double.isInfinite(scale))
						continue;
					int sign = dx + dy;
					double offset = start ? sign * edge.getAvgWidth() : -sign * edge.getAvgWidth() * 35 / 18.0;
					edge.setGroup(new Pdf417RowIndicator(context, edge, 3 * rowGroups + levelRows % 3 + 1, columns, levelRows / 3,
						edge.getGradient(), edge.getIntercept() + offset, (int) Math.round(width / n), scale, (sumR - scale * sumA) / n, reader));
				}
				catch (Exception e)
				{
					// an indicator of some kind was never read
				}
			}
	}

	/**
	 * Reads the rows on lines from the start edge to the stop edge (or as far as the columns
	 * reach, when the start edge is linked to itself), one line a pixel along the edge, each at
	 * right angles to the edges as the rows of a skewed symbol run, and decodes the symbol when
	 * its codewords can be corrected.
	 */
	boolean canJoin(int count, int[] t, Edge start, Edge end)
	{
		Pdf417RowIndicator indicator = start.getGroup() != null ? start.getGroup() : end.getGroup();
		if (indicator == null)
			return false;
		int rows = indicator.getRows(), columns = indicator.getColumns(), level = indicator.getErrorLevel();
		int direction = start.getDirection(), sign = direction == 90 || direction == 180 ? 1 : -1;
		boolean horizontal = direction == 90 || direction == 270;
		IntHistogram[] votes = new IntHistogram[rows * columns];
		for (int i = 0; i < votes.length; i++)
			votes[i] = new IntHistogram();
		double from = horizontal ? Math.min(start.getStartPoint().getY(), start.getEndPoint().getY()) : Math.min(start.getStartPoint().getX(), start.getEndPoint().getX());
		double to = horizontal ? Math.max(start.getStartPoint().getY(), start.getEndPoint().getY()) : Math.max(start.getStartPoint().getX(), start.getEndPoint().getX());
		// at a slant the first and last rows reach past the start edge by its guard's width times the slope
		double past = Math.abs(start.getGradient()) * start.getAvgWidth();
		for (int along = (int) (from - past); along <= (int) (to + past); along++)
		{
			int across1 = (int) Math.round(start.getGradient() * along + start.getIntercept()) - 2 * sign;
			int across2 = end != start ? (int) Math.round(end.getGradient() * along + end.getIntercept()) + 2 * sign
				: across1 + sign * (columns + 4) * start.getAvgWidth();
			int along2 = (int) Math.round(along - (start.getGradient() + end.getGradient()) / 2 * (across2 - across1));
			if (end != start)
				across2 = (int) Math.round(end.getGradient() * along2 + end.getIntercept()) + 2 * sign;
			int runs = horizontal ? reader(indicator).traceLine(across1, along, across2, along2, t, start.getBwBound(), end.getBwBound())
				: reader(indicator).traceLine(along, across1, along2, across2, t, start.getBwBound(), end.getBwBound());
			if (t[0] != 0 || runs < 2 + 8 * (columns + 2))
				continue;
			int left = codeword(t, 10, false), right = runs >= 2 + 8 * (columns + 3) ? codeword(t, 10 + 8 * (columns + 1), false) : -1;
			int row = left >= 0 ? 3 * (left % 1000 / 30) + left / 1000 : right >= 0 ? 3 * (right % 1000 / 30) + right / 1000 : -1;
			if (row < 0 || row >= rows)
				continue;
			for (int column = 0; column < columns; column++)
			{
				int value = codeword(t, 18 + 8 * column, false);
				if (value >= 0 && value / 1000 == row % 3)
					votes[row * columns + column].increment(value % 1000);
			}
		}
		int[] values = new int[rows * columns];
		for (int i = 0; i < values.length; i++)
			try
			{
				values[i] = votes[i].mostFrequent();
			}
			catch (Exception e)
			{
				values[i] = 0;
			}
		if (!correct(values, 2 << level) || values[0] < 1 || values[0] > values.length - (2 << level))
			return false;
		String decoded = decodeData(values, values[0]);
		if (decoded == null)
			return false;
		text.clear();
		for (int i = 0; i < decoded.length(); i++)
			text.add(new Integer(decoded.charAt(i)));
		getOrCreateBarCode(text, -1, -1, start, end);
		return true;
	}

	private static BarReader reader(Pdf417RowIndicator indicator)
	{
		return indicator.getReader();
	}

	/**
	 * Reed-Solomon correction over GF(929) with α = 3 and the generator's roots α¹ to α^k:
	 * syndromes, Berlekamp-Massey, the Chien search and Forney's values. The codewords are the
	 * coefficients from the highest power down.
	 */
	static boolean correct(int[] codewords, int k)
	{
		int n = codewords.length;
		int[] exp = new int[2 * 928], log = new int[929];
		for (int i = 0, v = 1; i < 928; i++, v = v * 3 % 929)
		{
			exp[i] = exp[i + 928] = v;
			log[v] = i;
		}
		int[] syndromes = new int[k];
		boolean clean = true;
		for (int j = 0; j < k; j++)
		{
			long sum = 0;
			for (int i = 0; i < n; i++)
				sum = (sum * exp[j + 1] + codewords[i]) % 929;
			syndromes[j] = (int) sum;
			clean &= sum == 0;
		}
		if (clean)
			return true;
		int[] lambda = new int[k + 1], previous = new int[k + 1];
		lambda[0] = previous[0] = 1;
		int errors = 0, shift = 1, lastDiscrepancy = 1;
		for (int r = 0; r < k; r++)
		{
			long d = syndromes[r];
			for (int i = 1; i <= errors; i++)
				d += (long) lambda[i] * syndromes[r - i];
			d %= 929;
			if (d == 0)
			{
				shift++;
				continue;
			}
			int factor = (int) (d * exp[928 - log[lastDiscrepancy]] % 929);
			int[] saved = lambda.clone();
			for (int i = 0; i + shift <= k; i++)
				lambda[i + shift] = (lambda[i + shift] + 929 - factor * previous[i] % 929) % 929;
			if (2 * errors <= r)
			{
				errors = r + 1 - errors;
				previous = saved;
				lastDiscrepancy = (int) d;
				shift = 1;
			}
			else
				shift++;
		}
		if (2 * errors > k)
			return false;
		// Ω = S Λ mod x^k, S(x) = Σ S_(j+1) x^j
		int[] omega = new int[k];
		for (int i = 0; i < k; i++)
			for (int j = 0; j <= i && j <= errors; j++)
				omega[i] = (int) ((omega[i] + (long) syndromes[i - j] * lambda[j]) % 929);
		int found = 0;
		for (int i = 0; i < n; i++)
		{
			// the inverse of X = α^(n - 1 - i)
			int inverse = exp[(928 - (n - 1 - i) % 928) % 928];
			long value = 0, derivative = 0, om = 0;
			for (int j = errors; j >= 0; j--)
				value = (value * inverse + lambda[j]) % 929;
			if (value != 0)
				continue;
			for (int j = errors; j >= 1; j--)
				derivative = (derivative * inverse + (long) j * lambda[j]) % 929;
			for (int j = k - 1; j >= 0; j--)
				om = (om * inverse + omega[j]) % 929;
			if (derivative == 0)
				return false;
			int magnitude = (int) (om * exp[928 - log[(int) derivative]] % 929);
			// received = sent + error, and the error is -Ω / Λ'
			codewords[i] = (codewords[i] + magnitude) % 929;
			found++;
		}
		if (found != errors)
			return false;
		for (int j = 0; j < k; j++)
		{
			long sum = 0;
			for (int i = 0; i < n; i++)
				sum = (sum * exp[j + 1] + codewords[i]) % 929;
			if (sum != 0)
				return false;
		}
		return true;
	}

	/**
	 * The text of data codewords 1 to count - 1: text compaction (the default) with its
	 * upper, lower, mixed and punctuation sub-modes, shifts and latches; byte compaction (901,
	 * 924) and the byte shift (913); numeric compaction (902). Null on a codeword it cannot read.
	 */
	private static String decodeData(int[] codewords, int count)
	{
		StringBuffer text = new StringBuffer();
		int mode = 900, subMode = 0, i = 1;
		while (i < count)
		{
			int value = codewords[i];
			if (value >= 900)
			{
				i++;
				if (value == 900 || value == 901 || value == 902 || value == 924)
				{
					mode = value;
					subMode = 0;
				}
				else if (value == 913 && i < count)
					text.append((char) codewords[i++]);
				else if (value == 927 || value == 925)
					i++;
				else if (value == 926)
					i += 2;
				else if (value == 928 || value == 922)
					break;
				continue;
			}
			int end = i;
			while (end < count && codewords[end] < 900)
				end++;
			if (mode == 900)
				subMode = decodeText(codewords, i, end, subMode, text);
			else if (mode == 902)
				for (int chunk = i; chunk < end; chunk += 15)
				{
					BigInteger number = BigInteger.ZERO;
					for (int k = chunk; k < Math.min(end, chunk + 15); k++)
						number = number.multiply(BigInteger.valueOf(900)).add(BigInteger.valueOf(codewords[k]));
					text.append(number.toString().substring(1));
				}
			else
			{
				// groups of five codewords are six bytes; with 901 the last one to five are one each
				int groups = mode == 924 ? (end - i) / 5 : (end - i - 1) / 5;
				for (int g = 0; g < groups; g++)
				{
					long number = 0;
					for (int k = 0; k < 5; k++)
						number = number * 900 + codewords[i + 5 * g + k];
					for (int k = 5; k >= 0; k--)
						text.append((char) (number >> (8 * k) & 0xFF));
				}
				for (int k = i + 5 * groups; k < end; k++)
					text.append((char) codewords[k]);
			}
			i = end;
		}
		return new String(text);
	}

	/**
	 * Text compaction values of codewords from up to end in subMode (0 upper, 1 lower, 2 mixed,
	 * 3 punctuation); returns the sub-mode it ends in.
	 */
	private static int decodeText(int[] codewords, int from, int end, int subMode, StringBuffer text)
	{
		int shift = -1;
		for (int i = from; i < end; i++)
			for (int half = 0; half < 2; half++)
			{
				int value = half == 0 ? codewords[i] / 30 : codewords[i] % 30;
				int mode = shift >= 0 ? shift : subMode;
				shift = -1;
				if (mode == 3)
				{
					if (value == 29)
						subMode = 0;
					else
						text.append(PUNCTUATION.charAt(value));
				}
				else if (value < 26 && mode < 2)
					text.append((char) ((mode == 0 ? 'A' : 'a') + value));
				else if (value < 25 && mode == 2)
					text.append(MIXED.charAt(value));
				else if (value == 26)
					text.append(' ');
				else if (value == 29)
					shift = 3;
				else if (mode == 1 && value == 27)
					shift = 0;
				else if (mode == 2 && value == 25)
					subMode = 3;
				else
					subMode = value == 27 ? 1 : mode == 2 ? 0 : 2;
			}
		return subMode;
	}
}
