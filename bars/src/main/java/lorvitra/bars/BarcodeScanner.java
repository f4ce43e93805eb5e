/*
 * Finds groups of three finder patterns in an image and hands each group to PatternGroupDecoder.
 * With a positive density, decodeBarcodes takes candidate regions from BarBlockScanner. Otherwise
 * decodeRegions scans every row and then every column through decodeRun, which slides a five-run
 * window and reports each match through findSegment. It then filters the resulting horizontal and
 * vertical segments, crosses rows against columns to form FinderPattern objects, and searches
 * triples. Both paths empty the segment lists before returning, and each decoded triple is marked
 * confirmed so none of its patterns joins a later group.
 */
package lorvitra.bars;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

class BarcodeScanner
  extends BarCodeCollector
{
  private static final boolean debug2 = false;
  private static final int expectedLevel = 1;

  /**
   * Image size in pixels; decodeRegions scans height rows and width columns and sizes its row
   * index and line buffers from these.
   */
  private int width, height;

  /**
   * Scratch space for isCenterPattern, overwritten on every call; only indices 0 to 4 are ever
   * written, so 5 to 8 stay zero.
   */
  private int[] buckets = new int[9];
  private int[] patternWidths = new int[4];

  BarcodeScanner(int width, int height, int lengthThreshold, ScanContext context)
  {
    // The context is also passed to every FinderPattern and PatternGroupDecoder built later.
    super(context);
    this.width = width;
    this.height = height;
  }

  int getSymbology()
  {
    return 17;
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

  int getSymbolValue(int count)
  {
    return - 1;
  }

  String encodeChars(String code)
  {
    return ("");
  }

/**
 * Slides a window of five consecutive runs along one scan line two runs at a time, so the window
 * always starts on the same colour. It returns the total width of the narrowest window that passed
 * isCenterPattern, or Integer.MAX_VALUE when none did.
 */
final int decodeRun(int x, int y, int count,
                      int[] counters, int direction, int threshold)
  {
    // counters[] holds the run lengths, alternating between
    // white and black; count is the number of valid entries

    int narrowest = Integer.MAX_VALUE;

    int windowStart;
    // A zero first entry moves the first window two runs further, to index 3.
    if (counters[0]==0)
      windowStart=3;
    else
      windowStart=1;

    int windowWidth = counters[windowStart];
    for (int i = 1; i < 5; i++)
      windowWidth += counters[windowStart + i];

    while (windowStart + 5 <= count)
    {
      // A window is tested only if it is the first window, is followed by just the last run, or
      // has a run on either side at least 2/7 of its width; with windowWidth 70, a neighbour of 20
      // or more qualifies.
      if( (windowStart==1) ||
          (counters[windowStart-1]>=(2*windowWidth)/7) ||
          (windowStart+5==count-1) ||
          (counters[windowStart+5]>=(2*windowWidth)/7))
      {
        int val = isCenterPattern(counters, windowStart, 5, 7);
        if( val == 1 )
        {
          // The boolean passed here is true only for row scans (direction 90).
          findSegment(x, y, counters, windowStart, 5,
                    direction, val, direction==90, threshold);
          if( narrowest > windowWidth )
            narrowest = windowWidth;
        }
      }
      // Keeps windowWidth equal to the five-run sum without re-adding everything: the two runs
      // leaving at the front are dropped and the two entering at the back are added.
      windowWidth -= (counters[windowStart] + counters[windowStart+1]);
      windowStart += 2;
      windowWidth += (counters[windowStart + 3] + counters[windowStart + 4]);
    }
    return narrowest;
  }

  boolean canJoin(int count, int[] runs, Edge start, Edge end)
  {
    return false;
  }

  /**
   * Candidate-region path: BarBlockScanner supplies vertical bar regions and the threshold. Each
   * region whose centre passes isSplitValid becomes a FinderPattern, and triples are tried with
   * compareRegionSize.
   */
  void decodeBarcodes(BarReader image, int luminance,
                            CodeCollector collector,
                            BlackPointEstimator estimator,
                            String regularExpression,
                            int density)
  {
    BarBlockScanner fsf = new BarBlockScanner(
        false, true, width, height, image, luminance, estimator, density,
        context);

    int threshold = fsf.getThreshold();

    Iterator it = fsf.getVerticalBars().iterator();
    ArrayList patterns = new ArrayList();
    int[] patternDimensions = new int[12];
    while (it.hasNext())
    {
      RegionOfInterest bar = (RegionOfInterest) it.next();
      DoublePoint dp = bar.center();
      int centerX = (int) dp.x, centerY = (int) dp.y;
      if (fsf.isSplitValid(centerX, centerY, bar))
      {
        patterns.add(new FinderPattern(bar, context));
      }
    } // end while

    int unconfirmedFinderPatterns = patterns.size();
    // Fewer than three candidates cannot form a group; the segment lists are still cleared so
    // nothing carries into the next call.
    if (unconfirmedFinderPatterns < 3)
    {
      verticalSegments.clear();
      horizontalSegments.clear();
      return;
    }

    // Searches ordered triples (i, j, k) of distinct unconfirmed patterns; after a success the
    // labelled break moves on to the next i.
    for (int i=0; i < unconfirmedFinderPatterns; i++)
    {
      FinderPattern f1 = (FinderPattern) patterns.get(i);
      if (f1.isConfirmed())
        continue;

      DEBUG: for (int j=0; j < unconfirmedFinderPatterns; j++)
      {
        if (i == j) continue;
        FinderPattern f2 = (FinderPattern) patterns.get(j);
        if (f2.isConfirmed())
          continue;

        // With more than 64 candidates, pairs that isUnambiguous rejects are skipped to thin out
        // the cubic search.
        if (unconfirmedFinderPatterns > 64 &&
            ! f1.isUnambiguous(f2, patterns))
          continue;

        int val;
        for (int k=0; k < unconfirmedFinderPatterns; k++)
        {
          if (i == k || j == k) continue;
          FinderPattern f3 = (FinderPattern) patterns.get(k);
          if (f3.isConfirmed())
            continue;

          // A DecodingException from the decoder leaves the triple unconfirmed, and the search
          // continues with the next k.
          if( (val = f1.compareRegionSize(f2, f3)) == 1)
          {
            try
            {
              PatternGroupDecoder pd =
                  new PatternGroupDecoder(image, threshold,
                                          f1, f2, f3, context);

              // A non-empty regular expression filters results: a non-matching string, or any
              // exception while getting or matching it, moves on to the next k without confirming
              // anything.
              if (regularExpression != null &&
                       regularExpression.length() != 0)
              {
                try
                {
                  if (! pd.getBarCode().getString().matches(regularExpression))
                  {
                    continue;
                  }
                }
                catch (Exception e)
                {
                  continue;
                }
              } // end if re not null

              f1.markConfirmed();
              f2.markConfirmed();
              f3.markConfirmed();
              BarCode bc = pd.getBarCode();
              // The listener is told only about codes the collector accepted as not overlapping an
              // earlier one; the three patterns stay confirmed either way.
              if (collector.addIfNoOverlap(bc))
                image.readListener(bc);
              break DEBUG;
            }
            catch (DecodingException e)
            {}
          } // end if val = 1
        }
      } // end foreach
    } // end foreach

    verticalSegments.clear();
    horizontalSegments.clear();
  }

  /**
   * Full-scan path, used when density is not positive. It scans all rows, keeps horizontal
   * segments whose scan count fits their width, and scans all columns. It then links each fitting
   * vertical segment to horizontal ones covering the same area, makes a FinderPattern per linked
   * pair, and searches triples with compareAlignment.
   */
  void decodeRegions(BarReader image, int luminance,
                     CodeCollector collector,
                     BlackPointEstimator estimator,
                     String regularExpression,
                     int density)
  {
    if (density > 0)
    {
      decodeBarcodes(image, luminance, collector,
                         estimator, regularExpression, density);
      return;
    }

    // Sized as width plus height with a floor of 100 entries; a 640x480 image gives 1120.
    int[] counters = new int[ (width + height > 100 ? width + height : 100)];
    int[] lineBuffer = new int[Math.max(width, height)];
    for (int y = 0; y < height; y++)
    {
      decodeRun(0, y, image.readRunLengths(0, y, counters, luminance, 90, lineBuffer),
                   counters, 90, luminance);
    }

    // On the estimator's first computation, if it is bimodal and clamping changes luminance, every
    // row is scanned again. The clamped value is then used for the column scans and for decoding.
    if (! estimator.isComputed())
    {
      estimator.compute();
      if (estimator.isBimodal())
      {
        if (estimator.clampThreshold(luminance) != luminance)
        {
          // rescan the rows with the adjusted threshold
          luminance = estimator.clampThreshold(luminance);
          for (int y = 0; y < height; y++)
          {
            decodeRun(0, y, image.readRunLengths(0, y, counters, luminance, 90, lineBuffer),
                         counters, 90, luminance);
          }
        }
      }
    }

    // keep the horizontal segments of plausible height and index them by row

    Edge top;

    // lines[y] lists the kept horizontal segments whose union rectangle covers row y; every
    // covered row must lie in 0..height-1 for the indexing to hold.
    ArrayList lines[] = new ArrayList[height];
    ArrayList remainingEdges = new ArrayList();
    ArrayList scans;
    Iterator it = getHorizontalSegments().iterator();
    while (it.hasNext())
    {
      top = (Edge) it.next();
      int avg = top.getAvgWidth();
      scans = top.getScans();
      int pattern = scans.size();
      // Keeps a segment only when its scan count is between 1/7 and 5/7 of its average width; with
      // an average width of 70, 10 to 50 scans pass. Rejected segments are released.
      if (pattern >= avg / 7 && pattern <= 5 * avg / 7)
      {
        remainingEdges.add(top);

        Rectangle union = top.getUnion();
        for (int i = 0; i < union.height; i++)
        {
          int off = union.y + i;
          if (lines[off] == null)
          {
            lines[off] = new ArrayList();
          }
          lines[off].add(top);
        }
      }
      else
      {
        top.release();
      }
    } // end while

    // From here the horizontal list holds only the segments that passed the filter.
    horizontalSegments = remainingEdges;

    for (int x = 0; x < width; x++)
    {
      decodeRun(x, 0, image.readRunLengths(x, 0, counters, luminance, 180, lineBuffer),
                   counters, 180, luminance);
    }

    remainingEdges = new ArrayList();
    it = getVerticalSegments().iterator();
    Edge bottom;
    while (it.hasNext())
    {
      top = (Edge) it.next();
      int avg = top.getAvgWidth();
      scans = top.getScans();
      int pattern = scans.size();
      // Same scan-count filter as for the horizontal segments.
      if (pattern >= avg / 7 && pattern <= 5 * avg / 7)
      {
        ArrayList overlaps = new ArrayList();
        Rectangle unionTop = top.getUnion();
        for (int y = unionTop.y; y < unionTop.y + unionTop.height; y++)
          if (lines[y] != null)
          {
            Iterator it2 = lines[y].iterator();
            while (it2.hasNext())
            {
              bottom = (Edge) it2.next();
              // A horizontal segment spanning several rows appears in several lines[] lists;
              // overlaps ensures each is checked only once per vertical segment.
              if (overlaps.contains(bottom))
                continue;
              overlaps.add(bottom);

              Rectangle unionBottom = bottom.getUnion();
              // Widths count as similar when they differ by less than one eighth of their sum: 40
              // and 44 differ by 4, which is below 84/8 = 10.
              int avgBottom = bottom.getAvgWidth();

              // link segments of similar width whose regions largely overlap
              if (Math.abs(avgBottom - avg) < (avgBottom + avg) / 8)
              {
                if (! unionBottom.intersects(unionTop))
                  continue;
                Rectangle intersectionSize =
                    unionBottom.intersection(unionTop);
                // Six times the intersection area must exceed both union areas, so the overlap
                // must cover more than one sixth of each rectangle; two 60x60 unions (3600 each)
                // overlapping in 30x30 give 5400, which passes.
                int a = intersectionSize.width * intersectionSize.height * 6,
                    b = unionTop.width * unionTop.height,
                    c = unionBottom.width * unionBottom.height;
                if (a > b && a > c)
                {
                  top.addLinked(bottom);
                  // A vertical segment is added once however many links it gets; fitting segments
                  // with no link at all drop out of the list.
                  if (remainingEdges.contains(top))
                    continue;
                  remainingEdges.add(top);
                }
              }
            }
          }
      }
      else
      {
        top.release();
      }
    } // end while

    verticalSegments = remainingEdges;

    ArrayList patterns = new ArrayList();
    it = getVerticalSegments().iterator();
    while (it.hasNext())
    {
      top = (Edge) it.next();
      Iterator it2 = top.getLinked().iterator();
      while (it2.hasNext())
      {
        bottom = (Edge) it2.next();
        // One FinderPattern per linked horizontal and vertical pair, so a vertical segment with
        // several links yields several candidates.
        patterns.add(new FinderPattern(bottom, top, context));
      }
    } // end while

    int unconfirmedFinderPatterns = patterns.size();
    if (unconfirmedFinderPatterns < 3)
    {
      verticalSegments.clear();
      horizontalSegments.clear();
      return;
    }

    int val;
    // Same triple search as in decodeBarcodes, but gated by compareAlignment and decoded with
    // luminance as the threshold.
    for (int i = 0; i < unconfirmedFinderPatterns; i++)
    {
      FinderPattern f1 =
          (FinderPattern) patterns.get(i);
      if (f1.isConfirmed())
        continue;

      DEBUG:
      for (int j = 0; j < unconfirmedFinderPatterns; j++)
      {
        if (i == j)
          continue;
        FinderPattern f2 =
            (FinderPattern) patterns.get(j);
        if (f2.isConfirmed())
          continue;

        if (unconfirmedFinderPatterns > 64 &&
            ! f1.isUnambiguous(f2, patterns))
          continue;
        for (int k = 0; k < unconfirmedFinderPatterns; k++)
        {
          if (i == k || j == k)
            continue;
          FinderPattern f3 =
              (FinderPattern) patterns.get(k);
          if (f3.isConfirmed())
            continue;

          if( (val = f1.compareAlignment(f2, f3)) == 1)
          {
            try
            {
              PatternGroupDecoder pd =
                  new PatternGroupDecoder(image,
                                          luminance, f1, f2, f3, context);

              if (regularExpression != null &&
                       regularExpression.length() != 0)
              {
                try
                {
                  if (! pd.getBarCode().getString().matches(regularExpression))
                  {
                    continue;
                  }
                }
                catch (Exception e)
                {
                  continue;
                }
              } // end if re not null

              f1.markConfirmed();
              f2.markConfirmed();
              f3.markConfirmed();
              BarCode bc = pd.getBarCode();
              if (collector.addIfNoOverlap(bc))
                image.readListener(bc);
              break DEBUG;
            }
            catch (DecodingException d)
            {}
          } // end if val = 1
        }
      }
    } // end foreach

    verticalSegments.clear();
    horizontalSegments.clear();
  }

  /**
   * Returns 1 for a five-run window at offset when the middle run is widest with no earlier run as
   * wide, spans 2/7 to 4/7 of the total, and every other run is between 1/14 and 2/7 of it;
   * otherwise returns -1. For runs 10,10,30,10,10 (total 70), the bounds are 20 to 40 for the
   * middle and 5 to 20 for the others, so it returns 1. The mean and sum arguments do not affect
   * the result.
   */
  private final int isCenterPattern(int[] pattern, int offset, int mean,
                                    int sum)
  {
    int tot = 0, maxElem;

    for (int i = 0; i < 5; i++)
    {
      buckets[i] = pattern[offset + i];
      tot += pattern[offset + i];
    }

    maxElem = 0;
    // Ties keep the earlier index, so a first run as wide as the middle one leaves maxElem at 0
    // and rejects the window.
    for (int i = 0; i < 4; i++)
    {
      for (int j = 1; j < 9; j++)
        if (buckets[j] > buckets[maxElem])
          maxElem = j;
    }

    if (maxElem != 2)
      return - 1;

    // the widest run must be the middle one and span 2/7 to 4/7 of the total
    if( (buckets[2] < ( (tot * 2) / 7)) || (buckets[2] > 2 * ( (tot * 2) / 7)))
      return - 1;

    if ( (buckets[0] > ( (tot * 2) / 7)) ||
        (buckets[1] > ( (tot * 2) / 7)) ||
        (buckets[4] > ( (tot * 2) / 7)) ||
        (buckets[3] > ( (tot * 2) / 7)))
      return - 1;

    if ( (buckets[0] < (tot / 14)) ||
        (buckets[1] < (tot / 14)) ||
        (buckets[4] < (tot / 14)) ||
        (buckets[3] < (tot / 14)))
      return - 1;

    return 1;
  }

}
