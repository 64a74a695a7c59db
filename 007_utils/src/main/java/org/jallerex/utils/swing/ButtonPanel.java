/*
 * Lays out buttons in a row using a horizontal BoxLayout, with 5 above and below and a strut of 5
 * from MyDialog between neighbours, so n buttons get n-1 struts.
 */
package org.jallerex.utils.swing;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * ボタンを一定間隔で横に並べるパネル
 */
public class ButtonPanel extends JPanel{
	public ButtonPanel(JButton... buttons){
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBorder(new EmptyBorder(5,0,5,0));
		for(int i=0;i<buttons.length;i++){
			if(i!=0){
				add(MyDialog.createHorizontalStrut( 5 ));//ボタン間のスペース
			}
			add(buttons[i]);
		}
	}
}
