package org.jallerex.utils.lang;

/**
 * Interface for a lightweight property manager.
 * 
 * 
 */
public interface PropertyProvider {
	/**
	 * pre: either property is null or (property instanceof String)
	 * 
	 * @param property
	 * @return returns whether the set of properties contains property.
	 */
	public abstract boolean hasProperty(String property);

	/**
	 * pre: either property is null or (property instanceof String)
	 * 
	 * @param property
	 * @return if the properties contains the given property, returns its value, null otherwise.
	 */
	public abstract Object getProperty(String property);
}
