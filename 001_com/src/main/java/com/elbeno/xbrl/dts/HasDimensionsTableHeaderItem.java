/*
 * Declares access to the currently selected primary item for dimension tables.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.taxonomy.XBRLItem;

public interface HasDimensionsTableHeaderItem {

	XBRLItem getSelectedPrimaryItem();
}

/* EOF */
