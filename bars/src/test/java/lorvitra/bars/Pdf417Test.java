/*
 * Draws PDF417 symbols with the encoder library and checks what Images.read reports with only
 * PDF417 enabled, 10 being its symbology number. Symbols are read in the scan direction that
 * matches their turn, skewed, with a narrow margin of their own, in text, numeric and byte
 * compaction, with many rows and columns, at two error-correction levels and after painted damage;
 * the last test merges two row indicators directly.
 */
package lorvitra.bars;

import static lorvitra.bars.Images.draw;
import static lorvitra.bars.Images.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import uk.org.okapibarcode.backend.Pdf417;

/**
 * PDF417 read through readBars: its compaction modes, sizes, error-correction levels and
 * correction.
 */
public class Pdf417Test
{
	private static Pdf417 pdf417(int columns, int level)
	{
		Pdf417 symbol = new Pdf417();
		// Zero columns or a negative level leave the encoder's own choice.
		if (columns > 0)
			symbol.setDataColumns(columns);
		if (level >= 0)
			symbol.setPreferredEccLevel(level);
		return symbol;
	}

	@Test
	public void readsTextCompactionEastSouthAndWest() throws Exception
	{
		String text = "Mixed Case, punctuation: a@b.c; (x) [y] {z}!";
		assertEquals("10 " + text, read(draw(pdf417(0, -1), text), "codePDF417", "readEast"));
		// A symbol turned 90 degrees clockwise has its rows running down the image and is read
		// south; turned 180 it is read west.
		assertEquals("10 SOUTH SCAN", read(draw(pdf417(0, -1), "SOUTH SCAN", 90), "codePDF417", "readSouth"));
		assertEquals("10 WEST SCAN", read(draw(pdf417(0, -1), "WEST SCAN", 180), "codePDF417", "readWest"));
	}

	@Test
	public void readsASkewedSymbolAndOneWithItsOwnQuietZone() throws Exception
	{
		// rows run at right angles to the start and stop edges, and the rows at the corners past them
		assertEquals("10 Skewed ten degrees", read(draw(pdf417(0, -1), "Skewed ten degrees", -10, 3, 40), "codePDF417", "readEast"));
		// a margin of 4 modules, where PDF417 asks for 2
		assertEquals("10 PDF417 sample text 123", read(draw(pdf417(0, -1), "PDF417 sample text 123", 0, 3, 12), "codePDF417", "readEast"));
	}

	@Test
	public void readsNumericCompaction() throws Exception
	{
		String digits = "12345678901234567890123456789012345678901234";
		assertEquals("10 " + digits, read(draw(pdf417(0, -1), digits), "codePDF417", "readEast"));
	}

	@Test
	public void readsByteCompaction() throws Exception
	{
		// Bytes above 0x7F, control bytes and a NUL call for byte compaction; ISO-8859-1 maps each
		// byte to the char of the same value for the expected text.
		byte[] bytes = { 'b', 'i', 'n', (byte) 0xFF, (byte) 0xFE, 1, 2, 'a', 'r', 'y', (byte) 0x80, 0 };
		Pdf417 symbol = pdf417(0, -1);
		symbol.setContent(bytes);
		// Null content keeps the bytes set just above.
		BufferedImage image = draw(symbol, null);
		assertEquals("10 " + new String(bytes, StandardCharsets.ISO_8859_1), read(image, "codePDF417", "readEast"));
	}

	@Test
	public void readsManyRowsAndColumnsAtTwoLevels() throws Exception
	{
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= 40; i++)
			text.append("Row ").append(i).append(" text, ");
		assertEquals("10 " + text, read(draw(pdf417(12, 2), text.toString()), "codePDF417", "readEast"));
		assertEquals("10 EC LEVEL 8", read(draw(pdf417(0, 8), "EC LEVEL 8"), "codePDF417", "readEast"));
	}

	@Test
	public void errorCorrectionRepairsDamagedCodewords() throws Exception
	{
		BufferedImage image = draw(pdf417(4, 4), "DAMAGED PDF417 SYMBOL, STILL READ");
		Graphics2D g = image.createGraphics();
		int pad = 20 * Images.SCALE, module = Images.SCALE;
		g.setColor(Color.WHITE);
		// From pixel 40 at 2 pixels a module, white covers modules 51 to 84 across and 9 to 14
		// down, black covers 85 to 94 across and 18 to 20 down.
		g.fillRect(pad + 51 * module, pad + 9 * module, 34 * module, 6 * module);
		g.setColor(Color.BLACK);
		g.fillRect(pad + 85 * module, pad + 18 * module, 10 * module, 3 * module);
		assertEquals("10 DAMAGED PDF417 SYMBOL, STILL READ", read(image, "codePDF417", "readEast"));
	}

	@Test
	public void rowIndicatorsThatDisagreeOnColumnsCountThemFromTheirDistance()
	{
		// 15 degrees off the scan lines, 21 codewords of 17 pixels apart along the rows
		double slope = Math.tan(Math.toRadians(15)), distance = 21 * 17 * Math.cos(Math.toRadians(15));
		// 357 pixels times cos 15 degrees gives a distance of about 344.8.
		Edge edge = new Edge(new ElementLink(0, 0, 0, 100), 128);
		Pdf417RowIndicator start = new Pdf417RowIndicator(null, edge, 10, 19, 2, slope, 0, 17, 1, 0, null);
		// The two indicators differ only in one count, 19 against 21, and in distance, 0 against
		// about 344.8; the merge must succeed and settle on 20 columns.
		assertTrue(start.tryMerge(new Pdf417RowIndicator(null, edge, 10, 21, 2, slope, distance, 17, 1, 0, null)));
		assertEquals(20, start.getColumns());
	}
}
