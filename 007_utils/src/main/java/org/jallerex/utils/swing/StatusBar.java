/*
 * Builds a status bar panel with a separator on top, a wide message label in the middle and a row
 * of extra fields on the right. A one-shot timer can dismiss a message, clearing its text,
 * background and progress fill together. Extra fields are listed in display order, so setField and
 * setFieldIcon address them by index.
 */
package org.jallerex.utils.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.math.MathUtils;

public class StatusBar extends JPanel {
	
	/**
	 * Preferred height of a one-character label, so that fixed-width fields match the height of a
	 * line of text.
	 */
	private int height=new JLabel("x").getPreferredSize().height;
	
	private JLabel longField;
	private Box otherFieldsPanel;
	
	private Double ratio;
	

	private ArrayList<JComponent> otherFields = new ArrayList<JComponent>();
	
	public StatusBar() {
		this.setLayout(new BorderLayout());
		this.setBorder(new EmptyBorder(2, 2, 2, 2));

		this.add(new JSeparator(),BorderLayout.PAGE_START);
		
		// A single space rather than empty text keeps the label one text line tall.
		this.add(longField=new JLabel(" ") {
			@Override
			protected void paintComponent(Graphics g) {
				// When a ratio is set, the left part of the label is filled with translucent blue
				// after the background and text are painted. For example, a ratio of 0.25 on a
				// 400-pixel label fills 100 pixels.
				super.paintComponent(g);
				if (ratio!=null) {
					g.setColor(new Color(0,0,255,32));
					g.fillRect(0, 0, MathUtils.round(getWidth()*ratio), getHeight());
				}
			}
		},BorderLayout.CENTER);
		// Opaque so that the background set by setColor is painted; a JLabel is transparent by
		// default.
		longField.setOpaque(true);
		

		this.add(otherFieldsPanel=new Box(BoxLayout.X_AXIS),BorderLayout.LINE_END);
		
		// The vertical separator goes first in the box: addField appends after it and
		// addFieldFront inserts before it.
		addSeparator();
		
		
		reset();
	}
	
	public void setRatio(Double ratio) {
		this.ratio = ratio;
		repaint();
	}

	public void setRatio(double num, double den) {
		// For example, setRatio(3, 4) stores 0.75, which fills three quarters of the label.
		this.ratio = num/den;
		repaint();
	}

	public void addField(int width) {
		JLabel label = new JLabel();

		label.setPreferredSize(new Dimension(width,height));
		
		addField(label);
	}

	public void addField(JComponent comp) {
		otherFields.add(comp);
		otherFieldsPanel.add(Box.createHorizontalStrut(5));
		otherFieldsPanel.add(comp);
	}
	
	public void addFieldFront(JComponent comp) {
		// Inserting at 0 shifts every existing field index up by one, and the new field sits
		// before its gap and the separator.
		otherFields.add(0,comp);
		otherFieldsPanel.add(Box.createHorizontalStrut(5),0);
		otherFieldsPanel.add(comp,0);
	}

	private void addSeparator() {
		otherFieldsPanel.add(new JSeparator(JSeparator.VERTICAL));
	}
	
	/**
	 * Started only by setMessage, which sets its initial delay and turns repeats off before each
	 * restart.
	 */
	private Timer timer = new Timer(10000, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			reset();
			resetColor();
			setRatio(null);
		}
	});
	
	public void setMessage(String message) {
		setMessage(message, 0);
	}
	
	public void setColor(Color color) {
		longField.setBackground(color);
	}

	public void setColor(Color color, float weight) {
		longField.setBackground(ColorManager.mixColors(color,UIManager.getColor("Label.background"), weight));
	}
	

	public void setMessage(String message, int dismissDelay) {
		// The background is reset first, so a colour for this message must be set after this call.
		resetColor();
		longField.setText(message);
		if (message==null) {
			setRatio((Double)null);
		}
		// A delay of zero or less leaves the message up, while a positive delay restarts the
		// countdown and replaces any earlier pending dismissal.
		if (message!=null && dismissDelay>0) {
			timer.setInitialDelay(dismissDelay);
			timer.setRepeats(false);
			timer.restart();
		}
	}

	public void reset() {
		longField.setText(" ");
		setRatio((Double)null);
	}

	public void setField(int index, String message) {
		// ArrayList.get throws for an index outside the added fields, and components that are not
		// a JLabel are left unchanged.
		JComponent comp = otherFields.get(index);
		if (comp instanceof JLabel) {
			((JLabel)comp).setText(message);
		}
	}

	public void setFieldIcon(int index, Icon icon) {
		JComponent comp = otherFields.get(index);
		if (comp instanceof JLabel) {
			((JLabel)comp).setIcon(icon);
		}
	}

	private void resetColor() {
		longField.setBackground(UIManager.getColor("Label.background"));
	}

	/**
	 * Demo that shows a frame whose status bar holds a message and one 200-pixel field.
	 */
	public static void main(String[] args) {
		MyFrame frame = new MyFrame();
		MySwingUtils.initLookAndFeel();
		
		frame.setSize(800, 600);

		StatusBar bar = new StatusBar();
		bar.setMessage("The message");
		bar.addField(200);
		bar.setField(0, "Field1");
		
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(new JLabel("xxx"),BorderLayout.CENTER);
		frame.getContentPane().add(bar,BorderLayout.PAGE_END);
      	frame.makeMainWindow();
      	frame.setVisible(true);
	}





}
