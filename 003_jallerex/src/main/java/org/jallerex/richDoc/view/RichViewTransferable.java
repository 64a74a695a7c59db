package org.jallerex.richDoc.view;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;

import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.utils.lang.StringUtils;

/**
 * Transferable to copy rich content.<br>
 * The following {@link DataFlavor}s are offered
 * <ul>
 * <li>String - {@link DataFlavor#stringFlavor} (the plain text, if one was given)</li>
 * <li>Rich View Data - {@link #richViewFlavor} (the elements are present as {@link IContentElement} or {@link IContentElement}[])</li>
 * <li>Rich View Data Markup - {@link #richViewFlavorMarkup} (the elements are present as a markup string as described in the {@link ContentElement})</li>
 * </ul>
 */
public class RichViewTransferable implements Transferable
{
	/**
	 * Either plainText and element are set, or elements is set; the unused fields stay null.
	 */
	private String plainText;
	private IContentElement element;
	private IContentElement[] elements;
	public static final DataFlavor richViewFlavor=new DataFlavor(IContentElement.class,"Rich View Data");
	public static final DataFlavor richViewFlavorMarkup=new DataFlavor("application/x-richdoc-markup; class=java.lang.String","Rich View Data Markup");

	/**
	 * See constructor with two parameters.
	 */
	public RichViewTransferable(IContentElement... elements)
	{
		// No plain text is given, so the string flavor is not offered.
		this.elements=elements;
	}

	/**
	 * Initializes a transferable which can be stored into the clipboards.<br>
	 * The following flavors are directly supported:
	 * <ul>
	 * <li>{@link java.awt.datatransfer.DataFlavor#stringFlavor}</li>
	 * <li>{@link #richViewFlavor}</li>
	 * <li>{@link #richViewFlavorMarkup}</li>
	 * </ul>
	 */
	public RichViewTransferable(String plainText,IContentElement element)
	{
		this.plainText=plainText;
		this.element=element;
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		// The string flavor is listed only when plain text exists.
		if(plainText==null)
			return new DataFlavor[]{richViewFlavor,richViewFlavorMarkup};
		else
			return new DataFlavor[]{DataFlavor.stringFlavor,richViewFlavor,richViewFlavorMarkup};
	}

	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		// Flavors are compared by identity, so only these exact constant instances match.
		return (plainText!=null && flavor==DataFlavor.stringFlavor) || flavor==richViewFlavor || flavor==richViewFlavorMarkup;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		if(flavor==DataFlavor.stringFlavor && plainText!=null)
			return plainText;
		// A single element is returned in preference to the array.
		if(flavor==richViewFlavor)
			return element!=null ? element : elements;
		if(flavor==richViewFlavorMarkup)
			if(element!=null)
				return ContentElement.getAsMarkup(element,true,true);
		else
			{
				ArrayList<String> list=new ArrayList<String>();
				for(IContentElement element : elements)
				{
					list.add(ContentElement.getAsMarkup(element,true,true));
				}
				// The markups are concatenated with no separator and wrapped in one selection
				// root. For example, two elements give "<selection>" followed by both markups and
				// then "</selection>".
				return "<selection>"+StringUtils.join(list,"")+"</selection>";
			}
		throw new UnsupportedFlavorException(flavor);
	}
}
