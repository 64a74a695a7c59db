/*
 * Checks that each setSelected that changes the state fires one model change event. The listener
 * records getSelected at that moment.
 */
package org.jallerex.utils.swing;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The math toolbars' three-state check box: model listeners hear each change of state.
 */
public class ThreeStateBoxTest {
	@Test
	public void settingAnotherStateNotifiesTheModelListeners() {
		ThreeStateBox box = new ThreeStateBox("displayed");
		List<Boolean> heard = new ArrayList<Boolean>();
		box.getModel().addChangeListener(e -> heard.add(box.getSelected()));
		box.setSelected(true);
		box.setSelected(true);
		box.setSelected((Boolean) null);
		box.setSelected(false);
		// The second setSelected(true) changes nothing and adds no entry.
		assertEquals(Arrays.asList(true, null, false), heard);
	}
}
