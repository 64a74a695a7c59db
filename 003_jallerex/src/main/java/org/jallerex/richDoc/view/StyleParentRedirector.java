/*
 * Changes the style parent of elements and records each change so that it can be undone and
 * redone. Changes collect in a growable list while redirect is called; pack freezes them into an
 * array, which finish does before giving the document an undo record. undo and redo replay the
 * records into a new redirector, using old parents in reverse order or new parents in forward
 * order. They then notify the element's document.
 */
package org.jallerex.richDoc.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.swing.undo.AbstractUndoRecord;

public class StyleParentRedirector
{
	// an ArrayList while collecting, a Redirection[] after pack()
	private Object redirections = new ArrayList<Redirection>();
	
	public static class Redirection
	{
		private IStyleElement element, oldParent, newParent;

		public Redirection(IStyleElement element, IStyleElement oldParent, IStyleElement newParent)
		{
			this.element = element;
			this.oldParent = oldParent;
			this.newParent = newParent;
		}
		
		@Override
		public String toString()
		{
			return element + " > [" + oldParent + " -> " + newParent + "]";
		}

		public IStyleElement getElement()
		{
			return element;
		}

		public IStyleElement getOldParent()
		{
			return oldParent;
		}

		public IStyleElement getNewParent()
		{
			return newParent;
		}
	}
	
	/**
	 * Records the old parent before the new one is set. After pack the list is array-backed and
	 * fixed in size, so add would throw UnsupportedOperationException; redirect belongs before
	 * pack.
	 */
	public void redirect(IStyleElement element, IStyleElement parent)
	{
		IStyleElement oldParent = getStyleParent(element);
		
		getRedirections().add(new Redirection(element, oldParent, parent));
		
		element.setStyleParent(parent, false);
	}

	private Redirection[] getAsArray()
	{
		return (Redirection[])redirections;
	}

	private IStyleElement getStyleParent(IStyleElement element)
	{
		return element.getStyleParent();
	}

	@SuppressWarnings("unchecked")
	public List<Redirection> getRedirections()
	{
		if(redirections instanceof Redirection[])
		{
			return Arrays.asList(getAsArray());
		}
		
		return (ArrayList<Redirection>)redirections;
	}
	
	public void pack()
	{
		redirections = getRedirections().toArray(new Redirection[0]);
	}
	
	public void undo()
	{
		StyleParentRedirector temp = new StyleParentRedirector();
		
		List<Redirection> list = getRedirections();
		
		// Reverse order undoes chained changes correctly: if an element went from A to B and then
		// from B to C, restoring B first and then A leaves it on A.
		for(Redirection r: CollectionUtils.reverse(list))
		{
			temp.redirect(r.element, r.oldParent);
		}
		
		// The document comes from the first recorded element. With no records or no document, no
		// change event is fired.
		if(!list.isEmpty())
		{
			Document doc = StyleElement.getDocument(list.iterator().next().element);
			if(doc != null)
			{
				doc.fireStyleParentsChanged(temp);
			}
		}
	}

	public void redo()
	{
		StyleParentRedirector temp = new StyleParentRedirector();
		
		List<Redirection> list = getRedirections();
		
		for(Redirection r: list)
		{
			temp.redirect(r.element, r.newParent);
		}
		
		if(!list.isEmpty())
		{
			Document doc = StyleElement.getDocument(list.iterator().next().element);
			if(doc != null)
			{
				doc.fireStyleParentsChanged(temp);
			}
		}
	}

	public Set<ICompoundContentElement> getContentParents()
	{
		// The LinkedHashSet drops duplicates and keeps the order in which items first appear, so
		// several elements under one content ancestor report it once.
		LinkedHashSet<ICompoundContentElement> set = new LinkedHashSet<ICompoundContentElement>();
		
		for(Redirection r: getRedirections())
		{
			set.add(StyleElement.getStyleAncestorOfType(r.element, ICompoundContentElement.class));
		}
		
		return set;
	}

	public AbstractUndoRecord createUndoRecord(String name)
	{
		return new AbstractUndoRecord(name)
		{
			
			@Override
			public void undo()
			{
				StyleParentRedirector.this.undo();
			}
			
			@Override
			public void redo()
			{
				StyleParentRedirector.this.redo();
			}
		};
	}

	public void finish(Document doc, String name)
	{
		pack();
		
		doc.addUndoRecord(createUndoRecord(name));
	}
}
