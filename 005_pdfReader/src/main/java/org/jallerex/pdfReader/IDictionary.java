/*
 * Lets callers read an object's dictionary entries as a String-keyed map.
 */
package org.jallerex.pdfReader;

import java.util.Map;

public interface IDictionary {

	Map<String, Object> getDictionary();

}
