/*
 * Maps a zero-based paragraph index to a one-based decimal label, so index 0 gives "1." and 9
 * gives "10.".
 */
package org.jallerex.richDoc.view.bullets;

public class ArabicBullet extends NumberingBullet {
	public String getBulletText(int i) {
		return String.valueOf(i + 1) + ".";
	}
}
