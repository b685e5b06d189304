package com.elbeno.xbrl.gui.interfaces;

/**
 * A loading bar calls stop when its stop button is pressed, after setStopable.
 */
public interface Stopable {
    /**
     * stop stoppable object.
     */
    void stop();

    /**
     * register bar to receive updates.
     *
     * @param bar to register
     */
    void registerBar(DTSLoadingBarInterface bar);
}
