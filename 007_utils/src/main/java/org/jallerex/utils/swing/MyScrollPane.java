/*
 * A scroll pane whose size persists through OptionsCache under a given class and key. The size is
 * restored at construction and saved again on every resize.
 */
package org.jallerex.utils.swing;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollPane;

import org.jallerex.utils.lang.OptionsCache;

public class MyScrollPane extends JScrollPane {
    public MyScrollPane(Component inner, final Class clazz, final String key) {
        super(inner);
        
        OptionsCache.restoreSize(this, clazz, key);

        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                OptionsCache.saveSize(MyScrollPane.this, clazz, key);
            }
        });
    }
}
