/*
 * Services a page asks of the printer that owns all pages: graphics, draw contexts, background and
 * header and footer trailers, page counting, and shared registries. The registries record finished
 * leaves and compounds, excessive floatings, and the page number each element was placed on.
 */
package org.jallerex.richDoc.print;

import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.util.HashMap;
import java.util.Set;

import org.jallerex.richDoc.PrintTrailer;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.FloatingView;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.geom.geom2d.Rectangle;

public interface PrintPageContext {
  public DrawContext createContext(Rectangle bounds, Graphics2D g2);

  public int getPageCount();

  public IViewElement getRootView();

  public int getFirstPage();

  public HashMap<Object, Object> getUserValues();

  public PrintTrailer getHeader();

  public PrintTrailer getFooter();

  public Graphics2D getGraphics();

  public void paintPageBackground(Graphics2D g2, PageFormat page, int i);

  public PrintPage getPage(int i);

  public void addFinishedCompound(ICompoundViewElement<?> compound);

  public void removeExcessiveFloating(FloatingView floating);

  /**
   * PrintPage calls this for floatings, leaves and compounds alike, always with its own page
   * number.
   */
  public void registerFloatingPage(IViewElement element, int pageNumber);

  /**
   * PrintPage registers a compound's page only when this returns false.
   */
  public boolean isOnPage(IViewElement element);

  public Set<IViewElement> getFinishedLeaves();

  public void addExcessiveFloating(FloatingView floating);

  public IMeasureContext getContext();
}
