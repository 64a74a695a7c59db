/*
 * Runs batch jobs from a UI panel. createPanel builds a profile editor and a Go button; pressing
 * it instantiates the concrete subclass reflectively, attaches a logger from the enclosing
 * JdcManagerFrame, and calls run on a low-priority thread. run resolves the tree root, gathers the
 * enabled files under the selection and drives the subclass hooks. finish then logs the time
 * elapsed since construction. Helpers cache file titles, format log messages, load documents into
 * an editor, and let long jobs stop through setInterrupt and checkInterrupt.
 */
package net.ralvazo.jdc.batch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.ralvazo.jdc.RalvazoDatabase;
import net.ralvazo.jdc.JdcEditor;
import net.ralvazo.jdc.JdcManagerFrame;
import net.ralvazo.jdc.animTool.AnimToolFrame;
import net.ralvazo.jdc.cmdl.JdcCommandLineProcessor;
import net.ralvazo.jdc.port.docSystem.DocSystemImporter;
import net.ralvazo.jdc.tree.Disablable;
import net.ralvazo.jdc.tree.RalvazoFile;
import net.ralvazo.jdc.tree.RalvazoNode;
import net.ralvazo.jdc.tree.RalvazoPath;
import net.ralvazo.jdc.tree.RalvazoRootNode;
import net.ralvazo.jdc.tree.RalvazoShortcut;
import net.ralvazo.jdc.tree.IRalvazoFolder;

import org.jallerex.richDoc.drawing.model.Animation;
import org.jallerex.richDoc.io.IProfileLogger;
import org.jallerex.richDoc.io.VerbosityLevel;
import org.jallerex.richDoc.model.Document;
import org.jallerex.utils.gui.progress.InterruptException;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.icons.CompoundIcon;
import org.jallerex.utils.icons.IconAltRight;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.LowPriorityThread;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.profile.ProfilePanel;
import org.jallerex.utils.swing.Banner;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.text.Format;

/**
 * Base for batch jobs: it collects the RalvazoFiles under the selection, calls processFile for each
 * in traversal order, then calls postProcess once.
 */
public abstract class BatchProcessorBase extends MyLocalizable
{
	
	/**
	 * Set at construction, so the time reported by finish covers everything since the processor
	 * was created on the button press.
	 */
	private final long startTime;
	
	/**
	 * A LinkedHashSet keeps first-visit order and drops a file that is reached twice, for example
	 * through a shortcut and directly.
	 */
	protected LinkedHashSet<RalvazoFile> allFiles = new LinkedHashSet<RalvazoFile>();
	
	protected boolean force;
	
	protected RalvazoRootNode rootNode;
	
	protected Profile profile;
	
	/**
	 * volatile so that a flag set on another thread is seen by the worker thread that calls
	 * checkInterrupt.
	 */
	protected volatile boolean interrupt;
	
	public BatchProcessorBase()
	{
		super(JComponent.getDefaultLocale());
		this.startTime = System.currentTimeMillis();
	}
	
	public void setProfile(Profile profile)
	{
		this.profile = profile;
	}
	
	/**
	 * type must have a public no-argument constructor because createProcessor uses newInstance.
	 * With a null icon, only the application icon is shown in the banner.
	 */
	protected static JPanel createPanel(final String title, final String subTitle, final Class<? extends BatchProcessorBase> type, final Icon icon)
	{
		final JPanel panel = new JPanel(new BorderLayout());
		final Icon compoundIcon = icon != null ? new CompoundIcon(10, new Icon[] { ResourceManager.getIcon("ralvazo.png", BatchProcessorBase.class),
				new IconAltRight().setDimension(24, 16), icon }) : ResourceManager.getIcon("ralvazo.png", BatchProcessorBase.class);
		final ProfilePanel.ProfileAccessory accessory = ProfilePanel.createProfileAccessory(type, new Banner.BannerSpec(title, subTitle, compoundIcon), Locale.getDefault());
		panel.add(accessory, BorderLayout.CENTER);
		// Each press creates a fresh processor, so allFiles, fileTitles and startTime are never
		// reused between runs.
		final JButton button = new JButton(new AbstractAction(s(type, panel.getLocale(), "go"))
		{
			
			public void actionPerformed(final ActionEvent e)
			{
				final VerbosityLevel level = accessory.getProfile().getValue("verbosity", VerbosityLevel.info);
				final BatchProcessorBase processor = createProcessor(type);
				// The logger must exist before the thread starts, because run logs immediately and
				// both catch blocks use processor.logger.
				processor.createProfileLogger(title, accessory, level, processor);
				new LowPriorityThread(title)
				{
					
					@Override
					public void run()
					{
						try
						{
							processor.run(accessory.getProfile(), MySwingUtils.getAncestorOfClass(panel, JdcManagerFrame.class));
							processor.finish(true, s(type, panel.getLocale(), "finished"));
						}
						catch (InterruptException e)
						{
							processor.finish(false, s(type, panel.getLocale(), "interrupted"));
						}
						catch (Throwable e)
						{
							// Unwrapping makes the logged exception the underlying cause instead
							// of a wrapper.
							e = Exceptions.unwrap(e);
							processor.logger.exception(e);
							processor.finish(false, e.toString());
						}
					}
					
				}.start();
			}
		})
		{
			
			// Paints a translucent green overlay (alpha 32 of 255) on top of the normal button
			// painting.
			@Override
			protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				g.setColor(new Color(0, 255, 0, 32));
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		};
		button.setFont(button.getFont().deriveFont(2f * button.getFont().getSize2D()));
		panel.add(button, BorderLayout.PAGE_END);
		return panel;
	}
	
	/**
	 * Any reflective failure is rethrown unchecked through Exceptions.wrap. It escapes
	 * actionPerformed before any worker thread starts.
	 */
	private static BatchProcessorBase createProcessor(final Class<? extends BatchProcessorBase> type)
	{
		try
		{
			return type.newInstance();
		}
		catch (final Exception ex)
		{
			throw Exceptions.wrap(ex);
		}
	}
	
	/**
	 * A null selection or RalvazoPath.ALL means the whole tree.
	 */
	protected RalvazoNode getRootNode()
	{
		return this.selection == null || this.selection == RalvazoPath.ALL ? this.rootNode : this.selection;
	}
	
	public void setForce(final boolean force)
	{
		this.force = force;
	}
	
	private Hashtable<RalvazoFile, String> fileTitles = new Hashtable<RalvazoFile, String>();
	
	protected IProfileLogger logger;
	
	protected RalvazoFile currentFile;
	
	protected RalvazoPath selection;
	
	/**
	 * Without a frame, the root is loaded from XML, so the same run works outside the GUI.
	 */
	protected void run(final Profile profile, final JdcManagerFrame frame) throws IOException
	{
		this.logger.info(s("initializing"));
		if (frame != null) this.rootNode = (RalvazoRootNode) frame.getTree().getModel().getRoot(); 
		else this.rootNode = RalvazoRootNode.fromXml();
		this.selection = (RalvazoPath) profile.getValue("selection");
		if (this.selection == null || this.selection == RalvazoPath.ALL) buildLists(this.rootNode);
		else buildLists(this.selection);
		this.profile = profile;
		this.force = profile != null && (Boolean) profile.getValue("force");
		// The file count is logged before any file is processed.
		info(s("foundXProblemOrSubmodelFilesToProcess"), this.allFiles.size());
		for (final RalvazoFile f: this.allFiles)
		{
			// Set before processFile so subclasses can read the current RalvazoFile and not only
			// the File.
			this.currentFile = f;
			processFile(f.getFile());
		}
		postProcess(profile);
	}
	
	/**
	 * The message is logged at INFO on success and SEVERE otherwise, followed by the logger's own
	 * finish with the given text.
	 */
	private void finish(final boolean success, final String message)
	{
		this.logger.message(success ? Level.INFO : Level.SEVERE, MessageFormat.format(s("finishedInXS"), Format
				.formatMillis(System.currentTimeMillis() - this.startTime)), null);
		this.logger.finish(success, message);
	}
	
	/**
	 * The logger comes from the JdcManagerFrame that contains comp, so comp must sit inside one.
	 */
	protected void createProfileLogger(String title, Component comp, VerbosityLevel level, BatchProcessorBase processor)
	{
		JdcManagerFrame frame = MySwingUtils.getAncestorOfClass(comp, JdcManagerFrame.class);
		this.logger = frame.createNewLogger(title, level, processor);
	}
	
	/**
	 * Walks depth-first in pre-order. A disabled node is skipped together with its subtree, a
	 * shortcut is replaced by its target before adding, and a null resolution is skipped. The
	 * resolved node's children are walked, so a shortcut to a folder brings in that folder's
	 * files.
	 */
	protected void buildLists(final RalvazoNode node)
	{
		// The disabled check is made on the node before shortcut resolution.
		if (node instanceof Disablable && ((Disablable) node).isDisabled()) return;
		final RalvazoNode subNode = RalvazoShortcut.resolve(node);
		if (subNode == null) return;
		if (subNode instanceof RalvazoFile) this.allFiles.add((RalvazoFile) subNode);
		for (RalvazoNode n: subNode.getChildren())
		{
			if (n == null) continue;
			buildLists(n);
		}
	}
	
	/**
	 * Hook called once after all files; empty by default.
	 */
	protected void postProcess(final Profile profile) throws IOException
	{
	}
	
	/**
	 * Hook called once per collected file. Subclasses that need the tree node read currentFile.
	 */
	protected void processFile(final File file) throws IOException
	{
	}
	
	protected String getTitle(final RalvazoNode node) throws IOException
	{
		// Any node that is not a folder is cast to RalvazoFile.
		if (node instanceof IRalvazoFolder) return ((IRalvazoFolder) node).getTitle();
		else return getRalvazoFileTitle((RalvazoFile) node);
	}
	
	/**
	 * Each title is cached per node in fileTitles. The database title is used unless it is null or
	 * blank, in which case the file name without its extension is used instead.
	 */
	protected String getRalvazoFileTitle(final RalvazoFile node) throws IOException
	{
		String title = this.fileTitles.get(node);
		if (title == null)
		{
			final RalvazoDatabase.SystemInfo db = RalvazoDatabase.getInstance().getFileSystemInfo(node.getFile());
			title = db.getTitle();
			if (title == null || title.trim().length() == 0) title = PathUtils.removeExtension(node.getFile().getName());
			this.fileTitles.put(node, title);
		}
		return title;
	}
	
	/**
	 * message is a MessageFormat pattern, so "found {0}" with 3 gives "found 3". With no logger
	 * set, the message is dropped.
	 */
	protected void info(final String message, final Object... args)
	{
		if (this.logger != null) this.logger.info(MessageFormat.format(message, args));
	}
	
	protected void severe(final String message, final Object... args)
	{
		if (this.logger != null) this.logger.severe(MessageFormat.format(message, args));
	}
	
	protected void warning(final String message, final Object... args)
	{
		if (this.logger != null) this.logger.warning(MessageFormat.format(message, args), null);
	}
	
	protected void fine(final String message, final Object... args)
	{
		if (this.logger != null) this.logger.fine(MessageFormat.format(message, args));
	}
	
	protected void finest(final String message, final Object... args)
	{
		if (this.logger != null) this.logger.finest(MessageFormat.format(message, args));
	}
	
	/**
	 * Passes the text unformatted, so braces and single quotes in it are not interpreted as
	 * MessageFormat syntax.
	 */
	protected void info(final String message)
	{
		if (this.logger != null) this.logger.info(message);
	}
	
	/**
	 * The editor is made read-only with animation off before loading. Files with new documentation
	 * are loaded directly. Others are imported without replacing their documentation,
	 * reserialized, and given the error reporter before update, so errors raised during update are
	 * logged.
	 */
	protected void loadDocument(final File file, final JdcEditor edit) throws IOException
	{
		edit.setEditable(false);
		edit.setAnimationEnabled(false);
		if (JdcEditor.hasNewDocumentation(file)) edit.setDocument(file);
		else
		{
			final DocSystemImporter importer = new DocSystemImporter(file, this.logger, this.profile).setReplaceDocumentation(false);
			Document document = importer.doImport();
			document = JdcCommandLineProcessor.reserialize(document, file);
			installAnimationErrorReporter(document, file);
			document.update();
			edit.setDocument(document);
		}
	}
	
	/**
	 * Logs an animation-rule error as a warning only once per distinct message, with an action
	 * that opens AnimToolFrame for the file. Other Throwable arguments are logged as severe, using
	 * their message or toString as fallback. The reported set is scoped to this one document.
	 */
	private void installAnimationErrorReporter(Document document, final File file)
	{
		final HashSet<String> reported = new HashSet<String>();
		document.addCustomNotificationListener(new Document.CustomNotification()
		{
			
			public void notify(final Object tag, final Object argument)
			{
				if (tag instanceof Animation.AnimationRule)
				{
					final Animation.AnimationRule rule = (Animation.AnimationRule) tag;
					final String str = MessageFormat.format(s("errorWithAnimationRuleXY"), rule.getDefinition(), ((Exception) argument).getCause()
							.getMessage());
					if (!reported.contains(str))
					{
						reported.add(str);
						logger.warning(str, new Runnable()
						{
							
							public void run()
							{
								new AnimToolFrame(file, false).setVisible(true);
							}
							
						});
					}
				}
				else if (argument instanceof Throwable)
				{
					final Throwable ex = Exceptions.unwrap((Throwable) argument);
					logger.severe(ex.getMessage() != null ? ex.getMessage() : ex.toString());
				}
			}
		});
	}
	
	public void setInterrupt(boolean interrupt)
	{
		this.interrupt = interrupt;
	}
	
	/**
	 * Subclasses call this inside their loops. The thrown InterruptException is reported as
	 * "interrupted" by the thread created in createPanel.
	 */
	protected void checkInterrupt()
	{
		if (this.interrupt) throw new InterruptException();
	}
	
}
