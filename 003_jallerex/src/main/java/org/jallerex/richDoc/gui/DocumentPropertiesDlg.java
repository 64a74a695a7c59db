/*
 * Shows statistics for the document open in an editor frame, counting them on a background thread
 * while the dialog is open. The constructor starts a 500 ms Swing timer and a low-priority
 * DocumentAnalyser, and both call tick. tick rebuilds the renderer's content on the event thread
 * from the analyser's current counters. The analyser walks every document of a book, or just the
 * single document, counting words, characters, figures, tables, sections and paragraphs. Its final
 * tick(true) stops the timer so the "Counting..." line disappears. dispose stops the timer and
 * sets stopRequest so that the walk breaks off.
 */
package org.jallerex.richDoc.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Locale;

import javax.swing.JScrollPane;
import javax.swing.Timer;

import org.jallerex.richDoc.app.BookManager;
import org.jallerex.richDoc.app.RichDocEditorFrameBase;
import org.jallerex.richDoc.model.Cell;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentClass;
import org.jallerex.richDoc.model.DocumentVisitor;
import org.jallerex.richDoc.model.Floating;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.Table;
import org.jallerex.richDoc.model.Word;
import org.jallerex.richDoc.model.WordBase;
import org.jallerex.richDoc.swing.RichViewRendererBase;
import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.text.Format;

public class DocumentPropertiesDlg extends MyDialog {

    private RichViewRendererBase renderer;
    private DocumentAnalyser analyser;
    private Timer timer;
    /**
     * The analyser thread increments these counters, and the status table reads them on the event
     * thread.
     */
    private int words;
    private int figures;
    private int tables;

    /**
     * dispose sets this flag, and analyseDocument checks it before each element. Later documents
     * of a book still enter analyseDocument but stop at their first element.
     */
    private boolean stopRequest;

    public DocumentPropertiesDlg(RichDocEditorFrameBase frame) {
        super(frame);
        setTitle("Document Properties");
        Container content = getContentPane();
        content.setLayout(new BorderLayout());
        content.add(new JScrollPane(renderer = new RichViewRendererBase()));
        renderer.setEditable(false);
        renderer.setOpaque(false);
        content.add(createOkPanel(), BorderLayout.PAGE_END);

        analyser = new DocumentAnalyser(frame.getRichView().getDocument());
        timer = new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tick(false);
            }
        });
        // The first tick fills the renderer before pack. The 120-character title placeholder
        // therefore gives the dialog its initial width.
        tick(false);
        timer.start();
        pack();
        analyser.setPriority(Thread.MIN_PRIORITY);
        analyser.start();
    }
    
    @Override
    public void dispose() {
        timer.stop();
        stopRequest = true;
        super.dispose();
    }

    /**
     * The analyser thread calls this too, so the content update is handed to the event thread.
     */
    protected void tick(final boolean finished) {
        // The analyser thread calls this too, so the work is handed to the event thread.
        MySwingUtils.invokeInAwt(new Runnable() {
            public void run() {
                // The timer is stopped before getStatus runs, so the finished table no longer
                // includes the "Counting..." line.
                if (finished)
                    timer.stop();
                renderer.setContent(analyser.getStatus(finished));
            }
        });
    }

    private class DocumentAnalyser extends Thread {

        private Document document;
        /**
         * This is 1 for a single document; for a book it is incremented once for each visited
         * document.
         */
        private int files;
        private String title;
        private Locale language;
        private DocumentClass clazz;
        private int sections;
        private int paragraphs;
        private int characters;

        public DocumentAnalyser(Document document) {
            super("Document Analyser");
            this.document = document;
        }

        public void run() {
            try {
                if (document.getExternals().getManager() instanceof BookManager)
                    analyseBook(((BookManager)document.getExternals().getManager()));
                else {
                    files = 1;
                    analyseDocument(document);
                }
            }
            catch (IOException e) {
                // A failed read is reported, and the finally block still sends the final tick, so
                // the table stops showing "Counting...".
                ProgressDialog.reportException(DocumentPropertiesDlg.this, e);
            }
            finally {
                tick(true);
            }
        }

        private void analyseBook(BookManager manager) throws IOException {
            manager.visitAllDocuments(new DocumentVisitor() {
                public boolean visitDocument(Document document) {
                    files++;
                    analyseDocument(document);
                    return false;
                }
            }, true);
        }

        public void analyseDocument(Document document) {
            // The analyser pauses 10 ms before each document.
            Concurrents.sleep(10);
            // Title, language and class come from the first analysed document only, and an
            // immediate tick shows them without waiting for the timer.
            if (title == null) {
                if (document.getTitleMarkup() == null)
                    title = "<i>untitled</i>";
                else
                    title = document.getTitleMarkup();

                language = document.getLocale();
                clazz = document.getDocumentClass();
                tick(false);
            }
            // getChildrenClosure(true) yields the descendants of the root section that are visited
            // here.
            for (IContentElement c : document.getRootSection().getChildrenClosure(true)) {

                if (stopRequest)
                    break;

                // The tests form an else-if chain, so each element is counted at most once, by the
                // first test it passes. Only paragraphs whose content parent is a Section are
                // counted, so a paragraph inside a cell is left out.
                if (Word.isContentWord(c)) {
                    characters += ((WordBase)c).getText().length();
                    words++;
                }
                else if (Floating.isFigure(c))
                    figures++;
                else if (Floating.isTable(c))
                    tables++;
                else if (c instanceof Section)
                    sections++;
                else if (c instanceof Paragraph && c.getContentParent() instanceof Section)
                    paragraphs++;
            }
        }

        /**
         * Each call builds a new section; while the timer still runs, an italic "Counting..." line
         * follows the table.
         */
        public Section getStatus(boolean finished) {
            Section root = Section.createNewSection();
            Table table = Table.createNew(false);
            new StatusFormatter(table).format();
            root.addChild(table);
            if (timer.isRunning())
                root.addChild(Paragraph.fromMarkup("<i>Counting...</i>"));
            return root;
        }

        private class StatusFormatter {

            private Table table;
            private int row;

            public StatusFormatter(Table table) {
                this.table = table;
            }

            public void format() {
                addRow("File", document.getExternals().getManager().getBookPath().getPath());
                // Until a title is known, 120 non-breaking spaces hold the row's width.
                addRow("Title", title != null ? title : StringUtils.createString((char)0xA0, 120));
                addRow("Language", language != null ? language.getDisplayName(getLocale()) : null);
                addRow("Class", clazz != null ? clazz.getTitle(getLocale()) : null);
                addRow("Files", files);
                addRow("Sections", sections);
                addRow("Paragraphs", paragraphs);
                addRow("Tables", tables);
                addRow("Figures", figures);
                addRow("Words", words);
                addRow("Characters", characters);
            }

            /**
             * A zero count is shown as italic "none", and any other count is formatted with
             * Format.formatNum.
             */
            private void addRow(String title, int count) {
                String value;
                if (count == 0)
                    value = "<i>none</i>";
                else
                    value = Format.formatNum(count);

                addRow(title, value);
            }

            /**
             * A null value becomes an empty cell. The bold label goes in column 0 and the value in
             * column 1, and each call fills the next row.
             */
            private void addRow(String title, String value) {
                if (value == null)
                    value = "";
                table.addCell(0, row, Cell.createNew(Paragraph.fromMarkup("<b>" + title + ":</b>")));
                table.addCell(1, row, Cell.createNew(Paragraph.fromMarkup(value)));
                row++;
            }
        }
    }
}
