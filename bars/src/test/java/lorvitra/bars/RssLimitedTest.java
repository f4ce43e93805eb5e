package lorvitra.bars;

import static lorvitra.bars.Images.draw;
import static lorvitra.bars.Images.read;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import org.junit.Test;
import uk.org.okapibarcode.backend.DataBarLimited;

/**
 * RSS Limited read through readBars, and its character values and check character.
 */
public class RssLimitedTest
{
	@Test
	public void readsRssLimitedEastAndWest() throws Exception
	{
		assertEquals("19 12345678901231", read(draw(new DataBarLimited(), "1234567890123"), "codeRSSLimited", "readEast"));
		assertEquals("19 05012345678900", read(draw(new DataBarLimited(), "0501234567890", 180), "codeRSSLimited", "readWest"));
	}

	@Test
	public void readsCharacterValuesOfEveryWidthGroup() throws Exception
	{
		// 8030713 = 3 * 2013571 + 1990000: left in the first group, right in the sixth
		assertEquals("19 00000080307136", read(draw(new DataBarLimited(), "0000008030713"), "codeRSSLimited", "readEast"));
		// 700000 * 2013571 + 2000000: left in the second group, right in the last
		assertEquals("19 14095017000009", read(draw(new DataBarLimited(), "1409501700000"), "codeRSSLimited", "readEast"));
	}

	@Test
	public void refusesACheckCharacterThatDoesNotFitTheCharacters() throws Exception
	{
		BufferedImage image = draw(new DataBarLimited(), "1234567890123");
		BufferedImage other = draw(new DataBarLimited(), "0501234567890");
		// the check character: 18 modules after the guard and the left character (28 modules)
		int x = 20 * Images.SCALE + 28 * Images.SCALE;
		image.createGraphics().drawImage(other.getSubimage(x, 0, 18 * Images.SCALE, other.getHeight()), x, 0, null);
		assertEquals("", read(image, "codeRSSLimited", "readEast"));
	}
}
