package com.elbeno.xbrl.gui.basic;

import java.awt.Component;
import java.awt.Cursor;

/**
 * Drop in Swing Thread. Usually called before we start a long-working task in another thread
 * to set GUI in long time work mode (turn cursor sand clock...)
 *
 */
public class PrepareGUIForLongTask implements BackgroundProcessWithGui.GUITask {
  /**
   * Pane to mark as busy
   */
  private Component pane;
  /**
   * Optional. When null, only the cursor is changed.
   */
  private Runnable extraTasks = null;

  public PrepareGUIForLongTask(Component pane) {
    this.pane = pane;
  }

  public PrepareGUIForLongTask(Component pane, Runnable extraTasks) {
    this.pane = pane;
    this.extraTasks = extraTasks;
  }

  /**
   * Runs in swingthread. Change pane to show it's busy
   */
  @Override
  public void runInSwingThread() {
    // pane must not be null. Nothing here restores the cursor.
    pane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    if (extraTasks != null) {
      // Runs on the Swing thread after the cursor change, so long work here freezes the GUI.
      extraTasks.run();
    }
  }
}
