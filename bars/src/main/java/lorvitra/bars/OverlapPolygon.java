package lorvitra.bars;

import java.awt.Polygon;
import java.awt.Rectangle;

class OverlapPolygon extends Polygon {

    /**
     * When false, overlapsRectangle reports no overlap for every rectangle.
     */
    private static final boolean enabled = true;


    ////////////////
    // Construtor //
    ////////////////


    OverlapPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        super(xPoints, yPoints, nPoints);
    }


    /////////////
    // Methods //
    /////////////


    boolean containsPoint(DoublePoint pt) {
        // Coordinates are truncated toward zero, so (2.9, -0.5) tests pixel (2, 0).
        return (contains((int)pt.x, (int)pt.y));
    }


    /**
     * Only bounding boxes and the rectangle's four corners are tested. A rectangle that crosses
     * the polygon's edge with no corner inside, without covering its bounds, reports false.
     */
    boolean overlapsRectangle(Rectangle r) {
        if (!enabled) {return false;}

        Rectangle bounds = getBounds();

        // Easy case 1: no bounding box intersection, no overlap.
        if (!bounds.intersects(r)) {return false;}

        // Easy case 2: the rectangle covers this polygon's bounds, or this polygon contains
        // corners of the rectangle, overlap.
        if (bounds.intersection(r).equals(bounds)) {return true;}
        // Right and bottom corners use x + width and y + height, one past the rectangle's last
        // pixel. The bounds test skips the polygon test for corners outside the box.
        if (bounds.contains(r.x, r.y) && contains(r.x, r.y)) {return true;}
        if (bounds.contains(r.x + r.width, r.y) && contains(r.x + r.width, r.y)) {return true;}
        if (bounds.contains(r.x, r.y + r.height) && contains(r.x, r.y + r.height)) {return true;}
        if (bounds.contains(r.x + r.width, r.y + r.height) && contains(r.x + r.width, r.y + r.height)) {return true;}

        return false;
    }


    /**
     * The midpoint checks read indices 0 and 2, so both polygons need at least three points.
     */
    boolean overlapsPolygon(OverlapPolygon poly) {
        // Easy case 1: no bounding box intersection, no overlap.
        if (!getBounds().intersects(poly.getBounds())) {return false;}

        // Easy case 2: polygon1 contains corners of polygon2, overlap.
        for (int i = 0; i < npoints; i++) {
            if (poly.contains(xpoints[i], ypoints[i])) {return true;}
        }

        // Easy case 3: polygon2 contains corners of polygon1, overlap.
        for (int i = 0; i < poly.npoints; i++) {
            if (contains(poly.xpoints[i], poly.ypoints[i])) {return true;}
        }

        // No corner inside the other: check the midpoint of each polygon's diagonal.
        if (poly.contains((xpoints[0] + xpoints[2]) / 2,
                             (ypoints[0] + ypoints[2]) / 2)) {return true;}
        if (contains((poly.xpoints[0] + poly.xpoints[2]) / 2,
                            (poly.ypoints[0] + poly.ypoints[2]) / 2)) {return true;}

        return false;
    }


    /**
     * Two polygons match when p's vertex list, started at the position of this polygon's first
     * vertex, runs through the same vertices in order, wrapping past the end.
     */
    public boolean equals(Object o) {
        if (!(o instanceof OverlapPolygon)) {return false;}
        OverlapPolygon p = (OverlapPolygon)o;
        if (!p.getBounds().equals(getBounds())) {return false;}
        if (p.npoints != npoints) {return false;}
        int i;
        for (i = 0; i < npoints; i++) {
            if (p.xpoints[i] == xpoints[0] && p.ypoints[i] == ypoints[0]) {break;}
        }
        // This polygon's first vertex is absent from p, so no starting offset can match.
        if (i == npoints) {return false;}
        int j;
        for (j = 1; j < npoints; j++) {
            int n = i + j;
            if (n >= npoints) {n -= npoints;}
            if (p.xpoints[n] != xpoints[j] || p.ypoints[n] != ypoints[j]) {break;}
        }
        if (j == npoints) {return true;}
        for (j = npoints - 1; j >= 0; j--) {
            int n = i + j;
            if (n >= npoints) {n -= npoints;}
            if (p.xpoints[n] != xpoints[j] || p.ypoints[n] != ypoints[j]) {break;}
        }
        if (j < 0) {return true;}
        return false;
    }


    // Equal polygons have equal bounds, whichever vertex they start from.
    public int hashCode() {return getBounds().hashCode();}


    public String toString() {
        StringBuffer repn = new StringBuffer();
        for (int i = 0; i < npoints; i++) {
            repn.append("  (" + xpoints[i] + "," + ypoints[i] + ")");
        }
        return new String(repn);
    }

}
