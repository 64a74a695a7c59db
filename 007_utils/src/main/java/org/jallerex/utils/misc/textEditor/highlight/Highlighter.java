/*
 * Base of the highlighters: it moves a cursor over a snapshot of the model's text and turns
 * colored character ranges into per-line attribute arrays. parse resets the state, listens to the
 * model, runs the subclass's parseInner, and then flushes the remaining lines. Subclasses move
 * offset with the peek, next, skip and follows helpers and report ranges through addAttribute or
 * addNext. Each range at once writes out every line whose end it reaches. A model change during
 * parsing sets modified, so the next flush throws InterruptException. dispose must follow parse to
 * remove the listener.
 */
package org.jallerex.utils.misc.textEditor.highlight;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JMenu;

import org.jallerex.utils.gui.progress.InterruptException;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.misc.textEditor.Attribute;
import org.jallerex.utils.misc.textEditor.BasicAttribute;
import org.jallerex.utils.misc.textEditor.Caret;
import org.jallerex.utils.misc.textEditor.Line;
import org.jallerex.utils.misc.textEditor.TextEditorModel;
import org.jallerex.utils.misc.textEditor.TextEditorModelListener;

public class Highlighter {

	protected String text;
	protected int offset;
	private TextEditorModel model;
	protected boolean modified;
	private TextEditorModelListener listener = new TextEditorModelListener() {
		@Override
		public void textAdded(Caret start, Caret end) {
			modified = true;
		}

		@Override
		public void textRemoved(Caret start, int length, boolean multiline) {
			modified = true;
		}
	};

	public void parse(TextEditorModel model) {
		if (model == null) {
			return;
		}

		this.modified = false;
		this.text = model.getText();
		this.offset = 0;
		this.nextLineIndex = 0;
		this.charactersDone = 0;
		this.lastAttribute = BasicAttribute.NULL;
		this.model = model;

		model.addListener(listener);

		this.parseInner(model);
		// Integer.MAX_VALUE passes the end test for every line, so each line not yet written is
		// reset and given its ranges.
		this.flushLines(Integer.MAX_VALUE);
	}

	public void dispose() {
		if (this.model != null) {
			this.model.removeListener(listener);
		}
	}

	protected void skipWhite() {
		while (!end() && Character.isWhitespace(peek())) {
			offset++;
		}
	}

	protected void skipSpaces() {
		while (!end() && " \t\u00A0".indexOf(peek()) != -1) {
			offset++;
		}
	}

	protected void skipLine() {
		while (!end() && !follows("\n")) {
			skip();
		}

		if (!end()) {
			skip();
		}
	}

	/**
	 * peek and next do no bounds check, so callers test end() first.
	 */
	protected char peek() {
		return text.charAt(offset);
	}

	protected char next() {
		return text.charAt(offset++);
	}

	protected boolean end() {
		return this.offset >= text.length();
	}

	protected boolean follows(String token) {
		return StringUtils.follows(this.text, this.offset, token);
	}

	protected boolean follows(char c) {
		return this.offset < text.length() && text.charAt(this.offset) == c;
	}

	public synchronized void addAttribute(IntRange range, Attribute attribute) {
		this.addAttribute(range.getFrom(), range.getTo(), attribute);
	}

	private LinkedHashMap<IntRange, Attribute> attributes = new LinkedHashMap<IntRange,Attribute>();
	private int charactersDone;
	private int nextLineIndex = 0;

	/**
	 * Empty or inverted ranges are dropped, so callers may report runs that turned out empty.
	 * Ranges must arrive in increasing position order.
	 */
	public synchronized void addAttribute(int from, int to, Attribute attribute) {
		if (from >= to)
			return;

		this.attributes.put(new IntRange(from, to), attribute);

		this.flushLines(to);
	}

	private void flushLines(int to) {
		if (modified) {
			throw new InterruptException();
		}

		while (nextLineIndex < model.getLineCount()) {
			Line nextLine = (Line) model.getLine(nextLineIndex);
			int nextDone = charactersDone + nextLine.getText().length() + 1;
			if (to < nextDone - 1) {
				break;
			}

			nextLine.resetAttributes();

			Iterator<Map.Entry<IntRange, Attribute>> it = this.attributes.entrySet().iterator();
			ArrayList<Integer> positions = new ArrayList<Integer>();
			ArrayList<Attribute> attributes = new ArrayList<Attribute>();

			// attributes[0] holds from column 0 and attributes[i + 1] from positions[i]. Slot 0
			// starts as the color of a range carried over from the previous line.
			attributes.add(lastAttribute);
			int px = 0;
			while (it.hasNext()) {
				Map.Entry<IntRange, Attribute> e = it.next();
				IntRange r = e.getKey();
				if (r.getFrom() >= nextDone) {
					break;
				}
				if (r.getTo() < charactersDone) {
					it.remove();
					continue;
				}

				IntRange rr = r.offset(-charactersDone);
				int x = Math.max(rr.getFrom(), 0);
				// For "int x;" with ranges 0..3 and 4..5, the first range replaces slot 0 and NULL
				// is added at 3 for the gap. The second range starts at 4, and the tail rule adds
				// NULL at 5.
				if (x == 0) {
					attributes.set(0, e.getValue());
				} else {
					if (x != px) {
						attributes.add(BasicAttribute.NULL);
						positions.add(px);
					}
					attributes.add(e.getValue());
					positions.add(x);
				}
				px = rr.getTo();
				lastAttribute = e.getValue();

				// A range that ends in this line is removed; a longer one stays for the next line,
				// which starts with its color.
				if (r.getTo() <= nextDone) {
					it.remove();
					lastAttribute = BasicAttribute.NULL;
				}
			}

			// The rest of the line after the last range is filled with NULL.
			if (px > 0 && px < nextLine.getText().length()) {
				attributes.add(BasicAttribute.NULL);
				positions.add(px);
			}

			if (attributes.size() > 1 || attributes.get(0) != BasicAttribute.NULL) {
				nextLine.setAttributes(attributes.toArray(new Attribute[attributes.size()]),
						ArrayUtils.toIntArray(positions));
			}

			charactersDone = nextDone;
			nextLineIndex++;
		}
	}

	private Attribute lastAttribute;

	/**
	 * Colors the next count characters from the cursor and then moves past them.
	 */
	public void addNext(int count, Attribute set) {
		this.addAttribute(this.offset, this.offset + count, set);
		this.offset += count;
	}

	public void addNext(Attribute set) {
		addNext(1, set);
	}

	protected void skip() {
		this.offset++;
	}

	protected void skip(char c) {
		if (c == peek()) {
			this.offset++;
		}
	}

	protected void skip(String text) {
		if (follows(text)) {
			this.offset += text.length();
		}
	}

	protected String remaining() {
		return this.text.substring(this.offset);
	}

	public JMenu createMenu() {
		return null;
	}

	public void initialize() {
	}

	public void parseInner(TextEditorModel model) {
	}
}
