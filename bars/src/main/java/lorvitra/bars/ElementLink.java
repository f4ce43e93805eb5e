package lorvitra.bars;

import java.awt.Rectangle;

/**
 * A line segment from point A (x1,y1) to point B (x2,y2).
 */
class ElementLink
{
	private double x1, y1, x2, y2;

	// the line of the element paired with this one
	private ElementLink link;

	ElementLink(double x1, double y1, double x2, double y2)
	{
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	double getX1() { return x1; }
	double getY1() { return y1; }
	double getX2() { return x2; }
	double getY2() { return y2; }
	void setX1(double x) { x1 = x; }
	void setY1(double y) { y1 = y; }
	void setX2(double x) { x2 = x; }
	void setY2(double y) { y2 = y; }

	DoublePoint getStart() { return new DoublePoint(x1, y1); }
	DoublePoint getEnd() { return new DoublePoint(x2, y2); }
	DoublePoint getPointA() { return getStart(); }
	DoublePoint getPointB() { return getEnd(); }

	Rectangle getBounds()
	{
		int left = (int) Math.floor(Math.min(x1, x2));
		int top = (int) Math.floor(Math.min(y1, y2));
		return new Rectangle(left, top, (int) Math.ceil(Math.max(x1, x2)) - left + 1,
			(int) Math.ceil(Math.max(y1, y2)) - top + 1);
	}

	void shift(int dx, int dy)
	{
		x1 += dx;
		x2 += dx;
		y1 += dy;
		y2 += dy;
	}

	void linkTo(ElementLink other)
	{
		link = other;
	}

	/**
	 * Foot of the perpendicular from p to the line through A and B; A itself when A and B meet.
	 */
	DoublePoint nearestPoint(DoublePoint p)
	{
		double dx = x2 - x1, dy = y2 - y1;
		double len2 = dx * dx + dy * dy;
		if (len2 == 0)
			return new DoublePoint(x1, y1);
		double t = ((p.x - x1) * dx + (p.y - y1) * dy) / len2;
		return new DoublePoint(x1 + t * dx, y1 + t * dy);
	}

	DoublePoint projectOnto(DoublePoint p)
	{
		return nearestPoint(p);
	}

	/**
	 * Distance from p to the line through A and B.
	 */
	double distanceTo(DoublePoint p)
	{
		return p.distanceTo(nearestPoint(p));
	}

	double distanceToPoint(DoublePoint p)
	{
		return distanceTo(p);
	}
}
