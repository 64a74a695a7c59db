/*
 * Marks tree nodes whose disabled flag can be read and set.
 */
package net.ralvazo.jdc.tree;

import org.jallerex.utils.lang.StateProvider;

public interface Disablable extends StateProvider
{
	public abstract boolean isDisabled();

	public abstract void setDisabled(boolean disabled);
}
