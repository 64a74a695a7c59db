/*
 * Editable in-memory text model that keeps its text as a list of lines, with undo and change
 * listeners. The public edit methods first add an undo record to the UndoManager and then apply
 * the change through private Impl methods, and those methods notify the listeners. The undo
 * records call the same Impl methods, so undo and redo do not record again. A caret is (x, y),
 * meaning column and line. Inside the model lines are joined by "\n", while save writes a chosen
 * end-of-line.
 */
package org.jallerex.utils.misc.textEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.NotImplementedException;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.undo.AbstractUndoRecord;
import org.jallerex.utils.swing.undo.UndoManager;
import org.jallerex.utils.swing.undo.UndoRecord;

public class DefaultTextEditorModel implements TextEditorModel {
  /**
   * One ILine per line, without its terminator. The list is empty until load or the first insert.
   */
  private ArrayList<ILine> lines = new ArrayList<ILine>();
  private UndoManager undoManager = new UndoManager(null);

  public int getLineCount() {
    return lines.size();
  }

  public ILine getLine(int index) {
    return lines.get(index);
  }

  public void load(File f) throws IOException {
    String text = IOUtils.loadTextFile(f);
    // Line endings become "\n" before the split. String.split drops trailing empty strings, so
    // trailing newlines add no empty final lines.
    String[] lines =
        StringUtils.consolidateEndlines(text, "\n").split("\n");
    this.lines.clear();
    this.lines.ensureCapacity(lines.length);
    for (String line : lines) {
      this.lines.add(new Line(line));
    }

  }

  /**
   * Undo record for typing one content character, which can merge with a neighbouring record of
   * the same kind.
   */
  private class TypeAction extends InsertTextAction {
    public TypeAction(Caret caret, String text) {
      super(caret, text);
    }

    @Override
    public boolean mergeWith(UndoRecord pred) {
      if (pred instanceof TypeAction) {
        TypeAction ta = (TypeAction)pred;
        // Merges when both records are on one line and this text ends where pred's caret starts.
        // For example, this "a" at x=5 and pred "b" at x=6 become one record inserting "ab" at
        // x=5.
        if ((ta.caret.getY() == caret.getY()) && (caret.getX() + text.length() == ta.caret.getX())) {
          text += ta.text;
          return true;
        }
      }
      return false;
    }

    public String getDisplayName(Locale locale) {
      return "Typing";
    }
  }

  /**
   * Undo removes text.length() characters forward from the caret. addToCaret counts each line
   * break as one character, so multi-line inserts are removed whole.
   */
  private class InsertTextAction extends AbstractUndoRecord {
    protected Caret caret;
    protected String text;

    public InsertTextAction(Caret caret, String text) {
      this.caret = caret;
      this.text = text;
    }

    public String getDisplayName(Locale locale) {
      return "Insert Text";
    }

    public void undo() {
      // Empty text is skipped, because addToCaret throws for a delta of 0.
      if (text.length() > 0) {
        deleteTextImpl(caret, addToCaret(caret, text.length()));
      }
    }

    public void redo() {
      insertTextImpl(caret, text);
    }
  }

  private class DeleteTextAction extends AbstractUndoRecord {
    protected Caret from, to;
    protected String text;

    public DeleteTextAction(Caret from, Caret to) {
      this.from = from;
      this.to = to;
      // The text is captured here, so the record must be built before the deletion runs, as
      // deleteText does.
      this.text = getAsText(from, to);
    }

    public String getDisplayName(Locale locale) {
      return "Delete Text";
    }

    public void undo() {
      insertTextImpl(from, text);
    }

    public void redo() {
      deleteTextImpl(from, to);
    }
  }

  /**
   * Record for forward deletes within a line. The constructor reads the character at the caret, so
   * the caret must not be at the line's end.
   */
  private class DeleteAfterAction extends AbstractUndoRecord {
    protected Caret caret;
    private String text;

    public DeleteAfterAction(Caret caret) {
      this.caret = caret;
      this.text = String.valueOf(getLine(caret.getY()).getText().charAt(caret.getX()));
    }

    public String getDisplayName(Locale locale) {
      return "Delete Text";
    }

    @Override
    public boolean mergeWith(UndoRecord pred) {
      if (pred instanceof DeleteAfterAction) {
        DeleteAfterAction ta = (DeleteAfterAction)pred;
        if (ta.caret.getY() == caret.getY()) {
          // Same x means pred's text is appended. If this caret sits just past pred's span, the
          // texts join and the record moves to pred's caret: pred "ab" at x=3 and this "c" at x=5
          // become "abc" at x=3.
          if (caret.getX() == ta.caret.getX()) {
            text += ta.text;
            return true;
          } else if (caret.getX() == ta.caret.getX() + ta.text.length()) {
            text = ta.text + text;
            caret = ta.caret;
            return true;
          }
        }
      }
      return false;
    }

    public void undo() {
      insertTextImpl(caret, text);
    }

    public void redo() {
      // Redo removes the whole merged length in one step.
      deleteAfterImpl(caret, text.length());
    }
  }

  public void insertText(Caret caret, String text) {
    // Only a single content character (by StringUtils.getCharClass) becomes a mergeable
    // TypeAction, while longer text or a newline gets a plain InsertTextAction.
    InsertTextAction a =
        ((text.length() == 1) && (StringUtils.getCharClass(text.charAt(0)) == StringUtils.CharClass.content)) ? new TypeAction(
            caret, text) : new InsertTextAction(caret, text);
    undoManager.add(a);
    insertTextImpl(caret, text);
  }

  public void deleteText(Caret from, Caret to) {
    // Equal carets change nothing and add no undo record.
    if (from.equals(to)) {
      return;
    }
    undoManager
        .add(new DeleteTextAction(from.isBefore(to) ? from : to, from.isBefore(to) ? to : from));
    deleteTextImpl(from, to);
  }

  public void replaceAll(String actionName, String text) {
    // The delete and the insert share one undo group, so a single undo restores the old text. The
    // deletion leaves one empty line, and the insert then fills it.
    undoManager.startUndoGroup(actionName);
    if (getLineCount() > 0) {
      deleteText(new Caret(0, 0), new Caret(getLine(getLineCount() - 1).getText().length(),
          getLineCount() - 1));
    }
    insertText(new Caret(0, 0), text);
    undoManager.endUndoGroup();

  }

  /**
   * Walks forward, counting each line break as one character. On lines "abc" and "de", caret (2,0)
   * plus 3 gives x=3, then the break, then (1,1). Zero or negative deltas throw, and walking past
   * the last line fails in getLine.
   */
  public Caret addToCaret(Caret caret, int delta) {
    int x = caret.getX();
    int y = caret.getY();
    if (delta > 0) {
      while (delta > 0) {
        String l = getLine(y).getText();
        while ((delta > 0) && (x < l.length())) {
          delta--;
          x++;
        }
        if (delta > 0) {
          delta--;
          x = 0;
          y++;
        }
      }
      return new Caret(x, y);
    } else {
      throw new NotImplementedException();
    }
  }

  private void insertTextImpl(Caret caret, String text) {
    if (text.indexOf('\n') == -1) {
      insertSingleText(caret, text);
    } else {
      insertMultiText(caret, text);
    }
  }

  public void insertSingleText(Caret caret, String text) {
    ILine line;
    // With no lines yet, an empty first line is created and the caret's y is ignored.
    if (getLineCount() == 0) {
      line = new Line("");
      lines.add(line);
    } else {
      line = getLine(caret.getY());
    }
    line.insertText(caret.getX(), text);
    for (TextEditorModelListener l : listeners) {
      l.textAdded(caret, new Caret(caret.getX() + text.length(), caret.getY()));
    }


  }

  public void insertMultiText(Caret caret, String text) {
    // The limit of -1 keeps trailing empty pieces, so "ab\n" yields ["ab",""]. The part of the
    // caret's line after x is moved to the end of the last piece. For example, line "hello" with
    // caret x=2 and text "X\nY" becomes "heX" followed by a new line "Yllo".
    String[] tLines = text.split("\n", -1);
    ILine firstLine = lines.size() > 0 ? getLine(caret.getY()) : null;
    int lastX = tLines[tLines.length - 1].length();
    if (firstLine != null) {
      tLines[tLines.length - 1] =
          new StringBuilder().append(tLines[tLines.length - 1]).append(
              firstLine.getText().substring(caret.getX())).toString();
    }
    ArrayList<ILine> newLines = new ArrayList<ILine>();
    if (firstLine == null) {
      lines.add(new Line(tLines[0]));
    } else {
      firstLine.delete(new IntRange(caret.getX(), caret.getX() +
          firstLine.getText().substring(caret.getX()).length()));
      firstLine.insertText(caret.getX(), tLines[0]);
    }
    for (int i = 1; i < tLines.length; i++) {
      newLines.add(new Line(tLines[i]));
    }
    lines.addAll(caret.getY() + 1, newLines);
    for (TextEditorModelListener l : listeners) {
      // The end caret marks the end of the inserted text (lastX), not the end of the moved tail.
      l.textAdded(caret, new Caret(lastX, caret.getY() + tLines.length - 1));
    }
  }

  /**
   * Called in registration order after each change is applied.
   */
  private ArrayList<TextEditorModelListener> listeners = new ArrayList<TextEditorModelListener>();

  public void addListener(TextEditorModelListener listener) {
    listeners.add(listener);
  }

  public void removeListener(TextEditorModelListener listener) {
    listeners.remove(listener);
  }

  public void deleteAfter(Caret caret) {
    ILine line = getLine(caret.getY());
    // At a line's end, delete joins the next line through deleteText, which makes its own undo
    // record. At the end of the last line it does nothing.
    if (caret.getX() == line.getText().length()) {
      if (caret.getY() < lines.size() - 1) {
        deleteText(caret, new Caret(0, caret.getY() + 1));
        for (TextEditorModelListener l : listeners) {
          l.textRemoved(caret, 0, false);
        }
      }
    } else {
      undoManager.add(new DeleteAfterAction(caret));
      deleteAfterImpl(caret, 1);
    }
  }

  private void deleteAfterImpl(Caret caret, int i) {
    ILine line = getLine(caret.getY());
    line.delete(new IntRange(caret.getX(), caret.getX() + i));
    for (TextEditorModelListener l : listeners) {
      l.textRemoved(caret, 0, true);
    }
  }

  /**
   * Puts the carets in order and then either cuts a range from one line or, across lines, joins
   * the text. For example, lines "abc" and "def" with from (1,0) and to (2,1) leave the single
   * line "af".
   */
  private void deleteTextImpl(Caret from, Caret to) {

    if (to.equals(from)) {
      return;
    }
    if (to.isBefore(from)) {
      Caret x = to;
      to = from;
      from = x;
    }
    if (from.getY() == to.getY()) {
      ILine line = getLine(from.getY());
      IntRange r = new IntRange(from.getX(), to.getX());
      line.delete(r);
      for (TextEditorModelListener l : listeners) {
        l.textRemoved(from, 0, false);
      }
    } else {
      // The tail must be read before subList().clear() removes its line.
      final String remaining = lines.get(to.getY()).getText().substring(to.getX());
      lines.subList(from.getY() + 1, to.getY() + 1).clear();
      ILine line = lines.get(from.getY());
      line.delete(new IntRange(from.getX(), line.getText().length()));
      if (remaining.length() > 0) {
        line.insertText(line.getText().length(), remaining);
      }
      for (TextEditorModelListener l : listeners) {
        l.textRemoved(from, 0, true);
      }
    }
  }

  /**
   * Joins lines with "\n", the same separator insertMultiText splits on, so reinserting this text
   * restores the same lines.
   */
  public String getAsText(Caret from, Caret to) {
    StringBuilder b = new StringBuilder();
    if (to.isBefore(from)) {
      Caret x = to;
      to = from;
      from = x;
    }

    if (from.getY() == to.getY()) {
      b.append(getLine(from.getY()).getText().substring(from.getX(), to.getX()));
    } else {
      b.append(getLine(from.getY()).getText().substring(from.getX()));
      for (int i = from.getY() + 1; i < to.getY(); i++) {
        b.append("\n").append(getLine(i).getText());
      }
      b.append("\n").append(getLine(to.getY()).getText().substring(0, to.getX()));
    }
    return b.toString();
  }

  /**
   * Adds "\n" after each line and passes the result through StringUtils.removeTail with "\n".
   */
  public String getText() {
    StringBuilder b = new StringBuilder();
    for (ILine l : lines) {
      b.append(l.getText()).append('\n');
    }
    return StringUtils.removeTail(b.toString(), "\n");
  }

  public void save(File file, String eol, Charset charset) throws IOException {
    OutputStreamWriter writer = null;
    try {
      writer = new OutputStreamWriter(new FileOutputStream(file), charset);
      int c = 0;
      for (ILine line : lines) {
        writer.write(line.getText());
        // c++ compares the value before the increment, so eol is written after every line except
        // the last, and the file gets no final line ending.
        if (c++ != lines.size() - 1) {
          writer.write(eol);
        }
      }
    } finally {
      // writer stays null if opening the file fails. Otherwise it is closed even when a write
      // throws.
      if (writer != null) {
        writer.close();
      }
    }

  }

  public UndoManager getUndoManager() {
    return undoManager;
  }

}
