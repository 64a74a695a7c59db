/*
 * Builds the right-click menu for a section view and performs the structural edits it offers on
 * the Section model: adding a title, inserting a sibling section, splitting off a subsection,
 * merging into the parent section, and toggling numbering and table-of-contents listing.
 * getContextMenu creates a new controller for each request. Its menu items call back into the
 * controller's edit methods, which change the model and then select the affected title or move the
 * caret.
 */
package org.jallerex.richDoc.view;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.app.RichFieldMenuItem;
import org.jallerex.richDoc.app.RichFieldMenuTitle;
import org.jallerex.richDoc.math.view.ContextMenuControllerBase;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.WordBase;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.lang.StringUtils;

public class SectionView extends PageView<IViewElement>
{
	public SectionView(Section contentElement, ICompoundViewElement parent, IStyles styles)
	{
		super(contentElement, parent, styles);
	}
	
	@Override
	public Section getModel()
	{
		return (Section)super.getModel();
	}
	
	@Override
	public JComponent[] getContextMenu(ActionContext context, MouseEvent event)
	{
		return new ContextMenuController(context).getContextMenu();
	}
	
	private class ContextMenuController extends ContextMenuControllerBase
	{

		public ContextMenuController(ActionContext context)
		{
			super(context);
		}
		
		@Override
		protected void createMenu()
		{
			final Section section = getModel();
			
			// Offered only to untitled sections. The title paragraph goes in at child index 0 so
			// that it comes before all existing content, and it is then selected.
			if(section.getTitle() == null)
			{
				menu.add(new JMenuItem(new AbstractAction("Create Title"){

					@Override
					public void actionPerformed(ActionEvent e)
					{
						section.addChild(0, Paragraph.createTitleParagraph("title"));
						selectTitle(section, SectionView.this);
					}
				}));
			}
			
			// Everything from here to the end of the method sits inside this block. The sibling,
			// subsection, join and checkbox items therefore appear only for sections that have a
			// decorated title.
			if(section.getDecoratedTitle() != null)
			{
				menu.add(new JSeparator());
				menu.add(new RichFieldMenuTitle(s("sectionX", StringUtils.shorten(section.getDecoratedTitle(), 300)), getModel().getIcon()));
			
			// A section whose content parent is not a Section counts as root. The sibling and join
			// actions cast that parent to Section, so they are offered only below the root.
			boolean isRoot = !(section.getContentParent() instanceof Section);
			
			if(!isRoot)
			{
				menu.add(new JMenuItem(new AbstractAction(s("addSiblingSection", getModel().getNextSiblingTitlePrefix(true))){
	
					@Override
					public void actionPerformed(ActionEvent e)
					{
						insertSiblingSection();
					}}));
			}
			
			menu.add(new JMenuItem(new AbstractAction(s("addSubSection", getModel().getSubsectionTitlePrefix(true))){

				@Override
				public void actionPerformed(ActionEvent e)
				{
					insertSubsection();
				}
				
			}));
			
			if(!isRoot && getModel().getPrevious() == getModel().getContentParent())
			{
				menu.add(new RichFieldMenuItem(new AbstractAction(s("joinWithX", StringUtils.shorten(((Section)section.getContentParent()).getDecoratedTitle(), 30))){

					@Override
					public void actionPerformed(ActionEvent e)
					{
						joinWithParent();
					}
					
				}));
			}
			
			// Both checkboxes flip the model's value at click time. Each is ticked from the model
			// right after being added, so it shows the state at the moment the menu was built.
			JCheckBoxMenuItem menuHasNumber = new JCheckBoxMenuItem(new AbstractAction(s("hasNumber")){
				
				@Override
				public void actionPerformed(ActionEvent e)
				{
					getModel().setHasNumber(!getModel().hasNumber(), true);
				}
				
			});
			
			menu.add(menuHasNumber);
			
			menuHasNumber.setSelected(getModel().hasNumber());
			
			JCheckBoxMenuItem menuShowInToc = new JCheckBoxMenuItem(new AbstractAction("Show in Table of Contents"){
				
				@Override
				public void actionPerformed(ActionEvent e)
				{
					getModel().setShowInToc(!getModel().showInToc());
				}
				
			});
			
			menu.add(menuShowInToc);
			
			menuShowInToc.setSelected(getModel().showInToc());
			
			}
		}
		
		/**
		 * Dissolves this section into its parent. The section's index is read first, the title
		 * paragraph is dropped, the remaining children are moved into the parent at that index,
		 * and the emptied section is removed. E.g. a parent [A, S, B], where S holds [title, x,
		 * y], ends as [A, x, y, B].
		 */
		protected void joinWithParent()
		{
			Section currentSection = getModel();
			Section parentSection = (Section)currentSection.getContentParent();
			int index = parentSection.indexOf(currentSection);
			
			Paragraph currentTitle = currentSection.getTitleParagraph();
			
			if(currentTitle != null)
			{
				currentSection.removeChild(currentTitle);
			}
			
			currentSection.moveChildrenTo(parentSection, index);
			
			parentSection.removeChild(currentSection);
			
			RichView richView = getRichView();
			
			richView.setCaret(new Caret(ViewElement.findFirstWord(richView.locateView(parentSection)), 0), true);
		}

		/**
		 * The new section goes directly after the current one in their shared parent. Its title is
		 * selected through getParent() rather than this view, because it sits beside this section,
		 * not inside it.
		 */
		protected void insertSiblingSection()
		{
			Section currentSection = getModel();
			
			Section parentSection = (Section)currentSection.getContentParent();
			
			Section newSection = Section.createNewSection(localize("title"));
			
			parentSection.addChild(parentSection.indexOf(currentSection) + 1, newSection);
			
			selectTitle(newSection, getParent());
		}
		
		private void insertSubsection()
		{
			// The caret's word decides the split point: the subsection is inserted right after the
			// immediate child of this section that holds that word.
			WordBase word = getCaret().getWord().getWord();
			
			final Section currentSection = getModel();
			
			final IContentElement child = currentSection.containingImmediateChild(word);
			
			final Section newSection = Section.createNewSection(localize("title"));
			
			// E.g. children [title, p1, p2, p3, S1] with the caret in p1 give index 2. The loop
			// stops at S1 with destIndex 4, so p2 and p3 move into the new section, which is then
			// inserted at 2, giving [title, p1, new, S1].
			final int index = currentSection.indexOf(child) + 1;

			int destIndex;
			
			// the new subsection takes the children up to the next nested section
			for(destIndex = index; destIndex < currentSection.getChildCount(); destIndex++)
			{
				if(currentSection.getChild(destIndex) instanceof Section)
				{
					break;
				}
			}
			
			// destIndex is reassigned in the loop, so the anonymous Runnable needs this final copy
			// to capture it.
			final int fDestIndex = destIndex;
			
			// The move and the insertion run as one atomic document action. The children are moved
			// first, starting at index 1 of the new section, and then the new section takes their
			// former index.
			word.getDocument().runAtomicAction("Insert Subsection", new Runnable()
			{
				
				@Override
				public void run()
				{
					currentSection.moveChildrenTo(newSection, index, fDestIndex - index, 1);
					currentSection.addChild(index, newSection);
				}
			});
			
			selectTitle(newSection, SectionView.this);
		}
	}
}
