/*
 * A panel that restores the sizes of listed components from OptionsCache when layout info is set,
 * and saves them again in disposed. Both steps use the same class and keys.
 */
package org.jallerex.utils.swing;

import java.awt.LayoutManager;

import javax.swing.JPanel;

import org.jallerex.utils.lang.OptionsCache;

public class PersistentLayoutPanel extends JPanel implements DisposeListener {
    private MyDialog.LayoutInfo infos[];
    private Class layoutClass;

    public PersistentLayoutPanel(LayoutManager layout) {
        super(layout);
    }

    public PersistentLayoutPanel() {
    }

    private void restoreInfos() {
        if(infos != null) {
            for(MyDialog.LayoutInfo info : infos) {
                OptionsCache.restoreSize(info.getComp(), layoutClass, info.getKey(), info.getDimension());
            }
        }
    }

    public void setLayoutInfo(MyDialog.LayoutInfo ... infos) {
        setLayoutInfo(getClass(), infos);
    }

    /**
     * Sizes are restored at once, so the listed components must exist before this call. The
     * one-argument form uses the runtime class as the key owner.
     */
    public void setLayoutInfo(Class clazz, MyDialog.LayoutInfo ... infos) {
        this.infos = infos;
        this.layoutClass = clazz;
        restoreInfos();
    }

    @Override public void disposed() {
        if(infos != null) {
            for(MyDialog.LayoutInfo info : infos) {
                OptionsCache.saveSize(info.getComp(), layoutClass, info.getKey());
            }
        }
    }
}
