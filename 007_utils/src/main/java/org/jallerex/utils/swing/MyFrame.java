/*
 * A JFrame that restores and saves chosen component sizes through OptionsCache, can become the
 * application's main window, which exits on close, and offers localized-text helpers.
 * restoreOrPack applies the saved component sizes and frame state, or packs and centers if no
 * state is stored. dispose saves the component sizes back, and closing a frame set up as main
 * window or with saved state also stores the frame state. Exceptions thrown while processing
 * events are reported through ProgressDialog.
 */
package org.jallerex.utils.swing;

import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.swing.JFrame;

import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.OptionsCache;

public class MyFrame extends JFrame {

	private MyDialog.LayoutInfo[] infos;
	private Class layoutClass;


	/**
	 * Only this constructor sets DISPOSE_ON_CLOSE; the titled one keeps JFrame's default close
	 * operation.
	 */
	public MyFrame() {
		super();
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}
	public MyFrame(String title) {
		super(title);
	}
	/**
	 * Sizes are saved before MySwingUtils is notified and before the frame itself is disposed.
	 */
	@Override
	public void dispose() {
		saveLayoutInfos();
		MySwingUtils.notifyDispose(this);
		super.dispose();
	}

	private void saveLayoutInfos() {
		if (infos != null) {
			for (MyDialog.LayoutInfo info : infos) {
				OptionsCache.saveSize(info.getComp(), layoutClass, info.getKey());
			}
		}
	}

	public void makeMainWindow() {
		makeMainWindow(null);
	}
	public void makeMainWindow(final Runnable action) {
		makeMainWindow(action, false);
	}
	public void makeMainWindow(boolean saveState) {
		makeMainWindow(null, saveState);
	}
	/**
	 * Component sizes are restored first. When OptionsCache reports no stored frame state, the
	 * frame is packed and centered on screen instead.
	 */
	public void restoreOrPack() {
		restoreInfos();
		if (!OptionsCache.restoreFrameState(this)) {
			pack();
			setLocationRelativeTo(null); // center
		}
	}
	private void restoreInfos() {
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

	private static HashSet<Frame> frameSet = new HashSet<Frame>();
	/**
	 * On windowClosed, which follows disposal, it saves the frame state if asked, then runs
	 * action, then exits with status 0.
	 */
	public void makeMainWindow(final Runnable action, final boolean saveState) {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				if (saveState) {
					OptionsCache.saveFrameState(MyFrame.this);
				}
				if (action != null) {
					action.run();
				}
				System.exit(0);
			}
		});
	}
	/**
	 * Saves the frame state when the frame closes, without exiting.
	 */
	public void makeSaveState() {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				OptionsCache.saveFrameState(MyFrame.this);
			}
		});
	}
	protected String s(String key) {
		return MyLocalizable.s(getClass(), getLocale(), key);
	}
	protected String s(String key, Object... params) {
		return MyLocalizable.s(getClass(), getLocale(), key, params);
	}
	protected String s(String key, Class clazz) {
		return MyLocalizable.s(clazz, getLocale(), key);
	}
	protected String s(String key, Locale locale) {
		return MyLocalizable.s(getClass(), locale, key);
	}
	public void setVisibleAwt(final boolean visible) {
		MySwingUtils.invokeInAwt(new Runnable() {
			public void run() {
				setVisible(visible);
			}
		});
		
	}
	/**
	 * Any Throwable from event processing is reported through ProgressDialog and goes no further.
	 */
	protected void processEvent(AWTEvent e) {
		try {
			super.processEvent(e);
		} catch (Throwable t) {
			ProgressDialog.reportException(this, t);
		}
	}
	/**
	 * One image is set directly, and an empty array does nothing. For several images,
	 * setIconImages(List) is looked up by reflection, and if that fails only the first image is
	 * used.
	 */
	protected void setIconImages(Image... images) {
		if (images.length == 1) {
			setIconImage(images[0]);

		} else if (images.length > 1) {
			try {
				getClass().getMethod("setIconImages", List.class).invoke(this, Arrays.asList(images));
			} catch (Exception e) {
				// fall back to a single icon
				setIconImage(images[0]);
			}
		} 
	}


}
