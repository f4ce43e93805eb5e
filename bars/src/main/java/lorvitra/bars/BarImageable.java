package lorvitra.bars;

/**
 * Source of the grey levels of an image: 0 is black, 255 is white.
 */
public interface BarImageable
{
	int getWidth();

	int getHeight();

	int getIntensity(int x, int y);

	/**
	 * dst must hold at least getWidth() entries.
	 */
	void getRowIntensities(int y, int[] dst);

	/**
	 * dst must hold at least getHeight() entries.
	 */
	void getColumnIntensities(int x, int[] dst);
}
