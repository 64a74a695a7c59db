/*
 * Keeps one process-wide map of string options, read from an XML file of option elements when
 * constructed and written back by a shutdown hook or an explicit shutDown or shutDownLast call.
 * The most recently constructed cache becomes the static target of every static helper; before any
 * construction, puts and removes do nothing and gets return null. The helpers store Swing state
 * (sizes, locations, bounds, maximized flags, file chooser paths, tab and list selections) under
 * keys built as the class name, a dot and a key name. Geometry is stored as comma-separated
 * integers and read back by parseDimension, parseBounds and parsePoint, which return null for
 * anything malformed.
 */
package org.jallerex.utils.lang;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.security.AccessControlException;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.SignatureSkipStream;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OptionsCache  {

  public static class Error extends RuntimeException {
    public Error(Exception ex) {
      super(ex);
    }
  }

  /**
   * Replaced by each constructor call, so the static methods always act on the newest cache and
   * earlier ones are no longer reached through them.
   */
  private static OptionsCache instance;
  
  protected String fileName;

  /**
   * A sorted map, so save writes the options in key order.
   */
  private TreeMap<String,String> values = new TreeMap<String, String>();
  
  private boolean shutdownRegistered;
  
  public OptionsCache(String fileName) {
    this(fileName, true);
  }
  
  /**
   * Any failure while creating directories or loading is printed and swallowed, so the cache still
   * becomes the current instance, with whatever entries were read before the failure. A null file
   * name skips mkdirs and then fails inside load, leaving an empty cache.
   */
  public OptionsCache(String fileName, boolean registerShutdown) {
    try {
      this.fileName = fileName;
      if ( fileName!=null )
        IOUtils.mkdirs(fileName);
      load();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
    instance = this;
    // When the security manager refuses the hook, the exception is ignored and shutdownRegistered
    // stays false; callers can test isShutdownRegistered and call shutDown or shutDownLast
    // themselves so the values still get written.
    if ( registerShutdown )
      try {
        Runtime.getRuntime().addShutdownHook(new Thread() {
          public void run() {
            shutDown();
          }
        });
        shutdownRegistered = true;
      }
      catch(AccessControlException ex) {
      }
  }
  
  /**
   * Reads the flag of the current instance, so a cache must have been constructed first.
   */
  public static boolean isShutdownRegistered() {
    return instance.shutdownRegistered;
  }

  private void load() throws ParserConfigurationException, FactoryConfigurationError, SAXException, IOException {
    if ( fileExists() ) {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // External entities are switched off, so entity references in the options file are not
      // resolved from outside it.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser parser = factory.newSAXParser();
      InputStream stream = null;
      try {
        stream = getInputStream();
        // The stream passes through SignatureSkipStream and is decoded as UTF-8 before parsing;
        // entries are added to values by Handler as elements arrive.
        parser.parse(new InputSource(new InputStreamReader(new SignatureSkipStream(stream), StringUtils.UTF8)), new Handler());
      }
      finally {
        if ( stream!=null )
          stream.close();
      }
    }
  }

  /**
   * fileExists, getInputStream and getOutputStream are the only points where load and save touch
   * storage, so a subclass can override them to keep the options somewhere other than a local
   * file.
   */
  protected boolean fileExists() {
    return new File(fileName).isFile();
  }

  protected InputStream getInputStream() throws IOException {
    return new FileInputStream(fileName);
  }

  /**
   * Only option elements carrying both key and value attributes are kept; a repeated key
   * overwrites the earlier one, and all other elements, such as the options root, are ignored.
   */
  private class Handler extends DefaultHandler {
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      if ( qName.equals("option") ) {
        String key = attributes.getValue("key");
        String value = attributes.getValue("value");
        if ( key!=null && value!=null )
          values.put(key, value);
      }
    }
  }
  
  /**
   * Takes the instance lock and then the class lock; the static put, get and remove methods
   * synchronize on the class, so they cannot change the map while save is iterating it.
   */
  public synchronized void shutDown() {
    synchronized (OptionsCache.class) {
      try {
        save();
      }
      catch(IOException ex) {
        ex.printStackTrace();
      }
    }
  }
  
  /**
   * Saves the current instance under the class lock; used when no shutdown hook could be
   * registered or when a save is wanted before exit.
   */
  public static synchronized void shutDownLast() {
    try {
      instance.save();
    }
    catch(IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Rewrites the whole file from the map, so entries removed since loading disappear from it; the
   * writer is closed in finally even if writing fails part way.
   */
  private void save() throws IOException {
    XmlWriter writer = null;
    try {
      writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(getOutputStream(), Charset.forName("UTF-8"))));
      writer.writeStartElement("options");
      for (Map.Entry<String, String> entry : values.entrySet()) {
        writer.writeStartElement("option");
        writer.writeAttributeString("key", entry.getKey());
        writer.writeAttributeString("value", entry.getValue());
        writer.writeEndElement("option");
      }
      writer.writeEndElement("options");
    }
    finally {
      if ( writer!=null )
        writer.close();
    }
  }

  protected OutputStream getOutputStream() throws IOException {
    return new FileOutputStream(fileName);
  }
  
  /**
   * A null value deletes the key rather than storing null, which keeps every stored value non-null
   * for the get methods.
   */
  public static synchronized void put(String key, String value) {
    if ( instance!=null )
      if ( value==null )
        instance.values.remove(key);
      else
        instance.values.put(key, value);
  }
  
  /**
   * Keys are namespaced by class name: put(Foo.class, "size", "800,600") for a class org.x.Foo
   * stores under "org.x.Foo.size".
   */
  public static void put(Class type, String key, String value) {
    put(type.getName()+"."+key, value);
  }

  public static void put(Class type, String key, Object value) {
    put(type.getName()+"."+key, value!=null ? value.toString() : null);
  }

  public static synchronized void remove(String key) {
    if ( instance!=null )
      instance.values.remove(key);
  }

  public static void remove(Class type, String key) {
    remove(type.getName()+"."+key);
  }
  
  public static synchronized String get(String key) {
    return instance!=null ? instance.values.get(key) : null;
  }
  
  public static String get(Class type, String key) {
    return get(type.getName()+"."+key);
  }

  /**
   * def is applied only when a cache exists; with no instance the result is null, not def.
   */
  public static synchronized String get(String key, String def) {
    if ( instance==null )
      return null;
    String value = instance.values.get(key);
    return value!=null ? value : def;
  }
  
  public static String get(Class type, String key, String def) {
    return get(type.getName()+"."+key, def);
  }
  
  /**
   * A missing or non-numeric value gives def, for example a stored "12x" returns def instead of
   * throwing.
   */
  public static int getInt(Class type, String key, int def) {
    String value = get(type, key);
    try {
      return value!=null ? Integer.parseInt(value) : def;
    }
    catch(NumberFormatException ex) {
      return def;
    }
  }
  
  public static double getDouble(Class type, String key, double def) {
    String value = get(type, key);
    try {
      return value!=null ? Double.parseDouble(value) : def;
    }
    catch(NumberFormatException ex) {
      return def;
    }
  }
  
  public static int getInt(String key, int def) {
    String value = get(key);
    try {
      return value!=null ? Integer.parseInt(value) : def;
    }
    catch(NumberFormatException ex) {
      return def;
    }
  }
  
  /**
   * Only the exact string "true" gives true; any other stored text, such as "TRUE" or "yes", gives
   * false, not def.
   */
  public static boolean getBool(Class type, String key, boolean def) {
    String value = get(type, key);
    return value!=null ? "true".equals(value) : def;
  }
  
  /**
   * The stored text must match a constant name of eType exactly; an unknown name gives def.
   */
  public static <T extends Enum> T getEnum(Class type, String key, Class<T> eType, T def) {
    String value = get(type, key);
    try {
      return value!=null ? (T)Enum.valueOf(eType, value) : def;
    }
    catch(IllegalArgumentException ex) {
      return def;
    }
  }
  
  /**
   * The key is derived from the dialog title, so two dialogs with the same title share their
   * remembered answer.
   */
  public static String askForValue(Component frame, Class type, String title, String message, String def) {
    return askForValue(frame, type, createKey(title), title, message, def);
  }
  
  /**
   * A stored answer takes precedence over def as the dialog's initial text. Cancelling returns
   * null and leaves the stored value untouched; an accepted answer is stored for next time.
   */
  public static String askForValue(Component frame, Class type, String key, String title, String message, String def) {
    String value = get(type, key, def);
    if ( value!=null )
      def = value;
    if ( title==null )
      title = "Question";
    String result = (String)JOptionPane.showInputDialog(
      frame,
      message,
      title,
      JOptionPane.QUESTION_MESSAGE,
      null,
      null,
      def
    );
    if ( result!=null )
      put(type, key, result);
    return result;
  }
    
  private static String createKey(String title) {
    return StringUtils.convertToCase_xX(title);
  }

  public static boolean isReady() {
    return instance!=null;
  }
  
  public static void saveSize(Component component) {
    saveSize(component, component.getClass(), "size");
  }
  
  public static void saveSize(Component component, Class clazz) {
    saveSize(component, clazz, "size");
  }

  public static void saveSize(Component component, Class clazz, String key) {
    saveSize(component, clazz.getName()+"."+key);
  }

  /**
   * When the component is the view of a JScrollPane (parent is the viewport, grandparent the
   * scroll pane), the scroll pane's size is saved instead, which matches the substitution
   * restoreSize makes.
   */
  public static void saveSize(Component component, String key) {
    if ( component.getParent()!=null && component.getParent().getParent() instanceof JScrollPane )
      component = component.getParent().getParent();
    put(key, toString(component.getSize()));
  }

  /**
   * Produces the format parseBounds reads back, for example a rectangle at 10,20 sized 300x200
   * becomes "10,20,300,200".
   */
  public static String toString(Rectangle rect) {
    return rect.x+","+rect.y+","+rect.width+","+rect.height;
  }
  
  public static String toString(Dimension size) {
    return size.width+","+size.height;
  }
  
  public static String toString(Point point) {
    return point.x+","+point.y;
  }

  public static boolean restoreSize(Component comp) {
    return restoreSize(comp, comp.getClass(), "size", null);
  }
  
  public static boolean restoreSize(Component comp, Dimension def) {
    return restoreSize(comp, comp.getClass(), "size", def);
  }
  
  public static boolean restoreSize(Component comp, Class clazz, String key, Dimension def) {
    return restoreSize(comp, clazz.getName()+"."+key, def);
  }

  public static boolean restoreSize(Component comp, Class clazz, Dimension def) {
    return restoreSize(comp, clazz.getName()+".size", def);
  }

  public static boolean restoreSize(Component comp, Class clazz, String key) {
    return restoreSize(comp, clazz.getName()+"."+key, null);
  }

  /**
   * A stored size wins over def. A height of 0 with a JSplitPane ancestor first tries to collapse
   * that side of the split; if that fails, sizing continues normally. Windows and internal frames
   * are resized directly; other components only get a preferred size, which takes effect when
   * their container is next laid out. Returns true when some size was applied.
   */
  public static boolean restoreSize(Component comp, String key, Dimension def) {
    if ( comp==null )
      return false;
    Dimension dim = parseDimension(get(key));
    if ( dim==null )
      dim = def;
    JSplitPane spane;
    if ( dim!=null && dim.height==0 && (spane=MySwingUtils.getAncestorOfClass(comp, JSplitPane.class))!=null && collapseSplit(spane, comp))
      return true;
    if ( comp.getParent()!=null && comp.getParent().getParent() instanceof JScrollPane )
      comp = comp.getParent().getParent();
    if ( dim!=null ) {
      if ( comp instanceof Window || comp instanceof JInternalFrame )
        comp.setSize(dim);
      else
        comp.setPreferredSize(dim);
      return true;
    }
    return false;
  }
  
  /**
   * Treats the split pane's child at index 2 as its divider and clicks the divider button at the
   * index of the side holding comp (0 for left, 1 for right). Divider and pane are first placed at
   * 0 or 10 and sized 10x10 before the click. Fewer than two divider children, or any exception
   * such as a failed cast or getCompIndex's IllegalArgumentException, returns false.
   */
  private static boolean collapseSplit(JSplitPane spane, Component comp) {
    try {
      Container divider = (Container)spane.getComponent(2);
      int index = getCompIndex(spane, comp);
      if ( divider.getComponentCount()<2 )
        return false;
      JButton button = (JButton)divider.getComponent(index);
      int size = 10;
      int loc = index==0 ? 0 : size;
      divider.setLocation(loc, loc);
      spane.setSize(size, size);
      button.doClick();
      return true;
    }
    catch(Throwable any) {
      return false;
    }
  }
  
  private static int getCompIndex(JSplitPane spane, Component comp) {
    if ( SwingUtilities.isDescendingFrom(comp, spane.getLeftComponent()) )
      return 0;
    if ( SwingUtilities.isDescendingFrom(comp, spane.getRightComponent()) )
      return 1;
    throw new IllegalArgumentException();
  }

  public static boolean restoreLocation(Component comp) {
    return restoreLocation(comp, comp.getClass(), "location", null);
  }
  
  /**
   * The location is applied as is, with no check that it fits on screen or inside a parent.
   */
  public static boolean restoreLocation(Component comp, Class clazz, String key, Point def) {
    Point loc = parsePoint(get(clazz, key));
    if ( loc==null )
      loc = def;
    if ( loc!=null ) {
      comp.setLocation(loc);
      return true;
    }
    return false;
  }
  
  public static void restoreLocationStacking(Component comp, Container parent) {
    restoreLocationStacking(comp, comp.getClass(), "location", parent);
  }
  
  /**
   * Moves 32 pixels down and right from the last stored location and stores the new one, so
   * successive windows cascade. Each axis wraps to 0 when the component would overflow the parent:
   * saved 100,100 with a 200-wide component in a 300-wide parent gives x 132, and 132+200 exceeds
   * 300, so x becomes 0 while y stays 132.
   */
  public static void restoreLocationStacking(Component comp, Class clazz, String key, Container parent) {
    Point loc = parsePoint(get(clazz, key));
    if ( loc==null )
      loc = new Point(0, 0);
    final int OFFSET = 32;
    loc = new Point(loc.x+OFFSET, loc.y+OFFSET);
    if ( loc.x+comp.getWidth()>parent.getWidth() )
      loc.x = 0;
    if ( loc.y+comp.getHeight()>parent.getHeight() )
      loc.y = 0;
    put(clazz, key, toString(loc));
    comp.setLocation(loc);
  }

  public static void saveLocation(Component comp) {
    saveLocation(comp, comp.getClass(), "location");
  }
  
  public static void saveLocation(Component comp, Class clazz, String key) {
    put(clazz, key, toString(comp.getLocation()));
  }

  public static boolean restoreBounds(Component comp) {
    return restoreBounds(comp, comp.getClass(), "bounds", null);
  }
  
  public static boolean restoreBounds(Component comp, Rectangle def) {
    return restoreBounds(comp, comp.getClass(), "bounds", def);
  }
  
  /**
   * Windows and internal frames get the full rectangle; other components get only its size as
   * preferred size, and the stored x and y are not used.
   */
  public static boolean restoreBounds(Component comp, Class clazz, String key, Rectangle def) {
    Rectangle bounds = parseBounds(get(clazz, key));
    if ( bounds==null )
      bounds = def;
    if ( bounds!=null ) {
      if ( comp instanceof Window || comp instanceof JInternalFrame )
        comp.setBounds(bounds);
      else {
        comp.setLocation(comp.getLocation());
        comp.setPreferredSize(bounds.getSize());
      }
      return true;
    }
    return false;
  }

  public static void saveBounds(Component component) {
    saveBounds(component, component.getClass(), "bounds");
  }

  public static void saveBounds(Component component, String key) {
    saveBounds(component, component.getClass(), key);
  }

  public static void saveBounds(Component component, Class clazz, String key) {
    if ( component.getParent()!=null && component.getParent().getParent() instanceof JScrollPane )
      component = component.getParent().getParent();
    put(clazz, key, toString(component.getBounds()));
  }

  /**
   * Restores the stored bounds before applying the maximized flag, so the frame has its normal
   * bounds in place when it is maximized.
   */
  public static boolean restoreFrameState(Frame frame) {
    boolean restored = false;
    if ( restoreBounds(frame) )
      restored = true;
    if ( "true".equals(get(frame.getClass(), "maximized")) ) {
      frame.setExtendedState(Frame.MAXIMIZED_BOTH);
      restored = true;
    }
    return restored;
  }

  public static void saveFrameState(Frame frame) {
    // Tests the maximize bits rather than comparing for equality, so a state that combines
    // maximization with other flags still counts as maximized.
    boolean maximized = (frame.getExtendedState() & Frame.MAXIMIZED_BOTH)!=0;
    put(frame.getClass(), "maximized", String.valueOf(maximized));
    saveBounds(frame);
  }
  
  /**
   * Needs exactly two integer tokens; text with spaces such as "800, 600" fails parseInt and
   * yields null through the catch.
   */
  public static Dimension parseDimension(String value) {
    try {
      if ( value==null )
        return null;
      String[] tokens = value.split(",");
      if ( tokens.length!=2 )
        return null;
      return new Dimension(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]));
    }
    catch(Throwable any) {
      return null;
    }
  }
  
  public static Rectangle parseBounds(String value) {
    try {
      if ( value==null )
        return null;
      String[] tokens = value.split(",");
      if ( tokens.length!=4 )
        return null;
      return new Rectangle(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), Integer.parseInt(tokens[3]));
    }
    catch(Throwable any) {
      return null;
    }
  }
  
  public static Point parsePoint(String value) {
    if ( value==null )
      return null;
    try {
      String[] tokens = value.split(",");
      if ( tokens.length!=2 )
        return null;
      return new Point(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]));
    }
    catch(Throwable any) {
      return null;
    }
  }
  
  public static JFileChooser createFileChooser(Class clazz, String key) {
    return createFileChooser(clazz, key, null);
  }

  /**
   * Needs a selected file in the chooser; its path is what createFileChooser later preselects.
   */
  public static void saveChooser(Class clazz, String key, JFileChooser chooser) {
    put(clazz, key, chooser.getSelectedFile().toString());
  }

  public static JFileChooser createFileChooser(Class clazz, String key, String def) {
    String path = get(clazz, key, def);
    JFileChooser chooser = new JFileChooser();
    if ( path!=null )
      chooser.setSelectedFile(new File(path));
    return chooser;
  }
  
  /**
   * The stored index is bounded by 0 and the last tab index through MathUtils.fix before
   * selecting; a non-numeric stored value throws NumberFormatException, unlike getInt.
   */
  public static void restoreTabIndex(Class<?> clazz, String key, JTabbedPane pane) {
    String value = get(clazz, key);
    if ( value!=null )
      pane.setSelectedIndex(MathUtils.fix(Integer.parseInt(value), 0, pane.getTabCount()-1));
  }
  
  public static void saveTabIndex(Class<?> clazz, String key, JTabbedPane pane) {
    put(clazz, key, String.valueOf(pane.getSelectedIndex()));
  }

  public static void restoreListSelection(Class<?> clazz, String key, JList list) {
    restoreListSelection(clazz, key, list, null);
  }

  /**
   * def is used only when nothing is stored, and an empty list is left alone; a saved -1 from a
   * list without a selection comes back bounded through MathUtils.fix by 0 and size-1.
   */
  public static void restoreListSelection(Class<?> clazz, String key, JList list, Integer def) {
    String value = get(clazz, key);
    int size = list.getModel().getSize();
    if ( value==null && def!=null )
      value = def.toString();
    if ( value!=null && size>0 )
      list.setSelectedIndex(MathUtils.fix(Integer.parseInt(value), 0, size-1));
  }
  
  public static void saveListSelection(Class<?> clazz, String key, JList list) {
    put(clazz, key, String.valueOf(list.getSelectedIndex()));
  }
}
