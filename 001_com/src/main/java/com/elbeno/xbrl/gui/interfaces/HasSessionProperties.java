/*
 * Returns a java.util.Properties object that holds settings for the session.
 */
package com.elbeno.xbrl.gui.interfaces;

import java.util.Properties;

public interface HasSessionProperties {

    /**
     * get properties object.
     */
    Properties getSessionProperties();
}
