/*
 * Holds a titled plot's own vectors plus vectors borrowed from imported plots. Vectors are
 * addressed by one index that runs over the own vectors first and then each imported plot's
 * vectors in import order. updateImportedPlots rebuilds the import list from import specs, looking
 * tables up in a Plots collection.
 */
package org.jallerex.plot;

import java.util.ArrayList;

import org.jallerex.utils.lang.NotImplementedException;

public class Plot
{
	private String title;
	private ArrayList<IVector> vectors = new ArrayList<IVector>();
	private ArrayList<Plot> importedPlots = new ArrayList<Plot>();;

	
	
	public Plot(String title)
	{
		this.title = title;
	}
	
	public ArrayList<IVector> getVectors()
	{
		return vectors;
	}
	

	public String getTitle()
	{
		return title;
	}
	
	public ArrayList<Plot> getImportedPlots()
	{
		return importedPlots;
	}

	/**
	 * Vector by index over own vectors followed by those of the imported plots.
	 * @param index
	 * @return IVector
	 */
	public IVector getVector(int index)
	{
		// Example: with 2 own vectors and imports holding 3 and 4, index 6 becomes 4, skips the
		// first import (4 >= 3) to become 1, and returns the second import's vector 1. An index
		// past the total fails on importedPlots.get.
		if(index < vectors.size())
			return vectors.get(index);
		
		index -= vectors.size();
		int i = 0;
		while(index >= importedPlots.get(i).getVectors().size())
		{
			index -= importedPlots.get(i).getVectors().size();
			i++;
		}
		
		return importedPlots.get(i).getVectors().get(index);
	}
	
	
	public String toString()
	{
		return title;
	}
	public void addImportedPlot(Plot plot)
	{
		importedPlots.add(plot);
	}
	public void updateImportedPlots(ArrayList<PlotImport> plotImports, Plots plots)
	{
		// Cleared first, so the list holds only the imports given here.
		importedPlots.clear();
		for(PlotImport i : plotImports)
		{
			// Imports that name a file raise NotImplementedException, and only table imports
			// resolve.
			if(i.getFileName() != null)
			{
				throw new NotImplementedException();
			}
			else
			{
				importedPlots.add(plots.get(i.getTable()));
			}
		}
	}
	/**
	 * Matching ignores case and searches own vectors only, not imported ones, and returns null
	 * when nothing matches.
	 */
	public IVector getVector(String ralvazoName)
	{
		for(IVector v : vectors)
		{
			if(v.getBareName().compareToIgnoreCase(ralvazoName) == 0)
				return v;
		}
		return null;
	}
}
