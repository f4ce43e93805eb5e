package lorvitra.bars;

import java.awt.Color;
import java.util.Arrays;
import java.util.Stack;

/**
 * Collects the points of one candidate region in a scan window, keeping per-column and per-row
 * counts and extremes, so extractBar can judge the shape without storing the points.
 */
class BarAccumulator
{
	private final static boolean verbose = false ;

	private ScanContext context;
	private int xCounts[], yCounts[], maxXPerY[], minXPerY[], minYPerX[], maxYPerX[];
	private int minX, maxX, minY, maxY, pointCount;
	private Stack stack;

	/**
	 * Constructor.  Arrays with sizes equal to the scan window size are used to
	 * store point counts and bounding box data.  This storage is allocated only
	 * once; it is cleared by reset().
	 */
	BarAccumulator(int xSize, int ySize, ScanContext context)
	{
		xCounts = new int[xSize];
		yCounts = new int[ySize];
		maxXPerY = new int[ySize];
		minXPerY = new int[ySize];
		minYPerX = new int[xSize];
		maxYPerX = new int[xSize];
		minX = 0;
		maxX = xSize-1;
		minY = 0;
		maxY = ySize-1;
		reset();
	}

	/**
	 * Resets all internal data.
	 */
	void reset()
	{
		// Nothing was added since the last reset, so the arrays are clear and the bounds hold
		// their sentinels.
		if (minX > maxX)
			return;
		// Only the span touched since the last reset is cleared; cells outside it still hold
		// cleared values. The constructor sets the bounds to the whole window so the first reset
		// clears everything.
		Arrays.fill( xCounts, minX, maxX+1, 0);
		Arrays.fill( yCounts, minY, maxY+1, 0);
		Arrays.fill( maxXPerY, minY, maxY+1, Integer.MIN_VALUE);
		Arrays.fill( minXPerY, minY, maxY+1, Integer.MAX_VALUE);
		Arrays.fill( minYPerX, minX, maxX+1, Integer.MAX_VALUE);
		Arrays.fill( maxYPerX, minX, maxX+1, Integer.MIN_VALUE);
		// Sentinels let the first addPoint replace each bound outright.
		minY = Integer.MAX_VALUE;
		minX = Integer.MAX_VALUE;
		maxY = Integer.MIN_VALUE;
		maxX = Integer.MIN_VALUE;
		pointCount = 0;
	}

	/**
	 * Adds a point with the given coordinates to the internal accumulation arrays,
	 * and increments the point count.
	 * @param x The x coordinate of the point.
	 * @param y The y coordinate of the point.
	 */

	void addPoint( int x, int y)
	{
		// x must lie in 0..xSize-1 and y in 0..ySize-1, or the array access throws.
		xCounts[x]++;
		yCounts[y]++;
		if (x < minX) minX = x;
		if (y < minY) minY = y;
		if (x > maxX) maxX = x;
		if (y > maxY) maxY = y;
		if (x > maxXPerY[y]) maxXPerY[y] = x;
		if (x < minXPerY[y]) minXPerY[y] = x;
		if (y > maxYPerX[x]) maxYPerX[x] = y;
		if (y < minYPerX[x]) minYPerX[x] = y;
		pointCount++;
	}


	/**
	 * Checks whether the accumulated points form a bar and, if so, passes the
	 * outline points inside the estimated edges to the given region of interest.
	 * @param roi Receives the outline points of the bar.
	 * @return true if the accumulated points were accepted as a bar.
	 */
	boolean extractBar( RegionOfInterest roi)
	{
    boolean valid = true;
    Color colour = Color.red;
    
		// Check the total point count to make sure it is large enough to represent a good
		// diffraction spot.  This also reduces the likelihood of numerical problems occuring
		// in the following calculations.

		if (pointCount < 80)
		{
			valid = false;
      if (verbose)
      {
        System.out.println("BarAccumulator: small point count: " + pointCount);
      }
		}

    else if (maxX - minX < 19 || maxY - minY < 19)
    {
      valid = false;
      if (verbose)
      {
        System.out.println("BarAccumulator: small dimension(s)");
      }
    }

//	 Calculate the fraction of points in the x direction (PEAK direction,
//   if we can assume all the reflections to be parallel strips)

		if (valid)
		{
			int   delta;
			int area  = 0;
			int integrateArea = 0;

			for (int x = minX; x <= maxX; x++)
			{
				// only calculate total area, point count where we have some data to take
				// care of reconditeness of y lane line (scan Line)
				if (minYPerX[x] != Integer.MAX_VALUE && maxYPerX[x] != Integer.MIN_VALUE)
				{
					delta = maxYPerX[x] - minYPerX[x] + 1;
					area += delta;
					integrateArea += xCounts[x];
				}
			}
			// Fill ratio of the occupied column spans, e.g. 120 points over spans totalling 200
			// cells gives 60. Area is positive because at least 80 points were added.
			int 	percent = integrateArea * 100 / area;

			if (verbose)
			{
				System.out.println("points: " + integrateArea  + " area: " + area +
						" percent " + percent);
			}
			if (percent < 30)
			{
        colour = Color.yellow;
        valid = false;
        if (verbose)
        {
          System.out.println("BarAccumulator: - scan lane");
        }
			}

			// schedule for destruction anything with shape precisely that of a pie lane!
      
			else if (percent > 85)
			{
        colour = Color.orange;
        valid = false;
        if (verbose)
        {
          System.out.println("BarAccumulator: -anti - scan lane");
        }
			}
		}


    if (valid)
    {
      int   delta;
      int   area  = 0;
      int   integrateArea = 0;

      // Same fill test along rows; both directions must fall within 30 to 85 percent.
      for (int y = minY; y <= maxY; y++)
      {
        // only calculate total area, point count where we have some data to take
        // care of reconditeness of y lane line (scan Line)
        if (minXPerY[y] != Integer.MAX_VALUE && maxXPerY[y] != Integer.MIN_VALUE)
        {
          delta = maxXPerY[y] - minXPerY[y] + 1;
          area += delta;
          integrateArea += yCounts[y];
        }
      }
      int   percent = integrateArea * 100 / area;

      if (verbose)
      {
        System.out.println("points: " + integrateArea  + " area: " + area +
            " percent " + percent);
      }
      if (percent < 30)
      {
        colour = Color.yellow;
        valid = false;
        if (verbose)
        {
          System.out.println("BarAccumulator: - scan lane");
        }
      }

      // schedule for destruction anything with shape precisely that of a pie lane!
      else if (percent > 85)
      {
        colour = Color.orange;
        valid = false;
        if (verbose)
        {
          System.out.println("BarAccumulator: -anti - scan lane");
        }
      }
    }
    
		int xLow = -1, xHigh = -1;
		int yHigh = -1, yLow = -1;
    
		// Find the largest point count of any column and of any row.  The edges are
		// extrapolated linearly from where the counts reach 5% and 50% of that peak.
    
		// Use the following part of code to determine edges of the region of interest
    
		if (valid)
		{
			int maxXVal = 0;
			for (int x = minX; x <= maxX; x++)
			{
				int count;
				if ((count = xCounts[x]) > maxXVal)
				{
					maxXVal = count;
				}
			}
			int lowXThreshold = maxXVal / 20;
			int x;
			// This stops at or before the peak column, since the threshold never exceeds the peak.
			// A peak below 20 gives a threshold of 0, so the loop stops at minX.
			for (x = minX; xCounts[x] < lowXThreshold; x++) {}
			int xHalf = x;
			int halfXThreshold = maxXVal / 2;
			for (; xCounts[xHalf] < halfXThreshold; xHalf++) {}
			// Extends the line through (x, 5%) and (xHalf, 50%) down to zero count. With a peak of
			// 100, x=10 and xHalf=19: (500-95)/45 = 9.
			xLow = (x * halfXThreshold - xHalf * lowXThreshold) / (halfXThreshold - lowXThreshold);
			// The extrapolated edge can pass the window border, so it is clamped to the arrays.
			if (xLow < 0)
			{
				xLow = 0;
			}
			int xEnd;
			for (xEnd = maxX; xCounts[xEnd] < lowXThreshold; xEnd--) {}
			int xEndHalf;
			for (xEndHalf = xEnd; xCounts[xEndHalf] < halfXThreshold; xEndHalf--) {}
			xHigh = (xEnd * halfXThreshold - xEndHalf * lowXThreshold) / (halfXThreshold - lowXThreshold);
			if (xHigh >= xCounts.length)
			{
				xHigh = xCounts.length - 1;
			}

			int maxYVal = 0;
			for (int y = minY; y <= maxY; y++)
			{
				int count;
				if ((count = yCounts[y]) > maxYVal)
				{
					maxYVal = count;
				}
			}
			int lowYThreshold = maxYVal / 20;
			int y;
			for (y = minY; yCounts[y] < lowYThreshold; y++) {}
			int yHalf = y;
			int halfYThreshold = maxYVal / 2;
			for (; yCounts[yHalf] < halfYThreshold; yHalf++) {}
			yLow = (y * halfYThreshold - yHalf * lowYThreshold) / (halfYThreshold - lowYThreshold);
			if (yLow < 0)
			{
				yLow = 0;
			}
			int yEnd;
			for (yEnd = maxY; yCounts[yEnd] < lowYThreshold; yEnd--) {}
			int yEndHalf;
			for (yEndHalf = yEnd; yCounts[yEndHalf] < halfYThreshold; yEndHalf--) {}
			yHigh = (yEnd * halfYThreshold - yEndHalf * lowYThreshold) / (halfYThreshold - lowYThreshold);
			if (yHigh >= yCounts.length)
			{
				yHigh = yCounts.length - 1;
			}

			// Reject bars whose aspect ratio is too extreme
			int width = xHigh - xLow + 1;
			int height = yHigh - yLow + 1;
			// A 120 by 20 box gives a ratio of 6 and is rejected.
			if ((double) Math.max(width, height) / Math.min(width, height) > 5.0)
			{
				valid = false;
				colour = Color.cyan;
			}
		}

		// Pass the outline points lying within the estimated edges to the region of interest
		if (valid)
		{
			// Indices run on through both loops. A column or row with one point yields that point
			// twice.
			int index = 0;
			for (int x = xLow; x <= xHigh; x++)
			{
				if (minYPerX[x] != Integer.MAX_VALUE && minYPerX[x] >= yLow && minYPerX[x] <= yHigh)
				{
					roi.addPoint(x, minYPerX[x], index++);
				}
				if (maxYPerX[x] != Integer.MIN_VALUE && maxYPerX[x] >= yLow && maxYPerX[x] <= yHigh)
				{
					roi.addPoint(x, maxYPerX[x], index++);
				}
			}
			for (int y = yLow; y <= yHigh; y++)
			{
				if (minXPerY[y] != Integer.MAX_VALUE && minXPerY[y] >= xLow && minXPerY[y] <= xHigh)
				{
					roi.addPoint(minXPerY[y], y, index++);
				}
				if (maxXPerY[y] != Integer.MIN_VALUE && maxXPerY[y] >= xLow && maxXPerY[y] <= xHigh)
				{
					roi.addPoint(maxXPerY[y], y, index++);
				}
			}
		}
		return valid;
	}
}
