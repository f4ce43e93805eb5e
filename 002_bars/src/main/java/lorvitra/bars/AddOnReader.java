package lorvitra.bars;

/**
 * Reads a +2 or +5 add-on after a code. Placeholder until the add-on reader is written.
 */
class AddOnReader
{
	AddOnReader(int length, ScanContext context)
	{
	}

	void readAddOn(BarCode code, BarReader reader, int[] t, ScanContext context)
	{
	}
}
