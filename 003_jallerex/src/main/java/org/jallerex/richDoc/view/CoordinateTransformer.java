package org.jallerex.richDoc.view;

import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.lang.CollectionUtils;

/**
 * Transformer which transforms point coordinates from different
 * coordinate system.
 */
public interface CoordinateTransformer extends CollectionUtils.Transformer<Point, Point>
{
    /**
     * Identity transformer: it returns the given point unchanged, for callers that need no
     * coordinate change.
     */
    CoordinateTransformer NULL_TRANSFORMER = new CoordinateTransformer()
    {
        public Point transform(Point value)
        {
            return value;
        }
    };
}
