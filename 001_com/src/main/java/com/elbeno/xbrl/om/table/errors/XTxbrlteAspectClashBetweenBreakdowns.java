package com.elbeno.xbrl.om.table.errors;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.table.definition.XBRLTable;
import com.elbeno.xbrl.om.table.structural.AspectAndDistanceToLeaf;
import com.elbeno.xbrl.util.TextTools;

import javax.xml.namespace.QName;

/**
 * The same aspect is defined by more than one breakdown of a table.
 * 
 *
 * XBRLTE Ref ID: aspectClashBetweenBreakdowns
 *
 */
public class XTxbrlteAspectClashBetweenBreakdowns extends XTValidationException {

	private static final long serialVersionUID = -2895105040508097462L;
	
	/**
	 * @param specificationVersion
	 * @param aspect
	 * @param table
	 */
	public XTxbrlteAspectClashBetweenBreakdowns(int specificationVersion,AspectAndDistanceToLeaf aspect,XBRLTable table) {
		// The aspect's text has its first word lowercased before the table identifier follows it.
		// A null aspect throws NullPointerException here.
		super(new QName(getSpecificationVersionErrorsNamespace(specificationVersion),"aspectClashBetweenBreakdowns",XTValidationException.XBRLTEPFX),
				String.format(Messages.getString("XTxbrlteAspectClashBetweenBreakdowns"),TextTools.lowerFirstWord(aspect.getAspect().toString()),XBRLResource.getResourceIdentifier(table)));
	}
}
