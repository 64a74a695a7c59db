/*
 * Lays out a table cell's children as a vertical stack inside its margins and caches the resulting
 * size. Styles are looked up on the cell, then on its column view if one was set, then on the
 * inherited chain. The cell also supplies a context menu and a toolbar. Both use actions that
 * merge the cell with its right or bottom neighbour in the model and then move the caret into the
 * cell. The horizontal alignment's left pad shifts children sideways after they are measured and
 * placed.
 */
package org.jallerex.richDoc.view;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToolBar;

import org.jallerex.richDoc.math.view.ContextMenuControllerBase;
import org.jallerex.richDoc.model.Cell;
import org.jallerex.richDoc.model.HorizontalAlignment;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.geom.geom2d.Insets;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.TitleProvider;
import org.jallerex.utils.swing.MenuTitle;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.ToolbarButton;

/**
 * This class represents a view for table cells.
 */

public class CellView extends PageView<IViewElement> implements ICellView<IViewElement> {
	/**
	 * Column whose style values take precedence over the values inherited from the parent; it is
	 * null until setColumnView is called.
	 */
	private TableColumnView columnView;

	@Override
	public Cell getModel() {
		return (Cell)super.getModel();
	}

	/**
	 * Estimates the size of a table cell.
	 * 
	 * @return the size of the table cell.
	 */
	@Override
	public Size measure(double width, IMeasureContext context) {
		return measure(width, context, false);
	}

	public Size measure(double width, IMeasureContext context, boolean fill) {
		// Once a size is cached it is returned unchanged, so the editable minimum below is applied
		// only on the first measure.
		if (this.size != null) return this.size;
		measureImpl(width, context, fill);
		if (context.isEditable()) { // add some extra space to make sure it is easy to click empty cells
			// For example, a font size of 12 gives a minimum of 6 by 6.
			float fs = getFontSize(context) / 2;
			this.size = new Size(this.size.getWidth(), this.size.getHeight()).max(new Size(fs, fs));
		}
		return this.size;
	}

	private Size measureImpl(double width, IMeasureContext context, boolean fill) {
		if (size != null) return size;
		HorizontalAlignment alignment = getHorizontalAlignment(context);
		Insets insets = getMarginInsets(context);
		// Each child is measured at the inner width and placed below the previous one at the left
		// margin; y ends at the stacked height.
		double y = insets.getTop();
		double maxInnerWidth = width - insets.getWidth();
		// When filling or full-width, the cell takes the whole inner width; otherwise it is as
		// wide as its widest child.
		double totalWidth = fill || isFullWidth(context) ? maxInnerWidth : 0;
		for (IViewElement m : children) {
			Size itemSize = m.measure(maxInnerWidth, context);
			m.setLocation(new Point(insets.getLeft(), y));
			y += itemSize.getHeight();
			totalWidth = Math.max(totalWidth, itemSize.getWidth());
		}

		double pad = 0;
		if (alignment != null) {
			pad = alignment.getLeftPad();
		}
		// Alignment runs before the insets are added, so it works within the inner width.
		if (pad > 0) {
			align(totalWidth, pad);
		}
		totalWidth += insets.getWidth();
		size = new Size(totalWidth, y + insets.getBottom());
		return size;
	}

	private void align(double totalWidth, double weight) {
		for (IViewElement m : children) {
			double itemWidth = m.getSize().getWidth();
			Point loc = m.getLocation();
			// Shifts a child by its spare width times the weight. A total of 100, a child of 60
			// and a weight of 0.5 give a shift of 20, which centres it.
			m.setLocation(new Point(loc.getX() + (totalWidth - itemWidth) * weight, loc.getY()));
		}
	}

	public CellView(Cell contentElement, ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent, styles);
	}

	@Override
	public boolean hasStyleValue(String name) {
		return super.hasStyleValue(name);
	}

	@Override
	public Object getStyleValue(String name, IMeasureContext context) {
		return super.getStyleValue(name, context);
	}

	@Override
	protected Object getInheritedStyleValue(String name, IMeasureContext context) {
		// The column's value wins when it is non-null; otherwise the lookup falls back to the
		// parent chain.
		Object value = columnView != null ? columnView.getStyleValue(name, context) : null;
		if (value != null) {
			return value;
		}
		return super.getInheritedStyleValue(name, context);
	}

	@Override
	protected boolean hasInheritedValue(String name) {
		// The column and the parent chain are consulted in the same order as
		// getInheritedStyleValue.
		return (columnView != null && columnView.hasStyleValue(name)) || super.hasInheritedValue(name);
	}

	@Override
	protected boolean isInheritedStyleInheritable(String name) {
		return (columnView != null && columnView.isStyleInheritable(name)) || super.isInheritedStyleInheritable(name);
	}

	private class ContextMenuController extends ContextMenuControllerBase {
		private CellView.Actions actions;

		public ContextMenuController(ActionContext context) {
			super(context);
			actions = new CellView.Actions(context);
		}

		@Override
		protected void createMenu() {
			// Appends the cell section after the base menu: a separator, a title and the two merge
			// items.
			menu.add(new JSeparator());
			menu.add(new MenuTitle(s("cell")));
			menu.add(new JMenuItem(actions.actionMergeWithRight));
			menu.add(new JMenuItem(actions.actionMergeWithBottom));
		}

	}

	private static class Actions extends ViewElement.Actions {

		private abstract class CellAction extends MyAbstractAction {

			public CellAction(String key) {
				super(key, Actions.this);
			}

			/**
			 * The title must also implement IconProvider, or the cast throws ClassCastException.
			 */
			public CellAction(TitleProvider title, String hint) {
				super(title.getTitle(Actions.this.getLocale()),
						((IconProvider)title).getIcon(),
						Actions.this.s(hint, title.getTitle(Actions.this.getLocale())));
			}

			protected CellView getCellView() {
				return getActiveView(CellView.class);
			}

			protected TableView getTableView() {
				// Assumes the active cell's direct parent is a TableView.
				return ( TableView )getCellView().getParent();
			}
		}

		public Actions(ActionContext context) {
			super(context);
			build();
		}

		private Action actionMergeWithRight, actionMergeWithBottom;

		private void build() {
			actionMergeWithRight = new CellAction("mergeWithRight") {

				@Override
				public void actionPerformed(ActionEvent e) {
					// After the model merge, the caret is placed in the cell and listeners are
					// told that the active elements changed.
					getTableView().getModel().mergeRight(getCellView().getModel());
					context.getRichView().setCaret(getCellView());
					context.getRichView().fireActiveElementsChanged();
				}

				@Override
				public boolean isEnabled() {
					// The action is enabled only when the table model allows merging this cell to
					// the right.
					return getTableView().getModel().canMergeRight(getCellView().getModel());
				}

			};
			actionMergeWithBottom = new CellAction("mergeWithBottom") {

				@Override
				public void actionPerformed(ActionEvent e) {
					getTableView().getModel().mergeBottom(getCellView().getModel());
					context.getRichView().setCaret(getCellView());
					context.getRichView().fireActiveElementsChanged();
				}

				@Override
				public boolean isEnabled() {
					return getTableView().getModel().canMergeBottom(getCellView().getModel());
				}

			};
		}

		@Override
		protected Class<CellView> getHostClass() {
			return CellView.class;
		}

	}

	@Override
	public boolean hasToolbar() {
		return true;
	}

	@Override
	public JToolBar[] getToolbars(ActionContext context, JToolBar[] oldToolbars) {
		// Reuses the first old toolbar, so oldToolbars must have at least one element.
		return new JToolBar[] { new ToolbarController(context, oldToolbars[0]).getToolbar() };
	}

	@Override
	public JComponent[] getContextMenu(ActionContext context, MouseEvent event) {
		return (new ContextMenuController(context)).getContextMenu();
	}

	private class ToolbarController extends ViewElement.ToolbarController {
		private CellView.Actions actions;

		public ToolbarController(ActionContext context, JToolBar oldToolbar) {
			super(context, oldToolbar, "cell");
		}

		@Override
		protected JToolBar createToolbar(String name) {
			return new ViewElement.ToolBar(name);
		}

		@Override
		protected CellView.Actions getActions() {
			// Actions are created lazily on first use and then shared by the toolbar buttons.
			if (actions == null) actions = new CellView.Actions(context);
			return actions;
		}

		@Override
		public ViewElement.ToolBar getToolbar() {
			return (ViewElement.ToolBar)toolbar;
		}

		@Override
		public void fillToolbar() {
			super.fillToolbar();
			toolbar.add(new ToolbarButton(getActions().actionMergeWithRight));
			toolbar.add(new ToolbarButton(getActions().actionMergeWithBottom));
			// Alignment buttons are given the cell's current vertical and horizontal alignment.
			addVerticalAlignmentButtons(CellView.this.getVerticalAlignment(context));
			addHorizontalAlignmentButtons(CellView.this.getHorizontalAlignment(context));
		}

		@Override
		protected void updateExistingToolbar() {
			// Reconfigures the existing toolbar, updates it against this cell with the held
			// actions, and repaints it instead of building a new one.
			MySwingUtils.reconfigure(toolbar);
			getToolbar().update(actions, CellView.this);
			toolbar.repaint();
		}
	}

	/**
	 * Passing null makes style lookups skip the column and use only the parent chain.
	 */
	public void setColumnView(TableColumnView columnView) {
		this.columnView = columnView;
	}

}
