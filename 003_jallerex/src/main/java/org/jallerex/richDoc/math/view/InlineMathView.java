/*
 * Lays out an inline math element inside a paragraph's text flow and supplies the equation toolbar
 * used while editing it. The view holds a single child, the root math box view, and hands it
 * measurement and ascent queries. measure caches its result in the inherited size field and
 * derives the baseline ascent from the child's ascent. Each toolbar button built by
 * ToolbarController ends in insert. insert splits the word at the caret inside one atomic document
 * action, adds the new model box to the row, then moves the caret into that box's view. The
 * editing flag set here is what descendant box views read through MathBoxView.isEditing.
 */
package org.jallerex.richDoc.math.view;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JToolBar;

import org.jallerex.richDoc.math.model.Array;
import org.jallerex.richDoc.math.model.CompBox;
import org.jallerex.richDoc.math.model.FenceBox;
import org.jallerex.richDoc.math.model.FenceType;
import org.jallerex.richDoc.math.model.FractionBox;
import org.jallerex.richDoc.math.model.HSpace;
import org.jallerex.richDoc.math.model.IMathBox;
import org.jallerex.richDoc.math.model.InlineMath;
import org.jallerex.richDoc.math.model.MathWord;
import org.jallerex.richDoc.math.model.OperatorBox;
import org.jallerex.richDoc.math.model.OverBox;
import org.jallerex.richDoc.math.model.ParaBox;
import org.jallerex.richDoc.math.model.Row;
import org.jallerex.richDoc.math.model.RowBase;
import org.jallerex.richDoc.math.model.ScriptBox;
import org.jallerex.richDoc.math.model.SqrtBox;
import org.jallerex.richDoc.math.model.SymbolBox;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.latex.LatexMacroManager;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.Caret;
import org.jallerex.richDoc.view.CompoundViewElement;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IInlineViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.WordViewBase;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.gui.DragArrayChooser;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.DropDownButton;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.ToolbarButton;

public class InlineMathView extends CompoundViewElement<IMathBoxView>
		implements IInlineViewElement, IMathView {

	/**
	 * Line of the paragraph layout this view was placed on; it is only stored by setLineIndex and
	 * returned by getLineIndex.
	 */
	private int lineIndex;

	/**
	 * Read by descendant box views, which climb to this view through MathBoxView.getMath.
	 */
	private boolean editing = false;
	/**
	 * Assigned only in measure, so it stays 0 until the first measure call.
	 */
	private double baselineAscent;

	@Override
	public boolean isEditing() {
		 return editing;
	}

	@Override
	public void setEditing(boolean editing) {
	     this.editing = editing;
	}

	public InlineMathView(IContentElement contentElement,
			ICompoundViewElement parent, IStyles styles) {
		// The cast requires the content element to be an InlineMath; any other type throws
		// ClassCastException here.
		super((InlineMath) contentElement, parent, styles);
	}

	/**
	 * @return model of this view element
	 */
	@Override
	public InlineMath getModel() {
		return (InlineMath) super.getModel();
	}

	/**
	 * Assumes the child list has at least one entry; with no children this throws
	 * IndexOutOfBoundsException.
	 */
	private IMathBoxView getChild() {
		return children.get(0);
	}

	/**
	 * The available width is ignored, because inline math is never wrapped and always takes its
	 * natural size.
	 */
	@Override
	public Size measure(double width, IMeasureContext context) {
		return measure(context);
	}

	@Override
	public Size measure(IMeasureContext context) {
		// While a size is cached, baselineAscent and the child's location are not recomputed
		// either. They are refreshed only after something else clears size.
		if (size != null)
			return size;

		size = getChild().measure(context);
		// The child must be measured before its ascent is read, since box views derive ascent from
		// their measured size. For example, a child ascent of 8 plus a baseline offset of 3 for
		// the current font gives a baseline ascent of 11.
		baselineAscent = getChild().getAscent()
				+ MathWordView.getBaselineOffset(context.getGraphics(),
						getFont(context));
		// Placing the child at the origin makes this view's box coincide with the child's box.
		getChild().setLocation(Point.ZERO);

		return size;
	}

	@Override
	public double getBaselineAscent() {
		return baselineAscent;
	}

	@Override
	public void setLineIndex(int value) {
		lineIndex = value;
	}

	@Override
	public int getLineIndex() {
		return lineIndex;
	}

	@Override
	public boolean isEmpty() {
		// Reports non-empty whatever the math content holds.
		return false;
	}

	/**
	 * At this top level, a child is never treated as drawn at reduced size.
	 */
	public boolean isChildSmaller(IMathBoxView child) {
		return false;
	}

	public double getAscent() {
		return getChild().getAscent();
	}

	public double getTightAscent() {
		return getChild().getTightAscent();
	}

	public double getTightDescent() {
		return getChild().getTightDescent();
	}

	@Override
    public boolean hasToolbar() {
		return true;
	}

	/**
	 * Reads oldToolbars[0], so the caller must pass an array with at least one element. That
	 * element goes to the controller's base class together with the name "equation".
	 */
	@Override
    public JToolBar[] getToolbars(ActionContext context, JToolBar []oldToolbars) {
		return new JToolBar[] {
		        new InlineMathView.ToolbarController(context, oldToolbars[0],
                    "equation").getToolbar()
		};
	}
	
	/**
	 * Keeps the space kind and sign that its action inserts, so the drag chooser in spacingButton
	 * can read them from whichever button is current.
	 */
	private static class SpaceButton extends ToolbarButton {

        private boolean neg;
        private HSpace.NamedSpace space;

        public SpaceButton(Action action, HSpace.NamedSpace space, boolean neg) {
            super(action);
            this.space = space;
            this.neg = neg;
        }
	}
	
	/**
	 * Builds the equation toolbar. Every button, and both drag choosers, add model boxes through
	 * insert at the caret position.
	 */
	static class ToolbarController extends ToolbarControllerBase {
        public ToolbarController(ActionContext context, JToolBar oldToolbar, String name) {
            super(context, oldToolbar, name);
        }

        /**
         * Assumes the caret sits in a word whose model is a MathWord; otherwise the cast throws.
         */
        public MathWord getBox() {
            return (MathWord)getCaret().getWord().getModel();
        }
   
        public Row getRow() {
            return (Row)getBox().getContentParent();
        }

        public int getIndex() {
            return getRow().indexOf(getBox());
        }
       
        /**
         * All steps run inside runAtomicAction, so the split, the insertion and the cleanup of
         * empty boxes form a single document action. The element is added at the index of the word
         * that breakWord returns, which puts it in front of that word. The view is looked up only
         * after the model has changed, and the caret is then set on its first word through
         * MathBoxView.getCaret.
         */
        protected void insert(final IMathBox element) {
            Document doc = context.getRichView().getDocument();
            doc.runAtomicAction("Insert element", new Runnable() {
                @Override
                public void run() {
                    MathWordView word = (MathWordView)getCaret().getWord();
                    word = word.breakWord(getCaret().getPosition());
                    RowBase row = word.getModel().getRow();
                    int index = row.indexOf(word.getModel());
                    row.addChild(index, element);
                    index = row.consolidateEmptyBoxes(index);
                    IMathBoxView newView = (IMathBoxView)
                            context.getRichView().locateView(element);
                    context.getRichView().setCaret(MathBoxView.getCaret(newView));
                }
            });
        }

        /**
         * The order of the add calls fixes the left-to-right order of the toolbar buttons.
         */
        @Override
        public void fillToolbar() {
            toolbar.add(new ToolbarButton(
                    new MyAbstractAction("Script", ResourceManager.getIcon(
                            "script.png", getClass()), "Insert Script Symbol") {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            insert(ScriptBox.createNew());
                        }
                    }));
            toolbar.add(new ToolbarButton(
                    new MyAbstractAction("Radical", ResourceManager.getIcon(
                            "sqrt.png", getClass()), "Insert Radical Symbol") {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            insert(SqrtBox.createNew());
                        }
                    }));
            toolbar.add(new ToolbarButton(
                    new MyAbstractAction("Fraction", ResourceManager.getIcon(
                            "frac.png", getClass()), "Insert Fraction Symbol") {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            insert(FractionBox.createNew());
                        }
                    }));
            // The first drop-down lists the symbol composite macros and the second lists the text
            // composite macros.
            toolbar.add(compBoxes(false));
            toolbar.add(compBoxes(true));
            ToolbarButton buttonArray = new ToolbarButton(
                    new MyAbstractAction("Array", ResourceManager.getIcon(
                            "array.png", getClass()), "Insert Array") {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            insert(Array.createNew());
                        }
                    });
            toolbar.add(buttonArray);
            // Dragging on the array button picks a grid size, and the grid width and height become
            // the array dimensions. A drag of 3 by 2 inserts Array.createNew(new Dimension(3, 2)).
            // A grid with either side 0 has a product of 0 and inserts nothing.
            DragArrayChooser chooser = new DragArrayChooser(buttonArray) {
                @Override
                protected void dragFinished() {
                    if (getGridSize().height * getGridSize().width > 0) {
                        ToolbarController.this.insert(Array.createNew(new Dimension(
                                getGridSize().width, getGridSize().height)));
                    }
                }
            };
            chooser.setFormat("Insert Array {0} x {1}");
            chooser.setVariableWidth(true);
            ArrayList<ToolbarButton> fences = new ArrayList<ToolbarButton>();

            // Adds one button per FenceType value, each inserting a FenceBox of that type's start
            // type. Each tooltip fills the localized "insertTpl" template with the type's title.
            for (final FenceType type : FenceType.values()) {
                final String title = type.getTitle(getLocale());
                fences.add(new ToolbarButton(new MyAbstractAction(title, type
                        .getIcon(null),
                        MyLocalizable.s(InlineMathView.class, getLocale(),
                                "insertTpl", title)) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        insert(FenceBox.createNew(type.getStartType()));
                    }
                }));
            }
            toolbar.add(new DropDownButton(fences
                    .toArray(new AbstractButton[fences.size()])));

            // insert has already moved the caret into the new box, so the caret's word is the
            // placeholder "text". Selecting from its last caret to its first caret covers the
            // whole placeholder.
            toolbar.add(new ToolbarButton(new MyAbstractAction("Paragraph",
                    ResourceManager.getIcon("paragraph.png", Paragraph.class),
                    "Insert Paragraph") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    insert(ParaBox.create("text"));
                    WordViewBase view = context.getRichView().getCaret()
                            .getWord();
                    context.getRichView().setSelection(view.lastCaret(),
                            view.firstCaret());
                }
            }));
            toolbar.add(mathcalButton());
            toolbar.add(greekButton(false));
            toolbar.add(greekButton(true));
            toolbar.add(symopButton(true));
            toolbar.add(symopButton(false));
            toolbar.add(accentButton());
            toolbar.add(spacingButton());
        }

        /**
         * Builds two passes over every NamedSpace, first non-negated and then negated. The icon
         * name is convertToCase_xX applied to "space " plus the space name, with "Neg" appended
         * for negated spaces. A click inserts a count of 1.
         */
        private DropDownButton spacingButton() {
            ArrayList<AbstractButton> list = new ArrayList<AbstractButton>();
            for (final boolean neg: new boolean[] {false, true}) {
                for (final HSpace.NamedSpace space: HSpace.NamedSpace.values()) {
                    list.add(new SpaceButton(new MyAbstractAction(
                            space.toString(),
                            ResourceManager.getIcon(StringUtils
                                    .convertToCase_xX("space "
                                            + space.toString())
                                    + (neg ? "Neg" : "") + ".png",
                                    InlineMathView.class), space.toString()) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            insert(HSpace.createNew(space, neg, 1));
                        }
                    }, space, neg));
                }
            }

            final DropDownButton dropDownButton = new DropDownButton(
                    list.toArray(new AbstractButton[list.size()]));

            dropDownButton.setColumns(4);

            // Only the width can be dragged. The drag inserts that many spaces of the kind and
            // sign held by the drop-down's current button, for example HSpace.createNew(space,
            // true, 3) after a 3-wide drag on a negated button. The cast holds because the list
            // contains only SpaceButtons.
            DragArrayChooser chooser = new DragArrayChooser(dropDownButton) {
                @Override
                protected void dragFinished() {
                    if (getGridSize().width > 0) {
                        SpaceButton button = (SpaceButton) dropDownButton
                                .getCurrentButton();
                        ToolbarController.this.insert(HSpace.createNew(button.space, button.neg,
                                getGridSize().width));
                    }
                }
            };
            chooser.setFormat("Insert {0} Space(s)");
            chooser.setVariableWidth(true);
            chooser.setVariableHeight(false);

            return dropDownButton;
        }

        /**
         * Adds one button per base name in the accents category, each inserting an OverBox for
         * that name, with the icon named name + ".png".
         */
        private DropDownButton accentButton() {
            ArrayList<AbstractButton> list = new ArrayList<AbstractButton>();
            LatexMacroManager mgr = LatexMacroManager.getInstance();
            final LatexMacroManager.Category category = LatexMacroManager.Category.accents;
            for (final String name : mgr
                    .getCategoryBaseNames(category)) {
                list.add(new ToolbarButton(new MyAbstractAction(name,
                        ResourceManager.getIcon(name + ".png", getClass()),
                        name) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        insert(OverBox.createNew(name));
                    }
                }));
            }
            final DropDownButton dropDownButton = new DropDownButton(
                    list.toArray(new AbstractButton[list.size()]));

            dropDownButton.setColumns(4);

            return dropDownButton;
        }

        /**
         * The text flag picks textCompMacros over symbolCompMacros. Only the text drop-down sets
         * its column count to 5; the symbol drop-down keeps DropDownButton's default layout.
         */
        private DropDownButton compBoxes(final boolean text) {
            ArrayList<AbstractButton> list = new ArrayList<AbstractButton>();
            LatexMacroManager mgr = LatexMacroManager.getInstance();
            final LatexMacroManager.Category category = text ? LatexMacroManager.Category.textCompMacros
                    : LatexMacroManager.Category.symbolCompMacros;
            for (final String name : mgr
                    .getCategoryBaseNames(category)) {
                list.add(new ToolbarButton(new MyAbstractAction(name,
                        ResourceManager.getIcon(name + ".png", getClass()),
                        name) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        insert(CompBox.createNew(name));
                    }
                }));
            }
            final DropDownButton dropDownButton = new DropDownButton(
                    list.toArray(new AbstractButton[list.size()]));

            if (text)
                dropDownButton.setColumns(5);

            return dropDownButton;
        }

        /**
         * Operators insert an OperatorBox and take their icon name from
         * StringUtils.escapeCase(name). Symbols insert a SymbolBox and use the raw name. The
         * drop-down has 5 columns for operators and 4 for symbols.
         */
        private DropDownButton symopButton(final boolean operator) {
            ArrayList<AbstractButton> list = new ArrayList<AbstractButton>();
            LatexMacroManager mgr = LatexMacroManager.getInstance();
            final LatexMacroManager.Category category = operator ? LatexMacroManager.Category.mathOperators
                    : LatexMacroManager.Category.mathSymbols;
            for (final String name : mgr
                    .getCategoryBaseNames(category)) {
                list.add(new ToolbarButton(new MyAbstractAction(
                        name,
                        ResourceManager.getIcon(
                                (operator ? StringUtils.escapeCase(name) : name)
                                        + ".png", InlineMathView.class), name) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        insert(operator ? OperatorBox.createNew(name) : SymbolBox.createNew(name));
                    }
                }));
            }
            final DropDownButton dropDownButton = new DropDownButton(
                    list.toArray(new AbstractButton[list.size()]));

            dropDownButton.setColumns(operator ? 5 : 4);

            return dropDownButton;
        }

        /**
         * Uppercase icons get a "u" prefix. The inserted MathWord takes "dim" as its first
         * argument for uppercase and "var" for lowercase, with its text from the macro manager's
         * text for the chosen name.
         */
        private DropDownButton greekButton(final boolean upper) {
            ArrayList<AbstractButton> list = new ArrayList<AbstractButton>();
            final LatexMacroManager mgr = LatexMacroManager.getInstance();
            final LatexMacroManager.Category category = upper ? LatexMacroManager.Category.greekUppercase
                    : LatexMacroManager.Category.greekLowercase;
            for (final String name : mgr
                    .getCategoryBaseNames(category)) {
                list.add(new ToolbarButton(new MyAbstractAction(name,
                        ResourceManager.getIcon((upper ? "u" : "") + name
                                + ".png", getClass()), name) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        insert(MathWord.createNew(upper ? "dim" : "var", mgr
                                .getMacroText(category, name)));
                    }
                }));
            }
            final DropDownButton dropDownButton = new DropDownButton(
                    list.toArray(new AbstractButton[list.size()]));

            dropDownButton.setColumns(upper ? 4 : 5);

            return dropDownButton;
        }

        /**
         * Builds 26 buttons for letters A to Z, where c = 'A' + i. At i = 2, c is 'C', the icon is
         * "mathcalC.png", and a click inserts SymbolBox "mathcalC".
         */
        private DropDownButton mathcalButton() {
            AbstractButton[] array = new AbstractButton[26];

            for (int i = 0; i < array.length; i++) {
                final char c = (char) ('A' + i);

                array[i] = new ToolbarButton(new MyAbstractAction(
                        "Calligraphic " + c, ResourceManager.getIcon("mathcal"
                                + c + ".png", getClass()), "Calligraphic " + c) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        insert(SymbolBox.createNew("mathcal" + c));
                    }
                });
            }

            final DropDownButton dropDownButton = new DropDownButton(array);

            // Add 5 buttons on each row.
            dropDownButton.setColumns(5);

            return dropDownButton;
        }
    }
	
	/**
	 * Unlike the box views, which return false from MathBoxView, this top-level view accepts the
	 * caret.
	 */
	public boolean canContainCaret() {
		return true;
	}

	@Override
	public boolean canSpanPages(IMeasureContext context) {
		return false;
	}

	/**
	 * The first and last carets come from the first and last word views found among this view's
	 * descendants.
	 */
	@Override
	public Caret firstCaret() {
		return findFirstWord().firstCaret();
	}

	@Override
	public Caret lastCaret() {
		return findLastWord().lastCaret();
	}

	/**
	 * None of the four gap methods that take no measure context are supported here; each one
	 * throws UnsupportedOperationException.
	 */
	public double getLeadingGap(IMathBoxView leftSibling,
			IMathBoxView rightSibling) {
		throw new UnsupportedOperationException();
	}

	public double getTrailingGap(IMathBoxView leftSibling,
			IMathBoxView rightSibling) {
		throw new UnsupportedOperationException();
	}

	public double getFixedLeadingGap() {
		throw new UnsupportedOperationException();
	}

	public double getFixedTrailingGap() {
		throw new UnsupportedOperationException();
	}

	/**
	 * With no wrapping, the widest this view can be is its measured natural width.
	 */
	@Override
	public double maxWidth(IMeasureContext context) {
		return measure(context).getWidth();
	}

	@Override
	public void preLayout(IMeasureContext context) {
	}

}
