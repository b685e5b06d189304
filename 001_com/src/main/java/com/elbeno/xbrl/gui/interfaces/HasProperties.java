package com.elbeno.xbrl.gui.interfaces;

import java.util.Properties;

/**
 * Edits to the returned Properties are written out by calling saveProperties.
 */
public interface HasProperties {

    /**
     * get properties object.
     */
    Properties getProperties();

    /**
     * save properties to disk.
     */
    void saveProperties();

}
