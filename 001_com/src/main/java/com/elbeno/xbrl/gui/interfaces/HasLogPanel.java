package com.elbeno.xbrl.gui.interfaces;

import org.apache.log4j.Level;

/**
 * Exposes the log panel and the level it should display.
 */
public interface HasLogPanel {

    /**
     * get the log panel.
     */
    JLogPanelInterface getJLogPanel();

    /**
     * get desired log level.
     *
     * @return log level to display or null to leave logging as is.
     */
    Level getDesiredLogLevel();
}
