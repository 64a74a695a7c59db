package org.jallerex.richDoc.view;

/**
 * Represents the result of a Caret search. Once the search is completed the
 * caret that has minimal distance to the point that was searched for is stored
 * in the instance.
 */
public class CaretResult implements Comparable {
	/**
	 * Not read anywhere in this class.
	 */
	public static final int MAX_DISTANCE = 50;
	private Caret caret;
	private double distance;

	/**
	 * Creates a new caret search result.
	 * 
	 * @param caret
	 *            The Caret that is closest to the searched for position.
	 * @param distance
	 *            The distance to the position searched for.
	 */
	public CaretResult(Caret caret, double distance) {
		this.caret = caret;
		this.distance = distance;
	}

	/**
	 * Returns the caret.
	 * 
	 * @return The caret stored in this result
	 */
	public Caret getCaret() {
		return caret;
	}

	/**
	 * Returns the distance from the searched for position.
	 * 
	 * @return The distance.
	 */
	public double getDistance() {
		return distance;
	}

	/**
	 * Compares this instance to another object. Only CaretResult instances can
	 * be compared. CaretResult instances are compared based on their distance.
	 * 
	 * @param o
	 *            The other CaretResult to compare this instance to.
	 * @return A value less than zero if this instance has a smaller distance
	 *         than the other instance, a value greater than zero if this
	 *         instance has a higher distance than the other instance and zero
	 *         if they are equal.
	 */
	public int compareTo(Object o) {
		// The raw Comparable type makes the check at runtime. Any non-CaretResult argument,
		// including null, throws IllegalArgumentException.
		if (!(o instanceof CaretResult)) throw new IllegalArgumentException();
		CaretResult cr = (CaretResult)o;
		// If either distance is NaN, both comparisons are false and the results count as equal.
		if (this.distance < cr.distance) return -1;
		if (this.distance > cr.distance) return 1;
		return 0;
	}
}
