/*
 * Puts a HelpPanel in an internal frame whose location is restored from OptionsCache when the
 * frame is built and saved again on dispose. The constructors differ only in how the panel is
 * created, and navigate passes a display ID on to the panel.
 */
package org.jallerex.utils.gui.help;

import java.awt.BorderLayout;

import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.swing.MyInternalFrame;

public class HelpInternalFrame extends MyInternalFrame
{
    private HelpPanel panel;

    public HelpInternalFrame(IInputStreamFactory factory)
    {
        panel = new HelpPanel(factory);
        init();
    }

    public HelpInternalFrame(Class clazz)
    {
        panel = new HelpPanel(clazz);
        init();
    }

    public HelpInternalFrame(Class clazz, String displayID)
    {
        panel = new HelpPanel(clazz, displayID);
        init();
    }

    private void init()
    {
        getInnerFrame().setLayout(new BorderLayout());
        getInnerFrame().add(panel);
        setTitle(panel.getTitle());
        setFrameIcon(ResourceManager.getIcon("icon.png", getClass()));
		// The location is restored before pack, so pack changes only the size.
		OptionsCache.restoreLocation(this);
        pack();
    }

    @Override
    public void dispose()
    {
		OptionsCache.saveLocation(this);
        super.dispose();
    }

    public void navigate(String displayID)
    {
        panel.navigate(displayID);
    }
}
