/*
 * Reads 16-bit unsigned grey samples from a BufferedImage short buffer, for single pixels, rows or
 * columns, and scales them to 0..255 by keeping the high byte.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;

final class ShortIntensitySource
  extends ImageSourceBase
{
  private final short[] samples;

  ShortIntensitySource(BufferedImage img)
  {
    super(img);

    DataBuffer dataBuffer = img.getRaster().getDataBuffer();
    samples = ( (DataBufferUShort) dataBuffer).getData();
  }

  public final int getIntensity(int x, int y)
  {
    int v = samples[baseOffset + (y * scanlineStride) + x];
    // Shorts are signed, so a stored -1 becomes 65535, which shifts to 255; 0x1234 gives 0x12 =
    // 18.
    if (v < 0)
      v += 65536;
    return v >> 8;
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
      int v = samples[offset++];
      if (v < 0)
        v += 65536;
      rv[i] = (v >> 8);
    }
  }

  public void getColumnIntensities(int col, int[] rv)
  {
    int h = getHeight();
    int offset = baseOffset + col;
    for (int i = 0; i < h; i++)
    {
      int v = samples[offset];
      if (v < 0)
        v += 65536;
      rv[i] = (v >> 8);
      offset += scanlineStride;
    }
  }
}
