/*
 * Builds a Swing editor window around a RichView: a left column with a History tab above a split
 * of the global index tree and a model browser, the editor on the right and a status bar below.
 * Pane sizes, the editor scale and the history are restored from OptionsCache while the window is
 * built and written back in dispose. The history list and its table model share one ArrayList, so
 * every change to it goes through lruModel. Subclasses supply the index tree, the frame title,
 * saving and what opening a history entry does. Ctrl+F6 pops up a switcher over the same history
 * rows.
 */
package org.jallerex.richDoc.app;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.table.TableModel;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.io.ProfileLoggerBase;
import org.jallerex.richDoc.modelBrowser.ModelBrowserPanel;
import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.SystemStatus;
import org.jallerex.utils.misc.console.ConsoleIcon;
import org.jallerex.utils.swing.DragDropTree;
import org.jallerex.utils.swing.ListTableModel;
import org.jallerex.utils.swing.MyFrame;
import org.jallerex.utils.swing.MySplitPane;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.MyTable;
import org.jallerex.utils.swing.StatusBar;

abstract public class RichDocEditorFrameBase extends MyFrame {

  ////////////////////////////////////////////////////////////
  /////////////// C/D /////////////////////////////////////
  ////////////////////////////////////////////////////////////
  public RichDocEditorFrameBase(final boolean shutdownOnClose) {
    // The whole window is built inside the Runnable given to MySwingUtils.invokeInAwt.
    // shutdownOnClose is final so the anonymous class can capture it.
    MySwingUtils.invokeInAwt(new Runnable() {
      @Override
      public void run() {
        init(shutdownOnClose);
      }
    });
  }

  /**
   * The order matters: richView must exist before the model browser and the split panes that wrap
   * it, and the history model must exist before the double-click listener and the refresh timer
   * use lruList and lruModel.
   */
  private void init(final boolean shutdownOnClose) {
    setTitle(getFrameTitle());
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        // This handler calls dispose() itself. The flag makes save, dispose and the optional
        // System.exit run once, even if another windowClosed event arrives.
        if (!closedProcessed) {
          closedProcessed = true;
          save();
          dispose();
          if (shutdownOnClose) {
            System.exit(0);
          }
        }
      }
    });
    // createRichView and createTreeIndex are overridable hooks that run during init, and
    // ModelBrowserPanel is handed the same RichView that the editor scroll pane shows.
    richView = createRichView();
    treeGlobalToc = createTreeIndex();
    panelLocalToc = new ModelBrowserPanel(richView);
    rightSplit = new MySplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(treeGlobalToc) {
      @Override
      public Dimension getPreferredSize() {
        Dimension r = super.getPreferredSize();
        System.out.println(r);
        return r;
      }
    }, panelLocalToc);
    rightSplit.setBorder(null);
    // tabbed is assigned inline. createLruModel fills lruList and sets lruModel as a side effect
    // before the History table is made over it.
    rightOuterSplit = new MySplitPane(JSplitPane.VERTICAL_SPLIT, tabbed = new JTabbedPane(), rightSplit);
    tabbed.addTab("History", new JScrollPane(tableLru = new MyTable(createLruModel())));

    // Key bindings that reach the outer split are offered to processGlobalKey first. When it
    // returns true the key counts as handled and normal binding lookup is skipped.
    outerSplit = new MySplitPane(JSplitPane.HORIZONTAL_SPLIT, rightOuterSplit, new JScrollPane(richView)) {
      protected boolean processKeyBinding(final KeyStroke ks, final KeyEvent e, final int condition, final boolean pressed) {
        if (processGlobalKey(ks, e, condition, pressed)) {
          return true;
        }
        return super.processKeyBinding(ks, e, condition, pressed);
      }
    };

    outerSplit.setBorder(null);
    // The scale is stored as a string. Text such as "1.25" becomes 1.25f, and unparsable text
    // leaves RichView's own scale in place.
    String scale = OptionsCache.get(RichView.class, "scale");
    if (scale != null) {
      try {
        richView.setScale(Float.parseFloat(scale));
      } catch (Throwable e) {
        // keep the default scale
      }
    }

    getContentPane().add(outerSplit, BorderLayout.CENTER);
    createStatusBar();
    // Each key matches the one dispose passes to saveSize. The Dimension is the fallback used when
    // nothing has been saved yet.
    OptionsCache.restoreSize(treeGlobalToc, RichDocEditorFrameBase.class, "indexTree", new Dimension(200, 200));
    OptionsCache.restoreSize(tabbed, RichDocEditorFrameBase.class, "tabbed", new Dimension(200, 200));
    OptionsCache.restoreSize(panelLocalToc, RichDocEditorFrameBase.class, "modelTree", new Dimension(200, 200));
    OptionsCache.restoreSize(richView, RichDocEditorFrameBase.class, "editor", new Dimension(400, 400));
    restoreOrPack();
    setVisible(true);
    tableLru.addMouseListener(new MouseAdapter() {
          // Double-click detected in the table
          public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() > 1 && e.getButton() == MouseEvent.BUTTON1 &&
                    tableLru.getSelectedRow() != -1) {
              // The selected row is used directly as an index into lruList, the list that backs
              // lruModel.
              lruItemClicked(lruList.get(tableLru.getSelectedRow()));
            }
          }
        }
    );
    updateTitle();
    richView.requestFocus();
    // Every 10 * 1000 ms all history rows are reported as changed so they are redrawn. The timer
    // is kept so that dispose() can stop it.
    lruRefreshTimer = new Timer(10 * 1000, new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        lruModel.fireAllRowsChanged();
      }
    });
    lruRefreshTimer.start();
  }

  private TableModel createFavsModel() {
    return null;
  }

  /**
   * Default does nothing. It is called with the chosen history item on a double-click in the
   * History tab and when Ctrl is released in the Ctrl+F6 switcher.
   */
  protected void lruItemClicked(final Object selected) {
  }

  ////////////////////////////////////////////////////////////
  /////////////// Recently used list /////////////////////////////////////
  ////////////////////////////////////////////////////////////
  private ArrayList<Object> lruList = new ArrayList<Object>();
  protected ListTableModel<Object> lruModel;
  /**
   * Limits both the list and the saved keys to "lru0" through "lru19".
   */
  private static final int LRU_SIZE = 20;

  /**
   * Reads "lru0", "lru1", ... under the runtime subclass and stops at the first missing key, so a
   * gap ends the list. Repeated texts are skipped and null items from createLruItem are dropped.
   * For example, saved A, B, A, C gives the rows A, B, C.
   */
  private TableModel createLruModel() {
    HashSet<String> names = new HashSet<String>();
    for (int i = 0; i < LRU_SIZE; i++) {
      String itemText = OptionsCache.get(getClass(), "lru" + i);
      if (itemText == null) {
        break;
      }
      if (!names.contains(itemText)) {
        names.add(itemText);
        Object item = createLruItem(itemText);
        if (item != null) {
          lruList.add(item);
        }
      }
    }

    return lruModel = new ListTableModel<Object>(lruList, new String[]{"Title", "Modified"});
  }

  /**
   * By default the saved text itself is the item. A subclass can map it to another object, or
   * return null to leave it out of the list.
   */
  protected Object createLruItem(final String item) {
    return item;
  }

  /**
   * Returns true to claim the key. Only Ctrl+F6 is handled: it shows a centred popup table of the
   * history. F6 and Shift+F6 move the selection while Ctrl is held, and releasing Ctrl closes the
   * popup and opens the selected entry.
   */
  protected boolean processGlobalKey(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
    if (e.getKeyCode() == KeyEvent.VK_F6 && e.isControlDown()) {
      // An empty history has no entry to switch to.
      if (lruModel.getRowCount() == 0) {
        return true;
      }
      // The popup table shares lruModel with the History tab, so both show the same rows.
      // Requesting focus on every paint keeps key events going to this table while the popup is
      // open.
      final MyTable table = new MyTable(lruModel) {
        protected void paintComponent(Graphics g) {
          requestFocus();
          super.paintComponent(g);
        }
      };
      final JPopupMenu menu = new JPopupMenu();
      menu.setBorder(null);
      menu.setBorderPainted(false);

      installHistoryRenderer(table);

      JScrollPane scroll = new JScrollPane(table);
      menu.add(scroll);
      // The width is fixed at 600 px. The height is the table's full preferred height plus the
      // header and 2 px, so the scroll pane is sized to fit every row.
      Dimension dim = new Dimension(600, table.getPreferredSize().height +
              table.getTableHeader().getPreferredSize().height + 2);
      scroll.setPreferredSize(dim);
      // Starts on the second row when there is one. addToRecentlyUsedList puts the newest entry at row 0.
      int firstRow = Math.min(1, table.getRowCount() - 1);
      table.setRowSelectionInterval(firstRow, firstRow);
      table.addKeyListener(new KeyAdapter() {
        @Override
        public void keyPressed(final KeyEvent e) {
          if (e.getKeyCode() == KeyEvent.VK_F6) {
            int row = table.getSelectedRow();
            // The selection wraps in both directions. With 5 rows, Shift+F6 on row 0 gives (0 - 1
            // + 5) % 5 = 4, and F6 on row 4 gives (4 + 1 + 5) % 5 = 0. Adding the row count keeps
            // the left operand non-negative.
            row = (row + (e.isShiftDown() ? -1 : 1) + lruModel.getRowCount()) % lruModel.getRowCount();
            table.changeSelection(row, 0, false, false);
          }
        }

        @Override
        public void keyReleased(final KeyEvent e) {
          // The choice is committed only when Ctrl, held since Ctrl+F6, is let go. The popup is
          // hidden first, then the selected item is opened.
          if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
            menu.setVisible(false);
            lruItemClicked(lruList.get(table.getSelectedRow()));
          }
        }
      });
      // Deferred so the focus request runs after menu.show below has put the table on screen.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          table.requestFocus();
        }
      });
      // Centres the popup in the usable screen area. menu.show takes coordinates relative to this
      // frame, so the frame's screen position is subtracted. For a screen 1920 px wide at x 0 and
      // a frame at x 100: (1920 - 600) / 2 - 100 = 560.
      Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
      Point frameOnScreen = getLocationOnScreen();
      menu.show(this, screen.x + (screen.width - dim.width) / 2 - frameOnScreen.x,
              screen.y + (screen.height - dim.height) / 2 - frameOnScreen.y);
      return true;
    }
    return false;
  }

  ////////////////////////////////////////////////////////////
  /////////////// status bar ///////////////////////////////////////
  ////////////////////////////////////////////////////////////

  private void createStatusBar() {
    // The addMenuBar hook runs after the status bar is added. The fields then follow in order: a
    // 200 px message field, the console icon and the character-map selector.
    getContentPane().add(statusBar = new StatusBar(), BorderLayout.PAGE_END);
    addMenuBar();
    statusBar.addField(200);
    statusBar.addField(new ConsoleIcon());
    final CharMapSelector mapSelector = new CharMapSelector();
    statusBar.addField(mapSelector);
    // On systems other than Windows, pressing Shift with Alt held, or Alt with Shift held, in the
    // editor cycles the selector's character map.
    if (!SystemStatus.isWindows()) {
      richView.addKeyListener(new KeyAdapter() {
        public void keyPressed(final KeyEvent e) {
          if (e.getKeyCode() == KeyEvent.VK_SHIFT && e.isAltDown() ||
                  e.getKeyCode() == KeyEvent.VK_ALT && e.isShiftDown()) {
            mapSelector.rotate();
          }
        }
      });
    }
  }

  public void setMessage(String message) {
    statusBar.setMessage(message);
  }

  /**
   * Same as setMessage, with a dismiss delay passed on to the status bar. Logger.finish uses 3000
   * here.
   */
  public void setMessage(String message, int dismissDelay) {
    statusBar.setMessage(message, dismissDelay);
  }

  ////////////////////////////////////////////////////////////
  /////////////// index ///////////////////////////////////////
  ////////////////////////////////////////////////////////////
  protected RichView createRichView() {
    return new RichView();
  }

  protected abstract DragDropTree createTreeIndex();

  ////////////////////////////////////////////////////////////
  /////////////// dispose ///////////////////////////////////////
  ////////////////////////////////////////////////////////////
  @Override
  public void dispose() {
    // The keys mirror those read in init. The scale is saved as a string through "" + float.
    OptionsCache.saveSize(tabbed, RichDocEditorFrameBase.class, "tabbed");
    OptionsCache.saveSize(treeGlobalToc, RichDocEditorFrameBase.class, "indexTree");
    OptionsCache.saveSize(panelLocalToc, RichDocEditorFrameBase.class, "modelTree");
    OptionsCache.saveSize(richView, RichDocEditorFrameBase.class, "editor");
    OptionsCache.put(RichView.class, "scale", "" + richView.getScale());
    // Stops the periodic fireAllRowsChanged calls on the History model once the window goes away.
    if (lruRefreshTimer != null) {
      lruRefreshTimer.stop();
    }
    super.dispose();
    // The frame state is saved after super.dispose has released the window.
    OptionsCache.saveFrameState(this);
  }

  public void updateTitle() {
    // With title markup present, the title is the root section's plain title, " - ", then the
    // frame title, for example "Notes - Editor". Otherwise it is the frame title alone.
    if (richView.getDocument() != null && richView.getDocument().getTitleMarkup() != null) {
      setTitle(richView.getDocument().getRootSection().getTitlePlain() + " - " + getFrameTitle());
    } else {
      setTitle(getFrameTitle());
    }
  }

  protected abstract String getFrameTitle();

  protected abstract void save();

  protected void addMenuBar() {
  }

  ////////////////////////////////////////////////////////////
  /////////////// control ///////////////////////////////////////
  ////////////////////////////////////////////////////////////
  public void enableUi(final boolean enable) {
    richView.setEnabled(enable);
    treeGlobalToc.setEnabled(enable);
    panelLocalToc.setEnabled(enable);
  }

  ////////////////////////////////////////////////////////////
  /////////////// other ///////////////////////////////////////
  ////////////////////////////////////////////////////////////
  public void addToRecentlyUsedList(final Object id) {
    // Moves id to the front. An equal entry is removed first, then the last row is dropped if 20
    // remain, and id goes to row 0. For example, [A, B, C] plus B gives [B, A, C]. The whole list
    // is then rewritten to the keys lru0, lru1, and so on.
    int index = lruList.indexOf(id);
    if (index != -1) {
      lruModel.removeRow(index);
    }
    if (lruList.size() >= LRU_SIZE) {
      lruModel.removeRow(lruList.size() - 1);
    }
    lruModel.add(0, id);
    int i = 0;
    for (Object item : lruList) {
      OptionsCache.put(this.getClass(), "lru" + i++, item);
    }
  }

  protected void installHistoryRenderer(final JTable table) {
  }

  public RichView getRichView() {
    return richView;
  }

  // ////////////////// inner ////////////////////
  public class Logger extends ProfileLoggerBase {
    @Override
    protected void messageImpl(final Level level, final String message, final Runnable action) {
      if (level == Level.INFO) {
        setMessage(message);
      } else if (level == Level.SEVERE) {
        System.err.println(message);
      } else {
        System.out.println(message);
      }
    }

    @Override
    public void finish(final boolean success, final String message) {
      setMessage(message, 3000);
    }

    @Override
    public void exception(Throwable e) {
      setMessage(e.toString());
    }

    @Override
    public void logProcess(final Process process, final Level level) {
      final Thread consoleReader = new Thread() {
        public void run() {
          try {
            IOUtils.copyStream(System.out, process.getInputStream());
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      };
      consoleReader.start();
      Concurrents.await(process);
    }
  }

  private JSplitPane rightSplit;
  protected DragDropTree treeGlobalToc;
  private ModelBrowserPanel panelLocalToc;
  protected RichView richView;
  protected JSplitPane outerSplit;
  private StatusBar statusBar;
  private MySplitPane rightOuterSplit;
  protected MyTable tableLru;
  private JTabbedPane tabbed;
  private MyTable tableFavs;
  private Timer lruRefreshTimer;

  /**
   * Read and set only by the windowClosed handler in init, so the close work runs once.
   */
  protected boolean closedProcessed;
}
