/*
 * Reports code 515 when a relationship closes a directed cycle that is not allowed. The message
 * describes the relationship, its from and to ends, the extended link role, the linkbase type and
 * the arcrole. The cycle's nodes follow as a list.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;

public class XBRLValidationExceptionInvalidDirectedCyclesFound extends XBRLValidationException {
	private static final long serialVersionUID = 3600226888019311715L;

	/**
	 * The six format arguments are, in order: the relationship's toString, its from name, its to
	 * name, the role URI of its DTS base, the linkbase type QName rendered by qnameToString3, and
	 * the arcrole URI.
	 */
	public XBRLValidationExceptionInvalidDirectedCyclesFound(XBRLRelationship relationship, Collection<XMLFragment> nodes) {
		super(515, String.format( //
				Messages.getString("XBRLValidationExceptionInvalidDirectedCyclesFound"), //$NON-NLS-1$
				relationship.toString(), //
				relationship.getFrom().getFriendlyName(), //
				relationship.getTo().getFriendlyName(), //
				relationship.getDTSBase().getRole().getRoleAndArcroleURI().toString(), // XLink role
				XMLTools.qnameToString3(relationship.getDTSBase().getLinkbaseType()), //
				relationship.getArcroleType().getRoleAndArcroleURI() // Arcrole
		)//
				+ documentElementsList(nodes.iterator()));
	}
}
