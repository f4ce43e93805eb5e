/*
 * Decodes digit pairs from bar and space run widths, each digit a five-element pattern with
 * exactly two wide elements. decodeRun slides a window along one scan line to find start or stop
 * segments and hands them to findSegment. canJoin decodes a complete joined run sequence (start
 * pair, middle pairs, stop pair) into a digit list and registers a code. encodeChars validates the
 * check digit, turns digit values into characters and sets the length reported by getSymbology.
 * Scratch arrays and the digit list are instance state, so one instance handles one decode at a
 * time.
 */
package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

class EanUpcReader extends BarCodeCollector
{
	private static final boolean DEBUG = false;

	/**
	 * Index i is the pattern for digit i; a 1 marks a wide element.
	 */
	private static final String[] ENCODINGS =
	{
		"00110", "10001", "01001", "11000", "00101",
		"10100", "01100", "00011", "10010", "01010",
	};

	private static HashMap ENCODING_INDEX = new HashMap();

	static
	{
		for (int i = 0; i < ENCODINGS.length; i++)
			ENCODING_INDEX.put(ENCODINGS[i], new Integer(i));
	}

	/**
	 * Digits collected by canJoin; cleared only when a new start pair decodes.
	 */
	private ArrayList digits = new ArrayList();
	private boolean checksumEnabled;
	private int narrowFactor;
	private boolean allowEan8;
	private boolean allowEan13;
	private int symbolLength = 8;

	/**
	 * Scratch buffers reused by every decodeDigit call.
	 */
	private char[] digitBits = new char[14];
	private char[] leftParity = new char[5];
	private char[] rightParity = new char[5];
	private int[] barWidths = new int[14];

	EanUpcReader(ScanContext context,
		boolean checksumEnabled, boolean allowEan8, boolean allowEan13,
		int narrowFactor)
	{
		super(context);
		this.checksumEnabled = checksumEnabled;
		this.allowEan8 = allowEan8;
		this.allowEan13 = allowEan13;
		this.narrowFactor = narrowFactor;
	}

	int getSymbology()
	{
		return symbolLength;
	}

	int getSymbolValue(int count)
	{
		// Only counts ending in 7 from 17 upward give a value, e.g. 37 gives (37 - 27) / 5 = 2,
		// and 17 gives -2.
		if (count >= 17 && count % 10 == 7)
			return (count - 27) / 5;

		return -1;
	}

	boolean allowsGaps()
	{
		return checksumEnabled;
	}

	double getHorizontalScale()
	{
		return 0.0;
	}

	double getVerticalScale()
	{
		return 0.0;
	}

	final int decodeRun(int x, int y, int count,
		int[] runs, int direction, int threshold)
	{
		//
		//	Slides a window of 14 runs (start pattern plus a digit pair)
		//	or 13 runs (a digit pair plus the stop pattern) along the
		//	runs, two runs at a time, keeping the window's total width.
		//
		int barCount = runs[0] == 0 ? 3 : 1;
		// Total width of the 14 runs from barCount, kept up to date as the window slides.
		int segLength = runs[barCount];
		for (int dc = 1; dc < 14; dc++)
			segLength += runs[barCount + dc];

		int minlen = Integer.MAX_VALUE;
		int dm = 2 * narrowFactor;

		while (barCount + 13 < count)
		{
			// Width of the first 13 runs, the window size for a stop segment.
			int stopLength = segLength - runs[barCount + 13];
			int symbol;

			// A start needs a following run narrower than half the window. It also needs the
			// previous run to be wider than the window divided by twice narrowFactor, unless the
			// window starts at run 1.
			if (barCount + 14 < count &&
				(barCount == 1 || runs[barCount-1] > segLength / dm) &&
				runs[barCount+14] < segLength / 2)
			{
				if ((symbol = decodeDigit(runs, barCount, 14,
					18, segLength, 0x100, 0x1ff)) != -1)
				{
					// High nibble is the digit decoded next to the start pattern.
					int prevdigit = (symbol - 0x100) / 16;

					if (prevdigit < 10)
					{
						findSegment(x, y, runs, barCount, 14,
							direction, prevdigit, true, threshold);

						if (segLength < minlen)
							minlen = segLength;
					}
				}
			}
			else if (runs[barCount-1] < stopLength / 2 &&
				(barCount + 13 == count - 1 ||
				 runs[barCount+13] > stopLength / dm))
			{
				if ((symbol = decodeDigit(runs, barCount, 13,
					18, stopLength, 0x200, 0x2ff)) != -1)
				{
					// Low nibble is the digit decoded next to the stop pattern.
					int prevdigit = (symbol - 0x200) % 16;

					if (prevdigit < 10)
					{
						findSegment(x, y, runs, barCount, 13,
							direction, prevdigit, false, threshold);

						if (stopLength < minlen)
							minlen = stopLength;
					}
				}
			}

			// Slides two runs: drops the first bar and space, adds the next two.
			segLength -= runs[barCount] + runs[barCount + 1];
			barCount += 2;
			segLength += runs[barCount + 12] + runs[barCount + 13];
		}

		// Shortest accepted segment width, or Integer.MAX_VALUE when none matched.
		return minlen;
	}

	/**
	 * Decodes 14 runs for start and first pair, then 10-run pairs, then the final 13 runs exactly
	 * when they end the sequence. E.g. 27 runs give start plus stop, four digits. Tied digits
	 * become 0xffff. The check digit is the last one when checksums are on. Any undecodable step
	 * returns false.
	 */
	boolean canJoin(int runCount, int[] runs, Edge e1, Edge e2)
	{
		if (runs == null)
		    return false;
		int symbol;
		int high, low;
		int barCount = 0;

		while (true)
		{
			if (barCount == 0)
			{
				//	Start pattern and the first digit pair.
				symbol = decodeDigit(runs, barCount, 14,
					18, -1, 0x100, 0x1ff);
				barCount += 14;

				if (symbol >= 0x100 && symbol < 0x200)
				{
					digits.clear();

					high = (symbol - 0x100) / 16;
					low = (symbol - 0x100) % 16;

					if (high == 10)
						high = 0xffff;

					if (low == 10)
						low = 0xffff;

					digits.add(new Integer(high));
					digits.add(new Integer(low));
					continue;
				}
			}
			else if (barCount + 12 == runCount - 1)
			{
				//	Last digit pair and the stop pattern.
				symbol = decodeDigit(runs, barCount, 13,
					18, -1, 0x200, 0x2ff);

				if (symbol >= 0x200 && symbol < 0x300)
				{
					high = (symbol - 0x200) / 16;
					low = (symbol - 0x200) % 16;

					if (high == 10)
						high = 0xffff;

					if (low == 10)
						low = 0xffff;

					digits.add(new Integer(high));
					digits.add(new Integer(low));

					// -1 tells getOrCreateBarCode there is no check digit.
					int cdindex = checksumEnabled ? digits.size() - 1 : -1;

					getOrCreateBarCode(digits, cdindex, -1, e1, e2);

					return true;
				}
			}
			else if (barCount + 12 <= runCount - 1)
			{
				//	A digit pair.
				symbol = decodeDigit(runs, barCount, 10,
					14, -1, 0x000, 0x0ff);
				barCount += 10;

				if (symbol >= 0 && symbol < 0x100)
				{
					high = symbol / 16;
					low = symbol % 16;

					if (high == 10)
						high = 0xffff;

					if (low == 10)
						low = 0xffff;

					digits.add(new Integer(high));
					digits.add(new Integer(low));
					continue;
				}
			}

			return false;
		}
	}

	/**
	 * Weights the characters 3 and 1 alternately from the right, excluding the last, and adds the
	 * last; the total must be a multiple of 10. E.g. values 1, 2, 3 give 2 * 3 + 1 + 3 = 10. The
	 * string must be nonempty.
	 */
	private boolean hasValidCheckDigit(String string)
	{
		int oddsum = 0, evensum = 0;
		char last = string.charAt(string.length() - 1);

		for (int i = string.length() - 2; i >= 0; i -= 2)
			oddsum += string.charAt(i);
		for (int i = string.length() - 3; i >= 0; i -= 2)
			evensum += string.charAt(i);
		return (oddsum * 3 + evensum + last) % 10 == 0;
	}

	//	Marks the widest elements at even and odd positions as wide and
	//	looks up both digits; returns left * 16 + right, plus 0x100 for a
	//	start pattern or 0x200 for a stop pattern, or -1 if undecodable.
	//	A digit is 10 when its widest elements cannot be told apart.
	private final int decodeDigit(int[] runs, int barCount, int codeLen,
		int narrowThreshold, int segLength, int lowest, int highest)
	{
		// -1 asks for the width to be summed over the window.
		if (segLength == -1)
		{
			segLength = 0;
			for (int dc = 0; dc < codeLen; dc++)
				segLength += runs[barCount + dc];
		}

		// E.g. a width of 180 with narrowThreshold 18 gives 15, so any element below 5 or above 60
		// rejects the window.
		int narrowWidth = (segLength * 3 / (2 * narrowThreshold));

		for (int dc = 0; dc < codeLen; dc++)
		{
			if (runs[barCount + dc] < narrowWidth / 3)
				return -1;

			if (runs[barCount + dc] > narrowWidth * 4)
				return -1;
		}

		for (int dc = 0; dc < codeLen; dc++)
		{
			barWidths[dc] = runs[barCount + dc];
			digitBits[dc] = '0';
		}

		// A stop window has a third wide element at an even position, the stop's own wide bar.
		int passes = codeLen == 13 ? 3 : 2;
		int maxi = 0;
		int maxWidth = 0;

		for (int pass = 0; pass < passes; pass++)
		{
			maxi = 0;
			maxWidth = 0;

			for (int dc = 0; dc < codeLen; dc += 2)
			{
				if (barWidths[dc] > maxWidth)
				{
					maxWidth = barWidths[dc];
					maxi = dc;
				}
			}

			// Marking with -1 keeps a marked element from winning again.
			barWidths[maxi] = -1;
			digitBits[maxi] = '1';
		}

		int leftTie = 0;
		int dc;
		for (dc = 0; dc < codeLen; dc += 2)
		{
			// A remaining element equal to the last marked width means the wide pair is ambiguous,
			// so the left digit becomes 10.
			if (barWidths[dc] == maxWidth)
				leftTie = 1;
		}

		for (int pass = 0; pass < 2; pass++)
		{
			maxi = 0;
			maxWidth = 0;

			for (dc = 1; dc < codeLen; dc += 2)
			{
				if (barWidths[dc] > maxWidth)
				{
					maxWidth = barWidths[dc];
					maxi = dc;
				}
			}

			barWidths[maxi] = -1;
			digitBits[maxi] = '1';
		}

		int rightTie = 0;
		for (dc = 1; dc < codeLen; dc += 2)
		{
			if (barWidths[dc] == maxWidth)
				rightTie = 1;
		}

		if (codeLen == 14)
		{
			// The four start elements must all be narrow; the digit bits then move down by four.
			for (dc = 0; dc < 4; dc++)
			{
				if (digitBits[dc] != '0')
					return -1;
			}

			for (dc = 4; dc < 14; dc++)
				digitBits[dc - 4] = digitBits[dc];
		}
		else if (codeLen == 13 && (digitBits[10] != '1' || digitBits[11] != '0'
			|| digitBits[12] != '0'))
		{
			return -1;
		}

		int left, right;

		// Even positions form the left digit and odd positions the right; e.g. 00110 and 10001
		// give 0 * 16 + 1 = 1.
		for (dc = 0; dc < 10; dc += 2)
		{
			leftParity[dc / 2] = digitBits[dc];
			rightParity[dc / 2] = digitBits[dc + 1];
		}

		String s1 = new String(leftParity);
		String s2 = new String(rightParity);
		Object b;

		if (leftTie != 0)
			left = 10;
		else if ((b = ENCODING_INDEX.get(s1)) == null)
			return -1;
		else
			left = (Integer) b;

		if (rightTie != 0)
			right = 10;
		else if ((b = ENCODING_INDEX.get(s2)) == null)
			return -1;
		else
			right = (Integer) b;

		int digit = left * 16 + right;

		if (codeLen == 14)
			digit += 0x100;
		else if (codeLen == 13)
			digit += 0x200;

		return digit;
	}

	String encodeChars(String chars)
	{
		// Characters hold digit values, not digit characters; '0' is added to each below.
		if ((allowEan13 || checksumEnabled) && !hasValidCheckDigit(chars))
			return null;

		StringBuffer newChars = new StringBuffer();

		for (int i = 0; i < chars.length(); i++)
			newChars.append((char) ('0' + chars.charAt(i)));

		// Fourteen characters select 23 when EAN-13 is allowed, otherwise 8 when EAN-8 is allowed;
		// with only EAN-13 allowed, other lengths are rejected. With neither allowed, symbolLength
		// keeps its value.
		if (allowEan8 && allowEan13)
			if (chars.length() == 14)
				symbolLength = 23;
			else
				symbolLength = 8;
		else if (allowEan8)
			symbolLength = 8;
		else if (allowEan13)
			if (chars.length() == 14)
				symbolLength = 23;
			else
				return null;

		return new String(newChars);
	}
}
