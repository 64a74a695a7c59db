package org.jallerex.richDoc.model;

/**
 * Supplies the JavaScript run when the mouse enters or leaves a link area.
 */
public interface IJavascriptEventProvider {
	String onMouseOver();

	String onMouseOut();
}
