package lorvitra.bars;

import java.util.ArrayList;

/**
 * BarReader's second 2D pass: scans the 2D readers again at each candidate threshold until the
 * collector has all the codes it asked for.
 */
class RegionScanWorker implements Runnable
{
	private CodeCollector collector;
	private BarReader reader;
	private ArrayList twoDReaders;
	private int[] thresholds;

	RegionScanWorker(CodeCollector collector, BarReader reader, ArrayList twoDReaders,
		int[] thresholds, ScanContext context)
	{
		this.collector = collector;
		this.reader = reader;
		this.twoDReaders = twoDReaders;
		this.thresholds = thresholds;
	}

	public void run()
	{
		for (int i = 0; i < thresholds.length && !collector.isFinished(); i++)
			reader.scanTwoDimensional(twoDReaders, thresholds[i], collector);
	}
}
