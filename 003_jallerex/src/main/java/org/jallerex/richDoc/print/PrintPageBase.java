package org.jallerex.richDoc.print;

import java.util.HashSet;
import java.util.LinkedHashSet;

import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;

/**
 * A helper class that eliminates the delegation methods that are normally tied to its fields.
 */
abstract class PrintPageBase implements IPage {
  /**
   * the elements (words, pictures) that fit into the page's print room.
   */

  protected LinkedHashSet<IViewElement> leafFits = 
    new LinkedHashSet<IViewElement>();
  /**
   * the compounds that completely fit into the page's print room.
   */
  protected HashSet<ICompoundViewElement<?>> compoundFits = new HashSet<ICompoundViewElement<?>>();
  /**
   * the compounds that only fit partially into the page's print room.
   */
  protected HashSet<ICompoundViewElement<?>> compoundPartialFits =
    new HashSet<ICompoundViewElement<?>>();

  
  /**
   * Register a compound that has been printed only partially onto this page.
   * @param compound
   */
  
  public void registerPartialFit(ICompoundViewElement<?> compound) {
    // The fit sets are set to null when the page is finished; registering or querying afterwards
    // throws.
    compoundPartialFits.add(compound);
  }
  /* (non-Javadoc)
   * @see org.jallerex.richDoc.print.IPage#registerCompoundFit(org.jallerex.richDoc.view.ICompoundViewElement)
   */
  
  public void registerCompoundFit(ICompoundViewElement<?> compound) {
    compoundFits.add(compound);
  }
  /* (non-Javadoc)
   * @see org.jallerex.richDoc.print.IPage#registerLeafFit(org.jallerex.richDoc.view.IViewElement)
   */
  
  public void registerLeafFit(IViewElement element) {
    // A linked set keeps insertion order, which becomes the order of the page's leaves. A leaf
    // registered twice is kept once.
    leafFits.add(element);
  }
  
  /*(non-Javadoc)
   * @see org.jallerex.richDoc.print.IPage#isLeafFit(org.jallerex.richDoc.view.IViewElement)
   */
  
  public boolean isLeafFit(IViewElement element) {
    return leafFits.contains(element);
  }

  /*(non-Javadoc)
   * @see org.jallerex.richDoc.print.IPage#isPartialFit(org.jallerex.richDoc.view.IViewElement)
   */
  
  public boolean isPartialFit(IViewElement element) {
    // Partial fits can shrink while the page is finished, when lines or titles move on.
    return compoundPartialFits.contains(element);
  }

}
