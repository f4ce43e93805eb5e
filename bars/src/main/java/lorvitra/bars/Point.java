package lorvitra.bars;

/**
 * Point defines a point in (x,y) space, and provides a utility function to measure
 * distances between points.
 *
 */
class Point
{
    /**
     * The x (horizontal) coordinate of the point.
     */
    int xCoord;

    /**
     * The y (vertical) coordinate of the point.
     */
    int yCoord;

    /**
     * Create an empty point.
     */
    Point()
    {
    }

    /**
     * Create a point for a given (x,y) coordinate pair.
     *
     * @param x
     *          Initial value for the x (horizontal) coordinate.
     *
     * @param y
     *          Initial value for the y (vertical) coordinate.
     *
     */
    Point(int x, int y)
    {
	xCoord = x;
	yCoord = y;
    }

    /**
     * Returns the distance between this point and the point passed in.
     *
     * @param p
     *          Point to measure the distance to from this point.
     *
     * @return
     *          Distance between the points.
     */
    double distanceTo(Point p)
    {
	// Widens the integer coordinates, so the result is not rounded to an int.
	return new DoublePoint(xCoord, yCoord).distanceTo(new DoublePoint(p.xCoord, p.yCoord));
    }

    /**
     * Uses Java's standard toString() mechanism to return a string value describing this Point.
     * This value contains the (x, y) coordinates of the point.
     *
     * @return
     *          The current point.
     *
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
	// Format is "(x,y)" with no space, e.g. "(3,-4)".
	return "(" + xCoord + "," + yCoord + ")";
    }
}
