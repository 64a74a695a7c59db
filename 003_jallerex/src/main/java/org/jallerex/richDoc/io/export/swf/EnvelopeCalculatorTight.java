/*
 * Traces the outline around a set of connectors and returns it as one closed connector. calculate
 * runs four steps that share state through fields. createQuadView closes each connector and
 * flattens all segments. calculateIntersections splits the segments at their ends and at their
 * mutual crossings, and finds the leftmost point. walkShape starts there and at each split point
 * takes the best-ranked turn, collecting the walked pieces in figures until it comes back, and
 * flushFigure wraps those pieces into the result.
 */
package org.jallerex.richDoc.io.export.swf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.jallerex.utils.geom.geom2d.CanonicalConnector;
import org.jallerex.utils.geom.geom2d.IConnectorShape;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Quad;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.math.MathUtils;

public class EnvelopeCalculatorTight {

	private IShape2D[] input;

	// union of input
	private CanonicalConnector[] quadsAndLines;
	/**
	 * All segments of all closed connectors in one array; intersections are computed between every
	 * pair of them.
	 */
	private IConnectorShape[] allSegments;
	
	public EnvelopeCalculatorTight(CanonicalConnector... input) {
		super();
		this.input = input;
	}

	/**
	 * Closes each connector whose ends are more than 1e-6 apart with a line from its last point
	 * back to its first, then flattens the segments.
	 */
	private void createQuadView() {
		quadsAndLines=new CanonicalConnector[input.length];
		for(int i=0;i<input.length;i++){
			quadsAndLines[i]=input[i].toCannonicalView();
			if(quadsAndLines[i].getPoint(0).distance(quadsAndLines[i].getPoint(1))>1e-6){
				quadsAndLines[i].add(new Line(quadsAndLines[i].getPoint(1),quadsAndLines[i].getPoint(0)));
			}
		}
		ArrayList<IConnectorShape> list=new ArrayList<IConnectorShape>();
		for(CanonicalConnector c:quadsAndLines){
			for(IConnectorShape s:c){
				list.add(s);
			}
		}
		allSegments=list.toArray(new IConnectorShape[list.size()]);
	}

	/**
	 * The steps must run in this order, because each reads fields filled by the one before.
	 */
	public CanonicalConnector[] calculate(){
		createQuadView();
		calculateIntersections();
		walkShape();
		flushFigure();
		return shapes.toArray(new CanonicalConnector[shapes.size()]);
	}

	private void flushFigure() {
		shapes.add(new CanonicalConnector(figures.toArray(new IConnectorShape[figures.size()])));
		figures.clear();
	}

	private ArrayList<Point> points=new ArrayList<Point>();
	/**
	 * Scratch state for walkShape and the test methods: the normalized arrival direction, the best
	 * rank so far, and its step.
	 */
	private Vector incoming;
	private VectorDirection bestDir;
	private Direction bestNextDir;

	/**
	 * @return the points
	 */
	public ArrayList<Point> getPoints() {
		return points;
	}

	/**
	 * Ranks a candidate against incoming, first by the sign of the cross product incoming x
	 * candidate, then by angle; a smaller value ranks first.
	 */
	private static class VectorDirection implements Comparable<VectorDirection> {

		double sign;
		double angle;
		
		public VectorDirection(double sign, double angle) {
			super();
			this.sign = sign;
			this.angle = angle;
		}
		
		@Override
		public int compareTo(VectorDirection o) {
			// Negative sign comes before zero, and zero before positive. Within sign<=0 the
			// smaller angle wins, within positive sign the larger. E.g. with incoming (1,0),
			// (0,-1) has cross -1 and beats (0,1), whose cross is +1.
			if(sign!=o.sign) 
				return sign<o.sign?-1:1;
			if(angle==o.angle) return 0;
			if(sign<=0)
				return angle<o.angle?-1:1;
			else 
				return angle<o.angle?1:-1;
		}
		
		@Override
		public String toString() {
			return "sign: "+sign+", angle: "+angle;
		}
	}
	
	/**
	 * Pieces of the outline being traced, in walk order; shapes collects the finished outlines.
	 */
	private ArrayList<IConnectorShape> figures=new ArrayList<IConnectorShape>();
	private ArrayList<IShape2D> shapes=new ArrayList<IShape2D>();

	/**
	 * The leftmost point lies on the outer boundary, so the walk starts there and ends when it
	 * reaches that point again.
	 */
	private void walkShape() {
	
		points.add(leftMost);
		
		// A segment that starts here can only be followed forward, one that ends here only
		// backward, and one passing through in both directions.
		for(SegmentPoint sp:pointToSegments.get(leftMost)){
			if(sp.isStart()){
				testFirstVector(sp,true);
			}else if(sp.isEnd()){
				testFirstVector(sp,false);
			}else{
				testFirstVector(sp,true);
				testFirstVector(sp,false);
			}
		}

		// at this point we have the best direction
		Direction direction=bestNextDir;
		Point currentPoint=leftMost;
		
		int c=0;
		for(;;){
			SegmentPoint next=next(direction);
			flushSegment(direction, next);

			if(next.point.equals(leftMost)) break;
			// Once the step counter reaches 100 the walk stops without closing; flushFigure still
			// emits the pieces collected so far.
			if(c==100) return;
			
			// flush the input vector
			points.add(next.point);
			// The tangent at the arrival point, reversed for backward travel, so that turns are
			// ranked relative to the way the walk came in.
			incoming=next.getVector(direction.upwards).normalize();

			bestDir=null;
			
			for(SegmentPoint sp:pointToSegments.get(next.point)){
				
				if(sp.point.equals(currentPoint)) continue; // go back
				
				if(sp.isStart()){
					testVector(sp,true,currentPoint,direction.spoint.segment);
				}else if(sp.isEnd()){
					testVector(sp,false,currentPoint,direction.spoint.segment);
				}else{
					testVector(sp,true,currentPoint,direction.spoint.segment);
					testVector(sp,false,currentPoint,direction.spoint.segment);
				}
				
			}

			// at this point we have the best direction
			direction=bestNextDir;
			currentPoint=next.point;
			
			c++;
		}
		
	}

	/**
	 * @param direction
	 * @param next
	 */
	private void flushSegment(Direction direction, SegmentPoint next) {
		// Appends the piece of the segment that lies between the step's start parameter and next's
		// parameter.
		if(direction.upwards){
			if(direction.spoint.t==0 && direction.spoint.segment!=next.segment)
				figures.add(direction.spoint.segment);
			else
				figures.add(direction.spoint.segment.getSubsegment(direction.spoint.t,direction.spoint.segment!=next.segment?1:next.t));
		}else{
			figures.add(direction.spoint.segment.getSubsegment(direction.spoint.t,direction.spoint.segment!=next.segment?0:next.t));
		}
	}

	/**
	 * Keeps the tangent at sp, reversed for backward travel, when it outranks bestDir, unless it
	 * runs along the arrival segment straight back to the previous vertex.
	 */
	private void testVector(SegmentPoint sp, boolean upwards,Point back,IConnectorShape backSegment) {
		Vector t=sp.getVector().normalize();
		if(! upwards) t=t.neg();

		VectorDirection vd=new VectorDirection(Math.signum(incoming.getDx()*t.getDy()-incoming.getDy()*t.getDx()), incoming.angle(t));
		if(bestDir==null || vd.compareTo(bestDir)<0){
			Direction d=new Direction(sp,upwards);
			if(backSegment==sp.segment && next(d).point.equals(back)) return;
			bestDir=vd;
			bestNextDir=d;
		}
	}
	
	/**
	 * First step only: ranks against a rightward (1,0), using the chord to the segment's far end
	 * instead of the tangent.
	 */
	private void testFirstVector(SegmentPoint sp, boolean upwards) {
		Vector t=sp.getLineVector(upwards).normalize();
		incoming=new Vector(1,0);
		VectorDirection vd=new VectorDirection(Math.signum(incoming.getDx()*t.getDy()-incoming.getDy()*t.getDx()), incoming.angle(t));
		if(bestDir==null || vd.compareTo(bestDir)<0){
			Direction d=new Direction(sp,upwards);
			bestDir=vd;
			bestNextDir=d;
		}
	}
	
	/**
	 * Steps to the neighbouring split parameter in the segment's sorted list and maps the computed
	 * point to its registered point. Moving past either end of the list throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private SegmentPoint next(Direction current){
		double[] v=segmentToParameters.get(current.spoint.segment);
		int index=ArrayUtils.indexOf(current.spoint.t,v);
		if(current.upwards){
			return new SegmentPoint(current.spoint.segment,v[index+1]
               ,pointCorrections.get(current.spoint.segment.getPoint(v[index+1])));
		}else{
			return new SegmentPoint(current.spoint.segment,v[index-1]
			       ,pointCorrections.get(current.spoint.segment.getPoint(v[index-1])));
		}
	}
	

	/**
	 * A chosen step: the split point it leaves from, and whether it moves toward larger t.
	 */
	private static class Direction {

		private SegmentPoint spoint;
		private boolean upwards;

		/**
		 * @param spoint
		 * @param upwards
		 */
		public Direction(SegmentPoint spoint, boolean upwards) {
			super();
			this.spoint = spoint;
			this.upwards = upwards;
		}
		
		@Override
		public String toString() {
			return "["+spoint+" -> "+upwards+"]";
		}
	}

	private static class SegmentPoint{
		private double t;
		private IConnectorShape segment;
		private Point point;

		public SegmentPoint(IConnectorShape segment, double t, Point point) {
			super();
			this.segment = segment;
			this.t = t;
			this.point=point;
		}
		
		public Vector getVector() {
			return segment.getTangent(t);
		}

		public Vector getVector(boolean upwards) {
			return upwards?segment.getTangent(t):segment.getTangent(t).neg();
		}

		/**
		 * @param upwards
		 * @return
		 */
		public Vector getLineVector(boolean upwards) {
			if(upwards){
				return segment.getPoint(1).diff(getPoint());
			}else{
				return segment.getPoint(0).diff(getPoint());
			}
		}

		public Point getPoint() {
			return segment.getPoint(t);
		}

		/**
		 * Parameters within 1e-6 of 0 or 1 count as the segment's ends.
		 */
		public boolean isStart(){
			return t<1e-6;
		}
		
		public boolean isEnd(){
			return 1.-t<1e-6;
		}
		
		public boolean middle(){
			return !isStart() && !isEnd();
		}
		
		@Override
		public String toString() {
			return "sp{"+segment+","+t+","+point+"}";
		}
	}
	
	/**
	 * Filled by calculateIntersections: the split points at each registered point, the sorted
	 * split parameters of each segment, and each segment's own computed point mapped to the
	 * registered one.
	 */
	private Hashtable<Point, ArrayList<SegmentPoint>> pointToSegments=new Hashtable<Point, ArrayList<SegmentPoint>>();
	private Hashtable<IConnectorShape,double[]> segmentToParameters=new Hashtable<IConnectorShape,double[]>();
	private Hashtable<Point,Point> pointCorrections=new Hashtable<Point,Point>();
	
	private Point leftMost;
	
	private void calculateIntersections() {
		leftMost=null;
		
		// n^2 quad/quad intersection calculations
		Hashtable<IConnectorShape,ArrayList<Double>> segmentToParameters=new Hashtable<IConnectorShape,ArrayList<Double>>();
		for(IConnectorShape c:allSegments){
			addPoint(c,c.getPoint(0),0,segmentToParameters);
			addPoint(c,c.getPoint(1),1,segmentToParameters);
		}

		for(int i=1;i<allSegments.length;i++){
			for(int j=0;j<i;j++){
				double[][] its=Quad.getCanonicalIntersections(allSegments[i], allSegments[j]);
				for(double[] it:its){
					// A hit at the end of one segment and the start of the other is a shared
					// joint, which is already registered as end points.
					if((Math.abs(it[0])<1.e-6 && MathUtils.equals(it[1],1,1e-6))
							||
					   (Math.abs(it[1])<1e-6 && MathUtils.equals(it[0],1,1e-6))
						) continue; // connected segments
						
					// The point is computed on segment i only; pointCorrections maps segment j's
					// own point at it[1] onto this same point.
					Point p=allSegments[i].getPoint(it[0]);
					addPoint(allSegments[i],p,it[0],segmentToParameters);
					addPoint(allSegments[j],p,it[1],segmentToParameters);
				}
			}
		}
	
		for(IConnectorShape s:segmentToParameters.keySet()){
			double[] v=ArrayUtils.toDoubleArray(segmentToParameters.get(s));
			if(v==null) v=new double[0];
			else Arrays.sort(v);
			this.segmentToParameters.put(s,v);
		}
		
	}

	private void addPoint(IConnectorShape c,Point p, double t,Hashtable<IConnectorShape, ArrayList<Double>> segmentToParameters) {
		CollectionUtils.addToArrayListMap(segmentToParameters, c, t);
		// leftMost moves only on a strictly smaller x, so the first point seen wins ties.
		if(leftMost==null || p.getX()<leftMost.getX()) leftMost=p;
		CollectionUtils.addToArrayListMap(pointToSegments,p,new SegmentPoint(c,t,p));
		pointCorrections.put(c.getPoint(t),p);
	}

}
