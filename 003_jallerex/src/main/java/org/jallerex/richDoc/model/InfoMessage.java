/*
 * An inline marker carrying a severity and a message. Both are saved as XML attributes and
 * restored from them into the parent Paragraph. In HTML it becomes an anchor showing "!!" with the
 * message as its title, and plain-text copying also yields "!!". Its view is an InfoMessageView.
 */
package org.jallerex.richDoc.model;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.InfoMessageView;
import org.jallerex.utils.gui.error.Severity;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.xml.sax.Attributes;

public class InfoMessage extends ContentElement implements IInlineElement {
  private String message;
  private Severity severity;
  public InfoMessage(Severity severity, String message) {
	super("info");
	this.severity = severity;
	this.message = message;
  }

  protected void writeStartElementAttributes(WriteXmlContext context) {
	super.writeStartElementAttributes(context);
	context.getWriter().writeAttributeString("severity", severity.toString());
	context.getWriter().writeAttributeString("message", message);
  }
  
  public void writeHtml(WriteHtmlContext context) {
	context.getWriter().writeStartElement("a", new String[] {"title", message});
	context.getWriter().writeString("!!");
	context.getWriter().writeEndElement("a");
  }
  
  public boolean isBreakable() {
	return false;
  }

  public static class XmlHandler extends ElementHandlerAdapter {
	/**
	 * The parent is cast to Paragraph, so this element is only accepted directly inside a
	 * paragraph. A missing severity attribute reaches Severity.fromString as null.
	 */
	public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes) {
	  ((Paragraph) parent).addChild(new InfoMessage(Severity.fromString(attributes.getValue("severity")),
													attributes.getValue("message")));
	}
  }

  public String getMessage() {
	return message;
  }

  public Severity getSeverity() {
	return severity;
  }

  public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
	return new InfoMessageView(this, parent, styles);
  }

  public InfoMessage clone(CloneContext context) {
	return (InfoMessage) super.clone(context);
  }

  public void copySelectionAsText(StringBuilder buffer, int contextSize) {
	buffer.append("!!");
  }
}
