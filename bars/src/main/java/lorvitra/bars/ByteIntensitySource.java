/*
 * Reads 8-bit grey samples straight from a BufferedImage byte buffer, as single pixels or whole
 * rows and columns, turning each stored byte into an unsigned 0..255 intensity.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;

final class ByteIntensitySource
  extends ImageSourceBase
{
  private final byte[] bytes;

  ByteIntensitySource(BufferedImage img)
  {
    super(img);

    DataBuffer dataBuffer = img.getRaster().getDataBuffer();
    // The raster's backing array; a pixel sits at baseOffset + y * scanlineStride + x.
    this.bytes = ( (DataBufferByte) dataBuffer).getData();
  }

  public final int getIntensity(int x, int y)
  {
    int v = bytes[baseOffset + (y * scanlineStride) + x];
    // Java bytes are signed, so a stored -1 becomes 255.
    if (v < 0)
      v += 256;
    return v;
  }

  /**
   * rv must hold at least getWidth() entries; column reads step by scanlineStride and need
   * getHeight() entries.
   */
  public void getRowIntensities(int row, int[] rv)
  {
    int w = getWidth();
    int offset = baseOffset + (row * scanlineStride);
    for (int i = 0; i < w; i++)
    {
      int v = bytes[offset++];
      if (v < 0)
        v += 256;
      rv[i] = v;
    }
  }

  public void getColumnIntensities(int col, int[] rv)
  {
    int h = getHeight();
    int offset = baseOffset + col;
    for (int i = 0; i < h; i++)
    {
      int v = bytes[offset];
      if (v < 0)
        v += 256;
      rv[i] = v;
      offset += scanlineStride;
    }
  }
}
