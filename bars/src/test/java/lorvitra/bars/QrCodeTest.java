/*
 * Draws QR Code symbols with the encoder library and checks what Images.read reports with only QR
 * enabled and an east scan, 17 being its symbology number. Cases cover the four data modes,
 * versions from 1 to 40, every error-correction level, turns of 30 and 45 degrees and a 20-degree
 * turn with two threads, and painted damage; three finder-like squares with no symbol between them
 * must give an empty result, with one thread and with two.
 */
package lorvitra.bars;

import static lorvitra.bars.Images.draw;
import static lorvitra.bars.Images.read;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import org.junit.Test;
import uk.org.okapibarcode.backend.QrCode;

/**
 * QR Code read through readBars: modes, versions, error-correction levels, rotation, damage.
 */
public class QrCodeTest
{
	private static QrCode qr(int version, QrCode.EccLevel level)
	{
		QrCode symbol = new QrCode();
		// Version 0 and a null level leave the encoder's own choice.
		if (version > 0)
			symbol.setPreferredVersion(version);
		if (level != null)
			symbol.setPreferredEccLevel(level);
		return symbol;
	}

	@Test
	public void readsNumericAlphanumericByteAndKanjiModes() throws Exception
	{
		assertEquals("17 01234567", read(draw(qr(1, null), "01234567"), "codeQR", "readEast"));
		BufferedImage alphanumeric = draw(qr(0, null), "HELLO QR 123");
		assertEquals("17 HELLO QR 123", read(alphanumeric, "codeQR", "readEast"));
		// The same image again with threads=2, which options sets as an int field or else as an
		// xOptions entry.
		assertEquals("17 HELLO QR 123", read(alphanumeric, "codeQR", "readEast", "threads=2"));
		assertEquals("17 Grüße, ÄÖÜ € text", read(draw(qr(0, null), "Grüße, ÄÖÜ € text"), "codeQR", "readEast"));
		assertEquals("17 漢字テスト", read(draw(qr(0, null), "漢字テスト"), "codeQR", "readEast"));
	}

	@Test
	public void readsVersionInformationAndAlignmentPatterns() throws Exception
	{
		// Version 2 is the smallest with an alignment pattern and 7 the smallest with version
		// information blocks; 40 is the largest.
		for (int version : new int[] { 2, 7, 21, 40 })
			assertEquals("version " + version, "17 VERSION TEST", read(draw(qr(version, null), "VERSION TEST"), "codeQR", "readEast"));
		// at 3 px a module the alignment pattern's centre must be found to a fraction of a module
		String url = "https://example.org/a?b=c&d=e";
		assertEquals("17 " + url, read(draw(qr(2, null), url, 0, 3), "codeQR", "readEast"));
	}

	@Test
	public void readsEveryErrorCorrectionLevel() throws Exception
	{
		// Each level the encoder's enum lists, with the level's name in the text so each symbol
		// differs.
		for (QrCode.EccLevel level : QrCode.EccLevel.values())
			assertEquals("17 LEVEL " + level, read(draw(qr(3, level), "LEVEL " + level), "codeQR", "readEast"));
	}

	@Test
	public void readsTurnedSymbolsWithAndWithoutThreads() throws Exception
	{
		assertEquals("17 ROTATED THIRTY", read(draw(qr(0, null), "ROTATED THIRTY", 30), "codeQR", "readEast"));
		// runs across a finder turned 45 degrees are longer than a module
		assertEquals("17 HELLO QR 12345", read(draw(qr(0, null), "HELLO QR 12345", 45, 5), "codeQR", "readEast"));
		// the finders of the region scan have upright bounding boxes
		assertEquals("17 Grüße aus Köln", read(draw(qr(0, null), "Grüße aus Köln", 20, 4), "codeQR", "readEast", "threads=2"));
	}

	@Test
	public void errorCorrectionRepairsDamage() throws Exception
	{
		BufferedImage image = draw(qr(2, QrCode.EccLevel.H), "DAMAGED BUT READABLE");
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		int pad = 20 * Images.SCALE, module = Images.SCALE;
		// From pixel 40 at 2 pixels a module, the white square blanks modules 10 to 13 both ways
		// and the black one fills 16 to 18 across and 9 to 11 down, inside a 25-module version 2
		// symbol at the highest correction level.
		g.fillRect(pad + 10 * module, pad + 10 * module, 4 * module, 4 * module);
		g.setColor(Color.BLACK);
		g.fillRect(pad + 16 * module, pad + 9 * module, 3 * module, 3 * module);
		assertEquals("17 DAMAGED BUT READABLE", read(image, "codeQR", "readEast"));
	}

	@Test
	public void threeFinderSquaresWithoutASymbolGiveNoCode() throws Exception
	{
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 200, 200);
		// Each square nests 42, 30 and 18 pixels at 6-pixel steps, so a line through its centre
		// crosses runs of 6, 6, 18, 6 and 6 pixels, the 1:1:3:1:1 of a finder, placed at three
		// corners as in a QR symbol.
		int[][] corners = { { 20, 20 }, { 138, 20 }, { 20, 138 } };
		for (int[] corner : corners)
		{
			g.setColor(Color.BLACK);
			g.fillRect(corner[0], corner[1], 42, 42);
			g.setColor(Color.WHITE);
			g.fillRect(corner[0] + 6, corner[1] + 6, 30, 30);
			g.setColor(Color.BLACK);
			g.fillRect(corner[0] + 12, corner[1] + 12, 18, 18);
		}
		assertEquals("", read(image, "codeQR", "readEast"));
		assertEquals("", read(image, "codeQR", "readEast", "threads=2"));
	}
}
