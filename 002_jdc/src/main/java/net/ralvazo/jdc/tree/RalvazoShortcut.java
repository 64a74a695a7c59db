package net.ralvazo.jdc.tree;

import java.io.File;

import javax.swing.Icon;

import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.gui.error.ErrorLabel;
import org.jallerex.utils.icons.OverlayIcon;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.swing.TreeModelBase;
import org.jallerex.utils.xml.XmlWriter;

/**
 * Leaf that points to a RalvazoPath. A null referent means a broken shortcut, shown with the error
 * icon and "broken" text.
 */
public class RalvazoShortcut extends RalvazoNode implements Disablable, IRalvazoLeaf
{
	private RalvazoPath referent;
	private boolean disabled;

	public RalvazoShortcut(RalvazoNode parent, RalvazoPath referent, boolean disabled)
	{
		super(parent, null);
		this.disabled = disabled;
		this.referent = referent;
		// Called only for its effect on the referent; the result is discarded.
		if(referent != null)
			referent.getIdNonNull();
	}

	@Override
	public RalvazoNode locateNode(String path)
	{
		return null;
	}

	@Override
	public void writeXml(XmlWriter writer)
	{
		// idRef is null for a broken shortcut.
		writer.writeStartElement("shortcut", "idRef", getIdRef(), "disabled", disabled ? "true" : null);
		writer.writeEndElement("shortcut");
	}

	public String getIdRef()
	{
		return (referent != null) ? referent.getIdNonNull() : null;
	}

	@Override
	public void synchronize(TreeModelBase<RalvazoNode> model, boolean deep)
	{
	}

	@Override
	public Icon getIcon()
	{
		if(referent != null)
			return new OverlayIcon(referent.getIcon(), ResourceManager.getIcon("shortcut.png", getClass()));
		else
			return ErrorLabel.getErrorIcon();
	}

	public String toString()
	{
		return referent != null ? referent.toString() : "<html><i>broken</i></html>";
	}

	@Override
	public File getFile()
	{
		return null;
	}

	public void setDisabled(boolean disabled)
	{
		this.disabled = disabled;
	}

	public boolean isDisabled()
	{
		return disabled;
	}

	public void setDestination(RalvazoPath referent)
	{
		this.referent = referent;
	}

	public RalvazoPath getReferent()
	{
		return referent;
	}

	/**
	 * True only for a shortcut whose target is a folder. A plain RalvazoFolder gives false.
	 */
	public static boolean isFolder(RalvazoNode node)
	{
		return node instanceof RalvazoShortcut && ((RalvazoShortcut) node).referent instanceof RalvazoFolder;
	}

	/**
	 * Returns null for a broken shortcut.
	 */
	public static RalvazoNode resolve(RalvazoNode node)
	{
		if(node instanceof RalvazoShortcut)
			return ((RalvazoShortcut) node).referent;
		else
			return node;
	}

	/**
	 * Compares targets by id, not by object, so shortcuts to different RalvazoPath instances with
	 * the same id are equal.
	 */
	public boolean equals(Object obj)
	{
		if(!super.equals(obj))
			return false;
		RalvazoShortcut peer = (RalvazoShortcut) obj;
		return peer.disabled == disabled && DefaultComparator.equal(getIdRef(), peer.getIdRef());
	}

	/**
	 * Looks the target up again by id. It becomes null if that id is no longer registered, and a
	 * broken shortcut stays broken.
	 */
	public void updateReferent(RalvazoRootNode.Resolver resolver)
	{
		if(referent != null)
			referent = resolver.get(referent.getIdNonNull());
	}
}
