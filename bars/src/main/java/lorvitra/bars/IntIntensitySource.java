/*
 * Reads grey intensities from a BufferedImage backed by packed int pixels, for single pixels, rows
 * or columns, by averaging the three low bytes (red, green, blue) and ignoring the top byte.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;

final class IntIntensitySource
  extends ImageSourceBase
{
  private final int[] pixels;

  IntIntensitySource(BufferedImage img)
  {
    super(img);

    DataBuffer dataBuffer = img.getRaster().getDataBuffer();
    pixels = ( (DataBufferInt) dataBuffer).getData();
  }

  public final int getIntensity(int x, int y)
  {
    int argb = pixels[baseOffset + (y * scanlineStride) + x];
    // Example: 0xFF336699 gives (51 + 102 + 153) / 3 = 102.
    return (((argb & 0xFF0000) >> 16)
            + ( (argb & 0xFF00) >> 8)
            + (argb & 0xFF)) / 3;
  }

  /**
   * rv needs getWidth() entries for a row; column reads step by scanlineStride and need
   * getHeight() entries.
   */
  public void getRowIntensities(int row, int[] rv)
  {
    int w = getWidth();
    int offset = baseOffset + (row * scanlineStride);
    for (int i = 0; i < w; i++)
    {
      int argb = pixels[offset++];
      rv[i] = (((argb & 0xFF0000) >> 16)
               + ( (argb & 0xFF00) >> 8)
               + (argb & 0xFF)) / 3;
    }
  }

  public void getColumnIntensities(int col, int[] rv)
  {
    int h = getHeight();
    int offset = baseOffset + col;
    for (int i = 0; i < h; i++)
    {
      int argb = pixels[offset];
      rv[i] = (((argb & 0xFF0000) >> 16)
               + ( (argb & 0xFF00) >> 8)
               + (argb & 0xFF)) / 3;
      offset += scanlineStride;
    }
  }
}
