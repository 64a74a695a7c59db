/*
 * A command-line tool that takes a section-group id, finds that group's page file under
 * ScratchPadFrame.DIR, reorganises its sections and saves the result over the same file. fixPage
 * moves each non-section element that follows a subsection into the deepest last section of that
 * subsection, so no plain content is left after a child section.
 */
package org.jallerex.richDoc.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.docStructure.SectionProxyTreeModel;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.lang.StringUtils;

public class ScratchFixSections {

  public static void main(String[] args) {
    try {
      // args[0] is the group id, and any failure is printed rather than thrown.
      new ScratchFixSections().fixSections(args[0]);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void fixSections(String groupId) throws IOException {
    // The id is looked up in the saved index, and the page file is named by the node's short name.
    SectionProxy rootGroup = SectionProxyTreeModel.load(ScratchPadFrame.INDEX_NAME);
    SectionProxy node = rootGroup.locateNode(groupId);

    File file = new File(ScratchPadFrame.DIR + "/" + node.getShortName());
    InputStreamReader reader = null;
    Document document = null;
    try {
      reader = new InputStreamReader(new FileInputStream(file), StringUtils.UTF8);
      document = Document.load(new DocumentBuildContext(reader));
      fixPage(document.getRootSection());
      // The document is saved back to the file it was read from, while the reader is still open.
      // The reader is closed in the finally block.
      document.save(new WriteXmlContext(file));
    } finally {
      if (reader != null) {
        reader.close();
      }
    }

  }

  /**
   * Returns the section that content following this one should join: the deepest last section
   * found in a subtree, or the section itself when it has no subsections. For [p1, Sub1[q,
   * Sub2[r]], p2], p1 and q stay where they are, Sub1 returns Sub2, and p2 moves into Sub2.
   */
  public Section fixPage(final Section section) {
    IContentElement element;
    Section lastSec = null;
    section.getID();
    for (int i = 0; i < section.getChildCount(); i++) {
      element = section.getChild(i);
      if (element instanceof Section) {
        lastSec = fixPage((Section) element);
      } else if (lastSec != null) {
        // The element leaves this section first. The index is stepped back so the next child,
        // now at the same position, is read.
        section.removeChild(i--, false);
        lastSec.addChild(element);
      }
    }
    return lastSec != null ? lastSec : section;
  }
}
