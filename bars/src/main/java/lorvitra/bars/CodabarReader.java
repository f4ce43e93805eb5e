package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Codabar: seven elements a character, narrow or wide, a gap between characters, and one of
 * A, B, C and D as start and as stop, which the text keeps.
 */
class CodabarReader extends OneDReader
{
	private static final String CHARACTERS = "0123456789-$:/.+ABCD";

	/**
	 * Element widths of each character of CHARACTERS, 1 narrow and 2 wide, bar first.
	 */
	private static final int[] PATTERNS = { 1111122, 1111221, 1112112, 2211111, 1121121, 2111121,
		1211112, 1211211, 1221111, 2112111, 1112211, 1122111, 2111212, 2121112, 2121211, 1121212,
		1122121, 1212112, 1112122, 1112221 };

	private static final int FIRST_GUARD = 16;

	private static HashMap patternToValue = valuesByPattern(PATTERNS);

	private int quietZone;
	private ArrayList values = new ArrayList();

	CodabarReader(ScanContext context, int quietZone)
	{
		super(patternToValue, context);
		this.quietZone = quietZone;
	}

	int getSymbology() { return 0; }

	/**
	 * Eight runs a character less the gap after the last one: 8 * n - 1 runs give n characters.
	 */
	int getSymbolValue(int count)
	{
		return count > 0 && count % 8 == 7 ? (count + 1) / 8 : -1;
	}

	int decodeRun(int x, int y, int count, int[] runs, int direction, int threshold)
	{
		return findGuards(x, y, count, runs, direction, threshold, 7, 7, quietZone);
	}

	int guardValue(int[] runs, int start, int length, boolean isStart)
	{
		int value = matchNarrowWide(runs, start, 7);
		return value >= FIRST_GUARD ? value : -1;
	}

	boolean canJoin(int count, int[] runs, Edge start, Edge end)
	{
		int characters = getSymbolValue(count);
		if (runs == null || characters < 3)
			return false;
		values.clear();
		for (int i = 0; i < characters; i++)
		{
			int value = matchNarrowWide(runs, 8 * i, 7);
			if (value < 0 || (i == 0 || i == characters - 1) != (value >= FIRST_GUARD))
				return false;
			values.add(new Integer(value));
		}
		getOrCreateBarCode(values, -1, -1, start, end);
		return true;
	}

	String encodeChars(String data)
	{
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < data.length(); i++)
			text.append(CHARACTERS.charAt(data.charAt(i)));
		return new String(text);
	}
}
