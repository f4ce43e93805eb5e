package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collector for segmented DataBar bar codes.
 */
class DataBarDecoder extends BarCodeCollector
{
    private static final boolean debugEnabled = false;

    /**
     * Each segment spans nine pattern elements followed by one gap element. That is why canJoin
     * steps by 10 and reads the gap at offset 9.
     */
    private static final int SEGMENT_ELEMENTS = 10;

    /**
     * Index of the last PATTERNS entry. A symbol must start and end with a segment that matches
     * it.
     */
    private static final int SPACE_VALUE = 32;

    /**
     * One nine-digit entry per pattern, one digit per element: 1 is narrow, 2 is wide, and every
     * entry has exactly three 2s. matchPattern returns the array index of the matching entry.
     */
    private static final int[] PATTERNS = {
        111221211,
        211211112,
        112211112,
        212211111,
        111221112,
        211221111,
        112221111,
        111211212,
        211211211,
        112211211,
        112112112,
        212112111,
        111122112,
        112122111,
        111112212,
        211112211,
        111122211,
        211111122,
        112111122,
        212111121,
        111121122,
        112121121,
        111111222,
        211111221,
        112111221,
        111121221,
        221111112,
        122111112,
        222111111,
        121121112,
        221121111,
        122121111,
        121121211
    };

    private int scale;
    /**
     * Both scratch arrays are overwritten by every matchPattern call, so their contents mean
     * nothing between calls.
     */
    private int[] elementWidths = new int[9]; // scratch area
    private int[] widestIndexes = new int[4]; // scratch area

    /**
     * @param scale
     *          Scale of data bar to look for; used to derive the width threshold
     *          of the gaps around a segment.
     *
     */
    DataBarDecoder(ScanContext context, int scale)
    {
	super(context);
        elements = new ArrayList();
        this.scale = scale;
    }

    /**
     * Slides a nine-element window over the run and returns the narrowest window width that
     * matched the space pattern, or Integer.MAX_VALUE if none did. On its last step the window
     * update reads index totalElements + 1, so the array must hold at least totalElements + 2
     * entries.
     */
    final int decodeRun(int xOrigin, int yOrigin, int totalElements, int[] elementWidths,
        int direction, int threshold)
    {
	int patternElements = 9;
        int startIndex = elementWidths[0] == 0 ? 3 : 1;
        int totalWidth = elementWidths[startIndex];

        for (int i = 1; i < patternElements; i++)
            totalWidth += elementWidths[startIndex + i];

        int barWidth = Integer.MAX_VALUE;
        // Gap threshold example: with scale 2 and a window 160 wide, a wide gap must exceed 160 /
        // 8 = 20 and a narrow one must be under 160 / 2 = 80.
        int minWidth = 4 * scale;
        int i = startIndex;


        while (i + patternElements <= totalElements)
        {
            // Check for a space pattern with a wide gap before it and a narrow
            // one after it, else for one with a wide gap after it.

            if ((i == 1 || elementWidths[i - 1] > totalWidth / minWidth)
                && elementWidths[i + patternElements] < (totalWidth / 2))
            {
                int rawValue = matchPattern(elementWidths, i, 9, 12);
                if (rawValue == SPACE_VALUE)
                {
                    // true is passed when the wide gap precedes the window, false when it follows
                    // it.
                    findSegment(xOrigin, yOrigin, elementWidths, i, 9, direction,
                        rawValue, true, threshold);

                    if (totalWidth < barWidth)
                        barWidth = totalWidth;
                }
            }
            else if ((elementWidths[i - 1] < (totalWidth / 2)) && (i + patternElements == totalElements - 1 || elementWidths[i + patternElements] > totalWidth / minWidth))

            {
                // Reached only when the gap before failed the first test. A window ending one
                // element before the run end counts as having a wide gap after it.
                int rawValue = matchPattern(elementWidths, i, 9, 12);
                if (rawValue == SPACE_VALUE)
                {
                    findSegment(xOrigin, yOrigin, elementWidths, i, 9, direction,
                        rawValue, false, threshold);

                    if (totalWidth < barWidth)
                        barWidth = totalWidth;
                }
            }

            // Advancing by two keeps the window starting on the same element colour: window 1..9
            // becomes 3..11, dropping two widths and adding two.
            totalWidth -= elementWidths[i] + elementWidths[i + 1];
            i += 2;
            totalWidth += elementWidths[i + 7] + elementWidths[i + 8];
        }

        return barWidth;
    }

    int getSymbology()
    {
	return 16;
    }

    int getSymbolValue(int count)
    {
	// Only 79 gives a segment count: 8 segments of 10 elements, less the gap after the last one,
	// is 79 elements.
	return count == 79 ? 8 : -1;
    }

    boolean allowsGaps()
    {
	return true;
    }

    double getHorizontalScale()
    {
	return 8.0;
    }

    double getVerticalScale()
    {
	return 8.0;
    }

    private static HashMap PATTERN_INDEX = null;

    static
    {
	// Maps each nine-digit pattern to its index, built once when the class loads.
	PATTERN_INDEX = new HashMap();
	for (int i = 0; i < PATTERNS.length; i++)
	    PATTERN_INDEX.put(new Integer(PATTERNS[i]), new Integer(i));
    }

    private ArrayList elements;

    boolean canJoin(int lastElement, int[] elementWidths, Edge insideStartEdge,
	Edge insideStopEdge)
    {
	if (elementWidths == null)
	    return false;
	int segmentCount = getSymbolValue(lastElement);

	// Look for segments of 10 elements each

	int i = 0;
	int base = 0;
	int elementIndex = 0;
	int rawValue = 0;
	int totalWidth = 0;

	while (i < lastElement)
	{
	    totalWidth += elementWidths[i++];
	}

	// The average includes the gaps. For example, 8 segments totalling 800 give 100, so each
	// nine-element segment must measure 80..120 and each gap at most 25.
	int avgWidth = totalWidth / segmentCount;
	i = 0;

	while (i < segmentCount)
	{
	    totalWidth = 0;
	    for (int j = 0; j < 9; j++)
	    {
		totalWidth += elementWidths[SEGMENT_ELEMENTS * i + j];
	    }

	    // If the segment is more than 20% different from the average
	    // segment width, punt:

	    if (Math.abs(totalWidth - avgWidth) > (avgWidth / 5))
		return false;

	    // If the "space" between segments is more than 25% of the average
	    // segment width, punt:

	    if ((i < segmentCount - 1) && (elementWidths[SEGMENT_ELEMENTS * i + 9] > (avgWidth / 4)))
		return false;

	    i++;
	}

	// base 0 handles the first segment and every later segment takes the default branch. Each pass
	// either breaks to read the next segment or returns, so the loop ends only by return.
	while (true)
	{
	    switch (base)
	    {
		case 0:
		    rawValue = matchPattern(elementWidths, elementIndex, 9, 12);
		    elementIndex += SEGMENT_ELEMENTS;
		    base++;

		    if (rawValue == SPACE_VALUE)
		    {
			// elements is a field reused across calls, so values left by an earlier rejected
			// attempt must be dropped here.
			elements.clear();
			elements.add(new Integer(rawValue));
			break;
		    }
		    else
			return false;

		default:
		    // If more than 9 elements are left, this segment
		    // is not the last segment in the symbol.

		    if (lastElement - elementIndex > 9)
		    {
			// Because matchPattern yields 0..32, -1 or 65535, this test rejects a space or -1 but
			// accepts 65535.
			rawValue = matchPattern(elementWidths, elementIndex, 9, 12);

			// This segment can't be a space, so if it is, bomb out.

			if ((rawValue == SPACE_VALUE) || ((rawValue < 0) || (rawValue > 43))
			    && (rawValue != 65535))
			    return false;
			else
			{
			    elementIndex += SEGMENT_ELEMENTS;
			    base++;
			    elements.add(new Integer(rawValue));
			    break;
			}
		    }
		    else
		    {
			// This is the last segment in the symbol. It must match
			// space and end exactly at the last element.

			rawValue = matchPattern(elementWidths, elementIndex, 9, 12);
			if (rawValue == SPACE_VALUE)
			{
			    elements.add(new Integer(rawValue));
			    if (elementIndex == lastElement - 9)
			    {
				getOrCreateBarCode(elements, -1, -1, insideStartEdge,
				    insideStopEdge);
				return true;
			    }
			    else
				return false;
			}
			else
			    return false;
		    }
	    }
	}
    }
    /**
     * Needs at least nine digit characters. Digits 1, 3, 5 and 7 are doubled and their digits
     * summed, then digits 0, 2, 4 and 6 are added. The sum mod 10 must equal digit 8: "123456788"
     * gives 22 + 16 = 38, hence 8.
     */
    private boolean checkDigitValid(String s)
    {
        int i = 2 * (s.charAt(1) - '0');
        int j = 2 * (s.charAt(3) - '0');
        int k = 2 * (s.charAt(5) - '0');
        int l = 2 * (s.charAt(7) - '0');
        return (i / 10 + j / 10 + k / 10 + l / 10 + i % 10 + j % 10 + k % 10 + l % 10 + (s.charAt(0) - '0' + (s.charAt(2) - '0') + (s.charAt(4) - '0') + (s.charAt(6) - '0'))) % 10 == s.charAt(8) - '0';

    }

    /**
     * Matches nine element widths against the pattern table. The four widest
     * elements are found; the three widest are treated as wide elements and
     * the rest as narrow ones, and the resulting pattern is looked up.
     * <p>
     * Returns -1 if the widest element is more than twice as wide as the third
     * widest, and 65535 if the pattern is ambiguous or not in the table.
     */
    private final int matchPattern(int[] eltWidths, int elementIndex,
			int available, int variableMarker)
    {
	int totalWidth = 0;

	for (int i = 0; i < 9; i++)
	{
	    // Widths are copied because the search below overwrites the widest ones with -1.
	    elementWidths[i] = eltWidths[elementIndex + i];
	    totalWidth += eltWidths[elementIndex + i];
	}

	for (int i = 0; i < 4; i++)
	{
	    int maxIndex = 0;

	    for (int j = 1; j < 9; j++)
	    {
		if (elementWidths[j] > elementWidths[maxIndex])
		    maxIndex = j;
	    }

	    widestIndexes[i] = maxIndex;
	    // Marking the pick with -1 lets the next pass find the next widest. The strict > means
	    // equal widths go to the lower index first.
	    elementWidths[maxIndex] = -1;
	}

	// Only the four picked entries were overwritten, so restoring them recovers the full copy.
	for (int i = 0; i < 4; i++)
	    elementWidths[widestIndexes[i]] = eltWidths[elementIndex + widestIndexes[i]];

	// The widest of the widest must not be more than twice as wide as
	// the third widest. Reject it if it fails the test.

	if (elementWidths[widestIndexes[0]] > 2 * elementWidths[widestIndexes[2]])
	    return -1;

	// If the third and fourth widest elements are equal, pick one of them
	// by the parity of the element positions, or reject the pattern.

	if (elementWidths[widestIndexes[3]] == elementWidths[widestIndexes[2]])
	{
	    // Tie on the third wide element. If the two widest differ in parity, the even-indexed
	    // candidate is taken. If they share a parity, the odd-indexed one is taken. A tie whose
	    // two candidates share a parity returns 65535.
	    if ((widestIndexes[0] % 2 == 1 && widestIndexes[1] % 2 == 0) ||
			(widestIndexes[0] % 2 == 0 && widestIndexes[1] % 2 == 1))
	    {
		if (widestIndexes[2] % 2 == 1 && widestIndexes[3] % 2 == 0)
		  widestIndexes[2] = widestIndexes[3];
		else
		{
		    if (widestIndexes[2] % 2 == 0 && widestIndexes[3] % 2 == 1)
			widestIndexes[2] = widestIndexes[2];
		    else
			return 65535;
		}
	    }
	    else
	    {
		if (widestIndexes[0] % 2 == 1 && widestIndexes[1] % 2 == 1)
		{
		    if (widestIndexes[2] % 2 == 1 && widestIndexes[3] % 2 == 0)
			widestIndexes[2] = widestIndexes[2];
		    else
		    {
			if (widestIndexes[2] % 2 == 0 && widestIndexes[3] % 2 == 1)
			    widestIndexes[2] = widestIndexes[3];
			else
			    return 65535;
		    }
		}
		else
		{
		    if (widestIndexes[0] % 2 == 0 && widestIndexes[1] % 2 == 0)
		    {
			if (widestIndexes[2] % 2 == 1 && widestIndexes[3] % 2 == 0)
			{
			    widestIndexes[2] = widestIndexes[2];
			}
			else
			{
			    if (widestIndexes[2] % 2 == 0 && widestIndexes[3] % 2 == 1)
				widestIndexes[2] = widestIndexes[3];
			    else
				return 65535;
			}
		    }
		    else
			return 65535;
		}
	    }
	}

	// Mark the three widest elements as wide and the rest as narrow,
	// then look up the resulting pattern.

	for (int i = 0; i < 9; i++)
	    elementWidths[i] = 1;

	for (int i = 0; i < 3; i++)
	    elementWidths[widestIndexes[i]] = 2;

        // First element is the most significant digit. Wide elements at 0, 4 and 7 give 211121121.
        int pattern = 0;
        for(int j = 0; j < 9; j++)
        {
            pattern *= 10;
            pattern += elementWidths[j];
        }

        Object index = PATTERN_INDEX.get(new Integer(pattern));
        if(index == null)
            return 65535;
        else
            return ((Integer)index).intValue();

    }

    /**
     * Converts the decoded characters to a 9-digit number, padded with leading
     * zeros. If its last digit is a valid check digit, the number is returned
     * prefixed with "A"; otherwise a null value is returned.
     */
    String encodeChars(String s) {
        // The first and last characters are skipped. The character at length - 2 has weight 1, the
        // next to its left 32, then 1024, and so on.
        int number = s.charAt(s.length() - 2);
        for(int weight = 32, k = s.length() - 3; k >= 1; k--)
        {
            number += s.charAt(k) * weight;
            weight *= 32;
        }

        String digits = "" + number;
        // Pads to at least nine digits. checkDigitValid reads only indexes 0..8.
        for(; digits.length() < 9; digits = "0" + digits);
        if(!checkDigitValid(digits))
            return null;
        else
            return "A" + digits;
    }
}
