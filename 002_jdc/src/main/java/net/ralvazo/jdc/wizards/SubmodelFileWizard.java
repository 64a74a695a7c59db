/*
 * Offers the documentation options for a submodel file: a symbol section chosen through a browser
 * dialog, interface and external parameter specifications, data and origin. The symbol check and
 * its browse button share one form row, and the button is enabled only while the check is
 * selected.
 */
package net.ralvazo.jdc.wizards;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.ralvazo.jdc.RalvazoDatabase;
import net.ralvazo.jdc.JdcActions;
import net.ralvazo.jdc.SymbolBrowser;
import net.ralvazo.jdc.model.RalvazoFormalEntities;
import net.ralvazo.jdc.model.RalvazoFormalParameters;
import net.ralvazo.jdc.model.RalvazoSection;
import net.ralvazo.jdc.port.symbol.Symbol;
import net.ralvazo.jdc.port.symbol.SymbolBox;

import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.Section;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.LowButton;
import org.jallerex.utils.swing.MyDialog;

public class SubmodelFileWizard extends RalvazoFileWizard {
    /**
     * These fields are set in fillFormPanel, which the superclass constructor calls; they must
     * have no initializer, since one would run after super returns and overwrite them.
     */
    private LowButton browseForSymbol;
    private JCheckBox includeSymbol;
    /**
     * Null until a symbol is picked; while null the symbol check adds nothing.
     */
    protected Symbol symbol;

    public SubmodelFileWizard( File file ) {
	super( file );
    }

    @Override
    public String getMainTitle() {
	return "Submodel File";
    }

    @Override
    protected void fillFormPanel( JPanel panel, GBContext context ) {
	// Built without the two-column span, so the box takes one cell and the browse button the next.
	this.includeSymbol = addCheck( panel, "Include Symbol Section", context.fillBoth().weightx( 1 ).next(), true, new OptionProvider(){
	    @Override
	    public void addOption( Document document ) {
		if( symbol != null ){
		    Section sec = new RalvazoSection( "symbol", "Symbol" );
		    sec.addChild( JdcActions.createFloating( SymbolBox.createNew( symbol ), "Symbol" ) );
		    document.getRootSection().addChild( sec );
		}
	    }
	} );
	panel.add( browseForSymbol = new LowButton( new AbstractAction( "..." ){
		public void actionPerformed(ActionEvent e) {
		    SymbolBrowser browser = new SymbolBrowser();
		    browser.setVisible( true );
		    // Only return code OK takes the selection. Any other code keeps the previous symbol.
		    if( browser.getReturnCode() == MyDialog.OK ){
			symbol = browser.getSelectedSymbol();
			updatePreview();
		    }
		}
	    } ), context.next() );
	addCheck( panel, "Include Interface Specification", context, new OptionProvider(){
	    public void addOption( Document document ) {
		RalvazoFormalEntities sec = RalvazoFormalEntities.createRalvazoFormalEntitiesSection();
		document.getRootSection().addChild( sec );
	    }
	} );
	
	// Enabled only when the file declares formal parameters.
	addCheck( panel, "Include External Parameters Specification", context, !RalvazoDatabase.getInstance().getFileSystemInfo( file ).getFormalParameters().isEmpty(), new OptionProvider(){
	    public void addOption( Document document ) {
		RalvazoFormalParameters sec = RalvazoFormalParameters.createRalvazoFormalParametersSection();
		document.getRootSection().addChild( sec );
	    }
	} );

	addDataCheck( panel, context );

	addOriginCheck( panel, context );
    }

    @Override
    protected void updatePreview() {
	// The superclass constructor calls this override after fillFormPanel, so browseForSymbol and
	// includeSymbol are already set.
	super.updatePreview();
	browseForSymbol.setEnabled( includeSymbol.isSelected() );
    }

    @Override
    protected String getIconName() {
	return "mod32.png";
    }
}
