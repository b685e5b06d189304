/*
 * An aspect whose members are replaced from a set and labelled per cell header.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.table.layout.CellHeader;

import java.util.Set;

public interface MutableAspectValue {

	public void setValues(Set<?> values);

	public String getLabel(CellHeader cellHeader);

}
