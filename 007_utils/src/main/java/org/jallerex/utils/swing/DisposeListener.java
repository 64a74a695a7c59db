package org.jallerex.utils.swing;

/**
 * Listener informing about disposition of particular disposables.
 *
 */
public interface DisposeListener
{
  /**
   * Informs listener about disposal of particular disposable.
   */
  void disposed();
}
