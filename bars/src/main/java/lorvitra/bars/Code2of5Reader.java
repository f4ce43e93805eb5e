/*
 * Recognises 2 of 5 barcodes from rows of element sizes, where each character spans six elements
 * and the stop pattern five. decodeDigit classes each element as narrow (1) or wide (2), joins the
 * classes into a decimal number and looks it up in codeToDigit. decodeRun slides over a row, hands
 * each start or stop window to findSegment and returns the smallest matching window sum. canJoin
 * decodes a whole row into the shared digitBuffer and passes it to getOrCreateBarCode, and
 * encodeChars verifies the check digits before turning the values into ASCII.
 */
package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A class for recognizing 2 of 5 barcodes.  Inherits from
 * <code>BarCodeCollector</code>.
 */
class Code2of5Reader extends BarCodeCollector {

    private static final boolean DEBUG = false;

    private static final int CHARACTER_RUNS = 6;

    private static final int START = 11;

    private static final int STOP = 12;

    /**
     * Each entry spells one element per decimal digit, 1 narrow and 2 wide, with the first element
     * as the most significant digit; the array index is the decoded value, so 11 is START, 12 is
     * STOP (five elements) and 10 is printed as '-' by encodeChars.
     */
    private static final int[] CODES = { 111121 , 211121 , 121121 , 221111 , 112121 , 212111 , 122111 , 111221 , 211211 ,
                                       211111 , 112111 , 112211 , 11221 };

    private static HashMap codeToDigit = null;

    static {
        codeToDigit = new HashMap();
        for ( int i = 0 ; i < CODES.length ; i++ )
            codeToDigit.put( new Integer( CODES[i] ) , new Integer( i ) );
    }

    private boolean useDoubleCheck;

    private int ratioFactor;

    private ArrayList digitBuffer = new ArrayList();

    /**
     * Constructor.
     * @param validate True if an extra check digit must be matched.  False
     * otherwise.
     * @param ratioFactor An integer defining the maximum ratio between the
     * element sizes that can be accepted.
     */
    Code2of5Reader( ScanContext sc , boolean validate , int ratioFactor ) {
        super( sc );
        this.useDoubleCheck = validate;
        this.ratioFactor = ratioFactor;
    }

    /**
     * Code identifying the barcode type handled by this reader.
     */
    int getSymbology() {
        return 1;
    }

    /**
     * Returns the number of characters for a valid element count, or -1.
     */
    int getSymbolValue( int length ) {
        // A valid row is a six-element start, n six-element characters and a five-element stop: 17
        // gives 17 / 6 + 1 = 3 characters, and 23 gives 4.
        if ( length >= 17 && length % CHARACTER_RUNS == 5 )
            return length / CHARACTER_RUNS + 1;
        else
            return -1;
    }

    /**
     * @see lorvitra.bars.BarCodeCollector#allowsGaps()
     */
    boolean allowsGaps() {
        return useDoubleCheck;
    }

    /**
     * @see lorvitra.bars.BarCodeCollector#getHorizontalScale()
     */
    double getHorizontalScale() {
        return 0.0;
    }

    /**
     * @see lorvitra.bars.BarCodeCollector#getVerticalScale()
     */
    double getVerticalScale() {
        return 0.0;
    }

    /**
     * Slides a window of six element sizes along the row, two elements at a
     * time, and records every window that decodes as a start or stop pattern.
     * Returns the smallest window sum that was recorded.
     */
    final int decodeRun( int x , int y , int count , int[] buffer , int direction , int threshold ) {

        int i;
        if ( buffer[0] == 0 )
            i = 3;
        else
            i = 1;

        // sum of the first six element sizes
        int n1 = buffer[i];
        for ( int k = 1 ; k < CHARACTER_RUNS ; k++ )
            n1 += buffer[i + k];

        int num = Integer.MAX_VALUE;
        // For example, ratioFactor 3 treats a neighbour of at most n1 / 6 as small.
        int limit = 2 * ratioFactor;

        while ( i + CHARACTER_RUNS <= count ) {
            // && binds tighter than ||, so the stop branch runs when a small element precedes the
            // window (not at the first position) or the element after it is at least half the
            // window sum.
            if ( i != 1 && buffer[i - 1] <= n1 / limit || buffer[i + CHARACTER_RUNS] >= n1 / 2 ) {
                // The stop test uses only five elements and needs the element before the window
                // under half the sum and element i + 5 either the last one or larger than n1 /
                // limit.
                if ( buffer[i - 1] < n1 / 2 && ( i + 5 == count - 1 || buffer[i + 5] > n1 / limit ) ) {
                    int number = decodeDigit( buffer , i , 5 , 12 );
                    if ( number == STOP ) {
                        findSegment( x , y , buffer , i , 5 , direction , number , false , threshold );
                        // num keeps the smallest six-element sum among recorded matches and stays
                        // Integer.MAX_VALUE when nothing matches.
                        if ( n1 < num )
                            num = n1;
                    }
                }
            } else {
                int number = decodeDigit( buffer , i , CHARACTER_RUNS , 12 );
                if ( number == START ) {
                    findSegment( x , y , buffer , i , CHARACTER_RUNS , direction , number , true , threshold );
                    if ( n1 < num )
                        num = n1;
                }
            }
            int rest = n1 - ( buffer[i] + buffer[i + 1] );
            i += 2;
            // Slides two elements: the two leaving sizes are dropped and the two entering ones
            // added, so the window 1..6 becomes 3..8. On the final pass this reads buffer[count +
            // 1], so the buffer must extend that far.
            n1 = rest + ( buffer[i + 4] + buffer[i + 5] );
        }

        return num;
    }

    /**
     * digits is the number of sizes in s. For 17 sizes, the loop decodes START at 0..5, one
     * character at 6..11 and STOP at 12..16. digitBuffer then holds three values, so index is 0,
     * or -1 with the double check.
     */
    boolean canJoin( int digits , int[] s , Edge leftEdge , Edge rightEdge ) {
        if (s == null)
            return false;

        int number = -1;

        int m = 0 , state = 0;
        while ( true ) {

            if ( state == 0 ) {

                number = decodeDigit( s , m , CHARACTER_RUNS , 12 );
                m += CHARACTER_RUNS;
                state = 1;
                if ( number != START )
                    return false;
                digitBuffer.clear();
                digitBuffer.add( new Integer( number ) );

                continue;
            } else if ( m < digits - 5 ) {

                number = decodeDigit( s , m , CHARACTER_RUNS , 12 );
                m += CHARACTER_RUNS;
                state += 1;
                // Only -1 rejects here; any other decoded value is appended.
                if ( number == -1 )
                    return false;
                digitBuffer.add( new Integer( number ) );

                continue;
            } else if ( m == digits - 5 ) {

                number = decodeDigit( s , m , 5 , 12 );
                if ( number != STOP )
                    return false;
                digitBuffer.add( new Integer( number ) );

                int index = digitBuffer.size() - 3;
                if ( useDoubleCheck )
                    index -= 1;
                getOrCreateBarCode( digitBuffer , index , -1 , leftEdge , rightEdge );
                return true;
            } else
                return false;
        }
    }

    /**
     * s holds raw values with START first and STOP last. The first check value sits just before
     * the stop, or one further left with the double check, and must equal the sum of the values
     * from index 1 up to it, weighted 1, 2, ... from the right, mod 11. For example, [11, 4, 5, c,
     * 12] needs 5*1 + 4*2 = 13, and 13 mod 11 = 2 gives c = 2.
     */
    private boolean isValidCheck( String s ) {
        int n0 = 0;
        int n = 1;

        char c0 = s.charAt( s.length() - ( useDoubleCheck ? 3 : 2 ) );
        for ( int i = s.length() - ( useDoubleCheck ? 4 : 3 ) ; i > 0 ; i-- ) {
            n0 += s.charAt( i ) * n++;
            // Weights cycle 1 to 10 here but 1 to 9 in the second check, whose sum also covers the
            // first check value.
            if ( n == 11 )
                n = 1;
        }
        if ( n0 % 11 != c0 )
            return false;
        if ( !useDoubleCheck )
            return true;

        n0 = 0;
        n = 1;
        char c1 = s.charAt( s.length() - 2 );
        for ( int i = s.length() - 3 ; i > 0 ; i-- ) {
            n0 += s.charAt( i ) * n++;
            if ( n == 10 )
                n = 1;
        }
        if ( n0 % 11 != c1 )
            return false;

        return true;
    }

    private final int decodeDigit( int[] sizes , int i , int inc , int outputSize ) {

        int digit , k;
        int masterSize;
        int sum = 0;

        for ( k = 0 ; k < inc ; k++ )
            sum += sizes[i + k];

        // Integer division rounds the mean down, so a borderline element counts as wide.
        masterSize = sum / inc;
        digit = 0;
        int nwide = 0;
        int narrowest = Integer.MAX_VALUE , narrowk = -1;
        for ( k = 0 ; k < inc ; k++ ) {
            digit *= 10;
            if ( sizes[i + k] < masterSize / 4 )
                return -1;
            if ( sizes[i + k] <= masterSize )
                digit += 1;
            else if ( sizes[i + k] <= masterSize * 4 ) {
                digit += 2;
                nwide += 1;
                if ( sizes[i + k] < narrowest ) {
                    narrowest = sizes[i + k];
                    narrowk = k;
                }
            } else
                return -1;
        }

        // with three wide elements, treat the narrowest of them as narrow
        if ( nwide == 3 ) {
            int adjustment = 1;
            for ( k = 0 ; k < inc - narrowk - 1 ; k++ )
                adjustment *= 10;
            digit -= adjustment;
        }

        Object o = codeToDigit.get( new Integer( digit ) );
        // An unknown pattern yields 0xffff, distinct from the -1 returned for out-of-range
        // elements.
        if ( o == null )
            return 0xffff;
        return ( (Integer) o ).intValue();

    }

    /**
     * Converts an encoded barcode string to the ascii characters of its
     * digits, or returns null if the check fails.
     * @param s
     */
    String encodeChars( String s ) {
        if ( !isValidCheck( s ) )
            return null;

        StringBuffer sb = new StringBuffer();
        // Skips only the first and last values, START and STOP, so any check values are still
        // printed; value 10, the '\n' character, becomes '-'.
        for ( int i = 1 ; i < s.length() - 1 ; i++ ) {
            char c = s.charAt( i );
            if ( c == '\n' )
                sb.append( '-' );
            else
                sb.append( (char) ( c + '0' ) );
        }

        return new String( sb );
    }

}
