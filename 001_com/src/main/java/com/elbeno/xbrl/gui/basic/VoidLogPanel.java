/*
 * Implements the log panel interface with no effect: the level always reads OFF, setting or
 * resetting does nothing, and no appender is returned.
 */
package com.elbeno.xbrl.gui.basic;

import com.elbeno.xbrl.gui.interfaces.JLogPanelInterface;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;

/**
 *  Class with empty methods that doesn't do anything 
 */
public class VoidLogPanel implements JLogPanelInterface {
  @Override
  public Level getLevel() {
    // Reports OFF whatever setLevel received, since no level is stored.
    return Level.OFF;
  }

  @Override
  public void setLevel(Level level) {

  }

  @Override
  public void resetLog() {
  }

  @Override
  public Appender getLogHandler() {
    // Returns null, so callers get no appender to attach.
    return null;
  }

}
