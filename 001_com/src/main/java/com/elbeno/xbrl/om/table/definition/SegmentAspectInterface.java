package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;

import net.sf.saxon.s9api.XdmValue;

/**
 * TABLE 7 Table
 */
public interface SegmentAspectInterface 
	{
	/**
	 * TABLE 7 Segment
	 */
	public XdmValue getSegment(XBRLStructuralTable table) throws XFValidationException;
	}
