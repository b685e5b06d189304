/*
 * Builds the EFM 60718 error for an item definition whose nillable attribute is not true. The
 * message quotes the item through its toString.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLItem;

public class EFMInvalidNillable extends EFMValidationException {

	private static final long serialVersionUID = -1529751817542967706L;

	public EFMInvalidNillable(XBRLItem item) {
		super(
				60718,
				"The item definition " + item.toString()
						+ "is not valid. EFM Rule 6.7.18 states that the nillable attribute value of "
						+ "an xsd:element must equal “true”.");
	}
}
