package lorvitra.bars;

import java.util.ArrayList;

/**
 * Joins the regions of the parallel region scan. Placeholder until that scan is written.
 */
class Collector
{
	Collector(int threads, ScanContext context)
	{
	}

	void mergeInto(ArrayList horizontalBars, ArrayList verticalBars)
	{
	}
}
