/*
 * Builds the xbrlmfe:inconsistentMatchedVariableSequence error, which reports two conflicting
 * values of one aspect for a rule. There is one constructor for each kind of conflict: concept or
 * dimension QNames, entity identifiers, periods and units. Each constructor looks up a localized
 * template by a fixed key and formats it with three arguments in order: the rule's resource
 * identifier and the two conflicting values. QNames are rendered through XMLTools.qnameToString,
 * and the other values through their toString.
 */
package com.elbeno.xbrl.om.formula.functions.errors;

import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

public class XBRLmfeInconsistentMatchedVariableSequence extends XFException {
	private static final long serialVersionUID = 3381998610783355110L;
	
	public XBRLmfeInconsistentMatchedVariableSequence(Aspects.AspectCode aspectType, XBRLResource rule, QName v1, QName v2) {
		// Every aspect code other than CONCEPT selects the DIMENSION template, so a PERIOD code
		// passed here would still get the dimension wording.
		super(new QName(XBRLMFE, "inconsistentMatchedVariableSequence", XBRLMFEPFX), 
			  String.format(aspectType == Aspects.AspectCode.CONCEPT ? 
				  Messages.getString("XBRLmfeInconsistentMatchedVariableSequence.CONCEPT")  
				:		   // DIMENSION 	
				   	Messages.getString("XBRLmfeInconsistentMatchedVariableSequence.DIMENSION"),
				XBRLResource.getResourceIdentifier(rule), XMLTools.qnameToString(v1), XMLTools.qnameToString(v2)
			)
		) ;
	}
	
	/**
	 * e1 and e2 must be non-null, since toString is called on both.
	 */
	public XBRLmfeInconsistentMatchedVariableSequence(XBRLResource rule, XBRLEntity e1, XBRLEntity e2) {
		super(new QName(XBRLMFE, "inconsistentMatchedVariableSequence", XBRLMFEPFX), 
			  String.format(
				   	Messages.getString("XBRLmfeInconsistentMatchedVariableSequence.ENTITYIDENTIFIER"),
				XBRLResource.getResourceIdentifier(rule), e1.toString(), e2.toString()
			)
		) ;	
	}

	public XBRLmfeInconsistentMatchedVariableSequence(XBRLResource rule, XBRLPeriod p1, XBRLPeriod p2) {
		super(new QName(XBRLMFE, "inconsistentMatchedVariableSequence", XBRLMFEPFX), 
			  String.format(
				   	Messages.getString("XBRLmfeInconsistentMatchedVariableSequence.PERIOD"),
				XBRLResource.getResourceIdentifier(rule), p1.toString(), p2.toString()
			)
		) ;		
	}
	public XBRLmfeInconsistentMatchedVariableSequence(XBRLResource rule, XBRLUnit u1, XBRLUnit u2) {
		super(new QName(XBRLMFE, "inconsistentMatchedVariableSequence", XBRLMFEPFX), 
			  String.format(
				   	Messages.getString("XBRLmfeInconsistentMatchedVariableSequence.UNIT"),
				XBRLResource.getResourceIdentifier(rule), u1.toString(), u2.toString()
			)
		) ;		
	}	
}
