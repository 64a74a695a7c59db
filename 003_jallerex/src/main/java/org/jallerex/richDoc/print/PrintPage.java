/*
 * Represents one printed page: during layout the printer registers the leaves and compounds that
 * fit, reserves gaps, multi-column areas and excessive floatings, and then calls finishPage once
 * before printing. finishPage drops partial lines, lone first or last paragraph lines and section
 * titles that would stand alone, then copies the remaining fits into the leaves and compounds
 * arrays and nulls the working sets. print draws the header and footer, clips to the body, and
 * paints compound parts, then leaves, then floatings. Each element is moved from document
 * coordinates to paper coordinates through getOffset, which applies top, the cumulative gaps, the
 * header, the stacked floating height and any multi-column x offset.
 */
package org.jallerex.richDoc.print;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jallerex.richDoc.PrintTrailer;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.view.BreakView;
import org.jallerex.richDoc.view.CoordinateTransformer;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.FloatingView;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IInlineViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.ParagraphView;
import org.jallerex.richDoc.view.SectionView;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.richDoc.view.WordViewBase;
import org.jallerex.utils.awt.ArrowStyle;
import org.jallerex.utils.geom.geom2d.Circle;
import org.jallerex.utils.geom.geom2d.Line;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.ArrowSpec;
import org.jallerex.utils.swing.GrUtils;

/**
 * The pages that a rich view document is printed to.
 */
class PrintPage extends PrintPageBase implements Printable {
  /**
   * Filled only by assignPageNumber, in the insertion order of leafFits, so it stays empty until
   * finishPage has run.
   */
  public IViewElement[] leaves = {};
  /**
   * Holds fully and partially fitting compounds whose needsDrawing(null) is true; drawParts paints
   * only their non-leaf parts.
   */
  public HashSet<ICompoundViewElement> compounds = new HashSet<ICompoundViewElement>();

  /**
   * the physical area of the printable paper.
   */
  Rectangle mirror;
  /**
   * the logical top of the printed document
   */
  double top;
  /** height of the header part */
  public double headerHeight;
  /** height of the footer part */
  public double footerHeight;
  /** height used by excessive floatings. */
  public double floatingHeight;
  /**
   * additional room below the real bottom, which already was occupied. This represents gaps, that 
   * have been asked to be kept earlier.
   */
  public double extraRoom;
  public double multicolumnRoom;
  
  /**
   * associates the vertical offset within the floating area with the excessive floating drawn there.
   */
  public TreeMap<Double, FloatingView> excessiveFloatings = new TreeMap<Double, FloatingView>();
  /**
   * gap map. Mapping from the bottom end of the gap 
   * to the absolute gap size (absolute in relation to {@link PrintPage#top}).
   * it is accumulating, so the gap above the current item can be calculated by getting the lower
   * keys mapping and finding out, which the highest relevant key is.
   */
  public TreeMap<Double, Double> gapMap = new TreeMap<Double, Double>();
  
  /**
   * for printing the multi-column areas. Associates the vertical end position
   * with a run of lines for an item.
   */
  private TreeMap<Double, RichViewPrinter.MultiColumnArea> multiColumnAreas = 
    new TreeMap<Double, RichViewPrinter.MultiColumnArea>();

  /** the number assigned to this page */
  private int number;

  /**
   * Shared with all pages: it supplies trailers, graphics and the root view, and keeps registries
   * of finished elements and floating pages.
   */
  private PrintPageContext ppContext;
  
  private PrintTrailer header;
  private PrintTrailer footer;
  
  /**
   * Header and footer heights are measured here for this page number and first element, so
   * getPrintableHeight is valid right after construction.
   */
  public PrintPage(Rectangle mirror, int number, IViewElement firstElement, 
      PrintPageContext ppContext) 
  {
    this.mirror = mirror;
    this.number = number;
    this.header = ppContext.getHeader();
    this.headerHeight = this.header.measure(ppContext.getGraphics(), 
        ppContext.getRootView(), number, firstElement);
    this.footer = ppContext.getFooter();
    this.footerHeight = this.footer.measure(ppContext.getGraphics(), 
        ppContext.getRootView(), number, firstElement);
    this.ppContext = ppContext;
  }

  /**
   * Excessive floatings are checked first: a y inside a floating's absolute range, excluding its
   * bottom edge, maps into the floating area. Example: key 40, floating top 500, mirror top 20,
   * header 30 gives an offset of 20+30+40-500 = -410, so y=500 lands at 90.
   */
  public Vector getOffset(double y) {
    for (double height : excessiveFloatings.keySet()) {
      FloatingView floating = excessiveFloatings.get(height);
      Rectangle ab = floating.getAbsoluteBounds();
      if (ab.getYRange().contains(y) && y != ab.getBottom())
        return new Vector(mirror.getLeft(),
            mirror.getTop() + headerHeight + height - ab.getTop());
    }
    double xOffset = 0;
    // only the first area ending at or below y can contain it
    Iterator<RichViewPrinter.MultiColumnArea> iMca = multiColumnAreas.tailMap(y).values().iterator();
    if (iMca.hasNext()) {
      RichViewPrinter.MultiColumnArea mca = iMca.next();
      if (mca.yRange.contains(y)) {
        xOffset = mca.xOffset;
      }
    }
    // Page top maps to mirror top plus header plus floating height, and kept gaps above y push
    // content down. Example: top 1000, mirror top 20, header 30, no floatings, gap 15: y=1100
    // lands at 20+30+100-15 = 135.
    return new Vector(mirror.getLeft() + xOffset,
        mirror.getTop() - top - gapSize(y) + headerHeight + floatingHeight);
  }

  /**
   * headMap excludes a gap ending exactly at y. Because gapMap values accumulate, the last lower
   * entry is the total gap above y; with no entry the result is 0.
   */
  private double gapSize(double y) {
    SortedMap<Double, Double> map = gapMap.headMap(y);
    if (map.isEmpty())
      return 0;
    return map.get(map.lastKey());
  }

  public int print(Graphics graphics, PageFormat page, int pageIndex) {
    ((Graphics2D) graphics).setRenderingHint(RenderingHints.KEY_RENDERING,
        RenderingHints.VALUE_RENDER_QUALITY);

    Graphics2D g2 = (Graphics2D) graphics;
    // The background is painted before the page-count check, so indexes past the count still get
    // it. Trailers receive pageIndex plus the first page number.
    ppContext.paintPageBackground(g2, page, pageIndex + ppContext.getFirstPage());
    if (pageIndex >= ppContext.getPageCount())
      return NO_SUCH_PAGE;

    // The page must hold at least one leaf or floating (see isEmpty); its first element is handed
    // to the trailers.
    Collection col = (leaves.length > 0) ? Arrays.asList(leaves) : excessiveFloatings.values();
    IViewElement e = (IViewElement) col.iterator().next();

    Shape oldClip = g2.getClip();
    // The first clip, the mirror widened by 5 on each side, lets the header and footer draw.
    g2.clip(mirror.inflate(5, 5).toAwt());
    header.draw(g2, mirror.getWidth(), new Point(mirror.getLeft(), mirror.getTop()), 
        pageIndex + ppContext.getFirstPage(), e);
    footer.draw(g2, mirror.getWidth(), 
        new Point(mirror.getLeft(), mirror.getBottom() - footerHeight), 
        pageIndex + ppContext.getFirstPage(), e);
    // This intersects the clip with the body band between header and footer, so body drawing
    // cannot paint over the trailers.
    g2.clip(new Rectangle(mirror.getLeft(), mirror.getTop() + header.getHeight(), 
        mirror.getWidth(), mirror.getHeight() - header.getHeight() - footer.getHeight())
      .inflate(5,5).toAwt());
    
    DrawContext context = ppContext.createContext(new Rectangle(g2.getClipBounds()), g2);
    context.putUserValues(ppContext.getUserValues());
    // Compound parts are painted first, leaves over them, and floatings last on top.
    drawParts(context);
    drawLeaves(context);
    drawFloatings(context);
    
    // Restores the caller's clip, since both clip calls above only narrowed it.
    g2.setClip(oldClip);
    return Printable.PAGE_EXISTS;
  }

  /**
   * Fills the body band between header and footer in translucent green, using page's own mirror
   * and heights.
   */
  private void drawPrintableArea(DrawContext context, PrintPage page) {
    context.getGraphics().setColor(new Color(0,255,0,64));
    context.getGraphics().fill(new Rectangle(page.getMirror().getLeft(), 
        page.getMirror().getTop() + page.headerHeight,
        page.getMirror().getWidth(), page.getPrintableHeight()).toAwt());
  }

  /**
   * Draws a scaled miniature of the whole root view at the bottom right of the imageable area. It
   * adds a ruler, a highlight of this page's span, red arrows for gaps and blue marks for
   * multi-column areas.
   */
  private void drawLinearView(DrawContext context, PageFormat page) {
    int fontSize = 12;
    int xOffset = 60;
    IViewElement rootView = ppContext.getRootView();
    Rectangle r = new Rectangle(Point.ZERO, rootView.getSize().plus(xOffset,0));
    Graphics2D g = context.getGraphics();
    context = ppContext.createContext(r, g);
    // The scale is capped at 0.3 and at half the page height. Example: page height 800 and root
    // height 4000 give min(0.3, 800/4000/2) = 0.1.
    double scale = Math.min(0.3, page.getHeight()/rootView.getSize().getHeight()/2.0);
    AffineTransform oldT = g.getTransform();
    AffineTransform t=new AffineTransform();
    // Translates so the scaled view, plus the ruler margin, ends flush with the right and bottom
    // of the imageable area.
    t.translate(page.getImageableX()+page.getImageableWidth()-xOffset*scale-rootView.getSize().getWidth()*scale, 
                page.getImageableY()+page.getImageableHeight()-rootView.getSize().getHeight()*scale);
    t.scale(scale, scale);
    g.transform(t);
    g.setColor(new Color(255,255,255,240));
    g.fill(r.toAwt());
    // mark the current page
    g.setColor(new Color(240,240,255));
    g.fill(new Rectangle(0, top, 
        rootView.getSize().getWidth(), this.getBottom() - top).move(new Vector(xOffset, 0)).toAwt());
    g.setColor(Color.BLACK);
    g.draw(r.toAwt());
    // draw the ruler
    g.setStroke(new BasicStroke(1.2f));
    g.setFont(new Font("Arial", Font.PLAIN, fontSize));
    // There is a short tick every 10 units and a longer tick with a label every 100.
    for (int i = 1; i < MathUtils.floor(rootView.getSize().getHeight()/10.0); i++) { 
      if (i % 10 == 0) {
        g.draw(new Line(0, i * 10, 12, i * 10).toAwt());
        g.drawString(String.valueOf(i * 10), 15, i * 10 + fontSize / 2);
      }
      else {
        g.draw(new Line(0, i * 10, 8, i * 10).toAwt());
      }
    }
    
    // Shifts past the ruler so the view and markers sit to its right.
    g.translate(xOffset, 0);
    rootView.draw(new Point(0,0), context);
    g.setColor(Color.RED);
    double prevGap = 0;
    // A gap's own size is its cumulative value minus the previous one, so each arrow runs from the
    // gap's start down to its end key.
    for (double gap : gapMap.keySet()) {
      GrUtils.drawArrow(g, 
          new Line(new Point(60, gap - (gapMap.get(gap) - prevGap)), new Point(50, gap)),
          new ArrowSpec(ArrowStyle.open, 15), new ArrowSpec());
      prevGap = gapMap.get(gap);
    }
    g.setColor(Color.BLUE);
    // Each area gets a vertical double arrow over its range, a horizontal arrow to its x offset
    // when positive, and a dot at its end key.
    for (double y : multiColumnAreas.keySet()) {
      RichViewPrinter.MultiColumnArea a = multiColumnAreas.get(y); 
      GrUtils.drawArrow(g,
          new Line(new Point(0, a.yRange.getFrom()), new Point(0, a.yRange.getTo())), 
          new ArrowSpec(ArrowStyle.open, 15), new ArrowSpec(ArrowStyle.open, 15));
      if (a.xOffset > 0) {
        GrUtils.drawArrow(g,
            new Line(new Point(10, a.yRange.getFrom() + 10), new Point(a.xOffset, a.yRange.getFrom() + 10)), 
            new ArrowSpec(), new ArrowSpec(ArrowStyle.open, 15));
      }
      g.fill(new Circle(new Point(0,y), 5).toAwt());
    }
    g.setTransform(oldT);
    
    
  }

  /**
   * Absolute top-left minus the leaf's own location gives its parent's origin, which draw expects;
   * the offset is taken at the leaf's top.
   */
  private void drawLeaves(DrawContext context) {
    for (IViewElement element : leaves) {
      Rectangle bounds = ViewElement.getAbsoluteBounds(element);
      element.draw(
          bounds.getTopLeft().minus(element.getLocation()).plus(getOffset(bounds.getTop())), context);
    }
  }
  
  /**
   * Lets compounds map each point through getOffset at that point's own y, so parts that span gaps
   * or multi-column areas line up with the leaves.
   */
  CoordinateTransformer pageTranslator = new CoordinateTransformer() {
    public Point transform(Point value) {
      return value.plus(getOffset(value.getY()));
    }
  };
  
  private void drawParts(DrawContext context) {
    for (ICompoundViewElement element : compounds) {
      Rectangle bounds = ViewElement.getAbsoluteBounds(element);
      HashSet<IViewElement> leafSet = new HashSet<IViewElement>(Arrays.asList(leaves));
      // The leaf set tells the compound which of its leaves belong to this page.
      element.drawParts(bounds.getTopLeft().minus(element.getLocation()), leafSet, pageTranslator, context);
    }
  }

  /**
   * Floatings are stacked at the top of the body by their key height regardless of top; x keeps
   * the absolute left, shifted by the mirror's left.
   */
  private void drawFloatings(DrawContext context) {
    for (double height : excessiveFloatings.keySet()) {
      FloatingView floating = excessiveFloatings.get(height);
      Rectangle bounds = ViewElement.getAbsoluteBounds(floating);
      Point location = floating.getLocation();
      floating.draw(new Point(bounds.getLeft() - location.getX() + mirror.getLeft(), 
          mirror.getTop()  + height + headerHeight- location.getY()), context);
    }
    
  }
  
  /**
   * This is the document y where this page's body ends; reserved gaps in extraRoom push it down.
   */
  public double getBottom() {
    return top + getEffectiveHeight() + extraRoom;
  }
  /**
   * @see org.jallerex.richDoc.print.IPage#getTop()
   */
  public double getTop() {
    return top; 
  }

  /**
   * This is the document y that getOffset maps to the mirror top when there are no gaps: mirror
   * top - top + header + floating applied to top - header - floating.
   */
  public double getBodyStart() {
    return top - headerHeight - floatingHeight;
  }

  /*(non-Javadoc)
   * @see org.jallerex.richDoc.print.IPage#getMirror()
   */
  public Rectangle getMirror() {
    return mirror;
  }

  /*(non-Javadoc)
   * @see org.jallerex.richDoc.print.IPage#getFloatingHeight()
   */
  public double getFloatingHeight() {
    return floatingHeight;
  }

  /**
   * Body height left after subtracting the stacked excessive floatings.
   */
  public double getEffectiveHeight() {
    return getPrintableHeight() - floatingHeight;
  }

  public double getPrintableHeight() {
    return mirror.getHeight() - headerHeight - footerHeight;
  }

  /**
   * The first floating is always accepted, even one taller than the page; later ones need enough
   * effective height. Keys stack: adding heights 120 then 80 gives keys 0 and 120 and a
   * floatingHeight of 200.
   */
  public boolean addFloating(FloatingView floating) {
    if (!excessiveFloatings.isEmpty() && getEffectiveHeight() < floating.getSize().getHeight()) {
        return false; // a floating can span over multiple pages
    }
    excessiveFloatings.put(new Double(floatingHeight), floating);
    floating.setExcessive(true);
    
    ppContext.registerFloatingPage(floating, number);
    // a paragraph behind the excessive floating is invalid (otherwise, the line information 
    // calculated in the last round would not be reliable.
    invalidateTrailingParagraph(floating);
    
    // floatingHeight grows only after the put, so the key above is this floating's start offset.
    floatingHeight += floating.getSize().getHeight();
    ppContext.addExcessiveFloating(floating);
    return true;
  }

  /**
   * Keys are walked in ascending order; every floating after the removed one moves up by its
   * height. Example: keys 0 and 120 with heights 120 and 80, removing the first, rekeys the second
   * to 0 and leaves a floatingHeight of 80.
   */
  public void removeFloating(FloatingView floating) {
    double delta = 0;
    Double[] keys = excessiveFloatings.keySet().toArray(new Double[0]);
    for (double h : keys) {
      if (excessiveFloatings.get(h) == floating) {
        excessiveFloatings.remove(h);
        delta = floating.getSize().getHeight();
      }
      else {
        if (delta > 0.0) {
          excessiveFloatings.put(h - delta, excessiveFloatings.remove(h));
        }
      }
    }    
    ppContext.removeExcessiveFloating(floating);
    floating.setExcessive(false);
    floatingHeight -= delta;
  }

  /**
   * Only the immediate next sibling is invalidated, and only when it is a paragraph.
   */
  private void invalidateTrailingParagraph(FloatingView floating) {
    ICompoundViewElement parent = floating.getParent();
    int index = parent.indexOf(floating);
    if (index + 1 < parent.getChildCount()) {
      IViewElement child = parent.getChild(index + 1);
      if (child instanceof ParagraphView) {
        ViewElement.invalidateContent(child, ppContext.getContext(), false);
      }
    }
  }

  /* (non-Javadoc)
   * @see org.jallerex.richDoc.print.IPage#reserveRoom(double, double)
   */
  public void reserveRoom(double y, double height) {
    // Gaps at or below y are discarded, and the new gap accumulates on the last remaining one.
    // Example: gapMap {100:10, 300:25} with reserveRoom(200, 5) becomes {100:10, 200:15} and an
    // extraRoom of 15.
    SortedMap<Double, Double> tailMap = gapMap.tailMap(y);
    tailMap.clear();
    extraRoom = gapMap.isEmpty() ? 0 : gapMap.get(gapMap.lastKey());
    
    extraRoom += height;
    gapMap.put(y, extraRoom);
  }

  public boolean isEmpty() {
    return leaves.length == 0 && excessiveFloatings.isEmpty();
  }

  /**
   * Walks up the content parents of the first leaf's model to the nearest Section.
   */
  public String getPageTitle() {
    if (leaves.length == 0) {
      return "#no material#";
    }
    IContentElement element = leaves[0].getModel();
    while (!(element instanceof Section) && element != null) {
      element = element.getContentParent();
    }
    if (element == null) {
      return "#no title#";
    }
    else {
      String title = ((Section)element).getDecoratedTitle();
      return title;
    }
  }

  /*(non-Javadoc)
   * @see org.jallerex.richDoc.print.IPage#addMulticolumn(org.jallerex.richDoc.print.RichViewPrinter.MultiColumnArea)
   */
  public void addMulticolumn(RichViewPrinter.MultiColumnArea area) {
    // The area is keyed by its end so getOffset's tailMap finds it. For a positive start, its
    // height is reserved just below that start, so gapSize, which counts only keys below y,
    // already includes it at the area's first line.
    multiColumnAreas.put(area.yRange.getTo(), area);
    reserveRoom(area.yRange.getFrom() * 0.99999, area.yRange.getWidth());
  }

  /**
   * The working fit sets are nulled at the end, so this and finishPage may run only once per page.
   * Compounds are registered with a page only if the context does not already place them.
   */
  private void assignPageNumber() {
    this.leaves = leafFits.toArray(new IViewElement[leafFits.size()]);
    ppContext.getFinishedLeaves().addAll(leafFits);
    for (IViewElement leaf : leafFits) {
      ppContext.registerFloatingPage(leaf, number);
    }
    for (ICompoundViewElement<?> compound : compoundFits) {
      ppContext.addFinishedCompound(compound);
    }
    for (ICompoundViewElement<?> compound : 
        CollectionUtils.concatenatedCollectionIterable(compoundFits, compoundPartialFits)) {
        if (compound.needsDrawing(null)) {
        compounds.add(compound);
      }
      if (!ppContext.isOnPage(compound)) {
        ppContext.registerFloatingPage(compound, number);
      }
    }
    leafFits = null;
    compoundFits = null;
    compoundPartialFits = null;
  }

  /**
   * Returns true if any fitting leaf lies outside the given paragraph's direct children.
   */
  private boolean hasOtherLeavesThan(ParagraphView para) {
    HashSet<IViewElement> paraElements = new HashSet<IViewElement>(para.getChildren());
    for (IViewElement leaf : leafFits) {
      if (!paraElements.contains(leaf)) {
        return true;
      }
    }
    return false;
  }

  /**
   * remove single line of paragraphs from the end of the page and/or from the begin of the page.
   */
  private void removeSingleLines() {
    Iterator<ICompoundViewElement<?>> iter = compoundPartialFits.iterator();
    while (iter.hasNext()) {
      ICompoundViewElement element = iter.next();
      if (element instanceof ParagraphView) {
        ParagraphView para = (ParagraphView)element;
        int lineCount = para.getLineCount();
        if (lineCount > 1) {
          int lastFittingIndex = getLastFittingIndex(para);
          if (lastFittingIndex == 0 || lastFittingIndex == lineCount - 2) {
            removeParaLine(para, lastFittingIndex);
            if (lastFittingIndex == 1) {
              removeParaLine(para, 0);
            }
            if (getLastFittingIndex(para) == -1) {
              // first line also is too singular.
              iter.remove();
            }
          }
        }
      }
    }
  }


  /**
   * Returns -1 when no child of the paragraph is in leafFits.
   */
  private int getLastFittingIndex(ParagraphView para) {
    int lastFittingIndex = -1;
    for (int i = 0; i < para.getChildCount(); i++) {
      if (leafFits.contains(para.getChild(i))) {
        lastFittingIndex = Math.max(lastFittingIndex, para.getChild(i).getLineIndex());
      }
    }
    return lastFittingIndex;
  }

  /**
   * discard ALL items here ...
   */
  private void removeLeaves(IViewElement view) {
    // Page-spanning compounds are descended into and dropped from both compound sets; any other
    // element is dropped as a leaf.
    if (view.canSpanPages(null)) {
      for (IViewElement child : (ICompoundViewElement<IViewElement>)view) {
        removeLeaves(child);
      }
      compoundFits.remove(view);
      compoundPartialFits.remove(view);
    }
    else {
      leafFits.remove(view);
    }
  }
  /**
   * Removes every child on the given line index from leafFits.
   */
  private void removeParaLine(ParagraphView para, int index) {
    for (IInlineViewElement e : para) {
      if (e.getLineIndex() == index) {
        leafFits.remove(e);
      }
    }
  }

  /**
   * A section's title paragraph moves to the next page when it starts here with other leaves but
   * the section's first content child does not fit. Floatings between them that went to the next
   * page are taken back off it. It returns true after one change so finishPage can repeat.
   */
  private boolean removeSingleSectionTitles(PrintPage nextPage) {
    Iterator iter = compoundPartialFits.iterator();
    while (iter.hasNext()) {
      IViewElement element = (ICompoundViewElement) iter.next();
      if (element.getModel() instanceof Section) {
        SectionView section = (SectionView) element;
        if (section.getModel().getTitleParagraph() != null && 
            section.getModel().getChildCount() > 1) {
          ParagraphView para = (ParagraphView) section.getChild(0); // the title paragraph
          if (leafFits.contains(ViewElement.findFirstWord(para)) &&
              hasOtherLeavesThan(para)) {
            ArrayList<FloatingView> floatings = new ArrayList<FloatingView>();
            for (int i = 1; i < section.getChildCount(); i++) {
              IViewElement child = section.getChild(i); 
              // A child that already fits means content follows the title on this page, so the
              // title stays.
              if (leafFits.contains(child)) {
                break;
              }
              if (nextPage.excessiveFloatings.containsValue(child)) {
                floatings.add((FloatingView)child);
                continue;
              }
              WordViewBase word = findFirstWord(child);
              if ((word != null && !isFittingLeaf(word)) 
                  || (!child.canSpanPages(null) && !isFittingLeaf(child))) {
                removeLeaves(para);
                
                for (FloatingView v: floatings) {
                  nextPage.removeFloating(v);
                }
                return true;
              }
              // Only the first non-floating child after the title decides.
              break;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Skips words that are not visible and returns null when none is found or the found word lies
   * outside element.
   */
  private WordViewBase findFirstWord(IViewElement element) {
    IViewElement child = ViewElement.findFirstWord(element, false, false);
    while (child != null && !isVisibleWord(child)) {
      child = ViewElement.getNext(child);
    }
    return (child == null || !ViewElement.isAncestorOf(element, child)) 
      ? null 
      : (WordViewBase) child;
  }

  private Boolean isVisibleWord(IViewElement child) {
    if (!(child instanceof WordViewBase)) {
      return false;
    }
    if (child.toString().length() == 0) {
      return false; // ignore empty words
    }
    if (!ViewElement.getStyleValue(child, "visible", null, Boolean.TRUE).booleanValue()) {
      return false;
    }
    return true;
  }

  /**
   * An element counts as fitting when it or any ancestor is in leafFits.
   */
  private boolean isFittingLeaf(IViewElement element) {
    if (leafFits.contains(element)) {
      return true;
    }
    
    ICompoundViewElement parent = element.getParent();
    return parent != null ? isFittingLeaf(parent) : false;  
  }
  
  /**
   * Partial lines are removed first, so the line counts used for lone lines and titles reflect
   * whole lines; freezing comes last.
   */
  public void finishPage(PrintPage nextPage) {
    removePartialLines();
    removeSingleLines();
    while (removeSingleSectionTitles(nextPage)) {
      // do that again: there might be a chain of single section titles ...
    }
    assignPageNumber();
  }

  /**
   * Break views are skipped. At the first non-fitting child on the highest fitting line so far,
   * that whole line is removed and the scan of the paragraph stops.
   */
  private void removePartialLines() {
    Iterator<ICompoundViewElement<?>> iter = compoundPartialFits.iterator();
    while (iter.hasNext()) {
      ICompoundViewElement element = iter.next();
      if (element instanceof ParagraphView) {
        ParagraphView para = (ParagraphView)element;
        int lastFittingIndex = -1;
        for (int i = 0; i < para.getChildCount(); i++) {
          IInlineViewElement c = para.getChild(i);
          if (c instanceof BreakView) {
            continue;
          }
          if (leafFits.contains(c)) {
            lastFittingIndex = Math.max(lastFittingIndex, c.getLineIndex());
          }
          else {
            if (c.getLineIndex() == lastFittingIndex) {
              // this one does not fit, but earlier elements of its line do.
              // The whole line has to go.
              removeParaLine(para, lastFittingIndex);
              break;
            }
          }
        }
      }
    }
  }
  
}
