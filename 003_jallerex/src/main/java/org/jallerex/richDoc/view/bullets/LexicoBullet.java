/*
 * Labels paragraphs with letters that wrap around the from..to range. With 'a' to 'z', index 0
 * gives "a." and 27 gives "b.".
 */
package org.jallerex.richDoc.view.bullets;

public class LexicoBullet extends NumberingBullet {
private char from;
private char to;
public LexicoBullet(char from,char to) {
	this.from = from;
	this.to = to;
}
public String getBulletText(int i) {
	return String.valueOf((char)(from + i % (to - from + 1))) + ".";
}
}
