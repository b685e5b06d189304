/*
 * Wraps a breakdown so groups can serve as map or set keys: equality and hash depend only on the
 * wrapped breakdown, and a null breakdown is allowed.
 */
package com.elbeno.xbrl.om.table.layout;

import com.elbeno.xbrl.om.table.definition.XBRLBreakdown;

public class Group {
  private XBRLBreakdown bd;
  public Group(XBRLBreakdown bd) {
	  this.bd=bd;
  }
  public XBRLBreakdown getBreakdown() {
	  return bd;
  }
  @Override
  public int hashCode() {
    final int PRIME = 31;
    int result = 1;
    // A null breakdown hashes as 31, which is consistent with equals treating two null breakdowns
    // as equal.
    result = PRIME * result + ((bd ==null) ? 0 : bd.hashCode());
    return result;
  }
  @Override
  public boolean equals(Object obj) {
    if (this ==obj)
      return true;
    if (obj ==null)
      return false;
    if (! (obj instanceof Group))
      return false;
    Group other = (Group) obj;
    // Two groups are equal when both breakdowns are null or the breakdowns are equal by their own
    // equals.
    if (bd ==null) {
      if (other.bd !=null)
        return false;
    } else if (!bd.equals(other.bd))
      return false;
    return true;
  }
}
