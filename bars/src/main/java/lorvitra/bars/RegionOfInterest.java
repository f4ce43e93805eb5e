/*
 * Accumulates the pixels of one region and tracks its bounding box plus eight extreme points: the
 * pixels furthest up, down, left and right, and furthest along both diagonals (x+y and x-y).
 * Pixels arrive through addPixel or merge, and each is also passed to the listener when one is
 * set. Once the region is complete, collectRegions tests it against shape classes 5 and 17. For
 * each class it fits up to two parallelogram outlines from the extreme points and appends passing
 * regions to caller-supplied lists, possibly twice with different outlines. The outline and
 * squareish flag are set only during that step.
 */
package lorvitra.bars;

import java.awt.Color;
import java.util.ArrayList;

class RegionOfInterest implements Cloneable
{
    /**
     * Bounding box of all added pixels, inclusive on both ends.
     */
    private int minX, maxX, minY, maxY;
    /**
     * Partner coordinates of the axis extremes: topX is the x of the pixel that set minY, leftY
     * the y of the pixel that set minX, and so on.
     */
    private int topX, leftY, rightY, bottomX;
    /**
     * Points with the smallest and largest x+y and x-y, which are the extremes along the two
     * diagonal directions.
     */
    private int minSumX, maxSumX, minDiffX, maxDiffX;
    private int minSumY, maxSumY, minDiffY, maxDiffY;
    private BarAccumulator listener;
    private boolean squareish;
    private OverlapPolygon outline;
    private ScanContext context;
    int pixelCount;

    private static final boolean enabled = false;

    private void resetBounds()
    {
      // The sentinels are never compared against: addPoint overwrites every extreme when
      // pixelCount is 0, so zeroing the count is what restarts accumulation.
      minX = minY = Integer.MAX_VALUE;
      maxX = maxY = Integer.MIN_VALUE;
      pixelCount = 0;
    }


    void reset()  {   resetBounds();   }


    /**
     * Returns short side over long side of the box spanned by two points: 0 for a horizontal or
     * vertical edge, 1 for a 45-degree edge. For example, (0,0) to (10,5) gives 5/10 = 0.5.
     * Identical points give MAX_VALUE.
     */
    private double edgeRatio(int x1, int y1, int x2, int y2)
    {
      int dx = Math.abs(x1 - x2);
      int dy = Math.abs(y1 - y2);
      int small = Math.min(dx, dy);
      int large = Math.max(dx, dy);

      if (large == 0) return Double.MAX_VALUE;
      return (double)small / (double)large;
    }


    /**
     * Treats pixels as unit squares, so minX=0 and maxX=9 give a center x of 5.0.
     */
    DoublePoint center()  {  return new DoublePoint((minX+maxX+1)/2.0, (minY+maxY+1)/2.0); }
    int height()  {  return maxY - minY + 1;  }
    int width()   {  return maxX - minX + 1;  }


    // Picks the longest diagonal among the extreme points (axis-aligned or rotated by 45 degrees)
    // and builds up to two parallelograms from the corners that are roughly perpendicular to it.
    private OverlapPolygon[] buildOutlines(int id)
    {
      double top_right    = edgeRatio(topX, minY, maxX,  rightY);
      double right_bottom = edgeRatio(maxX,  rightY, bottomX, maxY);
      double bottom_left  = edgeRatio(bottomX, maxY, minX, leftY);
      double left_top     = edgeRatio(minX, leftY, topX, minY);

      double minS_maxD = edgeRatio(minSumX, minSumY, maxDiffX,   maxDiffY);
      double maxD_maxS = edgeRatio(maxDiffX, maxDiffY, maxSumX,    maxSumY);
      double maxS_minD = edgeRatio(maxSumX, maxSumY, minDiffX,   minDiffY);
      double minD_minS = edgeRatio(minDiffX, minDiffY, minSumX,    minSumY);

      int longestX, longestY, len;
      int longestID = 0;

      // All four edges between the axis extremes are steep (ratio above 0.5), so the region sits
      // near 45 degrees and those extremes are its corners. Only the two axis diagonals are
      // compared; len holds squared lengths.
      if ((top_right > 0.5) && (right_bottom > 0.5) && (bottom_left > 0.5) && (left_top > 0.5))
      {
        longestX = minX - maxX;
        longestY = leftY - rightY;
        longestID = 0;
        len = longestX * longestX + longestY * longestY;

        int tempX = topX - bottomX;
        int tempY = minY - maxY;
        int dist = tempX * tempX + tempY * tempY;

        if (dist > len)
        {
          longestID = 1;
          len = dist;
        }
      }
      else
      {
        // All edges between the diagonal extremes are near axis-aligned, so the region is roughly
        // upright and the sum and difference points are its corners.
        if ((minS_maxD < 0.5) && (maxD_maxS < 0.5) && (maxS_minD < 0.5) && (minD_minS < 0.5))
        {
          longestX = maxDiffX - minDiffX;
          longestY = maxDiffY - minDiffY;
          longestID = 2;
          len = longestX * longestX + longestY * longestY;

          int tempX = minSumX - maxSumX;
          int tempY = minSumY - maxSumY;
          int dist = tempX * tempX + tempY * tempY;

          if (dist > len)
          {
            longestID = 3;
            len = dist;
          }
        }
        else
        {
          // The orientation is unclear, so the longest of all four candidate diagonals wins.
          longestX = minX - maxX;
          longestY = leftY - rightY;
          longestID = 0;
          len = longestX * longestX + longestY * longestY;

          int tempX = topX - bottomX;
          int tempY = minY - maxY;
          int dist = tempX * tempX + tempY * tempY;

          if (dist > len)
          {
            len = dist;
            longestID = 1;
          }

          tempX = maxDiffX - minDiffX;
          tempY = maxDiffY - minDiffY;
          dist = tempX * tempX + tempY * tempY;

          if (dist > len)
          {
            len = dist;
            longestID = 2;
          }

          tempX = minSumX - maxSumX;
          tempY = minSumY - maxSumY;
          dist = tempX * tempX + tempY * tempY;

          if (dist > len)
          {
            len = dist;
            longestID = 3;
          }
        }
      }

      // Corners 0 and 2 are the ends of the chosen diagonal; corners 1 and 3 are the remaining
      // extremes on either side of it.
      int[] x = new int[4];
      int[] y = new int[4];
      int vx1, vy1, vx2, vy2;

      if (longestID == 0)
      {
        x[0] = minX;   y[0] = leftY;
        x[2] = maxX;   y[2] = rightY;
        x[1] = topX;   y[1] = minY;
        x[3] = bottomX;  y[3] = maxY;
      }

      if (longestID == 1)
      {
        x[0] = topX;   y[0] = minY;
        x[2] = bottomX;  y[2] = maxY;
        x[1] = maxX;   y[1] = rightY;
        x[3] = minX;   y[3] = leftY;
      }

      if (longestID == 2)
      {
        x[0] = maxDiffX;   y[0] = maxDiffY;
        x[2] = minDiffX;   y[2] = minDiffY;
        x[1] = maxSumX;   y[1] = maxSumY;
        x[3] = minSumX;   y[3] = minSumY;
      }

      if (longestID == 3)
      {
        x[0] = minSumX;   y[0] = minSumY;
        x[2] = maxSumX;   y[2] = maxSumY;
        x[1] = maxDiffX;  y[1] = maxDiffY;
        x[3] = minDiffX;  y[3] = minDiffY;
      }

      vx1 = x[3] - x[0];
      vx2 = x[3] - x[2];
      vy1 = y[3] - y[0];
      vy2 = y[3] - y[2];

      // A small dot product means a near-right angle at corner 3. It is compared against the
      // squared diagonal divided by 25 for shape 5 and by 9 for shape 17. For a 10x10 square, the
      // diagonal squared is 200 and the dot product is 0, under 200/9 = 22.
      int dotProduct = Math.abs(vx1 * vx2 + vy1 * vy2);

      OverlapPolygon[] poly = new OverlapPolygon[2];
      int polyCount = 0;
      int divisor;

      if (id == 5)  divisor = 25;
      else          divisor = 9;

      if (dotProduct < len / divisor)
      {
        double len1 = Math.sqrt(vx1 * vx1 + vy1 * vy1);
        double len2 = Math.sqrt(vx2 * vx2 + vy2 * vy2);
        double ratio = Math.max(len1, len2) / Math.min(len1, len2);

        // Side-length ratios accepted for shape 5 are up to 1.3 or between 1.7 and 4.8; for shape
        // 17 they are up to 1.5. Any other id yields no polygons.
        if ( ((id == 5  &&  (ratio <= 1.3  ||  (ratio >= 1.7 && ratio <= 4.8))) || (id == 17 && ratio <= 1.5)) )
        {
          int[] x2 = new int[4];
          int[] y2 = new int[4];

          x2[0] = x[0];   y2[0] = y[0];
          x2[2] = x[2];   y2[2] = y[2];
          x2[3] = x[3];   y2[3] = y[3];
          // Corner 1 is rebuilt as x0 + x2 - x3, so the outline is an exact parallelogram rather
          // than the measured fourth extreme.
          x2[1] = x2[0] + x2[2] - x2[3];
          y2[1] = y2[0] + y2[2] - y2[3];

          if (ratio < 1.5)  squareish = true;

          poly[polyCount] = new OverlapPolygon(x2, y2, 4);
          polyCount++;
        }
      }

      // Same test with the right angle at corner 1, completing the parallelogram through corner 3
      // instead.
      vx1 = x[1] - x[0];
      vx2 = x[1] - x[2];
      vy1 = y[1] - y[0];
      vy2 = y[1] - y[2];
      dotProduct = Math.abs(vx1 * vx2 + vy1 * vy2);

      if (dotProduct < len / divisor)
      {
        double len1 = Math.sqrt(vx1 * vx1 + vy1 * vy1);
        double len2 = Math.sqrt(vx2 * vx2 + vy2 * vy2);

        double ratio = Math.max(len1, len2) / Math.min(len1, len2);

        if ((id == 5 && (ratio <= 1.3 || (ratio >= 1.7 && ratio <= 4.8))) || (id == 17 && ratio <= 1.5))
        {
          int[] x2 = new int[4];
          int[] y2 = new int[4];

          x2[0] = x[0];    y2[0] = y[0];
          x2[2] = x[2];    y2[2] = y[2];
          x2[1] = x[1];    y2[1] = y[1];

          x2[3] = x2[0] + x2[2] - x2[1];
          y2[3] = y2[0] + y2[2] - y2[1];

          if (ratio < 1.5) squareish = true;

          // If the first parallelogram was rejected, polyCount is still 0 and this outline lands
          // in slot 0. So poly[1] is filled only when both tests pass.
          poly[polyCount] = new OverlapPolygon(x2, y2, 4);
        }
      }

      return(poly);
    }


    void addPixel(int x, int y)
    {
      // The current count is passed so that the very first pixel seeds every extreme.
      addPoint(x, y, pixelCount);
      pixelCount++;
      if (listener != null)  listener.addPoint(x, y);
    }  


    void addPoint(int x, int y, int pixelCount)
    {
      // On the first pixel, all sixteen extreme coordinates take this point, so the comparisons
      // below start from real values.
      if (pixelCount == 0)
      {
        minSumX  = maxSumX  = minDiffX = maxDiffX = maxX = minX = bottomX = topX = x;
        minSumY  = maxSumY  = minDiffY = maxDiffY = rightY = leftY = maxY = minY = y;
      }

      // Strict comparisons keep the earliest pixel on ties for the axis extremes. The diagonal
      // tests below use <= and >=, so the latest tied pixel wins there.
      if (y < minY)  {  minY = y;  topX = x;  }
      if (y > maxY)  {  maxY = y;  bottomX = x;  }
      if (x < minX)  {  minX = x;  leftY = y;  }
      if (x > maxX)  { maxX = x;  rightY = y;  }

      if ( (x+y) <= (minSumX + minSumY) )    {    minSumX = x;  minSumY = y;  }
      if ( (x+y) >= (maxSumX + maxSumY) )    {    maxSumX = x;  maxSumY = y;  }
      if ( (x-y) <= (minDiffX - minDiffY) )  {    minDiffX = x; minDiffY = y; }
      if ( (x-y) >= (maxDiffX - maxDiffY) )  {    maxDiffX = x; maxDiffY = y; }
    }


    /**
     * roi's eight extreme points extend the bounds here. They are pixels that roi.pixelCount
     * already holds, so the total grows by roi.pixelCount alone.
     */
    void merge(RegionOfInterest roi)
    {
      // addPixel also passes each of these points to the listener.
      addPixel(roi.bottomX,    roi.maxY);
      addPixel(roi.minX,       roi.leftY);
      addPixel(roi.maxDiffX,   roi.maxDiffY);
      addPixel(roi.minSumX,    roi.minSumY);
      addPixel(roi.maxX,       roi.rightY);
      addPixel(roi.maxSumX,    roi.maxSumY);
      addPixel(roi.minDiffX,   roi.minDiffY);
      addPixel(roi.topX,       roi.minY);
      pixelCount += roi.pixelCount - 8;
    } 


    boolean collectRegions(ArrayList shape5List, ArrayList shape17List)
    {
      boolean success = false;

      // Both classes are tried when both lists are given; the result is true if either accepted
      // the region.
      if (shape5List  != null)  success |= collect5(shape5List);
      if (shape17List != null)  success |= collect17(shape17List);

      return(success);
    }


    private boolean collect5(ArrayList shape5List)
    {
      // listener is dereferenced here without a check, so it must be set for shape 5. Its verdict
      // gates any outline fitting.
      boolean success = listener.extractBar(this);

      if (success)
      {
        OverlapPolygon[] poly = buildOutlines(5);
        if (poly[0] == null)  success = false;

        if (poly[0] != null)
        {
          outline = poly[0];

          synchronized(shape5List)
          {
            shape5List.add(this);
          }
        }

        // poly[1] is non-null only if poly[0] was also built, so a clone is added only alongside
        // the original.
        if (poly[1] != null)
        {
          try
          {
            // The shallow copy shares listener and context and differs only in outline, so one
            // region can appear twice in the list.
            RegionOfInterest clonedRoi = (RegionOfInterest) clone();
            clonedRoi.outline = poly[1];

            synchronized(shape5List)
            {
              shape5List.add(clonedRoi);
            }
          }
          catch (CloneNotSupportedException e)
          { }
        }
      }

      return (success);
    }        


    private boolean collect17(ArrayList shape17List)
    {
      boolean success = true;

      // Size gates: at least 36 pixels, a span of at least 10 in each axis, at most 60000 pixels,
      // and a span of at most 350. Passing these guarantees width and height of at least 11, so
      // the divisions below never divide by zero.
      boolean reject = (pixelCount < 36   ||    (maxX - minX < 10)   ||    (maxY - minY < 10));
      reject |= (pixelCount > 60000  ||   (maxX-minX > 350  ||  maxY-minY > 350));

      if (reject)  success = false;

      if (!reject)
      {
        int w = width();
        int h = height();

        // Integer percentage of the bounding box covered; for example, 100 pixels in a 20x20 box
        // gives 25, which passes the 20 to 60 band.
        int percentageFull = pixelCount * 100 / (w * h);
        // An aspect ratio above 1.5 is rejected below.
        double ratio = (double)Math.max(w,h)  /  Math.min(w,h);

        if (percentageFull < 20)
        {
          reject = true;
          success = false;
          Color color = Color.yellow;
        }
        else if (percentageFull > 60)
        {
          reject = true;
          success = false;
          Color color = Color.orange;
        }
        else if (ratio > 1.5)
        {
          reject = true;
          success = false;
          Color color = Color.cyan;
        }
      }

      if (!reject)
      {
        OverlapPolygon[] poly = buildOutlines(17);

        if (poly[0] == null)
        {
          reject = true;
          success = false;
          Color color = Color.pink;
        }

        if (poly[0] != null)
        {
          outline = poly[0];    
          // The lists may be shared between regions, so each add locks on the list itself.
          synchronized(shape17List)
          {
            shape17List.add(this);
          }
        }

        if (poly[1] != null)
        {
          try
          {
            RegionOfInterest clonedRoi = (RegionOfInterest) clone();
            clonedRoi.outline = poly[1];

            synchronized(shape17List)
            {
              shape17List.add(clonedRoi);
            }
          }
          catch (CloneNotSupportedException e)
          { }
        }
      }

      return(success);
    }


    boolean isSquareish()      { return(squareish);  }

    OverlapPolygon getOutline()     { return(outline);  }
  

    public String toString()
    {
      return("ROI: pixelCount = " + pixelCount + "\t top = (" + topX + "," + minY + ")\t right = (" + maxX + "," + 
              rightY + ")\t bot = (" + bottomX + "," + maxY + ")\t left = (" + minX + "," + leftY + ")\t poly = " + outline);
    }


    RegionOfInterest(BarAccumulator roiListener, ScanContext context)
    {
      listener = roiListener;
      this.context = context;
      // reset zeroes pixelCount, which makes the first addPixel seed all extremes.
      reset(); 
    }
}
