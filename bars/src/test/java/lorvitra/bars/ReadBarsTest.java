/*
 * Draws symbols with the Okapi Barcode library through Images.draw, sometimes turned by 90
 * degrees, and compares the string Images.read returns for a set of option words with the expected
 * symbology number and text. That string is empty when no code is kept, and holds several codes
 * joined by a comma. The last tests call BarReader, EanUpcReader, Code128Reader, BarCodeRaster and
 * OverlapPolygon directly, to check run lengths, overlap removal, the marking of areas already
 * found and polygon equality.
 */
package lorvitra.bars;

import static lorvitra.bars.Images.draw;
import static lorvitra.bars.Images.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import uk.org.okapibarcode.backend.Code11;
import uk.org.okapibarcode.backend.Code2Of5;
import uk.org.okapibarcode.backend.Code32;
import uk.org.okapibarcode.backend.DataBar14;
import uk.org.okapibarcode.backend.Ean;
import uk.org.okapibarcode.backend.Upc;

/**
 * EAN, UPC-E, I2of5, Code 11, Code 32 and RSS-14 read through readBars, and the options and errors
 * of a read.
 */
public class ReadBarsTest
{
	@Test
	public void readsEan13EastAndSouth() throws Exception
	{
		// The 13th digit is the check digit: 5,9,0,1,2,3,4,1,2,3,4,5 weighted 1,3,1,3,... sum to
		// 83, and (10 - 83 % 10) % 10 = 7.
		assertEquals("6 5901234123457", read(draw(new Ean(), "590123412345"), "codeEAN13", "readEast"));
		// The same symbol drawn turned by 90 degrees has to be read with readSouth instead of
		// readEast.
		assertEquals("6 5901234123457", read(draw(new Ean(), "590123412345", 90), "codeEAN13", "readSouth"));
	}

	@Test
	public void readsEan8() throws Exception
	{
		assertEquals("7 55123457", read(draw(new Ean(Ean.Mode.EAN8), "5512345"), "codeEAN8", "readEast"));
	}

	@Test
	public void readsUpcEAsItsTwelveDigitExpansion() throws Exception
	{
		// The six digits 123456 end in 6, so they expand to manufacturer 12345, four zeros and
		// item 6, and the check digit 5 completes 012345000065.
		assertEquals("15 012345000065", read(draw(new Upc(Upc.Mode.UPCE), "0123456", 90), "codeUPCe", "readSouth"));
	}

	@Test
	public void readsInterleaved2of5AndItf14() throws Exception
	{
		Code2Of5 interleaved = new Code2Of5();
		interleaved.setMode(Code2Of5.ToFMode.INTERLEAVED);
		assertEquals("8 12345678", read(draw(interleaved, "12345678"), "codeI2of5", "readEast"));
		Code2Of5 itf14 = new Code2Of5();
		itf14.setMode(Code2Of5.ToFMode.ITF14);
		// ITF-14 adds a check digit to the 13 digits: with weights 3,1,3,... from the left they
		// sum to 109, which gives 1.
		assertEquals("23 12345678901231", read(draw(itf14, "1234567890123", 90), "codeITF14", "readSouth"));
	}

	@Test
	public void readsCode11WithOneOrTwoCheckDigits() throws Exception
	{
		Code11 one = new Code11();
		one.setCheckDigitCount(1);
		BufferedImage oneCheck = draw(one, "123-45");
		// The C check digit: weights 1 to 6 from the right over 5,4,-(10),3,2,1 give
		// 5+8+30+12+10+6 = 71, and 71 % 11 = 5.
		assertEquals("1 123-455", read(oneCheck, "code11", "readEast"));
		// enforceChecksum asks for the second (K) check digit as well
		assertEquals("", read(oneCheck, "code11", "readEast", "enforceChecksum"));
		Code11 two = new Code11();
		two.setCheckDigitCount(2);
		assertEquals("1 123-4552", read(draw(two, "123-45", 90), "code11", "readSouth", "enforceChecksum"));
	}

	@Test
	public void readsCode32() throws Exception
	{
		assertEquals("16 A123456788", read(draw(new Code32(), "12345678"), "code32", "readEast"));
	}

	@Test
	public void readsRss14() throws Exception
	{
		assertEquals("18 12345678901231", read(draw(new DataBar14(), "1234567890123", 90), "codeRSS14", "readSouth"));
	}

	@Test
	public void findsBothCodesOfAnImageWhenAskedForTwo() throws Exception
	{
		BufferedImage ean = draw(new Ean(), "590123412345");
		BufferedImage code32 = draw(new Code32(), "12345678");
		BufferedImage both = new BufferedImage(ean.getWidth() + code32.getWidth(),
			Math.max(ean.getHeight(), code32.getHeight()), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = both.createGraphics();
		g.drawImage(ean, 0, 0, null);
		g.drawImage(code32, ean.getWidth(), 0, null);
		// scanBarsToRead=2 keeps both codes of the joined image, so each of the two symbologies
		// gives one entry.
		assertEquals("16 A123456788, 6 5901234123457",
			read(both, "codeEAN13", "code32", "readEast", "scanBarsToRead=2"));
	}

	@Test
	public void refusesAReadWithNoSymbologyDirectionOrInterval() throws Exception
	{
		BufferedImage image = draw(new Ean(), "590123412345");
		// Each row of reads lacks one requirement and pairs by index with the message of the
		// IllegalArgumentException it must raise.
		String[][] reads = { { "readEast" }, { "codeEAN13" }, { "codeEAN13", "readEast", "scanInterval=0" } };
		String[] messages = { "No symbology specified.", "No read direction specified.",
			"ReadOptions.scanInterval out of allowed range (>=1)." };
		for (int i = 0; i < reads.length; i++)
			try
			{
				read(image, reads[i]);
				fail("no exception for " + String.join(" ", reads[i]));
			}
			catch (IllegalArgumentException e)
			{
				assertEquals(messages[i], e.getMessage());
			}
	}

	@Test
	public void regexKeepsOnlyTheCodesWhoseTextMatches() throws Exception
	{
		BufferedImage image = draw(new Ean(), "590123412345");
		assertEquals("6 5901234123457", read(image, "codeEAN13", "readEast", "regex=59.*"));
		assertEquals("", read(image, "codeEAN13", "readEast", "regex=4.*"));
	}

	@Test
	public void aSubclassHearsEachKeptCode() throws Exception
	{
		final List<String> heard = new ArrayList<String>();
		// An anonymous subclass overrides readListener, so the list gets the bare text of each
		// kept code, without its symbology number.
		BarReader reader = new BarReader(draw(new Ean(), "590123412345"))
		{
			protected void readListener(BarCode code)
			{
				heard.add(code.getString());
			}
		};
		read(reader, "codeEAN13", "readEast");
		assertEquals("[5901234123457]", heard.toString());
	}

	@Test
	public void optionsStillFindACleanCode() throws Exception
	{
		BufferedImage image = draw(new Ean(), "590123412345");
		// Each option is given on its own, together with an extra symbology and an extra
		// direction, and the result must still be the single EAN-13 code.
		for (String option : new String[] { "threads=2", "bitonal=true", "despeckleMore=true", "noQuietZone=true",
			"smallQuietZone=true", "tinyQuietZone=true" })
			assertEquals(option, "6 5901234123457", read(image, "codeEAN13", "code11", "readEast", "readSouth", option));
	}

	@Test
	public void despeckleMoreKeepsTheRunCountOfALineWithoutSpecks() throws Exception
	{
		BufferedImage image = new BufferedImage(7, 1, BufferedImage.TYPE_BYTE_GRAY);
		int[] grey = { 250, 250, 10, 10, 10, 250, 250 };
		for (int x = 0; x < grey.length; x++)
			image.getRaster().setSample(x, 0, 0, grey[x]);
		BarReader reader = new BarReader(image);
		read(reader, "codeEAN13", "readEast", "despeckleMore=true");
		// Filled with 9 so that the entries the call writes, such as the 0 expected at index 3,
		// stand out from the untouched ones.
		int[] t = { 9, 9, 9, 9, 9, 9, 9, 9 };
		// The line holds a light run of 2, a dark run of 3 and a light run of 2, so after the
		// despeckleMore read the count stays 3.
		assertEquals(3, reader.readRunLengths(0, 0, t, 128, 90, new int[7]));
		assertEquals(0, t[3]);
	}

	@Test
	public void anInterleavedStopWindowGivesItsOwnWidth()
	{
		// a line that begins inside the symbol: a space, the pair 1 2, the stop and the quiet zone
		int[] runs = { 2, 4, 2, 2, 4, 2, 2, 2, 2, 4, 4, 4, 2, 2, 40, 0, 0, 0 };
		// 36 is the sum of every run after the leading space of 2: 4+2+2+4+2+2+2+2+4+4+4+2+2.
		assertEquals(36, new EanUpcReader(null, false, true, false, 1).decodeRun(0, 0, 15, runs, 90, 128));
	}

	/**
	 * A rectangle outline with corners clockwise from (x, y), empty text, symbology -1 and the
	 * given score.
	 */
	private static BarCode code(int x, int y, int width, int height, int score)
	{
		BarCode code = new BarCode("", -1, new OverlapPolygon(new int[] { x, x + width, x + width, x },
			new int[] { y, y, y + height, y + height }, 4), 0, 2, 128, 1, null);
		code.setScore(score);
		return code;
	}

	@Test
	public void overlappingCodesAndTheAreasTheyCover()
	{
		// a code that loses to one overlapping code removes no other
		Code128Reader collector = new Code128Reader(null, false, 1);
		BarCode middle = code(10, 0, 20, 10, 2), right = code(25, 0, 20, 10, 3), left = code(0, 0, 15, 10, 1);
		collector.getBarCodes().addAll(Arrays.asList(middle, right, left));
		collector.removeOverlappingCodes();
		// middle (score 2) overlaps right (3) on x 25 to 30 and left (1) on x 10 to 15; only
		// middle turns into null in place, and left stays although its score is the lowest.
		assertEquals(Arrays.asList(null, right, left), collector.getBarCodes());
		// the later passes skip every pixel inside a code found, to the last row and column, also
		// of a code one pixel wide
		int[] row = new int[50], column = new int[50];
		BarCodeRaster found = new BarCodeRaster(new ArrayList(Arrays.asList(code(10, 0, 20, 10, 1), code(40, 0, 1, 10, 1))));
		found.fillRow(5, row);
		found.fillColumn(20, column);
		// Row 5 marks x 10 to 29 of the first code and x 40 of the one-pixel code, 20 + 1 = 21;
		// column 20 meets only the first code, rows 0 to 9.
		assertEquals(21, Arrays.stream(row).filter(v -> v == 255).count());
		assertEquals(10, Arrays.stream(column).filter(v -> v == 255).count());
		// equal outlines hash alike, whichever corner they start from
		OverlapPolygon square = new OverlapPolygon(new int[] { 5, 15, 15, 5 }, new int[] { 5, 5, 15, 15 }, 4);
		// The same four corners, listed from (15, 5) in another order.
		OverlapPolygon turned = new OverlapPolygon(new int[] { 15, 15, 5, 5 }, new int[] { 5, 15, 15, 5 }, 4);
		assertEquals(square, turned);
		assertEquals(square.hashCode(), turned.hashCode());
	}
}
