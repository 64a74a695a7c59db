package org.jallerex.utils.swing.cellEditors;

/**
 * Passes the inherited flag to RendererBase without changing how cells are drawn.
 */
public class PercentageRenderer
  extends RendererBase
  {
  public PercentageRenderer(boolean inherited)
    {
    super(inherited);
    }
  }
