package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.util.XMLTools;

import java.util.HashSet;

/**
 * Raised when a relationship takes part in an undirected cycle that its arcrole does not allow.
 * The documents involved in the cycle are appended to the message.
 */
public class XBRLValidationExceptionInvalidUndirectedCyclesFound extends XBRLValidationException {

	/**
	 * Keep this value fixed. Changing it makes serialized instances written under the old value
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 6881898655840261341L;

	/**
	 * The relationship must have a source, a target, a base set with a role, and an arcrole type,
	 * because each one is dereferenced.
	 */
	public XBRLValidationExceptionInvalidUndirectedCyclesFound(XBRLRelationship r, HashSet<XMLFragment> cycleDocs) {
		// The document list is appended after formatting, so a '%' in a document name is never
		// read as a format specifier. HashSet iteration gives no fixed order.
		super(516,			
				String.format(Messages.getString("XBRLValidationExceptionInvalidUndirectedCyclesFound"), 	//$NON-NLS-1$

						r.getXPointerXPath2Scheme(),
						r.getFrom().getFriendlyName(),
						r.getTo().getFriendlyName(),
						r.getDTSBase().getRole().getRoleAndArcroleURI().toString(),
						XMLTools.qnameToString3(r.getDTSBase().getLinkbaseType()),
						r.getArcroleType().getRoleAndArcroleURI()
					)
							+ documentElementsList(cycleDocs.iterator()));
	}

}
