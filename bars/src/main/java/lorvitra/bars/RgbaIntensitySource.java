package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * TYPE_4BYTE_ABGR and TYPE_4BYTE_ABGR_PRE: four bytes a pixel, alpha first, then blue, green and
 * red. Alpha is left out, as IntIntensitySource does.
 */
final class RgbaIntensitySource extends ImageSourceBase
{
	private final byte[] bytes;

	RgbaIntensitySource(BufferedImage img)
	{
		super(img);
		bytes = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
	}

	public final int getIntensity(int x, int y)
	{
		int offset = baseOffset + y * scanlineStride + x * 4;
		return ((bytes[offset + 1] & 0xFF) + (bytes[offset + 2] & 0xFF) + (bytes[offset + 3] & 0xFF)) / 3;
	}
}
