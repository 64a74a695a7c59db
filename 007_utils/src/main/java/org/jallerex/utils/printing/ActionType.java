/*
 * Drawing and state operations that the file graphics can write; each maps to a short code from
 * ActionTypeCodes.
 */
package org.jallerex.utils.printing;

public enum ActionType {
	version, drawStringInt, drawStringFloat, fillShape, drawShape, setStroke, transform, restoreTransform,
	clip, saveClip, restoreClip, setColor, setFont, setFontVariant, setFontTransformed, drawTransformedImage, drawImage,
	saveShape, useShape , shapeScale
	
	, setGradientPaint, setColorPaint, resetPaint, endOfFile, format ;
	
	public String getCode() {
		return ActionTypeCodes.getCodeForAction(this);
	}

}
