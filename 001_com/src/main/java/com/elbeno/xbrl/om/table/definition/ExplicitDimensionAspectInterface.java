package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;

import javax.xml.namespace.QName;

/**
 * Explicit dimension aspect that resolves a single member from the table. getMember may return
 * null when the member cannot be known for sure.
 */
public interface ExplicitDimensionAspectInterface extends DimensionAspectInterface<QName> {

	/**
	 * Returns the QName of the dimension members or <code>null</code> if the member is not known with confidence which can occur if selection
     * expression is used within an aspectRule
	 * @param table The XBRL strucural table
	 * @return The QName of the dimension member
	 * @throws XTValidationException 
	 */
	public QName getMember(XBRLStructuralTable table) throws XTValidationException;

}
