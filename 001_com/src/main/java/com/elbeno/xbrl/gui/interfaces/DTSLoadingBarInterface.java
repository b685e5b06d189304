package com.elbeno.xbrl.gui.interfaces;

/**
 * Stopable.registerBar takes this type, so a stoppable job can push progress updates to the bar.
 */
public interface DTSLoadingBarInterface {

    void setMessage(String title, String msg);

    void setValue(float f);

    boolean isVisible();

    void setVisible(boolean f);

    /**
     * set the object to call when stop button is pressed.
     */
    void setStopable(Stopable obj);

    float getValue();

    void startProgressSection(float sectionSize);

    void endProgressSection();

    void pushMessage();

    void popMessage();

    /**
     * Hides the stop button, for a job that cannot be stopped. Bars without one do nothing.
     */
    default void hideStopButton() {
    }
}
