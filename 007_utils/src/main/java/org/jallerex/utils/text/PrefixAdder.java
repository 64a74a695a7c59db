/*
 * Transforms a string by prepending a fixed prefix to it.
 */
package org.jallerex.utils.text;

public class PrefixAdder extends StringTransformer {

	private String prefix;

	public PrefixAdder(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public String transform(String value) {
		return prefix + value;
	}

}
