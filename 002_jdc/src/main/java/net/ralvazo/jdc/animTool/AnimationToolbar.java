/*
 * A toolbar with play, stop and repeat buttons and a time slider, driving the animation of the
 * first Drawing in the view's document. Slider and animation stay in step in both directions. The
 * view's animation listener moves the slider as time advances, and a drag by the user stops
 * playback and pushes the slider position into the animation. ToolbarInterface supplies the
 * slider's upper time and the plots. The repeat flag is persisted through OptionsCache.
 */
package net.ralvazo.jdc.animTool;

import java.awt.event.ActionEvent;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jallerex.plot.Plots;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.model.Animation;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.ToolbarButton;

public class AnimationToolbar extends JToolBar {

	private JSlider slider;
	private ToolbarInterface ti;
	private RichView view;
	protected boolean repeat;

	public Animation getAnimation() {
		return view.getDocument().getRootSection()
				.getFirstGrandchildOfType(Drawing.class).getAnimation();
	}

	public AnimationToolbar(ToolbarInterface ti, final RichView view,
			boolean details) {
		this.ti = ti;
		this.view = view;
		// Repeat is on unless the stored option is exactly "false", so a missing option also gives
		// true.
		repeat = !"false".equals(OptionsCache.get(getClass(), "repeat"));

		add(new ToolbarButton(new MyAbstractAction(label("play"), ResourceManager
				.getIcon("play.png", getClass()),
				label("startAnimation")) {
			public void actionPerformed(ActionEvent e) {
				// Pressing play when the slider sits at its maximum first rewinds the animation.
				if (slider.getValue() == slider.getMaximum())
					getAnimation().restart();

				// Playback is only enabled once plots are available.
				if (AnimationToolbar.this.ti.getPlots() != null)
					view.setAnimationEnabled(true);
			}
		}));
		add(new ToolbarButton(new MyAbstractAction(label("stop"), ResourceManager
				.getIcon("stop.png", getClass()),
				label("stopAnimation")) {
			public void actionPerformed(ActionEvent e) {
				view.setAnimationEnabled(false);
			}
		}));
		add(new ToolbarButton(new MyAbstractAction(label("repeat"), ResourceManager
				.getIcon("loop.png", getClass()),
				label("repeat")) {
			public void actionPerformed(ActionEvent e) {
				// The toggled flag is shown on the button and written back to OptionsCache.
				repeat = !repeat;
				((ToolbarButton) e.getSource()).setSelected(repeat);
				OptionsCache.put(AnimationToolbar.this.getClass(), "repeat", repeat);
			}

			public boolean isSelected() {
				return repeat;
			}
		}));

		slider = new JSlider();
		add(slider);

		slider.setMinimum(0);

		slider.setMaximum(ti.getUpperTime());
		if (details) {
			slider.setPaintTicks(true);
			slider.setPaintLabels(true);
			slider.setMajorTickSpacing(1000);
			slider.setMinorTickSpacing(200);
		}

		// Labels the value i*1000 as i, for i from 0 to 99, so each 1000-unit major tick shows 0,
		// 1, 2 and so on. They are painted only when details is true.
		Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
		for (int i = 0; i < 100; i++)
			labelTable.put(i * 1000, new JLabel(String.valueOf(i)));

		slider.setLabelTable(labelTable);

		slider.setValue(0);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				JSlider src = (JSlider) e.getSource();
				// Reacts only while the user drags. Programmatic setValue calls, such as the one
				// in the animation listener, do not feed back into the animation.
				if (src.getValueIsAdjusting()) {
					view.setAnimationEnabled(false);
					updateAnimation(slider.getValue());
				}
			}
		});

		view.addAnimationListener(new RichView.AnimationListener() {
			public void animationUpdated(Animation animation, int time) {
				slider.setValue(time);
				int upper = AnimationToolbar.this.ti.getUpperTime();
				// Once time passes the upper bound, repeat restarts the animation. Otherwise
				// playback stops and the slider is pinned at its maximum.
				if (time > upper)
					if (repeat)
						animation.restart();
					else {
						view.setAnimationEnabled(false);
						slider.setValue(slider.getMaximum());
					}
			}

		});
	}

	protected String label(String label) {
		return MyLocalizable
				.s(getClass(), getLocale(), label);
	}

	protected String label(String label, Object... p) {
		return MyLocalizable.s(getClass(),
				getLocale(), label, p);
	}

	public interface ToolbarInterface {
		Plots getPlots();

		int getUpperTime();
	}

	public void update(int upperTime) {
		slider.setMaximum(upperTime);
	}

	public void setTime(int value) {
		// Setting the value in code does not pass the adjusting check in the change listener, so
		// the animation is updated here explicitly.
		slider.setValue(value);
		updateAnimation(value);
	}

	private void updateAnimation(int value) {
		// Divides the slider value by the drawing's "timeScale" (default 1). For example, 3000
		// with a timeScale of 2 updates the animation to 1500.
		float multiplier = getAnimation().getDrawing()
				.getCustomStyleValue("timeScale", 1f);

		getAnimation().update(Math.round(value / multiplier));
		// Invalidates the drawing's view so it repaints in its new state.
		view.invalidateElement(view.locateView(view.getDocument()
				.getRootSection().getFirstGrandchildOfType(Drawing.class)));
	}
}
