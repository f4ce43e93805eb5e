/*
 * Turns pixels of a 16-bit image with five bits per color channel into gray intensities for the
 * bar scan. The constructor builds one lookup table per channel from the image's color model. Each
 * read takes the short pixel at baseOffset plus row times scanlineStride plus column, looks up its
 * three channels and averages them.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;

// this class is used to handle 16 bit images with
// 5 bits per color channel

final class Rgb555IntensityReader extends ImageSourceBase
{
	private final short pixels[];
	private final int redRemap[];
	private final int greenRemap[];
	private final int blueRemap[];

	Rgb555IntensityReader( BufferedImage bimage )
	{
		super( bimage );
		pixels = ((DataBufferUShort)bimage.getRaster().getDataBuffer()).getData();
		redRemap = new int[32];
		greenRemap = new int[32];
		blueRemap = new int[32];
		DirectColorModel model = (DirectColorModel)bimage.getColorModel();
		// Green and red levels are shifted to bit 5 and bit 10, so the color model reads each
		// level through that channel's own mask.
		for ( int i = 0; i < 32; ++i ) {
			blueRemap[i] = model.getBlue(i);
			greenRemap[i] = model.getGreen(i<<5);
			redRemap[i] = model.getRed(i<<10);
		}
	}

	public final int getIntensity( int x, int y )
	{
		short pixel = pixels[baseOffset+y*scanlineStride+x];
		int b = blueRemap[pixel&0x1F];
		// The shift sign-extends the short, but each lookup masks five bits, so no index leaves 0
		// to 31.
		pixel >>= 5;
		int g = greenRemap[pixel&0x1F];
		int r = redRemap[(pixel>>5)&0x1F];
		// This is an integer average, so remapped values 255, 0 and 0 give 85.
		return (r+g+b)/3;
	}

	// intensities is an array of integer intensities of size getWidth()
	public void getRowIntensities(int y, int[] intensities) {
		int width = getWidth();
		int offset = baseOffset+y*scanlineStride;
		for (int x = 0; x < width; x++) {
			short pixel = pixels[offset++];
			int b = blueRemap[pixel&0x1F];
			pixel >>= 5;
			int g = greenRemap[pixel&0x1F];
			int r = redRemap[(pixel>>5)&0x1F];
			intensities[x] = (r+g+b)/3;
		}
	}

	public void getColumnIntensities(int x, int[] intensities) {
		int height = getHeight();
		for (int y = 0, offset = baseOffset+x; y < height; y++) {
			short pixel = pixels[offset];
			int b = blueRemap[pixel&0x1F];
			pixel >>= 5;
			int g = greenRemap[pixel&0x1F];
			int r = redRemap[(pixel>>5)&0x1F];
			intensities[y] = (r+g+b)/3;
			// Adding the stride moves the offset down one row in the same column.
			offset += scanlineStride;
		}
	}
}
