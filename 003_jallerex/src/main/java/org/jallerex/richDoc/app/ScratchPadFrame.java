/*
 * A scratch-pad editor window on top of the rich-document editor base, where a section tree loaded
 * from index.xml in the scratch directory picks which item the rich view shows. Setup runs through
 * invokeInAwt: it restores the last or named item and binds Ctrl+S to save. Save writes the
 * current item, then the modified index, then repaints the recent-items table, whose renderers
 * read titles from the tree root and ages from each item file's timestamp. Ctrl+Shift+F opens a
 * modal find dialog over all section titles and selects the picked section.
 */
package org.jallerex.richDoc.app;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.tree.TreePath;

import org.jallerex.richDoc.app.menu.ScratchPadFrameMenu;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.docStructure.SectionProxyTreeModel;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.swing.RichFieldTableRenderer;
import org.jallerex.utils.gui.hintList.HintListComponent;
import org.jallerex.utils.gui.hintList.HintTextField;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringNC;
import org.jallerex.utils.lang.TimeSpanFormat;
import org.jallerex.utils.swing.DragDropTree;
import org.jallerex.utils.swing.LeftPanel;
import org.jallerex.utils.swing.ListListModel;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyLabel;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.SimpleListCellRenderer;
import org.jallerex.utils.swing.SimpleTableCellRenderer;

public class ScratchPadFrame extends RichDocEditorFrameBase
{ public static String DIR = getScratchDir(); public static final File INDEX_NAME = new File(DIR+"/index.xml");

  public ScratchPadFrame(String[] args)
  { super(true);
    // init builds on Swing components, so it is handed to invokeInAwt rather than run directly.
    MySwingUtils.invokeInAwt(new Runnable()
		{ public void run()
		  { init(args);
		  }
		});
  }

  private void init(String[] args)
  { args = ArrayUtils.deleteValue(args, "-nosplash");
    getTreeIndex().restoreLastItem(args.length==1 ? args[0] : null);
    setIconImage(ResourceManager.getImage("scratchPadIcon32.png", ScratchPadFrame.class));

    richView.addKeyListener(new KeyAdapter()
    { public void keyPressed(KeyEvent e)
      { if (e.getKeyCode() == KeyEvent.VK_S && e.isControlDown() && !e.isShiftDown() && !e.isAltDown())
        { save();
          e.consume();
        }
      }
    });
  }

  public void setVisible(boolean visible)
  { installHistoryRenderer(tableLru);
    super.setVisible(visible);
  }

  protected void installHistoryRenderer(JTable table)
  { table.getColumnModel().getColumn(0).setCellRenderer(new RichFieldTableRenderer()
    { protected Paragraph getCellParagraph(Object value, int row, int column)
      { if (!(value instanceof String))
          return Paragraph.fromMarkup(" ");

        String id = (String)value;
        SectionProxy node = getRootNode().locateNode(id);
        if (node == null)
          return Paragraph.fromMarkup("<i>no title</i>");
        return Paragraph.fromMarkup(node.getTitle());
      }

      protected Icon getCellIcon(Object value)
      { return ResourceManager.getIcon("file.png", SectionProxy.class);
      }
    });

    table.getColumnModel().getColumn(1).setCellRenderer(new SimpleTableCellRenderer()
    { protected String getCellText(Object value)
      { String id = (String)value;
        // lastModified() yields 0 when the file does not exist
        long mod = new File(DIR+"/"+id+".xml").lastModified();
        // A file saved 90 seconds ago gives a span of 90000 ms to TimeSpanFormat; save() refreshes
        // the table so this age follows each save.
        return mod != 0 ? (new TimeSpanFormat(System.currentTimeMillis()-mod)).format() : "N/A";
      }
    });
  }

  protected void lruItemClicked(Object id)
  { getTreeIndex().selectNode((String)id);
    richView.requestFocusInWindow();
  }

  protected boolean processGlobalKey(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
  { if (e.getKeyCode() == KeyEvent.VK_F && e.isControlDown() && e.isShiftDown())
    { SectionProxy section = findItem(this, getRootNode());
      if (section != null)
      { getTreeIndex().selectNode(section);
        // Focus moves to the tree only for a section with no file of its own.
        if (!section.hasFile())
          getTreeIndex().requestFocus();
      }
      return true;
    }
    else
      return super.processGlobalKey(ks, e, condition, pressed);
  }

  private SectionProxy getRootNode()
  { return (SectionProxy)treeGlobalToc.getModel().getRoot();
  }

  public SectionProxy getSelectedNode()
  { TreePath path = treeGlobalToc.getSelectionPath();
    // Null when the tree has no selection.
    return path != null ? (SectionProxy)path.getLastPathComponent() : null;
  }

  /**
   * Evaluated when the class loads; a JALLEREX_SCRATCH directory is used as given, and only the
   * default one is created, with its index, when missing.
   */
  public static String getScratchDir()
  { String dir = System.getenv("JALLEREX_SCRATCH");
    if (dir != null)
      return dir;
    dir = IOUtils.getUserHome()+"/jallerex/scratch";
    if (!(new File(dir)).isDirectory())
    { (new File(dir)).mkdirs();
      // A new scratch pad starts with an index holding only the root group.
      try
      { new SectionProxy(SectionProxy.createNewId(), "Scratch Pad", false).write(dir+"/index.xml");
      }
      catch (IOException e)
      { e.printStackTrace();
      }
    }
    return dir;
  }

  protected String getFrameTitle()
  { return "Scratch Pad";
  }

  protected void save()
  { try
    { getTreeIndex().saveItem();
      ((SectionProxyTreeModel)treeGlobalToc.getModel()).saveModified(INDEX_NAME);
      lruModel.fireAllRowsChanged();
    }
    catch (IOException e)
    { e.printStackTrace();
    }
  }

  protected DragDropTree createTreeIndex()
  { ScratchPadTree tree = new ScratchPadTree(richView, new SectionProxyTreeModel(richView, INDEX_NAME));
    return tree;
  }

  private ScratchPadTree getTreeIndex()
  { return (ScratchPadTree)treeGlobalToc;
  }

  /*==================================================================*/
  /** Find Item Popup */

  /** Create a list model of items with title containing a given string. */
  protected static ListModel createFindItemListModel(String prefix, SectionProxy root)
  { ArrayList<SectionProxy> list = new ArrayList<SectionProxy>();
    // The walk is depth-first with each parent before its children, and the root itself is listed
    // when its title matches.
    createFindItemListModel(list, root, prefix);
    return new ListListModel(list);
  }

  private static void createFindItemListModel(ArrayList<SectionProxy> list, SectionProxy node, String prefix)
  { if (new StringNC(node.getTitle()).contains(prefix))
      list.add(node);

    if (node instanceof SectionProxy)
    { for (SectionProxy subNode : node)
        createFindItemListModel(list, subNode, prefix);
    }
  }

  public static SectionProxy findItem(Frame frame, final SectionProxy root)
  { final MyDialog dialog = new MyDialog(frame, ScratchPadFrame.class.getName()+".FindDialog.size");
    dialog.setTitle("Find Item");
    dialog.setModal(true);
    // A one-element array lets the anonymous listener below hand its pick back to this method.
    final SectionProxy[] selectedNode = new SectionProxy[1];

    dialog.getContentPane().setLayout(new BoxLayout(dialog.getContentPane(), BoxLayout.Y_AXIS));
    dialog.getContentPane().add(new LeftPanel(new Component[]{new MyLabel("Item Title")}));
    HintTextField field = new HintTextField(new HintListComponent()
    { protected ListModel getModel(String prefix)
      { return createFindItemListModel(prefix, root);
      }

      protected ListCellRenderer createRenderer()
      { return new SimpleListCellRenderer()
        { protected Icon getCellIcon(Object value)
          { return value instanceof SectionProxy ? ((SectionProxy)value).getIcon() : null;
          }

          protected String getCellText(Object value)
          { String title = String.valueOf(value);
            if (value instanceof SectionProxy)
            { SectionProxy node = (SectionProxy)value;
              // A node "Notes" under "Work" is listed as "Notes (Work)"; the root, having no
              // parent, shows only its title.
              if (node.getParent() != null)
                title += " ("+node.getParent()+")";
            }
            return title;
          }
        };
      }

      protected void onObjectSelected(Object object)
      { selectedNode[0] = (SectionProxy)object;
        // Ends with OK, which the return below accepts.
        dialog.endDialog(MyDialog.OK);
      }
    });
    // Only the width is fixed at 400; the height stays the field's own preferred one.
    field.setPreferredSize(new Dimension(400, field.getPreferredSize().height));
    dialog.getContentPane().add(field);

    dialog.getContentPane().add(dialog.createOkCancelPanel());
    dialog.pack();

    // The dialog is modal, so this blocks until a pick ends it or OK or Cancel is pressed.
    dialog.setVisible(true);
    // Null when nothing was picked, even if the dialog returned OK.
    return selectedNode[0] != null && dialog.getReturnCode() == MyDialog.OK ? selectedNode[0] : null;
  }

  /*==================================================================*/

  protected void addMenuBar()
  { setJMenuBar(ScratchPadFrameMenu.create(this));
  }
}
