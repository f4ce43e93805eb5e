/*
 * Reads a barcode laid out as a wide opening digit, three narrow digits, a five-run separator,
 * three narrow digits and a tall closing digit. decodeRun slides a seven-run window along each
 * scan line and reports opening or closing patterns through findSegment. canJoin walks a full run
 * array as a state machine, collects eight digit values and builds the result with
 * getOrCreateBarCode. encodeChars verifies the check digit and turns the values into text.
 */
package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

class DigitPatternReader
  extends OneDReader
{
  private static final boolean debug = false;
  private static final int terminatorPattern = 11111;

  /**
   * Each entry writes a pattern's run widths as decimal digits, in modules: 3211 is runs of 3, 2,
   * 1 and 1, seven modules in all. The wide set puts 111 in front and the tall set appends 111,
   * giving seven runs and ten modules.
   */
  private static final int[] narrowDigitPatterns =
    {
    3211, 2221, 2122, 1411, 1132, 1231, 1114, 1312, 1213, 3112};
  private static final int[] wideDigitPatterns =
    {
    1113211, 1112221, 1112122, 1111411, 1111132,
    1111231, 1111114, 1111312, 1111213, 1113112};
  private static final int[] tallDigitPatterns =
    {
    3211111, 2221111, 2122111, 1411111, 1132111,
    1231111, 1114111, 1312111, 1213111, 3112111};

  private static HashMap patternIndex = null;

  /**
   * Maps each pattern to its value: narrow 0..9, wide 10..19, tall 20..29, and the five
   * single-module runs of the separator to 30.
   */
  static
  {
    patternIndex = new HashMap();
    for (int i = 0; i < 10; i++)
      patternIndex.put(new Integer(narrowDigitPatterns[i]), new Integer(i));
    for (int i = 0; i < 10; i++)
      patternIndex.put(new Integer(wideDigitPatterns[i]), new Integer(i + 10));
    for (int i = 0; i < 10; i++)
      patternIndex.put(new Integer(tallDigitPatterns[i]), new Integer(i + 20));
    patternIndex.put(new Integer(terminatorPattern), new Integer(30));
  }

  /**
   * Filled by canJoin and cleared at the start of each attempt.
   */
  private ArrayList decodedDigits = new ArrayList();
  /**
   * Divisor for the narrow-space limit in decodeRun; a larger ratio demands a narrower
   * neighbouring space.
   */
  private int ratio;

  DigitPatternReader(ScanContext context, int ratio)
  {
    super(patternIndex, context);
    this.ratio = ratio;
  }

  int getSymbology()
  {
    return 7;
  }

  int getSymbolValue(int count)
  {
    // 43 runs is the full symbol: 7 + 3 x 4 + 5 + 3 x 4 + 7.
    if (count == 43)
      return 8;
    return -1;
  }

  boolean allowsGaps()
  {
    return true;
  }

  double getHorizontalScale()
  {
    return 6.7;
  }

  double getVerticalScale()
  {
    return 6.7;
  }

  /**
   * Slides a seven-run window two runs at a time and returns the narrowest matched window width,
   * or Integer.MAX_VALUE. A window with a wide run after it, or (past the first position) a narrow
   * space before it, is tried as a tall closing pattern; any other window is tried as a wide
   * opening pattern.
   */
  final int decodeRun(int x, int y, int count,
                         int[] counters, int direction, int threshold)
  {
    int windowStart = ( (counters[0] == 0) ? 3 : 1);
    int windowWidth = counters[windowStart];
    for (int i = 1; i < 7; i++)
      windowWidth += counters[windowStart + i];
    int narrowest = Integer.MAX_VALUE;
    while (windowStart + 7 <= count)
    {
      // Example: a window width of 100 and a ratio of 2 give a limit of 70 and a narrow-space cap
      // of 35.
      int limit = windowWidth * 7 / 10;
      if ( ( (windowStart != 1) && (counters[windowStart - 1] <= limit / ratio))
          || (counters[windowStart + 7] >= limit))
      {
        // a trailing guard pattern needs a narrow leading space
        if ( (counters[windowStart - 1] < limit)
            && ( (windowStart + 7 == count - 1)
                || (counters[windowStart + 7] > limit / ratio)))
        {
          int val =
              decodePattern(counters, windowStart, 7,
                            10, 20, 29);
          if (val >= 0)
          {
            findSegment(x, y, counters, windowStart, 7,
                        direction, val, false, threshold);
            if (narrowest > windowWidth)
              narrowest = windowWidth;
          }
        }
      }

      else
      {
        int val =
            decodePattern(counters, windowStart, 7,
                          10, 10, 19);
        if (val >= 0)
        {
          // The flag passed to findSegment is true for opening patterns and false for closing
          // ones.
          findSegment(x, y, counters, windowStart, 7,
                      direction, val, true, threshold);
          if (narrowest > windowWidth)
            narrowest = windowWidth;
        }
      }
      // Same sliding update as the first sum: remove the two leading runs and add the two that
      // follow the old window.
      windowWidth -= (counters[windowStart] + counters[windowStart + 1]);
      windowStart += 2;
      windowWidth += (counters[windowStart + 5] +
                  counters[windowStart + 6]);
    } // end while
    return narrowest;
  }

  // note that the 'count' argument is never used

  boolean canJoin(int count, int[] counters,
                       Edge top, Edge bottom)
  {
    // Walks counters from index 0 as a fixed sequence and returns true only when all 43 runs
    // decode in order; the first mismatch returns false without building anything.
    if (counters == null)
        return false;
    int ptr = 0, state = 0, nextDigit;

    while (true)
    {
      // State 0 expects a wide opening pattern; the arguments 7 and 10 match its run count and
      // module total, and its value minus 10 is the first digit.
      if (state == 0) // initial state
      {
        int val = decodePattern(counters, ptr, 7, 10, 10, 19);
        if ( (val < 10) || (val >= 20))
          return false;

        ptr += 7;
        state = 1;
        decodedDigits.clear();
        decodedDigits.add(new Integer(val - 10));
      }

      else if (state > 0 && state < 4)
      {
        // States 1 to 3 and 5 to 7 each read one narrow digit of four runs and seven modules.
        nextDigit = decodePattern(counters, ptr, 4, 7, 0, 9);
        if (nextDigit < 0 || nextDigit >= 10)
          return false;
        ptr += 4;
        state++;
        decodedDigits.add(new Integer(nextDigit));
      }

      else if (state == 4)
      {
        // State 4 expects the five-run separator, value 30, and adds no digit.
        int val = decodePattern(counters, ptr, 5, 5, 30, 30);
        if (val != 30)
          return false;
        ptr += 5;
        state = 5;
      }

      else if (state > 4 && state < 8)
      {
        nextDigit = decodePattern(counters, ptr, 4, 7, 0, 9);
        if (nextDigit < 0 || nextDigit >= 10)
          return false;
        ptr += 4;
        state++;
        decodedDigits.add(new Integer(nextDigit));
      }

      else if (state == 8)
      {
        int val = decodePattern(counters, ptr, 7, 10, 20, 29);
        if (val < 20)
          return false;
        decodedDigits.add(new Integer(val - 20));
        // By now decodedDigits holds eight values, passed with symbology 7.
        getOrCreateBarCode(decodedDigits, 7, -1, top, bottom);
        return true;
      }

    }
  }

  /**
   * Each char of code holds a digit value rather than its text form; values of 10 or more are
   * reduced by 10. Counting back from the check digit, every other position starting with the
   * nearest is weighted 3 and the rest 1. Values 1,2,3,4,5,6,7 give (7+5+3+1)*3 + (6+4+2) = 60, so
   * the check digit must be 0.
   */
  private boolean hasValidChecksum(String code)
  {
    int chk = 0, ptr = code.length() - 1;
    char checkDigit = code.charAt(ptr);
    ptr--;
    while (ptr >= 0)
    {
      int digit = code.charAt(ptr);
      if (digit >= 10)
        digit -= 10;
      chk += (digit * 3);
      ptr -= 2;
    }
    ptr = code.length() - 3;
    while (ptr >= 0)
    {
      int digit = code.charAt(ptr);
      if (digit >= 10)
        digit -= 10;
      chk += digit;
      ptr -= 2;
    }
    // 10 - chk % 10 is 10 when the sum is already a multiple of ten, so that case is matched by a
    // check digit of 0 instead.
    if (
        ! ( ( (10 - (chk % 10)) == checkDigit)
           || ( (checkDigit == 0) && (chk % 10) == 0)))
    {
      return false;
    }

    return true;
  }

  /**
   * Returns null when the checksum fails; otherwise each value v becomes the character '0' + v.
   */
  String encodeChars(String code)
  {
    if ( ! hasValidChecksum(code))
    {
      return null;
    }

    StringBuffer rv = new StringBuffer();
    for (int i = 0; i < code.length(); i++)
    {
      rv.append( (char) ('0' + code.charAt(i)));
    }

    return new String(rv);
  }
}
