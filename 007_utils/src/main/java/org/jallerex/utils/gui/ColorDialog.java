/*
 * Modal color picker that adds an alpha value to a JColorChooser. A slider and a spinner, kept
 * equal, hold the alpha from 0 to 255. A preview paints a gradient from the plain chosen color to
 * that color with the alpha, over a checkerboard, and any change in the chooser, slider or spinner
 * repaints it. showDialog opens the dialog and returns getColor(true) after it closes.
 */
package org.jallerex.utils.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Shape;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySwingUtils;

public class ColorDialog extends MyDialog {
	private JColorChooser chooser;
	private JSlider tranSlider;
	private JComponent previewPanel;
	private JSpinner tranSpinner;
	
	public ColorDialog(Dialog parent, Color iniCol) {
		super(parent);
		init(iniCol);
	}
	public ColorDialog(Frame parent, Color iniCol) {
		super(parent);
		init(iniCol);
	}
	private void init(Color iniCol) {
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		setTitle("Choose Color");
		setModal(true);
		// A null color falls back to opaque black, so the alpha controls start at 255.
		if(iniCol == null)
			iniCol = Color.BLACK;
		chooser = new JColorChooser(iniCol);
		getContentPane().add(chooser);
		// An empty preview panel hides the chooser's own preview; the gradient preview added below
		// replaces it.
		chooser.setPreviewPanel(new JPanel());
		getContentPane().add(createTransparencyPanel());
		getContentPane().add(previewPanel = createPreviewPanel());
		getContentPane().add(createOkCancelPanel());
		
		// The alpha controls exist only once createTransparencyPanel has run, and they are set
		// before the listeners are attached.
		tranSlider.setValue(iniCol.getAlpha());
		tranSpinner.setValue(new Integer(iniCol.getAlpha()));
		chooser.getSelectionModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				previewPanel.repaint();
			}
		});
		tranSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				previewPanel.repaint();
				// The slider and spinner listeners update each other; the loop ends because each
				// model fires only when its value really changes.
				tranSpinner.setValue(new Integer(tranSlider.getValue()));
			}
		});
		tranSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				tranSlider.setValue(((Integer)tranSpinner.getValue()).intValue());
				previewPanel.repaint();
			}
		});
		pack();
	}
	public static Color showDialog(Component parent, Color iniCol) {
		ColorDialog dialog = createDialogTypes(parent, ColorDialog.class, Color.class, iniCol);
		dialog.setVisible(true);
		// The color, with the chosen alpha, is returned only for return code OK; any other code
		// gives null.
		return dialog.getReturnCode() == OK? dialog.getColor(true): null;
	}

	private static class PreviewComponent extends JComponent {
		private ColorDialog dialog;

		public PreviewComponent(JColorChooser chooser, ColorDialog dialog) {
			this.dialog = dialog;
		}
		public Dimension getPreferredSize() {
			return new Dimension(
					MySwingUtils.physicalDimension(this, new Dimension(5, 5)));
		}
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			g.setColor(Color.BLACK);
			Insets insets = getInsets();
			final int step = 10;
			Shape oldClip = g.getClip();
			// Clipping to the area inside the border keeps the checkerboard and the full-size
			// gradient fill off the border.
			g.setClip(insets.left, insets.top, getWidth() - (insets.left + insets.right), getHeight() - (insets.top + insets.bottom));
			// checkerboard background so that transparency is visible
			for (int j = 0; j < getHeight() / step; j++) {
				for (int i = 0; i < getWidth() / step; i++) {
					// Squares go where column and row parity differ, e.g. (1,0) but not (0,0); the
					// counts truncate, so a width of 95 gives 9 columns.
					if ((i & 1) != (j & 1))
						g.fillRect(i * step + insets.left, j * step + insets.top,
								step, step);
				}
			}
			Paint oldPaint = g2.getPaint();
			// The top-left corner shows the chooser's color as it is, and the bottom-right shows
			// the same color with the slider's alpha.
			g2.setPaint(new GradientPaint(0, 0, dialog.getColor(false),
					getWidth(), getHeight(), dialog.getColor(true)));
			g.fillRect(0, 0, getWidth(), getHeight());
			g2.setPaint(oldPaint);
			g.setClip(oldClip);
		}
	}
	
	private JComponent createPreviewPanel() {
		previewPanel = new PreviewComponent(chooser, this);
		previewPanel.setBorder(new CompoundBorder(new TitledBorder("Preview"),
				MySwingUtils.createGapBorder()));
		return previewPanel;
	}

	private JComponent createTransparencyPanel() {
		Box panel = new Box(BoxLayout.X_AXIS);
		panel.add(tranSlider = new JSlider(0, 255));
		// Major ticks every 85 fall on 0, 85, 170 and 255, and minor ticks every 17 give 15 steps;
		// the labels mark only the two ends.
		tranSlider.setMajorTickSpacing(85);
		tranSlider.setMinorTickSpacing(17);
		tranSlider.setPaintLabels(true);
		tranSlider.setPaintTicks(true);
		tranSlider.setLabelTable(CollectionUtils.constructHashtable(
				new Object[] { new Integer(0), new Integer(255) },
				new Object[] { new JLabel("Transparent"), new JLabel("Opaque") }));
		panel.setBorder(new TitledBorder("Transparency"));
		Box subPanel = new Box(BoxLayout.Y_AXIS);
		subPanel.add(Box.createVerticalGlue());
		subPanel.add(tranSpinner = new JSpinner(
				new SpinnerNumberModel(0, 0, 255, 10)) {
					public Dimension getPreferredSize() {
						// Pinning these sizes to the minimum keeps BoxLayout from stretching the
						// spinner; the glue around it centers it vertically.
						return getMinimumSize();
					}
					public Dimension getMaximumSize() {
						return getMinimumSize();
					}
				}, "First");
		subPanel.add(Box.createVerticalGlue());
		panel.add(subPanel);
		return panel;
	}

	public Color getColor(boolean transparent) {
		Color c = chooser.getColor();
		if(!transparent)
			return c;
		// With true, the alpha is replaced by the slider's value, e.g. red (255,0,0) with the
		// slider at 128 gives (255,0,0,128).
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), tranSlider.getValue());
		
	}
	public static void main(String[] args) {
	}
}
