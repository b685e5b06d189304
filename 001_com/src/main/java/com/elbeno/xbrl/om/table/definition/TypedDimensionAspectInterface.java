package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;

import net.sf.saxon.s9api.XdmNode;

/**
 * TABLE 9 Table
 */
public interface TypedDimensionAspectInterface extends DimensionAspectInterface<XMLFragment>
	{
	/**
	 * TABLE 9 Typed Dimension
	 */
	public XdmNode getMember(XBRLStructuralTable table) throws XTValidationException;
	}
