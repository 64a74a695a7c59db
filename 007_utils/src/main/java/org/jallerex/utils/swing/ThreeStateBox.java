/*
 * A check box with a third, indeterminate state, kept in a nullable Boolean field that takes the
 * place of the button model's own selection bit. A custom model moves the state on each click and
 * reports only true as selected, so ordinary selection listeners see indeterminate as unchecked.
 * Clicks also notify a separate set of explicit listeners, which setSelected never reaches. While
 * the state is indeterminate, painting adds a small filled square over the check icon, in a color
 * sampled from the look-and-feel icon.
 */
package org.jallerex.utils.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;

public class ThreeStateBox extends MyCheckBox
{
	/**
	 * Null means indeterminate; the model reads this field instead of its own SELECTED bit.
	 */
	private Boolean selected  = false;
	/**
	 * Check icon size from the look and feel, read on first paint and reused after that.
	 */
	private Dimension iconSize;

	public ThreeStateBox(final String key, final Class clazz, final Locale locale)
	{
		super(key, clazz, locale);
		// The field's initializer and the new model drop the state that the parent restored.
		final boolean restored = super.isSelected();
		setModel();
		setSelected(restored);
	}

	public ThreeStateBox()
	{
		setModel();
	}

	public ThreeStateBox(final String label)
	{
		super(label);
		setModel();
	}

	/**
	 * Only fireExplicitChange notifies these, and the model calls it only after a click, so
	 * changes made by code do not reach them.
	 */
	private ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();
	
	public void addExplicitChangeListener(final ChangeListener listener)
	{
		listeners.add(listener);
	}

	public void removeExplicitChangeListener(final ChangeListener listener)
	{
		listeners.remove(listener);
	}

	public void fireExplicitChange()
	{
		for(final ChangeListener l : listeners)
			l.stateChanged(new ChangeEvent(this));
	}

	private void setModel()
	{
		setModel(new DefaultButtonModel()
		{
			@Override
			public void setPressed(final boolean b)
			{
				// Same guard and state-mask update as the library model, but a release while armed
				// cycles the field instead of toggling the SELECTED bit.
				if( (isPressed() == b) || !isEnabled())
					return;
	
				if(b)
					stateMask |= PRESSED;
				else
					stateMask &= ~PRESSED;
	
				// cycle unchecked -> checked -> indeterminate -> unchecked
				if(!b && isArmed())
				{
					if(selected == null)
						selected = false;
					else if(selected)
						selected = null;
					else
						selected = true;
					
					fireStateChanged();
					fireExplicitChange();
				}
			}
			
			@Override
			public boolean isSelected()
			{
				// Indeterminate reads as unselected, so the stock icon draws an empty box under
				// the square that paintComponent adds.
				return selected != null && selected;
			}
		});
	}

	public void setSelected(final Boolean selected)
	{
		this.selected = selected;
		// The field is already written, so the model reports the new value here and oldSelected
		// always equals superSelected. The parent setter first gets the opposite value, which
		// passes the model's no-change check and fires. The second call then matches and returns
		// early.
		final boolean oldSelected = super.isSelected();
		final boolean superSelected = selected != null ? selected : false;
		if(oldSelected == superSelected)
			super.setSelected(!oldSelected);
		super.setSelected(superSelected);
	}

	@Override
	public void setSelected(final boolean b)
	{
		// The model reads the field, so the parent setter would see no change; the Boolean
		// overload makes the model fire. Like the parent, an unchanged state fires nothing.
		if(selected == null || selected != b)
			setSelected(Boolean.valueOf(b));
	}

	public Boolean getSelected()
	{
		return selected;
	}

	Size INT_RECT_SIZE = new Size(5, 5);
	private Color checkColor;

	@Override
	protected void paintComponent(final Graphics g)
	{
		if(iconSize == null)
		{
			final Icon icon = UIManager.getIcon("CheckBox.icon");
			iconSize = new Dimension(icon.getIconWidth(), icon.getIconHeight());
		}
		super.paintComponent(g);
		if(selected == null)
		{
			g.setColor(getCheckColor());
			final Insets insets = getInsets();
			// The icon is taken to sit at the left inset, centered vertically. With height 23,
			// insets of 2 and 2 and a 13-pixel icon, eHeight is 19 and the icon top is 2 + 3 = 5.
			final int eHeight = (getHeight() - insets.top - insets.bottom);
			final Rectangle iconRect = new Rectangle(
					insets.left,
					insets.top + (eHeight - iconSize.height) / 2,
					iconSize.width,
					iconSize.height);
			final Point center = iconRect.getCenter();
			// A zero-size rectangle at the icon center, grown by half of INT_RECT_SIZE and rounded
			// to AWT integers.
			final java.awt.Rectangle rect = new Rectangle(center,new Size(0, 0)).inflate(INT_RECT_SIZE.scale(0.5)).toAwtRound();
			g.fillRect(rect.x, rect.y, rect.height, rect.width);
		}
	}

	// picks the color along the icon's middle row that differs most from its background
	private Color getCheckColor()
	{
		if(checkColor == null)
		{
			// A selected box, so the painted icon contains its check mark; the pixel at (2,2) is
			// taken as the background.
			final JCheckBox box = new JCheckBox((String) null,true);
			final Icon icon = UIManager.getIcon("CheckBox.icon");
			final BufferedImage image = new BufferedImage(icon.getIconWidth(),icon.getIconHeight(),BufferedImage.TYPE_INT_ARGB);
			final Graphics2D g = image.createGraphics();
			icon.paintIcon(box, g, 0, 0);
			
			double maxDist = 0;
			
			final Color back = new Color(image.getRGB(2,2),true); 
			// Scans the middle row except its first and last columns. If no pixel differs from the
			// background, checkColor stays null and the sampling runs again on the next call.
			for(int i = 1; i < icon.getIconWidth()-1; i++)
			{
				final Color c = new Color(image.getRGB(i,icon.getIconHeight()/2),true);
				final double dist = ColorManager.distance(c, back);
				if(dist > maxDist)
				{
					maxDist = dist;
					checkColor = c;
				}
			}
		}
		return checkColor;
	}

	/**
	 * Demo that shows one box in a main window.
	 */
	public static void main(final String[] args)
	{
		MySwingUtils.initLookAndFeel();
		final MyFrame frame = new MyFrame();
		frame.makeMainWindow();
		frame.getContentPane().add(new ThreeStateBox("The Box"));
		frame.pack();
		frame.setVisible(true);
	}
}
