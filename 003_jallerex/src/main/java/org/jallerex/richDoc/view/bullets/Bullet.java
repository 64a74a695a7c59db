/*
 * Adds width measurement across a range of paragraph indices to bullet styles, so numbered labels
 * of different lengths can share one column width.
 */
package org.jallerex.richDoc.view.bullets;

import java.awt.Font;

import org.jallerex.richDoc.view.DrawContext;

public abstract class Bullet implements IBullet {
/**
 * Scans from through to inclusive and keeps the largest getSize width; returns 0 when from > to.
 */
public static double getWidestWidth(IBullet bullet, Font font,
		DrawContext context, int from, int to) {
	double res = 0;
	for (int i = from; i <= to; i++) {
		res = Math.max(bullet.getSize(font, context, i).getWidth(), res);
	}
	return res;
}
	public double getWidestWidth(Font font, DrawContext context, int from, int to) {
		return getWidestWidth(this, font, context, from, to);
	}
}
