/*
 * Serializes styled vector shapes as an SWF SHAPEWITHSTYLE record: the fill and line style arrays,
 * their index bit widths, then the shape records and an end marker. Each shape is reduced to
 * canonical line and Bezier segments in twips. ShapeWriter writes these as straight or curved
 * edges and inserts a style-change record only when the pen position or styles differ from the
 * previous segment. write() must set numFillBits and numLineBits before the records that read
 * them.
 */
package org.jallerex.richDoc.io.export.swf;

import java.io.IOException;
import java.util.ArrayList;

import org.jallerex.utils.geom.geom2d.Bezier;
import org.jallerex.utils.geom.geom2d.CanonicalConnector;
import org.jallerex.utils.geom.geom2d.IConnectorShape;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Quad;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.lang.NotImplementedException;
import org.jallerex.utils.math.MathUtils;

public class ShapeWithStyle {
	public static class EndShapeRecord {
		public void write(BitFieldWriter writer) throws IOException {
			// Six zero bits, the edge flag plus five state flags, end the record list.
			writer.writeBit(false); // type flag
			writer.writeUnsigned(0, 5); // flags
		}
	}

	/**
	 * Null fields are omitted. Each set field turns on its flag and adds its value, and the values
	 * follow the order moveTo, fill 0, fill 1, line, which differs from the flag order.
	 */
	public class StyleChangeRecord {
		private IntPoint moveTo;
		private Integer lineStyle;
		private Integer fillStyle0;
		private Integer fillStyle1;

		public StyleChangeRecord setMoveTo(IntPoint moveTo) {
			this.moveTo=moveTo;
			return this;
		}

		public StyleChangeRecord setLineStyle(int lineStyle) {
			this.lineStyle=lineStyle;
			return this;
		}

		public StyleChangeRecord setFillStyle0(int fillStyle0) {
			this.fillStyle0=fillStyle0;
			return this;
		}

		public StyleChangeRecord setFillStyle1(int fillStyle1) {
			this.fillStyle1=fillStyle1;
			return this;
		}

		public void write(BitFieldWriter writer) throws IOException {
			writer.writeBit(false); // type flag
			writer.writeBit(false); // new styles flag
			writer.writeBit(lineStyle!=null);
			writer.writeBit(fillStyle1!=null);
			writer.writeBit(fillStyle0!=null);
			writer.writeBit(moveTo!=null);

			if(moveTo!=null) {
				int[] nums=new int[]{moveTo.getX(),moveTo.getY()};
				int bits=Math.max(2, TypedAdapter.getSignedWidth(nums));
				writer.writeUnsigned(bits,5);
				for (int num:nums) {
					writer.writeSigned(num,bits);
				}
			}
			
			if(fillStyle0!=null){
				// Uses numFillBits and numLineBits, which the outer write sets before any record
				// is written.
				writer.writeUnsigned(fillStyle0,numFillBits);
			}
			if(fillStyle1!=null){
				writer.writeUnsigned(fillStyle1,numFillBits);
			}
			if(lineStyle!=null){
				writer.writeUnsigned(lineStyle,numLineBits);
			}
		}
	}

	/**
	 * A purely vertical or horizontal edge stores only its single nonzero delta. A zero-length
	 * edge takes the vertical branch with a delta of 0.
	 */
	public class StraightEdgeRecord {
		public void write(BitFieldWriter writer, IntPoint from, IntPoint to) throws IOException {
			writer.writeBit(true);
			writer.writeBit(true);

			boolean vert=from.getX() == to.getX();
			boolean horiz=from.getY() == to.getY();

			int[] nums;
			if(!(vert||horiz)){
				nums=new int[]{to.getX()-from.getX(),to.getY()-from.getY()};
			}else{
				if(vert){
					nums=new int[]{to.getY()-from.getY()};
				}else{
					nums=new int[]{to.getX()-from.getX()};
				}
			}

			int bits=Math.max(2, TypedAdapter.getSignedWidth(nums));
			// NumBits is stored minus 2 in four bits; for example, a width of 8 is written as 6,
			// so the field covers widths 2 to 17.
			writer.writeUnsigned(bits-2,4);

			if(!(vert||horiz)){
				writer.writeBit(true);
			}else{
				writer.writeBit(false);
				writer.writeBit(vert); // vertical or horizontal
			}

			for (int num:nums) {
				writer.writeSigned(num,bits);
			}
		}
	}

	public class CurvedEdgeRecord {

		/**
		 * Splits the Bezier with toQuad(0.1). Each quad is written as a control delta from the pen
		 * and then an anchor delta from the control. The pen then moves to the anchor so the next
		 * quad chains from it.
		 */
		public void write(BitFieldWriter writer, IntPoint from, Bezier bezier) throws IOException {
			Quad[] quads=bezier.toQuad(0.1);
			for (Quad q:quads) {
				IntPoint p1=toTwips(q.getC());
				IntPoint p2=toTwips(q.getP2());

				writer.writeBit(true);
				writer.writeBit(false);

				int[] nums=new int[]{p1.getX()-from.getX(),p1.getY()-from.getY(),p2.getX()-p1.getX(),p2.getY()-p1.getY()};
				int bits=Math.max(2, TypedAdapter.getSignedWidth(nums));
				writer.writeUnsigned(bits-2,4);
				for (int num:nums) {
					writer.writeSigned(num,bits);
				}

				from=p2;
			}
		}
	}

	/**
	 * These stay empty when a constructor supplies no fill or line style.
	 */
	private FillStyleArray fillStyles=new FillStyleArray();

	private LineStyleArray lineStyles=new LineStyleArray();

	private IShape2D[] shapes;
	/**
	 * Each entry indexes fillStyles or lineStyles per shape, with -1 meaning none; it is written
	 * plus one, so -1 becomes 0.
	 */
	private int[] fillStyleIndices;

	private int[] lineStyleIndices;
	private int numFillBits;

	

	private int numLineBits;

	public ShapeWithStyle(IShape2D shape, LineStyle lineStyle) {
		this.lineStyles=new LineStyleArray(lineStyle);
		shapes=new IShape2D[]{shape};
		this.fillStyleIndices=new int[]{-1};
		this.lineStyleIndices=new int[]{0};
	}

	public ShapeWithStyle(IShape2D shape, LineStyle lineStyle,FillStyle fillStyle) {
		this.lineStyles=new LineStyleArray(lineStyle);
		this.fillStyles=new FillStyleArray(fillStyle);
		shapes=new IShape2D[]{shape};
		this.fillStyleIndices=new int[]{0};
		this.lineStyleIndices=new int[]{0};
	}

	public ShapeWithStyle(IShape2D shape, FillStyle fillStyle) {
		this.fillStyles=new FillStyleArray(fillStyle);
		shapes=new IShape2D[]{shape};
		this.lineStyleIndices=new int[]{-1};
		this.fillStyleIndices=new int[]{0};
	}

	/**
	 * Each record's style lands in either the line list or the fill list. For example, records
	 * [line A, fill B, line C] give line indices [0, -1, 1] and fill indices [-1, 0, -1].
	 */
	public ShapeWithStyle(ShapeRecord...records) {
		shapes=new IShape2D[records.length];
		lineStyleIndices=new int[records.length];
		fillStyleIndices=new int[records.length];

		ArrayList<LineStyle> ls=new ArrayList<>();
		ArrayList<FillStyle> fs=new ArrayList<>();

		for(int i=0;i<records.length;i++) {
			shapes[i]=records[i].shape;
			if(records[i].style instanceof LineStyle){
				this.lineStyleIndices[i]=ls.size();
				ls.add((LineStyle)records[i].style);
			}else{
				this.lineStyleIndices[i]=-1;
			}
			if(records[i].style instanceof FillStyle){
				this.fillStyleIndices[i]=fs.size();
				fs.add((FillStyle)records[i].style);
			}else{
				this.fillStyleIndices[i]=-1;
			}
		}
		this.lineStyles=new LineStyleArray(ls.toArray(new LineStyle[ls.size()]));
		this.fillStyles=new FillStyleArray(fs.toArray(new FillStyle[fs.size()]));
	}

	public static class ShapeRecord {
		private SwfStyle style;
		private IShape2D shape;
		public ShapeRecord(IShape2D shape, SwfStyle style) {
			this.shape=shape;
			this.style=style;
		}

		public IShape2D getShape() {
			return shape;
		}

		public SwfStyle getStyle() {
			return style;
		}
	}

	/**
	 * Tracks the pen and the active styles across all shapes. current starts null, so the first
	 * segment always gets a move.
	 */
	private class ShapeWriter{
		private IntPoint current = null;

		/**
		 * Starting at -1 matches the "none" index, so an unfilled first shape emits no fill field.
		 */
		private int currentFillStyle=-1;

		private int currentLineStyle=-1;
		
		public void write(BitFieldWriter writer) throws IOException {
			for(int i=0;i<shapes.length;i++){
				final IShape2D sh=shapes[i];
				CanonicalConnector canonical = sh.toCannonicalView();
				for (IConnectorShape shape : canonical.getSegments()) {
					writeMoveToChangeStyle(writer,toTwips(shape.getPoint(0)),fillStyleIndices[i],lineStyleIndices[i]);
					if(shape instanceof Line){
						IntPoint end = toTwips(shape.getPoint(1));
						new StraightEdgeRecord().write(writer,current,end);
						current=end;
					}else if(shape instanceof Bezier){
						new CurvedEdgeRecord().write(writer,current,(Bezier)shape);
						// The pen is set to the segment's own end point rather than the last
						// quad's anchor.
						current=toTwips(shape.getPoint(1));
					}else{
						throw new NotImplementedException();
					}
				}
			}
		}

		private void writeMoveToChangeStyle(BitFieldWriter writer,IntPoint point, int fillStyleIndex, int lineStyleIndex) throws IOException {
			if(point.equals(current) && fillStyleIndex==currentFillStyle && lineStyleIndex==currentLineStyle){
				return;
			}
			StyleChangeRecord rec= new StyleChangeRecord();
			
			if (!point.equals(current)){
				rec.setMoveTo(point);
				current=point;
			}

			if(lineStyleIndex!=currentLineStyle){
				// The +1 converts to 1-based SWF style indices, where 0 clears the style.
				rec.setLineStyle(lineStyleIndex+1);
			}
			if(fillStyleIndex!=currentFillStyle){
				rec.setFillStyle0(fillStyleIndex+1);
			}
			currentLineStyle=lineStyleIndex;
			currentFillStyle=fillStyleIndex;
			rec.write(writer);
		}
	}

	public void write(BitFieldWriter writer, boolean shape3) throws IOException {
		// The style arrays must come before the bit counts and the records.
		fillStyles.write(writer,shape3);
		lineStyles.write(writer,shape3);
		
		// Widths come from the array sizes because the largest value written is size (the last
		// index plus one); with three fill styles, the values written range from 0 to 3.
		numFillBits=TypedAdapter.getUnsignedWidth(fillStyles.size());
		numLineBits=TypedAdapter.getUnsignedWidth(lineStyles.size());
		
		writer.writeUnsigned(numFillBits,4);
		writer.writeUnsigned(numLineBits,4);

		new ShapeWriter().write(writer);

		new EndShapeRecord().write(writer);
	}


	public IntPoint toTwips(Point p) {
		return new IntPoint(MathUtils.round(p.getX()*TypedAdapter.TWIP),MathUtils.round(p.getY()*TypedAdapter.TWIP));
	}

	public static boolean needsShape3(ShapeWithStyle[] shapes) {
		for (ShapeWithStyle s:shapes) {
			if (s.needsShape3()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Any line or fill style that requires DefineShape3 makes the whole shape need it.
	 */
	public boolean needsShape3() {
		if (lineStyles!=null) {
			for (LineStyle s:lineStyles) {
				if (s.needsShape3()) {
					return true;
				}
			}
		}
		
		if (fillStyles!=null) {
			for (FillStyle s:fillStyles) {
				if (s.needsShape3()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Unions the shape bounds, growing each stroked shape by half its line width on every side.
	 */
	public Rectangle getBounds() {
		Rectangle r=null;
		for(int i=0;i<shapes.length;i++){
			IShape2D shape=shapes[i];
			Rectangle rr=shape.getBoundingRect(false);
			if(lineStyleIndices[i]!=-1){
				float lineWidth=this.lineStyles.get(lineStyleIndices[i]).getWidth();
				if(rr!=null){
					rr=rr.inflate(lineWidth/2,lineWidth/2);
				}
			}
			r=Rectangle.union(r,rr);
		}
		return r;
	}
}
