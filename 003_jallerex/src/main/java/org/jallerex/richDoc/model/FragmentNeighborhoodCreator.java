/*
 * Builds a short markup preview of the text around given elements of one paragraph. create clones
 * the paragraph and marks the element clones with class o. It keeps up to half the fragment length
 * of children before them and the remaining length after, and cuts the rest. A cut is shown as
 * "...", or as an icon when an exclusion bound caused it. Limits, length and exclusion bounds must
 * be set before calling create.
 */
package org.jallerex.richDoc.model;

import java.util.Arrays;

import javax.swing.UIManager;

import org.jallerex.richDoc.search.Window;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.IntRange;

public class FragmentNeighborhoodCreator {

  private IStyleElement[] elements;
  private static float BITMAP_SCALE = 1.0f/UIManager.getFont("Label.font").getSize()/0.060240965f;
  private float bitmapScale = BITMAP_SCALE;
  private int endIndex;
  private int startIndex;

  public static final int FRAGMENT_LENGTH = 60;

  public FragmentNeighborhoodCreator(IStyleElement... elements) {
    this.elements = elements;
  }

  private int fragmentLength = FRAGMENT_LENGTH;

  /**
   * Children at or before this index are dropped without "..."; -1 drops none.
   */
  private int excludeBefore = -1;

  public void setFragmentLength(int fragmentLength) {
    this.fragmentLength = fragmentLength;
  }

  private IntRange usedElements = IntRange.EMPTY;

  private boolean startLimit = true;

  private boolean endLimit = false;

  /**
   * Children from this index onwards end the window with an end limit; -1 means there is no such
   * bound.
   */
  private int excludeAfter = -1;

  public IntRange getUsedElements() {
    return usedElements;
  }

  public String create() {
    // Cloning through one context lets the later paragraph clone contain these same element
    // clones, which the contains check in the loop depends on.
    final Paragraph p = StyleElement.getStyleAncestorOfType(elements[0], Paragraph.class);
    final CloneContext context = new CloneContext(p);
    IStyleElement[] elementClones = CollectionUtils.transformArray(elements,
        new CollectionUtils.Transformer<IStyleElement, IStyleElement>() {
      @Override
      public IStyleElement transform(IStyleElement value) {
        return context.cloneObject(value);
      }
    });

    // The last word keeps its part before endIndex and the first keeps its part after startIndex.
    // Because the end is cut first, both indexes refer to the uncut word: "searching" with start 2
    // and end 5 gives "searc", then "arc".
    if (endIndex > 0 && elementClones[elementClones.length-1] instanceof Word) {
      elementClones[elementClones.length-1]
          = ((Word)elementClones[elementClones.length-1]).breakWord(endIndex)[0];
    }
    if (startIndex > 0 && elementClones[0] instanceof Word) {
      elementClones[0] = ((Word)elementClones[0]).breakWord(startIndex)[1];
    }
    for (IStyleElement clone: elementClones) {
      // Content clones are wrapped in a span of class o; other elements get class o directly.
      if (clone instanceof IContentElement) {
        ParagraphFragment span = new ParagraphFragment("span", "o", clone.getStyleParent());
        clone.setStyleParent(span, true);
      }
      else {
        clone.setClazz("o");
      }
    }
    Paragraph clone = context.cloneObject(p);
    clone.externalize(StyleElement.getDocument(elements[0]));

    int windowStart = 0;
    int windowEnd = clone.getChildCount();

    Window<IInlineElement> beforeWindow = new Window<IInlineElement>(fragmentLength/2);
    Window<IInlineElement> afterWindow = null;

    boolean before = true;
    int i = 0;
    // The start counts as limited only when an exclusion bound is set and no child past it had to
    // be dropped.
    startLimit = excludeBefore != -1;
    endLimit = false;
    // Before the hit, a sliding window keeps the nearest children and counts the dropped ones in
    // windowStart. After the hit, the window gets whatever length the before part left unused. For
    // example, a length of 60 with 20 used before allows 40 after.
    for (IInlineElement c: clone) {
      if (Arrays.asList(elementClones).contains(c) || StyleElement.isStyleAncestorOf(c, elementClones)) {
        before = false;
      }
      else if (before) {
        if (i > excludeBefore) {
          while (!beforeWindow.fits(c) && !beforeWindow.isEmpty()) {
            beforeWindow.removeFirst();
            windowStart++;
            startLimit = false;
          }
          beforeWindow.add(c);
        }
        else {
          windowStart++;
        }
      }
      else {
        if (afterWindow == null) {
          afterWindow = new Window<IInlineElement>(fragmentLength - beforeWindow.getLength());
        }
        if (excludeAfter != -1 && i >= excludeAfter) {
          windowEnd = i;
          endLimit = true;
          break;
        }
        if (afterWindow.fits(c)) {
          afterWindow.add(c);
        }
        else {
          windowEnd = i;
          break;
        }
      }
      i++;
    }

    // Trailing children are cut first, so windowStart still indexes the unchanged front of the
    // paragraph.
    if (windowEnd < clone.getChildCount()) {
      clone.removeChildren(windowEnd, clone.getChildCount());
      if (!endLimit)
        clone.parseLine("...", null);
    }
    if (windowStart > 0) {
      clone.removeChildren(0, windowStart);
      if (!startLimit)
        clone.parseLine("...", null, 0);
    }

    usedElements = new IntRange(windowStart, windowEnd);

    if (startLimit) {
      addStartLimitCode(clone);
    }
    if (endLimit) {
      addEndLimitCode(clone);
    }

    return clone.getAsMarkup(false);
  }

  public void addStartLimitCode(Paragraph p) {
    p.addChild(0, createIcon("isFollowing"));
  }

  public void addEndLimitCode(Paragraph p) {
    p.addChild(createIcon("follows"));
  }

  private SystemIcon createIcon(String name) {
    return new SystemIcon(name, ">");
  }

  public boolean isStartLimit() {
    return startLimit;
  }

  public boolean isEndLimit() {
    return endLimit;
  }

  public FragmentNeighborhoodCreator setLimits(int startIndex, int endIndex) {
    this.startIndex = startIndex;
    this.endIndex = endIndex;
    return this;
  }

  public void setExcludeBefore(int excludeBefore) {
    this.excludeBefore = excludeBefore;
  }
  public void setExcludeAfter(int excludeAfter) {
    this.excludeAfter = excludeAfter;
  }
}
