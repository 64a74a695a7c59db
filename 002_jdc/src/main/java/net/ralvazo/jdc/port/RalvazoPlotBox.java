/*
 * Extends the library plot box so that its plots are loaded lazily from a file found by changing
 * the edited document's extension to "o". The nested XmlHandler makes the XML reader build this
 * subclass, and createView pairs it with RalvazoPlotBoxView. writeXml drops the element when
 * section compat mode is on. Once loaded, the plots stay cached in the inherited plots field, and
 * later calls return them.
 */
package net.ralvazo.jdc.port;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import net.ralvazo.jdc.JdcEditor;
import net.ralvazo.jdc.model.RalvazoSection;

import org.jallerex.plot.PlotBox;
import org.jallerex.plot.PlotLoader;
import org.jallerex.plot.Plots;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.lang.PathUtils;
import org.xml.sax.Attributes;

public class RalvazoPlotBox extends PlotBox {
	public static class XmlHandler extends PlotBox.XmlHandler {
		public XmlHandler( DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes ) {
			super(context, parent, tagName, attributes);
		}
		/**
		 * Called by the inherited handler to build the element; the locale argument is not passed
		 * on.
		 */
		protected ContentElement createElement( String tagName, String clazz, String id, String userId, Locale locale ) {
			return new RalvazoPlotBox( tagName, clazz, id, userId );
		}
	}
	public RalvazoPlotBox( String tagName, String clazz, String id, String userId ) {
		super( tagName, clazz, id, userId );
	}

	public RalvazoPlotBox() { }
	
	public Plots updatePlots(File docPath) {
		// Loading happens only while plots is null, so a docPath passed after the first load is
		// ignored.
		if( plots == null ) {
			if(docPath==null){
				// With no explicit path, this falls back to the file stored in the document's user
				// data under the editor's key.
				docPath = getRalvazoDocumentPath();								
			}
			try {
				File plotPath = PathUtils.changeExtension(docPath, "o");
				plots = new PlotLoader().load(plotPath);
				renderingSpec.fix(plots);
			} catch( IOException ex ) {
				plots = new Plots();
			}
			// Listeners are notified only when a load was attempted, including a failed one.
			fireChange();
		}
		return plots;
	}

	public File getRalvazoDocumentPath() {
		return (File)getDocument().getUserData().get(JdcEditor.class.getName() + ".file");
	}

	/**
	 * Load the plots if necessary and return them
	 */
	public Plots updatePlots() {
		return updatePlots(null);
	}
	
	public IViewElement createView( ICompoundViewElement parent, IStyles styles ) {
		return new RalvazoPlotBoxView( this, parent, styles );
	}
	@Override
	public void writeXml( WriteXmlContext context ) {
		// In compat mode this element writes nothing at all.
		if( !RalvazoSection.richDocCompatMode( context ) )
			super.writeXml( context );
	}
}
