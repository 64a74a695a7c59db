/*
 * Immutable description of an arrow end: its style, size and head angle. The two-argument
 * constructor uses a head angle of 30, and NONE has style none with size and angle 0.
 */
package org.jallerex.utils.swing;

import org.jallerex.utils.awt.ArrowStyle;

public class ArrowSpec{
	private ArrowStyle style;
	private float size;
	private float headAngle;
	public static final ArrowSpec NONE=new ArrowSpec();

	public ArrowSpec(ArrowStyle style,float size,float angle){
		headAngle=angle;
		this.size=size;
		this.style=style;
	}

	public ArrowSpec(ArrowStyle style,float size){
		this(style,size,30);
	}

	public ArrowSpec(){
		this(ArrowStyle.none,0,0);
	}

	public float getHeadAngle() {
		return headAngle;
	}

	public float getSize() {
		return size;
	}

	public ArrowStyle getStyle() {
		return style;
	}	
}
