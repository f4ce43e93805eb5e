package lorvitra.bars;

import java.util.ArrayList;

/**
 * Joins the regions that the workers of the parallel region scan found, in the order of their
 * bands.
 */
class Collector
{
	private ArrayList[] horizontals;
	private ArrayList[] verticals;

	Collector(int threads, ScanContext context)
	{
		horizontals = new ArrayList[threads];
		verticals = new ArrayList[threads];
	}

	/**
	 * The lists of worker id (1 for the first band).
	 */
	synchronized void add(int id, ArrayList horizontalBars, ArrayList verticalBars)
	{
		horizontals[id - 1] = horizontalBars;
		verticals[id - 1] = verticalBars;
	}

	synchronized void mergeInto(ArrayList horizontalBars, ArrayList verticalBars)
	{
		for (int i = 0; i < horizontals.length; i++)
		{
			if (horizontalBars != null && horizontals[i] != null)
				horizontalBars.addAll(horizontals[i]);
			if (verticalBars != null && verticals[i] != null)
				verticalBars.addAll(verticals[i]);
		}
	}
}
