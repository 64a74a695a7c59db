/*
 * Shows a modal progress dialog for work that runs on another thread, and computes one overall
 * percentage from a weighted tree of jobs held in a JobModel. An optional second bar shows
 * progress of the current child job. The worker reports through setProgress and increment, which
 * update the model. The model's listener then redraws both bars on the event dispatch thread, and
 * a one-second Swing timer updates the elapsed and estimated times. The Stop button sets a flag
 * that the worker's next setProgress, increment or signalInterrupt call turns into an
 * InterruptException. Errors, warnings and info messages are counted, optionally written to a
 * UTF-8 log, and summarized in a dialog when the progress dialog is disposed.
 */
package org.jallerex.utils.gui.progress;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.jallerex.utils.concurrent.GaugeTimer;
import org.jallerex.utils.gui.clock.ClockLabel;
import org.jallerex.utils.gui.error.ErrorLabel;
import org.jallerex.utils.gui.error.Severity;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.IErrorProcessor;
import org.jallerex.utils.lang.LowPriorityThread;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.CenterPanel;
import org.jallerex.utils.swing.LeftPanel;
import org.jallerex.utils.swing.ModalBlock;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.text.Format;

public class ProgressDialog extends MyDialog implements IErrorProcessor
{
	private JButton button;
	private JLabel labelTitle;
	private JProgressBar progress;
	private JProgressBar subProgress;
	private JLabel subTitle;
	
	private long beginDate;
	private Timer timer;
	private JLabel elapsed;
	private JLabel remaining;
	private JLabel total;
	private PrintWriter logFile;
	
	private JobModel model;

	/**
	 * Pairs a severity with its text; entries are kept in arrival order in messages so
	 * createErrorsPane can list them with matching icons.
	 */
	private static class Message
	{
		private String message;
		private Severity severity;

		public Message(Severity severity, String message)
        {
			this.severity = severity;
			this.message = message;
        }

		public String getMessage()
        {
        	return this.message;
        }

		public Severity getSeverity()
        {
        	return this.severity;
        }
	}
	
	/**
	 * The sub-bar is shown only while the current job has a parent, that is, while it is a child
	 * in a job tree; the dialog is repacked only when visibility actually flips, so its height
	 * follows the bar.
	 */
	private void checkSubprogressVisibility()
	{
		final boolean structured = model != null && model.getCurrentJob().getParent() != null;
		if ( subProgress.isVisible() != structured )
		{
			subProgress.setVisible( structured );
			packAndResize();
		}
	}
	
	public void nextJob()
	{
		// Reads the field once so the null check and the call use the same model even if the Stop
		// button runs setModel(null) in between.
		JobModel model = this.model;
		if ( model != null )
			model.nextJob();
	}

	/**
	 * Sums weight times size over this node and all its descendants, e.g. a root of size 0 with
	 * children (weight 1, size 100) and (weight 2, size 50) gives 0 + 100 + 100 = 200.
	 */
	private double getEffectiveMaximum( Job root )
	{
		double max = root.getWeight() * root.getSize();
		Job[] subJobs = root.getSubJobs();
		if ( subJobs != null )
			for ( int i = 0; i < subJobs.length; i++ )
				max += getEffectiveMaximum( subJobs[i] );
		return max;
	}

	public double getEffectiveMaximum()
    {
	    // Without a model this yields 1 and work done yields 0, so the ratio is 0/1 rather than a
	    // division by zero.
	    double max = model != null ? getEffectiveMaximum( model.getRootJob() ) : 1; 
		return max;
    }

	private double getEffectiveWorkDone( Job root )
	{
		// Same recursion over work done: with the children above at 50 and 25 done, the result is
		// 50 + 50 = 100, which updateProgress shows as 100 * 100 / 200 = 50.
		double done = root.getWeight() * root.getWorkDone();
		Job[] subJobs = root.getSubJobs();
		if ( subJobs != null )
			for ( int i = 0; i < subJobs.length; i++ )
				done += getEffectiveWorkDone( subJobs[i] );
		return done;
	}

	public double getEffectiveWorkDone()
    {
	    double done = model != null ? getEffectiveWorkDone( model.getRootJob() ) : 0; 
		return done;
    }



	/**
	 * Changes only the window frame's title, bypassing the override below that drives the heading
	 * label and the log.
	 */
	public void setWindowTitle( String title )
	{
		super.setTitle( title );
	}
	
	/**
	 * This override puts the text in the heading label, not the window title. When logging, a new
	 * title closes the previous group if the heading was non-blank and resets logDate, so later
	 * subtitle times are measured from this title.
	 */
	@Override
	public void setTitle( String title )
	{
		if ( title != null )
			title = StringUtils.consolidateWhitespaces( title );
		if ( logFile != null )
		{
			Date thisDate = new Date();
			if ( logDate == null )
				logDate = thisDate;
			if ( labelTitle.getText().trim().length() > 0 )
				closeLogGroup( thisDate );
			logFile.println( "    " + Format.formatTimeSpanHours( 0 ) + " " + title );
			logDate = thisDate;
		}
		labelTitle.setText( title );
	}

	/**
	 * Writes how long the current group took, measured from logDate; used both by setTitle and at
	 * dispose.
	 */
	private void closeLogGroup( Date thisDate )
	{
		logFile.println( "    ========= " + Format.formatMillis( thisDate.getTime() - logDate.getTime() ) + "s =========" );
		logFile.println();
	}
	
	public void setSubTitle( String title)
	{
		subTitle.setText( title );
		addLogItem( "   ", " " + title );
	}

	/**
	 * For example, setSubTitle("File {0} of {1}", 3, 10) shows "File 3 of 10".
	 */
	public void setSubTitle( String title, Object ... args )
	{
		setSubTitle( MessageFormat.format( title, args ) );
	}
	
	/**
	 * addLogItem flushes only when this gauge reports expired, so log writes are batched instead
	 * of flushed on every line.
	 */
	private GaugeTimer logGauge = new GaugeTimer( 1000 );
	
	/**
	 * Each line is a marker code, the time since the current title began, and the text; nothing is
	 * written when no log file is set.
	 */
	private void addLogItem( String code, String title )
	{
		if ( logFile != null )
		{
			logFile.println( code + " " + Format.formatTimeSpanHours( new Date().getTime() - logDate.getTime() ) + " " + title );
			if ( logGauge.expired() )
				logFile.flush();
		}
	}
	
	/**
	 * Volatile because the Stop button sets it on the event thread while the worker thread reads
	 * it.
	 */
	private volatile boolean interrupted = false;
	private ErrorLabel errors, warnings, infoMessages;
	private int errorCount = 0, warningCount = 0, messageCount = 0;
	private ArrayList<Message> messages = new ArrayList<Message>();
	private Window window;
	
	@Override
	public void waitForVisible()
    {
		// Polls every 10 ms and swallows interrupts, so the wait only ends once the dialog is
		// shown.
		while ( !isVisible() )
			try
            {
	            Thread.sleep( 10 );
            }
            catch ( InterruptedException e )
            {
            }
	    
    }

	public ProgressDialog( Frame frame, String title )
    {
	    super( frame );
	    init( frame, title );
    }
	
	public ProgressDialog( String title )
    {
	    super();
	    init( null, title );
    }
	
	public ProgressDialog( Dialog dialog, String title )
    {
	    super( dialog );
	    init( dialog, title );
    }

	/**
	 * Prefers the nearest Dialog ancestor over a Frame so the modal dialog is owned by the
	 * innermost window, and falls back to an ownerless dialog.
	 */
	public static ProgressDialog createDialog( Component component, String title )
    {
		Dialog dialog = MySwingUtils.getAncestorOfClass( component, Dialog.class);		
		if ( dialog != null )
			return new ProgressDialog( dialog, title );

		Frame frame = MySwingUtils.getAncestorOfClass(component, Frame.class);
		if ( frame != null )
			return new ProgressDialog( frame, title );
		
		return new ProgressDialog( title );
    }

	/**
	 * The owner is kept for parenting the error and summary dialogs. beginDate is taken here, so
	 * elapsed time counts from construction rather than from showing. The main bar stays
	 * indeterminate until the first updateProgress call.
	 */
	private void init(Window window, String title)
    {
		this.window  = window;
	    setResizable( false );
		setModal( true );
		beginDate = System.currentTimeMillis();
		Container pane = getContentPane();
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		pane.add( createLabelPanel( ) );
		pane.add( createVerticalGlue() );
		pane.add( subProgress = new JProgressBar() );
		pane.add( createVerticalGlue() );
		pane.add( progress = new JProgressBar() );
		subProgress.setVisible( false );
		subProgress.setStringPainted( true );
		pane.add( createVerticalGlue() );
		getContentPane().add( createTimePanel() );
		pane.add( createVerticalGlue() );
		pane.add( new CenterPanel( button = new JButton( "Stop" ) ) );
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setInterrupted();
			}
		} );
		// Goes to the superclass so the text lands on the window frame; the override would only
		// set the heading label.
		super.setTitle(title);
		progress.setIndeterminate(true);
		packAndResize();
		setModel( new OneJobModel( RESOLUTION ) );
    }
	
	/**
	 * Model events may arrive on the worker thread, so both kinds go through updateProgressAsync.
	 */
	JobModelListener listener = new JobModelListener()
	{
		public void modelChanged(JobModel model)
        {
			ProgressDialog.this.modelChanged( model );
        }

		public void progressChanged(JobModel model)
        {
			ProgressDialog.this.progressChanged( model );
        }
		
	};
	
	private void modelChanged( JobModel model )
    {
		updateProgressAsync();
    }

	private void progressChanged( JobModel model )
    {
		updateProgressAsync();
    }

	/**
	 * Detaches the listener from the old model so it no longer drives this dialog; null is allowed
	 * and is used on Stop.
	 */
	public void setModel( JobModel model )
	{
		if ( this.model != null )
			this.model.removeListener( listener );
		this.model = model;
		if ( this.model != null )
			this.model.addListener( listener );
		packAndResize();
	}
	
	public JobModel getModel()
	{
		return model;
	}
	
	private void packAndResize()
	{
		// Width is fixed at 300, so showing or hiding the sub-bar changes only the height.
		setSize( new Dimension( 300, getPreferredSize().height ) );
		validate();
	}

	/**
	 * Synchronized with onTimer so an estimate is never computed mid-stop. Dropping the model
	 * makes the effective values fall back to 0/1 and hides the sub-bar.
	 */
	protected synchronized void setInterrupted()
    {
	    timer.stop();
	    interrupted = true;
		progress.setIndeterminate( true );
		setModel( null );
		checkSubprogressVisibility();
    }
	
	private Component createLabelPanel()
	{
		JPanel panel = new JPanel( new BorderLayout(20, 0) );
		panel.add( new ClockLabel( ClockLabel.LARGE ), BorderLayout.BEFORE_LINE_BEGINS );
		Box innerPanel = new Box( BoxLayout.Y_AXIS );
		panel.add( innerPanel, BorderLayout.CENTER );
		// The initial " " text keeps each label's height, so the layout does not jump when real
		// text arrives.
		innerPanel.add( new LeftPanel( labelTitle = new JLabel( " " ) ) );
		innerPanel.add( new LeftPanel( subTitle = new JLabel( " " ) ) );
		Box errorPanel = new Box( BoxLayout.X_AXIS );
		innerPanel.add( errorPanel );
		errorPanel.add( errors = new ErrorLabel() );
		errors.setDelay( 500 );
		errorPanel.add( warnings = new ErrorLabel() );
		warnings.setDelay( 500 );
		errorPanel.add( infoMessages = new ErrorLabel() );
		infoMessages.setDelay( 500 );
		return panel;
	}
	
	 /**
	  * The timer is created once and restarted whenever the dialog gains a native peer;
	  * removeNotify stops it, so it ticks only while the dialog is displayed.
	  */
	 @Override
	public void addNotify()
    {
	    super.addNotify();
	    if ( timer == null )
	    {
	    	timer = new Timer( 1000, new ActionListener()
			{
				public void actionPerformed( ActionEvent e )
				{
					onTimer();
				}
			} );
	    }
		timer.start();
    }

	public void addError( String message )
    {
	    messages.add( new Message( Severity.ERROR, message ) );
		// The pre-increment makes the first error read "1 error(s)"; the warning and info variants
		// below work the same way.
		errors.setErrorText( "" + ++errorCount + " error(s)", Severity.ERROR );
		addLogItem( "[!]", message );
		
    }

	public void addWarning( String message )
    {
	    messages.add( new Message( Severity.WARNING, message ) );
		warnings.setErrorText( "" + ++warningCount + " warning(s)", Severity.WARNING );
		addLogItem( "[?]", message );
    }

	public void addMessage( String message )
    {
	    messages.add( new Message( Severity.INFO, message ) );
		infoMessages.setErrorText( "" + ++messageCount + " info message(s)", Severity.INFO );
		addLogItem( "[i]", message );
    }
	 
	 @Override
	public void removeNotify()
     {
	     super.removeNotify();
	     if ( timer != null )
	    	 timer.stop();
     }
	
	/**
	 * Elapsed time always updates; an estimate is made only once the bar is determinate and some
	 * work is done. It extrapolates linearly: 30000 ms elapsed with 50 of 200 done gives a total
	 * of 120000 ms and 90000 ms remaining.
	 */
	protected synchronized void onTimer()
    {
		Date now = new Date();
		long elapsedMillis = now.getTime() - beginDate;
		elapsed.setText( formatTimeSpan( now ) );
		if ( !progress.isIndeterminate() && getEffectiveWorkDone() > 0 )
		{
			long totalMillis = MathUtils.lround( elapsedMillis * getEffectiveMaximum() / getEffectiveWorkDone() );
			long remainingMillis = totalMillis - elapsedMillis;
			remaining.setText( Format.formatTimeSpanHours( remainingMillis ) );
			total.setText( Format.formatTimeSpanHours( totalMillis ) );
			updateProgressAsync();
		}
    }
	
	/**
	 * Same linear extrapolation as onTimer, taken from the current clock and returned as a number
	 * instead of shown.
	 */
	public synchronized long getRemainingMillis()
	{
		long elapsedMillis = System.currentTimeMillis() - beginDate;
		long totalMillis = MathUtils.lround( elapsedMillis * getEffectiveMaximum() / getEffectiveWorkDone() );
		return totalMillis - elapsedMillis;
	}
	
	public synchronized long getTotalMillis()
	{
		long elapsedMillis = System.currentTimeMillis() - beginDate;
		return MathUtils.lround( elapsedMillis * getEffectiveMaximum() / getEffectiveWorkDone() );
	}
	
	/**
	 * Two columns of captions and values; the value labels are kept in fields so onTimer can
	 * rewrite them.
	 */
	private Component createTimePanel()
    {
		Box outerPanel = new Box(BoxLayout.X_AXIS);
		Box innerLeft = new Box(BoxLayout.Y_AXIS);
		Box innerRight = new Box(BoxLayout.Y_AXIS);
		outerPanel.add( innerLeft );
		outerPanel.add(Box.createHorizontalStrut( 20 ));
		outerPanel.add( innerRight );
		Date now = new Date();
		innerLeft.add( new JLabel( "Elapsed time: " ) );
		innerRight.add( elapsed = new JLabel( formatTimeSpan( now ) ) );
		innerLeft.add( new JLabel( "Estimated time left: " ) );
		innerRight.add( remaining = new JLabel( formatTimeSpan( now ) ) );
		innerLeft.add( new JLabel( "Estimated time total: " ) );
		innerRight.add( total = new JLabel( formatTimeSpan( now ) ) );
		return outerPanel;
    }

	private String formatTimeSpan( Date date )
    {
	    long span = date.getTime() - beginDate;
		return Format.formatTimeSpanHours( span );
    }
	 
	/**
	 * Starting both at -1 forces the first update to set the bars, and caching skips setValue when
	 * the rounded value is unchanged.
	 */
	private int oldValue = -1;
	private int oldSubValue = -1;
	private Throwable exception;
	/**
	 * Both bars are scaled 0..RESOLUTION; the sub-bar relies on JProgressBar's default maximum of
	 * 100 matching this.
	 */
	private static final int RESOLUTION = 100;
	private Date logDate;

	/**
	 * The worker's entry point: it fails with InterruptException before touching the model if Stop
	 * was pressed, then sets the current job's absolute work done, and the model notifies the
	 * listener.
	 */
	public void setProgress( long value ) throws InterruptException
	{
		signalInterrupt();
		JobModel model = this.model;
		if ( model != null )
			model.setWorkDone( model.getCurrentJob(), value );
	}
	
	/**
	 * Runs at once on the event thread and otherwise queues the update, so Swing components are
	 * only touched there.
	 */
	private void updateProgressAsync()
	{
		if (SwingUtilities.isEventDispatchThread()) {
			updateProgress();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateProgress();
				}
			});
		}
	}

	public void increment( ) throws InterruptException
	{
		increment( 1 );
	}
	
	/**
	 * Turns a relative step into an absolute value, e.g. 7 done plus increment(3) calls
	 * setProgress(10).
	 */
	public void increment( int delta ) throws InterruptException
	{
		if ( interrupted )
			throw new InterruptException();
		JobModel model = getModel();
		if ( model != null )
			setProgress( model.getCurrentJob().getWorkDone() + delta );
	}
	
	/**
	 * The first call switches the main bar to a determinate percentage. The sub-bar shows the
	 * current job's own share, e.g. 30 of 120 gives 25.
	 */
	private void updateProgress()
	{
		if ( progress.isIndeterminate() )
		{
			progress.setIndeterminate( false );
			progress.setStringPainted( true );
			progress.setMaximum( RESOLUTION );
		}
		int value = MathUtils.round( getEffectiveWorkDone() * RESOLUTION / getEffectiveMaximum() );
 		if ( value != oldValue )
		{
			progress.setValue( value );
			oldValue = value;
		}
		checkSubprogressVisibility();
		if ( subProgress.isVisible() )
		{
			Job currentJob = model.getCurrentJob();
			value = MathUtils.round( currentJob.getWorkDone() * (long)RESOLUTION / currentJob.getSize() );
			if ( value != oldSubValue )
			{
				subProgress.setValue( value );
				oldSubValue = value;
			}
		}
	}

	/**
	 * Workers call this at checkpoints to stop promptly after the user presses Stop.
	 */
	public void signalInterrupt() throws InterruptException
    {
	    if ( interrupted )
			throw new InterruptException();
    }

	public void launch() throws InterruptException
    {
	    // The dialog is modal, so this blocks until it closes; afterwards it reports whether the
	    // user stopped the work.
	    setVisible( true );
	    signalInterrupt();
    }

	/**
	 * Stores the throwable so dispose shows it, then closes the dialog.
	 */
	public void signalException( Throwable e )
    {
		this.exception = e;
		dispose();
    }

	@Override
	public void dispose()
	{
		// The exception is shown first and then cleared, so a second dispose does not report it
		// again; the log is closed last so the stack trace and the final group line reach it.
		if ( exception != null )
		{
			exception.printStackTrace();
			reportException();
			exception = null;
		}
		reportErrors();
		super.dispose();
		if ( logFile != null )
		{
			closeLogGroup( new Date() );
			logFile.close();
		}
	}

	/**
	 * Creates parent directories and opens the file for overwriting as UTF-8 with a timestamped
	 * header. If opening fails, the exception is printed and no new writer is assigned, so logging
	 * stays as it was.
	 */
	public void setLogFile( String fileName )
    {
	    try
        {
	        new File( PathUtils.getDir( fileName ) ).mkdirs();
			logDate = new Date();
			logFile = new PrintWriter( new OutputStreamWriter( new FileOutputStream( fileName ), StringUtils.UTF8 ) );
			logDate = new Date();
			logFile.println( "Log file created " + new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" ).format( logDate ) );
			logFile.println();
        }
        catch ( IOException e )
        {
	        e.printStackTrace();
        }
		
    }

	private void reportException()
    {
		reportException( window, exception );
		if ( logFile != null )
			exception.printStackTrace( logFile );
	    
    }

	/**
	 * Returns silently for InterruptException, since it only signals that Stop was pressed.
	 * Otherwise the unwrapped stack trace is shown in a scroll area sized to its text plus 20 px,
	 * capped at 750 by 600.
	 */
	public static void reportException( Component parent, Throwable exception )
	{
		exception = Exceptions.unwrap( exception );
		if ( exception instanceof InterruptException )
			return;
		JTextArea pane = new JTextArea( StringUtils.getStackTrace( exception ) );
		pane.setFont( UIManager.getFont( "Label.font" ) );
		pane.setEditable( true );
		pane.setOpaque(false);
		pane.setCaretPosition(0);
		pane.setLineWrap( false );
		exception.printStackTrace();
		JScrollPane scrollPane = new JScrollPane(pane);
		Dimension pref = pane.getPreferredSize();
		scrollPane.setPreferredSize(new Dimension(Math.min(pref.width + 20, 750), Math.min(pref.height + 20, 600)));
		JOptionPane.showMessageDialog(
			parent,
			new Object[]
			{
				"The following error occured:\n" + exception.getMessage() + "\nDetails:",
						scrollPane,
			}, "Error", JOptionPane.ERROR_MESSAGE );
		exception = null;
	}
	
	/**
	 * The title and icon follow the most severe kind present: any error, then any warning, then
	 * info. The counters are reset afterwards, so a later call shows nothing.
	 */
	private void reportErrors()
    {
		if ( errorCount + warningCount + messageCount > 0 )
		{
			boolean errors = errorCount > 0;
			boolean warnings = warningCount > 0;
			JOptionPane.showMessageDialog(
				window,
				new Object[]
				{
					MessageFormat.format( "There were {0} error(s), {1} warning(s) and {2} information message(s) reported.", errorCount, warningCount, messageCount ),
					createErrorsPane(),
				}, errors ? "Errors" : warnings ? "Warnings" : "Information Messages", errors ? JOptionPane.ERROR_MESSAGE : warnings ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE );
				messageCount = warningCount = errorCount = 0;
		}
    }

	private Component createErrorsPane()
    {
		JTextPane pane = new JTextPane();
		pane.setOpaque( false );
		pane.setEditable( false );
		pane.setPreferredSize( new Dimension( 400, 200 ) );
		StyledDocument doc = pane.getStyledDocument();
		final Style def = StyleContext.getDefaultStyleContext().getStyle( StyleContext.DEFAULT_STYLE );
		try
        {
	        // Each entry inserts one space carrying a fresh style with the severity icon, then the
	        // text in the default style, followed by a blank line.
	        for ( Message message : messages )
	        {	
	        	Style s = doc.addStyle(null, def);
	            StyleConstants.setIcon( s, ErrorLabel.getIcon( message.getSeverity() ) );
				doc.insertString( doc.getLength(), " ", s );
				doc.insertString( doc.getLength(), "  " + message.getMessage() + "\n\n", def );
	        }
        }
        catch ( BadLocationException e )
        {
	        // cannot happen
        }
		return new JScrollPane( pane );
    }

	public Window getFrame()
    {
	    return window;
    }

	/**
	 * Replaces the model with one flat job of the given size.
	 */
	public void setJobSize( long size )
    {
		setModel( new DefaultJobModel( new DefaultJob( size ) ) );
	    
    }
	public boolean isInterrupted()
	{
		return interrupted;
	}

	/**
	 * Shows an undecorated frame with an indeterminate bar. The worker starts the job only after
	 * the block reports visible, and it calls block.stop whether the job ends or throws, because
	 * every Throwable is caught first. The frame is disposed once block.start returns.
	 */
	public static void doLengthyOperation( Component parent, String title, final Runnable job )
	{
		parent = MySwingUtils.unpackScrollable( parent );
		JFrame frame = new JFrame();
		frame.setTitle( title );
		frame.setUndecorated( true );
		frame.getContentPane().setLayout( new BorderLayout( 5, 5 ) );
		((JComponent)frame.getContentPane()).setBorder( new CompoundBorder(UIManager.getBorder( "TextField.border" ), new EmptyBorder( 5, 5, 5, 5 ) ) );
		frame.getContentPane().add( new JLabel( title ), BorderLayout.CENTER );
		final JProgressBar bar = new JProgressBar();
		bar.setIndeterminate( true );
		frame.getContentPane().add( bar, BorderLayout.PAGE_END );
		frame.pack();
		frame.setLocationRelativeTo( parent );
		frame.setVisible( true );
		final ModalBlock block = new ModalBlock(frame);
		Thread thread = new Thread(title){
			public void run()
			{
				try
				{
					while ( !block.isVisible() )
						try
						{
							Thread.sleep( 1 );
						}
						catch ( InterruptedException e )
						{
						}
					job.run();
				}
				catch (Throwable e)
				{
					reportException(null, e);
				}
				block.stop();
			};
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
		block.start();
		frame.dispose();
	}
	
	public static <T extends Exception> void doLengthyOperationDlg( final Component parent, final String title, final ProgressRunable<T> job ) throws T
	{
		// A null model replaces the default one, so the main bar stays indeterminate.
		doLengthyOperationDlg(parent, title, job, (JobModel)null);
	}

	public static <T extends Exception> void doLengthyOperationDlg( final Component parent, final String title, final ProgressRunable<T> job, int jobSize ) throws T
	{
		doLengthyOperationDlg(parent, title, job, new DefaultJobModel( new DefaultJob( jobSize ) ) );
	}
	
	/**
	 * The worker thread is started before the dialog is shown. Showing happens directly on the
	 * event thread or via invokeAndWait, and a failure inside it is rethrown as RuntimeException.
	 */
	public static <T extends Exception> void doLengthyOperationDlg( final Component parent, final String title, final ProgressRunable<T> job, JobModel model ) throws T
	{
		final ProgressDialog dialog = createDialog( parent, title );
		dialog.setModel( model );
		new LowPriorityThread(dialog) {
			@Override
			protected void innerRun() throws T
			{
				job.run(dialog);
			}
		}.start();
		try
		{
			if ( EventQueue.isDispatchThread() )
				dialog.setVisible(true);
			else
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
                    {
						dialog.setVisible(true);
                    }
				});
		}
		catch ( InterruptedException e )
		{
			e.printStackTrace();
		}
		catch ( InvocationTargetException e )
		{
			throw new RuntimeException( e );
		}
	}
}
