package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * RSS Limited: a guard bar, the left and the right character of 14 elements over 26 modules
 * with the check character of 14 elements over 18 modules between them, and a closing space
 * and bar; 45 runs from the first bar to the last. The value is left * 2013571 + right, and the
 * text is the GTIN with its check digit, as RSS-14 gives it. A line that reads a whole symbol
 * sets the character values on its edges, which canJoin then pairs.
 */
class RssLimitedReader extends BarCodeCollector
{
    private static final int RUNS = 45;

    /**
     * For each character group: its first value, the combinations of its even elements, the
     * modules and the widest element of its odd and of its even elements.
     */
    private static final int[] GROUP_START = { 0, 183064, 820064, 1000776, 1491021, 1979845, 1996939 };
    private static final int[] EVEN_COMBINATIONS = { 28, 728, 6454, 203, 2408, 1, 16632 };
    private static final int[] ODD_MODULES = { 17, 13, 9, 15, 11, 19, 7 };
    private static final int[] ODD_WIDEST = { 6, 5, 3, 5, 4, 8, 1 };
    private static final int[] EVEN_WIDEST = { 3, 4, 6, 4, 5, 1, 8 };

    /**
     * The check character for each checksum 0..88, its 14 element widths in modules (a figure of
     * the RSS Limited specification).
     */
    private static final String CHECK_CHARACTERS =
        "11111111113311 11111111123211 11111111133111 11111112113211 11111112123111 11111113113111 "
        + "11111211113211 11111211123111 11111212113111 11111311113111 11121111113211 "
        + "11121111123111 11121112113111 11121211113111 11131111113111 12111111113211 "
        + "12111111123111 12111112113111 12111211113111 12121111113111 13111111113111 "
        + "11111111212311 11111111222211 11111111232111 11111112212211 11111112222111 "
        + "11111113212111 11111211212211 11111211222111 11111212212111 11111311212111 "
        + "11121111212211 11121111222111 11121112212111 11121211212111 11131111212111 "
        + "12111111212211 12111111222111 12111112212111 12111211212111 12121111212111 "
        + "13111111212111 11111111311311 11111111321211 11111112311211 11121111311211 "
        + "12111111311211 11111121112311 11111121122211 11111121132111 11111122112211 "
        + "11121121112211 11121121122111 11121122112111 11121221112111 11131121112111 "
        + "12111121112211 12111121122111 12121121112111 11112111112311 11112111122211 "
        + "11112111132111 11112112112211 11112112122111 11112211112211 12112111112211 "
        + "12112111122111 12112112112111 12112211112111 12122111112111 13112111112111 "
        + "11211111112311 11211111122211 11211111132111 11211112112211 11211112122111 "
        + "11211113112111 11211211112211 11211211122111 11221111112211 21111111122211 "
        + "21111111132111 21111112112211 21111112122111 21111113112111 21111211122111 "
        + "21111212112111 21121111122111 21111111221211";

    private static HashMap checkValues = new HashMap();

    static {
        String[] patterns = CHECK_CHARACTERS.split(" ");
        for (int i = 0; i < patterns.length; i++) {
            checkValues.put(patterns[i], new Integer(i));
        }
    }

    // the RSS-14 reader, for its combination count and its GTIN check digit
    private Rss14Decoder rss14;

    RssLimitedReader(ScanContext ctx) {
        super(ctx);
        rss14 = new Rss14Decoder(ctx);
    }

    int getSymbology() {
        return 19;
    }

    int getSymbolValue(int count) {
        return count == RUNS ? 1 : -1;
    }

    boolean allowsGaps() {
        return false;
    }

    double getHorizontalScale() {
        return 0;
    }

    double getVerticalScale() {
        return 0;
    }

    String encodeChars(String value) {
        return rss14.encodeChars(value);
    }

    /**
     * The value of the 14 modules widths from start, or -1 when they fit no character group.
     */
    private int characterValue(int[] widths, int start) {
        int[] odd = new int[7];
        int[] even = new int[7];
        int oddModules = 0;
        for (int i = 0; i < 7; i++) {
            odd[i] = widths[start + 2 * i];
            even[i] = widths[start + 2 * i + 1];
            oddModules += odd[i];
        }
        for (int group = 0; group < 7; group++) {
            if (oddModules == ODD_MODULES[group]) {
                for (int i = 0; i < 7; i++) {
                    if (odd[i] > ODD_WIDEST[group] || even[i] > EVEN_WIDEST[group]) {
                        return -1;
                    }
                }
                return GROUP_START[group] + rss14.countCombinations(odd, 7, ODD_WIDEST[group], 1) * EVEN_COMBINATIONS[group]
                    + rss14.countCombinations(even, 7, EVEN_WIDEST[group], 0);
            }
        }
        return -1;
    }

    /**
     * Reads each window of 45 runs between quiet zones as a whole symbol. When its characters
     * and check character fit, its start edge (guard and left character) takes the left value
     * and its end edge (right character and guard) the right value; both are placed by the
     * checksum.
     */
    final int decodeRun(int x, int y, int count, int[] runs, int direction, int threshold) {
        int smallest = Integer.MAX_VALUE;
        int[] left = new int[14];
        int[] check = new int[14];
        int[] right = new int[14];
        for (int i = runs[0] == 0 ? 3 : 1; i + RUNS < count; i += 2) {
            int width = 0;
            for (int k = 0; k < RUNS; k++) {
                width += runs[i + k];
            }
            if (runs[i - 1] * 16 < width || runs[i + RUNS] * 16 < width
                    || !OneDReader.roundToModules(runs, i + 1, 14, 26, left, false)
                    || !OneDReader.roundToModules(runs, i + 15, 14, 18, check, false)
                    || !OneDReader.roundToModules(runs, i + 29, 14, 26, right, false)) {
                continue;
            }
            int leftValue = characterValue(left, 0);
            int rightValue = characterValue(right, 0);
            // checksum: the widths of both characters weighted by the powers of 3 modulo 89
            int checksum = 0;
            for (int k = 0, weight = 1; k < 28; k++, weight = weight * 3 % 89) {
                checksum += (k < 14 ? left[k] : right[k - 14]) * weight;
            }
            StringBuffer pattern = new StringBuffer();
            for (int k = 0; k < 14; k++) {
                pattern.append(check[k]);
            }
            Object value = checkValues.get(pattern.toString());
            if (leftValue < 0 || rightValue < 0 || value == null || ((Integer) value).intValue() != checksum % 89) {
                continue;
            }
            findSegment(x, y, runs, i, 15, direction, checksum % 89, true, threshold).index = leftValue;
            findSegment(x, y, runs, i + 29, 16, direction, checksum % 89, false, threshold).index = rightValue;
            smallest = Math.min(smallest, width);
        }
        return smallest;
    }

    /**
     * Keeps the start edges that some end edge shares a checksum with, and those end edges.
     */
    void prepareCandidates(BarReader reader) {
        ArrayList starts = new ArrayList();
        ArrayList ends = new ArrayList();
        for (Iterator i = horizontalSegments.iterator(); i.hasNext(); ) {
            Edge start = (Edge) i.next();
            for (Iterator j = verticalSegments.iterator(); j.hasNext(); ) {
                Edge end = (Edge) j.next();
                if (start.getPosition() == end.getPosition()) {
                    if (!starts.contains(start)) {
                        starts.add(start);
                    }
                    if (!ends.contains(end)) {
                        ends.add(end);
                    }
                }
            }
        }
        horizontalSegments = starts;
        verticalSegments = ends;
    }

    boolean canJoin(int count, int[] runs, Edge start, Edge end) {
        if (start.getPosition() != end.getPosition()) {
            return false;
        }
        String value = Long.toString(start.index * 2013571L + end.index);
        getBarCodes().add(new BarCode(value, 13, -1, start, end, getSymbology(), context));
        return true;
    }
}
