/*
 * Walks every directory under the problem root, loads each .anim document, lets a subclass adjust
 * its drawings, and rewrites only the files whose output changed. run opens the backup zip and
 * sets rootDir. Only after that does processDir run, which handles subdirectories before a
 * directory's own files. processFile writes the fixed document to a temp file and compares it with
 * the original. On a difference, it stores the original in the zip under its root-relative path
 * and renames the temp over it. Subclasses supply fixDrawing, and fixFocument decides which
 * elements reach it.
 */
package net.ralvazo.jdc.addOns;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;

import net.ralvazo.jdc.JdcManager;

import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.io.DirectoryFilter;
import org.jallerex.utils.io.FileFilter;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.MyZipOutputStream;
import org.jallerex.utils.lang.PathUtils;

public abstract class AnimationBatchFixer {

    /**
     * Receives the original bytes of each file just before it is replaced; it is open only while
     * run executes.
     */
    private MyZipOutputStream backup;
    /**
     * Base used to turn absolute paths into zip entry names; processFile depends on run having set
     * it.
     */
    private File rootDir;

    public void run() throws IOException {
        File file = PathUtils.getNonexistentFile(new File("examplesBackup.zip"));
        backup = new MyZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            processDir(rootDir = new File(JdcManager.getProblemRoot()));
        } finally {
            // Closing in finally completes the zip even when a file fails, so backups of files
            // already replaced stay readable.
            backup.close();
        }
    }

    private void processDir(File file) throws IOException {
        File[] dirs = file.listFiles(new DirectoryFilter());
        if(dirs != null) {
            for(File d : dirs) {
                processDir(d);
            }
        }
        // Subdirectories were handled above, so a directory's own *.anim files come after its
        // whole subtree.
        File[] files = file.listFiles(new FileFilter("*.anim"));
        if(files != null) {
            for(File d : files) {
                processFile(d);
            }
        }
    }

    private void processFile(File file) throws IOException {
        DocumentBuildContext ctx = new DocumentBuildContext(file);
        Document doc = Document.load(ctx);

        fixFocument(doc);

        // The rewritten document goes to a sibling file first, so the original stays intact until
        // the comparison decides.
        File temp = new File(file + ".temp~");
        try {
            WriteXmlContext wCtx = new WriteXmlContext(temp, true);
            try {
                doc.writeXml(wCtx);
            } finally {
                wCtx.close();
            }

            // Identical output leaves the original untouched and unbacked; the finally below
            // removes the temp in either case.
            if(!IOUtils.equalFiles(temp, file)) {
                System.out.println(file);
                // Example: root /p and file /p/a/x.anim give entry a/x.anim; the +1 skips the
                // separator after the root.
                String local = file.getAbsolutePath().substring(rootDir.getAbsolutePath().length() + 1);
                backup.putNextEntry(new ZipEntry(local));
                IOUtils.saveBinaryFile(backup, file);
                backup.closeEntry();

                // The original is already in the zip before this rename overwrites it.
                IOUtils.rename(temp, file);
            }
        } finally {
            temp.delete();
        }
    }

    protected abstract void fixDrawing(Drawing drawing);

    protected void fixFocument(Document doc) {
        for(IContentElement e : doc.getRootSection().getChildrenClosure(true)) {
            if(e instanceof Drawing) {
                fixDrawing((Drawing)e);
            }
        }
    }
}
