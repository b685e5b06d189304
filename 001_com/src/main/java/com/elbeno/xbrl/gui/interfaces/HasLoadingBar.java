/*
 * Returns the DTSLoadingBarInterface that carries messages, progress sections and the stop hook.
 */
package com.elbeno.xbrl.gui.interfaces;

public interface HasLoadingBar {

    DTSLoadingBarInterface getLoadingBar();

}
