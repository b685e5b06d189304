package com.elbeno.xbrl.dts;

/** 
 * Listener for events from the model.
 */
public interface InstanceExplorerListener {

  /**
   * Called synchronously by sendEvent in registration order. Handlers may add or remove listeners,
   * because delivery walks a copy.
   */
  public void instanceEvent(InstanceExplorerEvent e);
}
