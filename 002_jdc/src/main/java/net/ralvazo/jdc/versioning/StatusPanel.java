/*
 * Shows the lines of an hg status listing as a tree of files, either nested in folders or as one
 * flat list, and runs add, remove, commit, revert, diff and log on the selected files. The raw
 * lines are kept in listAll. applyFilter copies the lines that pass the current options into list
 * and rebuilds the tree model from them, with FileNode leaves under FolderNodes that getDir
 * creates on demand. Each action that changes the repository ends in refresh, which reloads the
 * status from the Root and runs applyFilter again. The static canDiff, canLog, showDiff and
 * showLog methods take a repository folder and a relative path, so they work without a panel
 * instance.
 */
package net.ralvazo.jdc.versioning;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreePath;

import net.ralvazo.jdc.RalvazoFileHighlighter;
import net.ralvazo.jdc.RalvazoTextArea;
import net.ralvazo.jdc.JdcEditor;
import net.ralvazo.jdc.JdcManagerFrame;
import net.ralvazo.jdc.tree.RalvazoTree;

import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.FormatProvider;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.misc.textEditor.TextComparatorPanel;
import org.jallerex.utils.misc.textEditor.TextWidget;
import org.jallerex.utils.swing.BLPanel;
import org.jallerex.utils.swing.CompoundTreeNode;
import org.jallerex.utils.swing.DragDropTree;
import org.jallerex.utils.swing.ICompoundTreeNode;
import org.jallerex.utils.swing.LeftPanel;
import org.jallerex.utils.swing.MyButton;
import org.jallerex.utils.swing.MyCheckBox;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyLabel;
import org.jallerex.utils.swing.MyPanel;
import org.jallerex.utils.swing.MySplitPane;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.TopPanel;
import org.jallerex.utils.swing.TreeModelBase;
import org.jallerex.utils.swing.TreeUtils;
import org.jallerex.utils.swing.fileExt.FileExtIcons;

public class StatusPanel extends MyPanel
{
   /**
    * Lines that passed the last filter; the tree is built from these.
    */
   private ArrayList<String> list;
   /**
    * Every status line from the last load, unfiltered, each shaped like "M src/a.java".
    */
   private ArrayList<String> listAll;
   private DragDropTree tree;
   private Root root;
   /**
    * Index 0 selects the hierarchical view and index 1 the flat one; applyFilter reads only index
    * 0.
    */
   private JRadioButton[] rDisplayMode;
   private JdcManagerFrame frame;

   /**
    * Base of all tree nodes. The cast in getChildren relies on only Node instances being added as
    * children, which applyFilter and getDir keep.
    */
   private static class Node extends CompoundTreeNode<Node>
   {
      private Node(Node parent)
      {
         super(parent);
      }

      @Override
      public List<Node> getChildren()
      {
         return (List<Node>) super.getChildren();
      }
   }

   private static class RootNode extends Node implements ICompoundTreeNode
   {
      private RootNode()
      {
         super(null);
      }
   }

   private static class FolderNode extends Node implements IconProvider, ICompoundTreeNode
   {
      private String name;

      private FolderNode(Node parent, String name)
      {
         super(parent);
         this.name = name;
      }

      @Override
      public String toString()
      {
         return name;
      }

      public Icon getIcon()
      {
         return FileExtIcons.getFolderIcon();
      }

      /**
       * Parts are joined with the file separator, as hg prints them, for example "a/b". The parent
       * is always the RootNode or a FolderNode, and the cast depends on that.
       */
      public String getFullName()
      {
         if (parent instanceof RootNode)
            return name;
         else
            return ((FolderNode) parent).getFullName() + File.separator + name;
      }
   }

   private static class FileNode extends Node implements IconProvider, ICompoundTreeNode, FormatProvider
   {
      /**
       * code is the one-character hg status letter from the start of the line, for example "M" or
       * "?".
       */
      private String name, code;

      private FileNode(Node parent, String name, String code)
      {
         super(parent);
         this.name = name;
         this.code = code;
      }

      @Override
      public String toString()
      {
         return name;
      }

      public Icon getIcon()
      {
         String ext = PathUtils.getExtension(name.toLowerCase());
         return getExtIcon(ext);
      }

      public EnumSet<FormatProvider.Format> getFormat()
      {
         // Maps the status letter to the text style of the tree; a clean file, "C", falls through
         // to no formatting.
         if (code.equals("A"))
            return EnumSet.of(FormatProvider.Format.GREEN);
         else if (code.equals("M"))
            return EnumSet.of(FormatProvider.Format.BOLD, FormatProvider.Format.BLUE);
         else if (code.equals("?"))
            return EnumSet.of(FormatProvider.Format.ITALIC);
         else if (code.equals("!"))
            return EnumSet.of(FormatProvider.Format.STRIKETHROUGH, FormatProvider.Format.RED);
         else if (code.equals("R"))
            return EnumSet.of(FormatProvider.Format.STRIKETHROUGH);
         else if (code.equals(" "))
            return EnumSet.of(FormatProvider.Format.STRIKETHROUGH, FormatProvider.Format.ITALIC);
         return EnumSet.noneOf(FormatProvider.Format.class);
      }

      /**
       * Builds the path relative to the repository root the same way as FolderNode. A file c.txt
       * under folders a and b gives a/b/c.txt, joined with the platform separator.
       */
      public String getFullName()
      {
         if (parent instanceof RootNode)
            return name;
         else
            return ((FolderNode) parent).getFullName() + File.separator + name;
      }
   }

   public StatusPanel(JdcManagerFrame frame, Root root, String status)
   {
      this.frame = frame;
      setLayout(new BorderLayout(4, 4));

      this.root = root;
      // A trailing newline leaves an empty last element, which applyFilter drops through its
      // length check.
      this.listAll = new ArrayList<String>(Arrays.asList(status.split("\n")));
      this.list = new ArrayList<String>(listAll);

      rDisplayMode = MySwingUtils.createRadios(getClass(), "displayMode", new String[] { "Hierarchical",
            "Flat", });
      ActionListener lis = new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            applyFilter();
         }
      };
      // Switching between hierarchical and flat rebuilds the tree from the lines already loaded,
      // without calling hg again.
      for (JRadioButton r : rDisplayMode)
         r.addActionListener(lis);

      add(new BLPanel().top(new LeftPanel(new Component[] {
            new MyLabel("Display: ").setBrdr(new EmptyBorder(1, 4, 1, 1)), rDisplayMode[0], rDisplayMode[1] }))
            .center(new JScrollPane(tree = new DragDropTree(new TreeModelBase(new StatusPanel.Node(null))))));

      add(new TopPanel(new Component[] {
            new MyButton(new AbstractAction("Refresh...")
            {
               public void actionPerformed(ActionEvent e)
               {
                  refresh();
               }
            }),
            new MyButton(new AbstractAction("Filter...")
            {
               public void actionPerformed(ActionEvent e)
               {
                  filter();
               }
            }),
            new MyButton(new AbstractAction("Commit...")
            {
               public void actionPerformed(ActionEvent e)
               {
                  // Commit and revert run through ProgressDialog, since each may call hg once per
                  // batch of files.
                  ProgressDialog.doLengthyOperation(StatusPanel.this, "Committing...", new Runnable()
                  {
                     public void run()
                     {
                        commit();
                     }
                  });
               }
            }).setMnemo('C'),
            new MyButton(new AbstractAction("Diff...")
            {
               public void actionPerformed(ActionEvent e)
               {
                  diff();
               }
            }),
            new MyButton(new AbstractAction("Revert...")
            {
               public void actionPerformed(ActionEvent e)
               {
                  ProgressDialog.doLengthyOperation(StatusPanel.this, "Reverting...", new Runnable()
                  {
                     public void run()
                     {
                        revert();
                     }
                  });
               }
            }),
            new MyButton(new AbstractAction("Log...")
            {
               public void actionPerformed(ActionEvent e)
               {
                  log();
               }
            }),
            new MyButton(new AbstractAction("Add")
            {
               public void actionPerformed(ActionEvent e)
               {
                  add();
               }
            }), 
            new MyButton(new AbstractAction("Remove")
            {
               public void actionPerformed(ActionEvent e)
               {
                  remove();
               }
            }),
      }), BorderLayout.AFTER_LINE_ENDS);

      tree.setShowsRootHandles(true);
      tree.setRootVisible(false);
      // Builds the first tree from the status passed to the constructor.
      applyFilter();
   }

   protected void add()
   {
      FileNode[] files = getSelectedFiles();
      ArrayList<String> args = new ArrayList<String>();
      // Nothing runs when no file is selected.
      if (files.length==0)
         return;
      args.add("add");
      for (FileNode node : files)
         args.add(node.getFullName());
      try
      {
         // The hg output is trimmed, and any text left is shown as an error. It is shown after the
         // refresh, so the tree already reflects the added files.
         String message =  new Hg(root.getFile()).invoke(args.toArray(new String[args.size()])).trim();
         refresh();
         if (message.length()>0)
            MySwingUtils.showError(this, message);
      }
      catch (IOException e)
      {
         throw Exceptions.wrap(e);
      }
   }

   protected void remove()
   {
      FileNode[] files = getSelectedFiles();
      ArrayList<String> args = new ArrayList<String>();
      // Selected folders contribute every file beneath them, so selecting a folder node removes
      // all of its listed files.
      args.add("remove");
      for (FileNode node : files)
         args.add(node.getFullName());
      try
      {
         String message =  new Hg(root.getFile()).invoke(args.toArray(new String[args.size()])).trim();
         refresh();
         if (message.length()>0)
            MySwingUtils.showError(this, message);
      }
      catch (IOException e)
      {
         throw Exceptions.wrap(e);
      }
   }

   /**
    * Turns the tree selection into file nodes through collect. A selected file adds itself, and a
    * selected folder adds every FileNode below it. With no selection the result is an empty array.
    */
   private FileNode[] getSelectedFiles()
   {
      ArrayList<FileNode> nodes = new ArrayList<FileNode>();
      TreePath[] paths = tree.getSelectionPaths();
      if (paths!=null)
         for (TreePath path : paths)
         {
            Node node = (Node) path.getLastPathComponent();
            collect(nodes, node);
         }
      return nodes.toArray(new FileNode[nodes.size()]);
   }

   private void collect(ArrayList<FileNode> nodes, Node node)
   {
      if (node instanceof FileNode)
         nodes.add((FileNode)node);
      for (Node n : node.getChildren())
         collect(nodes, n);
   }

   protected void diff()
   {
      // Only one selected file is compared. The status code stored in its node decides whether a
      // diff is offered, without asking hg again.
      FileNode node = tree.getSelectedNode(FileNode.class);
      if (node==null)
         return;
      String code = node.code;
      String name = node.getFullName();
      if (canDiff(this,code,name))
         showDiff(this,root.getFile(),name);
   }

   /**
    * hg status -A prints the code, a space and the name, so the text before the first space is the
    * code: "M" from "M a/b.txt".
    */
   public static boolean canDiff(Component comp, File root, String name) throws IOException
   {
      String status = new Hg(root).invoke("status", "-A", name);
      return canDiff(comp,StringUtils.getBefore(status, " "),name);
   }

   /**
    * Returns true only for codes not listed here, such as "M". For each listed code it shows why
    * no comparison is offered and returns false.
    */
   public static boolean canDiff(Component comp, String code, String name)
   {
      if (code.equals("C"))
         MySwingUtils.showMessage(comp, "Information", "The file {0} is up-to-date.", name);
      else if (code.equals("?"))
         MySwingUtils.showMessage(comp, "Information", "The file {0} is not managed.", name);
      else if (code.equals("!"))
         MySwingUtils.showMessage(comp, "Information", "The file {0} is missing.", name);
      else if (code.equals("R"))
         MySwingUtils.showMessage(comp, "Information", "The file {0} has been removed.", name);
      else if (code.equals(" "))
         MySwingUtils.showMessage(comp, "Information", "The file {0} has been renamed.", name);
      else if (code.equals("A"))
         MySwingUtils.showMessage(comp, "Information", "The file {0} is fresh, no history available yet.", name);
      else
         return true;
      return false;
   }

   public static boolean canLog(Component comp, File root, String name) throws IOException
   {
      String status = new Hg(root).invoke("status", "-A", name);
      return canLog(comp,StringUtils.getBefore(status, " "),name);
   }

   /**
    * Less strict than canDiff: clean, removed and renamed files have history, so only unmanaged,
    * missing and newly added files are refused.
    */
   public static boolean canLog(Component comp, String code, String name)
   {
      if (code.equals("?"))
         MySwingUtils.showMessage(comp, "Information", "The file {0} is not managed.", name);
      else if (code.equals("!"))
         MySwingUtils.showMessage(comp, "Information", "The file {0} is missing.", name);
      else if (code.equals("A"))
         MySwingUtils.showMessage(comp, "Information", "The file {0} is fresh, no history available yet.", name);
      else
         return true;
      return false;
   }
   
   public static void showDiff(Component comp, File root, String name)
   {
      // hg cat writes the repository copy into this unique path under the temp folder, so separate
      // diffs use separate locations.
      File tmp = new File(IOUtils.getTempDir(), "jdc/hg/diff/" + StringUtils.createStrictUniqueToken());
      IOUtils.mkdirs(tmp);
      try
      {
         new Hg(root).setOutputFile(tmp).run("cat", name);
         // The template gives the description, date and author of the latest changeset touching
         // the file, separated by tabs. hgdate renders the date as seconds and a time-zone offset.
         String[] log = new Hg(root).invoke("log", "-l", "1", "--template", "{desc}\t{date|hgdate}\t{author}", name)
               .split("\t");

         File newF = new File(root, name);
         if (isText(newF))
         {
            String ext = PathUtils.getExtension(newF);
            TextWidget w1 = createWidget(tmp, ext);
            TextWidget w2 = createWidget(newF, ext);
            // Only the seconds before the space are used, scaled to milliseconds: "1000 -3600"
            // gives 1000 s, that is 1000000 ms.
            Date date = new Date(Long.parseLong(StringUtils.getBefore(log[1], " ")) * 1000L);
            TextComparatorPanel panel = new TextComparatorPanel(w1, w2).setTitle(name).setLeftTitle(
                  "Repository revison '" + log[0] + "' by " + log[2] + " from " + FORMAT.format(date)).setRightTitle(
                  "Working copy from " + FORMAT.format(new Date(newF.lastModified())));
            panel.updateScrollRanges();
            panel.scrollToFirstAction();
            MyDialog.launchOkDialog(comp, "Differences", panel);
         }
         else if (IOUtils.isZipFile(newF))
         {
            ContentPanel panel = new ContentPanel();
            CompareFsTree tree = new CompareFsTree(panel);
            tree.buildModel(tmp, newF);
            MyDialog.launchOkDialog(comp, "Differences", new MySplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(
                  tree), panel));
         }
      }
      catch (IOException e)
      {
         throw Exceptions.wrap(e);
      }
      finally
      {
         tmp.delete();
      }
   }

   protected void log()
   {
      // Unlike diff, only the name is passed on, so showLog asks hg for the status itself.
      FileNode node = tree.getSelectedNode(FileNode.class);
      if (node!=null)
         showLog(this,root.getFile(), node.getFullName());
   }

   public static void showLog(Component comp, File root, String name)
   {
      try
      {
         if (!canLog(comp,root,name))
            return;
         // "-f" follows the file across copies and renames. There is one changeset per line: rev,
         // date, author, tags and the description's first line, separated by tabs.
         String msg = new Hg(root).invoke("log", "-f", "--template", "{rev}\t{date|hgdate}\t{author}\t{tags}\t{desc|firstline}\n", name);
         // Output that begins with "abort: " is treated as an hg failure message and shown in
         // place of a table.
         if (msg.startsWith("abort: "))
         {
            MySwingUtils.showError(comp,msg);
            return;
         }
         String[] lines = msg.split("\n");
         // Splitting an empty output gives one empty string, which is how the absence of
         // changesets is detected.
         if (lines.length == 1 && lines[0].length() == 0)
            MySwingUtils.showMessage(comp, "No history", "No history available for {0}.", name);
         else
         {
            MyDialog.launchOkDialog(comp, "Change log", new BLPanel().top(
                  new MyLabel("Change log of " + name).setBrdr(new EmptyBorder(2, 2, 2, 2))).center(
                  new JScrollPane(new LogTable(lines))));
         }
      }
      catch (IOException e)
      {
         // Failures are printed and shown in an error dialog.
         e.printStackTrace();
         MySwingUtils.showError(comp, e.toString());
      }
   }

   /**
    * Used for both diff titles: full English month name, day, year and a 24-hour time.
    */
   public static final SimpleDateFormat FORMAT = new SimpleDateFormat("MMMM d, yyyy  HH:mm:ss", Locale.ENGLISH);

   private static boolean isText(File file)
   {
      // A file named index is compared as text whatever its extension; otherwise only the listed
      // extensions count.
      if (file.getName().equals("index"))
         return true;
      String ext = PathUtils.getExtension(file);
      return ArrayUtils.contains(ext, new String[] { "txt", "java", "xml", "prb", "mod", "lay", "dia", });
   }
   
   private static TextWidget createWidget(File f, String ext) throws IOException
   {
      TextWidget w = new TextWidget();
      // The real text is set last, after the highlighter chosen for it is installed.
      w.setText("");
      w.setShowLineNumbers(true);
      w.setBorder(null);
      // Loaded as UTF-8 regardless of the platform encoding. The parser below is chosen from this
      // text and the file path.
      String text = IOUtils.loadTextFile(f,StringUtils.UTF8);
      // RALVAZO model files get their own font and highlighter. Other files get a parser chosen
      // from their path.
      if ("prb".equals(ext) || "mod".equals(ext))
      {
         w.setFont(RalvazoTextArea.RALVAZO_FONT);
         w.setHighlighter(new RalvazoFileHighlighter());
      }
      else
         w.setHighlighter(TextWidget.createParser(f.getAbsolutePath(), w, text));
      w.setText(text);
      return w;
   }

   protected void refresh()
   {
      // Reloads every status line from hg, so changes made outside this panel appear too;
      // applyFilter then rebuilds list from them.
      String status = root.getStatus();
      listAll = new ArrayList<String>(Arrays.asList(status.split("\n")));
      applyFilter();
      // frame may be null, in which case only this panel is updated.
      if (frame != null)
         frame.refresh();
   }

   protected void commit()
   {
      FileNode[] files = getSelectedFiles();
      if (files.length==0)
         return;
      // A null answer means the dialog was cancelled, and nothing is committed.
      String msg = MySwingUtils.askForString(this,"Commit message","commitmsg","Enter commit message");
      if (msg==null)
         return;
      LinkedList<String> fileNames = new LinkedList<String>();
      for (FileNode file : files)
         fileNames.add(file.getFullName());
      // Files are committed in batches of at most 100 paths per hg call, each batch as its own
      // commit with the same user and message. For 250 files that makes three commits of 100, 100
      // and 50.
      while (!fileNames.isEmpty())
      {
         ArrayList<String> args = new ArrayList<String>();
         args.add("commit");
         args.add("-u"); args.add(HgUserName.getHgUserName(this));
         args.add("-m"); args.add(msg);
         for (int i=0, n=Math.min(fileNames.size(),100);i<n;i++)
            args.add(fileNames.removeFirst());
         try
         {
            String message = new Hg(root.getFile()).invoke(args.toArray(new String[args.size()]));
            if (message.length()>0)
               MySwingUtils.showMessage(this, message);
         }
         catch (IOException e)
         {
            // A failure leaves the loop. Batches already committed stay committed, and the tree is
            // not refreshed.
            throw Exceptions.wrap(e);
         }
      }
      refresh();
   }

   protected void revert()
   {
      FileNode[] files = getSelectedFiles();
      if (files.length==0)
         return;
      // Declining the question leaves every file as it is.
      if (!MySwingUtils.askYesNo(this,"Are you sure you want to revert selected files?"))
         return;
      LinkedList<String> fileNames = new LinkedList<String>();
      for (FileNode file : files)
         fileNames.add(file.getFullName());
      // Paths go to hg revert in batches, and the loop runs until every selected path has been
      // passed.
      while (!fileNames.isEmpty())
      {
         ArrayList<String> args = new ArrayList<String>();
         args.add("revert");
         for (int i=0;i<Math.min(fileNames.size(),100);i++)
            args.add(fileNames.removeFirst());
         try
         {
            String message = new Hg(root.getFile()).invoke(args.toArray(new String[args.size()]));
            if (message.length()>0)
               MySwingUtils.showMessage(this, message);
         }
         catch (IOException e)
         {
            throw Exceptions.wrap(e);
         }
      }
      refresh();
   }

   protected void filter()
   {
      TopPanel panel = new TopPanel(new Component[0]);
      // The check boxes are created with the keys "unmanaged" and "uptodate" under this class, the
      // same keys applyFilter reads from OptionsCache. The tree is rebuilt only when the dialog is
      // confirmed.
      panel.add(new MyCheckBox("unmanaged", this.getClass(), "Show Unmanaged Files"));
      panel.add(new MyCheckBox("uptodate", this.getClass(), "Show Up-to-date Files"));
      if (MyDialog.launchOkCancelDialog(this, "Filter", panel))
         applyFilter();
   }
   
   private void applyFilter()
   {
      // Both options default to false, so clean files and files not matching the managed pattern
      // stay hidden until enabled.
      boolean upToDate = OptionsCache.getBool(getClass(), "uptodate", false);
      boolean unmanaged = OptionsCache.getBool(getClass(), "unmanaged", false);
      // Each path's short name is lowercased before it is matched against this pattern, so
      // "a/B.Java" is tested as "b.java".
      final Pattern pattern = new ManagedFilesPattern().getPattern();
      list.clear();
      boolean hierarchical = rDisplayMode[0].isSelected();
      tree.setShowsRootHandles(hierarchical);
      list.addAll(CollectionUtils.createList(CollectionUtils.filter(listAll,
            new CollectionUtils.Filter<String>()
            {
               public boolean matches(String value)
               {
                  // Lines shorter than two characters hold no path, such as the empty line after
                  // the final newline.
                  if (value.length() < 2)
                     return false;
                  if (!unmanaged)
                     if (!pattern.matcher(PathUtils.getShortName(value.substring(2)).toLowerCase()).matches())
                        return false;
                  if (!upToDate)
                     if (value.startsWith("C "))
                        return false;
                  return true;
               }
            })));
      // A new root and folder map are made on every call, so the tree is built from scratch and
      // then replaces the model.
      RootNode root = new RootNode();
      Hashtable<String, FolderNode> folderMap = new Hashtable<String, FolderNode>();
      for (String text : list)
      {
         // Each line is the code letter, a space and the path, so the path starts at index 2 and
         // the code is the first character.
         String fileName = text.substring(2);
         if (hierarchical)
         {
            String dir = PathUtils.getDir(fileName);
            // A path with no folder part sits directly under the root.
            if (dir==null)
               root.getChildren().add(new FileNode(root, fileName, text.substring(0, 1)));
            else
            {
               Node dirNode = getDir(folderMap, dir, root);
               dirNode.getChildren().add(new FileNode(dirNode, PathUtils.getShortName(fileName), text.substring(0, 1)));
            }
         }
         else
           root.getChildren().add(new FileNode(root,fileName,text.substring(0,1)));
      }
      tree.setModel(new TreeModelBase(root));
      // All folders are expanded so every matching file is visible at once.
      TreeUtils.expandAllPaths(tree);
   }

   /**
    * Returns the FolderNode for a full folder path. It creates missing ancestors first by
    * recursion and remembers each by its full path, so files in the same folder share one node.
    * For "a/b" with an empty map it creates a under the root, then b under a, and stores both "a"
    * and "a/b".
    */
   private Node getDir(Hashtable<String, FolderNode> dirMap, String dirName, Node root)
   {
      if (dirName==null)
         return root;
      FolderNode dir = dirMap.get(dirName);
      if (dir==null)
      {
         Node parent = getDir(dirMap, PathUtils.getDir(dirName), root);
         dir = new FolderNode(parent, PathUtils.getShortName(dirName));
         parent.getChildren().add(dir);
         dirMap.put(dirName, dir);
      }
      return dir;
   }

   /**
    * RALVAZO file types use bundled icons, and every other extension uses the generic
    * file-extension icons.
    */
   public static Icon getExtIcon(String ext)
   {
      // The extension is expected in lower case, as FileNode passes it.
      if ("prb".equals(ext))
         return ResourceManager.getIcon("prb.png", RalvazoTree.class);
      if ("mod".equals(ext))
         return ResourceManager.getIcon("mod.png", RalvazoTree.class);
      if ("dia".equals(ext))
         return ResourceManager.getIcon("dia.png", JdcEditor.class);
      if ("lbr".equals(ext))
         return ResourceManager.getIcon("lbr.png", JdcEditor.class);
      else
         return FileExtIcons.getIcon(ext);
   }
}
