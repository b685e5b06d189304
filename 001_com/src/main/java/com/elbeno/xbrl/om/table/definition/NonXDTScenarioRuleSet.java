/*
 * Evaluates the non-dimensional scenario rules of a table as one aspect with clash identity 512.
 * getScenario runs every stored rule through the superclass's execRules, which joins their nodes
 * in order and rejects any node from the dimension namespace. getMember wraps that result in
 * OCCAspectData tagged 4.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.table.errors.XTRuntimeException;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.om.table.structural.OCCAspectData;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;

import net.sf.saxon.s9api.XdmValue;

public class NonXDTScenarioRuleSet extends OpenContextComponentRuleSet implements ScenarioAspectInterface {

	private static final long serialVersionUID = 8773331817545301968L;
	
	/**
	 * The empty body still needs the throws clause, because the implicit super() call declares
	 * XTValidationException.
	 */
	public NonXDTScenarioRuleSet() throws XTValidationException {
		
	}
	
	@Override
	public XdmValue getScenario(XBRLStructuralTable structuralTable) throws XFValidationException {
		return super.execRules(structuralTable);
	}

	@Override
	public Object getAspectClashIdentity() {
		return 512;
	}

	@Override
	public int getAspectType() {
		return 512;
	}

	@Override
	public OCCAspectData getMember(XBRLStructuralTable structuralTable, CellHeader[] moduleCombiHeaders) {
		// A validation failure is passed on to the caller as an unchecked exception.
		try {
			// The headers are ignored, and the rules run again on every call, since nothing is
			// cached here.
			return new OCCAspectData(4, getScenario(structuralTable));
		} catch (XFValidationException e) {
			throw new XTRuntimeException("XBRL validation exception", e);
		}
	}

}
