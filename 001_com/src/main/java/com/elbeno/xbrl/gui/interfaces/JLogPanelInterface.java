package com.elbeno.xbrl.gui.interfaces;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;

public interface JLogPanelInterface {

    /**
     * reset log window, do nothing if already reset.
     */
    void resetLog();

    /**
     * Returns a log4j Appender, so the panel can be attached to loggers.
     */
    Appender getLogHandler();

    Level getLevel();

    void setLevel(Level newLevel);
}
