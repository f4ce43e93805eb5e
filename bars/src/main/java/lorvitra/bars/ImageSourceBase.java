/*
 * Wraps a BufferedImage and derives its raster layout (scanline stride, sample model translation,
 * base offset) for subclasses that supply getIntensity. Row and column reads loop over
 * getIntensity.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;

abstract class ImageSourceBase implements BarImageable
{
	protected final int scanlineStride;
	protected final int offsetX;
	protected final int offsetY;
	protected final int baseOffset;

	protected int[] columnBuffer;
	protected int[] rowBuffer;

	private BufferedImage image;

	ImageSourceBase(BufferedImage image)
	{
		this.image = image;

		Raster r = image.getRaster();

		offsetX = r.getSampleModelTranslateX();
		offsetY = r.getSampleModelTranslateY();

		SampleModel mo = image.getSampleModel();

		// Sample models other than these three leave the stride at 0.
		if (mo instanceof SinglePixelPackedSampleModel)
			scanlineStride =
				((SinglePixelPackedSampleModel) mo).getScanlineStride();
		else if (mo instanceof ComponentSampleModel)
			scanlineStride =
				((ComponentSampleModel) mo).getScanlineStride();
		else if (mo instanceof MultiPixelPackedSampleModel)
			scanlineStride =
				((MultiPixelPackedSampleModel) mo).getScanlineStride();
		else scanlineStride = 0;

		int bytes = 1;
		int type = image.getType();

		if (type == BufferedImage.TYPE_4BYTE_ABGR)
			bytes = 4;
		else if (type == BufferedImage.TYPE_4BYTE_ABGR_PRE)
			bytes = 4;
		else if (type == BufferedImage.TYPE_3BYTE_BGR)
			bytes = 3;

		// E.g. translations (-2, -3), stride 100 and 3 bytes per pixel give 300 + 6 = 306.
		baseOffset = -offsetY * scanlineStride - offsetX * bytes;

		columnBuffer = new int[getHeight()];
		rowBuffer = new int[getWidth()];
	}

	/**
	 * Leaves every layout value at 0 and allocates neither buffer.
	 */
	ImageSourceBase(BufferedImage sourceImage, boolean isHybrid)
	{
		image = sourceImage;
		scanlineStride = 0;
		offsetY = 0;
		offsetX = 0;
		baseOffset = 0;
	}

	public abstract int getIntensity(int x, int y);

	public int getWidth()
	{
		return image.getWidth();
	}

	public int getHeight()
	{
		return image.getHeight();
	}

	/**
	 * result must hold at least getWidth() entries; getColumnIntensities likewise needs
	 * getHeight().
	 */
	public void getRowIntensities(int y, int[] result)
	{
		int w = getWidth();

		for (int i = 0; i < w; i++)
			result[i] = getIntensity(i, y);
	}

	public void getColumnIntensities(int x, int[] result)
	{
		int h = getHeight();

		for (int i = 0; i < h; i++)
			result[i] = getIntensity(x, i);
	}
}
