/*
 * Lays out and draws a displayed equation made of stacked rows, with optional equation numbers at
 * its right edge. measure stacks the children vertically, then the inner AlignProcessor lines up
 * tab markers across rows and spreads spare width over glue positions; the result reserves room
 * for the number column. draw paints the children and then the numbers, either one for the whole
 * block or one per numbered row. The context menu, toolbar and keystroke handler edit rows through
 * the model and then move the caret; the cached size must be cleared through invalidateContent
 * before measure lays anything out again.
 */
package org.jallerex.richDoc.math.view;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToolBar;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.control.AbstractKeyboardController;
import org.jallerex.richDoc.control.KeyStroke;
import org.jallerex.richDoc.control.KeyStrokeType;
import org.jallerex.richDoc.math.model.DisplayedMath;
import org.jallerex.richDoc.math.model.DisplayedMathRow;
import org.jallerex.richDoc.math.model.MathWord;
import org.jallerex.richDoc.math.model.ParaBox;
import org.jallerex.richDoc.math.model.Tab;
import org.jallerex.richDoc.model.HorizontalAlignment;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.Caret;
import org.jallerex.richDoc.view.CellView;
import org.jallerex.richDoc.view.CompoundViewElement;
import org.jallerex.richDoc.view.CoordinateTransformer;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.Selection;
import org.jallerex.richDoc.view.TableView;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.richDoc.view.WordViewBase;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.swing.DropDownButton;
import org.jallerex.utils.swing.MenuTitle;
import org.jallerex.utils.swing.MyAbstractAction;

public class DisplayedMathView extends CompoundViewElement<IMathBoxView> implements IMathView
{
	/**
	 * Width given to the most recent uncached measure; measure(context) reuses it so callers
	 * without a width get the same layout.
	 */
	private double lastWidth;
	/**
	 * Only stored and returned here; starts false.
	 */
	private boolean editing;

	public boolean isEditing()
	{
		return editing;
	}

	public void setEditing(boolean editing)
	{
		this.editing = editing;
	}

	/**
	 * The content element is cast to DisplayedMath, so any other element type fails with a
	 * ClassCastException.
	 */
	public DisplayedMathView(IContentElement contentElement, ICompoundViewElement parent, IStyles styles)
	{
		super((DisplayedMath) contentElement, parent, styles);
		editing = false;
	}

	@Override
	public Size measure(double width, IMeasureContext context)
	{
		// Inside a table cell the requested width is dropped to 0, so the final width comes from
		// the widest child, which align takes as its minimum.
		if (getParent() instanceof CellView)
		{
			width = 0;
		}
		// A cached size returns before lastWidth is updated, so lastWidth keeps the width of the
		// last real layout.
		if (size != null)
			return size;
		lastWidth = width;
		if (isHidden(context))
			return size = Size.ZERO;
		Font font = getFont(context);
		FontMetrics metrics = context.getGraphics().getFontMetrics(font);
		float fontSize = getFontSize(context);
		// The leading-to-size ratio is passed as the fallback style value, so when that fallback
		// is used the spacing equals the font's leading (for example 12 * (2 / 12) = 2).
		double spacing = fontSize * getSafeFloatStyleValue("lineSpacing", context, metrics.getLeading() / fontSize);

		double marginTop = getMarginTop(context);
		double numbersWidth = getNumbersWidth(context);
		// Half the font size separates the rows from the numbers, e.g. 6 at a 12 point font, and
		// is 0 when there is no number.
		double numberingPad = (numbersWidth > 0) ? (0.5 * fontSize) : 0;

		double marginBottom = getMarginTop(context);
		double y = marginTop;
		// Each child is measured at its own width and placed at x 0. With marginTop 4, spacing 2
		// and rows 10 and 14 high, the rows land at y 4 and 16, and y ends at 32 because spacing
		// is also added after the last row.
		for (IViewElement e : children)
		{
			IMathBoxView view = (IMathBoxView) e;
			Size mathSize = view.measure(context);
			view.setLocation(new Point(0, y));
			y += mathSize.getHeight() + spacing;
		}
		// Alignment gets only the space left of the number column; with width 300, numbers 20 and
		// pad 6 it aligns within 274, and the number area is added back afterwards.
		if (children.size() > 0)
			width = new AlignProcessor().align(width - numbersWidth - numberingPad);
		size = new Size(width + numbersWidth + numberingPad, y + marginBottom);
		return size;
	}

	@Override
	public void invalidateContent(IMeasureContext context, boolean invalidateChildrenLayout)
	{
		// Every child's cached size is cleared before the superclass runs, so the next measure
		// measures each row again instead of returning stale sizes.
		for (Iterator<IMathBoxView> iter = children.iterator(); iter.hasNext(); )
		{
			IViewElement child = iter.next();
			child.setSize(null);
		}
		super.invalidateContent(context, invalidateChildrenLayout);
	}

	/**
	 * Walks the rows in lockstep, marker by marker; indices[i] is the child position reached in
	 * row i, and rows and indices share one index per row.
	 */
	private class AlignProcessor
	{
		private DisplayedMathRowView[] rows;
		private int[] indices;

		public AlignProcessor()
		{
			// Only DisplayedMathRowView children take part in alignment; other children keep the
			// positions measure gave them.
			rows = getChildRows();
			indices = new int[rows.length];
		}

		private DisplayedMathRowView[] getChildRows()
		{
			ArrayList<DisplayedMathRowView> list = new ArrayList<DisplayedMathRowView>(getChildCount());
			for (Iterator<IMathBoxView> iter = children.iterator(); iter.hasNext(); )
			{
				IViewElement e = iter.next();
				if (e instanceof DisplayedMathRowView)
					list.add((DisplayedMathRowView) e);
			}
			return list.toArray(new DisplayedMathRowView[list.size()]);
		}

		private double align(double width)
		{
			// The target width is first raised to the widest child, so rows are never squeezed
			// below their measured width.
			for (Iterator<IMathBoxView> iter = getChildren().iterator(); iter.hasNext(); )
			{
				IViewElement e = iter.next();
				width = Math.max(width, e.getSize().getWidth());
			}

			// prevIndices holds each row's previous marker; a right-aligned tab shifts content
			// from that earlier marker instead of from the tab itself.
			int[] prevIndices = indices.clone();
			ArrayList<int[]> glueIndices = new ArrayList<int[]>();
			// The starting positions count as the first glue point, so part of any spare width is
			// always added at the start of the rows.
			glueIndices.add(indices.clone());

			while (true)
			{
				// Each row moves forward to its next marker, searching from the current position.
				for (int i = 0; i < indices.length; i++)
					indices[i] = rows[i].findMarker(indices[i]);
				// Rows are brought into agreement: while only some rows sit on a tab, or only some
				// on a glue, those rows step past it. The loop ends when all rows share a tab, all
				// share a glue, or none has either.
				while (true)
				{
					if (shouldSkipTabs())
					{
						skipTabs();
						continue;
					}
					if (shouldSkipGlues())
					{
						skipGlues();
						continue;
					}
					break;
				}
				// Once the rows agree, row 0 decides which kind of marker all rows are on.
				if (rows[0].hasTab(indices[0]))
				{
					// Align tab in each row.
					double max = 0;
					// The tab that sits furthest right sets the column. With tabs at x 40 and 55,
					// the first row is shifted by 15, from the tab when it is left-aligned or from
					// the previous marker when it is right-aligned.
					for (int i = 0; i < indices.length; i++)
						max = Math.max(max, rows[i].getChild(indices[i]).getLocation().getX());
					for (int i = 0; i < indices.length; i++)
					{
						double w = rows[i].getChild(indices[i]).getLocation().getX();
						if (w != max)
						{
							HorizontalAlignment alignment = ((TabView) rows[i].getChild(indices[i])).getModel().getAlignment();
							if (alignment == HorizontalAlignment.left)
								rows[i].move(indices[i], max - w);
							else
								rows[i].move(prevIndices[i], max - w);
						}
					}
				} else if (rows[0].hasGlue(indices[0]))
				{
					glueIndices.add(indices.clone());
				} else
				{
					// No marker is left in any row. The spare width is split into glue-point count
					// plus one shares: width 300, widest row 240 and two glue points give a pad of
					// 20 per point.
					double innerWidth = 0;
					for (int i = 0; i < rows.length; i++)
						innerWidth = Math.max(innerWidth, rows[i].getSize().getWidth());
					if (innerWidth < width)
					{
						double pad = (width - innerWidth) / (glueIndices.size() + 1);
						for (int[] gi : glueIndices)
						{
							for (int i = 0; i < rows.length; i++)
								rows[i].move(gi[i], pad);
						}
					}
					// Reports the wider of the target and the rows, which measure then uses as the
					// content width.
					return Math.max(width, innerWidth);
				}
				// Steps past the marker just handled so the next findMarker search starts after
				// it.
				prevIndices = indices.clone();
				for (int i = 0; i < indices.length; i++)
					indices[i]++;
			}
		}

		private boolean hasTab()
		{
			for (int i = 0; i < indices.length; i++)
			{
				if (rows[i].hasTab(indices[i]))
					return true;
			}
			return false;
		}

		/**
		 * True only when the rows disagree, meaning some rows sit on a tab and others do not.
		 */
		private boolean shouldSkipTabs()
		{
			if (!hasTab())
				return false;
			for (int i = 0; i < indices.length; i++)
			{
				if (!rows[i].hasTab(indices[i]))
					return true;
			}
			return false;
		}

		/**
		 * Only the rows that sit on a tab advance, to the next marker after it.
		 */
		private void skipTabs()
		{
			for (int i = 0; i < indices.length; i++)
			{
				if (rows[i].hasTab(indices[i]))
					indices[i] = rows[i].findMarker(indices[i] + 1);
			}
		}

		private boolean hasGlue()
		{
			for (int i = 0; i < indices.length; i++)
			{
				if (rows[i].hasGlue(indices[i]))
					return true;
			}
			return false;
		}

		/**
		 * True only when some rows sit on a glue and others do not.
		 */
		private boolean shouldSkipGlues()
		{
			if (!hasGlue())
				return false;
			for (int i = 0; i < indices.length; i++)
			{
				if (!rows[i].hasGlue(indices[i]))
					return true;
			}
			return false;
		}

		/**
		 * Only the rows that sit on a glue advance, to the next marker after it.
		 */
		private void skipGlues()
		{
			for (int i = 0; i < indices.length; i++)
			{
				if (rows[i].hasGlue(indices[i]))
					indices[i] = rows[i].findMarker(indices[i] + 1);
			}
		}
	}

	/**
	 * Needs drawing only when the equation is numbered and the parts should be drawn.
	 */
	public boolean needsDrawing(IMeasureContext context)
	{
		return getModel().hasNumber() && shouldDrawParts(context);
	}

	@Override
	public void draw(Point location, DrawContext context)
	{
		// Children are painted first and the numbers after them, through an identity transform.
		super.draw(location, context);
		drawNumbers(location, CoordinateTransformer.NULL_TRANSFORMER, context);
	}

	/**
	 * Width of the block's number text in the view font, or 0 when numbering is off; measure
	 * reserves this much at the right.
	 */
	private double getNumbersWidth(IMeasureContext context)
	{
		if (!getModel().hasNumber())
			return 0;
		String numberString = getNumberString();
		if (numberString == null)
			return 0;

		FontMetrics metrics = context.getGraphics().getFontMetrics(getFont(context));
		Rectangle numberBounds = new Rectangle(metrics.getStringBounds(numberString, context.getGraphics()).getBounds2D());
		return numberBounds.getWidth();
	}

	private void drawNumbers(Point location, CoordinateTransformer translator, DrawContext context)
	{
		if (!getModel().hasNumber())
			return;
		if (getModel().hasNumberPerRow())
			drawNumbersPerRow(location, translator, context);
		else
			drawNumber(location, translator, context);
	}

	/**
	 * Each numbered row gets its number right-aligned to the view's edge and centred on the row.
	 * With row y 16, row height 14, text height 12 and ascent 9, the baseline sits 26 below
	 * location before the view's own location is added.
	 */
	private void drawNumbersPerRow(Point location, CoordinateTransformer translator, DrawContext context)
	{
		Font font = getFont(context);
		FontMetrics metrics = context.getGraphics().getFontMetrics(font);
		context.getGraphics().setColor(getForeColor(context));
		context.getGraphics().setFont(font);
		for (int i = 0; i < getChildCount(); i++)
		{
			IViewElement child = getChild(i);
			if (child instanceof DisplayedMathRowView)
			{
				DisplayedMathRowView row = (DisplayedMathRowView) child;
				if (row.getModel().hasNumber())
				{
					String numberString = row.getNumberString();
					if (numberString != null)
					{
						Rectangle numberBounds = new Rectangle(metrics.getStringBounds(numberString, context.getGraphics()).getBounds2D());
						Point numberLoc = translator.transform(new Point(
							location.getX() + getSize().getWidth() - numberBounds.getWidth(),
							location.getY() + row.getLocation().getY() + (row.getSize().getHeight() - numberBounds.getHeight()) / 2
							+ metrics.getAscent()).plus(getLocation()));
						context.getGraphics().drawString(numberString, (float) numberLoc.getX(), (float) numberLoc.getY());
					}
				}
			}
		}
	}

	/**
	 * The block's single number is right-aligned and centred on the view's full height.
	 */
	private void drawNumber(Point location, CoordinateTransformer translator, DrawContext context)
	{
		String numberString = getNumberString();
		Font font = getFont(context);
		FontMetrics metrics = context.getGraphics().getFontMetrics(font);
		Rectangle numberBounds = new Rectangle(metrics.getStringBounds(numberString, context.getGraphics()).getBounds2D());
		Point numberLoc = translator.transform(new Point(
			location.getX() + getSize().getWidth() - numberBounds.getWidth(),
			location.getY() + (getSize().getHeight() - numberBounds.getHeight()) / 2 + metrics.getAscent())
			.plus(getLocation()));
		context.getGraphics().setColor(getForeColor(context));
		context.getGraphics().setFont(font);
		context.getGraphics().drawString(numberString, (float) numberLoc.getX(), (float) numberLoc.getY());
	}

	/**
	 * Falls back from the equation's own text to its first child's text and then to a fixed
	 * placeholder, so it never returns null. The second step reads child 0, so it requires the
	 * model to have at least one child.
	 */
	private String getNumberString()
	{
		String num = getModel().getHyperlinkText(true, null, null);
		if (num == null)
			num = getModel().getChild(0).getHyperlinkText(true, null, null);
		if (num == null)
			num = "(*)";
		return num;
	}

	/**
	 * Repeats the last layout width, so it returns the cached size unless the size has been
	 * cleared.
	 */
	public Size measure(IMeasureContext context)
	{
		return measure(lastWidth, context);
	}

	@Override
	public DisplayedMath getModel()
	{
		return (DisplayedMath) super.getModel();
	}

	/**
	 * Builds the equation's context menu: a title holding the current number, toggles for
	 * numbering and numbering per row, and an Add Row entry.
	 */
	private class ContextMenuController extends ContextMenuControllerBase
	{
		public ContextMenuController(ActionContext context)
		{
			super(context);
		}

		@Override
		protected void createMenu()
		{
			menu.add(new JSeparator());
			menu.add(new MenuTitle("Equation" + (getModel().hasNumber() ? (" " + getModel().getHyperlinkText(true, null, null)) : "")));
			JCheckBoxMenuItem itemHasNumber = new JCheckBoxMenuItem(new AbstractAction("Has Numebr")
			{
				public void actionPerformed(ActionEvent e)
				{
					// Each toggle flips the current model value; the checkbox state is read once,
					// when the menu is built.
					getModel().setHasNumber(!getModel().hasNumber());
				}
			});
			itemHasNumber.setSelected(getModel().hasNumber());
			menu.add(itemHasNumber);
			JCheckBoxMenuItem itemNumberPerRos = new JCheckBoxMenuItem(new AbstractAction("Number per Row")
			{
				public void actionPerformed(ActionEvent e)
				{
					getModel().setNumberPerRow(!getModel().hasNumberPerRow());
				}
			});
			itemNumberPerRos.setSelected(getModel().hasNumberPerRow());
			menu.add(itemNumberPerRos);

			menu.add(new JMenuItem(new AbstractAction("Add Row")
			{
				public void actionPerformed(ActionEvent e)
				{
					// The new row gets one word so the caret has somewhere to land; locateView can
					// find its view only after the row is added to the model.
					DisplayedMathRow row = new DisplayedMathRow(true);
					row.addChild(MathWord.createNew());
					getModel().addChild(row);

					RichView richView = getRichView();
					IViewElement rowView = richView.locateView(row);
					richView.setCaret(new Caret(ViewElement.findFirstWord(rowView), 0));
				}
			}));
		}
	}

	@Override
	public JComponent[] getContextMenu(ActionContext context, MouseEvent event)
	{
		return new ContextMenuController(context).getContextMenu();
	}

	@Override
	public boolean canSpanPages(IMeasureContext context)
	{
		// A displayed equation always stays on one page.
		return false;
	}

	@Override
	public boolean hasToolbar()
	{
		return true;
	}

	@Override
	public JToolBar[] getToolbars(ActionContext context, JToolBar[] oldToolbars)
	{
		// Reads oldToolbars[0], so callers must pass an array with at least one element.
		return new JToolBar[]{new ToolbarController(context, oldToolbars[0]).getToolbar()};
	}

	/**
	 * Keeps a reference to the delete action so updateToolbar can enable or disable it.
	 */
	private static class ToolBar extends JToolBar
	{
		public MyAbstractAction deleteAction;

		public ToolBar(String name)
		{
			super(name);
		}
	}

	/**
	 * Adds tab, add-row, insert-row and delete-row controls to the inline-math toolbar under the
	 * "displayedEquation" name; every action works on the equation holding the caret.
	 */
	private static class ToolbarController extends InlineMathView.ToolbarController
	{
		public ToolbarController(ActionContext context, JToolBar oldToolbar)
		{
			super(context, oldToolbar, "displayedEquation");
		}

		@Override
		protected ToolBar createToolbar(String name)
		{
			return new ToolBar(name);
		}

		@Override
		public void fillToolbar()
		{
			super.fillToolbar();
			// The cast relies on createToolbar above having made a ToolBar.
			ToolBar toolbar = (ToolBar) this.toolbar;
			toolbar.addSeparator();
			toolbar.add(new DropDownButton(new Action[]{
				new MyAbstractAction("Left-aligning Tab",
					ResourceManager.getIcon("tabLeft.png", InlineMathView.class),
					"Add Left-aligning Tab")
				{
					public void actionPerformed(ActionEvent e)
					{
						insert(new Tab(HorizontalAlignment.left));
					}
				},
				new MyAbstractAction("Right-aligning Tab",
					ResourceManager.getIcon("tabRight.png", InlineMathView.class),
					"Add Right-aligning Tab")
				{
					public void actionPerformed(ActionEvent e)
					{
						insert(new Tab(HorizontalAlignment.right));
					}
				}
			}));
			toolbar.add(new DropDownButton(new Action[]{
				new MyAbstractAction("Add Row",
					ResourceManager.getIcon("addRow.png", TableView.class),
					"Add Row")
				{
					public void actionPerformed(ActionEvent e)
					{
						addRow();
					}
				},
				new MyAbstractAction("Add Paragraph Row",
					ResourceManager.getIcon("addPara.png", TableView.class),
					"Add Paragraph Row")
				{
					public void actionPerformed(ActionEvent e)
					{
						addPara();
					}
				}
			}));
			toolbar.add(new DropDownButton(new Action[]{
				new MyAbstractAction("Insert Row",
					ResourceManager.getIcon("insertRow.png", TableView.class),
					"Insert Row")
				{
					public void actionPerformed(ActionEvent e)
					{
						insertRow();
					}
				},
				new MyAbstractAction("Insert Paragraph Row",
					ResourceManager.getIcon("insertPara.png", TableView.class),
					"Insert Paragraph Row")
				{
					public void actionPerformed(ActionEvent e)
					{
						insertPara();
					}
				}
			}));
			toolbar.add((toolbar.deleteAction = new MyAbstractAction("Delete Row",
				ResourceManager.getIcon("deleteRow.png", TableView.class),
				"Delete Row")
			{
				public void actionPerformed(ActionEvent e)
				{
					deleteRow();
				}
			}));
		}

		/**
		 * Finds the nearest DisplayedMathView above the caret's word; each row command looks it up
		 * again when it runs.
		 */
		private DisplayedMathView getDispMathView()
		{
			WordViewBase word = context.getRichView().getCaret().getWord();
			return word.getAncestorOfType(DisplayedMathView.class);
		}

		/**
		 * Delete is enabled only while more than one child exists, so the last row cannot be
		 * removed.
		 */
		@Override
		protected void updateToolbar()
		{
			((ToolBar) toolbar).deleteAction.setEnabled(getDispMathView().getChildCount() > 1);
			super.updateToolbar();
		}

		/**
		 * After removing the row, the caret goes to the row that took its place, or to the new
		 * last row when the last one was removed: deleting index 2 of 3 places it at index 1.
		 */
		protected void deleteRow()
		{
			DisplayedMathView mathView = getDispMathView();
			int index = getRowIndex();
			mathView.getModel().removeChild(index);
			if (index >= mathView.getChildCount())
				index--;
			context.getRichView().setCaret(mathView.getChild(index));
		}

		/**
		 * Index of the immediate child that holds the caret's word.
		 */
		private int getRowIndex()
		{
			DisplayedMathView mathView = getDispMathView();
			return mathView.indexOf(
				(IMathBoxView) mathView.containingImmediateChild(
					context.getRichView().getCaret().getWord()));
		}

		/**
		 * Appends a new row and places the caret in it.
		 */
		protected void addRow()
		{
			DisplayedMathView mathView = getDispMathView();
			mathView.getModel().addChild(DisplayedMathRow.createNew());
			context.getRichView().setCaret(mathView.getChild(mathView.getChildCount() - 1));
		}

		/**
		 * Inserts the new row before the caret's row, so the new row takes that index and gets the
		 * caret.
		 */
		protected void insertRow()
		{
			DisplayedMathView mathView = getDispMathView();
			int index = getRowIndex();
			mathView.getModel().addChild(index, DisplayedMathRow.createNew());
			context.getRichView().setCaret(mathView.getChild(index));
		}

		/**
		 * Appends a paragraph box and selects it instead of placing a caret.
		 */
		protected void addPara()
		{
			DisplayedMathView mathView = getDispMathView();
			mathView.getModel().addChild(ParaBox.create("p", "text"));
			context.getRichView().setSelection(mathView.getChild(mathView.getChildCount() - 1));
		}

		/**
		 * Inserts a paragraph box before the caret's row and selects it.
		 */
		protected void insertPara()
		{
			DisplayedMathView mathView = getDispMathView();
			int index = getRowIndex();
			mathView.getModel().addChild(index, ParaBox.create("p", "text"));
			context.getRichView().setSelection(mathView.getChild(index));
		}
	}

	@Override
	public Selection processKeyStroke(Caret caret, KeyStroke stroke, ActionContext context)
	{
		return new KeyProcessorImpl(caret, stroke, context).process();
	}

	private class KeyProcessorImpl extends AbstractKeyboardController
	{
		public KeyProcessorImpl(Caret caret, KeyStroke stroke, ActionContext context)
		{
			super(caret, stroke, context);
		}

		/**
		 * Only line up and line down are handled here; every other key goes to the superclass.
		 */
		public Selection process()
		{
			if (stroke.getType() == KeyStrokeType.LINE_UP || stroke.getType() == KeyStrokeType.LINE_DOWN)
				return lineUpDown(stroke.getType() == KeyStrokeType.LINE_UP ? -1 : 1);

			return DisplayedMathView.super.processKeyStroke(caret, stroke, context);
		}

		/**
		 * From outside every child, down goes to the first child and up to the last. Moving past
		 * the first or last row hands the key to the superclass, and the result is null when the
		 * target child holds no word.
		 */
		private Selection lineUpDown(int direction)
		{
			IViewElement child = containingImmediateChild(caret.getWord());
			int index;
			if (child == null)
			{
				index = (direction == 1) ? 0 : children.size() - 1;
			} else
			{
				index = children.indexOf(child);
				index += direction;
				if (index == -1 || index == children.size())
					return DisplayedMathView.super.processKeyStroke(caret, stroke, context);
			}
			WordViewBase word = ViewElement.findFirstWord(getChild(index));
			if (word != null)
				return new Selection(word.firstCaret());
			return null;
		}
	}
}
