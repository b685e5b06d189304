/*
 * Supplies the members shared by the period filters: the covered aspect is PERIOD, and
 * getXPathTerm returns whatever term the subclass compileFilter stored, ignoring the variables
 * passed in.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;

import java.util.Collection;
import java.util.Set;

import net.sf.saxon.s9api.QName;

public abstract class XBRLPeriodFilterAbstract extends XBRLFormulaFilterBase {
	private static final long serialVersionUID = -6130922994234654456L;

	/**
	 * Set by the subclass's compileFilter. It is null until that method has run.
	 */
	protected String xpathTerm = null;
	
	public XBRLPeriodFilterAbstract(XBRLFormulaProcessor processor, XBRLResource res) {
		super(processor, res);
	}
	
	@Override
	public Set<Aspect> getRelatedAspect() {
		return Aspects.make(Aspects.PERIOD);
	}

	@Override
	public String getXPathTerm( final Collection<QName> vars ) {
		return xpathTerm;
	}
}
