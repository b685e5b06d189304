package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.table.errors.XTValidationException;

import javax.xml.namespace.QName;

/**
 * Explicit dimension aspect with an enumerated member list, indexed by the index numbers cell
 * headers carry.
 */
public interface ExplicitDimensionsAspectInterface extends DimensionsAspectInterface<QName>, DimensionAspectInterface<QName>, MutableAspectValue {

	/**
	 * Get the qname of all dimension members.
	 * @return the qname of all dimension members when available
	 * @throws XTValidationException
	 */
	public QName[] getMembers() throws XTValidationException;

}
