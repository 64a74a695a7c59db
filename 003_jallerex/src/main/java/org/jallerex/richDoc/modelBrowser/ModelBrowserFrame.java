/*
 * A resizable "Document Navigator" frame that hosts one ModelBrowserPanel and passes document,
 * selection and listener calls through to it.
 */
package org.jallerex.richDoc.modelBrowser;

import org.jallerex.richDoc.LightFrame;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.IContentElement;

public class ModelBrowserFrame extends LightFrame
{
	private ModelBrowserPanel panel;

	public ModelBrowserFrame()
	{
		super("Document Navigator");
		setResizeable(true);

		add(panel = new ModelBrowserPanel());
		// The panel is already added here, so the frame is sized to the panel's preferred size.
		setSize(getPreferredSize());
		doLayout();
		validate();
	}

	public void setDocument(Document document)
	{
		panel.setDocument(document);
	}

	public void selectNode(IContentElement model)
	{
		panel.selectNode(model);
	}

	public void addModelSelectionListener(ModelBrowserSelectionListener l)
	{
		panel.addModelSelectionListener(l);
	}

	public void removeModelSelectionListener(ModelBrowserSelectionListener l)
	{
		panel.removeModelSelectionListener(l);
	}
}
