/*
 * Shows a rich view's printout as preview pages and keeps a change listener on whatever document
 * the view holds while the component is displayed. Page requests are accepted only inside the page
 * count, and addNotify and removeNotify attach and detach the listeners in matching pairs.
 */
package org.jallerex.richDoc.print;

import org.jallerex.richDoc.INewDocumentListener;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentChangeAdapter;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.utils.printing.PrintPreviewComponent;
import org.jallerex.utils.printing.PrintPreviewListener;

class RichViewPreviewComponent extends PrintPreviewComponent {

	private RichView richView;

    public RichViewPreviewComponent(RichView richView, int pageIndex) {
		super(pageIndex);
		this.richView = richView;
		// Page requests (arrow keys, wheel) are followed within the document's pages.
		addPrintPreviewListener(new PrintPreviewListener() {
			public void pageChanged(int pageIndex) {
				// Valid indexes run from 0 to getNumberOfPages() - 1, so with 3 pages a request
				// for 3 or -1 is ignored.
				if (pageIndex >= 0 && pageIndex < getNumberOfPages())
					setPageIndex(pageIndex);
			}
		});
	}

	private DocumentChangeAdapter documentChangeListener = new DocumentChangeAdapter() {
		@Override
		public void contentChanged(IContentElement element) {
		}
	};

	private INewDocumentListener newDocumentListener = new INewDocumentListener() {

		@Override
		public void documentLoaded(Document oldDocument, Document newDocument) {
			// Moves the change listener from the replaced document to the loaded one; either side
			// may be null, as on a first load.
			if (oldDocument != null) {
				oldDocument.removeChangeListener(documentChangeListener);
			}
			if (newDocument != null) {
				newDocument.addChangeListener(documentChangeListener);
			}
		}
	};

	@Override
    public void addNotify() {
		richView.addNewDocumentListener(newDocumentListener);
		Document doc = richView.getDocument();
		if (doc != null)
			doc.addChangeListener(documentChangeListener);
		super.addNotify();
    }

	@Override
    public void removeNotify() {
		richView.removeNewDocumentListener(newDocumentListener);
		Document doc = richView.getDocument();
		if (doc != null)
			doc.removeChangeListener(documentChangeListener);
		super.removeNotify();
    }
}
