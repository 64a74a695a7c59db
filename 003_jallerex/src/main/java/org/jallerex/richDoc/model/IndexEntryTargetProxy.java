/*
 * Holds the identifying strings of an index-entry target, copied once either from explicit values
 * or from an IStyleElement. The section title is resolved later through a SectionProxy, and
 * toString yields the fragment.
 */
package org.jallerex.richDoc.model;

import org.jallerex.richDoc.docStructure.SectionProxy;

public class IndexEntryTargetProxy implements IIndexEntryTarget {
  private String title;
  private String outerId;
  private String innerId;
  private String fragment;
  private String id;

  public IndexEntryTargetProxy(String id, String innerId, String outerId,
					String fragment) {
	this.id = id;
	this.innerId = innerId;
	this.outerId = outerId;
	this.fragment = fragment;
  }

  public IndexEntryTargetProxy(IStyleElement element) {
	this.id = element.getID();
	this.innerId = element.getInnerSectionID();
	this.outerId = element.getOuterSectionID();
	this.fragment = element.getFragment();
  }

  public String getID() {
	return id;
  }

  public String getInnerSectionID() {
	return innerId;
  }

  public String getOuterSectionID() {
	return outerId;
  }

  /**
   * Looks up the inner section in the given table of contents only on the first call and caches
   * its decorated title. Later calls ignore the toc argument, so a different toc never refreshes
   * the title.
   */
  public String getSectionTitle(SectionProxy toc) {
	if (title == null) {
	  title = toc.locateNode(innerId).getDecoratedTitle();
	}
	return title;
  }

  public String getFragment() {
	return fragment;
  }

  public void setOuterId(String outerId) {
	this.outerId = outerId;
  }

  public void setFragment(String fragment) {
	this.fragment = fragment;
  }

  public String toString() {
	return getFragment();
  }
}
