/*
 * Offers the documentation options for a problem file: diagram, system parameters, sites of
 * interaction, data, plot and origin, each a check box whose provider adds one part to the preview
 * document. Options whose source is absent are shown disabled.
 */
package net.ralvazo.jdc.wizards;

import java.io.File;

import javax.swing.JPanel;

import net.ralvazo.jdc.JdcActions;
import net.ralvazo.jdc.model.RalvazoSystemParameters;
import net.ralvazo.jdc.model.SitesOfInteraction;
import net.ralvazo.jdc.port.RalvazoPlotBox;
import net.ralvazo.jdc.port.diagram.DiagramBox;

import org.jallerex.plot.PlotBox;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.Floating;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.swing.GBContext;

public class ProblemFileWizard extends RalvazoFileWizard {


    public ProblemFileWizard( File file ) {
	super( file );
    }


    @Override
    public String getMainTitle() {
	return "Problem File";
    }


    @Override
    protected void fillFormPanel( JPanel panel, GBContext context ) {
	// Enabled only when a file with the same name and the extension dia exists; the diagram floats
	// into whatever section is the last leaf when this provider runs.
	addCheck( panel, "Include Diagram", context, PathUtils.changeExtension( file, "dia" ).isFile(), new OptionProvider(){
	    public void addOption( Document document ) {
		DiagramBox box = new DiagramBox();
		Floating fl = JdcActions.createFloating( box, "Diagram" );
		document.getRootSection().getLastLeafSection().addChild( fl );
	    }
	} );
	
	// Enabled only when the system info lists at least one system parameter.
	addCheck( panel, "Include System Parameters", context, sysinfo.getSystemParameters().size() > 0, new OptionProvider(){
	    public void addOption( Document document ) {
		RalvazoSystemParameters sec = RalvazoSystemParameters.createSystemParametersSection();
		document.getRootSection().addChild( sec );
	    }
	} );
	
	addCheck( panel, "Include Sites of Interaction", context, new OptionProvider(){
	    public void addOption( Document document ) {
		document.getRootSection().addChild( SitesOfInteraction.createSitesSection() );
	    }
	} );
	
	addDataCheck( panel, context );
	
	// Enabled only when the matching o file exists. Providers run in registration order, so the
	// plot lands in the last leaf section after the sections added above it.
	addCheck( panel, "Include Plot", context, PathUtils.changeExtension( file, "o" ).isFile(), new OptionProvider(){
	    public void addOption( Document document ) {
		PlotBox box = new RalvazoPlotBox();
		Floating fl = JdcActions.createFloating( box, "Plot" );
		document.getRootSection().getLastLeafSection().addChild( fl );
	    }
	} );
	
	addOriginCheck( panel, context );
    }


    @Override
    protected String getIconName() {
	return "prb32.png";
    }

}
