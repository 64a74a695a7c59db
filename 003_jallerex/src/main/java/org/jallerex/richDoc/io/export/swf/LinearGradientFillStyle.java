/*
 * Writes a linear gradient fill for a GradientPaint: the type byte 0x10, a matrix that places the
 * gradient along the paint's two points, and a padded two-stop gradient from color1 at ratio 0 to
 * color2 at 255.
 */
package org.jallerex.richDoc.io.export.swf;

import java.awt.GradientPaint;
import java.awt.geom.AffineTransform;
import java.io.IOException;

import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;

public class LinearGradientFillStyle extends FillStyle {

	private GradientPaint paint;
	
	public LinearGradientFillStyle(GradientPaint paint){
		super();
		this.paint=paint;
	}
	
	@Override
	public void write(BitFieldWriter writer, boolean shape3) throws IOException{
		writer.writeUI8(0x10);
	
		AffineTransform transform=new AffineTransform();
		Line line=new Line(new Point(paint.getPoint1()),new Point(paint.getPoint2()));
		double scale=line.length()/ 32768*20;
		transform.translate(line.getP1().getX(), line.getP1().getY());
		transform.rotate(line.angle());
		transform.scale(scale, scale);
		// The shift is 819.2 before scaling by length*20/32768, which is half the line length. So
		// the gradient-space origin lands on the line's midpoint: for a length of 100 it sits 50
		// along the line from point1.
		transform.translate(16384*20.0/400, 0);
		
		new Matrix(transform).write(writer);
		
		Gradient g=new Gradient(Gradient.SpreadMode.Pad, Gradient.InterpolationMode.Normal
				,new Gradient.GradRecord(paint.getColor1(), 0)
				,new Gradient.GradRecord(paint.getColor2(), 255)
		);
		g.write(writer,shape3);
	}
}
