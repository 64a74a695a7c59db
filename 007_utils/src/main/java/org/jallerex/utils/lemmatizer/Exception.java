/*
 * Holds one irregular pair of a base form and its inflected form, which Lemmatizer indexes both
 * ways; equals and hashCode read both strings, so both must be non-null.
 */
package org.jallerex.utils.lemmatizer;

public class Exception {

	private String base;
	private String inflected;
	
	
	public Exception(String base, String inflected) {
		this.base = base;
		this.inflected = inflected;
	}
	
	
	public String getBase() {
		return base;
	}
	
	public String getInflected() {
		return inflected;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Exception)) return false;
		Exception peer = (Exception)obj;
		return base.equals(peer.base) && inflected.equals(peer.inflected);
	}
	
	
	@Override
	public int hashCode() {
		return base.hashCode() ^ inflected.hashCode();
	}
	
}
