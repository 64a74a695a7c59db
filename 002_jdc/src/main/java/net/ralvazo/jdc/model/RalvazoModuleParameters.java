/*
 * Rebuilds a read-only table of the values each part passes to its submodel's parameters, read
 * from the RALVAZO file whose path is kept in the document's user data. update() runs updateImpl
 * through the document's runSilentAction, and the XML handler calls update() once the element has
 * been read, so a loaded document shows freshly generated rows. For every module, updateImpl looks
 * up the submodel file, writes two header rows, then one row per actual parameter, and records a
 * border after that module's rows.
 */
package net.ralvazo.jdc.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import net.ralvazo.jdc.RalvazoDatabase;
import net.ralvazo.jdc.RalvazoFileDatabase;
import net.ralvazo.jdc.JdcEditor;
import net.ralvazo.jdc.port.docSystem.DocSystemImporter;

import org.jallerex.richDoc.io.imPort.latex.LatexDocumentParser;
import org.jallerex.richDoc.model.Cell;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.Table;
import org.jallerex.richDoc.model.Updateable;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.utils.lang.StringNC;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

/**
 * Lists, for each part of the system, the values passed to its submodel's parameters. The content
 * is generated from the RALVAZO files, never edited by hand.
 */
public class RalvazoModuleParameters extends RalvazoSection implements Updateable {
    public RalvazoModuleParameters() {
        super("modp", "Part Parameters");
        setTagName("modp");
    }

    public void update() {
        getDocument().runSilentAction(new Runnable() {
            public void run() {
                updateImpl();
            }
        });
    }

    @Override
    public boolean areChildrenEditable() {
        return false;
    }

    public File getRalvazoDocumentPath() {
        return (File) getDocument().getUserData().get(JdcEditor.class.getName()+".file");
    }

    private void updateImpl() {
        File ralvazoFile = getRalvazoDocumentPath();
        // With no stored file the section keeps its current children unchanged.
        if (ralvazoFile == null)
            return;
        try {
            RalvazoDatabase.SystemInfo sysinfo = RalvazoDatabase.getInstance().getFileSystemInfo(ralvazoFile);

            // TODO: reuse existing tables---careful with extra children here!
            removeChildren(1, getChildCount());
            Table table = Table.createNew(false);
            Collection<RalvazoDatabase.Module> modules = sysinfo.getModules().values();
            int row = 0;
            // V0 and V3 are fixed. An H entry is added for row 0 and after each module. Two
            // modules with two and one parameters fill rows 0 to 3 and 4 to 6, giving
            // H0,V0,V3,H4,H7.
            ArrayList<String> borders = new ArrayList<>();
            borders.add("H0");
            borders.add("V0");
            borders.add("V3");
            for (RalvazoDatabase.Module m : modules) {
                // The submodel file is the submodel name plus ".mod", searched from the RALVAZO
                // file's folder.
                RalvazoDatabase.SystemInfo minfo = RalvazoDatabase.getInstance().getSubmodelInfo(RalvazoFileDatabase.getInstance().findRalvazoFile(m.getSubmodel()+".mod", ralvazoFile.getParentFile()));
                String moduleDesc = "Part: <tt>"+m.getName()+"</tt>";
                if (minfo.getTitle() != null)
                    moduleDesc += " \u2013 <i>"+XmlWriter.xmlEscape(minfo.getTitle())+"</i>";
                String modelDesc = "Submodel: <tt>"+m.getSubmodel()+"</tt>";
                if (minfo.getModelDesc() != null)
                    modelDesc += " \u2013 <i>"+XmlWriter.xmlEscape(minfo.getModelDesc())+"</i>";
                table.addCell(0, row++, Cell.createNew(Paragraph.fromMarkup(moduleDesc)).setColSpan(3));
                table.addCell(0, row++, Cell.createNew(Paragraph.fromMarkup(modelDesc)).setColSpan(3));

                for (StringNC p : m.getParameters().keySet()) {
                    // The submodel's formal parameter of the same name supplies the comment text.
                    // If the lookup gives null, getComment throws and the catch ends the rebuild.
                    RalvazoDatabase.Secondary fp = minfo.getFormalParameter(p.toString());
                    String value = LatexDocumentParser.parseFragment("${\\tt "+p.toString()+"}="+ DocSystemImporter.convertExpression(m.getParameters().get(p))+"$");
                    String unit = fp.getComment();
                    // splitParameter separates that comment into a dimension, shown as math in
                    // column 1, and a remaining comment for column 2.
                    DocSystemImporter.ParameterParts parts = DocSystemImporter.splitParameter(unit);
                    table.addCell(0, row,   Cell.createNew(Paragraph.fromMarkup(value)));
                    table.addCell(1, row,   Cell.createNew(Paragraph.fromMarkup(LatexDocumentParser.parseFragment("$"+parts.dimension+"$"))));
                    table.addCell(2, row++, Cell.createNew(Paragraph.fromMarkup(LatexDocumentParser.parseFragment(parts.comment))));
                }
                borders.add("H"+row);
            }
            table.setCustomStyleValue(new StyleValue("border", StringUtils.join(borders, ",")));
            // A table with no children is not added, so a system without modules shows only the
            // title.
            if (table.getChildCount() > 0)
                addChild(table);
            contentEditableChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static class XmlHandler extends Section.XmlHandler {
        public XmlHandler(DocumentBuildContext context, IStyleElement parent,
                String qName, Attributes attrs)
        {
            super(context, parent, qName, attrs);
        }

        @Override
        protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale)
        {
            return new RalvazoModuleParameters();
        }

        @Override
        public void endElement(String tagName) {
            ((RalvazoModuleParameters)element).update();
        }
    }

    /**
     * The section starts with the title alone; rows appear only when update() runs.
     */
    public static RalvazoSection createSection() {
        RalvazoModuleParameters retv = new RalvazoModuleParameters();
        return retv;
    }
}
