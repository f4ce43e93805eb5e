package lorvitra.bars;

/**
 * Reads the 2 or 5 digit add-on that may follow an EAN-13, EAN-8, UPC-A or UPC-E code: a guard
 * (bar, space, double bar) 7 to 12 modules beyond the code, then digits of seven modules with a
 * two-module separator between them, whose odd and even parities encode the value modulo 4 (2
 * digits) or its checksum (5 digits).
 */
class AddOnReader
{
	/**
	 * Parities of the 5-digit add-on for each checksum, 'E' for even.
	 */
	private static final String[] PARITIES_5 = { "EEOOO", "EOEOO", "EOOEO", "EOOOE", "OEEOO", "OOEEO",
		"OOOEE", "OEOEO", "OEOOE", "OOEOE" };

	private static final String[] PARITIES_2 = { "OO", "OE", "EO", "EE" };

	private int length;

	// its digit patterns: 0..9 of odd parity, 10..19 of even
	private UpcEReader digits;

	AddOnReader(int length, ScanContext context)
	{
		this.length = length;
		digits = new UpcEReader(context, 1);
	}

	/**
	 * Traces lines from points along the code's end edge outward in its scan direction; the first
	 * that reads an add-on of this length adds a space and its digits to the code's text.
	 */
	void readAddOn(BarCode code, BarReader reader, int[] t, ScanContext context)
	{
		Edge end = code.getVerticalEdge();
		ElementLink line = end.getLine();
		int direction = end.getDirection();
		int dx = direction == 90 ? 1 : direction == 270 ? -1 : 0;
		int dy = direction == 180 ? 1 : direction == 360 ? -1 : 0;
		int reach = 8 * end.getAvgWidth();
		for (int k = 1; k < 10; k++)
		{
			int x = (int) (line.getX1() + (line.getX2() - line.getX1()) * k / 10) + dx;
			int y = (int) (line.getY1() + (line.getY2() - line.getY1()) * k / 10) + dy;
			int count = reader.traceLine(x, y, x + dx * reach, y + dy * reach, t, end.getBwBound(), end.getBwBound());
			String text = decode(t, count);
			if (text != null)
			{
				code.addOn(text);
				return;
			}
		}
	}

	/**
	 * The digits in runs that start light (t[0] is 0): the gap, the guard and the digits, then
	 * at least the gap's width of light; null when they do not read.
	 */
	private String decode(int[] t, int count)
	{
		int last = 5 + 6 * length - 2;
		if (t[0] != 0 || count < last + 1)
			return null;
		int module = (t[2] + t[3] + t[4]) / 4;
		if (t[1] < 5 * module || t[1] > 15 * module || t[4] < t[2] + t[3] / 2 || last < count && t[last] < 5 * module)
			return null;
		StringBuffer text = new StringBuffer(), parity = new StringBuffer();
		int sum = 0;
		for (int i = 0; i < length; i++)
		{
			int value = digits.matchPattern(t, 5 + 6 * i, 4, 7, 0, 19);
			if (value < 0)
				return null;
			text.append((char) ('0' + value % 10));
			parity.append(value < 10 ? 'O' : 'E');
			sum += value % 10 * (length == 2 ? (i == 0 ? 10 : 1) : (i % 2 == 0 ? 3 : 9));
		}
		String expected = length == 2 ? PARITIES_2[sum % 4] : PARITIES_5[sum % 10];
		return expected.equals(parity.toString()) ? text.toString() : null;
	}
}
