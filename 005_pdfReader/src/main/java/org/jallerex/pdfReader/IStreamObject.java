/*
 * A dictionary that also carries stream bytes, available raw or decoded.
 */
package org.jallerex.pdfReader;

import java.io.IOException;

public interface IStreamObject extends IDictionary {

	byte[] getDataDecoded() throws IOException;

	byte[] getData();

}
