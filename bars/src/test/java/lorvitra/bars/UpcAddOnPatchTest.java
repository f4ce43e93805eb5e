/*
 * Reads UPC-A symbols, EAN and UPC symbols with 2- and 5-digit add-ons, and Patch codes through
 * Images.read, checking the symbology number and text it returns. An add-on shows up after a space
 * only when the matching plus option is given, and only when its digit parities fit its value.
 * Patch images are drawn by hand as four bars, either upright or laid flat, so they can be read
 * east or south.
 */
package lorvitra.bars;

import static lorvitra.bars.Images.draw;
import static lorvitra.bars.Images.read;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import org.junit.Test;
import uk.org.okapibarcode.backend.Ean;
import uk.org.okapibarcode.backend.Upc;

/**
 * UPC-A, the +2 and +5 add-ons, and Patch codes, read through readBars.
 */
public class UpcAddOnPatchTest
{
	@Test
	public void readsUpcAEastAndWest() throws Exception
	{
		assertEquals("14 012345678905", read(draw(new Upc(), "01234567890"), "codeUPCa", "readEast"));
		assertEquals("14 725272730706", read(draw(new Upc(), "72527273070", 180), "codeUPCa", "readWest"));
	}

	@Test
	public void readsATwoDigitAddOnOnlyWhenAskedFor() throws Exception
	{
		BufferedImage image = draw(new Ean(), "590123412345+12");
		// The add-on is reported only under plus2; without an option, or with plus5 alone, the
		// main code comes back by itself.
		assertEquals("6 5901234123457 12", read(image, "codeEAN13", "readEast", "plus2"));
		assertEquals("6 5901234123457", read(image, "codeEAN13", "readEast"));
		assertEquals("6 5901234123457", read(image, "codeEAN13", "readEast", "plus5"));
		assertEquals("15 012345000065 12", read(draw(new Upc(Upc.Mode.UPCE), "0123456+12"), "codeUPCe", "readEast", "plus2"));
	}

	@Test
	public void readsAFiveDigitAddOn() throws Exception
	{
		// Both add-on options may be given at once, and the 5-digit add-on is still found.
		assertEquals("7 55123457 86104", read(draw(new Ean(Ean.Mode.EAN8), "5512345+86104"), "codeEAN8", "readEast", "plus5", "plus2"));
		assertEquals("14 012345678905 54321", read(draw(new Upc(), "01234567890+54321", 90), "codeUPCa", "readSouth", "plus5"));
		// With both options and no add-on in the image, the main code is still returned.
		assertEquals("6 5901234123457", read(draw(new Ean(), "590123412345"), "codeEAN13", "readEast", "plus5", "plus2"));
	}

	/**
	 * The add-on of "590123412345+12" with digit 0 or 1 taken from another add-on.
	 */
	private static BufferedImage twelveWithDigitOf(String other, int digit)
	{
		BufferedImage twelve = draw(new Ean(), "590123412345+12");
		BufferedImage source = draw(new Ean(), "590123412345+" + other);
		// Modules from the left: 20 before the symbol, 95 for EAN-13, a gap of 9 and a start of 4,
		// then 9 per add-on digit (7 for the digit and 2 for the separator); digit 1 starts at
		// 137.
		int x = 20 * Images.SCALE + (95 + 9 + 4 + 9 * digit) * Images.SCALE;
		// Copies the 7-module column of that digit over the whole height, so only that digit's
		// bars and parity change.
		twelve.createGraphics().drawImage(source.getSubimage(x, 0, 7 * Images.SCALE, source.getHeight()), x, 0, null);
		return twelve;
	}

	@Test
	public void anAddOnWhoseParityDoesNotFitItsValueIsLeftOut() throws Exception
	{
		// 13 % 4 = 1 gives the second digit even parity: "1" of 12 and "3" of 13 read as 13
		assertEquals("6 5901234123457 13", read(twelveWithDigitOf("13", 1), "codeEAN13", "readEast", "plus2"));
		// 14 % 4 = 2 gives the first digit even parity, which 12 (odd, odd) does not have
		assertEquals("6 5901234123457", read(twelveWithDigitOf("14", 0), "codeEAN13", "readEast", "plus2"));
	}

	/**
	 * Four bars, wide where the pattern says so, with narrow spaces between them.
	 */
	private static BufferedImage patch(String bars, boolean turn)
	{
		// Bars 8 or 20 pixels wide and 200 long, the first at 60, each followed by a narrow
		// 8-pixel space.
		int narrow = 8, wide = 20, length = 200, x = 60;
		BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 300, 300);
		g.setColor(Color.BLACK);
		for (char bar : bars.toCharArray())
		{
			int width = bar == 'W' ? wide : narrow;
			// When turned, the bars are laid flat and stacked downwards, so they are read with
			// readSouth.
			if (turn)
				g.fillRect(50, x, length, width);
			else
				g.fillRect(x, 50, width, length);
			x += width + narrow;
		}
		return image;
	}

	@Test
	public void readsTheSixPatchCodesEastAndSouthAndNotFourEqualBars() throws Exception
	{
		String[] names = { "1", "2", "3", "4", "6", "T" };
		// Matches names by index, so the code T is narrow, wide, narrow, wide.
		String[] bars = { "WWNN", "WNNW", "WNWN", "NWWN", "NNWW", "NWNW" };
		for (int i = 0; i < names.length; i++)
		{
			assertEquals("9 " + names[i], read(patch(bars[i], false), "codePatch", "readEast"));
			assertEquals("9 " + names[i], read(patch(bars[i], true), "codePatch", "readSouth"));
		}
		// Four equal bars, all narrow or all wide, must give no code.
		assertEquals("", read(patch("NNNN", false), "codePatch", "readEast"));
		assertEquals("", read(patch("WWWW", false), "codePatch", "readEast"));
	}
}
