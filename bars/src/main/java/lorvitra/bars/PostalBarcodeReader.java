/*
 * Decodes one six-digit symbol from a row of bar and space widths and expands it into a
 * twelve-digit code with a check digit. decodeRun slides a window along a scanned row and passes
 * each start or end group it recognises to findSegment. canJoin reads a joined width array in
 * order (start group, four digit groups, end group) and passes the six decoded values to
 * getOrCreateBarCode. encodeChars turns such values into the final string. All three rely on
 * decodeDigitsInRange, which rounds widths to a whole-unit pattern and looks it up in tables built
 * once at class load.
 */
package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * Reads a bar code by its module width patterns: a start group (seven modules), four digit groups
 * (four modules each) and an end group (ten modules), six digits in all.
 */
 class PostalBarcodeReader extends BarCodeCollector {
    private static final boolean debugEnabled = false;
    /**
     * Four-module digit patterns, each summing to seven units and written first width first as
     * decimal digits; the array index is the digit, mapped to values 0–9.
     */
    private static final long codeSetA[] =
        { 3211, 2221, 2122, 1411, 1132, 1231, 1114, 1312, 1213, 3112 };
    /**
     * Seven-module start groups: three one-unit modules followed by a codeSetA pattern, ten units
     * in all, mapped to values 20–29.
     */
    private static final long codeSetC[] =
        {
            1113211, 1112221, 1112122, 1111411, 1111132, 1111231, 1111114,
            1111312, 1111213, 1113112
    };
    /**
     * Ten-module end groups: a codeSetA pattern followed by six one-unit modules, thirteen units
     * in all, values 40–49; they exceed int range, hence long.
     */
    private static final long codeSetE[] =
        {
            3211111111L, 2221111111L, 2122111111L, 1411111111L, 1132111111L,
            1231111111L, 1114111111L, 1312111111L, 1213111111L, 3112111111L
    };
    /**
     * Second set of four-module digit patterns, values 10–19; a value of ten or more marks a digit
     * taken from this set.
     */
    private static final long codeSetB[] =
        { 1123, 1222, 2212, 1141, 2311, 1321, 4111, 2131, 3121, 2113 };
    /**
     * Start groups made of 111 and a codeSetB pattern, values 30–39, so canJoin's value − 20 keeps
     * the set marker in the tens place.
     */
    private static final long codeSetD[] =
        {
            1111123, 1111222, 1112212, 1111141, 1112311, 1111321, 1114111,
            1112131, 1113121, 1112113
    
    };
    /**
     * End groups made of a codeSetB pattern and six one-unit modules, values 50–59.
     */
    private static final long codeSetF[] =
        {
            1123111111L, 1222111111L, 2212111111L, 1141111111L, 2311111111L,
            1321111111L, 4111111111L, 2131111111L, 3121111111L, 2113111111L
    };
    /**
     * Six-letter parity sequences for digits 0–9, each with three E and three O; the odd list is
     * the letter-for-letter complement of this one.
     */
    private static final String[] parityPatternsEven =
        { "EEEOOO", "EEOEOO", "EEOOEO", "EEOOOE", "EOEEOO", "EOOEEO", "EOOOEE", "EOEOEO", "EOEOOE", "EOOEOE" };
    private static final String[] parityPatternsOdd =
        { "OOOEEE", "OOEOEE", "OOEEOE", "OOEEEO", "OEOOEE", "OEEOOE", "OEEEOO", "OEOEOE", "OEOEEO", "OEEOEO" };
    /**
     * Maps every width pattern of all six sets to its value 0–59; filled once in the static block
     * and only read afterwards.
     */
    private static HashMap digitByPattern = null;
    private static HashMap patternCache = null;
    /**
     * Maps a parity sequence to 0–9 from the even list or 10–19 from the odd list; encodeChars
     * reads the tens digit as the leading digit and the units digit as the check digit.
     */
    private static HashMap digitByParity = null;
    static {
        digitByPattern = new HashMap();
        patternCache = new HashMap();
        digitByParity = new HashMap();
        for (int code = 0; code < 10; code++) {
            digitByPattern.put(
                new Long(codeSetA[code]),
                new Integer(code));
        }
        for (int code = 0; code < 10; code++) {
            digitByPattern.put(
                new Long(codeSetB[code]),
                new Integer(10 + code));
        }
        for (int code = 0; code < 10; code++) {
            digitByPattern.put(
                new Long(codeSetC[code]),
                new Integer(20 + code));
        }
        for (int code = 0; code < 10; code++) {
            digitByPattern.put(
                new Long(codeSetD[code]),
                new Integer(30 + code));
        }
        for (int code = 0; code < 10; code++) {
            digitByPattern.put(
                new Long(codeSetE[code]),
                new Integer(40 + code));
        }
        for (int code = 0; code < 10; code++) {
            digitByPattern.put(
                new Long(codeSetF[code]),
                new Integer(50 + code));
        }
        for (int code = 0; code < 10; code++) {
            digitByParity.put(
                parityPatternsEven[code],
                new Integer(code));
        }
        for (int code = 0; code < 10; code++) {
            digitByParity.put(
                parityPatternsOdd[code],
                new Integer(10 + code));
        }
    }
    /**
     * Instance state reused by every canJoin call and cleared only once a start group decodes, so
     * two canJoin calls on one instance must not overlap.
     */
    private ArrayList decodedDigits = new ArrayList();
    /**
     * Divisor applied to the narrow-element limits in decodeRun; larger values make those tests
     * stricter.
     */
    private int tolerance;
    PostalBarcodeReader(ScanContext ctx, int tolerance) {
        super(ctx);
        this.tolerance = tolerance;
    }
    int getSymbology() {
        return 15;
    }
    /**
     * 33 is the width count of one whole symbol as canJoin reads it, 7 + 4 × 4 + 10; any other
     * count gives -1.
     */
    int getSymbolValue(int count) {
        if(count == 33) return 33; else return -1;
    }
    boolean allowsGaps() {
        return true;
    }
    double getHorizontalScale() {
        return 5.1;
    }
    double getVerticalScale() {
        return 3.923076923076923;
    }
    /**
     * Slides a 7-module window over modules in steps of one bar/space pair. Each window that
     * decodes as a start group (7 modules from index) or as an end group (10 modules from index -
     * 3) is passed to findSegment. Returns the smallest 7-module window width among decoded
     * windows, or Integer.MAX_VALUE if none decoded. The last step reads modules[count +
     * 1], and tolerance must be non-zero.
     */
    final int decodeRun(
        int x,
        int y,
        int count,
        int[] modules,
        int direction,
        int grayThreshold) {
        int minDigitWidth = Integer.MAX_VALUE, index, sum, barSum = 0;
        // A zero first width moves the first window from index 1 to index 3; stepping by two
        // afterwards keeps every window on an odd index.
        if (modules[0] == 0) {
            index = 3;
        } else {
            index = 1;
        }
        // sum holds the total width of modules index..index+6 and is kept current by the sliding
        // update at the end of the loop.
        sum = modules[index];
        for (int i = 1; i < 7; i++) {
            sum += modules[index + i];
        }
        while (index + 7 <= count) {
            // barSum covers the ten modules index−3..index+6 and is meaningful only from index 3
            // on, so it is computed in full on first reaching 3 and slid after that.
            if (index == 3) {
                barSum = 0;
                for (int i = -3; i < 7; i++) {
                    barSum += modules[index + i];
                }
            }
            // A start group spans ten units, so threshold is seven units' width; for sum 50 one
            // unit is 5 and threshold is 35.
            int threshold = 7 * sum / 10;
            // The ten-module window spans thirteen units, so barThreshold is again seven units;
            // for barSum 65 it is 35.
            int barThreshold = 7 * barSum / 13;
            // A narrow element just before the window (at most threshold / tolerance, not checked
            // for the first window) or one at least seven units wide just after it rules out a
            // start group here, and an end group ending at index + 6 is tried instead; with
            // threshold 35 and tolerance 2, a preceding width of 17 or less qualifies.
            if ((index != 1
                && modules[index - 1] <= threshold / tolerance)
                || modules[index + 7] >= threshold) {
                // The end group needs three modules before index and an element before its window
                // narrower than seven units; the element after it must exceed barThreshold /
                // tolerance unless it is the last in the array.
                if (index > 3
                    && index + 7 <= count
                    && 
                    modules[index - 4]
                        < barThreshold
                    && (index + 7 == count - 1
                            || modules[index + 7]
                                > barThreshold / tolerance)) {
                    // Only values 40–59 are accepted, so a width pattern matching a start or digit
                    // group yields -1 here.
                    int codewordValue =
                        decodeDigitsInRange(
                            modules,
                            index - 3,
                            10,
                            13,
                            40,
                            59);
                    if (codewordValue >= 0) {
                        findSegment(
                            x,
                            y,
                            modules,
                            index - 3,
                            10,
                            direction,
                            codewordValue,
                            false,
                                grayThreshold);
                        // Even for an end group, the narrowest width is tracked with the
                        // seven-module sum, not barSum.
                        if (sum < minDigitWidth) {
                            minDigitWidth = sum;
                        }
                    }
                }
            } else {
                // Only values 20–39, the start groups, are accepted here.
                int codewordValue =
                    decodeDigitsInRange(modules, index, 7, 10, 20, 39);
                if (codewordValue >= 0) {
                    findSegment(
                        x,
                        y,
                        modules,
                        index,
                        7,
                        direction,
                        codewordValue,
                        true,
                        grayThreshold);
                    if (sum < minDigitWidth) {
                        minDigitWidth = sum;
                    }
                }
            }
            // Slides by one bar and space pair: the first two widths are dropped and the two after
            // the old window added, so sum covers index..index+6 again without re-adding all
            // seven.
            sum -= (modules[index] + modules[index + 1]);
            // These guards keep barSum from sliding for window starts below 3, where its window
            // would begin before the array; the full recomputation at index 3 takes over.
            if (index >= 3) {
                barSum -= (modules[index-3] + modules[index-2]);
            }
            index += 2;
            sum += (modules[index + 5] + modules[index + 6]);
            if (index >= 5) {
                barSum +=(modules[index + 5] + modules[index + 6]);
            }
        }
        return minDigitWidth;
    }
    /**
     * Accepts modules only when it parses from index 0 as a start group, four digit groups and an
     * end group, 33 widths in turn; on success the six values, each 0–19, go to getOrCreateBarCode
     * and true is returned. A group that fails to decode ends the parse with false, and null
     * modules give false.
     */
    boolean canJoin(
        int count,
        int[] modules,
        Edge startEdge,
        Edge endEdge) {
        if (modules == null)
            return false;
        int index = 0;
        int state = 0;
        while (true) {
            if (state == 0) {
                int codewordValue =
                    decodeDigitsInRange(
                        modules,
                        index,
                        7,
                        10,
                        20,
                        39);
                // Subtracting 20 leaves 0–9 for codeSetC starts and 10–19 for codeSetD starts, the
                // same coding as a digit group.
                if (codewordValue >= 20 && codewordValue < 40) {
                    index += 7;
                    state = 1;
                    decodedDigits.clear();
                    decodedDigits.add(new Integer(codewordValue - 20));
                } else {
                    break;
                }
            } else if (state > 0 && state < 5) {
                // Digit groups are four modules spanning seven units; 0–19 covers both digit sets.
                int codewordValue =
                    decodeDigitsInRange(modules, index, 4, 7, 0, 19);
                if (codewordValue >= 0 && codewordValue < 20) {
                    index += 4;
                    state += 1;
                    decodedDigits.add(new Integer(codewordValue));
                } else {
                    break;
                }
            } else if (state == 5) {
                // End groups are ten modules spanning thirteen units; subtracting 40 again gives
                // 0–19.
                int codewordValue =
                    decodeDigitsInRange(modules, index, 10, 13, 40, 59);
                if (codewordValue >= 40) {
                    decodedDigits.add(new Integer(codewordValue - 40));
                    // decodedDigits now holds six values in scan order.
                    getOrCreateBarCode(
                        decodedDigits,
                        11,
                        -1,
                        startEdge,
                        endEdge);
                    return true;
                }
                break;
            } else {
                continue;
            }
        }
        return false;
    }
    /**
     * Weights the first eleven digits by three at even indices and one at odd indices, and checks
     * that the twelfth brings the total to a multiple of ten. Example: 036000291452 gives even sum
     * 14 and odd sum 16, total 58, so the twelfth digit must be 2, and it is. result needs at
     * least twelve characters.
     */
    private boolean hasValidCheckDigit(String result) {
        int checkSum = 0;
        int checkSum1 = 0;
        for (int i = 0; i <= 10; i++) {
            int digitValue = result.charAt(i) - '0';
            if ((i % 2) == 0) {
                checkSum += digitValue;
            } else {
                checkSum1 += digitValue;
            }
        }
        int totalSum = checkSum * 3 + checkSum1;
        int checkDigit = 0;
        if ((totalSum % 10) == 0) {
            checkDigit = 0;
        } else {
            checkDigit = 10 - (totalSum % 10);
        }
        return result.charAt(11) == checkDigit + '0';
    }
    // Expands the six digits by their parity pattern into a 12-digit string; returns null when the
    // check digit does not match.
    String encodeChars(String pattern) {
        StringBuffer core = new StringBuffer();
        StringBuffer parity = new StringBuffer();
        for (int i = 0; i < 6; i++) {
            // Characters are used as numbers 0–19, not as digit characters; values 10 and up are
            // marked E and reduced to 0–9.
            int digit = pattern.charAt(i);
            if (digit >= 10) {
                digit -= 10;
                parity.append('E');
            } else {
                parity.append('O');
            }
            // Appending an int writes its decimal text, so core becomes six digit characters.
            core.append(digit);
        }
        // A sequence in neither parity list, such as one with four E, makes the read fail with
        // null.
        Object parityPattern = digitByParity.get(new String(parity));
        if (parityPattern == null) {
            return null;
        }
        int parityPatternValue = ((Integer) parityPattern).intValue();
        StringBuffer postalCode = new StringBuffer();
        // Leading digit is 0 for the even list and 1 for the odd list; the units digit, appended
        // last, is the expected check digit.
        postalCode.append(parityPatternValue/10);
        postalCode.append(core.charAt(0));
        postalCode.append(core.charAt(1));
        char lastChar = core.charAt(0x0005);
        // The last core digit sets where the zero run goes, always giving eleven digits: for 0–2,
        // first two digits, that digit, 0000, then digits three to five; for 3, three digits,
        // 00000, two digits; for 4, four digits, 00000, one digit; for 5–9, five digits, 0000,
        // that digit. Example: core 123456 with parity EEEOOO gives 012345000060, which
        // hasValidCheckDigit rejects because it computes 5.
        if (lastChar != 0x0030 && lastChar != 0x0031 && lastChar != 0x0032) {
            if (lastChar == 0x0033) {
                postalCode.append(core.charAt(0x0002));
                postalCode.append("00000");
                postalCode.append(core.charAt(0x0003));
                postalCode.append(core.charAt(0x0004));
            } else if (lastChar == 0x0034) {
                postalCode.append(core.charAt(0x0002));
                postalCode.append(core.charAt(0x0003));
                postalCode.append("00000");
                postalCode.append(core.charAt(0x0004));
            } else {
                postalCode.append(core.charAt(0x0002));
                postalCode.append(core.charAt(0x0003));
                postalCode.append(core.charAt(0x0004));
                postalCode.append("0000");
                postalCode.append(lastChar);
            }
        } else {
            postalCode.append(lastChar);
            postalCode.append("0000");
            postalCode.append(core.charAt(0x0002));
            postalCode.append(core.charAt(0x0003));
            postalCode.append(core.charAt(0x0004));
        }
        postalCode.append(parityPatternValue%10);
        String result = new String(postalCode);
        // Only strings whose twelfth digit agrees with the eleven before it are returned.
        if (hasValidCheckDigit(result)) {
            return result;
        } else {
            return null;
        }
    }
    // Normalises the module widths to a whole-number width pattern and looks it up; when that
    // fails, retries with the other rounding directions in turn.
    protected final int decodeDigitsInRange(
        int[] modules,
        int index,
        int count,
        int scale,
        int low,
        int high) {
        int moduleCount = 0;
        int[] scaledModules = new int[count];
        // Each width is scaled by the group's unit total, so dividing by the summed width
        // moduleCount gives widths in units.
        for (int i = 0; i < count; i++) {
            moduleCount += modules[index + i];
            scaledModules[i] = scale * modules[index + i];
        }
        int[] quotients = new int[count];
        int[] remainders = new int[count];
        for (int i = 0; i < count; i++) {
            quotients[i] = scaledModules[i];
        }
        // First pass, left to right: each width is rounded to the nearest unit, at least one, and
        // its rounding error is carried into the next width so the units still add up to scale.
        // Example: widths 6, 4, 4, 2 with scale 7: 42/16 rounds to 3 carrying −6, 22/16 to 1
        // carrying 6, 34/16 to 2 carrying 2, 16/16 to 1, giving 3121, value 18.
        for (int i = 0; i < count; i++) {
            int quotient = quotients[i] / moduleCount;
            int remainder = quotients[i] % moduleCount;
            if (quotient == 0 || remainder > moduleCount / 2) {
                quotient++;
                remainder -= moduleCount;
            }
            remainders[i] = remainder;
            if (i < count - 1) {
                quotients[i + 1] += remainder;
            }
            quotients[i] = quotient;
        }
        Integer code = null;
        long codePattern = 0;
        long base = 1;
        // Packs the units as decimal digits, first width most significant, matching the table
        // keys.
        for (int i = 0; i < count; i++) {
            codePattern += base * quotients[count - i - 1];
            base *= 10;
        }
        code = (Integer) digitByPattern.get(new Long(codePattern));
        int codeValue = -1;
        if (code != null) {
            codeValue = code.intValue();
        }
        // A missing pattern gives -1 and fails this test just as a match from the wrong group
        // does.
        if (codeValue < low || codeValue > high) {
            int largestRemainderIndex = 0;
            int largestRemainder = Math.abs(remainders[0]);
            // Finds the width with the largest rounding error, ignoring the last width.
            for (int i = 1; i < count - 1; i++) {
                if (Math.abs(remainders[i]) > largestRemainder) {
                    largestRemainder = Math.abs(remainders[i]);
                    largestRemainderIndex = i;
                }
            }
            for (int i = 0; i < count; i++) {
                quotients[i] = scaledModules[i];
            }
            for (int i = 0; i < count; i++) {
                int quotient = quotients[i] / moduleCount;
                int remainder = quotients[i] % moduleCount;
                // Second pass rounds as before except at that width, which is rounded the other
                // way: up if it had rounded down, down if it had rounded up; a zero quotient still
                // becomes one.
                if (quotient == 0) {
                    quotient++;
                    remainder -= moduleCount;
                } else if (i == largestRemainderIndex) {
                    if (remainder <= moduleCount / 2) {
                        quotient++;
                        remainder -= moduleCount;
                    }
                } else if (remainder > moduleCount / 2) {
                    quotient++;
                    remainder -= moduleCount;
                }
                if (i < count - 1) {
                    quotients[i + 1] += remainder;
                }
                quotients[i] = quotient;
            }
            codePattern = 0;
            base = 1;
            for (int i = 0; i < count; i++) {
                codePattern += base * quotients[count - i - 1];
                base *= 10;
            }
            code = (Integer) digitByPattern.get(new Long(codePattern));
            codeValue = -1;
            if (code != null) {
                codeValue = code.intValue();
            }
            if (codeValue < low || codeValue > high) {
                for (int i = 0; i < count; i++) {
                    quotients[i] = scaledModules[i];
                }
                // Third pass repeats the first with the carry running right to left, so rounding
                // errors gather at the first width instead of the last.
                for (int i = count - 1; i >= 0; i--) {
                    int quotient = quotients[i] / moduleCount;
                    int remainder = quotients[i] % moduleCount;
                    if (quotient == 0 || remainder > moduleCount / 2) {
                        quotient++;
                        remainder -= moduleCount;
                    }
                    remainders[i] = remainder;
                    if (i > 0) {
                        quotients[i - 1] += remainder;
                    }
                    quotients[i] = quotient;
                }
                codePattern = 0;
                base = 1;
                for (int i = 0; i < count; i++) {
                    codePattern += base * quotients[count - i - 1];
                    base *= 10;
                }
                code = (Integer) digitByPattern.get(new Long(codePattern));
                codeValue = -1;
                if (code != null) {
                    codeValue = code.intValue();
                }
                if (codeValue < low || codeValue > high) {
                    largestRemainderIndex = count-1;
                    largestRemainder = Math.abs(remainders[count-1]);
                    // Fourth pass flips the rounding of the width with the largest error from the
                    // right-to-left pass, ignoring the first width.
                    for (int i = count-1; i > 0; i--) {
                        if (Math.abs(remainders[i]) > largestRemainder) {
                            largestRemainder = Math.abs(remainders[i]);
                            largestRemainderIndex = i;
                        }
                    }
                    for (int i = 0; i < count; i++) {
                        quotients[i] = scaledModules[i];
                    }
                    for (int i = count-1; i >= 0; i--) {
                        int quotient = quotients[i] / moduleCount;
                        int remainder = quotients[i] % moduleCount;
                        if (quotient == 0) {
                            quotient++;
                            remainder -= moduleCount;
                        } else if (i == largestRemainderIndex) {
                            if (remainder <= moduleCount / 2) {
                                quotient++;
                                remainder -= moduleCount;
                            }
                        } else if (remainder > moduleCount / 2) {
                            quotient++;
                            remainder -= moduleCount;
                        }
                        if (i > 0) {
                            quotients[i - 1] += remainder;
                        }
                        quotients[i] = quotient;
                    }
                    codePattern = 0;
                    base = 1;
                    for (int i = 0; i < count; i++) {
                        codePattern += base * quotients[count - i - 1];
                        base *= 10;
                    }
                    code = (Integer) digitByPattern.get(new Long(codePattern));
                    codeValue = -1;
                    if (code != null) {
                        codeValue = code.intValue();
                    }
                    // All four roundings failed to give a value in range.
                    if (codeValue < low || codeValue > high) {
                        return -1;
                    }
                }
            }
        }
        return codeValue;
    }
}
