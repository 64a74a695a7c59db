/*
 * Base for single-string transformers that also maps arrays and iterables by delegating
 * element-wise to CollectionUtils.
 */
package org.jallerex.utils.text;

import org.jallerex.utils.lang.CollectionUtils;

public abstract class StringTransformer implements CollectionUtils.Transformer<String, String> {

	public String[] transform(String[] array) {
		return CollectionUtils.transformArray(array, this, String.class);
	}

	public Iterable<String> transform(Iterable<String> iterable) {
		return CollectionUtils.transform(iterable, this);
	}

}
