package lorvitra.bars;

import java.awt.Rectangle;
import java.awt.geom.Area;

/**
 * One bar code found in the image: its text, its symbology number and where it lies.
 */
public class BarCode
{
	// one char per decoded value, as the collector gathered them
	private String data;

	// the text of the code, set when it passes validation (1D) or at once (2D)
	private String text;

	private Edge horizontal;
	private Edge vertical;
	private int symbology;
	private int score;
	private OverlapPolygon polygon;

	/**
	 * A 1D code read between two edges. checkIndex is the index of the check character in data,
	 * or -1.
	 */
	BarCode(String data, int checkIndex, int unused, Edge horizontal, Edge vertical,
		int symbology, ScanContext context)
	{
		this.data = data;
		this.horizontal = horizontal;
		this.vertical = vertical;
		this.symbology = symbology;
		score = 1;
		updateBounds();
	}

	/**
	 * A 2D code whose text is already decoded.
	 */
	BarCode(String text, int checkIndex, OverlapPolygon polygon, int startOffset, int symbology,
		int threshold, int moduleWidth, ScanContext context)
	{
		this.data = text;
		this.text = text;
		this.polygon = polygon;
		this.symbology = symbology;
		score = 1;
	}

	/**
	 * Decodes the data through the collector that read it; false when it refuses them. The
	 * collector may name another symbology for what it decoded (ITF-14 for a 14-digit I2of5).
	 */
	boolean isValid(BarCodeCollector collector)
	{
		text = collector.encodeChars(data);
		if (text == null)
			return false;
		symbology = collector.getSymbology();
		return true;
	}

	int getScore() { return score; }
	void setScore(int score) { this.score = score; }

	Edge getHorizontalEdge() { return horizontal; }
	Edge getVerticalEdge() { return vertical; }
	Edge getFirstElement() { return horizontal; }
	Edge getSecondElement() { return vertical; }
	Edge firstBound() { return horizontal; }
	Edge secondBound() { return vertical; }

	boolean hasSameData(String other) { return data.equals(other); }

	/**
	 * Another line read the same data.
	 */
	void addMatch(String other) { score++; }

	/**
	 * rows lines were summed into one reading.
	 */
	void addSample(int rows) { score += rows - 1; }

	/**
	 * An add-on read after the code: its digits follow the text after a space.
	 */
	void addOn(String digits) { text = text + " " + digits; }

	/**
	 * Rebuilds the outline from the two edges' lines, after they were refined.
	 */
	void updateBounds()
	{
		ElementLink a = horizontal.getLine(), b = vertical.getLine();
		if (a == null || b == null)
			return;
		int[] x = { (int) a.getX1(), (int) a.getX2(), (int) b.getX2(), (int) b.getX1() };
		int[] y = { (int) a.getY1(), (int) a.getY2(), (int) b.getY2(), (int) b.getY1() };
		polygon = new OverlapPolygon(x, y, 4);
	}

	OverlapPolygon getPolygon() { return polygon; }

	public Rectangle getBoundingRect() { return polygon.getBounds(); }

	/**
	 * The two outlines share some area: also where they only meet at the other's corners, as a
	 * shorter reading inside a symbol and the whole symbol can, which overlapsPolygon misses.
	 */
	boolean conflictsWith(BarCode other)
	{
		Area common = new Area(polygon);
		common.intersect(new Area(other.polygon));
		return !common.isEmpty();
	}

	/**
	 * The text of the code.
	 */
	public String getString() { return text; }

	/**
	 * The symbology number, as listed in the README.
	 */
	public int getSymbologyInt() { return symbology; }
}
