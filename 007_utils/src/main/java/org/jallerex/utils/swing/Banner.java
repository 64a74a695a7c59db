/*
 * Header strip that paints white fading to light blue on the right, plus a right-aligned icon, a
 * bold title and a subtitle wrapped into lines. Its preferred, minimum and maximum sizes are all
 * the same, and they are set by the border and icon only, never by the text.
 */
package org.jallerex.utils.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.jallerex.utils.paragraph.Paragraph;

public class Banner extends JComponent{
	private Icon icon;
	private BannerSpec spec;

	/**
	 * Plain holder of the banner's title, subtitle and icon; any of them may be null.
	 */
	public static class BannerSpec{
		String title;
		String subTitle;
		Icon icon;
		
		public BannerSpec(String title,String subTtitle,Icon icon){
			this.title=title;
			subTitle=subTtitle;
			this.icon=icon;
		}
	}
	
	public Banner(BannerSpec spec){
		setBorder(new EmptyBorder(5,5,10,20));
		this.spec=spec;
		this.icon=spec!=null?spec.icon:null;
		setFocusable(false);
	}

	@Override
	public Dimension getPreferredSize() {
		Insets insets=getInsets();
		// With the default border and no icon, this is 25 wide and max(35,0)+15 = 50 high.
		return new Dimension(
				insets.left+insets.right+(icon!=null? icon.getIconWidth(): 0)
			,	insets.top+insets.bottom+Math.max(35,icon!=null?icon.getIconHeight():0));
	}
	
	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	@Override
	public void setBorder(Border border) {
		super.setBorder( border );
	}
	
	@Override
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2=(Graphics2D)g;
		Paint paint=g2.getPaint();
		g2.setColor(Color.WHITE);
		// The rightmost strip, three heights wide, gets the gradient: at a height of 50 it is 150
		// wide, and the rest is plain white.
		int w=getHeight()*3;
		g2.fillRect(0, 0, getWidth()-w,getHeight());
		g2.setPaint(new GradientPaint(getWidth()-getHeight()/2, 0, 
				new Color(255,255,255), getWidth(), getHeight(), 
				new Color(192, 204, 255)));
		g2.fillRect(getWidth()-w,0,w,getHeight());
		g2.setPaint(paint);
		g2.setColor(Color.BLACK);
		
		if(icon!=null){
			icon.paintIcon(this,g,getWidth()-icon.getIconWidth()-getInsets().right,(getHeight()-icon.getIconHeight())/2);
		}

		MySwingUtils.setTextAntialiasing( g, true );
		g.setColor(Color.BLACK);
		if(spec!=null&&spec.title!=null){
			g.setFont(new Font("Dialog", Font.BOLD, 14));
			g.drawString(spec.title, 10, 20);
		}
		if(spec!=null&&spec.subTitle!=null){
			g.setFont(new Font("Dialog", Font.PLAIN, 12));
			// Paragraph.format is given 60 and a newline separator, and the result is split into
			// lines drawn at x 20, starting at y 38 and spaced 16 apart.
			String[] lines =Paragraph.format( spec.subTitle, 60, "\n" ).split("\n");
			int y=38;
			for( String line : lines){
				g.drawString(line, 20, y);
				y+=16;
			}
		}
		
		super.paintComponent(g);
	}

}
