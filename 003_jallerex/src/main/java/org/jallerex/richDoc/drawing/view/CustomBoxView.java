/*
 * Shows a resizable box whose contents are painted by a class compiled from code the user writes.
 * measure caches the logical and scaled sizes, which the bounds, hit test and drawing then read.
 * draw fills the box, draws its border and, while the drawing is edited, crosshairs; it then
 * either shows a warning or runs the compiled class under a restricted access-control context. The
 * properties action opens a modal code editor that recompiles on a background thread after edits
 * and stores source and bytecode when OK is pressed. DrawingTool creates boxes by dragging,
 * starting from a copy of a prototype.
 */
package org.jallerex.richDoc.drawing.view;

import com.sun.tools.javac.Main;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.DomainCombiner;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.Action;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.control.KeyStroke;
import org.jallerex.richDoc.control.KeyStrokeType;
import org.jallerex.richDoc.drawing.model.CustomBox;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.SnapPoint;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentChangeAdapter;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.swing.RichViewEditor;
import org.jallerex.richDoc.swing.RichViewRendererBase;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.geom.geom2d.IShape2D;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.InetUtils;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.LowPriorityThread;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.metadata.Debug;
import org.jallerex.utils.swing.GrUtils;
import org.jallerex.utils.swing.MenuTitle;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySplitPane;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.ToolbarButton;

public class CustomBoxView extends DrawingElementView
{
	private static final boolean		DEBUG			= false;

	/**
	 * Unscaled model size, set by measure; getShapeBounds reads it, so measure must run before
	 * bounds are asked for.
	 */
	private Size						logSize;

	/**
	 * Cached restricted context shared by all instances and reused while the custom class keeps
	 * the same protection domain; guarded by the synchronized getRestrictedContext.
	 */
	private static AccessControlContext	restrictedContext;

	private static ProtectionDomain		restrictedDomain;

	public CustomBoxView(final IContentElement modelElement, final ICompoundViewElement parent, final IStyles styles)
	{
		super(modelElement, parent, styles);
	}

	@Override
	public Size measure(final double width, final IMeasureContext context)
	{
		// The width argument is ignored because the box size comes only from the model.
		return measure(context);
	}

	@Override
	public Size measure(final IMeasureContext context)
	{
		// Worked only while size is null: model size 40x20 at scale 2 gives size 80x40, while
		// logSize keeps 40x20.
		if (size == null)
		{
			final double scale = getScale();
			logSize = getModel().getSize();
			size = logSize.scale(scale);
		}
		return size;
	}

	@Override
	public void draw(final Point location, final DrawContext context)
	{
		// 0.1f is passed as the fallback border width.
		float borderWidth = getSafeFloatStyleValue("borderWidth", context, 0.1f);
		final boolean sel = isSelected(context);
		fillBackground(context, getTightShapeBoundsDevice(location).toAwt());
		context.getGraphics().setColor(sel ? IViewElement.SELECTED_COLOR : getForeColor(context));
		final Stroke oldStroke = context.getGraphics().getStroke();

		// draw border
		boolean beingEditted = getDrawing().isBeingEditted(context);
		// A zero border is still outlined while editing so the box stays visible; this local only
		// decides whether to draw, because the stroke below is built from the style again.
		if (borderWidth == 0 && beingEditted)
		{
			borderWidth = 0.1f;
		}
		final Shape tightBounds = getTightShapeBoundsDevice(location).toAwt();
		if (borderWidth != 0)
		{
			context.getGraphics().setStroke(createStroke(getFontSize(context), "borderWidth", 0, 2, context));
			context.getGraphics().setColor(sel ? IViewElement.SELECTED_COLOR : getStyleValue("borderColor", context, Color.BLACK));
			// Printing draws the shape directly, while the screen goes through GrUtils.drawShape.
			if (context.isPrinting())
			{
				context.getGraphics().draw(tightBounds);
			}
			else
			{
				GrUtils.drawShape(context.getGraphics(), tightBounds);
			}
		}

		final double scale = getScale();

		if (beingEditted)
		{
			context.getGraphics().setStroke(new BasicStroke(0.5f));
			context.getGraphics().setColor(Color.BLACK);
			// draw crosshairs
			final Rectangle b = getShapeBounds(false, context).scale(scale).move(location);

			for (final Point p : b.getPoints())
			{
				drawCross(context.getGraphics(), p);
			}
			drawCross(context.getGraphics(), b.getCenter());

			// The previous stroke is put back before custom drawing, which sets its own stroke.
			context.getGraphics().setStroke(oldStroke);
		}

		// Scripted drawing runs only with a security manager installed or with the forceScript
		// system property set; otherwise a warning text replaces it.
		if (System.getSecurityManager() == null && System.getProperty("forceScript") == null)
		{
			drawSecurityWarning(context, tightBounds);
		}
		else
		{
			// Origin for custom drawing: model top-left (10,5) at scale 2 with location (100,50)
			// gives (120,60).
			drawCustom(context, getModel().getRectangle().getTopLeft().scale(scale).plus(location), scale);
		}

		context.getGraphics().setStroke(oldStroke);
	}

	private void drawSecurityWarning(final DrawContext context, final Shape tightBounds)
	{
		// The font is swapped to the look-and-feel label font only for the warning and then
		// restored.
		final Font oldFont = context.getGraphics().getFont();
		context.getGraphics().setFont(UIManager.getFont("Label.font"));
		GrUtils.drawMultilineText(
				context.getGraphics(),
				tightBounds.getBounds2D(),
				new String[] { "Security manager", "not installed,", "scripted drawing", "is disabled" }
				);
		context.getGraphics().setFont(oldFont);
	}

	private void drawCustom(final DrawContext context, final Point location, final double scale)
	{
		// get custom class
		final Class<? extends CustomBoxCodeBase> customClazz = getModel().getCustomClass();
		// No compiled class yet, so nothing is drawn inside the box.
		if (customClazz == null)
		{
			return;
		}

		// Permission checks during custom drawing are limited to the protection domain of the
		// compiled class.
		AccessControlContext restrictedContext = getRestrictedContext(customClazz.getProtectionDomain());

		try
		{
			// A new instance is made on every draw; doPrivileged with the restricted context makes
			// checks inside run see only the custom class's domain.
			AccessController.doPrivileged(
					new PrivilegedExceptionAction<Object>()
					{
						@Override
						public Object run() throws Exception
						{
							Graphics2D g = context.getGraphics();
							AffineTransform oldT = g.getTransform();
							try
							{
								// draw custom
								if (customClazz != null)
								{
									final CustomBoxCodeBase instance = customClazz.newInstance();
									// Translating and then scaling lets the custom code draw in
									// logical units with its origin at the box's top-left corner,
									// and it gets the logical width and height.
									g.translate(location.getX(), location.getY());
									g.scale(scale, scale);
									instance.setGraphics(g);
									g.setStroke(createStroke(1, "lineWidth", context));
									g.setColor(getStyleValue("foreColor", context, Color.BLACK));
									instance.draw(getModel().getBoundingRect().getWidth(), getModel().getBoundingRect().getHeight());
								}
							}
							finally
							{
								// The transform is restored even if the custom code throws; draw
								// restores the stroke afterwards.
								g.setTransform(oldT);
							}
							return null;
						}
					},
					restrictedContext
					);
		}
		catch (Throwable e)
		{
			// Any Throwable, from instantiation or the custom code, is painted as red text offset
			// (5,12) from the origin instead of leaving the paint call.
			Graphics2D g = context.getGraphics();
			Font o = g.getFont();
			g.setFont(UIManager.getFont("Label.font"));
			g.setColor(Color.RED);
			g.drawString(e.toString(), (float) location.getX() + 5, (float) location.getY() + 12);
			g.setFont(o);
		}
	}

	/**
	 * Static and synchronized so that all views share one cache; the domain is compared by
	 * identity, so a different domain object rebuilds the context.
	 */
	private synchronized static AccessControlContext getRestrictedContext(final ProtectionDomain pd)
	{
		if (restrictedContext == null || restrictedDomain != pd)
		{
			restrictedDomain = pd;
			restrictedContext = new AccessControlContext(
					AccessController.getContext(),
					new DomainCombiner()
					{
						// Both current and assigned domains are ignored, leaving only the custom
						// class's domain for checks.
						public ProtectionDomain[] combine(ProtectionDomain[] currentDomains, ProtectionDomain[] assignedDomains)
						{
							return new ProtectionDomain[] { pd };
						};
					}
					);
		}
		return restrictedContext;
	}

	@Override
	public Rectangle getShapeBounds(final boolean includeCtrl, final IMeasureContext context)
	{
		// Logical bounds: the model rectangle's top-left combined with the size cached by measure.
		return new Rectangle(getModel().getRectangle().getTopLeft(), logSize);
	}

	@Override
	public IShape2D getShape()
	{
		return getShapeBounds(false, null);
	}

	protected IShape2D getTightShapeBoundsDevice(final Point location)
	{
		// Logical bounds are scaled by the drawing scale and then moved to the device location.
		return getTightShapeBoundsLogical().scale(getDrawing().getScale()).move(location);
	}

	protected IShape2D getTightShapeBoundsLogical()
	{
		return getShapeBounds(false, null);
	}

	@Override
	public Point getLocation()
	{
		// Offset from the drawing's top-left, scaled: model (30,20), drawing (10,10), scale 2
		// gives (40,20).
		return getModel().getTopLeft().minus(getDrawing().getTopLeft()).scale(getDrawing().getScale());
	}

	@Override
	public IManipulationPoint[] getManipulationPoints()
	{
		// The one handle sits on the bottom-right corner and resizes the box.
		final ArrayList<IManipulationPoint> list = new ArrayList<IManipulationPoint>();
		list.add(
			new ManipulationPoint(getModel(), IManipulationPoint.PointType.POINT)
			{
				@Override
				public Point getLocation()
				{
					return CustomBoxView.this.getModel().getRectangle().getBottomRight();
				}

				@Override
				public void setLocation(final Point location, final boolean smooth, final boolean ctrl, final SnapPoint snapPoint, final DrawContext context)
				{
					// Size is the drag point minus the top-left, clamped at zero and then
					// truncated: top-left (10,10) dragged to (5,30) gives (-5,20), clamped to
					// (0,20).
					Size size = Drawing.truncate(Size.diff(location, CustomBoxView.this.getModel().getTopLeft()).max(Size.ZERO), smooth);
					if (ctrl)
					{
						// With ctrl the box becomes a square using the width.
						size = new Size(size.getWidth(), size.getWidth());
					}

					CustomBoxView.this.getModel().setSize(size);
					// Layout is invalidated and measure runs again so that logSize, which
					// getShapeBounds reads, follows the new model size.
					CustomBoxView.this.invalidateLayout();
					CustomBoxView.this.measure(context);
				}
			}
			);
		return list.toArray(new IManipulationPoint[list.size()]);
	}

	@Override
	public boolean isRectangular()
	{
		return true;
	}

	@Override
	public CustomBox getModel()
	{
		return (CustomBox) super.getModel();
	}

	@Override
	public IDrawingElementView contains(final Point point, final IMeasureContext context)
	{
		// Hit when the point lies within MAX_DISTANCE of the scaled logical bounds.
		return getTightShapeBoundsLogical().scale(getScale()).distance(point) < MAX_DISTANCE ? this : null;
	}

	private static class Actions extends DrawingElementView.Actions
	{
		protected Action	properties;

		/**
		 * Return code of Main.compile that means the compile succeeded.
		 */
		private static final int	MODERN_COMPILER_SUCCESS	= 0;

		public Actions(final ActionContext context)
		{
			super(context);
			build();
		}

		@Override
		protected Class<? extends IViewElement> getHostClass()
		{
			return CustomBoxView.class;
		}

		/**
		 * For a prototype the first active view is used, which the tool's Actions override returns
		 * as the prototype view; otherwise the active CustomBoxView.
		 */
		private CustomBoxView getBoxView(boolean prototype)
		{
			CustomBoxView boxView;

			if (prototype)
			{
				boxView = (CustomBoxView) getActiveViews()[0];
			}
			else
			{
				boxView = getActiveView(CustomBoxView.class);
			}
			return boxView;
		}

		private void build()
		{
			properties = new MyAbstractAction(s("properties"), ResourceManager.getIcon("customBoxProperties.png", getClass()), s("propertiesHint")) {

				@Override
				public void actionPerformed(final ActionEvent e)
				{
					MyDialog dialog = MyDialog.createDialog(context.getRichView());
					dialog.setTitle("Custom Box Code");
					dialog.setModal(true);
					dialog.getContentPane().setLayout(new BorderLayout());
					final RichViewEditor editorPane = new RichViewEditor() {
						@Override
						protected KeyStroke createKeyStroke(KeyEvent e)
						{
							// Enter gives a line break, so the source stays in the single
							// preformatted paragraph that compile reads.
							if (e.getKeyCode() == KeyEvent.VK_ENTER)
							{
								return new KeyStroke(KeyStrokeType.LINE_BREAK);
							}
							else
							{
								return KeyStroke.create(e);
							}
						}

						@Override
						public boolean hasToolbar()
						{
							return false;
						}
					};

					// The current source is loaded into one "pre" paragraph of a new document
					// shown in the editor.
					final Document doc = Document.createNew();
					final Paragraph para = Paragraph.createParagraph("pre", "");
					final CustomBox model = getBoxView(isPrototype(e)).getModel();
					para.parsePreformated(model.getCustomSource(), null, false);
					doc.getRootSection().addChild(para);
					editorPane.setDocument(doc);

					final RichViewRendererBase errorPane = new RichViewRendererBase();

					dialog.getContentPane().add(new MySplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(editorPane), new JScrollPane(errorPane)), BorderLayout.CENTER);
					dialog.getContentPane().add(dialog.createOkCancelPanel(), BorderLayout.PAGE_END);

					dialog.setLayoutInfo(
						CustomBoxView.class,
						new MyDialog.LayoutInfo[] {
								new MyDialog.LayoutInfo(editorPane, "editorPane", new Dimension(200, 400)),
								new MyDialog.LayoutInfo(errorPane, "errorPane", new Dimension(200, 400))
						}
						);
					// Restores the stored editor size before pack.
					OptionsCache.restoreSize(editorPane, getClass(), "editorPane", new Dimension(200, 400));
					dialog.pack();

					// Lock, condition and flags are shared by the document listener, the compiler
					// thread and the dialog thread.
					final ReentrantLock lock = new ReentrantLock();
					final Condition canCompile = lock.newCondition();
					final AtomicBoolean dirty = new AtomicBoolean();
					final AtomicBoolean finished = new AtomicBoolean();
					doc.addChangeListener(new DocumentChangeAdapter()
					{
						@Override
						public void contentChanged(final IContentElement element)
						{
							// dirty is set before signalling so the woken compiler thread sees the
							// pending change.
							dirty.set(true);
							Concurrents.signal(canCompile, lock);
						}
					});

					// recompiles in the background whenever the code changes
					new LowPriorityThread("Custom Box Compiler")
					{
						@Override
						public void run()
						{
							// Compiles once at start, then waits; each pass clears dirty before a
							// 500 ms pause, so edits during the pause or compile set it again and
							// trigger another round.
							compile(context.getRichView(), editorPane, para, errorPane, model);
							while (!finished.get())
							{
								Concurrents.await(canCompile, lock);
								while (dirty.getAndSet(false))
								{
									Concurrents.sleep(500);
									compile(context.getRichView(), editorPane, para, errorPane, model);
								}
							}
						}
					}.start();
					// The modal dialog blocks until closed; finished is then set and signalled so
					// the compiler thread leaves its loop.
					dialog.setVisible(true);
					finished.set(true);
					Concurrents.signal(canCompile, lock);

					if (dialog.getReturnCode() == MyDialog.OK)
					{
						// On OK the code is compiled again on this thread; source and bytecode are
						// stored only if that compile succeeds, and Cancel leaves the model
						// unchanged.
						byte[] byteCode =  compile(context.getRichView(), editorPane, para, errorPane, model);
						if (byteCode != null)
						{
							model.setCustomSource(para.getText());
							model.setCustomBytecode(byteCode);
						}
					}
				}
			};
		}

		private byte[] compile(RichView view, RichViewEditor editor, Paragraph para, RichViewRendererBase errorPane, final CustomBox model)
		{
			String text;
			// The text is read while holding the editor's monitor.
			synchronized (editor)
			{
				text = para.getText();
			}
			return compile(view, text, errorPane, model);
		}

		private byte[] compile(RichView view, String code, RichViewRendererBase errorPane, final CustomBox model)
		{
			// Fixed file names in the temp compile directory, shared by every compile call.
			final File file = new File(getCompileDir() + "/X.java");
			final File clazz = new File(getCompileDir() + "/X.class");
			// Output from the previous compile is cleared first.
			errorPane.getDocument().getRootSection().removeAllChildren();
			file.getParentFile().mkdirs();

			try
			{
				String[] args = maybeInitAppletArgs(view);
				// The source file is the codePrefix.txt resource followed by the user code and two
				// closing braces.
				IOUtils.saveBinaryFile(file, ResourceManager.getInputStream("codePrefix.txt", getClass()));
				IOUtils.appendTextFile(file, code + "\n}}");
				StringWriter writer = new StringWriter();
				final PrintWriter pwriter = new PrintWriter(writer);
				// This combiner returns only the assigned domains and drops the current ones.
				AccessControlContext acContext = new AccessControlContext(
						AccessController.getContext(),
						new DomainCombiner()
						{
							public ProtectionDomain[] combine(ProtectionDomain[] currentDomains, ProtectionDomain[] assignedDomains)
							{
								return assignedDomains;
							};
						}
						);
				int result = AccessController.doPrivileged(
						new PrivilegedAction<Integer>()
						{
							@Override
							public Integer run()
							{
								String[] compilerArgs = { "-nowarn", file.getAbsolutePath() };
								compilerArgs = ArrayUtils.addValues(compilerArgs, args);
								// Compiler messages go to the string writer; classpath arguments
								// are added only inside an applet.
								return Main.compile(compilerArgs, pwriter);
							}
						},
						acContext
						);
				pwriter.close();
				// Success tints the pane light green and returns the class file bytes; failure
				// shows the compiler output on light red.
				if (result == MODERN_COMPILER_SUCCESS)
				{
					errorPane.setBackground(new Color(240, 255, 240));
					return IOUtils.loadBinaryFile(clazz);
				}
				setErrorText(errorPane, writer.toString());
			}
			catch (Exception ex)
			{
				// Any exception is printed and shown in the pane, and the method returns null.
				ex.printStackTrace();
				setErrorText(errorPane, StringUtils.getStackTrace(ex));
			}
			finally
			{
				// Both files are deleted whatever the outcome, so each compile starts from fresh
				// files.
				file.delete();
				clazz.delete();
			}
			return null;
		}

		private String getCompileDir()
		{
			return IOUtils.getTempDir() + "/compile";
		}

		private String[] maybeInitAppletArgs(RichView view) throws IOException
		{
			// Outside an applet no extra compiler arguments are needed.
			JApplet applet = MySwingUtils.getAncestorOfClass(view, JApplet.class);
			if (applet == null)
			{
				return new String[0];
			}

			File richDoc = new File(getCompileDir() + "/richDoc.jar");
			File utils = new File(getCompileDir() + "/utils.jar");
			boolean force = force(applet);
			maybeDownload(applet, richDoc, force);
			maybeDownload(applet, utils, force);
			// Both downloaded jars are joined with the platform path separator into one classpath.
			return new String[] { "-classpath", richDoc.getAbsolutePath() + File.pathSeparator + utils.getAbsolutePath() };
		}

		private boolean force(JApplet applet)
		{
			// A missing parameter forces downloads; only text before the first comma counts, so
			// "12,abc" compares as "12".
			String version = applet.getParameter("cache_version");
			if (version == null)
			{
				return true;
			}
			version = StringUtils.getBefore(version, ",", version);
			try
			{
				File versionFile = new File(getCompileDir() + "/version");
				// A matching stored version skips the download; otherwise the new version is saved
				// and downloads are forced, and an I/O failure also forces them.
				if (versionFile.isFile() && version.equals(IOUtils.loadTextFile(versionFile)))
				{
					return false;
				}
				else
				{
					IOUtils.saveTextFile(versionFile, version);
					return true;
				}
			}
			catch (IOException e)
			{
				return true;
			}
		}

		private void maybeDownload(JApplet applet, File file, boolean force) throws IOException, MalformedURLException
		{
			// A jar is downloaded when it is absent or a download is forced.
			if (!file.isFile() || force)
			{
				InetUtils.download(new URL(getFixedCodeBase(applet) + "/jar/" + file.getName()), file);
			}
		}

		@Debug
		protected String getFixedCodeBase(JApplet applet)
		{
			URL codeBase = applet.getCodeBase();
			// A file code base maps to a fixed local server address; otherwise the code base is
			// used with a trailing "/jar/" removed.
			return codeBase.getProtocol().equals("file") ? "http://localhost:8080/ocw" : StringUtils.removeTail(codeBase.toString(), "/jar/");
		}

		private void setErrorText(RichViewRendererBase errorPane, String errorText)
		{
			// Appends to the pane, so callers clear it first.
			errorPane.getRootSection().addChild(Paragraph.createPreformated(errorText));
			errorPane.setBackground(new Color(255, 240, 240));
		}
	}

	@Override
	public boolean hasToolbar()
	{
		return true;
	}

	@Override
	public JToolBar[] getToolbars(final ActionContext context, final JToolBar[] oldToolbar)
	{
		// Only the first old toolbar is passed on, so the array must not be empty.
		return new JToolBar[] { new ToolbarController(context, oldToolbar[0]).getToolbar() };
	}

	private class ToolbarController extends DrawingElementView.ToolbarController
	{
		private Actions	actions;

		public ToolbarController(final ActionContext context, final JToolBar oldToolbar)
		{
			super(context, oldToolbar, "customBox");
		}

		@Override
		protected Actions getActions()
		{
			// Actions are created lazily, once per controller.
			if (actions == null)
			{
				actions = new Actions(context);
			}
			return actions;
		}

		@Override
		protected JToolBar createToolbar(final String name)
		{
			return new DrawingElementView.ToolBar(name);
		}

		@Override
		public ToolBar getToolbar()
		{
			return (ToolBar) toolbar;
		}

		@Override
		public void fillToolbar()
		{
			super.fillToolbar();
			// Colour and properties buttons are added after the base buttons.
			toolbar.addSeparator();
			toolbar.add(new ToolbarButton(getActions().actionBackColor));
			toolbar.add(new ToolbarButton(getActions().actionForeColor));
			toolbar.add(new ToolbarButton(getActions().actionBorderColor));
			toolbar.addSeparator();
			toolbar.add(new ToolbarButton(getActions().properties));
		}
	}

	private class ContextMenuController extends DrawingElementView.ContextMenuController
	{
		private Actions	actions;

		public ContextMenuController(final ActionContext context)
		{
			super(context);
		}

		@Override
		protected Actions getActions()
		{
			if (actions == null)
			{
				actions = new Actions(context);
			}
			return actions;
		}

		@Override
		protected void createMenu()
		{
			super.createMenu();

			// The base menu gets a separator, a title with the model icon and the properties item.
			menu.add(new JSeparator());
			menu.add(new MenuTitle(s("customBox"), CustomBoxView.this.getModel().getIcon()));
			menu.add(new JMenuItem(getActions().properties));
		}
	}

	@Override
	public JComponent[] getContextMenu(final ActionContext context, final MouseEvent event)
	{
		return new ContextMenuController(context).getContextMenu();
	}

	@Override
	public String toString()
	{
		return "[v]" + getModel().toString();
	}

	public static class DrawingTool extends DrawingView.PrototypeDrawingTool
	{
		private CustomBox	prototype;
		private CustomBox	instance;

		public DrawingTool(final CustomBox prototype, final IMeasureContext context)
		{
			super(prototype, context);
			this.prototype = prototype;
		}

		@Override
		public CustomBox getInstance()
		{
			return instance;
		}

		@Override
		public boolean processMouseDrag(final Point dragStart, final Point point, final DrawContext context, final boolean smooth, final boolean ctrl, final SnapPoint snap)
		{
			final DrawingView drawing = getDrawing(context);
			if (instance == null)
			{
				// The first drag event adds a copy of the prototype to the drawing, placed at the
				// truncated drag start.
				instance = CloneContext.clone(prototype);
				drawing.getModel().addChild(instance);
				instance.setTopLeft(Drawing.truncate(dragStart, smooth, snap));
			}
			// The minimum size is 0.1x0.1: top-left (10,10) dragged to (5,12) gives (-5,2), which
			// becomes (0.1,2).
			instance.setSize(new Size(Drawing.truncate(point, smooth, snap).diff(instance.getTopLeft())).max(new Size(0.1, 0.1)));
			final CustomBoxView view = (CustomBoxView) instance.locateView(drawing);
			view.invalidateLayout();
			view.measure(context);
			drawing.repaint(context);
			return true;
		}

		@Override
		public boolean processMouseClick(final Point point, final MouseEvent event, final ActionContext context)
		{
			// Clearing the instance makes the next drag start a new box.
			instance = null;
			return true;
		}

		@Override
		public void finishMouseDrag(final DrawContext context)
		{
			if (instance != null)
			{
				// One change event is fired when the drag ends, not on every drag step.
				instance.fireChange();
				instance = null;
			}
		}

		@Override
		public void updateToolbar(final ViewElement.ToolBar toolbar, final ActionContext context)
		{
			toolbar.removeAll();
			new ToolbarControllerBase(context, toolbar, "New Box")
			{
				private Actions	actions;

				@Override
				public void fillToolbar()
				{
					super.fillToolbar();
					this.toolbar.add(new ToolbarButton(getActions().properties));
				}

				@Override
				protected Actions getActions()
				{
					if (actions == null)
					{
						// getActiveViews returns the tool's prototypeView, so the properties
						// action edits the prototype.
						actions = new Actions(this.context) {
							@Override
							public IViewElement[] getActiveViews()
							{
								return new IViewElement[] { prototypeView };
							}
						};
					}
					return actions;
				}
			}.fillToolbar();
		}
	}
}
