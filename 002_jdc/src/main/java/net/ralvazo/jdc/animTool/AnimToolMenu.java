/*
 * Builds the animation tool's menu bar of File, Edit and Help menus, and each action forwards its
 * work to the owning AnimToolFrame. The Edit actions look up the frame's current RichView and
 * document at every call and do not cache them, so they follow whichever document is loaded.
 * Shared bundle keys are localized through text, and strings specific to this class through label,
 * both using the menu bar's locale.
 */
package net.ralvazo.jdc.animTool;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.jallerex.i18n.I18nBundle;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.io.export.pdf.PdfExporter;
import org.jallerex.richDoc.io.export.swf.SwfGraphics;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.view.ActionControllerBase;
import org.jallerex.utils.gui.help.HelpFrame;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.swing.KeyBoundMenuItem;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.MyCheckBoxMenuItem;
import org.jallerex.utils.swing.MyMenu;

public class AnimToolMenu extends JMenuBar {
	/**
	 * Owning window. Every action delegates to it, and the view and document are read from it on
	 * demand.
	 */
	private AnimToolFrame frame;

	public AnimToolMenu(AnimToolFrame frame) {
		this.frame = frame;

		// The order of these add calls sets the left-to-right order of the menus.
		add(createFileMenu());
		add(createEditMenu());

		add(createHelpMenu());
	}

	private JMenu createHelpMenu() {
		JMenu helpMenu = new MyMenu(text("help"));

		helpMenu.add(new AbstractAction("Help Contents...") {
			public void actionPerformed(ActionEvent e) {
				// The help file is picked from the menu bar's locale and the key "jdc".
				HelpFrame.showHelp(frame, HelpFrame.getHelpFile(getLocale(),
						"jdc"));
			}
		});

		return helpMenu;
	}

	private JMenu createEditMenu() {
		JMenu editMenu = new MyMenu(text("edit"));

		editMenu.add(new KeyBoundMenuItem(new MyAbstractAction(text("undo"),
				KeyStroke.getKeyStroke("control Z")) {

			public void actionPerformed(ActionEvent e) {
				getDocument().undo();
			}

			@Override
			public boolean isEnabled() {
				// Swing asks for isEnabled whenever it needs it, so the result is recomputed on
				// each call. A missing view, document or undo manager disables the item instead of
				// throwing.
				boolean enabled = super.isEnabled()
						&& getDocument() != null
						&& getDocument().getUndoManager() != null
						&& getDocument().getUndoManager().canUndo();
				String name = enabled ? getDocument().getUndoManager()
						.getUndoDisplayName(getLocale()) : null;
				// Also rewrites the label on each query: the localized "undo" text followed by a
				// space and the undo manager's display name, or the bare text when nothing can be
				// undone.
				putValue(Action.NAME, text("undo")
						+ (name != null ? " " + name : ""));

				return enabled;
			}
		}));

		editMenu.add(new KeyBoundMenuItem(new MyAbstractAction(text("redo"),
				KeyStroke.getKeyStroke("control Y")) {

			public void actionPerformed(ActionEvent e) {
				getDocument().redo();
			}

			@Override
			public boolean isEnabled() {
				// Mirrors undo, using canRedo and the redo display name.
				boolean enabled = super.isEnabled()
						&& getDocument() != null
						&& getDocument().getUndoManager() != null
						&& getDocument().getUndoManager().canRedo();
				String name = enabled ? getDocument().getUndoManager()
						.getRedoDisplayName(getLocale()) : null;
				putValue(Action.NAME, text("redo")
						+ (name != null ? " " + name : ""));

				return enabled;
			}
		}));

		editMenu.addSeparator();
		editMenu.add(new MyCheckBoxMenuItem(new MyAbstractAction(
				label("editMode")) {
			public void actionPerformed(ActionEvent e) {
				// Flips the frame's mode. The check state is read back from the frame in
				// isSelected rather than stored in the item.
				frame.setEditMode(!frame.isEditMode());
			}

			public boolean isSelected() {
				return frame.isEditMode();
			}
		}));

		editMenu.addSeparator();
		editMenu.add(new JMenuItem(new AbstractAction(label("copyAnimation")) {
			public void actionPerformed(ActionEvent e) {
				RichView view = getRichView();
				// Selects the first Drawing found below the root section, then copies that
				// selection through a controller built on the view's action context.
				view.setSelection(view.locateView(view.getDocument()
						.getRootSection().getFirstGrandchildOfType(
								Drawing.class)));
				ActionControllerBase ac = new ActionControllerBase(view
						.createActionContext());
				ac.copySelection(false);
			}
		}));

		editMenu.addSeparator();
		JCheckBoxMenuItem animate = new JCheckBoxMenuItem(new AbstractAction(
				label("animate")) {
			public void actionPerformed(ActionEvent e) {
				frame.toggleAnimate();
			}
		});
		// The initial check state is read from the frame once, when the menu is built. After that
		// the JCheckBoxMenuItem toggles itself on each click.
		animate.setSelected(frame.isAnimating());
		editMenu.add(animate);

		editMenu.add(new JMenuItem(new AbstractAction(
				label("animationRules") + "...") {
			public void actionPerformed(ActionEvent e) {
				frame.showRulesDialog();
			}
		}));

		editMenu.addSeparator();
		// JMenu.add(Action) builds the menu item from the action itself, bound to Ctrl+F5.
		editMenu.add(new MyAbstractAction("Run Realtime Simulation", KeyStroke
				.getKeyStroke("control F5")) {

			public void actionPerformed(ActionEvent e) {
				frame.runRealtimeSimulation();
			}
		});
		return editMenu;
	}

	protected Document getDocument() {
		RichView view = getRichView();
		// Returns null when the frame has no view. The undo and redo isEnabled checks rely on this
		// null.
		return view != null ? view.getDocument() : null;
	}

	private RichView getRichView() {
		return frame.getRichview();
	}

	private JMenu createFileMenu() {
		JMenu fileMenu = new JMenu(text("file"));

		fileMenu.add(new JMenuItem(new MyAbstractAction(text("open") + "...",
				KeyStroke.getKeyStroke("control O")) {
			public void actionPerformed(ActionEvent e) {
				frame.open();
			}
		}));

		fileMenu.add(new JMenuItem(new MyAbstractAction(text("save") + "...",
				KeyStroke.getKeyStroke("control S")) {
			public void actionPerformed(ActionEvent e) {
				frame.save();
			}
		}));

		fileMenu.add(createFileExportMenu());

		return fileMenu;
	}

	private JMenu createFileExportMenu() {
		JMenu fileMenu = new JMenu(text("export"));

		// Each export icon is loaded as "icon16.png" from the resources of the matching exporter
		// class.
		fileMenu.add(new JMenuItem(new AbstractAction(
				label("adobeFlash"), ResourceManager.getIcon(
						"icon16.png", SwfGraphics.class)) {
			public void actionPerformed(ActionEvent e) {
				frame.exportToSwf();
			}
		}));
		fileMenu.add(new JMenuItem(new AbstractAction(
				"PDF", ResourceManager.getIcon(
						"icon16.png", PdfExporter.class)) {
			public void actionPerformed(ActionEvent e) {
				frame.exportToPdf();
			}
		}));

		return fileMenu;
	}

	private String text(String txt) {
		// Shared bundle lookup, used for common keys such as "undo" or "file".
		return I18nBundle.localize(txt, getLocale());
	}

	private String label(String label) {
		// Lookup specific to this class, keyed on getClass().
		return MyLocalizable
				.s(getClass(), getLocale(), label);
	}

}
