/*
 * Decodes two-sided bar code symbols from scanned width runs. decodeRun slides a five-width window
 * over each run to find finder patterns, which decodeGroup maps to a finder index 0..8 before
 * findSegment receives them. filterCandidates then resolves the character beside each found
 * element: resolveCharacter scans two parallel lines, scanEdge keeps the value probed most often
 * along each, and probeModule measures eight element widths that computeValue turns into group*100
 * plus a check value. canJoin pairs two elements whose combined check matches their finder
 * positions into a BarCode, pruneBarCodes links the surviving pairs, and encodeChars appends a
 * mod-10 check digit. The width arrays are scratch fields shared between these methods and
 * overwritten on every call.
 */
package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class Rss14Decoder extends BarCodeCollector {
    // ********* static fields

    private static final boolean DEBUG = false;

    /**
     * Each entry is a finder pattern written as its three module widths in decimal, e.g. 382 for
     * widths 3, 8, 2; its array position is the finder index.
     */
    private static final int[] FINDER_CHECKSUMS = { 382, 355, 337, 319, 274, 256, 238, 157, 139 };

    /**
     * One row per character group 1 to 4 and one weight per element; computeValue sums width times
     * weight and keeps the result mod 79.
     */
    private static final int[][] CHECKSUM_WEIGHTS = {
        { 1, 3,  9, 27,  2,  6, 18, 54},
        { 4, 12, 36, 29, 8, 24, 72, 58},
        {16, 48, 65, 37, 32, 17, 51, 74},
        {64, 34, 23, 69, 49, 68, 46, 59}
    };

    /**
     * Maps a three-digit finder width code to its index 0..8; filled once by the static block.
     */
    private static HashMap VALUE_BY_CHECKSUM = null;

    static {
        VALUE_BY_CHECKSUM = new HashMap();
        for (int i=0; i<9; ++i) {
            VALUE_BY_CHECKSUM.put(new Integer(FINDER_CHECKSUMS[i]),new Integer(i));
        }
    }

    // ********* dynamic fields

    private ArrayList characters;

    /**
     * Raw pixel widths of the eight elements, filled by probeModule from index 7 down;
     * normalizeWidths overwrites them when scaling.
     */
    private int[] elementWidths = new int[8];

    /**
     * Module widths of the current character, rebuilt by fillRemainders or normalizeWidths.
     */
    private int[] combinedWidths = new int[8];

    /**
     * Sums of adjacent element pairs 0+1 through 5+6; modulusValues holds the same sums in
     * modules.
     */
    private int[] sumWidths = new int[6];

    private int[] modulusValues = new int[6];

    /**
     * Scratch for decodeGroup: widths times 13, the rounded module counts with carried remainders,
     * and the remainders themselves.
     */
    private int[] groupWidths = new int[3];

    private int[] groupValues = new int[3];

    private int[] groupRemainders = new int[3];

    /**
     * Constructor
     *
     * @param   ctx     The context for the current scan task.
     */
    Rss14Decoder(ScanContext ctx) {
        super(ctx);
        characters = new ArrayList();
    }

    int getSymbology() {
        return 18;
    }

    int getSymbolValue(int count) {
        return (count == 27) ? 27 : -1;
    }

    boolean allowsGaps() {
        return true;
    }

    double getHorizontalScale() {
        return 0;
    }

    double getVerticalScale() {
        return 0;
    }

    /**
     * Returns the smallest five-width total among windows that matched a finder, or
     * Integer.MAX_VALUE when none matched.
     */
    final int decodeRun(
            int x,
            int y,
            int nRun,
            int widths[],
            int direction,
            int threshold)
    {
        int iStartIdx = widths[0] == 0 ? 1 : 0; // skip a leading zero width
        int minDist = Integer.MAX_VALUE;
        // lastRem holds the total of the current window and is slid forward at the end of each
        // pass.
        int lastRem = widths[iStartIdx];
        for (int i=1; i<5; i++) {
            lastRem += widths[iStartIdx+i];
        }

        for (int nStart=iStartIdx; nStart + 5 <= nRun; nStart++) {
            int nCurCheck = -1;

            // For an even start the pair at offsets 1-2 must be 4 to 9 times the pair at 3-4 by
            // integer division, so 12 over 3 gives 4 and passes, and widths 0-2 are decoded in
            // order; odd starts mirror this, comparing 2-3 with 0-1 and decoding 2-4 in reverse.
            if ((nStart % 2) == 0) { // even start index
                int big = widths[nStart+1] + widths[nStart+2];
                int little = widths[nStart+3] + widths[nStart+4];
                int ratio = big / little;
                if (ratio < 4 || ratio > 9) {
                    // ratio does not fit a finder pattern
                }
                else {
                    nCurCheck = decodeGroup(widths,nStart,true);
                    if (nCurCheck != -1) {
                        findSegment(x,y,widths,nStart,5,direction,nCurCheck,true,threshold);
                        if (lastRem < minDist) {
                            minDist = lastRem;
                        }
                    }
                }
            }
            else { // odd start index
                int big = widths[nStart+2] + widths[nStart+3];
                int little = widths[nStart] + widths[nStart+1];
                int ratio = big / little;
                if (ratio < 4 || ratio > 9) {
                    // ratio does not fit a finder pattern
                }
                else {
                    nCurCheck = decodeGroup(widths,nStart+2,false);
                    if (nCurCheck != -1) {
                        findSegment(x,y,widths,nStart,5,direction,nCurCheck,false,threshold);
                        if (lastRem < minDist) {
                            minDist = lastRem;
                        }
                    }
                }
            }

            // Slides the total by one: drop the first width and add the one after the window.
            lastRem -= widths[nStart];
            lastRem += widths[nStart+5];
        }
        return minDist;
    }

    /**
     * Each edge index is group*100 + check. The summed checks mod 79, skipping 8 and 72, give the
     * finder pair as left = value/9 and right = value%9: checks 40 and 50 give 90 mod 79 = 11,
     * shifted past 8 to 12, so left 1 and right 3. On a match the two group values form
     * left*4537077 + right.
     */
    boolean canJoin(int count,int[] widths,Edge prevEdge,Edge nextEdge) {
        // Finder checksum from the check values of both characters.
        int iFinderChecksum = ((nextEdge.index % 100) + (prevEdge.index % 100)) % 79;
        if (iFinderChecksum >= 8) { // skip value 8
            ++iFinderChecksum;
        }
        if (iFinderChecksum >= 72) { // skip value 72
            ++iFinderChecksum;
        }
        int iLeft = iFinderChecksum / 9;
        int iRight = iFinderChecksum % 9;

        if ((iLeft != prevEdge.getPosition()) || (iRight != nextEdge.getPosition())) {
            return false;
        }

        String outValue = Long.toString((prevEdge.index / 100) * 4537077L + (nextEdge.index / 100));
        getBarCodes().add(new BarCode(outValue,13,-1,prevEdge,nextEdge,getSymbology(),context));
        return true;
	}

    /**
     * Runs after the base pruning, so only surviving pairs have their element lines linked both
     * ways and shifted.
     */
    void pruneBarCodes() {
        super.pruneBarCodes();
        // Link the two elements of every remaining bar code.
        for (Iterator ii=getBarCodes().iterator(); ii.hasNext(); ) {
            BarCode bc = (BarCode)ii.next();
            linkElements(bc.getFirstElement(),bc.getSecondElement());
        }
    }

    /**
     * Each line records the other, then adjustOffset moves the two lines in opposite directions.
     */
    private void linkElements(Edge editable,Edge key) {
        ElementLink lineEditable = editable.getLine();
        ElementLink lineKey = key.getLine();
        lineEditable.linkTo(lineKey);
        lineKey.linkTo(lineEditable);
        adjustOffset(editable,true);
        adjustOffset(key,false);
    }

    // Move the edge's line by 4/3 of its average width, rotated by the edge
    // direction; the first element is moved the opposite way.
    //
    private void adjustOffset(Edge ed,boolean bEditable) {
        double m = ed.getGradient();
        int orgLen = (ed.getAvgWidth() * 20) / 15;
        int dir = ed.getDirection();

        double c = Math.sqrt(m*m+1);
        double sine = m / c;
        double cosine = 1 / c;

        // With slope m, cos = 1/sqrt(m*m+1), so the offset is the length times cos times (cos,
        // sin); m = 0 gives (len, 0), which direction 360 turns into (0, -len).
        int cx = (int)(orgLen*cosine*cosine);
        int cy = (int)(orgLen*cosine*sine);

        // The four directions rotate or mirror the offset; any other value leaves it unrotated.
        switch (dir) {
            case 360:
                int iTmp = cx;
                cx = cy;
                cy = -iTmp;
                break;
            case 270:
                cx = -cx;
                break;
            case 180:
                iTmp = cx;
                cx = -cy;
                cy = iTmp;
                break;
            case 90:
                cy = -cy;
                break;
        }

        if (bEditable) {
            cx = -cx;
            cy = -cy;
        }

        ed.moveLine(cx,cy);
    }

    /**
     * Keeps only segments whose character resolves, setting each kept edge's index; horizontal
     * segments resolve as the first side, vertical ones as the second.
     */
    void filterCandidates(BarReader img) {
        ArrayList final4 = new ArrayList();

        for (Iterator ie=horizontalSegments.iterator(); ie.hasNext(); ) {
            Edge eCur = (Edge)ie.next();
            if (resolveCharacter(eCur,true,img)) {
                final4.add(eCur);
            }
        }
        horizontalSegments = final4;

        final4 = new ArrayList();
        for (Iterator ie=verticalSegments.iterator(); ie.hasNext(); ) {
            Edge eCur = (Edge)ie.next();
            if (resolveCharacter(eCur,false,img)) {
                final4.add(eCur);
            }
        }
        verticalSegments = final4;
    }

    /**
     * Scans twice beside the element: a dark-start pass on the projected shifted line gives the
     * outside value, then a light-start pass on that line moved back by the projection offsets
     * gives the inside value. Either failing returns false. ed.index becomes (1597*outside +
     * inside)*100 + combined check, so 1234 and 567 give (1597*12+5)*100 + (34+67-79) = 1916922.
     */
    private boolean resolveCharacter(Edge ed,boolean bFirst,BarReader img) {
        int nAvg = ed.getAvgWidth();
        // The second side shifts the opposite way.
        if (!bFirst) {
            nAvg = -nAvg;
        }
        int dir = ed.getDirection();

        int bw = ed.getBwBound();

        // Shift both end points of the element's line by the average width
        // and project them back onto the line.

        DoublePoint ptStart = ed.getLine().getPointA();
        DoublePoint ptEnd = ed.getLine().getPointB();
        double dStartX = ptStart.getX();
        double dStartY = ptStart.getY();
        double dEndX = ptEnd.getX();
        double dEndY = ptEnd.getY();

        double dx = dStartX;
        double dy = dStartY;
        DoublePoint ptParStart = null;
        DoublePoint ptParEnd = null;
        // Shifts both end points across the edge direction by the signed average width.
        switch (dir) {
            case 360:
                ptParStart = new DoublePoint(dx,dStartY-nAvg);
                ptParEnd = new DoublePoint(dEndX,dEndY-nAvg);
                break;
            case 270:
                ptParStart = new DoublePoint(dStartX-nAvg,dy);
                ptParEnd = new DoublePoint(dEndX-nAvg,dEndY);
                break;
            case 180:
                ptParStart = new DoublePoint(dx,dStartY+nAvg);
                ptParEnd = new DoublePoint(dEndX,dEndY+nAvg);
                break;
            case 90:
                ptParStart = new DoublePoint(dStartX+nAvg,dy);
                ptParEnd = new DoublePoint(dEndX+nAvg,dEndY);
                break;
        }

        DoublePoint ptProjStart = ed.getLine().projectOnto(ptParStart);
        DoublePoint ptProjEnd = ed.getLine().projectOnto(ptParEnd);

        int nFirstVal = scanEdge(ptProjStart,ptProjEnd,bFirst,true,ed,img);
        if (nFirstVal == -1) {
            return false;
        }

        // value = group * 100 + check value
        int outside_check = nFirstVal % 100;
        int outside_group = nFirstVal / 100;

        // Move the shifted points by the offset of their projections and scan again.
        double xsect;
        // dx, dy hold the vector from each projection back to the original end point; adding it to
        // the shifted points gives the second scan line.
        xsect = ptStart.getX() - ptProjStart.getX();
        dx = xsect;
        xsect = ptStart.getY() - ptProjStart.getY();
        dy = xsect;

        DoublePoint ptPREV = new DoublePoint(ptParStart.getX()+dx,ptParStart.getY()+dy);

        xsect = ptEnd.getX() - ptProjEnd.getX();
        dx = xsect;
        xsect = ptEnd.getY() - ptProjEnd.getY();
        dy = xsect;

        DoublePoint ptNEXT = new DoublePoint(ptParEnd.getX()+dx,ptParEnd.getY()+dy);

        int nLastVal = scanEdge(ptPREV,ptNEXT,bFirst,false,ed,img);
        if (nLastVal == -1) {
            return false;
        }

        int inside_check = nLastVal % 100;
        int inside_group = nLastVal / 100;

        // check = (outside_check + inside_check) mod 79
        int nCheck = (outside_check + inside_check);
        // Both checks are below 79, so one subtraction suffices.
        if (nCheck >= 79) {
            nCheck -= 79;
        }

        int nChecksum = (1597 * outside_group + inside_group) * 100 + nCheck;
        ed.index = nChecksum;

        return true;
    }

    /**
     * Walks pixel by pixel from start to end inclusive along x, or along y for directions 90 and
     * 270, taking the other coordinate from the line through both points rounded to nearest,
     * probes a character at each step and returns the value seen most often, or -1 if mostFrequent
     * throws.
     */
    private int scanEdge(DoublePoint ptStart,DoublePoint ptEnd,boolean bFirst,boolean bDarkStart,Edge ed,BarReader img) {
        // find scanning direction first
        int iDir = ed.getDirection();
        boolean bHoriz = (iDir != 270 && iDir != 90);

        int iPeak = -1;
        IntHistogram ihPeaks = new IntHistogram();

        double dStartX = ptStart.getX();
        double dStartY = ptStart.getY();
        double dEndX = ptEnd.getX();
        double dEndY = ptEnd.getY();

        int nDelta;
        int nLowXY;
        double m;
        double c;
        int nDir;
        int nModValue;
        if (bHoriz) {
            m = (dEndY - dStartY) / (dEndX - dStartX); // slope
            c = dStartY - (dStartX * m);

            // The probe step is a product of three signs: first side, direction 180 and dark start
            // give -1*1*1 = -1.
            nDir = (bFirst ? -1 : 1) * (iDir == 180 ? 1 : -1) * (bDarkStart ? 1 : -1);

            nLowXY = 0;

            // step along x, probe along y
            nDelta = (dEndX > dStartX) ? 1 : -1;
            for (int nCur=(int)dStartX; (nCur-(int)dEndX)*nDelta<=0; nCur+=nDelta) {
                int nCheck = (int)(nCur * m + c + 0.5);
                // Arguments are x, x step, y, y step, so the probe runs along y with x fixed.
                nModValue = probeModule(nCur,nLowXY,nCheck,nDir,bFirst,bDarkStart,img,ed);
                if (nModValue != -1) {
                    ihPeaks.increment(nModValue);
                }
            } // for nCur
        }
        else {
            m = (dEndX - dStartX) / (dEndY - dStartY); // slope
            c = dStartX - (dStartY * m);

            nDir = (bFirst ? -1 : 1) * (iDir == 90 ? 1 : -1) * (bDarkStart ? 1 : -1);

            nLowXY = 0;

            // step along y, probe along x
            nDelta = (dEndY > dStartY) ? 1 : -1;
            for (int nCur=(int)dStartY; (nCur-(int)dEndY)*nDelta<=0; nCur+=nDelta) {
                int nCheck = (int)(nCur * m + c + 0.5);
                // Here the x step carries the direction and y stays fixed for the probe.
                nModValue = probeModule(nCheck,nDir,nCur,nLowXY,bFirst,bDarkStart,img,ed);

                if (nModValue != -1) {
                    ihPeaks.increment(nModValue);
                }
            } // for nCur
        }
        try {
            iPeak = ihPeaks.mostFrequent();
        }
        catch (Exception ex) {
            iPeak = -1;
        }

        return iPeak;
    }

    /**
     * Parameters are start x, x step, start y, y step. Pixels below the edge's threshold count as
     * dark. The start is aligned to the first pixel of the expected colour, stepping forward or
     * back at most nAvg/8 pixels, then eight colour runs are counted within 2*nAvg pixels;
     * exceeding either limit returns -1.
     */
    private int probeModule(int iXA,int iXB,int iYA,int iYB,boolean bFirst,boolean bDarkStart,BarReader img,Edge ed) {
        // character group 1..4 from the side and the starting colour
        int nGroup = bFirst ? (bDarkStart ? 1 : 2) : (bDarkStart ? 3 : 4);

        int bw = ed.getBwBound();
        int nAvg = ed.getAvgWidth();
        int nCount = 0;

        // 0 is dark, 255 is light
        int nStartVal = bFirst ? 0 : 255;
        // The expected colour follows the side, not bDarkStart: dark on the first side, light on
        // the second.
        int nStartColor = (img.getIntensity(iXA,iYA) < bw) ? 0 : 255;
        if (nStartColor != nStartVal) {
            // step forward until the expected colour is reached
            while (true) {
                iXA += iXB;
                iYA += iYB;

                nStartColor = (img.getIntensity(iXA,iYA) < bw) ? 0 : 255;
                if (nStartColor == nStartVal) {
                    break;
                }
                else {
                    nCount++;
                    if (nCount > (nAvg/8)) {
                        return -1;
                    }
                }
            }
        }
        else {
            // step back to the first pixel of the expected colour
            while(true) {
                nStartColor = (img.getIntensity(iXA-iXB,iYA-iYB) < bw) ? 0 : 255;
                if (nStartColor != nStartVal) {
                    break;
                }
                iXA -= iXB;
                iYA -= iYB;
                nCount++;
                if (nCount > (nAvg/8)) {
                    return -1;
                }
            }
        }
        // measure the eight element widths, last element first
        int nPrev = nStartVal;
        nCount = 0;
        elementWidths[7] = 0;
        // The loop stops at the colour change after element 0; element 7 starts at 0 and so counts
        // the aligned start pixel.
        for (int nElem=7; nElem>=0; ) {
            nStartColor = (img.getIntensity(iXA,iYA) < bw) ? 0 : 255;
            if (nStartColor != nPrev) { // colour changed: next element
                --nElem;
                if (nElem < 0) { // found all of them
                    break;
                }
                elementWidths[nElem] = 1;
                nPrev = nStartColor;
            }
            else {
                elementWidths[nElem]++;
            }

            nCount++;
            if (nCount > nAvg*2) {
                return -1;
            }

            iXA += iXB;
            iYA += iYB;
        } // nElem loop

        // Dark-start characters total 16 modules, light-start ones 15.
        int cur = computeValue(bDarkStart ? 16 : 15,nGroup);
        return cur;
    }

    /**
     * Returns -1, or value*100 plus the widths weighted by the group's CHECKSUM_WEIGHTS row mod
     * 79.
     */
    private int computeValue(int mod, int group) {
        // Normalise the eight element widths to a total of mod modules
        int avg_width = 0;
        for (int i=0; i<8; ++i) {
            combinedWidths[i] = elementWidths[i];
        }
        avg_width = combinedWidths[0];
        for (int i=1; i<8; ++i) {
            avg_width += combinedWidths[i];
        }

        // Each pair is scaled to mod modules, rounding up when the remainder exceeds half the
        // total: pair 13 of total 40 at 16 modules gives 208/40 = 5 remainder 8, so 5. Any pair
        // outside 2..9 rejects the character.
        for (int i=0; i<6; ++i) {
            sumWidths[i] = combinedWidths[i] + combinedWidths[i +1];
            modulusValues[i] = (sumWidths[i]*mod) / avg_width;

            if (((sumWidths[i]*mod) % avg_width) > (avg_width/2)) {
                ++modulusValues[i];
            }
            if (modulusValues[i] < 2 || modulusValues[i] > 9) {
                return -1;
            }
        }
        fillRemainders(mod,modulusValues,combinedWidths);

        int[] even = new int[4];
        int[] odd = new int[4];
        int iEvenTotal=0;
        int iOddTotal=0;

        // Even-index and odd-index widths are summed apart; the odd total must be even, and the
        // even total even for 16 modules and odd for 15.
        for (int i=0; i<4; ++i) {
            even[i] = combinedWidths[i*2];
            odd[i] = combinedWidths[i*2+1];
            iEvenTotal += even[i];
            iOddTotal += odd[i];
        }
        // On a parity mismatch normalizeWidths rebuilds the widths straight from the raw pixel
        // widths, overwriting elementWidths; a second mismatch rejects.
        if ((iOddTotal % 2) != 0 || (mod==16 && (iEvenTotal % 2)!=0) || (mod==15 && (iEvenTotal % 2)==0)) {
            // parity does not fit: recompute the widths from the raw element widths
            normalizeWidths(mod,combinedWidths,elementWidths);
            iEvenTotal = 0;
            iOddTotal = 0;
            for (int i=0; i<4; i++) {
                even[i] = combinedWidths[i*2];
                odd[i] = combinedWidths[i*2+1];
                iEvenTotal += even[i];
                iOddTotal += odd[i];
            }

            if ((iOddTotal % 2) != 0 || (mod==16 && (iEvenTotal % 2)!=0) || (mod==15 && (iEvenTotal % 2)==0)) {
                return -1;
            }
        }

        int cur = -1;
        // The even total selects a subset, whose value is a base offset plus the even-width rank
        // plus the odd-width rank times a multiplier; totals not listed leave -1.
        if (mod==15) {
            if (iEvenTotal == 5) {
                cur = countCombinations(even,4,2,0) +
                    (countCombinations(odd,4,7,1) * 4)
                    + 0;
            }
            else if (iEvenTotal == 7) {
                cur = countCombinations(even,4,4,0) +
                    (countCombinations(odd,4,5,1) * 20)
                    + 336;
            }
            else if (iEvenTotal == 9) {
                cur = countCombinations(even,4,6,0) +
                    (countCombinations(odd,4,3,1) * 48)
                    + 1036;
            }
            else if (iEvenTotal == 11) {
                cur = countCombinations(even,4,8,0) +
                    (countCombinations(odd,4,1,1) * 81)
                    + 1516;
            }
        }
        else if (iEvenTotal == 12) {
            cur = (countCombinations(even,4,8,1) * 1) +
                countCombinations(odd,4,1,0)
                + 0;
        }
        else if (iEvenTotal == 10) {
            cur = (countCombinations(even,4,6,1) * 10) +
                countCombinations(odd,4,3,0)
                + 161;
        }
        else if (iEvenTotal == 8) {
            cur = (countCombinations(even,4,4,1) * 34) +
                countCombinations(odd,4,5,0)
                + 961;
        }
        else if (iEvenTotal == 6) {
            cur = (countCombinations(even,4,3,1) * 70) +
                countCombinations(odd,4,6,0)
                + 2015;
        }
        else if (iEvenTotal == 4) {
            cur = (countCombinations(even,4,1,1) * 126) +
                countCombinations(odd,4,8,0)
                + 2715;
        }

        if (cur != -1) {
            int group_checksum = 0;
            int nGroupIdx = group - 1;
            for (int i=0; i<8; ++i) {
                group_checksum += combinedWidths[i] * CHECKSUM_WEIGHTS[nGroupIdx][i];
            }

            cur = (cur*100) + group_checksum % 79;
        }
        return cur;
    }

    // Rebuild the single widths from the pair sums and shift them so the
    // smallest width becomes 1.
    private void fillRemainders(int mod,int[] avg_sixes,int[] comb) {
        int x, n, strip_sum, min1, min2;
        strip_sum = 0;
        min1 = 10;
        min2 = 1;
        // Width 0 is taken as 1 and each next width is its pair sum minus the previous one; the
        // last width brings the total to mod. min1 tracks widths 1, 3, 5, 7 and min2 catches
        // widths 2, 4, 6 below 1.
        comb[0] = 1;
        strip_sum = 1;
        for (x=1; x<6; x+=2) {
            comb[x] = avg_sixes[x-1] - comb[x-1];
            comb[x+1] = avg_sixes[x] - comb[x];
            strip_sum += comb[x] + comb[x+1];

            if (comb[x] < min1) {
                min1 = comb[x];
            }
            if (comb[x+1] < min2) {
                min2 = comb[x+1];
            }
        } // for x=1..6
        comb[x = 7] = mod - strip_sum;
        if (comb[x] < min1) {
            min1 = comb[x];
        }

        n = 0;
        if (mod == 16 && min1 != 1) {
            n = min1-1;
        }
        else if (mod == 15 && min2 != 1) {
            n = -min2+1;
        }
        // Adding n to even positions and subtracting it from odd ones keeps every adjacent pair
        // sum and the total unchanged: for 16 modules the smallest odd width becomes 1, for 15 an
        // even width below 1 is raised to 1.
        if (n != 0) {
            for (x=0; x<8; x+=2) {
                comb[x] += n;
                comb[x+1] -= n;
            }
        }
    }

    // Scale the raw widths to mod modules, carrying the rounding error on.
    private void normalizeWidths(int mod,int[] avg_sixes, int[] comb) {
        int i, q, r, sum = 0;
        // Writes into avg_sixes the widths of comb scaled to mod modules, while comb is multiplied
        // in place and takes the carried remainders. A width rounds up when zero or when its
        // remainder exceeds half the total: raw 3 of total 32 at 16 modules gives 48/32 = 1
        // remainder 16, not above 16, so 1 with 16 carried on.
        for (i=0; i<8; ++i) {
            sum += comb[i];
            comb[i] *= mod;
        }
        for (i=0; i<8; ++i) {
            q = comb[i] / sum;
            r = comb[i] % sum;

            if ((q == 0) || (r > (sum/2))) {
                ++q;
                r -= sum;
            }
            if (i < 7) {
                comb[i+1] += r;
            }
            avg_sixes[i] = q;
        }
    }

    // Value of a width combination: counts the combinations that precede it.
    int countCombinations(int[] codes,int n,int k,int stay) {
        // Ranks a pattern of n widths by their total: for each element but the last, every smaller
        // width a it could have had adds the ways the rest could fill the remainder,
        // binomial(stop-a-1, n-i-2), less patterns with a width above k. stay = 0 enables one
        // further subtraction guarded by next, and stop drops by each element's width as the loop
        // advances.
        int result,i,j, stop, next;
        result = 0;
        next = 0;
        stop = 0;
        for (j=0; j<n; j++) {
            stop += codes[j];
        }
        for (i=0; i<n-1; i++) {
            int a;
            next |= 1 << i;
            for (a=1; a<codes[i]; a++) {
                int n3 = binomial(stop-a-1,(n-i-2));

                if (stay == 0) {
                    if (next == 0) {
                        if ((stop-a-(n-i-1)) >= (n-i-1)) {
                            n3 -= binomial(stop-a-(n-i),(n-i-2));
                        }
                    }
                }
                if ((n-i-1)>1) {
                    int b,k2, stop2;
                    k2 = 0;
                    stop2 = stop-a-(n-i-2);
                    for (b = stop2; b>k; b--) {
                        k2 += binomial(stop-a-b-1,n-i-3);
                    }
                    n3 -= (n-1-i)*k2;
                }
                else {
                    if (stop-a > k) {
                        n3 -= 1;
                    }
                }
                result += n3;
                next &= ~(1<<i);
            } // for a
            stop -= a;
        }

        return result;
    }

    private int binomial(int a, int b) {
        // binomial coefficient, dividing while multiplying
        int high, low, i, res, cnt;
        // Computes C(a,b) by multiplying from a down past the larger of b and a-b, dividing by 1
        // up to the smaller as it goes so each division is exact; C(5,2): 5/1 = 5, then 5*4/2 =
        // 10.
        if ((a-b) > b) {
            low = b;
            high = a-b;
        }
        else {
            low = a-b;
            high = b;
        }
        res = 1;
        cnt = 1;
        for (i=a; i>high; i--) {
            res *= i;
            if (cnt <= low) {
                res /= cnt;
                cnt++;
            }
        }
        for (; cnt <= low; cnt++) {
            res /= cnt;
        }
        return res;
    }

    private final int decodeGroup(int[] data,int groupstart,boolean isleft) {
        boolean error;
        int i, idx, sum;
        // Scales three widths to 13 modules with remainder carry and clamps them to the finder
        // ranges: widths 6, 16, 4 sum 26, scale to 78, 208, 52 and give 3, 8, 2, the code 382 at
        // index 0. Returns the finder index or -1.
        sum = 0;
        for (int ii=0; ii<3; ii++) {
            // The right side takes the widths in reverse; the sum is the same either way.
            idx = isleft ? ii : 2 - ii;
            // widths scaled to 13 modules
            groupWidths[ii] = data[groupstart+idx]*13;
            sum += data[groupstart+ii];
        } // for

        error = false;
        for (i=0; i<3; ++i) {
            groupValues[i] = groupWidths[i];
        }
        for (i=0; i<3; ++i) {
            int n, n2;
            n = groupValues[i] / sum;
            n2 = groupValues[i] % sum;

            if ((n == 0) || ((n2) > (sum/2))) {
                ++n;
                n2 -= sum;
            }

            // each of the three widths has its own allowed range
            if (i == 0) {
                // The first width may be 1 to 3, with 4 pulled back and its remainder restored;
                // the second allows up to 8, pulling 9 back; the third is held to 2..9 by moving
                // one module to or from the already stored middle width.
                if (n >= 5) {
                    error = true;
                    break;
                }
                if (n == 4) {
                    n = 3;
                    n2 += sum;
                }
            }
            else if (i == 1) {
                if (n >= 10) {
                    error = true;
                    break;
                }
                if (n == 9) {
                    n = 8;
                    n2 += sum;
                }
            }
            else {
                if (n >= 11) {
                    error = true;
                }
                else if (n == 10) {
                    n = 9;
                    ++groupValues[1];
                }
                else if (n == 1) {
                    n = 2;
                    --groupValues[1];
                }
            }
            // The remainder carries into the next width before the count is stored.
            groupRemainders[i] = n2;
            if (i < 2) {
                groupValues[i + 1] += n2;
            }
            groupValues[i] = n;
        }

        int cur;

        if (!error) {
            // three module widths as a decimal number, looked up in the finder table
            cur = 0;
            for (i = 0; i<3; ++i) {
                cur = (cur*10) + groupValues[i];
            }
            Integer index = (Integer)VALUE_BY_CHECKSUM.get(new Integer(cur));
            if (index != null) {
                cur = index.intValue();
            }
            else {
                cur = -1;
            }
        }
        else {
            cur = -1;
        }
        return cur;
    }

    String encodeChars(String inBC) {
        // Pad to 13 digits and append a check digit.
        StringBuffer sbReturn = new StringBuffer();

        // Left pads with zeros to 13 digits; digits at even indices weigh 3 and the check digit
        // brings the weighted sum to a multiple of 10. For "1": the 1 sits at index 12 with weight
        // 3, sum 3, check 7, giving 00000000000017.
        int nZeroes = 13 - inBC.length();

        for (int i=0; i<nZeroes; ++i) {
            sbReturn.append('0');
        }
        sbReturn.append(inBC);

        int check_sum = 0;

        // digits at even positions are weighted 3
        int nCurDigit = 0;
        for (int i=0; i<13; ++i) {
            nCurDigit = sbReturn.charAt(i) - '0'; // convert to int
            if ((i&1) == 0) {
                nCurDigit *= 3;
            }
            check_sum += nCurDigit;
        }
        nCurDigit = check_sum % 10;
        if (nCurDigit != 0) {
            nCurDigit = 10 - nCurDigit;
        }
        sbReturn.append((char)('0'+nCurDigit));

        return new String(sbReturn);
    }
}
