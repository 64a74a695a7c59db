/*
 * Writes the document currently shown by a RichView to XML text in memory and shows that text in a
 * modal dialog for inspection. Each rawView call serializes the document again, so the dialog
 * shows its state at that moment.
 */
package org.jallerex.richDoc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.xml.XmlWriter;

public class RichViewAccessories {

    private RichView view;

    public RichViewAccessories(RichView view) {
        this.view = view;
    }

    public void rawView()
    {
        StringWriter stringWriter = new StringWriter();
        // The XML goes to a StringWriter through a PrintWriter, so no file is involved, and the
        // whole text is read back only after writeXml returns.
        XmlWriter writer = new XmlWriter(new PrintWriter(stringWriter));
        view.getDocument().writeXml(new WriteXmlContext(writer));

        MyDialog dialog = new MyDialog();
        dialog.setTitle("Raw View");
        dialog.setModal(true);
        JTextPane rawText = new JTextPane();
        rawText.setText(stringWriter.toString());
        rawText.setCaretPosition(0);
        dialog.getContentPane().setLayout(new BorderLayout());
        JScrollPane scrollPane = new JScrollPane(rawText);
        dialog.getContentPane().add(scrollPane, BorderLayout.CENTER);
        dialog.getContentPane().add(dialog.createOkPanel(), BorderLayout.PAGE_END);
        scrollPane.setPreferredSize(new Dimension(500, 500));
        dialog.pack();
        dialog.setVisible(true);
    }
}
