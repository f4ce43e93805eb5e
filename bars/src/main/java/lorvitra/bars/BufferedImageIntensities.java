package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;

/**
 * An ImageSource wrapping a BufferedImage.
 *
 */
final class BufferedImageIntensities extends ImageSourceBase
{
    // Local values to eliminate "a.b.c.d()" notation
    private final int [] intensityTable;
    private final DataBuffer dataBuffer;

    /**
     * Both sizes are in bits. dataTypeBits must be a power of two for shiftAmount and bitIndexMask
     * to work.
     */
    private final int dataTypeBits;
    private final int pixelBits;

    // Pixel and buffer shifting
    private final int startOffset;  // bits into buffer[0]
    /**
     * Packed pixels are read most significant first. With 1-bit pixels in bytes, the pixel at bit
     * 3 of its word is shifted down by 7 - 3 = 4.
     */
    private final int shiftBase;    // bit shift down offset
    private final int mask;         // pixel mask
    private final int bitIndexMask; // mask for the scanning index
    private int shiftAmount;        // bits to shift on the scanning index


    /**
     * Constructs an image source wrapper on a pre-loaded image.
     *
     * @param image
     *          The image to scan for bar codes.
     */
    BufferedImageIntensities(BufferedImage image)
    {
        super(image);

        // Locally record values to minimize "a.b.c()" notation later:

        dataBuffer = image.getRaster().getDataBuffer();
        ColorModel colorModel = image.getColorModel();

        // Compute the number of bits that each pixel uses in the buffer:

        pixelBits = colorModel.getPixelSize();

        // Build the table of useable intensity values for this image.
        // For a 1-bit image, this value is 2 entries; for an 8-bit image,
        // this value is 256. The table allows you to skip an RGB lookup
        // on the color model each time you do a pixel lookup in a decode:

        int intensityValues = 2;
        // Table size is 2^pixelBits: 2 for 1-bit and 256 for 8-bit images, but 16,777,216 for
        // 24-bit ones.
        for (int i = 1; i < pixelBits; i++)
            intensityValues *= 2;

        intensityTable = new int[intensityValues];

        // Fill the table of intensities. This maps RGB intensities to single
        // grey-scale intensity values, the average of the red, green and
        // blue components.

        for (int i = 0; i < intensityValues; i++)
            intensityTable[i] = (colorModel.getBlue(i) + colorModel.getGreen(i) +
                colorModel.getRed(i)) / 3;

        // Set up the shift masks and offsets for getIntensity() from the
        // size of the data buffer elements:

        dataTypeBits = DataBuffer.getDataTypeSize(dataBuffer.getDataType());

        // Start offset is the bit index of the first pixel (column 0) in
        // the upper-left corner of the image (row 0), with subtraction
        // against the origin added to get this location to align to 0,0
        // once the subtractions are done by the call to getIntensity:

        startOffset = -offsetY * scanlineStride * dataTypeBits - offsetX * pixelBits;

        // Shift values; datatypeBits is the base value; each pixel lookup
        // will shift the result by pixelValue * pixelBits.

        shiftBase = dataTypeBits - pixelBits;

        // Per-pixel mask value:

        mask = (1 << pixelBits) - 1;

        // Mask to turn bit index into start-within-word:

        bitIndexMask = dataTypeBits - 1;

        // Compute the logarithm (base 2) of dataTypeBits, by counting
        // divisions used to get from that number to 1:

        shiftAmount = 1;
        // For 8 bits, j runs 4 then 2, giving 3. For 32 bits it gives 5.
        for (int j = dataTypeBits; (j >>= 1) > 1; )
            shiftAmount++;
    }

    /**
     * Fetches the intensity value from the image at the location (x,y) relative
     * to the image origin.
     *
     * @param x
     *          x coordinate of pixel to fetch.
     *
     * @param y
     *          y coordinate of pixel to fetch.
     *
     * @return
     *          Pixel intensity.
     */
    public final int getIntensity(int x, int y)
    {
        // Assign the "indexBits" the offset of the start of row x, pixel y,
        // then force to absolute value in the image:

        int indexBits = startOffset + x * pixelBits;

        // Shift it down to index into the array; same as dividing by
        // dataTypeBits when it is a power of 2. Add in the scanline stride
        // to get to the scan line, and change the index from bits to words:

        int index = y * scanlineStride + (indexBits >> shiftAmount);

        // Isolate the pixel data within the value from the array. This
        // shifts the data down so only the bits for the word are active
        // and can be masked:

        int bits = dataBuffer.getElem(index) >> (shiftBase - (indexBits & bitIndexMask)) & mask;

        // Done:

        return intensityTable[bits];
    }

    /**
     * Fills a array with the intensity values in a row of the image.
     *
     * @param y
     *          The row index of the pixels to be stored in the array;
     *
     * @param intensities
     *          An array of at least getWidth() integer values to be
     *          filled with intensities.
     */
    public void getRowIntensities(int y, int[] intensities)
    {
        // Locally record minimal values to minimize "a.b.c()" notation later:

        int width = getWidth();

        // Assign the "indexBits" the offset of the start of row x, pixel y,
        // then force to absolute value in the image:

        int intensityIndex = 0;
        // The row offset is in elements and stays fixed. Only indexBits advances, and the >> turns
        // it into an element index, rounding down even when it is negative.
        int indexOffset = y * scanlineStride;
        int indexBits = startOffset;

        // Force to a known invalid value:

        int lastAddress = -1;
        // -1 is never a valid index, so the first pixel always fetches its element. Later pixels
        // in the same element reuse the cached value.
        int intensityBits = -1;

        while (intensityIndex < width)
        {
            // Force to absolute value in the wanted element of the array:

            int address = indexOffset + (indexBits >> shiftAmount);

            // If the address has changed since the last time, update
            // the buffer element in local storage.

            if (address != lastAddress)
                intensityBits = dataBuffer.getElem(address);

            // Get the pixel, translate it to intensity (one of the valid values
            // stored in the buffer), and store in the array:

            int bits = intensityBits >> (shiftBase - (indexBits & bitIndexMask)) & mask;
            int intensity = intensityTable[bits];
            intensities[intensityIndex++] = intensity;

            // Add the bit width of one pixel to the total of bits:

            indexBits += pixelBits;

            // Save the array index for the next pass:

            lastAddress = address;
        }
    }

    /**
     * Fills a array with the intensity values in a column of the image.
     *
     * @param x
     *          The column index of the pixels to be stored in the array;
     *
     * @param intensities
     *          An array of at least getHeight() integer values to be
     *          filled with intensities.
     */
    public void getColumnIntensities(int x, int[] intensities)
    {
        // Locally record the height of the image:

        int height = getHeight();

        // Assign the "indexBits" the offset of the start of row x, pixel y,
        // then force to absolute value in the image. Multiply the width by
        // the pixel bits to find index from one row to the next.

        int intensityIndex = 0;
        int indexOffset = 0;
        int indexStride = scanlineStride;
        // The stride is whole elements, so a column keeps the same bit position in every row and
        // only the address moves.
        int indexBits = startOffset + (x * pixelBits);

        int address = indexOffset + (indexBits >> shiftAmount);

        while (intensityIndex < height)
        {
            // Force to absolute value in the wanted element of the array:

            int intensityBits = dataBuffer.getElem(address);

            // Get the pixel, translate it to intensity (one of the valid values
            // stored in the buffer), and store in the array:

            int bits = intensityBits >> (shiftBase - (indexBits & bitIndexMask)) & mask;
            int intensity = intensityTable[bits];
            intensities[intensityIndex++] = intensity;

            // Index on to the next pixel, which by definition is on the next line here.
            // The bit offset within the word stays the same from line to line:

            address += indexStride;

        }
    }
}
