/*
 * View for one list item: a PageView of arbitrary child views whose model getter is narrowed to
 * ListItem.
 */
package org.jallerex.richDoc.view;

import org.jallerex.richDoc.model.ListItem;
import org.jallerex.richDoc.style.IStyles;

public class ListItemView extends PageView<IViewElement> {

  public ListItemView(ListItem contentElement, ICompoundViewElement parent, IStyles styles) {
    super(contentElement, parent, styles);
  }

  @Override
  public ListItem getModel() {
    return (ListItem) super.getModel();
  }
}
