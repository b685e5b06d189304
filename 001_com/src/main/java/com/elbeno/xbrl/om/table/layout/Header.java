/*
 * Insertion-ordered map from header keys to insertion-ordered value sets, labelled with the Axis
 * it belongs to.
 */
package com.elbeno.xbrl.om.table.layout;

import com.elbeno.xbrl.om.table.Axis;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class Header extends LinkedHashMap<Object,LinkedHashSet<Object>> {
  private static final long serialVersionUID = -4404386855429817840L;
  private Axis axis;
  public Header(Axis axis) {
    this.axis =axis;
  }
  /**
   * Copies the mappings, but the value sets themselves are shared with the source header, not
   * copied.
   */
  public Header(Header mapFromClone) {
    super(mapFromClone);
    this.axis =mapFromClone.axis;
  }
  public Axis getAxis() {
    return axis;
  }
}
