/*
 * Evaluates the non-dimensional segment rules of a table as one aspect with clash identity 128.
 * getSegment runs every stored rule through the superclass's execRules, which joins their nodes in
 * order and rejects any node from the dimension namespace. getMember wraps that result in
 * OCCAspectData tagged 3.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.table.errors.XTRuntimeException;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.om.table.structural.OCCAspectData;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;

import net.sf.saxon.s9api.XdmValue;

public class NonXDTSegmentRuleSet extends OpenContextComponentRuleSet implements SegmentAspectInterface {

	private static final long serialVersionUID = -9100633461254730244L;

	/**
	 * The empty body still needs the throws clause, because the implicit super() call declares
	 * XTValidationException.
	 */
	public NonXDTSegmentRuleSet() throws XTValidationException {
		
	}
	
	@Override
	public XdmValue getSegment(XBRLStructuralTable structuralTable) throws XFValidationException {
		return super.execRules(structuralTable);
	}

	@Override
	public Object getAspectClashIdentity() {
		return 128;
	}

	@Override
	public int getAspectType() {
		return 128;
	}

	@Override
	public OCCAspectData getMember(XBRLStructuralTable structuralTable, CellHeader[] moduleCombiHeaders) {
		// A validation failure is rethrown unchecked, so callers cannot mistake it for "no member".
		try {
			// The headers are ignored, and the rules run again on every call, since nothing is
			// cached here.
			return new OCCAspectData(3, getSegment(structuralTable));
		} catch (XFValidationException e) {
			throw new XTRuntimeException("XBRL validation exception", e);
		}
	}

}
