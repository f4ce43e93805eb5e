/*
 * Draws one EAN-13 for 590123412345, whose check digit 7 completes the expected text, and reads it
 * from each BufferedImage type, again through the default intensity getter, from a Toolkit image
 * and from the caller's own BarImageable; 6 is the EAN-13 symbology number in the result.
 */
package lorvitra.bars;

import static lorvitra.bars.Images.draw;
import static lorvitra.bars.Images.read;
import static org.junit.Assert.assertEquals;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.junit.Test;
import uk.org.okapibarcode.backend.Ean;

/**
 * One EAN-13 read from every image kind that BarReader takes.
 */
public class ImageKindsTest
{
	private static final String EAN = "6 5901234123457";

	/**
	 * Thirteen BufferedImage types: direct and packed colour, grey, binary and indexed.
	 */
	private static final int[] TYPES = { BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_INT_ARGB_PRE,
		BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_INT_BGR, BufferedImage.TYPE_3BYTE_BGR,
		BufferedImage.TYPE_4BYTE_ABGR, BufferedImage.TYPE_4BYTE_ABGR_PRE, BufferedImage.TYPE_USHORT_565_RGB,
		BufferedImage.TYPE_USHORT_555_RGB, BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_USHORT_GRAY,
		BufferedImage.TYPE_BYTE_BINARY, BufferedImage.TYPE_BYTE_INDEXED };

	private static BufferedImage convert(BufferedImage source, int type)
	{
		BufferedImage image = new BufferedImage(source.getWidth(), source.getHeight(), type);
		// Drawing the RGB source onto an image of the target type lets Java 2D convert the pixels,
		// so the black and white drawing keeps its bars even in the one-bit binary type.
		image.createGraphics().drawImage(source, 0, 0, null);
		return image;
	}

	@Test
	public void readsEveryBufferedImageType() throws Exception
	{
		BufferedImage source = draw(new Ean(), "590123412345");
		for (int type : TYPES)
			assertEquals("type " + type, EAN, read(convert(source, type), "codeEAN13", "readEast"));
	}

	@Test
	public void readsEveryTypeThroughTheDefaultIntensityGetter() throws Exception
	{
		BufferedImage source = draw(new Ean(), "590123412345");
		for (int type : TYPES)
			assertEquals("type " + type, EAN,
				read(convert(source, type), "codeEAN13", "readEast", "defaultIntensityGetter=true"));
	}

	@Test
	public void readsAToolkitImage() throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(draw(new Ean(), "590123412345"), "png", png);
		// CreateImage gives a plain java.awt.Image built from the PNG bytes rather than a
		// BufferedImage, so BarReader takes it through its Image constructor.
		Image image = Toolkit.getDefaultToolkit().createImage(png.toByteArray());
		assertEquals(EAN, read(new BarReader(image), "codeEAN13", "readEast"));
	}

	@Test
	public void readsTheCallersOwnImageSource() throws Exception
	{
		final BufferedImage source = draw(new Ean(), "590123412345");
		// Grey levels from the low byte of each pixel, which on a black and white drawing equals
		// the other channels, stored row by row at index y * width + x.
		final int[] grey = new int[source.getWidth() * source.getHeight()];
		for (int i = 0; i < grey.length; i++)
			grey[i] = source.getRGB(i % source.getWidth(), i / source.getWidth()) & 0xFF;
		BarImageable own = new BarImageable()
		{
			public int getWidth() { return source.getWidth(); }
			public int getHeight() { return source.getHeight(); }
			public int getIntensity(int x, int y) { return grey[y * getWidth() + x]; }
			public void getRowIntensities(int y, int[] dst) { System.arraycopy(grey, y * getWidth(), dst, 0, getWidth()); }
			public void getColumnIntensities(int x, int[] dst)
			{
				for (int y = 0; y < getHeight(); y++)
					dst[y] = getIntensity(x, y);
			}
		};
		assertEquals(EAN, read(new BarReader(own), "codeEAN13", "readEast"));
	}
}
