package lorvitra.bars;

/**
 * Placeholder until this reader is written.
 */
class Code39Reader extends BarCodeCollector
{
	Code39Reader(ScanContext context, boolean enforceChecksum, boolean noGuard, boolean noGuardFFNX, int quietZoneMode)
	{
		super(context);
	}

	int getSymbology() { return 3; }
	int getSymbolValue(int count) { return -1; }
	String encodeChars(String data) { return null; }
	int decodeRun(int x, int y, int count, int[] runs, int direction, int threshold) { return Integer.MAX_VALUE; }
	boolean canJoin(int count, int[] runs, Edge start, Edge end) { return false; }
	double getHorizontalScale() { return 0; }
	double getVerticalScale() { return 0; }
	boolean allowsGaps() { return false; }
}
