package org.jallerex.richDoc.model;

/**
 * One target of an index entry, as the index editor lists it.
 */
public class IndexEntryAssociation
{
	private IndexEntry indexEntry;
	private IIndexEntryTarget target;

	public IndexEntryAssociation(IndexEntry indexEntry, IIndexEntryTarget target)
	{
		this.indexEntry = indexEntry;
		this.target = target;
	}

	public IndexEntry getIndexEntry()
	{
		return indexEntry;
	}

	public IIndexEntryTarget getTarget()
	{
		return target;
	}
}
