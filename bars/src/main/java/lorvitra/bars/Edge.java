/*
 * Edge models one straight edge of a bar pattern, built from run rectangles whose sample points
 * are folded into running least-squares sums. Callers grow an edge with matches and addScan, then
 * refineLine fits x = a*y + b for directions 90 and 270 or y = a*x + b for 180 and 360, dropping
 * outliers until the fit holds or too few scans remain. Fitted edges are paired with matchesEdge
 * or compared with nearlyEquals. Afterwards refine stretches the line's ends by tracing short
 * segments across it through BarReader and testing each run list with checkProfile against an
 * averaged profile. Further constructors build edges offset from or copied from a fitted edge, or
 * straight from a line.
 */
package lorvitra.bars;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

class Edge {

    private static final boolean VERBOSE = false;
    /**
     * Kinds for the Edge(int, Edge) constructor; only TYPE_MID changes its behaviour there, and
     * every other value uses the longer offset.
     */
    static final int TYPE_START = 0;
    static final int TYPE_END = 1;
    static final int TYPE_MID = 2;
    static final int TYPE_SOLID = 3;
    private ScanContext owner;
    private int position; 
    int index; 
    /**
     * One of 90, 180, 270 or 360: 90 and 270 give lines solved for x from y, with scans measured
     * by width; the others are solved for y, with scans measured by height.
     */
    private int direction;
    private boolean start;
    private double gradient;
    private double intercept;
    private boolean refined;
    private double spacing;
    /**
     * avgWidth is the symbol width passed to the constructor and sizes the run profile in refine
     * and checkProfile; width below is either fixed or -1, meaning getAvgWidth derives it from
     * totalLength and the scan count.
     */
    private int avgWidth;
    private int width;
    private int totalLength;
    private ArrayList scans;
    private Rectangle bounds;
    private ElementLink line;
    boolean done;
    /**
     * Running sums of sample points, kept in step with the scans list by addScan and by outlier
     * removal in refineLine, so a fit never rereads the rectangles.
     */
    private double sumX = 0, sumY = 0, sumXY = 0, sumXX = 0, sumYY = 0;
    private int bwBound;
    private int sum = 0, count = 0;
    private Pdf417RowIndicator group;
    private ArrayList linkedEdges = null;

    /**
     * Truncated integer mean of the values given to addSample, 0 before any sample; samples 5 and
     * 6 give 5.
     */
    int average()
    {
      if (count == 0)
         return 0;
      else
         return sum / count;
    }

    void addSample(int x)
    {
        sum += x;
        count++;
    }

    /**
     * Starts an edge from its first run; width -1 lets getAvgWidth follow the scans, and the
     * addScan call seeds the sums so the edge begins with one scan.
     */
    Edge (int direction, int position, Rectangle rect, boolean start,
         double spacing, int avSymbWidth, int bwBound)
    {
        this.position = position;
        this.direction = direction;
        this.start = start;
        this.spacing = spacing;
        this.avgWidth = avSymbWidth;
        this.bwBound = bwBound;
        done = false;
        refined = false;
        scans = new ArrayList();
        totalLength = 0;

        width = -1;
        addScan (rect);
    }
    
    /**
     * Same as the constructor above, also recording the ScanContext.
     */
    Edge (int direction, int position, Rectangle rect, boolean start,
         double spacing, int avSymbWidth, int bwBound, ScanContext owner)
    {
      this(direction, position, rect, 
           start,
         spacing, avSymbWidth, bwBound);
      
      this.owner = owner;
     
    }

    // creates an edge offset from prev, by a distance determined by type.
    Edge (int type, Edge prev)
    {
      // Precondition: prev.line must be set, and prev.width should be set, since a width of -1
      // yields a negative offset. The new edge has no scans, so only its line and direction are
      // meaningful.
      direction = prev.direction;
      start = false;
      int offset = 47;
      if (type == TYPE_MID)
         offset = 20;
      // Multiplied before dividing, in int arithmetic: prev.width 22 gives 47 * 22 / 11 = 94, or
      // 40 for TYPE_MID.
      offset = offset * prev.width / 11;
      // The offset is split so that |dx| + |dy| equals it, with the share on the main axis
      // shrinking as the gradient grows. For direction 90, gradient 0 gives dx = 94 and dy = 0;
      // gradient 1 gives 47 and 47, with dy negated because the gradient is positive.
      double dx = 0, dy = 0;
      switch (direction)
      {
         case 90: dx = offset / (1 + Math.abs (prev.gradient));
                  dy = offset - dx;
                  if (prev.gradient > 0)
                     dy = -dy;
                  break;
         case 180: dy = offset / (1 + Math.abs (prev.gradient));
                  dx = offset - dy;
                  if (prev.gradient > 0)
                     dx = -dx;
                  break;
         case 270: dy = offset / (1 + Math.abs (prev.gradient));
                  dx = -dy;
                  dy = offset - dy;
                  if (prev.gradient < 0)
                     dy = -dy;
                  break;
         case 360: dx = offset / (1 + Math.abs (prev.gradient));
                  dy = -dx;
                  dx = offset - dx;
                  if (prev.gradient < 0)
                     dx = -dx;
                  break;
      }

      // Both ends move by the same vector, so the new line is parallel to prev's.
      line = new ElementLink (prev.line.getX1() + dx, prev.line.getY1() + dy,
                           prev.line.getX2() + dx, prev.line.getY2() + dy);
      refined = false;
   }

   /**
    * Edge with a known line; done = true makes refine return at once, and the width copied from
    * prev lets getAvgWidth work without scans.
    */
   Edge (Edge prev, ElementLink line, int bwBound) 
   {
      start = false;
      this.line = line;
      width = prev.getAvgWidth();
      done = true;
      refined = false;
      this.bwBound = bwBound;
   }

   /**
    * Minimal edge holding only a line and a bound; scans stay null and width and direction stay 0.
    */
   Edge (ElementLink line, int bwBound) 
   {
      this.line = line;
      this.bwBound = bwBound;
   }

   /**
    * Freezes the current scan average, so later scan changes no longer alter getAvgWidth, and
    * nearlyEquals and the offset constructor see a real width.
    */
   void updateWidth()
   {
      width = getAvgWidth();
   }

   /**
    * After this scans is null, so addScan, matches, getUnion, refineLine and a getAvgWidth that
    * still has width -1 can no longer be called.
    */
   void release()
   {
      scans.clear();
      scans = null;
      if (linkedEdges != null)
      {
         linkedEdges.clear();
         linkedEdges = null;
      }
   }

   int getBwBound()
   {
      return bwBound;
   }

   int getDirection()
   {
      return direction;
   }

   int getPosition()
   {
      return position;
   }

   ArrayList getScans()
   {
      return scans;
   }

   /**
    * Computed once and cached, so scans added afterwards are not reflected; at least one scan is
    * needed.
    */
   Rectangle getUnion()
   {
      if (bounds == null)
      {
         bounds = (Rectangle) scans.get(0);
         Iterator it = scans.iterator();
         while (it.hasNext())
         {
            bounds = bounds.union ((Rectangle) it.next());
         }
      }
      return bounds;
   }

   ElementLink getLine()
   {
      return line;
   }

   DoublePoint getStartPoint()
   {
      return line.getStart();
   }

   DoublePoint getEndPoint()
   {
      return line.getEnd();
   }

   Rectangle getBounds()
   {
      return line.getBounds();
   }

   void setGroup (Pdf417RowIndicator group)
   {
      this.group = group;
   }

   Pdf417RowIndicator getGroup()
   {
      return group;
   }

   public String toString()
   {
      String s = "";
      s = s + (start ? "startEdge" : "endEdge");
      s = s + " >> ";
      s = s + "  direction=" + direction;
      // The gradient is shown as a truncated integer scaled by 100, so 0.257 prints as 25.
      s = s + "  gradient=" + (int) (gradient * 100);
      s = s + "  intercept=" + (int) intercept;
      if (line != null)
         s = s + "  line=(" + (int) line.getX1() + " , " + (int) line.getY1() + " )  (" + 
            (int) line.getX2() + " , " + (int) line.getY2() + " )";
      s = s + "  bwBound = " + bwBound;
      s = s + (scans == null ? "" : "  scans=" + scans.size());
      if (group != null)
         s = s + "\r\n" + group;
      return s;      
   }

   /**
    * A scan with the same x and y as the last one is ignored, so it does not weight the fit twice.
    */
   void addScan (Rectangle rect)
   {
      int size = scans.size();
      if (size > 0)
      {
         Rectangle last = (Rectangle) scans.get(size - 1);
         if (last.x == rect.x && last.y == rect.y)
            return;
      }
      // Length along the run: width for 90/270, height otherwise. getAvgWidth divides this total
      // by the scan count.
      totalLength += (direction == 90 || direction == 270 ? rect.width :
            rect.height);
      int x = 0, y = 0;
      // The sample point is one side of the run, picked by direction and start. 90 and 180 use the
      // left or top side for start edges and the right or bottom side otherwise, and 270 and 360
      // do the reverse; matches and refineLine test the same sides.
      switch (direction)
      {
         case 90: x = rect.x;
                  if (!start)
                     x += rect.width - 1;    // right side
                  y = rect.y;
                  break;
         case 180: x = rect.x;
                  y = rect.y;
                  if (!start)
                     y += rect.height - 1;   // bottom
                  break;
         case 270: x = rect.x;
                  if (start)
                     x += rect.width - 1;    // right side
                  y = rect.y;
                  break;
         case 360: x = rect.x;
                  y = rect.y;
                  if (start)
                     y += rect.height - 1;   // bottom
                  break;
      }
      sumX += x;
      sumY += y;
      sumXY += x * y;
      sumXX += x * x;
      sumYY += y * y;
      scans.add (rect);
   }

   /**
    * With width -1 this is the integer mean of the run lengths: runs of 10, 12 and 14 give 12.
    */
   int getAvgWidth()
   {
      return (width == -1 ? totalLength / scans.size() : width);
   }

   // Returns true if r is contiguous with "this" edge
   boolean matches (Rectangle r, boolean strict)
   {
      // Tests whether r continues this edge. The tolerance is getAvgWidth()/delta in integer
      // terms: an average of 12 allows 2 pixels strict and 6 loose, while an average of 5 gives a
      // strict tolerance of 0, and a less-than test against 0 cannot pass.
      boolean horizontal = (direction == 90 || direction == 270);
      Rectangle last = (Rectangle) scans.get(scans.size() - 1);
      int delta = strict ? 6 : 2;

      {
         // r must lie within tolerance of the last scan across the run direction, i.e. on a nearby
         // row for 90/270 or column otherwise.
         if (horizontal)
         {
            if (Math.abs (r.y - last.y) > getAvgWidth() / delta)
               return false;
         }
         else
         {
            if (Math.abs (r.x - last.x) > getAvgWidth() / delta)
               return false;
         }
      }

      int size = scans.size();
      // With one scan there is no line yet: loose matching needs the two runs to overlap, and
      // strict matching needs their start and length each within tolerance.
      if (size == 1)
      {
         if (!strict)
         {
            if (horizontal)
               return r.x + r.width - 1 >= last.x &&
                       r.x <= last.x + last.width - 1;
            else
               return r.y + r.height - 1 >= last.y &&
                       r.y <= last.y + last.height - 1;
         }
         else
         if (horizontal)
            return Math.abs (r.x - last.x) < getAvgWidth() / delta &&
                    Math.abs (r.width - last.width) < getAvgWidth() / delta;
         else
            return Math.abs (r.y - last.y) < getAvgWidth() / delta &&
                    Math.abs (r.height - last.height) < getAvgWidth() / delta;         
      }

      // Least-squares fit from the sums, as in refineLine: a is the slope and b = meanX / meanY
      // the intercept, with meanY holding the shared denominator. For 90/270, x is regressed on y.
      double meanX, meanY;
      double a, b;
      a = size * sumXY - sumX * sumY;
      if (horizontal)
      {
         meanY = size * sumYY - sumY * sumY;
         meanX = sumYY * sumX - sumXY * sumY;
      }
      else
      {
         meanY = size * sumXX - sumX * sumX;
         meanX = sumXX * sumY - sumXY * sumX;
      }
      a = a / meanY;
      b = meanX / meanY;

      // The side of r that addScan would sample must lie within tolerance of the line's prediction
      // at r's row or column.
      if (horizontal)
      {
         // x = ay + b
         double x1 = a * r.y + b;
         if ((direction == 90 && start) || (direction == 270 && !start))
            return (Math.abs (r.x - x1) < getAvgWidth() / delta);
         else
            return (Math.abs ((r.x + r.width - 1) - x1) < getAvgWidth() / delta);
      }
      else
      {  // y = ax + b
         double y1 = a * r.x + b;
         if ((direction == 180 && start) || (direction == 360 && !start))
            return (Math.abs (r.y - y1) < getAvgWidth() / delta);
         else
            return (Math.abs ((r.y + r.height - 1) - y1) < getAvgWidth() / delta);
      }
   }

   /**
    * Shifts the line by (x, y) but folds only the solved-for coordinate into intercept: x for
    * 90/270, y otherwise.
    */
   void moveLine (int x, int y)
   {
      getLine().shift (x, y);
      if (direction == 90 || direction == 270)
         intercept += x;
      else
         intercept += y;
   }

   // Returns false if no line can be found
  final boolean refineLine (int source)
   {
      // refined is set before fitting, so any later call returns true without refitting.
      if (refined)
         return true;
      refined = true;
      int originForSolid = 9;

      // Source 9 demands at least 8 scans and any other source 3; the loop gives up once removals
      // leave fewer.
      int minscans = (source == originForSolid ? 8 : 3);

      int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
      outer: for ( ; ; )
      {
         int size = scans.size();
         if (size < minscans)
         {
            return false;
         }

         double meanX, meanY;
         double a, b;
         // Each pass refits all remaining scans; gradient and intercept are stored before the
         // outlier test, so they hold the last fit on exit.
         a = size * sumXY - sumX * sumY;
         if (direction == 90 || direction == 270)
         {
            meanY = size * sumYY - sumY * sumY;
            meanX = sumYY * sumX - sumXY * sumY;
         }
         else
         {
            meanY = size * sumXX - sumX * sumX;
            meanX = sumXX * sumY - sumXY * sumX;
         }
         a = a / meanY;
         b = meanX / meanY;
         gradient = a;
         intercept = b;

         double x, y;
         double maxDelta = 0, delta = 0;
         int worst = -1, worstX = -1, worstY = -1, worstLen = -1;
         x1 = Integer.MAX_VALUE; y1 = Integer.MAX_VALUE; x2 = Integer.MIN_VALUE; y2 = Integer.MIN_VALUE;
         // The residual is measured along the solved axis (x - (a*y + b) for 90/270), not
         // perpendicular to the line; extents on the other axis are gathered for the final
         // endpoints.
         for (int i = 0; i < size; i++)
         {
            int x0 = 0, y0 = 0, len = 0;
            Rectangle r = (Rectangle) scans.get (i);
            switch (direction)
            {
               case 90: x0 =r.x;
                        len = r.width;
                        if (!start)
                           x0 += len - 1;
                        y0 = r.y;
                        x = x0 - y0 * a;
                        delta = x - b;
                        if (y0 < y1)
                           y1 = y0;
                        if (y0 > y2)
                           y2 = y0;
                        break;
               case 180: x0= r.x;
                        y0 = r.y;
                        len = r.height;
                        if (!start)
                           y0 += len - 1;
                        y = y0 - x0 * a;
                        delta = y - b;
                        if (x0 < x1)
                           x1 = x0;
                        if (x0 > x2)
                           x2 = x0;
                        break;
               case 270: x0 =r.x;
                        len = r.width;
                        if (start)
                           x0 += len - 1;
                        y0 = r.y;
                        x = x0 -y0 * a;
                        delta = x - b;
                        if (y0 < y1)
                           y1 = y0;
                        if (y0 > y2)
                           y2 = y0;
                        break;
               case 360: x0= r.x;
                        y0 = r.y;
                        len = r.height;
                        if (start)
                           y0 += len-1;
                        y = y0 - x0 * a;
                        delta = y - b;
                        if (x0 < x1)
                           x1 = x0;
                        if (x0 > x2)
                           x2 = x0;
                        break;
            }
            if (Math.abs (delta) > maxDelta)
            {
               maxDelta = Math.abs (delta);
               worst = i;
               worstX = x0;
               worstY = y0;
               worstLen = len;
            }
         }
         // The threshold is getAvgWidth()/4 in integer terms: an average of 12 allows 3, so a scan
         // 5 off is removed. Only one scan is dropped per pass, and lowering totalLength can
         // change the average and so the next threshold.
         if (maxDelta > getAvgWidth() / 4)
         {
            // drop the worst outlier and fit again
            scans.remove (worst);
            sumX -= worstX;
            sumY -= worstY;
            sumXY -= worstX * worstY;
            sumXX -= worstX * worstX;
            sumYY -= worstY * worstY;
            totalLength -= worstLen;
         }
         else
            break outer;
      } // outer loop

      // The endpoints span the smallest to largest row (90/270) or column of the kept scans,
      // placed on the fitted line.
      if (direction == 90 || direction == 270)
         line = new ElementLink (gradient * y1 + intercept, y1,
                              gradient * y2 + intercept, y2);
      else
         line = new ElementLink (x1, gradient * x1 + intercept,
                              x2, gradient * x2 + intercept);
      return true;
   }

   double getGradient()
   {
      return gradient;
   }

   double getIntercept()
   {
      return intercept;
   }

   // matchType 1 expects the same bound on both edges,
   // matchType 2 expects opposite bounds.

   boolean matchesEdge (Edge e, int symbol, int matchType, ScanContext sc)
   {
      // Decides whether e can pair with this edge. The checks run in order, and each can reject:
      // direction, bounds by matchType (other values skip the bound check), order of midpoints,
      // width ratio, gradient, spacing distance, group merge, then a symbol-specific geometry
      // test.
      if (this.direction != e.getDirection())
         return false;

      int eBounds = e.getBwBound();
      // Bound 128 is excluded from type-1 matching even when both edges share it.
      if (matchType == 1)
      {
         if (bwBound != eBounds)
            return false;
         if (bwBound == 128)
            return false;
      }
      else if (matchType == 2)
      {
         // bounds must differ
         if (bwBound == eBounds)
            return false;
      }

      // Midpoints of both lines. This edge must lie before e along its direction: smaller x for
      // 90, larger x for 270, smaller y for 180 and larger y for 360. Next, its average width must
      // lie between 2/3 and twice e's, so an average of 12 for e allows 8 to 24.
      double startX = (getStartPoint().getX() + getEndPoint().getX()) / 2;
      double startY = (getStartPoint().getY() + getEndPoint().getY()) / 2;
      double endX = (e.getStartPoint().getX() + e.getEndPoint().getX()) / 2;
      double endY = (e.getStartPoint().getY() + e.getEndPoint().getY()) / 2;

      if (this.direction == 90)
      {
         if (startX >= endX)
            return false;
      }
      else if (this.direction == 270)
      {
         if (startX <= endX)
            return false;
      }
      else if (this.direction == 180)
      {
         if (startY >= endY)
            return false;
      }
      else if (startY <= endY)   // direction == 360
         return false;

      // make comparison - must be true for each
      if (getAvgWidth() < e.getAvgWidth() * 2 / 3 || getAvgWidth() > e.getAvgWidth() * 2)
      {
         if (sc != null)
            sc.log ("avSymbWidth no match, start = " + getAvgWidth() + "  end = " +
                    e.getAvgWidth());
         return false; // cannot match different symbol sizes
      }

      // The slopes are compared directly; they share one axis convention because the directions
      // already match.
      if (Math.abs (getGradient() - e.getGradient()) > 0.3)
      {
         if (sc != null)
            sc.log ("gradient no match");
         return false;
      }

      // Skipped when either spacing is 0. delta is the gap between the two fitted lines at this
      // edge's start coordinate, and it must be within 4 average widths of width * spacing for
      // each edge: an average of 10 with spacing 17 expects 170 and accepts 130 to 210.
      if (spacing != 0 && e.spacing != 0)
      {
         double delta = 0;
         if (direction == 90 || direction == 270)
            delta = getGradient() * getStartPoint().getY() + getIntercept() -
               e.getGradient() * getStartPoint().getY() - e.getIntercept();
         else
            delta = getGradient() * getStartPoint().getX() + getIntercept() -
               e.getGradient() * getStartPoint().getX() - e.getIntercept();
         delta = Math.abs (delta);
         if (Math.abs (delta - (getAvgWidth() * spacing)) > 4 * getAvgWidth())
         {
            if (sc != null)
               sc.log ("distance1 no match, delta = " + delta + "   avSymbWidth = " + getAvgWidth());
            return false;
         }
         if (Math.abs (delta - (e.getAvgWidth() * e.spacing)) > 4 * e.getAvgWidth())
         {
            if (sc != null)
               sc.log ("distance2 no match");
            return false;
         }
      }

      // When both edges carry row indicator groups, a failed tryMerge rejects the pair; tryMerge
      // is called only when both are present.
      if (getGroup() != null && e.getGroup() != null)
      {
         Pdf417RowIndicator g1 = getGroup();
         Pdf417RowIndicator g2 = e.getGroup();
         if (g1 == null || g2 == null)
            return false;
         if (!g1.tryMerge (g2))
         {
            return false;
         }
      }

      // For symbols 20, 21 and 22, the midpoints must be at least 65 apart along the direction
      // axis, with the sideways drift at most a tenth of that distance: 200 apart with 15 sideways
      // gives 0.075 and passes. Passing here accepts without the projection test below.
      if (symbol == 21 ||
          symbol == 20 ||
          symbol == 22)
      {
         double ratio = 0;
         if (direction == 90 || direction == 270)
         {
            if (Math.abs (endX - startX) < 65)
               return false;
            ratio = (endY - startY) / (endX - startX);
         }
         else
         {
            if (Math.abs (endY - startY) < 65)
               return false;
            ratio = (endX - startX) / (endY - startY);
         }
         if (Math.abs (ratio) > 0.1)
         {
            if (sc != null)
               sc.log ("slope no match");
            return false;
         }
      }
      else
      {
         // check distance from centre to end of line

         double midx = (getStartPoint().getX() + getEndPoint().getX()) / 2;
         double midy = (getStartPoint().getY() + getEndPoint().getY()) / 2;
         double m2 = e.getGradient();
         double c2 = e.getIntercept();
         double newx, newy;
         if (direction == 90 || direction == 270)
         {
            // The point where the line through this edge's midpoint, perpendicular to this edge,
            // crosses e's line, found by solving both line equations together.
            newy = (midy + getGradient() * midx - getGradient() * c2) /
                 (1 + getGradient() * m2);
            newx = newy * m2 + c2;
         }
         else
         {
            newx = (midx + getGradient() * midy - getGradient() * c2) /
                 (1 + getGradient() * m2);
            newy = newx * m2 + c2;
         }
         // midpt holds the length of e, not a point.
         double midpt = e.getStartPoint().distanceTo (e.getEndPoint());

         double d1 = e.getStartPoint().distanceTo (newx, newy);
         double d2 = e.getEndPoint().distanceTo (newx, newy);
         // When both distances are below e's length, the crossing lies between e's ends.
         if (d1 < midpt && d2 < midpt)
            return true;

         // Otherwise a crossing just past an end is accepted: with e's length 100 and average 12,
         // d1 = 105 and d2 = 5 pass because |105 - 100| = 5 < 12.
         if (Math.abs (d1 - midpt) < getAvgWidth() || Math.abs (d2 - midpt) < getAvgWidth())
            return true;
         return false;
      }

      return true;
   }

   /**
    * The list is created on first use; getLinked returns null before that and after release.
    */
   final void addLinked (Edge e)
   {
      if (linkedEdges == null)
         linkedEdges = new ArrayList();
      linkedEdges.add (e);
   }

   void clearLinked()
   {
      if (linkedEdges != null)
         linkedEdges.clear();
   }

   ArrayList getLinked()
   {
      return linkedEdges;
   }

   /**
    * Equal for identity, or when all four endpoint coordinates agree within width/4, or when any
    * endpoint lies within width/4 of the other line by ElementLink.distanceToPoint. The width
    * field is read directly, so it should be set first, e.g. by updateWidth; width 20 gives a
    * tolerance of 5.
    */
   boolean nearlyEquals (Edge e)
   {
      if (this == e)
         return true;
      double delta = width / 4.0;

      if (Math.abs (line.getStart().getX() - e.line.getStart().getX()) < delta &&
          Math.abs (line.getStart().getY() - e.line.getStart().getY()) < delta &&
          Math.abs (line.getEnd().getX() - e.line.getEnd().getX()) < delta &&
          Math.abs (line.getEnd().getY() - e.line.getEnd().getY()) < delta)
         return true;

      double d1 = line.distanceToPoint (e.line.getStart());
      double d2 = line.distanceToPoint (e.line.getEnd());
      double d3 = e.line.distanceToPoint (line.getStart());
      double d4 = e.line.distanceToPoint (line.getEnd());

      double min = Math.min (Math.min (d1, d2),
                              Math.min (d3, d4));
      return (min < delta);
   }

   /**
    * Extends the fitted line's ends. At each position it traces a short segment across the edge,
    * gets run lengths from BarReader.traceLine and keeps positions whose runs pass checkProfile.
    * It needs gradient, intercept and line from refineLine, and avgWidth of at least 3, since the
    * profile has avgWidth - 3 slots. When a group is set, corners go to the group instead.
    */
   void refine (BarReader br, int[] runCounts, ScanContext sc)
   {
      if (done)
         return;
      // (xm, ym) is the unit vector along (1, gradient), and (xadd, yadd) equals width*xm times
      // it: gradient 0 gives xadd = width and yadd = 0, and gradient 1 gives width/2 each,
      // truncated.
      double gr = Math.sqrt (gradient * gradient + 1);
      double ym = gradient / gr;
      double xm = 1 / gr;

      int xadd = (int) (width * xm * xm);
      int yadd = (int) (width * xm * ym);
      int xInc = xadd;
      int yInc = yadd;
      int scaleCheck = xadd;

      //xInc, yInc contain 'width' pixels in the plane.
      int startPos = 0, endPos = 0;
      boolean scanY = true;
      // Turns the vector to point across the line for each direction; for 180 and 360 it is
      // rotated a quarter turn, and positions step along x instead of y.
      switch (direction)
      {
         case 90:
            yInc = -yInc; break;
         case 270:
            xInc = -xInc;  break;
         case 180:
            scanY = false;
            int i = xInc;
            xInc = -yInc;
            yInc = i;
            break;
         case 360:
            scanY = false;
            int j = xInc;
            xInc = yInc;
            yInc = -j;
            break;
      }

      // End edges reverse the vector, so traces run the other way across the line.
      if (!start)
      {
         xInc = -xInc;
         yInc = -yInc;      // go backwards
      }

      // End edges double the reach before describeCorners; in both cases done is set and no
      // scanning happens.
      Pdf417RowIndicator group = this.getGroup();
      if (group != null)
      {
         if (!start)
         {
            xInc *= 2;
            yInc *= 2;
         }
         group.describeCorners (line, -xInc, -yInc);
         done = true;
         return;
      }


      int y, x;
      // The scan range is the line's extent on the axis the equation is solved from.
      if (scanY)
      {
         startPos = (int)line.getStart().getY();
         endPos = (int)line.getEnd().getY();
      }
      else
      {
         startPos = (int)line.getStart().getX();
         endPos = (int)line.getEnd().getX();
      }

      double profile[] = new double[avgWidth - 3];
      int total = 0;
      for (int i = 0; i < avgWidth - 3; i++)
         profile[i] = 0;
      int runLength;
      // First pass: each position that passes with counter -1 adds its runs into profile, and
      // total counts them; dividing afterwards gives mean run lengths. With total 0, later calls
      // use counter 0 and skip the profile comparison.
      for (int testPos = startPos; testPos <= endPos; testPos++)
      {
         if (scanY)
         {
            y = testPos;
            x = (int)(y * gradient + intercept);
         }
         else
         {
            x = testPos;
            y = (int)(x * gradient + intercept);
         }
         // The same bwBound is passed as both bounds of traceLine.
         runLength = br.traceLine (x - xInc, y - yInc, x + xInc, y + yInc,
            runCounts,
            bwBound, bwBound);
         boolean matched = checkProfile (-1, profile, runLength, runCounts, scaleCheck, sc);
         if (matched)
            total++;
      }

      if (total > 0)
      {
         for (int i = 0; i < avgWidth -3; i++)
            profile[i] /= (double) total;
      }

      // now scan backwards
      EdgeTracker maxPositions = new EdgeTracker (startPos, false);

      // Walks back from the start until a failing position lies more than scaleCheck/2 beyond the
      // tracker's getNext; that break is the loop's only exit.
      for (int testPos = startPos; ; testPos--)
      {
         if (scanY)
         {
            y = testPos;
            x = (int)(y * gradient + intercept);
         }
         else
         {
            x = testPos;
            y = (int)(x * gradient + intercept);
         }
         runLength = br.traceLine (x - xInc, y - yInc, x + xInc, y + yInc,
            runCounts,
            bwBound, bwBound);

         if (checkProfile (total, profile, runLength, runCounts, scaleCheck, sc))
            maxPositions.setCurrent (testPos);
         else
         {
            if (maxPositions.getNext() - testPos > scaleCheck / 2)
            {
               break;    // got the start of the line
            }
         }
      }

	  // The start is moved only when the tracker reports a position before startPos.
	  if (maxPositions.getNext() < startPos)	  // i.e., the result is different
      {
         if (scanY)
         {
            line.setX1 (gradient * maxPositions.getNext() + intercept);
            line.setY1 (maxPositions.getNext());
         }
         else
         {
            line.setY1 (gradient * maxPositions.getNext() + intercept);
            line.setX1 (maxPositions.getNext());
         }
      }

      // The same walk runs forward from endPos, moving the end only when a later position is
      // found.
      maxPositions = new EdgeTracker (endPos, true);

      // now scan forwards
      for (int testPos = endPos; ; testPos++)
      {
         if (scanY)
         {
            y = testPos;
            x = (int)(y * gradient + intercept);
         }
         else
         {
            x = testPos;
            y = (int)(x * gradient + intercept);
         }
         runLength = br.traceLine (x - xInc, y - yInc, x + xInc, y + yInc,
            runCounts,
            bwBound, bwBound);
         if (checkProfile (total, profile, runLength, runCounts, scaleCheck, sc))
            maxPositions.setCurrent (testPos);
         else
         {
            if (testPos - maxPositions.getNext() > scaleCheck / 2)
               break;
         }
      }

      if (maxPositions.getNext() > endPos)
      {
         if (scanY)
         {
            line.setX2 (gradient * maxPositions.getNext() + intercept);
            line.setY2 (maxPositions.getNext());
         }
         else
         {
            line.setY2 (gradient * maxPositions.getNext() + intercept);
            line.setX2 (maxPositions.getNext());
         }
      }

      done = true;
   }

   // samples is a work area, contains a profile of the elements.
   private final boolean checkProfile (int counter, double[] samples,
         int len, int[] runCounts, int scaleCheck, ScanContext sc)
   {
      // Validates one traced run list. Runs are summed until the total reaches 3/4 of scaleCheck,
      // and that run must have an odd index, be at least scaleCheck/2 long and be followed by
      // avgWidth-2 to avgWidth+2 more runs. Then counter 0 accepts, a positive counter compares
      // against the averaged profile, and -1 adds the runs into samples.
      int i = 0, t = 0;
      while (i < len)
      {
         t += runCounts[i];
         // Integer arithmetic: scaleCheck 20 needs a running total of 15.
         if (t >= scaleCheck * 3 / 4)  // run reaching three quarters of the scale
            break;
         i++;
      }

      if (i == len)
         return false;           // cant find
      if (i % 2 == 0)
         return false;           // white part is even!
      if (runCounts[i] < scaleCheck / 2)
         return false;           // black part not big enough

      // whiteCount counts runs, not pixels: avgWidth 17 accepts 15 to 19 following runs. Its lower
      // bound keeps every index j + i + 1 used below under len.
      int whiteCount = len - i - 1;
      if (whiteCount < avgWidth - 2 || whiteCount > avgWidth + 2)
         return false; // white part is wrong size

      if (counter == 0)
         return true;              // no reference profile to compare against
      else
      if (counter > 0)
      {
         boolean matched = true;
         for (int j = 0; j < avgWidth - 3; j++)   // starts at white bit
         {
            double error = 2;
            // A run within 2 of half the sample always passes; otherwise it fails below s/2 or
            // above 2s. For s = 6, runs from 1 to 12 pass.
            if (Math.abs (runCounts[j + i + 1] - (samples[j] / 2)) > error)
            {
               if (runCounts[j + i + 1] < samples[j] / 2)
                  matched = false;
               else if (runCounts[j + i + 1] > samples[j] * 2)
                  matched = false;
            }
         }
         return matched;
      }
      // otherwise, store the result
      for (int j = i + 1; j < i + avgWidth - 2 ; j++)
      {
         // Adds the avgWidth-3 runs after index i into samples slots 0 to avgWidth-4.
         samples[j - i - 1] += runCounts[j];
      }
      return true;
   }

}
