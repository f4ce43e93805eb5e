package lorvitra.bars;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Flag arrays are indexed by absolute column or row and must reach the far edge of every bounding
 * rectangle.
 */
class BarCodeRaster {

    private ArrayList barCodes;


    //////////////////
    // Constructors //
    //////////////////


    BarCodeRaster(ArrayList barCodes) {
        this.barCodes = barCodes;
    }


    /////////////
    // Methods //
    /////////////


    void fillRow(int row, int[] pixelFlags) {
        for (int i = 0; i < barCodes.size(); i++) {
            BarCode barCode = (BarCode)barCodes.get(i);
            Rectangle r = barCode.getBoundingRect();
            if (row < r.y || row >= r.y + r.height) {continue;}
            OverlapPolygon p = barCode.getPolygon();

            // This scans inward from both ends of the bounding rectangle for the first and last
            // columns inside the polygon. It fills from the first to the last, both included, and
            // any gap between them is filled too. With no inside column, x passes limit and
            // nothing is set.
            int x; for (x = r.x; x < r.x + r.width; x++) {if (p.contains(x, row)) {break;}}
            int limit; for (limit = r.x + r.width - 1; limit >= r.x; limit--) {if (p.contains(limit, row)) {break;}}
            while (x <= limit) {pixelFlags[x++] = 255;}
        }
    }


    void fillColumn(int column, int[] pixelFlags) {
        for (int i = 0; i < barCodes.size(); i++) {
            BarCode barCode = (BarCode)barCodes.get(i);
            Rectangle r = barCode.getBoundingRect();
            if (column < r.x || column >= r.x + r.width) {continue;}
            OverlapPolygon p = barCode.getPolygon();

            int y; for (y = r.y; y < r.y + r.height; y++) {if (p.contains(column, y)) {break;}}
            int limit; for (limit = r.y + r.height - 1; limit >= r.y; limit--) {if (p.contains(column, limit)) {break;}}
            while (y <= limit) {pixelFlags[y++] = 255;}
        }
    }


    /**
     * Returns true as soon as any scan rectangle of the edge overlaps any bar code's polygon.
     */
    boolean overlapsRegion(Edge scanLines) {
        for (int i = 0; i < barCodes.size(); i++) {
            BarCode barCode = (BarCode)barCodes.get(i);
            OverlapPolygon p = barCode.getPolygon();
            ArrayList scans = scanLines.getScans();
            for (Iterator it = scans.iterator(); it.hasNext();) {if (p.overlapsRectangle((Rectangle)it.next())) {return true;}}
        }
        return false;
    }

}
