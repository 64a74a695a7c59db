/*
 * BorderLayout panel with fluent helpers: each placement method adds a component to one region and
 * returns the panel so that calls chain, and setBrdr does the same for borders. Only the
 * no-argument constructor makes the panel non-opaque.
 */
package org.jallerex.utils.swing;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.jallerex.utils.i18n.MyLocalizable;

public class BLPanel extends MyPanel {
	public BLPanel(){
		super(new BorderLayout());
		setOpaque(false);
	}
	
	public BLPanel(int hgap,int lgap){
		super(new BorderLayout(hgap,lgap));
	}
	
	public BLPanel(int gap){
		super(new BorderLayout(gap, gap));
		
	}

	public BLPanel left(Component c){
		add(c,BorderLayout.LINE_START);
		return this;
	}
	public BLPanel right(Component c){
		add(c,BorderLayout.LINE_END);
		return this;
	}
	public BLPanel top(Component c){
		add(c,BorderLayout.PAGE_START);
		return this;
	}
	public BLPanel bottom(Component c){
		add(c,BorderLayout.PAGE_END);
		return this;
	}
	public BLPanel center(Component c){
		add(c,BorderLayout.CENTER);
		return this;
	}
	
	@Override
	protected String s(String key) {
		return MyLocalizable.s(getClass(), getLocale(), key);
	}
	
	public BLPanel setBrdr(Border border){
		super.setBorder(border);
		return this;
	}
	public BLPanel setBrdr(int gap){
		super.setBorder(new EmptyBorder(gap, gap, gap, gap));
		return this;
	}
}
