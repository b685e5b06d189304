/*
 * Reports, as one boolean, whether dates are to carry a time zone.
 */
package com.elbeno.xbrl.gui.interfaces;

public interface HasDateOptions {

    boolean datesHaveTimeZone();
}
