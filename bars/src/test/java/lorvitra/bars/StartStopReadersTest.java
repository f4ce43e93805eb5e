package lorvitra.bars;

import static lorvitra.bars.Images.copyModules;
import static lorvitra.bars.Images.draw;
import static lorvitra.bars.Images.read;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import org.junit.Test;
import uk.org.okapibarcode.backend.Codabar;
import uk.org.okapibarcode.backend.Code128;
import uk.org.okapibarcode.backend.Code3Of9;
import uk.org.okapibarcode.backend.Code93;
import uk.org.okapibarcode.backend.Telepen;

/**
 * Code 39, Code 93, Code 128, Codabar and Telepen read through readBars, and their check rules.
 */
public class StartStopReadersTest
{
	private static Code3Of9 code39(boolean check)
	{
		Code3Of9 symbol = new Code3Of9();
		symbol.setModuleWidthRatio(2);
		symbol.setCheckDigit(check ? Code3Of9.CheckDigit.MOD43 : Code3Of9.CheckDigit.NONE);
		return symbol;
	}

	@Test
	public void readsCode39EastAndWest() throws Exception
	{
		assertEquals("3 CODE-39 TEST", read(draw(code39(false), "CODE-39 TEST"), "code39", "readEast"));
		assertEquals("3 ABC123$", read(draw(code39(true), "ABC123", 180), "code39", "readWest"));
	}

	@Test
	public void code39CheckCharacterIsCheckedAndDroppedOnlyUnderEnforceChecksum() throws Exception
	{
		BufferedImage checked = draw(code39(true), "ABC123");
		assertEquals("3 ABC123", read(checked, "code39", "readEast", "enforceChecksum"));
		assertEquals("", read(draw(code39(false), "ABC123"), "code39", "readEast", "enforceChecksum"));
		// the check character '$' (eighth character, 13 modules each) overwritten by the 'A'
		BufferedImage wrong = copyModules(checked, 13, 7 * 13, 12);
		assertEquals("3 ABC123A", read(wrong, "code39", "readEast"));
		assertEquals("", read(wrong, "code39", "readEast", "enforceChecksum"));
	}

	@Test
	public void readsCode39WithoutGuardsUnderCode39NoGuard() throws Exception
	{
		BufferedImage image = draw(code39(false), "CODE-39 TEST");
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		int pad = 20 * Images.SCALE, guard = 13 * Images.SCALE;
		g.fillRect(pad, 0, guard, image.getHeight());
		g.fillRect(image.getWidth() - pad - guard, 0, guard, image.getHeight());
		assertEquals("", read(image, "code39", "readEast"));
		assertEquals("3 CODE-39 TEST", read(image, "code39", "readEast", "code39NoGuard=true"));
		assertEquals("3 ODE-39 TES", read(image, "code39", "readEast", "code39NoGuardFFNX=true"));
	}

	@Test
	public void readsCode93WithItsFullAsciiShifts() throws Exception
	{
		assertEquals("4 CODE 93-TEST/1", read(draw(new Code93(), "CODE 93-TEST/1"), "code93", "readEast"));
		assertEquals("4 Lower case, too!", read(draw(new Code93(), "Lower case, too!", 180), "code93", "readWest", "enforceChecksum"));
	}

	@Test
	public void code93ChecksCAndKUnderEnforceChecksum() throws Exception
	{
		// C (the tenth character, 9 modules each) overwritten by the first data character
		BufferedImage wrong = copyModules(draw(new Code93(), "CODE93TEST"), 9, 11 * 9, 9);
		assertEquals("4 CODE93TEST", read(wrong, "code93", "readEast"));
		assertEquals("", read(wrong, "code93", "readEast", "enforceChecksum"));
	}

	@Test
	public void readsCode128InEachCodeSet() throws Exception
	{
		assertEquals("2 Mixed Case 128", read(draw(new Code128(), "Mixed Case 128"), "code128", "readEast"));
		assertEquals("2 12345678901234567890", read(draw(new Code128(), "12345678901234567890", 270), "code128", "readNorth"));
		assertEquals("2 AB\tCD\u0001", read(draw(new Code128(), "AB\tCD\u0001"), "code128", "readEast"));
		assertEquals("2 abc123456789xyz", read(draw(new Code128(), "abc123456789xyz"), "code128", "readEast"));
		assertEquals("2 ab\ncd", read(draw(new Code128(), "ab\ncd"), "code128", "readEast"));
	}

	@Test
	public void code128RefusesAWrongCheckCharacterUnlessNoChecksum() throws Exception
	{
		// the check character (sixteenth, 11 modules each) overwritten by the 'M'
		BufferedImage wrong = copyModules(draw(new Code128(), "Mixed Case 128"), 11, 15 * 11, 11);
		assertEquals("", read(wrong, "code128", "readEast"));
		assertEquals("2 Mixed Case 128", read(wrong, "code128", "readEast", "noChecksum=true"));
	}

	@Test
	public void readsCodabarWithItsStartAndStop() throws Exception
	{
		assertEquals("0 A1234B", read(draw(new Codabar(), "A1234B"), "codeCodabar", "readEast"));
		assertEquals("0 C0123456789-$:/.+D", read(draw(new Codabar(), "C0123456789-$:/.+D", 180), "codeCodabar", "readWest"));
	}

	@Test
	public void readsTelepenAsciiEastAndWest() throws Exception
	{
		assertEquals("13 Telepen ASCII!", read(draw(new Telepen(), "Telepen ASCII!"), "codeTelepen", "readEast"));
		assertEquals("13 abc", read(draw(new Telepen(), "abc", 180), "codeTelepen", "readWest"));
	}

	@Test
	public void readsTelepenNumericCharactersAfterDle() throws Exception
	{
		// DLE, then the pairs 12 and 34 (27 + n) and 5X (17 + 5), DLE back to ASCII and "A"
		assertEquals("13 12345XA", read(draw(new Telepen(), "\u0010'=\u0016\u0010A"), "codeTelepen", "readEast"));
	}

	@Test
	public void telepenRefusesAWrongCheckCharacter() throws Exception
	{
		// the check character (the fifth, 16 modules each) overwritten by the 'a'
		BufferedImage wrong = copyModules(draw(new Telepen(), "abc"), 16, 4 * 16, 16);
		assertEquals("", read(wrong, "codeTelepen", "readEast"));
	}
}
