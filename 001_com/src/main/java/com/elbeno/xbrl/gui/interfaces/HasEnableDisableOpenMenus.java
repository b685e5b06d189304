/*
 * Two argument-free calls that switch the open action off and on.
 */
package com.elbeno.xbrl.gui.interfaces;

public interface HasEnableDisableOpenMenus {
    void disableOpen();

    void enableOpen();
}
