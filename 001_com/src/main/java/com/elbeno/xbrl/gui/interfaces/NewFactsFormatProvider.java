/*
 * Gives, for each XBRLItem, an exactitude mode and an int format value for new facts.
 */
package com.elbeno.xbrl.gui.interfaces;

import com.elbeno.xbrl.om.instance.XBRLNumber;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;

public interface NewFactsFormatProvider {
    XBRLNumber.ExactitudeMode getFormat(XBRLItem item);
    int getFormatValue(XBRLItem item);
}
