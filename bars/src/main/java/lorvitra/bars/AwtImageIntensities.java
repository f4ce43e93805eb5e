/*
 * Grabs every pixel once in the constructor and stores each pixel's grey level in a row-major
 * array indexed y * width + x, which all getters read.
 */
package lorvitra.bars;

import java.awt.Image;
import java.awt.image.PixelGrabber;

/**
 * Reads an image through PixelGrabber alone, for runtimes without java.awt.image.Raster. An image
 * that cannot be grabbed reads as 0 by 0 pixels.
 */
final class AwtImageIntensities implements BarImageable
{
	private int width;
	private int height;
	private int[] intensities;

	AwtImageIntensities(Image image)
	{
		// Width and height of -1 grab the whole image, and true forces default ARGB ints.
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
		try
		{
			if (grabber.grabPixels())
			{
				width = grabber.getWidth();
				height = grabber.getHeight();
				int[] argb = (int[]) grabber.getPixels();
				intensities = new int[argb.length];
				// Alpha is ignored; pure red (255,0,0) gives 255 / 3 = 85.
				for (int i = 0; i < argb.length; i++)
					intensities[i] = (((argb[i] >> 16) & 0xFF) + ((argb[i] >> 8) & 0xFF) + (argb[i] & 0xFF)) / 3;
			}
		}
		catch (InterruptedException e)
		{
		}
	}

	public int getWidth() { return width; }

	public int getHeight() { return height; }

	public int getIntensity(int x, int y)
	{
		return intensities[y * width + x];
	}

	public void getRowIntensities(int y, int[] dst)
	{
		System.arraycopy(intensities, y * width, dst, 0, width);
	}

	public void getColumnIntensities(int x, int[] dst)
	{
		for (int y = 0; y < height; y++)
			dst[y] = intensities[y * width + x];
	}
}
