/*
 * A Cell built with 0 as its last constructor argument; its clear only delegates to Cell.
 */
package com.elbeno.xbrl.om.table.layout;

import java.util.Collection;

public class OpenCell extends Cell {

  public OpenCell(XBRLTableLayout tableLayout, int rowI, int colI, Collection<Object> aspectKeys) {
	    super(tableLayout,rowI, colI, aspectKeys,0);
  }
  @Override
  public void clear() {
    super.clear();
  }

}
