/*
 * Builds a JToolBar from an XML description. A SAX handler turns each button element into a
 * JButton whose action comes from the ActionsBundle, using the element's action attribute and the
 * builder's component. Parsing consumes the stream given to the constructor. Any failure,
 * including an unknown action name, is wrapped in the nested Exception.
 */
package org.jallerex.utils.actions;

import java.awt.Component;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ToolbarBuilder {

	private Component component;
	private InputStream stream;
	private ActionsBundle actionsBundle;

	public ToolbarBuilder(InputStream stream, ActionsBundle actionsBundle, Component component) {
		this.stream = stream;
		this.actionsBundle = actionsBundle;
		this.component = component;
	}
	
	/**
	 * This unchecked exception shadows java.lang.Exception inside this class, which is why the
	 * catch below names java.lang.Exception in full.
	 */
	public class Exception extends RuntimeException {
		public Exception(String message, java.lang.Exception e) {
			super(message, e);
		}

		public Exception(String message) {
			super(message);
		}
	}


	public JToolBar buildToolbar() {
		try {
			
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			final JToolBar toolbar = new JToolBar();

			parser.parse(stream, new DefaultHandler(){

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					if(qName.equals("button")) {
						String actionName = attributes.getValue("action");
						SwingAction swingAction = actionsBundle.getSwingActionByName(actionName, component);
						JButton button = new JButton(swingAction);
						// The action sets its title as the button text, so clearing it leaves only
						// the icon.
						button.setText("");
						toolbar.add(button);
					}
				}

			});
			
			return toolbar;
		} catch(java.lang.Exception e) {
			throw new Exception("MenuBuilder.buildMainMenu failed", e);
		}
	}
	
}
