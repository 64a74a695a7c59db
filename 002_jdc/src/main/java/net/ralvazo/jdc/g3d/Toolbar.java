/*
 * Toolbar with play, stop and repeat buttons and a time slider that drives the 3D scene. A 30 ms
 * Swing timer sets the slider from the seconds elapsed since Play. Each update evaluates every
 * rule against the first plot and pushes the result to the scene, and dragging the slider does the
 * same. Scene, plots and rules are supplied through setters, and updates do nothing until the
 * scene and the rules are set.
 */
package net.ralvazo.jdc.g3d;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.ralvazo.jdc.animTool.AnimationToolbar;

import org.jallerex.plot.Plot;
import org.jallerex.plot.Plots;
import org.jallerex.utils.lang.DoubleRange;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.MySlider;
import org.jallerex.utils.swing.ToolbarButton;

public class Toolbar extends JToolBar {
	private MySlider slider;

	private Timer timer = new Timer(30, new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			tick();
		}
	});

	/**
	 * Wall-clock milliseconds recorded when Play is pressed, and reset when a repeat wraps.
	 */
	private long animStart;
	
	/**
	 * Repeat is on unless the cached option is exactly "false", and the Repeat button writes it
	 * back.
	 */
	protected boolean repeat = !"false".equals(OptionsCache.get(
			getClass(), "repeat"));
	
	private IX3DScene scene;
	
	private Plots plots;
	
	private ArrayList<Rule> rules;

	public Toolbar() {
		add(new ToolbarButton(new MyAbstractAction("Play", ResourceManager
				.getIcon("play.png", AnimationToolbar.class), "Start Animation") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Play restarts the animation from zero instead of resuming.
				animStart = System.currentTimeMillis();
				timer.start();
			}
		}));

		add(new ToolbarButton(new MyAbstractAction("stop", ResourceManager
				.getIcon("stop.png", AnimationToolbar.class), "Stop Animation") {

			@Override
			public void actionPerformed(ActionEvent e) {
				timer.stop();
			}
		}));
		
		add(new ToolbarButton(new MyAbstractAction("Repeat", ResourceManager
				.getIcon("loop.png", AnimationToolbar.class), "Repeat") {

			@Override
			public void actionPerformed(ActionEvent e) {
				repeat = !repeat;
				((ToolbarButton) e.getSource()).setSelected(repeat);

				OptionsCache.put(Toolbar.this.getClass(), "repeat", repeat);
			}

			@Override
			public boolean isSelected() {
				return repeat;
			}
		}));

		
		add(slider = new MySlider());
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		slider.setMinorTickSpacing(200);
		
		Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
		
		for (int i = 0; i < 100; i++)
			labelTable.put((10000 * i) / 100, new JLabel(String.valueOf(i)));
		
		slider.setValue(0);
		slider.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				JSlider source = (JSlider) e.getSource();
				// Only changes made while the user drags cause an update, because tick already
				// updates the scene after moving the slider itself.
				if (source.getValueIsAdjusting()) {
					updateAnimation();
				}
			}
		});
	}

	protected void tick() {
		// Elapsed seconds, e.g. 1500 ms since Play gives 1.5.
		double time = (System.currentTimeMillis() - animStart) / 1000.;

		// Past the slider's upper bound, the animation either stops or restarts from zero,
		// depending on repeat.
		if (time > slider.getRange().getTo()) {
			
			if (!repeat) {
				timer.stop();
				return;
			} else {
				time = 0;
				animStart = System.currentTimeMillis();
			}
		}

		slider.setRealValue(time);

		updateAnimation();
	}

	public void update(int upperTime) {
		slider.setMaximum(upperTime);
	}
	
	public void updateAnimation() {
		double time = slider.getRealValue();

		if (scene != null && rules != null) {
			for (Rule rule : rules) {
				// Every rule is evaluated against the first plot only.
				rule.updateNode(rule.getX3dNode(), scene, plots.get(0), time);
			}
		}
	}

	public void setRange(DoubleRange range) {
		slider.setRange(range);
	}

	public void setScene(IX3DScene scene) {
		this.scene = scene;
	}

	public void setPlots(Plots plots) {
		this.plots = plots;
	}

	public void setRules(ArrayList<Rule> rules) {
		this.rules = rules;
	}
}
