/*
 * Draws DataMatrix symbols with the encoder library, reads them back through Images.read with only
 * DataMatrix enabled and an east scan, and compares the "symbology text" result, where 5 is the
 * DataMatrix symbology number. Cases cover each encodation, square and rectangular sizes up to
 * 2000 digits, a turn, two threads and painted damage; others call the Reed-Solomon decoder and
 * the region classes directly, and plain shapes must give an empty result.
 */
package lorvitra.bars;

import static lorvitra.bars.Images.draw;
import static lorvitra.bars.Images.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import org.junit.Test;
import uk.org.okapibarcode.backend.DataMatrix;

/**
 * DataMatrix read through readBars: encodations, sizes, rotation, damage and threads.
 */
public class DataMatrixTest
{
	private static DataMatrix square()
	{
		DataMatrix symbol = new DataMatrix();
		symbol.setForceMode(DataMatrix.ForceMode.SQUARE);
		return symbol;
	}

	@Test
	public void readsTheAsciiC40TextX12AndBase256Encodations() throws Exception
	{
		String[] texts = { "Hello DM", "12345678901234567890123456789012", "ABCDEFGHIJKLMNOPQRSTUV",
			"abcdefghijklmnopqrstuvwxyz", "X12*CODE>123 ABC", "ÿþ binary ÄÖ ÿ" };
		for (String text : texts)
			assertEquals("5 " + text, read(draw(new DataMatrix(), text), "codeDataMatrix", "readEast"));
	}

	@Test
	public void readsSymbolsOfManyRegionsAndBlocksAndRectangles() throws Exception
	{
		String large = "Large symbol Large symbol Large symbol Large symbol Large symbol Large symbol";
		assertEquals("5 " + large, read(draw(square(), large), "codeDataMatrix", "readEast"));
		// 2000 copies of '5': a zero-filled char array with every NUL replaced.
		String digits = new String(new char[2000]).replace('\0', '5');
		assertEquals("5 " + digits, read(draw(square(), digits), "codeDataMatrix", "readEast"));
		DataMatrix rectangle = new DataMatrix();
		rectangle.setForceMode(DataMatrix.ForceMode.RECTANGULAR);
		assertEquals("5 RECTANGULAR SYMBOL 12", read(draw(rectangle, "RECTANGULAR SYMBOL 12"), "codeDataMatrix", "readEast"));
	}

	@Test
	public void readsATurnedSymbolAndWithThreads() throws Exception
	{
		// Turned 20 degrees clockwise at 3 pixels a module and still read by the east scan.
		assertEquals("5 ROTATED TWENTY", read(draw(square(), "ROTATED TWENTY", 20, 3), "codeDataMatrix", "readEast"));
		assertEquals("5 Hello DM", read(draw(square(), "Hello DM"), "codeDataMatrix", "readEast", "threads=2"));
	}

	@Test
	public void errorCorrectionRepairsDamage() throws Exception
	{
		BufferedImage image = draw(square(), "DAMAGED DATAMATRIX 2024");
		Graphics2D g = image.createGraphics();
		// With 2 pixels a module and a 20-module margin the symbol starts at pixel 40, so the
		// white square blanks modules 6 to 8 both ways and the black one fills modules 12 to 13
		// across and 10 to 11 down.
		int pad = 20 * Images.SCALE, module = Images.SCALE;
		g.setColor(Color.WHITE);
		g.fillRect(pad + 6 * module, pad + 6 * module, 3 * module, 3 * module);
		g.setColor(Color.BLACK);
		g.fillRect(pad + 12 * module, pad + 10 * module, 2 * module, 2 * module);
		assertEquals("5 DAMAGED DATAMATRIX 2024", read(image, "codeDataMatrix", "readEast"));
		// three errors in a block of 8 data and 10 check codewords whose error locator has a zero
		// coefficient
		int[] block = new int[18];
		block[0] = 1;
		block[1] = 2;
		block[16] = 3;
		// The all-zero block is a valid codeword, so after values 1, 2 and 3 at positions 0, 1 and
		// 16 the decoder must report three corrections and leave only zeros.
		assertEquals(3, new ReedSolomonDecoder(5).correctBlock(block, 2));
		assertArrayEquals(new int[18], block);
	}

	@Test
	public void regionsKeepTheirCounts()
	{
		// a reset with no point added since the last one
		new BarAccumulator(40, 40, null).reset();
		// a merged region counts each pixel once and spans both
		RegionOfInterest region = new RegionOfInterest(null, null), other = new RegionOfInterest(null, null);
		// Ten pixels on row 0 at x 0 to 9 and ten on row 5 at x 20 to 29; after the merge that is
		// 20 pixels spanning x 0 to 29, a width of 30.
		for (int x = 0; x < 10; x++)
		{
			region.addPixel(x, 0);
			other.addPixel(x + 20, 5);
		}
		region.merge(other);
		assertEquals(20, region.pixelCount);
		assertEquals(30, region.width());
	}

	@Test
	public void anImageWithoutASymbolGivesNoCode() throws Exception
	{
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 200, 200);
		g.setColor(Color.BLACK);
		g.fillRect(40, 40, 60, 60);
		g.fillOval(120, 120, 50, 50);
		assertEquals("", read(image, "codeDataMatrix", "readEast"));
	}
}
