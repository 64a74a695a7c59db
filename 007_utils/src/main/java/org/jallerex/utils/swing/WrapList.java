package org.jallerex.utils.swing;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.ListModel;

/**
 * A list that tracks the viewport width and redoes its cell rendering
 * whenever it is resized.
 */
public class WrapList extends DragDropList {

  public WrapList() {
    super();
    init();
  }

  public WrapList(ListModel model) {
    super(model);
    init();
  }

  private void init() {
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        redoRendering();
      }
    });
  }

  public void redoRendering() {
    // A cellRenderer property change makes the list UI drop its cached cell sizes. The cells are
    // then measured again at the new width.
    firePropertyChange("cellRenderer", null, getCellRenderer());
  }

  @Override
  public boolean getScrollableTracksViewportWidth() {
    // The list always matches the viewport width, so it never scrolls sideways.
    return true;
  }

}
