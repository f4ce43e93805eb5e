package lorvitra.bars;

/**
 * UPC-A: an EAN-13 whose leading digit is 0, that is whose left half is all of odd parity. The
 * text is the twelve digits after that 0.
 */
class UpcAReader extends UpcEReader
{
	UpcAReader(ScanContext context, int ratioLimit)
	{
		super(context, ratioLimit);
	}

	int getSymbology()
	{
		return 14;
	}

	String encodeChars(String s)
	{
		String digits = super.encodeChars(s);
		return digits != null && digits.charAt(0) == '0' ? digits.substring(1) : null;
	}
}
