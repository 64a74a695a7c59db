/*
 * Base for code editors that restyle their text on a background thread. Document edits restart a
 * 500 ms one-shot timer created by setText, so a pass runs only once edits pause. Each firing
 * starts a new thread that calls highlight(), which runs one pass at a time under a lock, splits
 * the text into lines and hands them to the subclass's highlight(doc, lines). The nested editor
 * kit builds paragraph views that do not wrap unless setWrap(true) is called, and derives tab
 * stops from four widths of 'w'.
 */
package org.jallerex.utils.swing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JEditorPane;
import javax.swing.JTextPane;
import javax.swing.SizeRequirements;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.ParagraphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

import org.jallerex.utils.math.MathUtils;

public abstract class SyntaxHighlightingEditor extends JTextPane implements DisposeListener {

	/**
	 * Null until the first setText, so edits made before that schedule no pass.
	 */
	private Timer timer;
	protected boolean highlighting;
	private final Object highlightLock = new Object();

	protected boolean applyingStyle;

	public SyntaxHighlightingEditor() {
		//replace the default wrapping behavior with a kit that does not wrap lines
		setEditorKit(new NoWrapEditorKit(this));
		// A styled document is needed because highlight() casts the document to StyledDocument.
		setDocument(new DefaultStyledDocument());
		setFont(UIManager.getFont("TextArea.font").deriveFont(11.5f));
		// Events raised off the event thread while the highlighting flag is set do not restart the
		// timer, so the styles applied by a pass do not schedule another pass.
		getDocument().addDocumentListener(new SimpleDocumentAdapter() {
			@Override
			public void update(DocumentEvent e) {
				if (!highlighting || SwingUtilities.isEventDispatchThread()) {
					textChanged();
				}
			}
		});
	}

	/**
	 * Editor kit that is also its own view factory, so every element view of the editor comes from
	 * create below.
	 */
	public static class NoWrapEditorKit extends StyledEditorKit implements ViewFactory {
		
		private JEditorPane editor;

		public NoWrapEditorKit(JEditorPane editor) {
			this.editor = editor;
		}

		private boolean shouldWrap = false;
		/**
		 * Width of 'w' in the editor font, measured on first use and then cached; zero means it
		 * has not been measured yet.
		 */
		private float charWidth;


		public void setWrap(boolean wrap) {
			shouldWrap = wrap;
		}

        public float getCharWidth() {
			if (charWidth==0) {
				Graphics2D g = MySwingUtils.createCompatibleGraphics();
				g.setFont(editor.getFont());
				charWidth=(float)g.getFontMetrics().getStringBounds("w",g).getWidth();
			}
			return charWidth;
		}

        private class NoWrapParagraphView extends ParagraphView {
			
			private static final int TAB_SIZE = 4;

			public NoWrapParagraphView(Element elem) {
				super(elem);
			}
			
			@Override
			public float nextTabStop(float x, int tabOffset) {
				float w = getCharWidth();
				// The interval handed to modCeil is four widths of 'w', and x is nudged forward by
				// 0.1 before the call.
				float next = MathUtils.modCeil(x+0.1f,w*TAB_SIZE);
				return next;
			}
			
			@Override
			protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
	            if (shouldWrap) {
	                return super.calculateMinorAxisRequirements(axis,r);
	            }

	            SizeRequirements req = super.calculateMinorAxisRequirements(axis,r);
	            // Raising the minimum to the preferred width stops the paragraph from being laid
	            // out narrower than its longest line.
	            req.minimum = req.preferred;
	            return req;
	        }

	        @Override
			public int getFlowSpan(int index) {
	            if (shouldWrap) {
	                return super.getFlowSpan(index);
	            }

	            // An unbounded flow span gives each row unlimited width, so lines never break.
	            return Integer.MAX_VALUE;
	        }
		}

		@Override
		public ViewFactory getViewFactory() {
			return this;
		}

		@Override
		public javax.swing.text.View create(Element elem) {
			String kind = elem.getName();
			// Elements without a name skip these checks and fall through to a label view.
			if (kind!=null) {
				if (kind.equals(AbstractDocument.ParagraphElementName)) {
					return new NoWrapParagraphView(elem);
				} else if (kind.equals(AbstractDocument.SectionElementName)) {
					return new BoxView(elem, View.Y_AXIS);
				} else if (kind.equals(StyleConstants.ComponentElementName)) {
					return new ComponentView(elem);
				}
			}

			// default to text display
			return new LabelView(elem);
		}
	}

	@Override
	public void setText(String t) {
		super.setText(t);
		// Each call makes a fresh one-shot timer, so a pass starts 500 ms after this call unless
		// an edit restarts the timer.
		timer = new Timer(500, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tick();
			}
		});
		setCaretPosition(0);
		timer.setRepeats(false);
		timer.restart();
	}

	protected void textChanged() {
		// Restarting pushes the pass back another 500 ms, so rapid edits collapse into one pass
		// after the last edit.
		if (timer!=null) timer.restart();
	}

	@Override
	public void disposed() {
		// Stops any pending pass when the owner is disposed; a thread that has already started
		// still finishes.
		if (timer!=null) timer.stop();
	}

	private void tick() {
		//Create a background thread
		new Thread("Highlighter") {
			@Override
			public void run() {
				highlight();
			}
		}.start();
	}
	
	/**
	 * The flag brackets the pass so the document listener ignores the style changes it makes.
	 * Lines are split on LF or CRLF.
	 */
	protected void highlight() {
		synchronized (highlightLock) {
			highlighting = true;

			StyledDocument doc = (StyledDocument) getDocument();
			String text = getText();

			if (text!=null) {
				// Trailing empty strings are dropped by split: text "a\r\nb\n\n" gives just the
				// two lines a and b.
				String lines[] = text.split("\r?\n");
				highlight(doc, lines);
			}

			highlighting = false;
		}
	}
	
	/**
	 * Dark blue and not bold, shared by every editor unless getBasicAttributes is overridden.
	 */
	private static AttributeSet BASIC_ATTRIBUTES = attributeSet(new Color(0, 0, 0x80), false);

	
	protected void resetStyle(StyledDocument doc) {
		// Replaces the character attributes of the whole document, giving a plain base for a pass
		// to colour over.
		applyStyle(doc, 0, doc.getLength(), getBasicAttributes());
	}

	protected AttributeSet getBasicAttributes() {
		return BASIC_ATTRIBUTES;
	}

	protected void applyStyle(StyledDocument doc, int from, int length, AttributeSet set) {
		// The true flag replaces existing attributes in the range instead of merging with them.
		doc.setCharacterAttributes(from, length, set, true);
	}

	
	public boolean isApplyingStyle() {
		return applyingStyle;
	}
	
	protected static AttributeSet attributeSet(Color color, boolean bold) {
		MutableAttributeSet mas = new SimpleAttributeSet();
		StyleConstants.setForeground(mas, color);
		if (bold) {
			StyleConstants.setBold(mas, true);
		}
		return mas;
	}

	protected static AttributeSet attributeSetUnderline(Color color) {
		MutableAttributeSet mas = new SimpleAttributeSet();
		StyleConstants.setForeground(mas, color);
		StyleConstants.setUnderline(mas, true);
		return mas;
	}

	/**
	 * Receives the document and the text's lines, and runs on the highlighting thread while the
	 * highlighting flag is set.
	 */
	protected abstract void highlight(StyledDocument doc, String[] lines);

	
	
}
