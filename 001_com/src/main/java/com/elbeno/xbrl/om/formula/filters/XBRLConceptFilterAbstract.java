package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;

import java.util.Collection;
import java.util.Set;

import net.sf.saxon.s9api.QName;

/**
 * Shared base for concept filters. Subclasses fill xpathTerm in compileFilter, and the aspect is
 * always CONCEPT. Concept filters use no variables of their own.
 */
public abstract class XBRLConceptFilterAbstract extends XBRLFormulaFilterBase {
	private static final long serialVersionUID = 5062711382127043384L;

	protected String xpathTerm = null;

	public XBRLConceptFilterAbstract(XBRLFormulaProcessor processor, XBRLResource res) {
		super(processor, res);
	}

	@Override
	public Set<Aspect> getRelatedAspect() {
		return Aspects.make(Aspects.CONCEPT);
	}

	@Override
	public String getXPathTerm( final Collection<QName> vars ) {
		return xpathTerm;
	}

	@Override
	public void collectVariables(Collection<javax.xml.namespace.QName> variableNames, Collection<QName> xpathNames) {
	}
}
