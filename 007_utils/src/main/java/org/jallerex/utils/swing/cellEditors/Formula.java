/*
 * Pairs a formula's raw text with its expanded result; toString returns the expanded text, so
 * lists and tables show that form.
 */
package org.jallerex.utils.swing.cellEditors;

public class Formula
  {
  private String unexpandedValue;
  private String expandedValue;

  public Formula(String unexpandedValue, String expandedValue)
    {
    this.expandedValue = expandedValue;
    this.unexpandedValue = unexpandedValue;
    }

  public String getExpandedValue()
    {
    return expandedValue;
    }

  public String getUnexpandedValue()
    {
    return unexpandedValue;
    }

  public String toString()
    {
    return expandedValue;
    }
  }
