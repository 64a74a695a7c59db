/*
 * Maps plot values (logical coordinates) between two nice-number bounds onto a device rectangle,
 * linearly or logarithmically depending on the lower bound. The static overload converts a whole
 * point by mapping x across the rectangle's width and y across its height.
 */
package org.jallerex.plot;

import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.lang.NiceNumber;

public class NiceRange
{
  private NiceNumber from;
  private NiceNumber to;
  
  public NiceRange(NiceNumber from, NiceNumber to)
  {
    this.from = from;
    this.to = to;
  }
  
  public NiceNumber getNFrom()
  {
    return from;
  }
  
  public NiceNumber getNTo()
  {
    return to;
  }
  
  
  public boolean isLog()
  {
    return from.isLog();
  }
  
  public double logicalToDevice(Rectangle rect, double logical, boolean horiz)
  {
    double low = horiz ? rect.getLeft() : rect.getBottom();
    // The height is negated so that rising logical values move from the bottom edge toward smaller
    // device y.
    double width = horiz ? rect.getWidth() : -rect.getHeight();
    
    // Log scale example: from 1, to 100, logical 10 gives low + ln(10)/ln(100)*width, which is
    // halfway across. Both bounds must be positive and differ, or the logarithms fail. The linear
    // branch with from 0, to 10 and logical 5 also lands halfway.
    if(isLog())
      return low + Math.log(logical / from.value()) * width / Math.log(to.value() / from.value());
    else
      return low + (logical - from.value()) * width / (to.value() - from.value());
  }

  public static Point logicalToDevice(Rectangle rect, NiceRange rangex, NiceRange rangey, Point p)
  {
    return new Point(
      rangex.logicalToDevice(rect, p.getX(), true), 
      rangey.logicalToDevice(rect, p.getY(), false));
  }
  
  
  public String toString()
  {
    return from + " - " + to;
  }
}
