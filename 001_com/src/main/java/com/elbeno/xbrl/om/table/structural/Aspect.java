/*
 * Contract for one aspect of a structural table: a clash identity used as map key, an aspect type
 * code, and member resolution against cell header context.
 */
package com.elbeno.xbrl.om.table.structural;

import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.layout.CellHeader;

public interface Aspect<T> {
  Object getAspectClashIdentity();
  int getAspectType();
  T getMember(XBRLStructuralTable table, CellHeader cellCtx[]) throws XTValidationException;
  void clear();
  void resetNode();
}
