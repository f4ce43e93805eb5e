/*
 * Gathers integer hits with an optional region of interest; addHit keeps each value once and merge
 * folds another list into this one.
 */
package lorvitra.bars;

import java.util.ArrayList;
import java.util.Iterator;

class HitList {

    private ArrayList hits = new ArrayList();
    private RegionOfInterest roi;


    /////////////
    // Methods //
    /////////////


    void addHit(int i) {
        Integer h = new Integer(i);
        if (hits.contains(h)) {return;}
        hits.add(h);
    }


    void setRoi(RegionOfInterest r) {roi = r;}


    /**
     * Appends hl's hits without skipping repeats; regions combine only when both lists hold one,
     * else roi is unchanged.
     */
    void merge(HitList hl) {
        hits.addAll(hl.hits);
        if (roi != null && hl.roi != null) {roi.merge(hl.roi);}
    }


    ArrayList getHits() {return hits;}
    RegionOfInterest getRoi() {return roi;}
    boolean hasHits() {return (!hits.isEmpty());}
    Iterator hitIterator() {return (hits.iterator());}


    public String toString() {return "hits = " + hits + "  roi = " + roi;}

}
