package org.jallerex.utils.swing;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

/**
 * Компонент для повышения заметности заголовков меню. Делается на базе JMenuItem, но меняет свои
 * цвета чтобы поднять контраст.
 * 
 */
public class MenuTitleOld extends JMenuItem {
	public MenuTitleOld(String title) {
		super(title);
		// Disabled so the title cannot be triggered. The disabled icon is set too, so the icon is
		// shown unchanged.
		setEnabled(false);
		Color color = UIManager.getColor("Button.select");
		// Falls back when the look and feel defines no "Button.select" colour.
		if(color == null) color = UIManager.getColor("Label.background");
       	setBackground(color);
	}
	public MenuTitleOld(String title, Icon icon) {
		this(title);
		setIcon(icon);
		setDisabledIcon(icon);
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
	}
}
