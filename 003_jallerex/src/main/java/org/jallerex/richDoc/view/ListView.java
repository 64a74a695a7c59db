package org.jallerex.richDoc.view;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

import org.jallerex.richDoc.math.view.ContextMenuControllerBase;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.List;
import org.jallerex.richDoc.model.ListItem;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.bullets.BulletRegistry;
import org.jallerex.richDoc.view.bullets.IBullet;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.swing.MenuTitle;

// ============================================================
public class ListView extends PageView<ListItemView> {

  public ListView(List contentElement, ICompoundViewElement parent, IStyles styles) {
    super(contentElement, parent, styles);
  }

  @Override
  public List getModel() {
    return (List) super.getModel();
  }

  // --------------------------------------------------


  @Override
  public Size measure(double width, IMeasureContext context) {
    // A cached size is returned without comparing widths, so a new width has no effect until size
    // is cleared.
    if (size != null) { return size; }
		// The width is recorded before the hidden check, so it is kept even when the list measures
		// as zero.
		lastWidth = width;

		if (isHidden(context)) {
      // Hidden lists take no space, and their items are neither measured nor positioned.
      size = Size.ZERO;
      return size;
    }

		double y = getMarginTop(context);
		double left = getMarginLeft(context);
		double right = getMarginRight(context);

    double innerWidth = width - left - right;

		float fontSize = getFontSize(context);
		final Font font = getFont(context);

		// step 1 - calculate bullet width
		double bWidth = 0.0;
		// The bullet column is the largest bullet width plus right margin over all items. The
		// margin is in font-size units: with font size 12, bulletMargin 0.5 and a widest bullet of
		// 8, bWidth = 8 + 6 = 14.
		for (ListItemView e : children) {
			IBullet bullet = getBullet(e, context);
			double bulletWidth = bullet.getSize(font, context, e.getModel().getIndex()).getWidth();
			// Items without a bulletMargin style get no extra gap after the bullet.
			double spaceRight = e.getSafeFloatStyleValue("bulletMargin", context, 0.0F) * fontSize;
      bWidth = Math.max(bWidth, bulletWidth + spaceRight);
		}
		innerWidth -= bWidth;
		// A full-width list starts from the whole inner width; otherwise its width is that of the
		// widest item.
		double max = isFullWidth(context) ? innerWidth : 0.0;

		// step 2 - offset items
		for (ListItemView e : children) {
			// Every item is measured at the same reduced width and placed in the column right of
			// the bullets, each directly below the previous one, starting at the top margin.
			Size itemSize = e.measure(innerWidth, context);
			e.setLocation(new Point(left + bWidth, y));
			y += itemSize.getHeight();
      max = Math.max(max, itemSize.getWidth());
		}

		max += left + right;

    // Example: left and right margins 5, widest item 100 and bWidth 14 give width 100 + 10 + 14 =
    // 124; the height is the bottom of the last item plus the bottom margin.
    size = new Size(max + bWidth, y + getMarginBottom(context));

    return size;
  }

	// ==============================================================================

	private IBullet getBullet(ListItemView item, IMeasureContext context) {
		// A "bullet" style value overrides the bullet stored in the item model.
		String bulletString = (String) item.getStyleValue("bullet", context);
		return bulletString != null ? BulletRegistry.getBullet(bulletString) : item.getModel().getBullet();
	}

	@Override
	public void draw(Point location, DrawContext context) {

    Rectangle bounds = prepareDraw(location, context);
    // When prepareDraw yields no bounds, neither the items nor the bullets are painted.
    if (bounds == null) { return; }

    // then: draw children
    for (ListItemView e : children) {
      e.draw(bounds.getTopLeft(), context);
    }

			// draw all bullets
			drawBullets(location, context, CoordinateTransformer.NULL_TRANSFORMER, new BulletVisibilityChecker() {
					// A full draw shows every bullet.
					@Override
					public boolean isBulletVisible(IViewElement listItem) { return true; }
				});
	}

  /**
   * Lets drawBullets serve both the full draw and partial printing, which differ only in which
   * bullets they show.
   */
  private interface BulletVisibilityChecker {
    abstract boolean isBulletVisible(IViewElement listItem);
  }

	private void drawBullets(Point location, DrawContext context, CoordinateTransformer translator,
													 BulletVisibilityChecker visibilityTest)
	{
		double left = getMarginLeft(context);
		Font font = getFont(context);
		context.getGraphics().setColor(getForeColor(context));

		for (ListItemView e : children) {
			if (visibilityTest.isBulletVisible(e)) {
				IBullet bullet = getBullet(e, context);
				double bulletOffset = calculateBulletOffset(e, context);
				// The bullet x is the list's absolute position plus its left margin; the y is the
				// item's top plus the offset from calculateBulletOffset, which places the bullet
				// on the first baseline.
				final Point p = location.plus(getLocation()).
          plus(left, e.getLocation().getY() + bulletOffset);
        bullet.draw(translator.transform(p), font, context, e,
                    e.getModel().getIndex());
			}
		}
	}

  @Override
  public boolean needsDrawing(IMeasureContext context) {
    // Decided by shouldDrawParts rather than always true, because this view paints bullets of its
    // own even when drawing by parts.
    return shouldDrawParts(context);
  }

  // for printing - only if words are visible that belongs to the bullet
	@Override
	public void drawParts(Point location, final Set<IViewElement> leaves, CoordinateTransformer translator, DrawContext context) {
    drawBullets(location, context, translator, new BulletVisibilityChecker() {
        @Override
        public boolean isBulletVisible(IViewElement listItem) {
          // An item without words, or whose first word is not among the printed leaves, gets no
          // bullet.
          WordViewBase word = findFirstWord(listItem);
          return word != null && leaves.contains(word);
        }
      });
	}

	/**
	 * Offset of the bullet baseline from the item's top. An empty item uses one font size; a
	 * leading paragraph uses its y plus its first-line baseline (e.g. 4 + 10 = 14); any other
	 * first child uses only its y.
	 */
	private double calculateBulletOffset(IViewElement child, IMeasureContext context) {
    ICompoundViewElement<?> item = (ICompoundViewElement) child;
		double bulletOffset;

		if (item.getChildCount() == 0) {
			bulletOffset = getFontSize(context);
		} else if (item.getChild(0) instanceof ParagraphView) {
      ParagraphView para  = (ParagraphView) item.getChild(0);
			bulletOffset = para.getLocation().getY() + para.getFirstLineBaselineOffset();
		} else {
			bulletOffset = item.getChild(0).getLocation().getY();
		}

		return bulletOffset;
	}

  // toggle check box
	@Override
	public boolean processMouseClick(Point point, MouseEvent event, ActionContext context) {
		if (!"todo".equals(getModel().getTagName())) { return false; }

		Size bulletSize;
		// Every bullet is sized with index 1 here, while measure passes each item's model index.
		int index = 1;
		double left = getMarginLeft(context);
		Font font = getFont(context);
		for (ListItemView e : children) {
			IBullet bullet = getBullet(e, context);
			bulletSize = bullet.getSize(font, context, index);
			double bulletOffset = calculateBulletOffset(e, context);
      // The hit box sits at the left margin with its bottom on the bullet baseline, in the same
      // list coordinates that measure used for item locations.
      Rectangle bulletRect = new Rectangle(left, e.getLocation().getY() + bulletOffset - bulletSize.getHeight(), bulletSize.getWidth(), bulletSize.getHeight());
			if (bulletRect.contains(point)) {
				ListItem itemModel = e.getModel();
				// Switches between the "done" class and no class; any other class is replaced by
				// "done".
				itemModel.setClazz("done".equals(itemModel.getClazz()) ? null : "done");
        // Restyling is needed so the bullet and text redraw with the new class.
        updateAfterStyleChange(context, this);
				return true;
			}
		}
		return false;
	}

  // ===============================

  @Override
	public JComponent[] getContextMenu(ActionContext context, MouseEvent event) {
    return new ContextMenuController(context).getContextMenu();
  }

  private class ContextMenuController extends ContextMenuControllerBase {

    public ContextMenuController(ActionContext context) { super(context); };

  	@Override
		protected void createMenu() {
			// The list section starts with a separator and title, followed by the type submenu and
			// the three insert actions.
			menu.add(new JSeparator());
			menu.add(new MenuTitle(localize("list")));
			menu.add(createTypeMenu());

			menu.add(new JMenuItem(new AbstractAction(s("addItemBeforeThisItem")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Offset 0 inserts at the current item's index, pushing it down; offset 1
					// inserts right after it.
					addItem(0);
				}
			}));

			menu.add(new JMenuItem(new AbstractAction(s("addItemAfterThisItem")) {
					@Override
					public void actionPerformed(ActionEvent e) {
						addItem(1);
					}
				}));

			menu.add(new JMenuItem(new AbstractAction(s("addParagraphAfterThisList")) {
					@Override
					public void actionPerformed(ActionEvent e) {
						Paragraph newPara = Paragraph.createEmptyParagraph();

            List list = ListView.this.getModel();
            ICompoundContentElement parent = list.getContentParent();

            // The new empty paragraph goes directly after the list in the list's parent, and the
            // caret moves to its first word.
            parent.addChild(parent.indexOf(list) + 1, newPara, true);
            getRichView().setCaret(new Caret(findFirstWord(getRichView().locateView(newPara)), 0), true);

					}
				}));

		}

    private JMenu createTypeMenu() {
			JMenu menu = new JMenu(localize("type"));

			// One radio item per list type, labelled through TYPES_TO_NAMES; the current tag
			// starts selected.
			for (String s : LIST_TYPES) {
        final String tag = s;
				JRadioButtonMenuItem item = new JRadioButtonMenuItem(new AbstractAction(s(TYPES_TO_NAMES.get(s))) {
						@Override
            public void actionPerformed(ActionEvent e) {
							ListView.this.getModel().setTagName(tag);
						}
					});

				if (tag.equals(ListView.this.getModel().getTagName())) {
					item.setSelected(true);
				}

				menu.add(item);
			}

			return menu;
		}

	private void addItem(int index) {
      // Finds the current item as the list child that contains the caret's word, so the caret must
      // lie inside this list. Example: current item at index 2 gives a new item at 2 before it or
      // at 3 after it.
      ListItem currentItem = (ListItem) containingImmediateChild(getCaret().getWord()).getModel();

      List list = ListView.this.getModel();

			ListItem newItem = ListItem.createNewItem();
			list.addChild(list.indexOf(currentItem) + index, newItem);
			IViewElement newItemView = getRichView().locateView(newItem);
      // The caret is placed at offset 0 of the new item's first word.
      getRichView().setCaret(new Caret(findFirstWord(newItemView), 0), true);
		}

  }

  /**
   * Parallel to the name array in TYPES_TO_NAMES: the tag at each position maps to the
   * localization key at the same position.
   */
  private static final String[] LIST_TYPES = new String[] { "ul", "ol", "todo" };
	private static final Hashtable<String,String> TYPES_TO_NAMES = CollectionUtils.constructHashtable(LIST_TYPES, new String[]{"unordered", "ordered", "TODO"});

}
