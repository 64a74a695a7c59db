/*
 * Encodes a Java2D affine transform as an SWF MATRIX bit record. The record holds an optional
 * scale pair, then an optional rotate/skew pair, then the translation in twips, which is always
 * present, and each group starts with a 5-bit bit count.
 */
package org.jallerex.richDoc.io.export.swf;

import java.awt.geom.AffineTransform;
import java.io.IOException;

import org.jallerex.utils.math.MathUtils;

public class Matrix {
	public Matrix(AffineTransform matrix) {
		this.matrix=matrix;
	}

	private AffineTransform matrix;

	public void write(BitFieldWriter writer) throws IOException {
		BitFieldWriter bf=new BitFieldWriter();
		double[] flat=new double[6];
		matrix.getMatrix(flat);


		// Exact comparison against the identity values, so a scale of (2, 1) still writes both
		// factors.
		boolean hasScale=flat[0]!=1 || flat[3]!=1;
		boolean hasSkew=flat[1]!=0 || flat[2]!=0;

		bf.writeBit(hasScale);
		if(hasScale){
			double[] nums=new double[]{flat[0],flat[3]};
			int width=TypedAdapter.getFloatingWidth(nums);
			// The 16 added to the count covers the fractional bits of the 16.16 fixed-point
			// values.
			bf.writeUnsigned(width+16,5);
			for (double n:nums) {
				bf.writeFixed(n,width);	
			}
		}

		bf.writeBit(hasSkew);
		if(hasSkew){
			double[] nums=new double[]{flat[1],flat[2]};
			int width=TypedAdapter.getFloatingWidth(nums);
			bf.writeUnsigned(width+16,5);
			for (double n:nums) {
				bf.writeFixed(n,width);	
			}
		}

		// Translation is scaled to twips and rounded, so the offsets are stored as signed
		// integers.
		int[] nums=new int[]{MathUtils.round(TypedAdapter.TWIP*flat[4]),MathUtils.round(TypedAdapter.TWIP*flat[5])};
		int width=TypedAdapter.getSignedWidth(nums);
		bf.writeUnsigned(width,5);
		for (int n:nums) {
			bf.writeSigned(n,width);	
		}
		writer.append(bf);
	}
}
