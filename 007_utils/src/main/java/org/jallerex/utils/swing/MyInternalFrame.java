/*
 * A JInternalFrame that wraps its content in a padded inner panel and restores its bounds from
 * OptionsCache when built, with a fallback of 600 by 400 at position 100,100. It saves those
 * bounds and any tracked component sizes on dispose. A static registry lists the frames currently
 * added to a container. A size can be given in logical units, which MySwingUtils converts to
 * pixels once a Graphics is available.
 */
package org.jallerex.utils.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jallerex.utils.lang.OptionsCache;

public class MyInternalFrame extends JInternalFrame {
	/**
	 * Filled in addNotify and emptied in removeNotify; getFrames returns a copy as an array.
	 */
	private static ArrayList<MyInternalFrame> frames = new ArrayList<MyInternalFrame>();
	/**
	 * Logical size, 40 by 30 by default, converted to pixels by MySwingUtils.physicalDimension.
	 */
	private Dimension logicalSize = new Dimension(40, 30);
	private boolean pendingSizeChange;
	protected JPanel innerFrame = new JPanel(new BorderLayout());

	private MyDialog.LayoutInfo[] infos;
	private Class layoutClass;

	public MyInternalFrame() {
		super();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(innerFrame);
		innerFrame.setBorder(MySwingUtils.createGapBorder());
		setClosable(true);
		setIconifiable(true);
		setResizable(true);
		setMaximizable(true);
		OptionsCache.restoreBounds(this, new Rectangle(100, 100, 600, 400));

	}
	/**
	 * The change is applied later on the event queue. If the frame has no Graphics yet, it stays
	 * pending until initSize(Graphics, Font) is called.
	 */
	public void setLogicalSize(Dimension logicalSize) {
		this.logicalSize = logicalSize;
		pendingSizeChange = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				MyInternalFrame.this.initSize();
			}
		});
	}
	private synchronized void initSize() {
		if (pendingSizeChange && getGraphics() != null) {
			setSize(MySwingUtils.physicalDimension(this, logicalSize));
			pendingSizeChange = false;
		}
	}
	/**
	 * Applies the pending size with the given Graphics and Font, even before the frame is
	 * displayable.
	 */
	public synchronized void initSize(Graphics g, Font f) {
		if (pendingSizeChange) {
			setSize(MySwingUtils.physicalDimension(g, f, logicalSize));
			pendingSizeChange = false;
		}
	}
	public JPanel getInnerFrame() {
		return innerFrame;
	}
	@Override
	public void addNotify() {
		super.addNotify();
		frames.add(this);
	}

	public void removeNotify() {
		super.removeNotify();
		frames.remove(this);
	}

	public static MyInternalFrame[] getFrames() {
		return frames.toArray(new MyInternalFrame[0]);
	}
	public void dispose() {
		MySwingUtils.notifyDispose(this);
		OptionsCache.saveBounds(this);
		saveLayoutInfos();
		super.dispose();
	}
	public void restoreLayout() {
		if (infos != null) {
			for (MyDialog.LayoutInfo info : infos) {
				OptionsCache.restoreSize(info.getComp(), layoutClass, info.getKey(), info.getDimension());
			}
		}
	}

	public void setLayoutInfo(MyDialog.LayoutInfo... infos) {
		setLayoutInfo(getClass(), infos);
	}

	public void setLayoutInfo(Class clazz, MyDialog.LayoutInfo... infos) {
		this.infos = infos;
		this.layoutClass = clazz;
	}
	private void saveLayoutInfos() {
		if (infos != null) {
			for (MyDialog.LayoutInfo info : infos) {
				OptionsCache.saveSize(info.getComp(), layoutClass, info.getKey());
			}
		}
	}

}
