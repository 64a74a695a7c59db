/*
 * A tooltip that paints a RichViewLabel in place of plain text when the tip text is markup
 * starting with "<section". setTipText builds and sizes the label. getPreferredSize,
 * paintComponent and addNotify/removeNotify then defer to it while it is not null. Plain text sets
 * the label to null and falls back to ordinary JToolTip behavior.
 */
package org.jallerex.richDoc.tooltip;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JToolTip;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.Style;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.swing.RichViewLabel;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Vector;

public class RichTooltip extends JToolTip {

	protected RichViewLabel label = new RichViewLabel() {
		
	    // Repaints only the changed element's area, shifted by the label insets into tooltip
	    // coordinates.
	    public void invalidateElement(IViewElement element) {
	        super.invalidateElement(element);
	        Insets insets = getInsets();
	        Rectangle bounds = ViewElement.getAbsoluteBounds(element);
	        if (bounds != null) {
	        	RichTooltip.this.repaint(bounds.move(new Vector(insets.left, insets.top)).toAwtCeil());
	        }
	    };
		
	};
	
	public RichTooltip() {
		super();
		label.setRendererMode(true);
	}

	@Override
	public Dimension getPreferredSize() {
		// Returns the size that setTipText gave the label, not a newly computed preference.
		if (label != null) {
			return label.getSize();
		}
		return super.getPreferredSize();
	}

	@Override
	public void addNotify() {
		super.addNotify();
		if (label != null) {
			label.setAnimationEnabled(true);
		}
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		if (label != null) {
			label.setAnimationEnabled(false);
		}
	}

	@Override
	public void setTipText(String tipText) {
		// Only text that begins with "<section" is parsed as rich markup.
		if (tipText != null && tipText.startsWith("<section")) {
			
			label.setOpaque(true);
			label.setBackground(UIManager.getColor("ToolTip.background"));
			{
				int g = 2;
				label.setBorder(new EmptyBorder(g,g,g,g));
			}	
			int prefWidth = 400;
			label.setPreferredWidth(prefWidth);
			configureLabel();
			
			label.setContent(Section.fromMarkup(tipText));
			label.getDocument().rebuildAnimations();
			label.setAnimationEnabled(true);
			label.setSize(label.getPreferredSize());
			// widen the label until it is no longer taller than wide
			for (; prefWidth < 1000 && label.getHeight() > label.getWidth();) {
				// Starting from 400, each pass adds a fifth (400, 480, 576, 691, 829, 994, 1192)
				// while the label is taller than wide. No pass starts once the width has reached
				// 1000, so 1192 is the widest possible.
				prefWidth += prefWidth/5;
				label.setPreferredWidth(prefWidth);
				label.invalidateLayout();
				label.setSize(label.getPreferredSize());
			}

		} else {
			label = null;
			super.setTipText(tipText);
		}
	}

	/**
	 * Tightens paragraph margins and removes left indents in cells for a compact tip. It assumes
	 * the display styles contain p, td and td.p.
	 */
	protected void configureLabel() {
		IStyles styles = label.getStyles(RichView.StyleCategory.DISPLAY);
		Style p = styles.get("p");
		p.putValue(new StyleValue("marginTop", 0.1f, false));
		p.putValue(new StyleValue("marginBottom", 0.1f, false));
		Style td = styles.get("td");
		td.putValue(new StyleValue("marginLeft", 0f, false));
		Style tdP = styles.get("td.p");
		tdP.putValue(new StyleValue("marginLeft", 0f, false));
	}

	protected void paintComponent(Graphics g) {
		if (label != null) {
			label.paint(g);
		} else {
			super.paintComponent(g);
		}
	}
}
