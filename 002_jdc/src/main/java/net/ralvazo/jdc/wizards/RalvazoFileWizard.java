/*
 * Builds a modal dialog that composes documentation for a model file, with a form of check boxes
 * beside a read-only, scaled preview. Subclasses fill the form through addCheck, which ties each
 * box to an OptionProvider; every click rebuilds the preview from a new titled document by running
 * the providers of the selected boxes in the order the boxes were added. createDocument picks the
 * subclass from the file kind, optionally shows the dialog, and returns the document the preview
 * holds afterwards.
 */
package net.ralvazo.jdc.wizards;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.LinkedHashMap;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import net.ralvazo.jdc.RalvazoDatabase;
import net.ralvazo.jdc.JdcEditor;
import net.ralvazo.jdc.model.RalvazoData;
import net.ralvazo.jdc.model.RalvazoSection;

import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.swing.Banner;
import org.jallerex.utils.swing.CompactTitlePanel;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySplitPane;

public abstract class RalvazoFileWizard extends MyDialog{
    private JdcEditor preview;
    private JPanel panel;
    protected File file;
    protected RalvazoDatabase.SystemInfo sysinfo;

    public RalvazoFileWizard( File file ) {
	this.file = file;
	// Must be set before createForm below, because subclasses read sysinfo while filling the form.
	this.sysinfo = RalvazoDatabase.getInstance().getFileSystemInfo( file );
	setTitle( getMainTitle() );
	setModal( true );
	getContentPane().setLayout( new BorderLayout() );
	getContentPane().add( new Banner( new Banner.BannerSpec( getMainTitle(), getSubTitle(), ResourceManager.getIcon( getIconName(), getClass() ) ) ), BorderLayout.PAGE_START );
	getContentPane().add( new MySplitPane( JSplitPane.HORIZONTAL_SPLIT, createForm(), new CompactTitlePanel( "Preview", new JScrollPane( preview = new JdcEditor() ) ) ), BorderLayout.CENTER );
	getContentPane().add( createCloseButtonPanel(), BorderLayout.PAGE_END );
	setLayoutInfo( getClass(), new MyDialog.LayoutInfo[]{
	    new MyDialog.LayoutInfo( panel, "form", new Dimension( 200, 400 ) ),
	    new MyDialog.LayoutInfo( preview, "preview", new Dimension( 400, 400 ) )
	} );
	preview.setEditable( false );
	preview.setScale( 0.7f );
	// Builds the first preview; no box is selected yet, so it holds only the titled document.
	updatePreview();
	pack();
    }

    protected abstract String getIconName();

    private String getSubTitle() {
	// For example, Problem File gives Create Problem File Documentation.
	return MessageFormat.format( "Create {0} Documentation", getMainTitle() );
    }


    protected void updatePreview() {
	// Starts from a new document each time, so unselecting a box drops its part.
	Document doc = Document.createNew( sysinfo.getTitle() );
	for( JCheckBox box : options.keySet() )
	    if( box.isSelected() )
		options.get( box ).addOption( doc );
	try {
	    // The preview holds the reserialized document, and that is the version getDocument
	    // returns.
	    preview.setDocument( JdcEditor.reserialize( doc, file ) );
	} catch (IOException e) {
	    // On failure the preview shows the document as built, without reserialization.
	    e.printStackTrace();
	    preview.setDocument( doc );
	}
    }

    private Component createForm() {
	this.panel = new JPanel( new GridBagLayout() );
	// Two columns; each constraint handed out is also printed to standard output as grid position
	// and span, such as [0,1] (2x1).
	GBContext context = new GBContext( 2 ){
	    @Override
	    public GridBagConstraints next() {
		GridBagConstraints r = super.next();
		print( r );
		return r;
	    }
	    private void print( GridBagConstraints r ){
		System.out.println( "[" + r.gridx + "," + r.gridy + "] (" + r.gridwidth + "x" + r.gridheight + ")" );
	    }
	};
	fillFormPanel( this.panel, context );
	// The glue takes all spare height, so the check boxes stay packed at the top.
	panel.add( Box.createVerticalGlue(), context.weighty( 1 ).next() );
	return panel;
    }


    protected abstract void fillFormPanel( JPanel panel2, GBContext context);

    private Document getDocument() {
	Document doc = preview.getDocument();
	return doc;
    }
    
    ActionListener update = new ActionListener(){
	    public void actionPerformed(ActionEvent e) {
		updatePreview();
	    }
	};
    /**
     * Insertion-ordered, so providers run in the order their boxes were added, which fixes the
     * order of sections in the document.
     */
    private LinkedHashMap<JCheckBox, OptionProvider> options = new LinkedHashMap<JCheckBox, OptionProvider>();
    protected void addCheck(JPanel panel, String title, GBContext context, OptionProvider provider) {
	addCheck( panel, title, context, true, provider ); 
    }

    protected void addCheck(JPanel panel, String title, GBContext context, boolean enabled, OptionProvider provider ) {
	// Spans both columns and fills the row.
	addCheck(panel, title, context.fillBoth().weightx( 1 ).gridWidth( 2 ).next(), enabled, provider );
    }

    /**
     * A disabled box stays in the map but cannot be selected by the user, so its provider does not
     * run; the box is returned so a subclass can keep it.
     */
    protected JCheckBox addCheck( JPanel panel2, String title, GridBagConstraints c, boolean enabled, OptionProvider provider ) {
	JCheckBox box = new JCheckBox( title );
	options.put( box, provider );
	box.addActionListener( update );
	box.setEnabled( enabled );
	panel2.add( box, c );
	return box;
    }

    public static Document createDocument( File file, boolean noInteraction ) {
	// setVisible blocks until the modal dialog closes; with noInteraction no box is selected, so
	// the document holds only the title. The dialog's return code is not consulted.
	RalvazoFileWizard wizard = RalvazoDatabase.isProblemFile( file ) ? new ProblemFileWizard( file ) : new SubmodelFileWizard( file );
	if( !noInteraction )
	    wizard.setVisible( true );
	Document doc = wizard.getDocument();
	wizard.dispose();
	return doc;
    }

    public abstract String getMainTitle();


    protected interface OptionProvider { 
	void addOption( Document document );	
    }
    
    protected void addOriginCheck( JPanel panel, GBContext context ) {
	addCheck( panel, "Include Origin", context, new OptionProvider(){
	    public void addOption( Document document ) {
		RalvazoSection sec = new RalvazoSection( "orig", "Origin" );
		sec.addChild( Paragraph.createNormalParagraph( "Your Name" ) );
		document.getRootSection().addChild( sec );
	    }
	} );
    }
    
    protected void addDataCheck( JPanel panel, GBContext context ) {
	addCheck( panel, "Include Data", context, new OptionProvider(){
	    public void addOption( Document document ) {
		document.getRootSection().addChild( RalvazoData.createDataSection() );
	    }
	} );
    }

}
