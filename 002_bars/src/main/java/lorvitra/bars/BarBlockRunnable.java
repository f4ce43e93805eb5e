package lorvitra.bars;

import java.util.ArrayList;

/**
 * One band of the parallel region scan. Placeholder until the parallel region scan is written.
 */
class BarBlockRunnable implements Runnable
{
	BarBlockRunnable(int width, int height, int bandStart, int bandEnd, BarReader reader,
		int threshold, int id, Collector collector, byte[][] visited, byte[][] blocks,
		ArrayList horizontalBars, ArrayList verticalBars, ScanContext context)
	{
	}

	public void run()
	{
	}
}
