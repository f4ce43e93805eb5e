/*
 * Reads grey levels straight from the byte buffer of a three-byte BGR image.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * TYPE_3BYTE_BGR: three bytes a pixel, blue first.
 */
final class Bgr3ByteIntensitySource extends ImageSourceBase
{
	private final byte[] bytes;

	Bgr3ByteIntensitySource(BufferedImage img)
	{
		super(img);
		bytes = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
	}

	public final int getIntensity(int x, int y)
	{
		// Index of the pixel's first byte; the three bytes are masked to 0..255 and averaged.
		int offset = baseOffset + y * scanlineStride + x * 3;
		return ((bytes[offset] & 0xFF) + (bytes[offset + 1] & 0xFF) + (bytes[offset + 2] & 0xFF)) / 3;
	}
}
