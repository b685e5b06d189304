/*
 * Map key pairing a facts list with an aspect bit mask, used by FactsListClassifierFactory to look
 * up cached classifiers.
 */
package com.elbeno.xbrl.om.table.layout;

import com.elbeno.xbrl.om.instance.XBRLFactsList;

class XBRLFactsListAndAspectsKey {
  private XBRLFactsList factsList;
  /**
   * Package-visible and mutable, because the factory resets it to 0 on an existing key between
   * lookups.
   */
  int aspects;
  XBRLFactsListAndAspectsKey(XBRLFactsList factsList, int aspects) {
    this.factsList = factsList;
    this.aspects = aspects;
  }
  @Override
  public int hashCode() {
    final int PRIME = 31;
    int result = 1;
    result = PRIME * result + ((factsList ==null) ? 0 : factsList.hashCode());
    return result;
  }
  @Override
  public boolean equals(Object obj) {
    if (this ==obj)
      return true;
    if (obj ==null)
      return false;
    if (! (obj instanceof XBRLFactsListAndAspectsKey))
      return false;
    XBRLFactsListAndAspectsKey other = (XBRLFactsListAndAspectsKey) obj;
    if (factsList ==null) {
      if (other.factsList !=null)
        return false;
    } else if (!factsList.equals(other.factsList))
      return false;
    // True when this mask contains all bits of the other mask. For example, this 0x11 and other
    // 0x1 gives true, this 0x1 and other 0x11 gives false, and other 0 always gives true. Because
    // of this, equality is not symmetric.
    return (aspects & other.aspects) ==other.aspects;
  }
}
