package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

/**
 * TYPE_USHORT_565_RGB: five bits of red, six of green and five of blue in one short.
 */
final class ByteGrayIntensitySource extends ImageSourceBase
{
	private final short[] pixels;

	ByteGrayIntensitySource(BufferedImage img)
	{
		super(img);
		pixels = ((DataBufferUShort) img.getRaster().getDataBuffer()).getData();
	}

	public final int getIntensity(int x, int y)
	{
		int pixel = pixels[baseOffset + y * scanlineStride + x];
		int r = ((pixel >> 11) & 0x1F) * 255 / 31;
		int g = ((pixel >> 5) & 0x3F) * 255 / 63;
		int b = (pixel & 0x1F) * 255 / 31;
		return (r + g + b) / 3;
	}
}
