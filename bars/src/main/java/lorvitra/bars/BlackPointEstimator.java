/*
 * Keeps a 256-bin grey-level histogram that callers fill through the package-visible array, and
 * derives statistics from it lazily. compute() walks the bins once and records the first two
 * non-empty bins, the tallest count, the number of non-empty bins and the truncated mean grey
 * level. getAverage and candidateThresholds call compute on demand, but once computed is set
 * compute does nothing, so bins changed afterwards are not reflected.
 */
package lorvitra.bars;

import java.util.ArrayList;

/**
 * Provides methods for computing several different thresholds based on a
 * histogram of grey levels.
 */
class BlackPointEstimator {

    private static final boolean DEBUG = false;

    private boolean computed;

    /**
     * The histogram.
     */
    long[] histogram;

    /**
     * lastBin is set to the second non-empty bin, not the highest one; the two agree only when
     * exactly two bins are non-empty, the case clampThreshold acts on.
     */
    private int firstBin = 0 , lastBin = 0;

    private long peakCount;

    private int nonZeroBins;

    ScanContext context;

    /**
     * Stays 128 when compute finds an empty histogram.
     */
    private int average = 128;

    BlackPointEstimator() {
        computed = false;
        histogram = new long[256];
        nonZeroBins = 0;
    }

    /**
     * Returns whether all the important statistics have been computed.
     */
    boolean isComputed() {
        return computed;
    }

    boolean isBimodal() {
        return computed && nonZeroBins == 2;
    }

    int clampThreshold( int threshold ) {
        if ( !isBimodal() )
            return threshold;
        // Bounds are strict: with bins 20 and 200, threshold 110 is kept, but 10 or 200 becomes
        // (20 + 200) / 2 = 110.
        if ( threshold > firstBin && threshold < lastBin )
            return threshold;
        // as a last ditch effort, we take the average of the two widely separated bins
        return ( firstBin + lastBin ) / 2;
    }

    void compute() {
        if ( !computed ) {
            nonZeroBins = 0;
            peakCount = -1;
            long sum = 0 , count = 0;

            for ( int i = 0 ; i < 256 ; i++ ) {
                if ( histogram[i] == 0 ) continue;

                if ( nonZeroBins == 0 ) firstBin = i;
                if ( nonZeroBins == 1 ) lastBin = i;
                nonZeroBins += 1;

                if ( histogram[i] > peakCount )
                    peakCount = histogram[i];

                sum += i * histogram[i];
                count += histogram[i];

            }

            // Truncating mean: three pixels at 10 and one at 200 give 230 / 4 = 57.
            if ( count > 0 ) average = (int) ( sum / count );

            computed = true;
        }
    }

    int getAverage() {
        if ( !computed )
            compute();
        return average;
    }

    /**
     * Returns whether any bin between <code>to</code> (exclusive) and
     * <code>from</code> (inclusive) holds more than <code>cutoff</code>.
     */
    private boolean hasBinAbove( int from , int to , long cutoff ) {
        // With from == to, neither loop runs, so the result is false.
        if ( from > to )
            for ( int i = to + 1 ; i <= from ; i++ ) {
                if ( histogram[i] > cutoff )
                    return true;
            }
        else
            for ( int i = to - 1 ; i >= from ; i-- ) {
                if ( histogram[i] > cutoff )
                    return true;
            }
        return false;
    }
    
    int[] candidateThresholds() {
        if ( !computed )
            compute();

        // A peak under 1024 gives cutoff 0, so any non-empty bin passes.
        long cutoff = peakCount / 1024;
        ArrayList list = new ArrayList();

        // add the average first
        int stepsize = 16;
        // An average of exactly 128 scans no bins and is not added.
        if ( hasBinAbove( average , 128 , cutoff ) )
            list.add( new Integer( average ) );

        int[] upper = new int[128 / stepsize];
        for ( int i = 0 ; i < upper.length ; i++ )
            upper[i] = 128 + stepsize * i;

        int[] lower = new int[upper.length];
        for ( int i = 0 ; i < upper.length ; i++ )
            lower[i] = 128 - stepsize * i;

        // Starting at 1 skips 128 itself. upper[i] is added when a bin in (upper[i-1], upper[i]]
        // passes, and lower[i] when one in [lower[i], lower[i-1]) passes; so 144 needs a bin in
        // 129..144 and 112 one in 112..127, and results alternate outward from 128 up to 240 and
        // down to 16.
        for ( int i = 1 ; i < upper.length ; i++ ) {
            if ( hasBinAbove( upper[i] , upper[i - 1] , cutoff ) )
                list.add( new Integer( upper[i] ) );
            if ( hasBinAbove( lower[i] , lower[i - 1] , cutoff ) )
                list.add( new Integer( lower[i] ) );
        }

        int[] result = new int[list.size()];
        for ( int i = 0 ; i < list.size() ; i++ )
            result[i] = ( (Integer) list.get( i ) ).intValue();

        return result;
    }

}
