/*
 * Builds and refreshes the editing toolbar for paragraphs. fillToolbar fills a ToolBar with
 * formatting toggles, a font combo, drop-downs for language, index, cancel and links, and
 * drop-downs that insert equations, tables, drawings and lists. updateToolbar passes the caret
 * into ToolBar.update so the toggles and the font combo match the word at the caret. Most
 * formatting actions go through the one FormatController created in the constructor and hand the
 * selection or caret it returns back to the rich view. When the active view is a
 * VerticalPaddingView, only an icon and a separator come before the insertion drop-downs.
 */
package org.jallerex.richDoc.view;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JToolBar;

import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.gui.JarImageDialog;
import org.jallerex.richDoc.math.model.DisplayedMath;
import org.jallerex.richDoc.math.model.InlineMath;
import org.jallerex.richDoc.model.DescriptionList;
import org.jallerex.richDoc.model.Floating;
import org.jallerex.richDoc.model.HyperLink;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.IndexEntry;
import org.jallerex.richDoc.model.InlineBitmap;
import org.jallerex.richDoc.model.JarImageSourceInfo;
import org.jallerex.richDoc.model.List;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.ParagraphFragment;
import org.jallerex.richDoc.model.Table;
import org.jallerex.richDoc.model.UriRef;
import org.jallerex.richDoc.model.UserIndex;
import org.jallerex.richDoc.model.WordBase;
import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.gui.DragArrayChooser;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.FontFamily;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.swing.DropDownButton;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.MyComboBox;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.ToolbarButton;
import org.jallerex.utils.swing.ToolbarToggleButton;
import org.jallerex.utils.swing.cellEditors.FontCombo;

/**
 * Creates the toolbar for paragraphs.<br>
 * This toolbar is reacting on a change of the document's caret and allows to apply the following styles<br>
 * <ul>
 * <li>bold</li>
 * <li>italic </li>
 * <li>underlined </li>
 * <li>strike-through </li>
 * <li>link (that is full text which runs into an URI if clicked)</li>
 * <li>indexed (in the index, see {@link UserIndex})</li>
 * <li>language support</li>
 * </ul>
 * Moreover, this controller provide means to <br>
 * <ul>
 * <li>in-line equations ({@link InlineMath} and {@link DisplayedMath})</li>
 * <li> tables </li>
 * <li>list (itemize,enumerate, todoList) </li>
 * <li>drawings</li>
 * </ul>
 * 
 */
class ParagraphToolbarController extends ViewElement.ToolbarController
{
	/**
	 * Built once from the context and the model in the constructor; the formatting, language,
	 * index, link, inline math and jar image actions all call it, so they all work on that same
	 * model.
	 */
	private FormatController fctl;
	/**
	 * Created lazily by getActions and reused after that; because it is protected, a subclass may
	 * set it before the first call.
	 */
	protected Actions actions;

	protected static class Actions extends ViewElement.Actions
	{
		public Actions(ActionContext context)
		{
			super(context);
		}

		/**
		 * Ties these shared actions to ParagraphView as the view type they serve.
		 */
		protected Class<? extends IViewElement> getHostClass()
		{
			return ParagraphView.class;
		}
	}

	/**
	 * Initializes this controller with the given context and source content element.
	 * This is the model of the view the is connected to this controller.
	 */
	public ParagraphToolbarController(ActionContext context,JToolBar oldToolbar,IContentElement model)
	{
		super(context,oldToolbar,"paragraph");
		this.fctl=new FormatController(context, model);
	}

	@Override
	protected Actions getActions()
	{
		// The first call creates the Actions and later calls return that same instance, so every
		// caller shares one set of actions.
		if(actions==null)
			actions=new Actions(context);
		return actions;
	}

	/**
	 * Walks up the style-parent chain, starting with the element itself, and reports whether any
	 * level below the enclosing Paragraph has the tag. For example, a word inside an italic
	 * fragment inside a bold fragment of a Paragraph gives true for "b", because the walk goes
	 * word, then "i", then "b". It gives false for "u", because the walk reaches the Paragraph
	 * first.
	 */
	private static boolean isAttributeSet(IStyleElement element, String tag)
	{
		// Stopping at the Paragraph keeps paragraph-level styles from turning on the word buttons;
		// stopping at null ends the walk at the top of the chain.
		if(element==null || element instanceof Paragraph)
			return false;
		else if(tag.equals(element.getTagName()))
			return true;
		else
			return isAttributeSet(element.getStyleParent(),tag);
	}

	@Override
	protected void updateToolbar()
	{
		Caret caret=getRichView().getCaret();
		// This cast holds because createToolbar always returns a ToolBar.
		ToolBar toolbar=(ToolBar)this.toolbar;
		toolbar.update(caret);
	}

	private static class ToolBar extends ViewElement.ToolBar
	{
		/**
		 * The toggle buttons and fontCombo stay null until the non-padding branch of fillToolbar
		 * creates them, so update treats a null buttonBold as a sign that none of them exist.
		 */
		private ToolbarToggleButton buttonBold;
		public ToolbarToggleButton buttonItalic;
		public ToolbarToggleButton buttonTypewriter;
		public ToolbarToggleButton buttonSf;
		public ToolbarToggleButton buttonUnderline;
		public ToolbarToggleButton buttonStrike;
		public FontCombo fontCombo;
		/**
		 * The font families last pushed into the combo; update uses them to skip changing the
		 * combo while the caret moves inside text with unchanged fonts.
		 */
		private FontFamily oldParaFamily;
		private FontFamily oldWordFamily;

		public ToolBar(String name)
		{
			super(name);
		}

		/**
		 * Updates the state of the buttons according to the word at the caret position.
		 */
		public void update(Caret caret)
		{
			// A padding toolbar never creates the buttons, so update returns here for it and for a
			// missing caret.
			if(caret==null || buttonBold==null)
				return;
			WordBase word=caret.getWord().getModel();
			// Each toggle shows whether its tag applies to the caret's word through any enclosing
			// fragment, using isAttributeSet.
			buttonBold.setSelected(ParagraphToolbarController.isAttributeSet(word,"b"));
			buttonItalic.setSelected(ParagraphToolbarController.isAttributeSet(word,"i"));
			buttonTypewriter.setSelected(ParagraphToolbarController.isAttributeSet(word,"tt"));
			buttonSf.setSelected(ParagraphToolbarController.isAttributeSet(word,"sf"));
			buttonUnderline.setSelected(ParagraphToolbarController.isAttributeSet(word,"u"));
			buttonStrike.setSelected(ParagraphToolbarController.isAttributeSet(word,"strike"));

			FontFamily wordFontFamily=(FontFamily)caret.getWord().getStyleValue("fontName",null);
			FontFamily paraFontFamily=(FontFamily)caret.getWord().getParent().getStyleValue("fontName",null);
			// The combo is rebuilt only when the word's font or the paragraph's font differs from
			// the last values shown.
			if(DefaultComparator.equal(wordFontFamily,oldWordFamily)
					&& DefaultComparator.equal(paraFontFamily,oldParaFamily))
				return;
			oldWordFamily=wordFontFamily;
			oldParaFamily=paraFontFamily;
			// The paragraph family becomes the combo's automatic entry first, then the word's own
			// family is selected explicitly, so a word that only inherits its font can be told
			// apart from one with an explicit font.
			fontCombo.setAutoFont(paraFontFamily);
			fontCombo.setSelectedItemExplicit(wordFontFamily);
			repaint();
		}
	}

	@Override
	protected JToolBar createToolbar(String name)
	{
		return new ToolBar(name);
	}

	@Override
	public void fillToolbar()
	{
		// Chooses between the short toolbar for padding views and the full formatting toolbar.
		boolean paddingToolbar=getActions().getActiveView() instanceof VerticalPaddingView;
		ToolBar toolbar=(ToolBar)this.toolbar;
		if(paddingToolbar)
		{
			toolbar.add(new JLabel(createToolbarIcon()));
			toolbar.addSeparator();
		}
		else
		{
			super.fillToolbar();

			// The combo starts with the font of the active view, looked up with the current
			// context.
			toolbar.fontCombo=new FontCombo((FontFamily)getActions().getActiveView().getStyleValue("fontName",context));
			toolbar.fontCombo.addSelectionListener(new MyComboBox.SelectionListener()
			{
				public void selectionChanged(Object oldValue, Object newValue)
				{
					// Only a FontFamily selection is passed on; any other selected value is passed
					// to applyFormatting as null.
					getRichView().setSelection(fctl.applyFormatting(newValue instanceof FontFamily ? (FontFamily)newValue : null));
				}
			});

			// Each toggle applies its tag through applyFormatting and selects the range that comes
			// back; update later sets the toggle to the real state of the text at the caret.
			toolbar.add(toolbar.buttonBold=new ToolbarToggleButton(new MyAbstractAction(s("bold"), ResourceManager.getIcon("bold.png",ParagraphView.class),
					s("toggleBoldFormatting"))
			{
				public void actionPerformed(ActionEvent e)
				{
					getRichView().setSelection(fctl.applyFormatting("b"));
				}
			}));
			toolbar.add(toolbar.buttonItalic=new ToolbarToggleButton(new MyAbstractAction("Italic", ResourceManager.getIcon("italic.png",ParagraphView.class),
					s("toggleItalicFormatting"))
			{
				public void actionPerformed(ActionEvent e)
				{
					context.getRichView().setSelection(fctl.applyFormatting("i"));
				}
			}));
			toolbar.add(toolbar.buttonTypewriter=new ToolbarToggleButton(new MyAbstractAction("Typewriter", ResourceManager.getIcon("tt.png",ParagraphView.class),
					"Toggle Typewriter Formatting")
			{
				public void actionPerformed(ActionEvent e)
				{
					context.getRichView().setSelection(fctl.applyFormatting("tt"));
				}
			}));
			toolbar.add(toolbar.buttonSf=new ToolbarToggleButton(new MyAbstractAction("Sans Serif",ResourceManager.getIcon("sf.png",ParagraphView.class),
					"Toggle Sans Serif Formatting")
			{
				public void actionPerformed(ActionEvent e)
				{
					context.getRichView().setSelection(fctl.applyFormatting("sf"));
				}
			}));
			toolbar.add(toolbar.buttonUnderline=new ToolbarToggleButton(new MyAbstractAction(s("underline"), ResourceManager.getIcon("underline.png",ParagraphView.class),
					s("toggleUnderlineFormatting"))
			{
				public void actionPerformed(ActionEvent e)
				{
					context.getRichView().setSelection(fctl.applyFormatting("u"));
				}
			}));
			toolbar.add(toolbar.buttonStrike=new ToolbarToggleButton(new MyAbstractAction("Strike-Through", ResourceManager.getIcon("strikeThrough.png",ParagraphView.class),
					"Toggle Strike-Through Formatting")
			{
				public void actionPerformed(ActionEvent e)
				{
					context.getRichView().setSelection(fctl.applyFormatting("strike"));
				}
			}));
			// Groups language tagging, indexing and cancelling the formatting into one drop-down.
			toolbar.add(new DropDownButton(new AbstractButton[]{new ToolbarToggleButton(new MyAbstractAction(s("language"),ResourceManager.getIcon("language.png",ParagraphView.class),
					s("setLanguageForFragment"))
			{
				public void actionPerformed(ActionEvent e)
				{
					context.getRichView().setSelection(fctl.language());
				}
			}),
					new ToolbarButton(new MyAbstractAction("Index", ResourceManager.getIcon("index.png",ParagraphView.class),
							s("addFragmentToTheIndex"))
					{
						public void actionPerformed(ActionEvent e)
						{
							IndexEntry entry=new IndexEntry();
							// The index entry has a single component, which holds the markup of
							// the current selection.
							entry.setComponents(new String[][]{{fctl.getSelectionMarkup()}});
							UserIndex userIndex=context.getRichView().getDocument().getUserIndex();
							// A document may not have a user index yet; the first indexing creates
							// one and registers it on the externals before the entry is added.
							if(userIndex==null)
							{
								userIndex=new UserIndex();
								context.getRichView().getDocument().getExternals().setUserIndex(userIndex);
							}
							userIndex.add(entry);
							context.getRichView().setSelection(fctl.index(entry));
						}
					})
					,
					new ToolbarButton(new MyAbstractAction(localize("cancel"), ResourceManager.getIcon("delete.png",ParagraphView.class),
							s("cancelFormatting"))
					{
						public void actionPerformed(ActionEvent e)
						{
							// Cancelling moves the caret to the position FormatController returns
							// instead of selecting a range.
							context.getRichView().setCaret(fctl.cancelFormatting());
						}
					})
					}));
			toolbar.add(new DropDownButton(new AbstractButton[]{new ToolbarButton(new MyAbstractAction(s("URL Link"), ResourceManager.getIcon("uriLink.png",HyperLink.class),
					"Apply URL Link")
			{
				public void actionPerformed(ActionEvent e)
				{
					// The one-element array lets the anonymous FormattingContext hand back the
					// UriRef it creates. The array stays empty if applyFormatting never calls
					// createFragment, and then no editor opens.
					final UriRef[] ref=new UriRef[1];
					context.getRichView().setSelection(fctl.applyFormatting(new FormatController.FormattingContext()
					{
						public ParagraphFragment createFragment(IStyleElement parent)
						{
							return ref[0]=new UriRef(parent,"http://");
						}

						public boolean matches(IStyleElement fragment)
						{
							return fragment instanceof UriRef;
						}
					}));
					if(ref[0]!=null)
						UriRefView.editUri(getRichView(),ref[0]);
				}
			}),
					new ToolbarButton(new MyAbstractAction(s("link"), ResourceManager.getIcon("link.png",HyperLink.class),
							"Insert Hyperlink")
					{
						public void actionPerformed(ActionEvent e)
						{
							context.getRichView().setSelection(fctl.hyperLink());
						}
					})
					}));
		}

		// The drop-downs from here on are added in both branches, so padding views can also insert
		// content.
		toolbar.add(new DropDownButton(new AbstractButton[]{new ToolbarButton(new MyAbstractAction(s("inlineEquation"), ResourceManager.getIcon("math.png",InlineMath.class),
				s("insertInlineEquation"))
		{
			public void actionPerformed(ActionEvent e)
			{
				context.getRichView().setSelection(fctl.insertMath());
				// Focus goes back to the rich view so typing can continue right after the inline
				// equation is inserted.
				context.getRichView().requestFocusInWindow();
			}
		}),
				new ToolbarButton(new MyAbstractAction(s("displayedNumberedEquation"), ResourceManager.getIcon("displayedMathNum.png",InlineMath.class),
						s("insertNumberedDisplayedEquation"))
				{
					public void actionPerformed(ActionEvent e)
					{
						// A numbered displayed equation is inserted with insertNewElements, while
						// the unnumbered one below uses insertBlockElement.
						insertNewElements(DisplayedMath.createNew(true));
					}
				}),
				new ToolbarButton(new MyAbstractAction(s("displayedEquation"), ResourceManager.getIcon("displayedMath.png",InlineMath.class),
						s("insertDisplayedEquation"))
				{
					public void actionPerformed(ActionEvent e)
					{
						insertBlockElement(DisplayedMath.createNew(false));
					}
				})
				}));
		// Kept in a final variable so the DragArrayChooser below can read which table entry is
		// current.
		final DropDownButton dropDownButton=new DropDownButton(new AbstractButton[]{new ToolbarButton(new MyAbstractAction(s("titledTable"), ResourceManager.getIcon("tableFloating.png",Table.class),
				s("insertTableWithTitleAndNumber"))
		{
			public void actionPerformed(ActionEvent e)
			{
				insertBlockElement(Floating.createNewTable("table"));
			}
		}),
				new ToolbarButton(new MyAbstractAction(s("table"), ResourceManager.getIcon("table.png",Table.class),
						s("insertsTable"))
				{
					public void actionPerformed(ActionEvent e)
					{
						insertNewElements(Table.createNew());
					}
				})});
		toolbar.add(dropDownButton);
		DragArrayChooser chooser=new DragArrayChooser(dropDownButton)
		{
			@Override
			protected void dragFinished()
			{
				// Inserts only when the dragged grid has a positive area. For example, 3 by 4
				// gives 12 and inserts a table, while a zero width gives 0 and inserts nothing.
				if(getGridSize().height*getGridSize().width>0)
				{
					// Index 0 is the titled-table entry, so the new grid table is wrapped in a
					// Floating; any other index inserts a plain table.
					if(dropDownButton.getCurrentIndex()==0)
						insertNewElements(Floating.createNew("table","table",Table.createNew(getGridSize())));
					else
						insertNewElements(Table.createNew(getGridSize()));

				}
			}
		};
		chooser.setFormat(s("insertTableAxB"));
		// Lets the chooser's grid width change instead of staying fixed.
		chooser.setVariableWidth(true);
		toolbar.add(new DropDownButton(createDrawingButtons()));

		toolbar.add(new DropDownButton(new AbstractButton[]{new ToolbarButton(new MyAbstractAction(s("itemizeList"), ResourceManager.getIcon("itemizeList.png",Table.class),
				s("insertItemizeList"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Lists are inserted with insertNewElementAround rather than insertNewElements, as
				// are the other three list types here.
				insertNewElementAround(List.createNewItemize());
			}
		}),
				new ToolbarButton(new MyAbstractAction(s("enumerateList"), ResourceManager.getIcon("enumerateList.png",Table.class),
						s("insertEnumerateList"))
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						insertNewElementAround(List.createNewEnumerate());
					}
				}),
				new ToolbarButton(new MyAbstractAction(s("descriptionList"), ResourceManager.getIcon("listDesc.png",Table.class),
						s("insertDescriptionList"))
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						insertNewElementAround(DescriptionList.createNew());
					}
				}),
				new ToolbarButton(new MyAbstractAction(s("todoList"), ResourceManager.getIcon("todoList.png",Table.class),
						s("insertTodoList"))
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						insertNewElementAround(List.createNewTodo());
					}
				})
				}));
	}

	private AbstractButton[] createDrawingButtons()
	{
		AbstractButton[] buttons=new AbstractButton[]{
				new ToolbarButton(new MyAbstractAction(s("titledDrawing"), ResourceManager.getIcon("drawingFloating.png",Table.class),
						s("insertDrawingWithTitleAndNumber"))
				{
					public void actionPerformed(ActionEvent e)
					{
						insertBlockElement(Floating.createNewFigure("figure"));
					}
				}),
				new ToolbarButton(new MyAbstractAction(s("drawing"), ResourceManager.getIcon("drawing.png",Table.class),
						s("insertsDrawing"))
				{
					public void actionPerformed(ActionEvent e)
					{
						insertNewElements(Drawing.createNew());
					}
				})
		};
		// The jar image button is added only when JarImageSourceInfo.isEnabled() is true, so the
		// drop-down holds two or three buttons.
		if(JarImageSourceInfo.isEnabled())
		{
			buttons=ArrayUtils.addValue(buttons,
					new ToolbarButton(new MyAbstractAction(s("jarImage"), ResourceManager.getIcon("jarImage.png",ParagraphView.class),
							s("insertsInlineImageFromJarFile"))
					{
						public void actionPerformed(ActionEvent e)
						{
							insertJarImage();
						}
					})
			);
		}
		return buttons;
	}

	/**
	 * Displays a dialog to insert an in-line image from a jar file at the caret position.
	 */
	private void insertJarImage()
	{
		try
		{
			JarImageDialog dlg=new JarImageDialog();
			dlg.setVisible(true);
			// The image is inserted only when the dialog returns OK.
			if(dlg.getReturnCode()==MyDialog.OK)
			{
			    // breakWord splits the word at the caret. The bitmap goes in at the index of the
			    // returned word in its paragraph, so it lands at the caret.
			    WordBase word=fctl.getCaret().breakWord();
				InlineBitmap bitmap=InlineBitmap.createJarImage(dlg.getSelectedPath());
		        // The cast assumes the word's content parent is a Paragraph.
		        Paragraph para=(Paragraph)word.getContentParent();
		        para.addChild(para.indexOf(word),bitmap);              
			}
		}
		catch(IOException e)
		{
			// An IOException is reported through ProgressDialog against the rich view, and nothing
			// is inserted.
			ProgressDialog.reportException(context.getRichView(),e);
		}
	}
}
