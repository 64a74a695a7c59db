/*
 * Lists the problem root and each model root as Mercurial working copies and lets the user
 * initialize one, clone a remote repository into one, view its status and peers, and publish the
 * initialized ones over HTTP. The table model hands out the Root itself as each cell value, and
 * the column renderers turn it into an icon, a state text or the share name. Sharing writes a
 * paths config from the roots and starts one external hg serve process, kept in a static field so
 * every instance sees it and it outlives the panel until stopped or until the JVM exits. Button
 * states are recomputed on every selection change and after each sharing action.
 */
package net.ralvazo.jdc.versioning;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.ralvazo.jdc.JdcManager;
import net.ralvazo.jdc.JdcManagerFrame;
import net.ralvazo.jdc.tree.RalvazoTree;

import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.metadata.Test;
import org.jallerex.utils.swing.CompactTitlePanel;
import org.jallerex.utils.swing.DoubleClickTrigger;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.ListTableModel;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.MyButton;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyLabel;
import org.jallerex.utils.swing.MyPanel;
import org.jallerex.utils.swing.MySplitPane;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.MyTable;
import org.jallerex.utils.swing.MyTextField;
import org.jallerex.utils.swing.SimpleTableCellRenderer;
import org.jallerex.utils.swing.SimpleTableCellRendererEditor;
import org.jallerex.utils.swing.TopPanel;
import org.jallerex.utils.xml.XmlWriter;

public class VersioningWizard extends MyPanel {


    private MyTable table;
    private ListTableModel<Root> model;
    private MyButton bShow;
    private MyButton bInitialize;
    /**
     * Holds the problem root first, as a non-submodel, then one submodel Root per model root in
     * the order JdcManager returns them; the table model is built over this list.
     */
    private ArrayList<Root> roots;
    private MyButton bStopSharing;
    private MyButton bShare;
    private MyButton bJoin;
    private JdcManagerFrame frame;
    /**
     * The hg serve process, or null before the first share; being static, every wizard sees and
     * stops the same process.
     */
    private static Process pHgServe;
    /**
     * Created and registered as a JVM shutdown hook on the first share only, so repeated shares
     * add no further hooks.
     */
    private static Thread shutdownHgServe;

    public VersioningWizard( JdcManagerFrame frame ) {
	this.frame = frame;
	
	setLayout( new BorderLayout( 4, 4 ) );
	this.roots = new ArrayList<Root>();
	roots.add( new Root( new File( JdcManager.getProblemRoot() ), false ) );
	for( String s : JdcManager.getModelRoots() )
	    roots.add( new Root( new File( s ), true ) );
	add( new JScrollPane( table = new MyTable() ) );
	// Column 2 (Share as) is the only editable column, and only for initialized roots; an edit is
	// stored straight into the Root's share name.
	table.setModel( model = new ListTableModel<Root>( roots, new String[]{ "File name", "Versioning", "Share as" } ){
	    @Override
	    public void setValueAt( Object aValue, int rowIndex, int columnIndex ) {
		getValueAt( rowIndex, 0 ).setShareName( (String)aValue );
	    }

	    @Override
	    public boolean isCellEditable( int rowIndex, int columnIndex ) {
		return super.isCellEditable( rowIndex, columnIndex ) && getValueAt( rowIndex, 0 ).isInitialized();
	    }
	}.setEditable( 2 ) );
	table.registerColumnWidthsCache( getClass() );
	// Submodel roots get the model folder icon; anything else, including a value that is not a
	// Root, gets the problem folder icon.
	table.getColumnModel().getColumn( 0 ).setCellRenderer( new SimpleTableCellRenderer(){
	    @Override
	    protected Icon getCellIcon( Object value ) {
		return value instanceof Root && ( (Root)value ).isSubmodel() ? ResourceManager.getIcon( "modFolder.png", RalvazoTree.class ) : ResourceManager.getIcon( "prbFolder.png", RalvazoTree.class );
	    }
	} );
	table.getColumnModel().getColumn( 1 ).setCellRenderer( new SimpleTableCellRenderer(){
	    @Override
	    protected String getCellText( Object value ) {
		Root root = (Root)value;
		return root.isInitialized() ? "initialized" : "not initialized";
	    }
	} );
	new SimpleTableCellRendererEditor(){
	    @Override
	    protected String getCellText( Object value ) {
		Root root = (Root)value;
		return root.getShareName();
	    }
	}.install( table, 2 );
	table.addMouseListener( new DoubleClickTrigger(){
	    @Override
	    protected void doubleClicked( MouseEvent e ) {
		if( canShow() ) status();
	    }
	} );
	table.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
	addButtons( bInitialize = new MyButton( new AbstractAction( "Initialize" ){
	    public void actionPerformed(ActionEvent e) {
		initialize();
	    }
	} ), bJoin = new MyButton( new AbstractAction( "Join" ){
	    public void actionPerformed(ActionEvent e) {
		join();
	    }
	} ), bShow = new MyButton( new AbstractAction( "Show" ){
	    public void actionPerformed(ActionEvent e) {
		status();
	    }
	} ), bShare = new MyButton( new AbstractAction( "Share" ){
	    public void actionPerformed(ActionEvent e) {
		share();
		updateSharingButtons();
	    }
	} ), bStopSharing = new MyButton( new AbstractAction( "Stop Sharing" ){
	    public void actionPerformed(ActionEvent e) {
		shutDownHgServe();
		updateSharingButtons();
	    }
	} ), new MyButton( new MyAbstractAction( "User Name" ){
	    public void actionPerformed(ActionEvent e) {
		userName();
	    }
	} ) );
	updateSharingButtons();
	table.getSelectionModel().addListSelectionListener( new ListSelectionListener(){
	    public void valueChanged( ListSelectionEvent e ) {
		updateButtonStates();
	    }
	} );
	updateButtonStates();
    }


    protected void userName() {
	HgUserName.getHgUserName( this, true );
    }


    private void updateSharingButtons() {
	// Exactly one of Share and Stop Sharing is enabled, depending on whether the served process is
	// alive.
	bShare.setEnabled( !hgServeRunning() );
	bStopSharing.setEnabled( hgServeRunning() );
    }

    private static boolean hgServeRunning() {
	// Null before the first share; after a stop or an early exit of hg the process object remains
	// but no longer counts as running.
	return pHgServe != null && Concurrents.isRunning( pHgServe );
    }

    /**
     * The port is remembered per class in OptionsCache, with 8000 as default, and the server
     * starts only on OK. Cancelling leaves any running server and the buttons unchanged.
     */
    protected void share() {
	JPanel panel = new JPanel( new GridBagLayout() );
	GBContext c = new GBContext( 2 ).setFillBoth().setInsets( 3 );
	panel.add( new MyLabel( "<html>Warning: sharing enables <u>anyone</u> to read your repositories, unless you limit access using network settings (firewall).</html>" ).setPrefSize( 300, 50 ), c.weight( 1, 1 ).next( 2, 1 ) );
	panel.add( new MyLabel( "Share at port: " ), c.next() );
	MyTextField fPort = new MyTextField( OptionsCache.get( getClass(), "port", "8000" ) );
	panel.add( fPort, c.weightx( 1 ).next() );
	if( !MyDialog.launchOkCancelDialog( this, "Share repositories", panel ) )
	    return;
	OptionsCache.put( getClass(), "port", fPort.getText() );
	startHgServer();
    }

    private void startHgServer() {
	if( shutdownHgServe == null ){
	    shutdownHgServe = new Thread( "Shutting down hg server" ){
		    @Override
		    public void run() {
			shutDownHgServe();
		    }
		};
	    Runtime.getRuntime().addShutdownHook( shutdownHgServe );
	}
	try{
	    File cfg = new File( IOUtils.getTempDir(), "jdc/hg/serve.cfg" );
	    IOUtils.mkdirs( cfg );
	    PrintWriter writer = null;
	    try{
		writer = new PrintWriter( new FileWriter( cfg ) );
		writer.println( "[paths]" );
		// Only initialized roots with a non-empty share name are published; a root shared as main
		// at /work/prob gives the line main = /work/prob under [paths].
		for( Root r : roots )
		    if( r.isInitialized() && r.getShareName().length() > 0 )
			writer.println( r.getShareName() + " = " + r.getFile() );
	    }finally{
		if( writer != null )
		    writer.close();
	    }
	    pHgServe = new ProcessBuilder( "hg", "serve", "-p", OptionsCache.get( getClass(), "port", "8000" ), "--webdir-conf", cfg.getAbsolutePath() ).start();
	    Concurrents.echoStreams( pHgServe, false );
	    // Checks the buttons again two seconds later on a pool thread, so a server that exited
	    // soon after starting lets Share be enabled again.
	    Executors.newCachedThreadPool().execute( new Runnable(){
		    public void run() {
			Concurrents.sleep( 2000 );
			updateSharingButtons();
		    }
		} );
	}catch( IOException e ){
	    // On failure the buttons stay as they were; the error is printed and shown to the user.
	    e.printStackTrace();
	    MySwingUtils.showError( this, "Failed to start sharing\r\n{0}", e.getMessage() );
	}
    }

    /**
     * Waits for the process to end after destroying it, so hgServeRunning is false by the time the
     * Stop Sharing action refreshes the buttons. The shutdown hook runs this too.
     */
    protected static void shutDownHgServe() {
	if( !hgServeRunning() )
	    return;
	pHgServe.destroy();
	Concurrents.await( pHgServe );
    }


    /**
     * Needs exactly one selected, initialized root; canInit asks for one uninitialized root, and
     * with no row selected both are false.
     */
    protected boolean canShow() {
	int[] rows = table.getSelectedRows();
	if( rows.length != 1 )
	    return false;
	return model.getValueAt( rows[0], 0 ).isInitialized();
    }

    protected boolean canInit() {
	int[] rows = table.getSelectedRows();
	if( rows.length != 1 )
	    return false;
	return !model.getValueAt( rows[0], 0 ).isInitialized();
    }

    /**
     * Shows the root's status text above its peer repositories panel; the dialog result is not
     * used.
     */
    protected void status() {
	int row = table.getSelectedRow();
	if( row == -1 )
	    return;
	Root r = model.getValueAt( row, 0 );
	String status = r.getStatus();
	StatusPanel statusPanel = new StatusPanel( frame, r, status );
	PeerRepositoriesPanel repsPanel = new PeerRepositoriesPanel( r, frame );
	MyDialog.launchOkCancelDialog( this, "Working copy status", new MySplitPane( JSplitPane.VERTICAL_SPLIT, 
										     new CompactTitlePanel( "Status of working copy " + r.getFile(), statusPanel ), 
										     new CompactTitlePanel( "Peer repositories", repsPanel ) ),
				       new MyDialog.LayoutInfo[]{ new MyDialog.LayoutInfo( statusPanel, "status", 200, 200 ),
								  new MyDialog.LayoutInfo( repsPanel, "repositories", 200, 200 ) } );
    }

    @Test
    public static void main( String[] args ) {
	new OptionsCache( ".options.xml" );
	MySwingUtils.initLookAndFeel();
	MyDialog.launchOkCancelDialog( null, "Version Control Wizard", new VersioningWizard( null ) );
    }

    /**
     * Refreshes the table after each root so the Versioning column and the editability of Share as
     * follow the new state.
     */
    protected void initialize() {
	int[] rows = this.table.getSelectedRows();
	for( int row : rows ){
	    Root r = model.getValueAt( row, 0 );
	    r.initialize( HgUserName.getHgUserName( this ), "initialized" );
	    model.fireTableChanged();
	}
    }

    protected void join() {
	int r = this.table.getSelectedRow();
	Root root = model.getValueAt( r, 0 );
	File dir = root.getFile();
	File[] f = dir.listFiles();
	// listFiles gives null when the directory does not exist, which counts as empty, so no
	// confirmation is asked then.
	if( !( f == null || f.length == 0 ) && !MySwingUtils.askYesNo( this, "The directory\r\n  {0}\r\nis not empty.\r\nJoining a repository will delete the current content of the directory.\r\nDo you want to continue?", dir ) )
	    return;
	String rep = MySwingUtils.askForString( this, "Enter address of the repository to join", "joinAddr", "http://host:8000/rep" );
	// Cancelling here leaves the directory untouched.
	if( rep == null )
	    return;
	if( dir.isDirectory() && !IOUtils.eraseDirectory( dir, true ) ){
	    MySwingUtils.showError( this, "Failed to erase directory\r\n{0}", dir );
	    return;
	}	
	try{
	    // hg clone runs from the parent directory and targets the directory by absolute path, so
	    // it creates the directory that was erased or was missing.
	    new Hg( dir.getParentFile() ).setLocalConsole( true ).run( "clone", "-v", rep, dir.getAbsolutePath() );
	    // Records the cloned address as the only entry of .hgPeers.xml inside the new working
	    // copy.
	    XmlWriter writer = XmlWriter.createWriter( new File( dir, ".hgPeers.xml" ) );
	    writer.writeStartElement( "repositories" );
	    writer.writeElement( "repository", "address", rep );
	    writer.writeEndElement( "repositories" );
	    writer.close();
	    model.fireTableChanged();
	}catch( IOException e ){
	    // I/O errors are rethrown unchecked, so they reach whoever ran the Join action.
	    throw Exceptions.wrap( e );
	}
    }


    private void addButtons( MyButton... buttons ) {
	// "After" is the BorderLayout trailing-edge position, so the buttons sit beside the table.
	add( new TopPanel( buttons ), "After" );
    }

    private void updateButtonStates() {
	this.bShow.setEnabled( canShow() );
	this.bInitialize.setEnabled( canInit() );
	this.bJoin.setEnabled( canInit() );
    }

}
