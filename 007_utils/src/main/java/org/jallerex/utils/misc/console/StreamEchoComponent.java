/*
 * Shows the output of child processes as coloured text lines in a scrollable Swing component, with
 * mouse and keyboard selection, clipboard copy and an optional echo file. attachProcess starts one
 * thread per process stream, and each thread copies its stream into its own ConsoleStream.
 * ConsoleStream decodes the bytes into text and passes it to append, which keeps partial lines
 * apart per stream and hands each finished line to addLine. addLine stores the line, notifies
 * listeners and either starts the scroll timer or trims old lines. The lines list is guarded by
 * the component's monitor, and selection points are (character index, line index) pairs that
 * trimming shifts up along with the text.
 */
package org.jallerex.utils.misc.console;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.Scrollable;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.jallerex.utils.io.ByteBuilder;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.BooleanGauge;
import org.jallerex.utils.lang.HexEncoder;
import org.jallerex.utils.lang.RuntimeUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.MySwingUtils;

/**
 * Zobrazeni vystup na konzoli
 * 
 */
public class StreamEchoComponent extends JComponent implements Scrollable {

  /**
   * Maximum number of stored lines; older lines are dropped by removeExtraLines once the count
   * exceeds it.
   */
  private int lineLimit = 5000;

  /**
   * Radek vystupu
   * 
   */
  public static class Line {
    /**
     * Text of the line without its line break; tabs are kept and expanded only when measured or
     * drawn.
     */
    String text;
    /**
     * True for lines from the error stream, which paintComponent draws in red.
     */
    boolean error;

    public Line(String text, boolean error) {
      this.text = text;
      this.error = error;
    }
  }

  /** Radky v bufferu */
  private LinkedList<Line> lines = new LinkedList<Line>();

  /** Vyska znaku */
  private int charHeight;

  /**
   * Distance from the top of a row to the text baseline; every draw call adds it to the row's y.
   */
  private int ascent;

  /** Fixni koncovy bod selekce */
  protected Point anchor;

  /** Dynamicky bod selekce */
  protected Point cursor;

  /** Font */
  private Font font;

  /**
   * Selection colours come from the look and feel; the highlight is filled with selBack and
   * selected text is drawn with selFore.
   */
  private Color selBack = UIManager.getColor("TextPane.selectionBackground");
  private Color selFore = UIManager.getColor("TextPane.selectionForeground");

  /**
   * Konstruktor
   */
  public StreamEchoComponent() {
    // Opens the echo file before any output can arrive, so append can write every chunk to it.
    initEchoFile();
    // Single-shot timer, so a burst of added lines leads to a single revalidate and scroll.
    timer.setRepeats(false);

    font = UIManager.getFont("TextPane.font");
    setFont(font);
    setOpaque(true);
    setFocusable(true);
    setBorder(new EmptyBorder(3, 3, 3, 3));
    // Metrics come from a standalone compatible graphics so charHeight is known before the
    // component is shown.
    Graphics g = MySwingUtils.createCompatibleGraphics();
    FontMetrics metrics = g.getFontMetrics(font);

    ascent = metrics.getAscent();
    // Row height includes leading; it converts between pixel y and line index in painting, hit
    // testing and scrolling.
    charHeight = metrics.getAscent() + metrics.getDescent() + metrics.getLeading();

    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        // Repaints the old selection, then collapses anchor and cursor to the pressed point, which
        // leaves an empty selection.
        repaintSelection();
        anchor = findPosition(e.getPoint());
        cursor = anchor;
      }
    });
    addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseDragged(MouseEvent e) {
        // Repaints both the old and the new selection rows, so shrinking the selection also clears
        // the rows it leaves.
        repaintSelection();
        cursor = findPosition(e.getPoint());
        repaintSelection();

      }
    });
    addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        // Ctrl+Insert copies the selection and Ctrl+A selects all text.
        if (e.getKeyCode() == KeyEvent.VK_INSERT && e.isControlDown()) {
          putSelectionToClipboard();
        } else if (e.getKeyCode() == KeyEvent.VK_A && e.isControlDown()) {
          selectAll();
        }
      }
    });
  }

  protected void selectAll() {
    // The anchor is placed one row past the last line, so the selection covers every line in full.
    cursor = new Point(0, 0);
    anchor = new Point(0, lines.size());
    repaint();
  }

  /**
   * Drops the oldest lines until the limit holds and moves the selection up with the text. With a
   * limit of 5000 and 5003 lines, three lines go, and an anchor at (4,2) becomes (4,1), then
   * (4,0), then (0,0).
   */
  synchronized void removeExtraLines() {
    if (lines.size() > lineLimit) {
      while (lines.size() > lineLimit) {
        lines.removeFirst();
        anchor = shiftUp(anchor);
        cursor = shiftUp(cursor);
      }
      if (isShowing()) {
        timer.start();
      }
    }
  }

  /**
   * Moves a point one row up; a point already in row 0 collapses to the start of the text.
   */
  private static Point shiftUp(Point p) {
    if (p == null) {
      return null;
    }
    return p.y > 0 ? new Point(p.x, p.y - 1) : new Point(0, 0);
  }

  /**
   * Vlozi selekci do systemoveho schranku
   */
  protected void putSelectionToClipboard() {
    // Nothing is copied when there is no selection.
    String selectedText = getSelectionAsText();
    if (selectedText != null) {
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(selectedText), null);
    }
  }

  /**
   * Vrati selekci ve forme textu
   * 
   * @return text nebo null, pokud neni selekce
   */
  private synchronized String getSelectionAsText() {
    // Rows are walked from start to end. Only the first and last rows are cut at the selection
    // columns, and the system line separator goes between rows. A row equal to lines.size(), as
    // set by selectAll, adds no text. For lines "hello" and "world", selecting from (2,0) to (0,1)
    // gives "llo" followed by a line separator.
    if (selStart() == null) {
      return null;
    }
    Point selStart = selStart();
    Point selEnd = selEnd();

    StringBuilder b = new StringBuilder();
    for (int i = selStart.y; i <= selEnd.y; i++) {
      if (i < lines.size()) {
        Line line = lines.get(i);
        int from = i == selStart.y ? selStart.x : 0;
        int to = i == selEnd.y ? selEnd.x : line.text.length();
        b.append(line.text.substring(from, to));
      }
      if (i != selEnd.y) {
        b.append(StringUtils.getSystemEol());
      }
    }
    return b.toString();
  }

  /**
   * Prekresli pouze oblast selekce
   */
  protected void repaintSelection() {
    // Repaints the full-width band of rows from the first to the last selected row.
    if (cursor == null || anchor == null) {
      return;
    }
    repaint(0, selStart().y * charHeight, getWidth(), (selEnd().y - selStart().y + 1) * charHeight);
  }

  private Point selStart() {
    if (cursor == null || anchor == null) {
      return null;
    }
    // The selection's start is whichever of cursor and anchor comes first; if both are equal the
    // anchor is returned.
    return isBefore(cursor, anchor) ? cursor : anchor;
  }

  private Point selEnd() {
    if (cursor == null || anchor == null) {
      return null;
    }
    return isBefore(cursor, anchor) ? anchor : cursor;
  }

  /**
   * Vrati, zda je prvni lokace pred druhou
   * 
   * @param c1
   * @param c2
   * @return true, pokud ano
   */
  public boolean isBefore(Point c1, Point c2) {
    // Points are compared by row first and by column only within the same row; equal points are
    // not before each other.
    if (c1.y < c2.y) {
      return true;
    } else if (c1.y > c2.y) {
      return false;
    } else {
      return c1.x < c2.x;
    }
  }

  /**
   * Najde lokaci
   * 
   * @param point bod
   * @return lokace
   */
  protected Point findPosition(Point point) {
    // Maps a pixel point to the nearest character boundary. The row is point.y / charHeight
    // clamped to [0, lines.size()]; a click below the text gives column 0 of the row past the end.
    if (lines.isEmpty()) {
      return null;
    }
    int y = Math.max(0, Math.min(point.y / charHeight, lines.size()));

    if (y == lines.size()) {
      return new Point(0, lines.size());

    } else {

      Graphics g = getGraphics();
      FontMetrics fm = g.getFontMetrics(font);
      String text = lines.get(y).text;

      // vzdalenost od bodu -> index znaku
      TreeMap<Integer, Integer> distances = new TreeMap<Integer, Integer>();
      // base is the text index where the current tab-separated token starts; the +1 per token
      // accounts for the tab it consumed.
      int base = 0;

      int x = 0;

      BooleanGauge first = new BooleanGauge(true);
      // Split without a limit drops trailing empty tokens, so a line made only of tabs gives no
      // tokens and the result is null.
      for (String token : text.split("\t")) {
        if (!first.reset()) {
          // Moves x to the tab stop computed from x+1 and the tab size, matching the layout used
          // by drawString.
          x = MathUtils.modCeil(x + 1, getTabSize());
        }
        for (int i = 0; i < token.length(); i++) {

          // The key is the distance from the click to this character's left edge. firstKey is then
          // the smallest distance, so the closest boundary wins, and on equal distances the later
          // index overwrites the earlier one.
          distances.put(Math.abs(x - point.x), i + base);

          Rectangle2D bounds = fm.getStringBounds(token.substring(i, i + 1), g);
          x += MathUtils.round(bounds.getWidth());

        }
        // Records the boundary after the token's last character, so a click past the end of the
        // text selects the end.
        distances.put(Math.abs(x - point.x), token.length() + base);
        base += token.length() + 1;
      }
      Point pos = !distances.isEmpty() ? new Point(distances.get(distances.firstKey()), y) : null;
      g.dispose();
      return pos;
    }
  }

  @Override
  protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g;
    MySwingUtils.setTextAntialiasing(g2, true);
    // Only the clip rectangle is filled, with white, and only the rows it touches are drawn.
    g2.setColor(Color.WHITE);
    Rectangle clip = g2.getClipBounds();
    g2.fillRect(clip.x, clip.y, clip.width, clip.height);
    Color c = UIManager.getColor("TextPane.foreground");
    FontMetrics fm = g2.getFontMetrics(font);

    Point selStart = selStart();
    Point selEnd = selEnd();

    synchronized (this) {
      // Rows come from the clip and are clamped to the last line. With charHeight 16 and a clip at
      // y 40 with height 50, rows 2 to 6 are drawn.
      int startLine = Math.min(clip.y / charHeight, lines.size() - 1);
      int endline = Math.min((clip.y + clip.height + charHeight - 1) / charHeight, lines.size() - 1);
      if (!lines.isEmpty()) {
        // The iterator starts at startLine so rows are visited in order without indexing into the
        // linked list for each row.
        ListIterator<Line> it = lines.listIterator(startLine);
        int y = startLine * charHeight;

        for (int i = startLine; i <= endline; i++) {
          Line line = it.next();
          Color color = line.error ? Color.RED : c;
          // Each row is drawn by the method for its place in the selection: the single selected
          // row, the first row, the last row, rows inside, or rows outside.
          if (selStart == null) {
            // nemame selekci
            paintOutside(g2, fm, y, line.text, color);
          } else if (i == selStart.y) {
            // prvni y
            if (i == selEnd.y) {
              // zacatec convec v jednom y
              paintSingleLineSel(g2, fm, selStart.x, selEnd.x, y, line.text, color);
            } else {

              paintStart(g2, fm, selStart.x, y, line.text, color);
            }
          } else if (i == selEnd.y) {
            // konec selekce
            paintEnd(g2, fm, selEnd.x, y, line.text, color);

          } else if (selStart.y < i && i < selEnd.y) {
            // uvnitr
            paintInside(g2, fm, y, line.text, color);
          } else {
            // mimo
            paintOutside(g2, fm, y, line.text, color);
          }
          y += charHeight;
        }
      }
    }
    // Trimming after painting keeps the line count under the limit while lines arrive faster than
    // the timer fires.
    removeExtraLines();
  }

  private void paintSingleLineSel(Graphics2D g, FontMetrics fm, int start, int end, int y, String text, Color color) {
    g.setColor(color);
    int x1 = drawString(g, fm, text.substring(0, start), 0, y + ascent);
    g.setColor(selFore);
    // Measuring pass only, to get the right edge of the selected text before its background is
    // filled.
    int x2 = drawString(g, fm, text.substring(start, end), x1, y + ascent, false);

    g.setColor(selBack);
    g.fill(new org.jallerex.utils.geom.geom2d.Rectangle(x1, y, x2 - x1, charHeight).toAwt());

    g.setColor(selFore);
    drawString(g, fm, text.substring(start, end), x1, y + ascent);

    g.setColor(color);
    drawString(g, fm, text.substring(end), x2, y + ascent);
  }

  private void paintStart(Graphics2D g, FontMetrics fm, int i, int y, String text, Color color) {
    int x1 = drawString(g, fm, text.substring(0, i), 0, 0, false);
    // The highlight reaches half a row height past the text, so the selected line break stays
    // visible on short or empty lines.
    int x2 = drawString(g, fm, text.substring(i), x1, 0, false) + charHeight / 2;

    g.setColor(selBack);
    g.fill(new org.jallerex.utils.geom.geom2d.Rectangle(x1, y, x2 - x1, charHeight).toAwt());

    g.setColor(color);
    drawString(g, fm, text.substring(0, i), 0, y + ascent);

    g.setColor(selFore);
    drawString(g, fm, text.substring(i), x1, y + ascent);
  }

  private void paintEnd(Graphics2D g, FontMetrics fm, int i, int y, String text, Color color) {
    // Only the width is measured here, so the y argument has no effect.
    int x1 = drawString(g, fm, text.substring(0, i), 0, i, false);

    g.setColor(selBack);
    g.fill(new org.jallerex.utils.geom.geom2d.Rectangle(0.0, y, x1, charHeight).toAwt());

    g.setColor(selFore);
    drawString(g, fm, text.substring(0, i), 0, y + ascent);

    g.setColor(color);
    drawString(g, fm, text.substring(i), x1, y + ascent);
  }

  private void paintInside(Graphics2D g, FontMetrics fm, int y, String text, Color color) {
    // Measures the whole row and widens the highlight by half a row height, as paintStart does for
    // the first row.
    int x = drawString(g, fm, text, 0, y + ascent, false) + charHeight / 2;

    g.setColor(selBack);
    g.fill(new org.jallerex.utils.geom.geom2d.Rectangle(0.0, y, x, charHeight).toAwt());

    g.setColor(selFore);
    drawString(g, fm, text, 0, y + ascent);
  }

  private void paintOutside(Graphics2D g, FontMetrics fm, int y, String text, Color color) {
    g.setColor(color);
    drawString(g, fm, text, 0, y + ascent);

  }

  /**
   * Draws the text and returns the x position just after it.
   */
  private int drawString(Graphics2D g, FontMetrics fm, String text, int x, int y) {
    return drawString(g, fm, text, x, y, true);
  }

  /**
   * Splits with limit -1 so trailing tabs still move x. Each token after the first starts at the
   * next tab stop, and the return value is the x after the last token. With draw false nothing is
   * painted and only the end x is computed.
   */
  private int drawString(Graphics2D g, FontMetrics fm, String text, int x, int y, boolean draw) {
    String[] tokens = text.split("\t", -1);

    BooleanGauge first = new BooleanGauge(true);
    for (String token : tokens) {
      if (!first.reset()) {
        x = MathUtils.modCeil(x + 1, getTabSize());
      }
      if (draw) {
        g.drawString(token, x, y);
      }
      x += MathUtils.round(fm.getStringBounds(token, g).getWidth());
    }
    return x;
  }

  private int getTabSize() {
    // Tab stops follow the font height: with charHeight 16 a tab stop falls every 32 pixels.
    return 2 * charHeight;
  }

  @Override
  public Dimension getPreferredSize() {
    // The height grows with the line count, so the enclosing scroll pane's range follows the text
    // once the component is revalidated.
    return new Dimension(800, charHeight * lines.size());
  }

  @Override
  public Dimension getPreferredScrollableViewportSize() {
    return new Dimension(300, 200);
  }

  @Override
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    return charHeight;
  }

  @Override
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    return charHeight;
  }

  @Override
  public boolean getScrollableTracksViewportWidth() {
    // The width follows the viewport, so there is no horizontal scrolling and the 800 pixel
    // preferred width does not matter inside a scroll pane.
    return true;
  }

  @Override
  public boolean getScrollableTracksViewportHeight() {
    return false;
  }

  void scrollToBottom() {
    // Scrolls to make the last pixel row of the text visible.
    scrollRectToVisible(new Rectangle(0, charHeight * lines.size() - 1, 1, 1));
  }

  public void attachProcess(final String name, final Process p) {
    // stdout and stderr each get a thread and a ConsoleStream, so their decoding state and partial
    // lines stay apart. Each thread ends when its copy returns, and an I/O error is only printed.
    new Thread(name + ": out") {
      @Override
      public void run() {
        ConsoleStream out = new StreamEchoComponent.ConsoleStream(false);
        try {
          IOUtils.copyStream(out, p.getInputStream());
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }.start();

    new Thread(name + ": err") {
      @Override
      public void run() {
        ConsoleStream out = new StreamEchoComponent.ConsoleStream(true);
        try {
          IOUtils.copyStream(out, p.getErrorStream());
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }.start();
  }

  /**
   * Streamuje na konzoli.
   * 
   */
  public class ConsoleStream extends OutputStream {

    /**
     * Chooses whether text from this stream is appended as error output and which partial-line
     * buffer append uses.
     */
    private boolean error;

    private ByteBuilder builder = new ByteBuilder();

    private CharsetDecoder decoder = StringUtils.UTF8.newDecoder();

    /**
     * Holds the lead byte of a two-byte UTF-8 sequence across writes, so a character split between
     * two writes is still joined.
     */
    private ByteBuilder buffer2 = new ByteBuilder();

    /**
     * Konstruktor
     */
    public ConsoleStream(boolean error) {
      this.error = error;
    }

    @Override
    public synchronized void write(int b) throws IOException {
      builder.append((byte) b);
      decode();
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
      builder.append(b, off, len);
      decode();
    }

    /**
     * Decodes every byte gathered by this write, passes the text to append, then empties the byte
     * buffer; a pending lead byte stays in buffer2.
     */
    private void decode() {
      StringBuilder result = new StringBuilder();
      for (int i = 0; i < builder.getLength(); i++) {
        processByte(result, builder.get(i) & 0xFF);
      }
      append(result.toString(), error);
      builder.clear();
    }

    private void processByte(StringBuilder result, int b) {
      if (buffer2.getLength() == 1) {
        // Joins the pending lead byte with this byte as a two-byte UTF-8 character: the lead's low
        // 5 bits shifted left by 6, plus this byte's low 6 bits. 0xC3 then 0xA9 gives (3 << 6) +
        // 0x29 = 233. The second byte is not checked.
        char c = (char) (((buffer2.get(0) & 0x1F) << 6) + (b & 0x3F));
        result.append(c);
        buffer2.clear();
      } else {
        // ASCII bytes pass through unchanged, and a byte of the form 110xxxxx is kept until the
        // next byte arrives. Any other byte, such as a three- or four-byte lead or a stray
        // continuation byte, is written as "?" followed by its hex value.
        if (b < 128) {
          result.append((char) b);
        } else {
          if ((b & 0xE0) == 0xC0) {
            buffer2.appendByte(b);
          } else {
            result.append("?" + HexEncoder.toHex((byte) b));
          }
        }
      }
    }
  }

  /** Bufer pro vyssi bity */
  private ByteBuilder buffer2 = new ByteBuilder();

  private ByteBuilder buffer3 = new ByteBuilder();

  /**
   * Hold the unfinished last line of each stream until a line break arrives.
   */
  private StringBuilder outLine = new StringBuilder();
  private StringBuilder errLine = new StringBuilder();
  private PrintWriter echo;

  /**
   * Tisk.
   * 
   * @param text
   * @param error
   */
  public void append(String text, boolean error) {
    // Each chunk goes to the echo file followed by a line separator; write errors are ignored so
    // they never block the display.
    if (echo != null) {
      try {
        echo.println(text);
      } catch (Throwable t) {
      }
    }
    StringBuilder builder = error ? errLine : outLine;

    // Split with limit -1 keeps the trailing empty piece. For "a\nb\n" the pieces are "a", "b" and
    // "": the stored partial text plus "a" and then "b" become lines, and the partial line is
    // reset to "". Text without a break only grows the partial line.
    String[] textLines = text.split("\n|\r\n", -1);
    if (textLines.length == 0) {
      return;
    }

    builder.append(textLines[0]);

    if (textLines.length > 1) {
      addLine(new Line(builder.toString(), error));
      for (int i = 1; i < textLines.length - 1; i++) {
        addLine(new Line(textLines[i], error));
      }
      builder.setLength(0);
      builder.append(textLines[textLines.length - 1]);
    }
  }

  private void initEchoFile() {
    try {
      // The system property gives the echo path, and the value "none" turns the echo off. When it
      // is unset, a date-named folder under the user's home is used.
      String echoName = RuntimeUtils.getProperty("org.jallerex.utils.consoleEcho");
      if ("none".equals(echoName)) {
        return;
      }

      if (echoName == null) {
        echoName = IOUtils.getUserHome() + "/jallerex/var/" + StringUtils.createTokenByDate() + "/.console";
      }
      new File(echoName).getAbsoluteFile().getParentFile().mkdirs();

      if (echoName != null) {
        echo = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(echoName)),
            StringUtils.UTF8));
      }
      // The shutdown hook closes the writer, which flushes the buffered output at exit. If opening
      // the file fails, echo stays null and no hook is added.
      Runtime.getRuntime().addShutdownHook(new Thread() {
        @Override
        public void run() {
          echo.close();
        }
      });
    } catch (IOException e) {
      // nema smysl resit
    }
  }

  private ArrayList<ConsoleListener> listeners = new ArrayList<ConsoleListener>();

  public void addConsoleListener(ConsoleListener listener) {
    listeners.add(listener);
  }

  public void removeConsoleListener(ConsoleListener listener) {
    listeners.remove(listener);
  }

  /**
   * Listeners run on the thread that added the line, while that thread holds the component's
   * monitor.
   */
  private void fireMessageAdded(String text, boolean error) {
    for (ConsoleListener listener : listeners) {
      listener.messageAdded(text, error);
    }
  }

  /**
   * When the component is showing, the timer later revalidates and scrolls, and trimming waits for
   * the next paint. Otherwise lines are trimmed at once, because no paint will come.
   */
  private synchronized void addLine(Line line) {
    lines.add(line);
    fireMessageAdded(line.text, line.error);
    if (isShowing()) {
      timer.start();
    } else {
      removeExtraLines();
    }
  }

  /**
   * Runs on the Swing event thread 500 ms after it is started: revalidate picks up the new
   * preferred height, then the view scrolls to the last line.
   */
  private Timer timer = new Timer(500, new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
      revalidate();
      scrollToBottom();
    }
  });

  /**
   * Only the stored lines are removed; the selection points and the partial lines in outLine and
   * errLine are kept.
   */
  public synchronized void clear() {
    lines.clear();
    revalidate();
  }

  /**
   * The new limit is applied on the next trim, at the next paint or at the next line added while
   * the component is hidden.
   */
  public void setLineLimit(int lineLimit) {
    this.lineLimit = lineLimit;
  }

}
