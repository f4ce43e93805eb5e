/*
 * Pairs a frame point, fixed at construction, with a center point that is set later and stays null
 * until then.
 */
package lorvitra.bars;

class Marker 
{
  private Point frame;
  private DoublePoint center;

  Marker(Point frame) { this.frame = frame; }

  void setCenter(DoublePoint center)  {  this.center = center; }

  Point getFrame()         {  return frame; }

  DoublePoint getCenter()  {  return center; }
}
