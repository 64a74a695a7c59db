/*
 * Builds the editor window's menu bar from a shared JdcActions set and the JdcManagerFrame it
 * serves. The constructor stores the frame first and then adds the File, Edit, Insert and Help
 * menus. Each action looks the frame up through getFrame() when it fires, so it acts on the editor
 * and documentation mode the frame has at that moment. Save, Update and Restore choose between the
 * LaTeX editor and the WYSIWYG editor by the frame's DocMode. An IOException from Save, Restore or
 * Emergency Backups is shown through ProgressDialog.reportException instead of being thrown.
 */
package net.ralvazo.jdc;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.KeyStroke;

import net.ralvazo.jdc.addOns.FixForceAndVelocityArrows;

import org.jallerex.i18n.I18nBundle;
import org.jallerex.utils.gui.help.HelpFrame;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.misc.textEditor.TextWidget;
import org.jallerex.utils.misc.textEditor.TextWidgetActions;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.MyMenu;
import org.jallerex.utils.swing.MyRadioMenuItem;

public class JdcMenubar extends JMenuBar
{
	/**
	 * Frame that every action works on. It must be set before any menu is built, because the
	 * Animate item reads it during construction.
	 */
	private JdcManagerFrame frame;
	
	
	public JdcMenubar(JdcActions actions, JdcManagerFrame frame)
	{
		this.frame = frame;
		// Menus appear left to right in the order they are added here.
		add(createFileMenu(actions));
		add(createEditMenu());
		add(createInsertMenu(actions));
		add(createHelpMenu());
	}

	/**
	 * Holds one entry that runs FixForceAndVelocityArrows under a progress dialog. An IOException
	 * from that run is rethrown unchecked through Exceptions.wrap, so it leaves the Runnable and
	 * is not reported here.
	 */
	private JMenu createFixesMenu(JdcActions actions)
	{
		JMenu menu = new MyMenu("Fixes");
		menu.add(new AbstractAction("Fix Velocity & Force Arrows")
		{
			public void actionPerformed(ActionEvent e)
			{
				ProgressDialog.doLengthyOperation(JdcMenubar.this, "Processing...", new Runnable()
				{

					public void run()
					{
						try
						{
							new FixForceAndVelocityArrows().run();
						}
						catch (IOException ex)
						{
							throw Exceptions.wrap(ex);
						}
					}
				});
			}
		});
		return menu;
	}

	private JMenu createHelpMenu()
	{
		JMenu menu = new MyMenu(localize("help"));

		menu.add(new AbstractAction("Help Contents...")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The help file is chosen by this menu bar's locale together with the "jdc" key.
				HelpFrame.showHelp(getFrame(), HelpFrame.getHelpFile(getLocale(), "jdc"));
			}
		});
		return menu;
	}

	private String localize(String key)
	{
		// Resolves the key through I18nBundle using this component's locale.
		return I18nBundle.localize(key, getLocale());
	}

	private JMenu createSettingsMenu(JdcActions actions)
	{
		JMenu menu = new JMenu("Settings");
		JMenu docMode = new MyMenu("Documentation Mode");
		menu.add(docMode);
		// Each radio item's isSelected asks the frame for its current DocMode, so the checked item
		// follows the frame. It reports false while the frame is null.
		MyRadioMenuItem modeWysiwyg = new MyRadioMenuItem(new MyAbstractAction("WYSIWYG Mode")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				getFrame().setDocMode(DocMode.wysiwyg);
			}

			public boolean isSelected()
			{
				return getFrame() != null && getFrame().getDocMode() == DocMode.wysiwyg;
			}
		});
		MyRadioMenuItem modeLatex = new MyRadioMenuItem(new MyAbstractAction("LaTeX Mode")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				getFrame().setDocMode(DocMode.latex);
			}

			public boolean isSelected()
			{
				return getFrame() != null && getFrame().getDocMode() == DocMode.latex;
			}
		});
		docMode.add(modeWysiwyg);
		docMode.add(modeLatex);
		return menu;
	}

	private JMenu createEditMenu()
	{
		JMenu menu = new JMenu("Edit");

		// getWidget is called each time an action runs, and it returns the frame's LaTeX editor in
		// every documentation mode.
		TextWidgetActions actions = new TextWidgetActions()
		{
			public TextWidget getWidget()
			{
				return getFrame().getLatexEditor();
			}
		};

		menu.add(actions.createUndoItem());
		menu.add(actions.createRedoItem());
		menu.add(actions.createFindAction());
		menu.add(actions.createFindNextAction());

		return menu;
	}

	private JMenu createFileMenu(JdcActions actions)
	{
		JMenu menu = new JMenu("File");

		// Ctrl+S saves the frame's current document.
		menu.add(new MyAbstractAction("Save", KeyStroke.getKeyStroke("control pressed S"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					getFrame().saveCurrent();
				}
				catch (IOException ex)
				{
					ProgressDialog.reportException(JdcMenubar.this, ex);
				}
			}
		});
		menu.add(new MyAbstractAction("Update", KeyStroke.getKeyStroke("control shift pressed U"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// In LaTeX mode this calls maybeUpdate(false) on the LaTeX editor. Any other mode
				// calls update() on the WYSIWYG editor.
				if (getFrame().getDocMode() == DocMode.latex)
					getFrame().getLatexEditor().maybeUpdate(false);
				else
					getFrame().getEditor().update();
			}
		});
		menu.add(new MyAbstractAction("Restore Original Documentation")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// In LaTeX mode the LaTeX editor is reloaded. Otherwise the WYSIWYG editor
					// restores its original documentation.
					if (getFrame().getDocMode() == DocMode.latex)
						getFrame().getLatexEditor().reload();
					else
						getFrame().getEditor().restoreOriginalDocumentation();
				}
				catch (IOException ex)
				{
					ProgressDialog.reportException(JdcMenubar.this, ex);
				}
			}
		});
		menu.add(new MyAbstractAction("Emergency Backups")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					getFrame().getEditor().emergencyBackups();
				}
				catch (IOException ex)
				{
					ProgressDialog.reportException(JdcMenubar.this, ex);
				}
			}
		});
		final JCheckBoxMenuItem mAnimate = new JCheckBoxMenuItem(new MyAbstractAction("Animate", KeyStroke
				.getKeyStroke("control alt A"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Flips the editor's animation flag on each activation.
				getFrame().getEditor().setAnimationEnabled(
						!getFrame().getEditor().isAnimationEnabled());
			}

		});
		// The initial check mark copies the editor's flag, and the null check keeps it unchecked
		// when there is no frame.
		mAnimate.setSelected(getFrame() != null && getFrame().getEditor().isAnimationEnabled());
		menu.add(mAnimate);
		return menu;
	}

	protected JdcManagerFrame getFrame()
	{
		return frame;
	}

	private JMenu createInsertMenu(JdcActions actions)
	{
		JMenu menu = new JMenu("Insert");
		// These are the same Action objects the toolbar uses, so enabling or disabling one affects
		// both places.
		menu.add(actions.getActionDiagram());
		menu.add(actions.getActionSymbol());
		menu.add(actions.getActionPlot());
		menu.add(actions.getActionSites());
		menu.add(actions.getActionSystemParameters());
		menu.add(actions.getActionFormalEntities());
		menu.add(actions.getActionFormalParameters());
		menu.add(actions.getActionData());
		JMenu section = new JMenu("Section");
		// The Section submenu gets one item per title action, in the order getTitleActions returns
		// them.
		for (Action action : actions.getTitleActions())
		{
			section.add(action);
		}
		menu.add(section);
		return menu;
	}

	/**
	 * Reporting the preferred size as the minimum keeps layouts that honour minimum sizes from
	 * shrinking the bar.
	 */
	@Override
	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}
}
