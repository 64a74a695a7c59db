/*
 * Shows Baloon popups in the popup layer of a JLayeredPane, one per pane, anchored near its
 * bottom-right corner and optionally hidden by a timer. A shared instance is created lazily by
 * getInstance.
 */
package org.jallerex.utils.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.Timer;

import org.jallerex.utils.geom.geom2d.Point;

/**
 * Baloonを時間管理して親パネルを管理する
 */
public class BaloonManager {
	private static BaloonManager instance;

	/**
	 * 時間指定つきで親へ追加
	 * @param comp
	 * @param b
	 * @param delay
	 */
	public void addBaloon(JComponent comp, final Baloon b, int delay) {
		// Does nothing when comp has no layered pane.
		JLayeredPane pane = MySwingUtils.getLayeredPane(comp);
		if (pane != null) {
			addBaloon(pane, b, delay);
		}
	}

	/**
	 * At most one resize listener per pane; the current balloon is the pane's client property.
	 */
	private WeakHashMap<JLayeredPane, PaneListener> paneListeners = new WeakHashMap<JLayeredPane, PaneListener>();

	/**
	 * 親パネル管理
	 */
	private static class PaneListener extends ComponentAdapter {
		protected JLayeredPane pane;
		
		public PaneListener(JLayeredPane pane){
			this.pane=pane;
		}
	}

	/**
	 * Baloonを表示/時間指定つきで非表示
	 * @param pane
	 * @param b
	 * @param delay
	 */
	public void addBaloon(JLayeredPane pane, final Baloon b, int delay) {
		// The pane's previous balloon is removed here rather than when it is hidden, so at most
		// one balloon stays in the pane.
		Baloon oldBaloon = (Baloon) pane.getClientProperty(BaloonManager.class);
		if (oldBaloon != null) {
			pane.remove(oldBaloon);
		}
		pane.putClientProperty(BaloonManager.class, b);
		pane.add(b, JLayeredPane.POPUP_LAYER);

		PaneListener lis = paneListeners.get(pane);
		if (lis == null) {
			// The pane field is given null, so the handler takes the pane from the event. On each
			// resize the current balloon is re-anchored and laid out again.
			lis = new PaneListener(null) {
				@Override
				public void componentResized(ComponentEvent e) {
					JLayeredPane pane = (JLayeredPane) e.getComponent();
					Baloon b = (Baloon) pane.getClientProperty(BaloonManager.class);
					if (b != null) {
						b.setPoint(new Point(pane.getWidth() - 12, pane.getHeight() - 8));
						b.validateData();
						pane.revalidate();
						pane.repaint();
					}
				}
			};
			pane.addComponentListener(lis);
			paneListeners.put(pane, lis);
		}
		// The anchor is 12 in from the right and 8 up from the bottom, so an 800x600 pane gives
		// (788, 592). The balloon must already be in the pane, because validateData reads the
		// parent size.
		b.setPoint(new Point(pane.getWidth() - 12, pane.getHeight() - 8));
		b.validateData();
		b.setVisible(true);
		b.repaint();

		// A one-shot timer hides this balloon after delay milliseconds; a delay of 0 or less
		// leaves it shown until it is closed or replaced.
		if (delay > 0) {
			Timer timer = new Timer(delay, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					b.setVisible(false);
				}
			});
			timer.setRepeats(false);
			timer.start();
		}
	}

	/**
	 * インスタンス取得
	 * 
	 * @return instance
	 */
	public static BaloonManager getInstance() {
		if (instance == null) {
			instance = new BaloonManager();
		}
		return instance;
	}
}
