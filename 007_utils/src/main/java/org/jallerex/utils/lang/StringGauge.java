/*
 * Keeps the previous string so valueDiffAsString can report a change as "old-new": "a" then "b"
 * gives "a-b".
 */
package org.jallerex.utils.lang;

public class StringGauge {
	
	private String lastValue;
	private String value;

	public void setValue(String value) {
		this.value = value;
	}
	
	public String valueDiffAsString() {
		if (lastValue == null || lastValue.equals(value)) {
			lastValue = value;
			return value;
		}
		String r = lastValue + "-" + value;
		lastValue = value;
		return r;
	}

}
