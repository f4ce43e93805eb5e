package lorvitra.bars;

/**
 * Placeholder until this reader is written.
 */
class PatchReader extends BarCodeCollector
{
	PatchReader(ScanContext context, int quietZoneMode)
	{
		super(context);
	}

	int getSymbology() { return 9; }
	int getSymbolValue(int count) { return -1; }
	String encodeChars(String data) { return null; }
	int decodeRun(int x, int y, int count, int[] runs, int direction, int threshold) { return Integer.MAX_VALUE; }
	boolean canJoin(int count, int[] runs, Edge start, Edge end) { return false; }
	double getHorizontalScale() { return 0; }
	double getVerticalScale() { return 0; }
	boolean allowsGaps() { return false; }
}
