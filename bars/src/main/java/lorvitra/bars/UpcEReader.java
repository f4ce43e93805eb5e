package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 *  A subclass of <code>OneDReader</code> for UPC-Es.
 */
class UpcEReader extends OneDReader {

    private static final boolean DEBUG = false;

    /**
     * Code identifying the barcode type handled by this reader.
     */
    int getSymbology() {
        return 6;
    }

    /**
     * Returns the length of a valid bar code read.
     */
    int getSymbolValue( int count ) {
        // A whole symbol spans 7 + 5·4 + 5 + 5·4 + 7 = 59 elements, so 59 is the only valid count.
        if ( count == 59 )
            return 59;
        else
            return -1;
    }

    /**
     * Slides a window of seven element sizes along the row, two elements at a
     * time, and records every window that decodes as a start or end pattern.
     * Returns the smallest window sum that was recorded.
     */
    final int decodeRun( int x , int y , int count , int[] buffer , int direction , int threshold ) {

        int i;
        // Windows start on an odd index and move two at a time, so every window begins with the
        // same kind of element. A zero first size moves the start to 3.
        if ( buffer[0] == 0 )
            i = 3;
        else
            i = 1;

        // sum of the first seven element sizes
        int n1 = buffer[i];
        for ( int k = 1 ; k < 7 ; k++ )
            n1 += buffer[i + k];

        int num = Integer.MAX_VALUE;

        // Stops once a full window of seven no longer fits before count.
        while ( i + 7 <= count ) {
            // s is 70% of the window sum, e.g. a sum of 70 gives 49, and the window's neighbours
            // are measured against it. ratioLimit divides s, so it must not be zero.
            int s = ( n1 * 7 ) / 10;
            // Since && binds tighter than ||, this reads as follows. A small element before the
            // window (not for the first window) or a wide one after it marks a possible end of the
            // symbol.
            if ( i != 1 && buffer[i - 1] <= s / ratioLimit || buffer[i + 7] >= s ) {
                if ( buffer[i - 1] < s && ( i + 7 == count - 1 || buffer[i + 7] > s / ratioLimit ) ) {
                    // Looks for a last digit followed by the guard, numbered 40 to 49 in
                    // patternToDigit. Such a match is recorded with false and a start match with
                    // true.
                    int number = matchPattern( buffer , i , 7 , 10 , 40 , 49 );
                    if ( number >= 0 ) {
                        findSegment( x , y , buffer , i , 7 , direction , number , false , threshold );
                        if ( n1 < num )
                            num = n1;
                    }
                }
            } else {
                // Otherwise looks for the guard followed by a first digit, numbered 20 to 39.
                int number = matchPattern( buffer , i , 7 , 10 , 20 , 39 );
                if ( number >= 0 ) {
                    findSegment( x , y , buffer , i , 7 , direction , number , true , threshold );
                    if ( n1 < num )
                        num = n1;
                }
            }
            // This is a rolling sum: drop the first two sizes and add the two after the window.
            // For example, the sum over 1..7 becomes the sum over 3..9.
            int rest = n1 - ( buffer[i] + buffer[i + 1] );
            i += 2;
            n1 = rest + ( buffer[i + 5] + buffer[i + 6] );
        }

        // Integer.MAX_VALUE when no window matched.
        return num;
    }

    /**
     *  Adds a row of element sizes to the accumulator of the same length.  When
     *  the row is null, every accumulated row is decoded and the accumulators
     *  are cleared.
     */
    boolean canJoin( int digits , int[] s , Edge leftEdge , Edge rightEdge ) {

        int k;

        // Initialize the structures needed to accumulate the
        // various readings of "the same" UPC-E.
        if ( rowAccumulators == null )
            rowAccumulators = new ArrayList();
        if ( rowCounts == null )
            rowCounts = new HashMap();

        // a non-null row is summed into the accumulator of its length
        if ( s != null ) {
            int[] accumulator = null;
            // Takes the first accumulator of the requested length.
            Iterator iterator = rowAccumulators.iterator();
            while ( iterator.hasNext() ) {
                accumulator = (int[]) iterator.next();
                if ( accumulator.length != digits )
                    continue;
                else
                    break;
            }
            // When no length matched, the loop leaves the last accumulator in the variable, so the
            // length is tested again.
            if ( accumulator == null || accumulator.length != digits ) {
                accumulator = new int[digits];
                rowAccumulators.add( accumulator );
                // Arrays hash by identity, so an accumulator stays a valid key while its contents
                // are summed.
                rowCounts.put( accumulator , new Integer( 0 ) );
            }
            // s must hold at least digits sizes. Rows are summed, not averaged, and the row count
            // travels with the sum.
            for ( k = 0 ; k < digits ; k++ )
                accumulator[k] += s[k];
            rowCounts.put( accumulator , new Integer( ( (Integer) rowCounts.get( accumulator ) ).intValue() + 1 ) );
            return true;
        } else {
            for ( Iterator i2 = rowAccumulators.iterator() ; i2.hasNext() ; ) {
                int[] accumulator = (int[]) i2.next();
                decodeRowData( accumulator , leftEdge , rightEdge , ( (Integer) rowCounts.get( accumulator ) ).intValue() );
            }
            rowAccumulators.clear();
            rowCounts.clear();
            return false;
        }
    }

    double getHorizontalScale() {
        return 9.5;
    }

    double getVerticalScale() {
        return 9.5;
    }

    /**
     * Reads 59 sizes as guard plus first digit (7), five digits (4 each), centre guard (5), five
     * digits, and last digit plus guard (7). On success currentDigits holds 13 values with the
     * parity digit first, and the first six keep their +10 when of even parity. May adjust sizes
     * in place.
     */
    private boolean decodeRowData( int[] sizes , Edge leftEdge , Edge rightEdge , int rowCount ) {
        int i , k , number , state;
        state = 0;

        i = 0;
        while ( true ) {

            if ( state == 0 ) {

                number = matchPattern( sizes , i , 7 , 10 , 20 , 39 );
                if ( number >= 40 || number < 20 )
                    return false;

                i += 7;
                state = 1;
                currentDigits.clear();
                // Removing 20 leaves 0 to 19: 0 to 9 for odd parity, 10 to 19 for even.
                currentDigits.add( new Integer( number - 20 ) );

                // when both edges report the same orientation, shift the
                // boundaries between neighbouring elements by the correction
                if ( leftEdge.getDirection() == rightEdge.getDirection() ) {
                    // The three guard elements should be equal, so half the gap between their
                    // outer mean and the middle one estimates the bar/space imbalance. For
                    // example, 12, 8, 12 gives 2.
                    int correction = computeCorrection( sizes );
                    if ( correction != 0 )
                        for ( k = i ; k < i + 52 ; k += 2 ) {
                            sizes[k] += correction;
                            sizes[k + 1] -= correction;
                        }
                }

                continue;
            } else if ( state > 0 && state < 6 ) {

                // Left-half digits may have either parity, so 0 to 19 are accepted.
                number = matchPattern( sizes , i , 4 , 7 , 0 , 19 );
                if ( number < 0 || number >= 20 )
                    return false;

                i += 4;
                state += 1;
                currentDigits.add( new Integer( number ) );

                continue;
            } else if ( state == 6 ) {

                // The centre guard must decode as 50.
                number = matchPattern( sizes , i , 5 , 5 , 50 , 50 );
                if ( number != 50 )
                    return false;

                i += 5;
                state = 7;

                continue;
            } else if ( state > 6 && state < 12 ) {

                // Right-half digits are accepted with odd parity only, 0 to 9.
                number = matchPattern( sizes , i , 4 , 7 , 0 , 9 );
                if ( number < 0 || number >= 10 )
                    return false;

                i += 4;
                state += 1;
                currentDigits.add( new Integer( number ) );

                continue;
            } else if ( state == 12 ) {

                number = matchPattern( sizes , i , 7 , 10 , 40 , 49 );
                if ( number < 40 )
                    return false;

                currentDigits.add( new Integer( number - 40 ) );

                StringBuffer sb = new StringBuffer();
                // The parity of the first six values, A below 10 and B otherwise, selects the
                // leading digit. For example, AABABB is entry 1 of PARITY_PATTERNS. A string not
                // in the table rejects the row.
                for ( i = 0 ; i < 6 ; i++ )
                    sb.append( ( (Integer) currentDigits.get( i ) ).intValue() >= 10 ? "B" : "A" );
                String s = new String( sb );
                if ( parityToDigit.get( s ) != null ) {
                    currentDigits.add( 0 , parityToDigit.get( s ) );
                    getOrCreateBarCode( currentDigits , -1 , -1 , leftEdge , rightEdge ).addSample( rowCount );
                    return true;
                }

                return false;
            } else
                return false;
        }

    }

    // Initialized in the static initializer below
    private static HashMap patternToDigit = null , parityToDigit = null;

    // Constant used by patternToDigit
    private static final int GUARD_CODE = 11111;

    private int ratioLimit;
    private final static int[] ODD_CODES = { 3211 , 2221 , 2122 , 1411 , 1132 , 1231 , 1114 , 1312 , 1213 , 3112 };

    private final static int[] ODD_CODES_LONG = { 1113211 , 1112221 , 1112122 , 1111411 , 1111132 , 1111231 , 1111114 ,
                                                 1111312 , 1111213 , 1113112 };

    private final static int[] ODD_CODES_EXT = { 3211111 , 2221111 , 2122111 , 1411111 , 1132111 , 1231111 , 1114111 ,
                                                1312111 , 1213111 , 3112111 };

    private final static int[] EVEN_CODES = { 1123 , 1222 , 2212 , 1141 , 2311 , 1321 , 4111 , 2131 , 3121 , 2113 };


    private final static int[] EVEN_CODES_LONG = { 1111123 , 1111222 , 1112212 , 1111141 , 1112311 , 1111321 , 1114111 ,
                                                  1112131 , 1113121 , 1112113 };


    private final static String[] PARITY_PATTERNS = { "AAAAAA" , "AABABB" , "AABBAB" , "AABBBA" , "ABAABB" , "ABBAAB" ,
                                                     "ABBBAA" , "ABABAB" , "ABABBA" , "ABBABA" };

    private ArrayList currentDigits;

    // accumulated readings keyed by accumulator, and how many rows were
    // added to each accumulator
    private HashMap rowCounts;
    private ArrayList rowAccumulators = null;

    protected boolean allowsMultiple() {
        return true;
    }

    static {
        int i;

        patternToDigit = new HashMap();
        parityToDigit = new HashMap();

        // Values in patternToDigit are as follows. 0 to 9 and 10 to 19 are four-element digits of
        // odd and even parity, and 20 to 39 are those entries with 111 in front. 40 to 49 are the
        // odd ones with 111 behind, and 50 is the guard. For example, 3211 maps to 0 and 1113211
        // to 20.
        for ( i = 0 ; i < ODD_CODES.length ; i++ )
            patternToDigit.put( new Integer( ODD_CODES[i] ) , new Integer( i ) );

        for ( i = 0 ; i < EVEN_CODES.length ; i++ )
            patternToDigit.put( new Integer( EVEN_CODES[i] ) , new Integer( i + 10 ) );

        for ( i = 0 ; i < ODD_CODES_LONG.length ; i++ )
            patternToDigit.put( new Integer( ODD_CODES_LONG[i] ) , new Integer( i + 20 ) );

        for ( i = 0 ; i < EVEN_CODES_LONG.length ; i++ )
            patternToDigit.put( new Integer( EVEN_CODES_LONG[i] ) , new Integer( i + 30 ) );

        for ( i = 0 ; i < ODD_CODES_EXT.length ; i++ )
            patternToDigit.put( new Integer( ODD_CODES_EXT[i] ) , new Integer( i + 40 ) );

        patternToDigit.put( new Integer( GUARD_CODE ) , new Integer( 50 ) );

        // The index of a parity string is the leading digit it yields.
        for ( i = 0 ; i < PARITY_PATTERNS.length ; i++ )
            parityToDigit.put( PARITY_PATTERNS[i] , new Integer( i ) );
    }

    /**
     * Sole constructor.
     * 
     * @param sc The <code>ScanContext</code> object that holds state
     * information for the barcode reading.
     * @param ratioLimit Divisor used to bound the size of the elements
     * adjacent to a pattern.
     */
    UpcEReader( ScanContext sc , int ratioLimit ) {
        super( patternToDigit , sc );
        currentDigits = new ArrayList();
        this.ratioLimit = ratioLimit;
    }

    /**
     * @see lorvitra.bars.BarCodeCollector#allowsGaps()
     */
    boolean allowsGaps() {
        return true;
    }

    private int computeCorrection( int[] sizes ) {

        // Integer division truncates toward zero, so a gap below 2 gives no correction. A negative
        // result moves width the other way.
        int correction = ( ( sizes[0] + sizes[2] ) / 2 - sizes[1] ) / 2;

        return correction;
    }


    /**
     * Characters hold digit values, not ASCII. Values of 10 or more carry even parity and are
     * reduced by 10 first. The last character is the check digit.
     */
    private boolean isValidChecksum( String s ) {

        int i;
        char check;
        int n = 0 , digit;

        int k = s.length() - 1;
        check = s.charAt( k );
        k -= 1;
        // From the second-to-last character leftwards, every other digit counts three times. The
        // next loop adds the rest once.
        for ( i = k ; i >= 0 ; i -= 2 ) {
            int d = s.charAt( i );
            if ( d >= 10 ) d -= 10;
            n += 3 * d;
        }
        k = s.length() - 3;
        for ( i = k ; i >= 0 ; i -= 2 ) {
            int d = s.charAt( i );
            // convert digits fixed up for parity back to digits
            if ( d >= 10 ) d -= 10;
            n += d;
        }

        // For example, n = 47 requires check 3. A multiple of ten yields 10 here, so check 0 is
        // accepted below.
        digit = 10 - n % 10;

        if ( digit != check ) {
            if ( check != 0 || n % 10 != 0 )
                return false;
        }

        return true;
    }

    /**
     * Converts an encoded string to a digit string.
     * @param s A string containing one encoded byte in each character.
     * @return A string that holds the digits of the UPC-E encoded by the
     * input string, or null if the checksum does not match.
     */
    String encodeChars( String s ) {

        if ( !isValidChecksum( s ) )
            return null;

        StringBuffer sb = new StringBuffer();
        for ( int i = 0 ; i < s.length() ; i++ ) {
            int c = s.charAt( i );
            if ( c >= 10 ) c -= 10;
            // Adding 48 turns a digit value into its ASCII character.
            sb.append( (char) ( c + '0' ) );
        }
        return new String( sb );
    }

}
