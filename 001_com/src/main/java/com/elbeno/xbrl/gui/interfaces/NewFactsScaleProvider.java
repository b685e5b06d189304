/*
 * Maps an XBRLItem to the int scale used for new facts.
 */
package com.elbeno.xbrl.gui.interfaces;

import com.elbeno.xbrl.om.taxonomy.XBRLItem;

public interface NewFactsScaleProvider {

    int getScale(XBRLItem item);
}
