/*
 * Reports a segment child that is not an explicitMember, under code 60505. The child is named by
 * its ordinal position and its context's id.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.instance.XBRLContext;

import javax.xml.namespace.QName;

public class EFMSegmentChildrenIsNotExplicitMember extends EFMValidationException {
	private static final long serialVersionUID = -755886179654466163L;

	public EFMSegmentChildrenIsNotExplicitMember(XBRLContext context, int childIndex, QName invalidQName) {
		// childIndex is zero-based, and the message shows it one-based with an English suffix: 0
		// gives "1st", 2 gives "3rd" and 4 gives "5th".
		super(60505,"The "
				+ (childIndex + 1)
				+ (childIndex + 1 == 1 ? "st" : 
					(childIndex + 1 == 2 ? "nd" : (childIndex + 1 == 3 ? "rd" : "th")))
				+" child of the segment container in context with id "
				+ context.getId()
				+ " is not an xbrldi:explicitMember. EFM Rule 6.5.5 states that If an "
				+"xbrli:segment element appears in a context, then its children must "
				+"be one or more xbrldi:explicitMember elements.");
	}
	}
