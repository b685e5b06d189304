/*
 * Reports a presentation arc that has no order attribute, naming the arc, under code 61201.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.XMLFragment;

public class EFMPresentationArcMissingOrder extends EFMValidationException {
	
	public EFMPresentationArcMissingOrder(XMLFragment o) {
		super(61201, "The arc "+o.toString() +" does not contains an order attribute. "
				+"EFM Rule 6.12.1 states that the link:presentationArc element requires an order attribute.");
		
	}

	/**
	 * Fixed serialization id. Changing it stops previously serialized instances from being read
	 * back.
	 */
	private static final long serialVersionUID = -7012846225415860105L;
}
