package org.jallerex.utils.lang;

/**
 * Reports whether the implementing object is currently disabled.
 */
public interface StateProvider {
	boolean isDisabled();
}
