/*
 * Has the publish, flush and close signatures of a java.util.logging Handler.
 */
package com.elbeno.xbrl.gui.interfaces;

import java.util.logging.LogRecord;

public interface FpLogHandlerInterface {

    void close() throws SecurityException;

    void flush();

    void publish(LogRecord r);

}
