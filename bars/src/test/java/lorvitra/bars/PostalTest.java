package lorvitra.bars;

import static lorvitra.bars.Images.draw;
import static lorvitra.bars.Images.read;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import org.junit.Test;
import uk.org.okapibarcode.backend.Postnet;
import uk.org.okapibarcode.backend.RoyalMail4State;

/**
 * Postnet, Planet and RM4SCC read through readBars, and their check rules.
 */
public class PostalTest
{
	private static Postnet planet()
	{
		Postnet planet = new Postnet();
		planet.setMode(Postnet.Mode.PLANET);
		return planet;
	}

	/**
	 * Copies the bars from..from+count over to..to+count, at pitch pixels a bar.
	 */
	private static BufferedImage copyBars(BufferedImage image, int from, int to, int count, int pitch)
	{
		int x = 20 * Images.SCALE - 1;
		image.createGraphics().drawImage(image.getSubimage(x + from * pitch, 0, count * pitch, image.getHeight()),
			x + to * pitch, 0, null);
		return image;
	}

	@Test
	public void readsPostnetOfFiveNineAndElevenDigits() throws Exception
	{
		assertEquals("21 12345", read(draw(new Postnet(), "12345"), "codePostnet", "readEast"));
		assertEquals("21 123456789", read(draw(new Postnet(), "123456789", 180), "codePostnet", "readWest"));
		assertEquals("21 12345678901", read(draw(new Postnet(), "12345678901", 90), "codePostnet", "readSouth"));
	}

	@Test
	public void readsPostnetWithItsOwnQuietZoneOrNone() throws Exception
	{
		// 20 px at 3 px a module is 2.67 bar pitches
		assertEquals("21 12345678901", read(draw(new Postnet(), "12345678901", 0, 3, 20), "codePostnet", "readEast"));
		// every three-bar group inside passes as a start and a stop; shorter readings that a check
		// digit lets pass lie inside the whole symbol
		assertEquals("21 12345678901", read(draw(new Postnet(), "12345678901", 0, 3, 40), "codePostnet", "readEast", "noQuietZone=true"));
		assertEquals("21 12345", read(draw(new Postnet(), "12345", 0, 3, 40), "codePostnet", "readEast", "noQuietZone=true"));
	}

	@Test
	public void readsPlanetAndTellsItFromPostnet() throws Exception
	{
		assertEquals("20 12345678901", read(draw(planet(), "12345678901"), "codePlanet", "codePostnet", "readEast"));
		assertEquals("21 12345", read(draw(new Postnet(), "12345", 180), "codePlanet", "codePostnet", "readWest"));
	}

	@Test
	public void readsRm4scc() throws Exception
	{
		assertEquals("22 AB12", read(draw(new RoyalMail4State(), "AB12"), "codeRM4SCC", "readEast"));
		assertEquals("22 SN34RD1A", read(draw(new RoyalMail4State(), "SN34RD1A", 180), "codeRM4SCC", "readWest"));
	}

	@Test
	public void refusesAWrongCheckDigitOrCharacter() throws Exception
	{
		// Postnet 12345 has check digit 5 (bars 26 to 30); the bars of the 1 go there
		int pitch = 5 * Images.SCALE / 2;
		assertEquals("", read(copyBars(draw(new Postnet(), "12345"), 1, 26, 5, pitch), "codePostnet", "readEast"));
		// RM4SCC AB12 has check character X (bars 17 to 20); the bars of the A go there
		assertEquals("", read(copyBars(draw(new RoyalMail4State(), "AB12"), 1, 17, 4, 2 * Images.SCALE), "codeRM4SCC", "readEast"));
	}
}
