/*
 * Explicit-dimension aspect that always resolves a dimension to one fixed default member, whatever
 * table or cell context it is given.
 */
package com.elbeno.xbrl.om.table.structural;

import com.elbeno.xbrl.om.table.definition.ExplicitDimensionAspectInterface;
import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.om.xdt.DimensionAndMemberQNamesPair;
import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

public class DimensionDefaultRule implements ExplicitDimensionAspectInterface {
  private QName dimension;
  private QName _default;
  public DimensionDefaultRule(QName dimension, QName _default) {
    this.dimension =dimension;
    this._default = _default;
  }
  /**
   * The dimension QName is the clash identity, so in maps keyed by clash identity this rule
   * replaces any other entry for the same dimension.
   */
  @Override
  public Object getAspectClashIdentity() {
    return dimension;
  }
  @Override
  public int getAspectType() {
    // dimensions aspect
    return 32;
  }
  @Override
  public QName getDimension() {
    return dimension;
  }
  @Override
  public int getMembersCount() {
    return 1;
  }
  /**
   * Ignores the table argument and returns the stored default.
   */
  @Override
  public QName getMember(XBRLStructuralTable table) {
    return _default;
  }
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append("Explicit dimension default rule dimension=")
       .append(XMLTools.qnameToString2(getDimension())).append(" default=")
       .append(XMLTools.qnameToString2(_default));
    return buf.toString();
  }
  @Override
  public void resetNode() {
  }
  @Override
  public DimensionAndMemberQNamesPair getMember(XBRLStructuralTable table, CellHeader[] cellCtx) {
    DimensionAndMemberQNamesPair dmp = new DimensionAndMemberQNamesPair(getDimension(), getMember(table));
    return dmp;
  }
  @Override
  public void clear() {
    // After clear, the getters and getMember return null values.
    resetNode();
    this._default = null;
    this.dimension = null;
  }
}
