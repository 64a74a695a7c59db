package org.jallerex.richDoc.model;

import java.io.IOException;
import java.util.HashSet;

import javax.swing.Icon;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.lang.Serializer;

/**
 * An element of the content tree of a {@link Document}. Its content parent is the compound that
 * holds it; its style parent defaults to the content parent. See {@link ContentElement}.
 */
public interface IContentElement extends IStyleElement, IHyperlinkTarget, Scriptable {
	ICompoundContentElement getContentParent();

	void setContentParent(ICompoundContentElement parent);

	IViewElement createView(ICompoundViewElement parent, IStyles styles);

	void writeXml(WriteXmlContext context);

	void writeHtml(WriteHtmlContext context) throws IOException;

	void copySelectionAsText(StringBuilder buffer, int width);

	String getDisplayName();

	Icon getIcon();

	boolean join(IContentElement next);

	boolean canContainCaret();

	boolean isWhite();

	void cleanUp();

	void register(Serializer serializer);

	void updateNumbers(StructuredCounter counter, HashSet<INumberedElement> changedStructures);

	void numberingChanged(HashSet<INumberedElement> changedStructures);

	int getIndentLevel();

	ElementPointer createPointer();

	IContentElement resolve(IContentElement ancestor);

	boolean handleTreeViewProperties(RichView view);

	boolean isModelBrowserObject();

	IContentElement clone(CloneContext context);
}
