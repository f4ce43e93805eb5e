package lorvitra.bars;

import java.awt.Rectangle;
import java.util.ArrayList;

class FinderPattern {

    private static final boolean verbose = false;


    private ScanContext context;
    private Edge first;
    private Edge second;
    private DoublePoint center;
    private RegionOfInterest region;
    private boolean confirmed;


    ////////////////
    // Constructs //
    ////////////////


    FinderPattern(Edge scanLines1, Edge scanLines2, ScanContext context) {
        // The center is the middle of the overlap of the two scan-line unions; dividing by 2.0
        // keeps half pixels.
        Rectangle intersection = scanLines1.getUnion().intersection(scanLines2.getUnion());
        center = new DoublePoint(intersection.x + intersection.width/2.0,
                                 intersection.y + intersection.height/2.0);
        confirmed = false;
        first = scanLines1;
        second = scanLines2;
        this.context = context;
    }


    /**
     * Patterns built from a region have no edges, so first and second stay null, which toString
     * checks.
     */
    FinderPattern(RegionOfInterest roi, ScanContext context) {
        center = roi.center();
        region = roi;
        this.context = context;
    }


    /////////////
    // Methods //
    /////////////


    void markConfirmed() {confirmed = true;}
    boolean isConfirmed() {return confirmed;}


    DoublePoint getCenter() {return center;}


    int getRegionWidth() {return region.width();}
    int getRegionHeight() {return region.height();}


    Edge getFirst() {return first;}
    Edge getSecond() {return second;}


    int compareAlignment(FinderPattern fp1, FinderPattern fp2) {
        // This uses integer division: average widths 14 and 18 give 32 / 4 = 8, so distances may
        // differ by less than 16.
        final int moduleSize = (first.getAvgWidth() + second.getAvgWidth()) / (2 + 2);
        final double modSize2 = moduleSize * 2;

        // fp1 and fp2 must be about equally far from this center and form a right angle at it.
        double dist1 = center.distance(fp1.center);
        if (Math.abs(dist1 - center.distance(fp2.center)) >= modSize2) {return 0;}
        // 1.4 approximates the square root of 2, the hypotenuse-to-leg ratio of a right isosceles
        // triangle. Legs of 100 expect fp1 and fp2 to lie about 140 apart.
        if (Math.abs(fp2.center.distance(fp1.center) - (1.4 * dist1)) >= modSize2) {return 0;}

        // fp1 and fp2 are at the corners of one side of the triangle and the center finder pattern is
        // at one corner.  If fp1 is to the right of the center and fp2 below, then this returns 1.
        double x1 = fp1.center.x - center.x, y1 = fp1.center.y - center.y;
        double x2 = fp2.center.x - center.x, y2 = fp2.center.y - center.y;
        // The larger component of fp1's offset decides which product gives the sign. The two signs
        // tell the two orientations apart, and 0 means no right-angle fit.
        if (Math.abs(x1) > Math.abs(y1)) {return (x1*y2 > 0.0) ? 1 : -1;}
        else {return (y1*x2 > 0.0) ? -1 : 1;}
    }


    // Same as compareAlignment above, but takes the module size from the region.
    int compareRegionSize(FinderPattern fp1, FinderPattern fp2) {
        // A 20 by 22 region gives 42 / 4 = 10, so the tolerance is 20.
        final int moduleSize = (region.height() + region.width()) / (2 + 2);
        final double modSize2 = moduleSize * 2;
        double dist1 = center.distance(fp1.center);
        if (Math.abs(dist1 - center.distance(fp2.center)) >= modSize2) {return 0;}
        if (Math.abs(fp2.center.distance(fp1.center) - (1.4 * dist1)) >= modSize2) {return 0;}
        double x1 = fp1.center.x - center.x, y1 = fp1.center.y - center.y;
        double x2 = fp2.center.x - center.x, y2 = fp2.center.y - center.y;
        if (Math.abs(x1) > Math.abs(y1)) {return (x1*y2 > 0.0) ? 1 : -1;}
        else {return (y1*x2 > 0.0) ? -1 : 1;}
    }


    // Build a shape on each side of the line from this center to align1 and see what other
    // finder patterns lie in these shapes.  If other finder patterns lie on both sides then
    // declare ambiguity.
    boolean isUnambiguous(FinderPattern align1, ArrayList allFinders) {
        if (allFinders.size() <= 3) {return true;}  // This one is okay, there are at most 3 finder patterns.
        double centerX = this.center.x, centerY = this.center.y;
        double align1X = align1.center.x, align1Y = align1.center.y;
        // (dx, dy) is two thirds of the vector from align1 to this center. Offsetting both ends by
        // (-dy, dx) or (dy, -dx) builds rectangles of that depth on opposite sides of the line.
        double dx = 2.0 * (centerX - align1X) / 3.0, dy = 2.0 * (centerY - align1Y) / 3.0;
        int[] xPts = new int[4], yPts = new int[4];
        xPts[0] = (int)centerX; yPts[0] = (int)centerY;
        xPts[1] = (int)align1X; yPts[1] = (int)align1Y;
        xPts[2] = (int)(align1X - dy); yPts[2] = (int)(align1Y + dx);
        xPts[3] = (int)(centerX - dy); yPts[3] = (int)(centerY + dx);
        OverlapPolygon shape1 = new OverlapPolygon(xPts, yPts, 4);
        xPts[0] = (int)centerX; yPts[0] = (int)centerY;
        xPts[1] = (int)align1X; yPts[1] = (int)align1Y;
        xPts[2] = (int)(align1X + dy); yPts[2] = (int)(align1Y - dx);
        xPts[3] = (int)(centerX + dy); yPts[3] = (int)(centerY - dx);
        OverlapPolygon shape2 = new OverlapPolygon(xPts, yPts, 4);
        boolean partner1 = false, partner2 = false;
        for (int i = 0; i < allFinders.size(); i++) {
            FinderPattern fp = (FinderPattern)allFinders.get(i);
            // FinderPattern does not override equals, so this skips only these same two objects.
            if (fp.equals(this)|| fp.equals(align1)) {continue;}
            // The flags only ever turn on; a finder on each side means ambiguity.
            if (partner1 == true || shape1.containsPoint(fp.center)) {partner1 = true;}
            if (partner2 == true || shape2.containsPoint(fp.center)) {partner2 = true;}
            if (partner1 && partner2) {return false;}
        }
        return true;
    }


    public String toString() {
        if (first != null) {
            return new String("QrFinderPattern (" + center.x + "," + center.y + ")" +
                          "   bwBound = " + first.getBwBound() + " width = " + first.getAvgWidth() +
                          " height = " + second.getAvgWidth());
        } else {
            return new String("QrFinderPattern (" + center.x + "," + center.y + ")");
        }
    }

}
