/*
 * A transparent panel that uses BorderLayout unless a layout manager is given. `addRow` adds a
 * left-aligned horizontal strip of components, and `s` looks up strings from a resource bundle
 * chosen by class and locale. `setLayoutInfo` restores the sizes of components through
 * OptionsCache at once and remembers them. `disposed` later saves those same sizes under the same
 * class, so nothing is saved unless `setLayoutInfo` ran first.
 */
package org.jallerex.utils.swing;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.jallerex.utils.i18n.ResourceBundleUtils;
import org.jallerex.utils.lang.OptionsCache;

/**
 * JPanelを継承しておりレイアウトとしてはBorderLayoutが使われる。
 */
public class MyPanel extends JPanel implements DisposeListener {
    public MyPanel(String title) {
        super(new BorderLayout());
        setBorder(new TitledBorder(title));
        setOpaque(false);
    }

    public MyPanel() {
        super(new BorderLayout());
        setOpaque(false);
    }
    /**
     * 指定したLayoutManagerで初期化する。
     */
    public MyPanel(LayoutManager mgr) {
        super(mgr);
        setOpaque(false);
    }

    /**
     * コンポーネントの並びをBoxLayoutの左詰のHozizontalBoxと同様に行う。
     * Struts(10)やGlue.にも対応している。
     *
     * @param components
     */
    public void addRow(JComponent... components) {
        JPanel panel = new JPanel();
        // The row takes this panel's opacity, and each child is made transparent, so one
        // background shows through.
        panel.setOpaque(isOpaque());
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        int b = 5;
        panel.setBorder(BorderFactory.createEmptyBorder(b, b, b, b));
        for (int i = 0; i < components.length; i++) {
            components[i].setOpaque(false);

            // A 10-pixel strut goes only between neighbours: three components get two struts.
            if (i != 0) {
                panel.add(MyDialog.createHorizontalStrut(10));
            }

            panel.add(components[i]);
        }

        // Trailing glue takes up any extra width, which keeps the components packed to the left.
        panel.add(Box.createHorizontalGlue());

        // With the default BorderLayout, adding without a constraint puts the row in the center
        // region.
        add(panel);
    }

    protected String s(String key) {
        // `getClass()` is the runtime class, so a subclass reads its own bundle.
        return s(key, getClass(), getLocale());
    }

    protected static String s(String key, Class clazz, Locale locale) {
        return ResourceBundleUtils.getBundle(clazz, locale).getString(key);
    }

    public void disposed() {
        if (infos != null) {
            for (MyDialog.LayoutInfo info : infos) {
                // `layoutClass` and `infos` are the ones from the most recent `setLayoutInfo`
                // call.
                OptionsCache.saveSize(info.getComp(), layoutClass, info.getKey());
            }
        }
    }

    private MyDialog.LayoutInfo[] infos;
    private Class layoutClass;

    public void setLayoutInfo(Class clazz, MyDialog.LayoutInfo... infos) {
        this.infos = infos;
        this.layoutClass = clazz;
        if (infos != null) {
            for (MyDialog.LayoutInfo info : infos) {
                // Sizes are applied immediately, so the components must already exist when this is
                // called.
                OptionsCache.restoreSize(info.getComp(), layoutClass, info.getKey(),
                        info.getDimension());
            }
        }
    }

    public void setLayoutInfo(MyDialog.LayoutInfo... infos) {
        // The runtime class becomes the key namespace for restoring and saving.
        setLayoutInfo(getClass(), infos);
    }
}
