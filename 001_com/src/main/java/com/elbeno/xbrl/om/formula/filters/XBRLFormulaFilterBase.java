package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.XBRLFormulaResource;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveUnresolvedDependency;

import java.util.Collection;
import java.util.Vector;

import net.sf.saxon.s9api.QName;

/**
 * Tracks two flags for delayed compilation. A filter is retried until compileFilter() returns
 * true.
 */
public abstract class XBRLFormulaFilterBase extends XBRLFormulaResource implements XBRLFormulaFilter, XBRLDelayedCompilationFilter {

    private static final long serialVersionUID = -255331944806179215L;
	/**
	 * Once true, compileFilter() returns immediately.
	 */
	protected boolean bIsCompiled = false; // true when all final values are known
	protected boolean bDelayedCompilation = true;

	public XBRLFormulaFilterBase(XBRLFormulaProcessor processor, XBRLResource resource) {
		super(processor, resource);
    }
	
	public XBRLFormulaFilterBase(DTSContainer container) {
		super(container);
    }
	
	public boolean isCompiled() {
		return bIsCompiled ;
	}

	/**
	 * Returns: True, if the filter is compiled or needs no further compilation.
	 */
	public boolean compileFilter() throws XFValidationException {
		// Already done in a previous pass, no need to recompile it.
		if (bIsCompiled)
			return true;

		// Compilation is not delayed for this filter, nothing to do
		if (!bDelayedCompilation) {
			// A filter that is not delayed counts as done even when bIsCompiled is false.
			return true;
		}
		
		// Try compiling it
		try {
			// Every attempt gets a fresh empty name collection, and its contents are discarded.
			bIsCompiled = compileFilter(new Vector<QName>());
			bDelayedCompilation = !bIsCompiled; // No need to continue recompiling if it got compiled successfully.
		} catch (XFxbrlveUnresolvedDependency dependency) {
			// An unresolved dependency keeps the filter pending for a later pass. Any other
			// XFValidationException propagates with both flags unchanged.
			bDelayedCompilation = true;
		}
		
		return !bDelayedCompilation;  // False while the filter still has to be recompiled
    }

	/**
	 * Returns true when all values are final. Throws XFxbrlveUnresolvedDependency to request a
	 * retry.
	 */
	abstract boolean compileFilter(Collection<QName> params) throws XFValidationException;

	public String toString() {
		return super.toString();
	}
}
