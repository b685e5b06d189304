package com.elbeno.xbrl.gui.interfaces;

import javax.swing.JFrame;

/**
 * Supplies the JFrame that dialogs should use as their parent.
 */
public interface HasFrame {
    /**
     * get visual frame.
     *
     * @return frame
     */
    JFrame getFrameForDialogs();

}
