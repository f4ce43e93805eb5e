/*
 * Plain point whose fields are read directly or through getters.
 */
package lorvitra.bars;

/**
 * A point in (x,y) space with double coordinates.
 */
class DoublePoint
{
	double x;
	double y;

	DoublePoint(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	double getX()
	{
		return x;
	}

	double getY()
	{
		return y;
	}

	/**
	 * Euclidean distance; distance and distanceTo(DoublePoint) both delegate here.
	 */
	double distanceTo(double px, double py)
	{
		return Math.sqrt((x - px) * (x - px) + (y - py) * (y - py));
	}

	double distanceTo(DoublePoint p)
	{
		return distanceTo(p.x, p.y);
	}

	double distance(DoublePoint p)
	{
		return distanceTo(p.x, p.y);
	}
}
