/*
 * Tallies how often each int is passed to increment and reports the most frequent one.
 */
package lorvitra.bars;

import java.util.HashMap;
import java.util.Iterator;

class IntHistogram {

    private HashMap counts = new HashMap();


    //////////////////
    // Constructors //
    //////////////////


    IntHistogram() {
    }


    /////////////
    // Methods //
    /////////////


    void increment(int n) {
        Integer k = new Integer(n);
        Object old = counts.get(k);
        if (old == null) {counts.put(k, new Integer(1));}
        else {counts.put(k, new Integer(1 + ((Integer)old).intValue()));}
    }


    int mostFrequent() throws Exception {
        // Without this check an empty map would return the starting value -1.
        if (counts.isEmpty()) {throw new Exception();}
        int maxCount = -1, maxKey = -1;
        Integer k;
        for (Iterator it = counts.keySet().iterator(); it.hasNext();) {
            k = (Integer)it.next();
            int count = ((Integer)counts.get(k)).intValue();
            // With tied counts, strict greater-than keeps whichever key HashMap iteration reaches
            // first, so counts {3:2, 7:2} may return either 3 or 7.
            if (count > maxCount) {
                maxCount = count;
                maxKey = k.intValue();
            }
        }
        return maxKey;
    }

}
