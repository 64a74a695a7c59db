/*
 * Labels paragraphs with Roman numerals in upper or lower case.
 */
package org.jallerex.richDoc.view.bullets;

import org.jallerex.utils.lang.RomanEncoder;

public class RomanBullet extends NumberingBullet {
private RomanEncoder encoder;
public RomanBullet(boolean uppercase) {
	encoder = new RomanEncoder(uppercase);
}

public String getBulletText(int i) {
	// Adds one to the zero-based index, so the first paragraph is encoded as 1.
	return encoder.encode(i + 1)+ ".";
}

}
