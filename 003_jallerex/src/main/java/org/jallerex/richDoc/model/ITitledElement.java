package org.jallerex.richDoc.model;

/**
 * A numbered element with a title paragraph, such as a section or a floating.
 */
public interface ITitledElement extends INumberedElement {
	String getTitle();

	String getDecoratedTitle();

	String getTitlePrefix();
}
