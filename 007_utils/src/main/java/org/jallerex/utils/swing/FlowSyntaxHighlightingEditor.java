/*
 * A styled text editor that recolours its text with a parser supplied by a subclass. For an
 * editable editor, setText arms a one-shot 500 ms timer that each text change restarts, so parsing
 * runs on a background thread only after typing pauses. A read-only editor is highlighted at once.
 * The parser's style changes are applied on the event thread with the highlighting flag set, so
 * those edits do not count as text changes and do not restart the timer.
 */
package org.jallerex.utils.swing;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;

import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;

@SuppressWarnings("serial")
public abstract class FlowSyntaxHighlightingEditor extends JTextPane implements DisposeListener {

	private Timer timer;
	protected boolean highlighting;
	protected boolean applyingStyle;

	protected Map<IntRange, AttributeSet> oldAttributes;
	
	public FlowSyntaxHighlightingEditor() {
		super();
		setEditorKit(new SyntaxHighlightingEditor.NoWrapEditorKit(this));
		setDocument(new DefaultStyledDocument());
		setFont(UIManager.getFont("TextArea.font").deriveFont(11.5f));
		getDocument().addDocumentListener(new SimpleDocumentAdapter() {
			@Override
			public void update(DocumentEvent e) {
				if (!highlighting) textChanged();
			}
		});
	}
	
	/**
	 * Each call creates a new timer, and the caret is moved back to the start afterwards.
	 */
	@Override
	public void setText(String t) {
		super.setText(t);
		if (isEditable()) {
			timer=new Timer(500, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					tick();
				}
			});
			timer.setRepeats(false);
			timer.restart();
		} else {
			highlight(t);
		}
		setCaretPosition(0);
	}
	
	protected void textChanged() {
		if (timer!=null) timer.restart();
	}
	
	@Override
	public void disposed() {
		if (timer!=null) timer.stop();
	}
	
	/**
	 * The text is captured before the worker thread starts; parsing runs off the event thread, and
	 * only the task that flush posts touches the document.
	 */
	private void tick() {
		final String text=getText();
		new Thread("Highlighter") {
			public void run() {
				if (text!=null) highlight(text);		
			}
		}.start();
	}
	
	protected void highlight() {
		highlighting=true;
		String text=getText();
		if (text!=null) highlight(text);
		highlighting=false;
	}
	
	public boolean isApplyingStyle() {
		return applyingStyle;	
	}
	
	protected void highlight(String text) {
		// Swing documents store line breaks as a single "\n", so normalising first keeps parser
		// offsets aligned with document offsets; a null parser skips highlighting.
		String t=StringUtils.consolidateEndlines(text, "\n");
		Highlighter parser=createParser(t);
		if (parser==null) return;
		parser.parse();
		flush(parser);
	}
	
	boolean incrementalHighlight() {
		return false;
	}
	
	public abstract Highlighter createParser(String text);

	/**
	 * The changes are taken from the parser now but written to the document later on the event
	 * thread, where both flags mark the writes as styling.
	 */
	public void flush(final Highlighter parser) {
		final Map<IntRange, AttributeSet> change=parser.commit();
		oldAttributes=parser.resetAttributes();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				StyledDocument doc=(StyledDocument) getDocument();
				highlighting=true;
				applyingStyle=true;
				parser.apply(doc, change);
				highlighting=false;
				applyingStyle=false;
			}
		});
	}
	
	public void goToLine(int line) {
		try {
			Rectangle r=modelToView(0);
			int pos=viewToModel(new Point(0, MathUtils.floor((line+0.5)*r.height)));
			setCaretPosition(pos);
		} catch (BadLocationException e) { e.printStackTrace(); }
	}
}
