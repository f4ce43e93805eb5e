package lorvitra.bars;

import java.awt.image.BufferedImage;

/**
 * Reads any image type through BufferedImage.getRGB; slower than the readers made for one type.
 */
final class RasterIntensities extends ImageSourceBase
{
	private final BufferedImage image;

	RasterIntensities(BufferedImage image)
	{
		super(image, true);
		this.image = image;
	}

	public final int getIntensity(int x, int y)
	{
		int rgb = image.getRGB(x, y);
		return (((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF)) / 3;
	}
}
