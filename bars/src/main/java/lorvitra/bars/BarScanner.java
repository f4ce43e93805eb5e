/*
 * Finds candidate bar regions with a block scanner and sharpens each region's quadrilateral into a
 * refined polygon. The refinement relocates every corner by probing the image for where dark
 * pixels end, and repeats until the corners stop moving. Each refined polygon is decoded by a
 * region decoder and filtered by an optional pattern. The result becomes a code only when it does
 * not overlap one the collector already holds. The scanner's threshold is used for every stage, so
 * regions are found, refined and decoded at the same intensity cut.
 */
package lorvitra.bars;

import java.awt.Polygon;
import java.util.ArrayList;

class BarScanner extends BarCodeCollector
{
	private static final boolean DEBUG = false;

	/**
	 * Lower and upper length bounds, passed unchanged to each block scanner that decodeBarcodes
	 * creates.
	 */
	private int scanMin;
	private int scanMax;

	BarScanner(int minLength, int maxLength,
		int threshold, ScanContext ctx)
	{
		super(ctx);
		this.scanMin = minLength;
		this.scanMax = maxLength;
	}

	int getSymbology()
	{
		return 5;
	}

	boolean allowsGaps()
	{
		return true;
	}

	double getHorizontalScale()
	{
		return 0.0;
	}

	double getVerticalScale()
	{
		return 0.0;
	}

	final int decodeRun(int x, int y, int count,
		int[] runs, int direction, int threshold)
	{
		return Integer.MAX_VALUE;
	}

	int getSymbolValue(int count)
	{
		return -1;
	}

	boolean canJoin(int digitCount, int[] runs, Edge e1, Edge e2)
	{
		return false;
	}

	String encodeChars(String chars)
	{
		return "";
	}

	void decodeBarcodes(BarReader reader,
		int offsetX, CodeCollector collector,
		BlackPointEstimator estimator, String pattern,
		int threshold)
	{
		BarBlockScanner sink =
			new BarBlockScanner(true, false, scanMin, scanMax,
				reader, offsetX, estimator,
				threshold, context);

		// Takes the threshold the block scanner settled on, so refinement and decoding judge dark
		// pixels the same way the regions were found.
		threshold = sink.getThreshold();

		ArrayList bars = sink.getHorizontalBars();
		RegionOfInterest region;

		for (int i = 0; i < bars.size(); i++)
		{
			region = (RegionOfInterest) bars.get(i);

			// Null when a corner cannot be located or the corners never settle.
			OverlapPolygon polygon = refinePolygon(reader, threshold,
				region.getOutline(), region.isSquareish());

			if (polygon == null)
				continue;

			RegionDecoder rs =
				new RegionDecoder(polygon, reader, threshold, context);

			// Invalid or empty results are released before skipping, since nothing further will
			// use them.
			if (!rs.isValid() || rs.text.length() == 0)
			{
				rs.release();
				continue;
			}

			BarCode bc = null;

			try
			{
				// A null or empty pattern accepts every text; otherwise String.matches must match
				// the whole text.
				if (pattern != null &&
					pattern.length() != 0 &&
					!rs.text.matches(pattern))
					continue;

				bc =
					new BarCode(
						rs.text, -1,
						polygon,
						rs.startOffset,
						5,
						threshold, rs.moduleWidth,
						context);

				// The listener hears only about codes that the collector accepts as
				// non-overlapping.
				if (!collector.addIfNoOverlap(bc))
					continue;

				reader.readListener(bc);
			}
			catch (Exception e)
			{
				continue;
			}

			rs.release();
			rs = null;
		}
	}

	/**
	 * Runs at most six passes, each relocating the corners of the previous pass's polygon. It
	 * accepts once the summed absolute change of all eight coordinates is 8 or less, e.g. every
	 * coordinate shifting by 1 gives exactly 8. It returns null when any pass fails or six passes
	 * never settle.
	 */
	private OverlapPolygon refinePolygon(BarReader reader,
		int threshold, Polygon polygon, boolean squareish)
	{
		OverlapPolygon poly = null;
		int tries = 1;
		Polygon frame = polygon;

		do
		{
			poly = locateSymbolPolygon(reader, threshold, frame, squareish);

			if (poly == null)
				return null;

			int dist = Math.abs(frame.xpoints[0] - poly.xpoints[0]) +
					Math.abs(frame.xpoints[1] - poly.xpoints[1]) +
					Math.abs(frame.xpoints[2] - poly.xpoints[2]) +
					Math.abs(frame.xpoints[3] - poly.xpoints[3]) +
					Math.abs(frame.ypoints[0] - poly.ypoints[0]) +
					Math.abs(frame.ypoints[1] - poly.ypoints[1]) +
					Math.abs(frame.ypoints[2] - poly.ypoints[2]) +
					Math.abs(frame.ypoints[3] - poly.ypoints[3]);

			if (dist <= 8)
				return poly;

			frame = poly;
		} while (tries++ < 6);

		return null;
	}

	/**
	 * For each corner, builds a small block just outside it and splits the block into two half
	 * strips. From the block centre it probes along both sides that meet at the corner, either
	 * through pixels or through frame geometry. The new corner is the centre plus both offsets.
	 */
	private OverlapPolygon locateSymbolPolygon(
		BarReader reader, int threshold,
		Polygon frame, boolean squareish)
	{
		DoublePoint d1 =
			new DoublePoint(
				frame.xpoints[0], frame.ypoints[0]);
		DoublePoint d2 =
			new DoublePoint(
				frame.xpoints[1], frame.ypoints[1]);
		DoublePoint d3 =
			new DoublePoint(
				frame.xpoints[2], frame.ypoints[2]);
		// ax is the length of side 0-1 and az of side 1-2; RAISED marks the 1-2 side as the longer
		// one.
		double ax = d1.distanceTo(d2);
		double az = d2.distanceTo(d3);
		int DIMENSION = Math.max((int) ax, (int) az);
		boolean RAISED = az > ax;
		int[] xt = new int[4];
		int[] yt = new int[4];
		int[] xblk = new int[4];
		int[] yblk = new int[4];
		int[] xside = new int[4];
		int[] yside = new int[4];
		int[] xtop = new int[4];
		int[] ytop = new int[4];

		// The block edge is a third of the reference side below 200 pixels and a quarter
		// otherwise.
		int SEGMENTS = DIMENSION < 200 ? 3 : 4;

		for (int i = 0; i < 4; i++)
		{
			// j1, j2 and j are the next three corners cyclically, so j is the previous corner;
			// e.g. i = 2 gives j1 = 3, j2 = 0, j = 1.
			int j1 = i == 3 ? 0 : i + 1;
			int j2 = j1 == 3 ? 0 : j1 + 1;
			int j = j2 == 3 ? 0 : j2 + 1;

			xblk[0] = frame.xpoints[i];
			yblk[0] = frame.ypoints[i];

			// Base step along side 0-3 when RAISED, else side 0-1; e.g. a side running (300, 0)
			// with four segments gives (75, 0).
			int ax1 = (frame.xpoints[RAISED ? 3 : 1] - frame.xpoints[0]) / SEGMENTS;
			int ay1 = (frame.ypoints[RAISED ? 3 : 1] - frame.ypoints[0]) / SEGMENTS;

			// Negating for corners 2 and 3, a quarter turn for 1 and 3, and another turn when
			// RAISED orients each corner's block to its own position.
			if (i == 2 || i == 3)
			{
				ax1 = -ax1;
				ay1 = -ay1;
			}

			if (i == 1 || i == 3)
			{
				int tt = ax1;
				ax1 = -ay1;
				ay1 = tt;
			}

			if (RAISED)
			{
				int tt = ax1;
				ax1 = ay1;
				ay1 = -tt;
			}

			xblk[1] = frame.xpoints[i] + ax1;
			yblk[1] = frame.ypoints[i] + ay1;
			xblk[2] = frame.xpoints[i] + ax1 - ay1;
			yblk[2] = frame.ypoints[i] + ax1 + ay1;
			xblk[3] = frame.xpoints[i] - ay1;
			yblk[3] = frame.ypoints[i] + ax1;

			// Shifts the block back by a fifth of its diagonal; e.g. a diagonal of (75, 75) moves
			// every point by (-15, -15), so the block overhangs the corner.
			ax1 = (xblk[2] - xblk[0]) / 5;
			ay1 = (yblk[2] - yblk[0]) / 5;

			int z = 0;
			while (z < 4)
			{
				xblk[z] -= ax1;
				yblk[z] -= ay1;
				z++;
			}

			// Half strip spanning the block edges 0-3 and 0-1; the top strip below spans edges 0-1
			// and 0-3 the other way.
			xside[0] = xblk[0];
			yside[0] = yblk[0];
			xside[3] = (xblk[0] + xblk[1]) / 2;
			yside[3] = (yblk[0] + yblk[1]) / 2;
			xside[2] = (xblk[3] + xblk[2]) / 2;
			yside[2] = (yblk[3] + yblk[2]) / 2;
			xside[1] = xblk[3];
			yside[1] = yblk[3];

			xtop[0] = xblk[0];
			ytop[0] = yblk[0];
			xtop[1] = xblk[1];
			ytop[1] = yblk[1];
			xtop[2] = (xblk[1] + xblk[2]) / 2;
			ytop[2] = (yblk[1] + yblk[2]) / 2;
			xtop[3] = (xblk[0] + xblk[3]) / 2;
			ytop[3] = (yblk[0] + yblk[3]) / 2;

			OverlapPolygon bpoly = new OverlapPolygon(xside, yside, 4);

			// The midpoint of points 2 and 3 is the block centre; both probes for this corner
			// start from it.
			int cx = (bpoly.xpoints[2] + bpoly.xpoints[3]) / 2;
			int cy = (bpoly.ypoints[2] + bpoly.ypoints[3]) / 2;
			int maxdepth;
			ElementLink ll =
				new ElementLink(
					frame.xpoints[i], frame.ypoints[i], frame.xpoints[j], frame.ypoints[j]);
			d1 = new DoublePoint(cx, cy);
			// Distance from the centre to the line through corner i and the previous corner; this
			// is the depth the edge search prefers.
			maxdepth = (int) ll.distanceTo(d1);

			// The probe walks parallel to side j1 to i, heading away from j1.
			int kx = frame.xpoints[i] - frame.xpoints[j1];
			int ky = frame.ypoints[i] - frame.ypoints[j1];

			// For a non-square region, one side per corner is placed by geometry: the offset is
			// the perpendicular from the centre to the line i-j, with no pixels read.
			if (!squareish && ((ax < az && (i == 1 || i == 3)) ||
				(ax > az && (i == 0 || i == 2))))
			{
				d2 = ll.nearestPoint(d1);
				d2.x -= d1.x;
				d2.y -= d1.y;
			}
			else if ((d2 =
				findModuleEdge(reader, threshold,
					bpoly, cx, cy, kx, ky, maxdepth)) == null)
				return null;

			bpoly = new OverlapPolygon(xtop, ytop, 4);
			ll =
				new ElementLink(
					frame.xpoints[i], frame.ypoints[i],
					frame.xpoints[j1], frame.ypoints[j1]);
			d1 = new DoublePoint(cx, cy);
			maxdepth = (int) ll.distanceTo(d1);

			kx = frame.xpoints[i] - frame.xpoints[j];
			ky = frame.ypoints[i] - frame.ypoints[j];

			if (!squareish && ((ax > az && (i == 1 || i == 3)) ||
				(ax < az && (i == 0 || i == 2))))
			{
				d3 = ll.nearestPoint(d1);
				d3.x -= d1.x;
				d3.y -= d1.y;
			}
			else if ((d3 =
				findModuleEdge(reader, threshold,
				bpoly, cx, cy, kx, ky, maxdepth)) == null)
				return null;

			// The cast truncates the summed offsets toward zero.
			xt[i] = cx + (int) (d2.x + d3.x);
			yt[i] = cy + (int) (d2.y + d3.y);
		}

		return new OverlapPolygon(xt, yt, 4);
	}

	/**
	 * Walks from (x, y) along the unit direction (dx, dy), up to the length of frame side 0-3. At
	 * each step it counts dark pixels across a perpendicular band of half side 0-1 on either side.
	 * It returns the offset to the drop-off depth closest to offset, or null when the count never
	 * drops. The direction must be nonzero.
	 */
	private DoublePoint findModuleEdge(
		BarReader reader, int threshold,
		OverlapPolygon frame, int x, int y,
		int dx, int dy, int offset)
	{
		int[] intersects = new int[5];
		int idx = 0;
		int i;
		double len = Math.sqrt(dx * dx + dy * dy);
		double ay = dy / len;
		double ax = dx / len;
		Point p1 =
			new Point(
				frame.xpoints[0], frame.ypoints[0]);
		Point p2 =
			new Point(
				frame.xpoints[1], frame.ypoints[1]);
		Point p3 =
			new Point(
				frame.xpoints[3], frame.ypoints[3]);
		int maxdepth = (int) p1.distanceTo(p3) + 1;
		int halfwidth = (int) p1.distanceTo(p2) / 2;
		int[] samples = new int[maxdepth];
		double lx = ax;
		double ly = ay;
		// (pw, ph) is the walk direction turned a quarter turn, giving the band's direction.
		double pw = ay;
		double ph = -ax;
		int black;
		double qx, qy;
		int maxblack = -1;

		//	Count dark pixels across the band at each depth.
		for (i = 1; i < maxdepth; i++)
		{
			qx = x + i * lx;
			qy = y + i * ly;
			black = 0;

			for (int j = -halfwidth; j <= halfwidth; j++)
			{
				// Adding 0.5 before the cast rounds nonnegative coordinates to the nearest pixel.
				int xv = (int) (qx + j * pw + 0.5);
				int yv = (int) (qy + j * ph + 0.5);

				if (reader.getIntensity(xv, yv) < threshold)
					black++;
			}

			// samples[0] stays 0, so a drop can first be seen at depth 1.
			samples[i] = black;

			if (black > maxblack)
				maxblack = black;
		}

		//	Depths where the dark count falls below a third of its peak.
		for (i = 1; i < maxdepth; i++)
		{
			// A drop is a step from above a third of the peak to at most it; e.g. peak 12 gives 4,
			// and the counts 9, 5, 4 drop at the 4.
			if (samples[i - 1] > maxblack / 3 &&
				samples[i] <= maxblack / 3)
			{
				intersects[idx] = i;

				// At most five drops are kept, so later ones are never considered.
				if (++idx >= intersects.length)
					break;
			}
		}

		if (idx == 0)
			return null;

		int best = intersects[0];

		for (i = 1; i < idx; i++)
		{
			// Closest to offset wins and ties keep the earlier depth; e.g. offset 20 with drops 12
			// and 25 picks 25.
			int a = offset - intersects[i];

			if (a < 0)
				a = -a;

			int b = offset - best;

			if (b < 0)
				b = -b;

			if (a < b)
				best = intersects[i];
		}

		return new DoublePoint(best * lx, best * ly);
	}
}
