/*
 * Exposes two application name strings, a full form and a short form.
 */
package com.elbeno.xbrl.gui.interfaces;

public interface HasAppName {

    String getApplicationName();

    String getApplicationNameShort();

}
