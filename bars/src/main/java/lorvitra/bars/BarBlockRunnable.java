package lorvitra.bars;

import java.util.ArrayList;

/**
 * One worker of the parallel region scan: collects the regions seeded in the bands bandStart up
 * to bandEnd into lists of its own and hands them to the collector. Tracing one region follows
 * it into any band and marks the shared visited array, so the workers trace one at a time and a
 * region is never split between two of them.
 */
class BarBlockRunnable extends BarBlockScanner implements Runnable
{
	private int bandStart;
	private int bandEnd;
	private BarReader reader;
	private int id;
	private Collector collector;
	private byte[][] visited;

	BarBlockRunnable(int width, int height, int bandStart, int bandEnd, BarReader reader,
		int threshold, int id, Collector collector, byte[][] visited, byte[][] blocks,
		ArrayList horizontalBars, ArrayList verticalBars, ScanContext context)
	{
		super(width, height, reader, threshold, visited, blocks,
			horizontalBars == null ? null : new ArrayList(), verticalBars == null ? null : new ArrayList(), context);
		this.bandStart = bandStart;
		this.bandEnd = bandEnd;
		this.reader = reader;
		this.id = id;
		this.collector = collector;
		this.visited = visited;
	}

	public void run()
	{
		synchronized (visited)
		{
			collectBars(reader, bandStart, bandEnd);
		}
		collector.add(id, getHorizontalBars(), getVerticalBars());
	}
}
