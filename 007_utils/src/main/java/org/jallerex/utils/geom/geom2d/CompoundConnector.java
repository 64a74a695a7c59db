/*
 * Chains connectors so each of n parts gets an equal 1/n slice of the parameter range. getIndex
 * picks the part for a global t and getInnerParam rescales t into that part's 0 to 1 range, a
 * mapping shared by point, tangent and subsegment queries. Move, rotate, scale and transform build
 * a new compound from transformed parts. toCannonicalView flattens the parts' canonical views into
 * one CanonicalConnector whose nodes reproduce the same slices.
 */
package org.jallerex.utils.geom.geom2d;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.jallerex.utils.lang.CollectionUtils;

/**
 * Represents function C(t) = f(F(t)), where
 * F:[0,1] -> [0,1] and f:[0,1] -> IConnectorShape.
 */
public class CompoundConnector implements IConnectorShape, Iterable<IConnectorShape>, Cloneable
{
    /**
     * The constructor filters nulls out, but add stores whatever it is given.
     */
    private ArrayList<IConnectorShape> connectors = new ArrayList<IConnectorShape>();

    public CompoundConnector(IConnectorShape ... connectors)
    {
        this.connectors.ensureCapacity(connectors.length);
        for(IConnectorShape s : CollectionUtils.filter(Arrays.asList(connectors), new CollectionUtils.Filter<IConnectorShape>()
        {
            @Override
            public boolean matches(IConnectorShape value) { return value != null; }
        }))
        {
            this.connectors.add(s);
        }
    }

    public void add(IConnectorShape shape)
    {
        connectors.add(shape);
    }

    public void addBezierPath(Point ... points)
    {
        // Starts step by 3 so consecutive cubics share an end point; the loop runs only while
        // index i + 3 exists, so 7 points give starts 0 and 3 and leftover points are ignored.
        for(int i = 0; i + 3 < points.length; i += 3)
            this.add(new Bezier(points, i));
    }

    @Override
    public Shape toAwt()
    {
        GeneralPath path = new GeneralPath();
        Point prev = null;
        for(IConnectorShape element : connectors)
        {
            if(prev != null)
            {
                Line connect = new Line(prev, element.getPoint(0d));
                if(connect.length() > 1e-10)
                    path.append(connect.toAwt(), true);
            }
            prev = element.getPoint(1d);
            path.append(element.toAwt(), true);

        }
        return path;
    }

    @Override
    public double getTangentAngle(double t)
    {
        return this.getTangent(t).angle();
    }

    @Override
    public Point getPoint(double t)
    {
        int index = this.getIndex(t);
        return connectors.get(index).getPoint(this.getInnerParam(t, index));
    }

    private double getInnerParam(double t, int index)
    {
        // E.g. 4 parts and t = 0.6: index 2, inner parameter 2.4 - 2 = 0.4.
        return (t * (double)connectors.size()) - (double) index;
    }

    private int getIndex(double t)
    {
        // Truncation picks the slice holding t; the clamp sends t = 1 to the last part with inner
        // parameter 1 rather than past the end.
        return Math.min(
            (int)(connectors.size() * t), 
            connectors.size() - 1);
    }

    @Override
    public IConnectorShape getSubsegment(double t0, double t1)
    {
        int indexFrom = this.getIndex(t0);
        int indexTo = this.getIndex(t1);

        // Both ends in one part: that part's own subsegment is returned, not wrapped in a
        // compound.
        if(indexFrom == indexTo)
            return this.connectors.get(indexFrom).getSubsegment(
                    this.getInnerParam(t0, indexFrom),
                    this.getInnerParam(t1, indexTo));

        // End parts are cut at the inner parameters of t0 and t1 and the ones between reused
        // whole; the new compound splits its range equally again, so shares of t can differ from
        // the original.
        IConnectorShape[] shapes = new IConnectorShape[indexTo - indexFrom + 1];
        shapes[0] = connectors.get(indexFrom).getSubsegment(this.getInnerParam(t0, indexFrom), 1d);
        shapes[shapes.length - 1] = connectors.get(indexTo).getSubsegment(0d, this.getInnerParam(t1, indexTo));
        for(int i = 1; i < shapes.length - 1; i++)
            shapes[i] = connectors.get(i + indexFrom);
        return new CompoundConnector(shapes);
    }

    @Override
    public Vector getTangent(double t)
    {
        int index = this.getIndex(t);
        return connectors.get(index).getTangent(this.getInnerParam(t, index));
    }

    @Override
    public CompoundConnector move(Point offset)
    {
        CompoundConnector comp = new CompoundConnector();
        for(IConnectorShape element : connectors)
            comp.add(element.move(offset));
        return comp;
    }

    @Override
    public CompoundConnector rotate(Point center, double angle)
    {
        CompoundConnector comp = new CompoundConnector();
        for(IConnectorShape element : connectors)
            comp.add(element.rotate(center, angle));
        return comp;
    }

    @Override
    public CompoundConnector scale(double scale)
    {
        CompoundConnector comp = new CompoundConnector();
        for(IConnectorShape element : connectors)
            comp.add(element.scale(scale));
        return comp;
    }

    @Override
    public CompoundConnector scale(Size scale)
    {
        CompoundConnector comp = new CompoundConnector();
        for(IConnectorShape element : connectors)
            comp.add(element.scale(scale));
        return comp;
    }

    @Override
    public Distance conDistance(Point point)
    {
        // The nearest part wins, the first on a tie, and its position maps to (i + position)/n;
        // with no parts the result stays null, which distance turns into Double.MAX_VALUE.
        Distance bestDist = null;
        for(int i = 0; i < connectors.size(); i++)
        {
            Distance dist = connectors.get(i).conDistance(point);
            if(bestDist == null || dist.getDistance() < bestDist.getDistance())
                bestDist = new Distance(
                        dist.getDistance(),
                        ((double) i + dist.getPosition()) / (double) connectors.size());
        }
        return bestDist;
    }

    @Override
    public double distance(Point point)
    {
        Distance dist = this.conDistance(point);
        return dist != null ? dist.getDistance() : Double.MAX_VALUE;
    }

    @Override
    public Rectangle getBoundingRect(boolean ctrlPoints)
    {
        Rectangle bounds = null;
        for(IConnectorShape element : this.connectors)
        {
            Rectangle rect = element.getBoundingRect(ctrlPoints);
            bounds = bounds == null ? rect : bounds.union(rect);
        }
        return bounds;
    }

    @Override
    public Iterator<IConnectorShape> iterator()
    {
        return connectors.iterator();
    }

    @Override
    public CanonicalConnector toCannonicalView()
    {
        // Each part's canonical view is gathered first so the total segment count is known before
        // the arrays are sized.
        ArrayList<CanonicalConnector> list = new ArrayList<CanonicalConnector>(connectors.size());
        int size = 0;
        for(IConnectorShape con : this.connectors)
        {
            CanonicalConnector inner = con.toCannonicalView();
            list.add(inner);
            size += inner.getSegments().length;
        }
        IConnectorShape[] segments = new IConnectorShape[size];
        double[] nodes = new double[size - 1];
        int index = 0;
        int listIndex = 0;
        // Part k covers k/n to (k + 1)/n: its first segment, except at index 0, gets node k/n, and
        // its own nodes are scaled by 1/n and shifted by k/n. E.g. a one-segment part then a part
        // with nodes {0.5} give nodes {0.5, 0.75}.
        for(CanonicalConnector con : list)
        {
            double start = (double) listIndex / (double) list.size();
            IConnectorShape[] innerSegments = con.getSegments();
            double[] innerNodes = con.getNodes();
            for(int i = 0; i < innerSegments.length; i++)
            {
                segments[index] = innerSegments[i];
                if(i == 0)
                {
                    if(index != 0)
                        nodes[index - 1] = start;
                }
                else
                    nodes[index - 1] = start + innerNodes[i - 1] / (double) list.size();

                index++;
            }
            listIndex++;
        }

        return new CanonicalConnector(segments, nodes);
    }

    @Override
    public CompoundConnector clone()
    {
        try 
        {
            // The connectors themselves stay shared with this instance.
            CompoundConnector clone = (CompoundConnector) super.clone();
            // the list is copied so that changes to the clone leave this connector intact
            clone.connectors = new ArrayList<IConnectorShape>(connectors);
            return clone;
        } 
        catch (CloneNotSupportedException e) 
        {
            throw new InternalError();
        }
    }

    @Override
    public double[] pointsOfDistance(double t, double dist)
    {
        // The bisection runs on this compound's own parameter through its getPoint.
        return CanonicalConnector.pointsOfDistance(this, t, dist);
    }

    @Override
    public CompoundConnector transform(AffineTransform t)
    {
        // Parts are replaced in the clone's own list, leaving this compound unchanged.
        CompoundConnector clone = this.clone();
        for(int i = 0; i < clone.connectors.size(); i++)
            clone.connectors.set(i, clone.connectors.get(i).transform(t));
        return clone;
    }
}
