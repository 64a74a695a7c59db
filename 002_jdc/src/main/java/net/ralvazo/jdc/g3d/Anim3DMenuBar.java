/*
 * Builds a menu bar with a single Tools menu whose Set Viewpoint action opens a viewpoint wizard
 * over the panel's 3D component. On OK, it writes the chosen viewpoint into the scene text shown
 * in the panel's editor and into the panel's anim3d file.
 */
package net.ralvazo.jdc.g3d;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.misc.textEditor.Caret;
import org.jallerex.utils.misc.textEditor.DefaultTextEditorModel;
import org.jallerex.utils.misc.textEditor.TextWidget;
import org.jallerex.utils.swing.MyDialog;

public class Anim3DMenuBar extends JMenuBar {

	private Anim3DPanel panel;

	public Anim3DMenuBar(Anim3DPanel panel) {
		this.panel = panel;
		add(createToolsMenu());
	}

	private JMenu createToolsMenu() {
		JMenu menu = new JMenu("Tools");
		menu.add(new AbstractAction("Set Viewpoint") {
			public void actionPerformed(ActionEvent e) {
				ViewpointWizard wizard = new ViewpointWizard(panel
						.getX3dComp());
				try {
					wizard.loadViewpoint(panel.getAnim3dFile());

					if (MyDialog.launchOkCancelDialog(panel, "Viewpoint",
							wizard)) {
						TextWidget editor = panel.getEditor();
						String text = editor.getModel().getText();
						// Only the first "<Viewpoint" tag is replaced, from its '<' through the
						// first '>' after it, and that '>' is dropped because the tail starts at y
						// + 1. For example, "a<Viewpoint position='0 0 9'/>b" has x = 1, so the
						// result is "a" + replacement + "b". If either marker is missing, the
						// action returns and the viewpoint is not saved.
						int x = text.indexOf("<Viewpoint");
						if (x == -1) {
							return;
						}
						int y = text.indexOf(">", x);
						if (y == -1) {
							return;
						}
						String replacement = wizard.formatViewpointX3D();
						text = text.substring(0, x) + replacement
								+ text.substring(y + 1);
						((DefaultTextEditorModel) editor.getModel())
								.replaceAll("Set Viewpoint", text);
						editor.setCaret(new Caret(0, 0), false);
						// Saving runs only after the scene text was actually rewritten.
						wizard.saveViewpoint(panel.getAnim3dFile());
					}
				} catch (IOException ex) {
					// IOException is rethrown unchecked because actionPerformed cannot declare it.
					throw Exceptions.wrap(ex);
				}
			}
		});
		return menu;
	}
}
