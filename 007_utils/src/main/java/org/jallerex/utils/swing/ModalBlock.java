package org.jallerex.utils.swing;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;

/**
 * Полезный клас, чтобы работать с модальными диалогами через многотредовость.
 */
@SuppressWarnings("serial")
public class ModalBlock {
	private class ModalDialog extends JDialog {
		public ModalDialog(Frame frame) {
			super(frame);
			setModal(true);
			// Zero size and a far-off location keep the dialog out of sight while it still blocks
			// input to the frame.
			setSize(new Dimension(0,0));
			setLocation(Short.MAX_VALUE, Short.MAX_VALUE);
			addKeyListener(new KeyAdapter(){
				@Override
				public void keyPressed(KeyEvent e) {
					if(e.getKeyCode()==KeyEvent.VK_ESCAPE){
						// Escape sets terminated, so a later stop() does not dispose the dialog
						// again.
						terminated=true;
						dispose();
					}
				}
			});
		}
	}

	private volatile ModalDialog dialog;
	/** Фрейм, в пределах которого надо заблокировать работу.
	 */
	private Frame frame;
	
	private volatile boolean terminated;
	
	public ModalBlock(Frame frame) {
		this.frame = frame;
	}
	
	public boolean start() {
		if(dialog != null) throw new RuntimeException("ModalDialog.start can be called only once");
		dialog = new ModalDialog(frame);
		// Showing a modal dialog blocks until it is disposed. The result is true if stop() ended
		// it and false if Escape did.
		dialog.setVisible(true);
		return stopped;
	}

	public boolean isVisible() {
		return dialog != null && dialog.isVisible();
	}
	
	private volatile boolean stopped=false;
	
	public void stop() {
		// Waits for start() to create and show the dialog, so stop() may run on another thread
		// before start().
		while(dialog == null || (!terminated && !dialog.isVisible()))
			try{Thread.sleep(1);}catch(InterruptedException e){}
		stopped=true;
		if(!terminated) dialog.dispose();
	}
}
