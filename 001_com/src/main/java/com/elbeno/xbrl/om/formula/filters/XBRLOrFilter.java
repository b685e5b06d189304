/*
 * Combines the filters reached through the processor's boolean-filter arcrole into one XPath
 * disjunction. compileFilter gathers the targets, compiles any that defer compilation, and records
 * each arc's complement and cover flags. It gives up with bDelayedCompilation set when a target is
 * not yet compiled or is not an XBRLFormulaFilter. getXPathTerm retries that deferred compile on
 * demand. collectVariables and getRelatedAspect work over the subfilters gathered by the latest
 * compile attempt.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.xml.namespace.QName;

public class XBRLOrFilter extends XBRLFormulaFilterBase implements XBRLLogicalOpFilter {
	
	private static final long serialVersionUID = -598678981074604954L;

	public static final QName resourceName = new QName( "http://xbrl.org/2008/filter/boolean", "orFilter", "bf" );
	
	/**
	 * Holds one arc target together with its complement flag, which negates the target's term, and
	 * its cover flag, which adds the target's aspects.
	 */
	private static class SubFilter  {
		XBRLFormulaFilter filter;
		boolean bComplement;
		boolean bCover;
	} 
	
	/**
	 * Stays null until a compile reaches the end of the method, and keeps its previous value when
	 * a compile gives up early.
	 */
	private String xpathTerm = null;
	/**
	 * Is cleared at the start of each compile, so it holds only the subfilters collected by the
	 * latest attempt.
	 */
	private Vector<SubFilter> vRelatedFilters = new Vector<SubFilter>();
	
	public XBRLOrFilter(final XBRLFormulaProcessor processor, final XBRLResource res) throws XFValidationException {
		super(processor, res);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean compileFilter( final Collection<net.sf.saxon.s9api.QName>  variables ) throws XFValidationException {
		XBRLArcroleType arcroleType = getProcessor().getBooleanFilterArcroleType();
		// With no boolean-filter arcrole type, the filter counts as compiled and xpathTerm is left
		// as it was, which is null on the first call.
		if(arcroleType == null) {
			bDelayedCompilation = false;
			return true;
		}
		XBRLRelationship rel;
		XBRLResource res;
		vRelatedFilters.clear();
		Iterator<XBRLRelationship> i = getFromRelationships(arcroleType);
		while(i.hasNext()) {
			rel = i.next();
			res = (XBRLResource)rel.getTo();
			// A target that is itself still uncompiled stops this compile. getXPathTerm will retry
			// later.
			if( res instanceof XBRLDelayedCompilationFilter ) {
				((XBRLDelayedCompilationFilter)res).compileFilter();
				if(!((XBRLDelayedCompilationFilter)res).isCompiled()) {
					bDelayedCompilation = true;
					return false;
				}
			}
			if(res instanceof XBRLFormulaFilter == false) { //then most probably we have variable or something from which we can not provide xpath term
				bDelayedCompilation = true;
				return false;
			}
			SubFilter sf = new SubFilter();
			sf.filter = (XBRLFormulaFilter)res;
			// Both flags default to false when the arc lacks the attribute.
			sf.bComplement = rel.getAttributeBooleanValue(new QName("complement"), false);
			sf.bCover = rel.getAttributeBooleanValue(new QName("cover"), false);
			vRelatedFilters.add(sf);
		}
		

		StringBuilder xpath = new StringBuilder();
		xpath.append("(");
		for(SubFilter sf:vRelatedFilters) {
			// The buffer starts as "(", so a length of 1 means no subfilter has been written yet.
			// For A and a complemented B, the result is "((A) or ( not(B)))". An empty list gives
			// "()".
			if(xpath.length()>1) {
				xpath.append(" or (");
			} else {
				xpath.append("(");
			}
			if( sf.bComplement ) {
				xpath.append(" not(");
			}
			xpath.append(sf.filter.getXPathTerm( variables ));
			if( sf.bComplement ) {
				xpath.append(")");
			}
			xpath.append(")");
		} //for
		xpath.append(")");
		xpathTerm = xpath.toString();
		
		bDelayedCompilation = false;

		return true;
	}
	
	@Override
	public void collectVariables( final Collection<QName> bindVars, final Collection<net.sf.saxon.s9api.QName> filtersDependantVars ) {
		for(SubFilter sf:vRelatedFilters) {
			sf.filter.collectVariables( bindVars, filtersDependantVars );
		}
	}
	
	@Override
	public Set<Aspect> getRelatedAspect() {
		HashSet<Aspect> set = new HashSet<Aspect>();
		for(SubFilter sf:vRelatedFilters) {
			// Only subfilters whose arc has cover set contribute aspects. When none do, the set is
			// empty.
			if( sf.bCover ) {
				set.addAll(sf.filter.getRelatedAspect());
			}
		}
		return set;
	}

	@Override
	public String getXPathTerm( final Collection<net.sf.saxon.s9api.QName> vars ) throws XFValidationException {
		// Retries a deferred compile with the caller's variables. If it defers again, the old
		// xpathTerm, possibly null, is returned.
		if( bDelayedCompilation ) {
			bIsCompiled = compileFilter( vars );
			bDelayedCompilation = !bIsCompiled;
		}
		return xpathTerm;
	}

	@Override
	public int getFilterWeight() {
		return getProcessor().getFilterOrderInstance().getFilterWeight(getClass());
	}
	
	@Override
	public boolean isDTSDependantOnly() {
		return false;
	}
	
	@Override
	public Collection<? extends Object> getAspectDistinctValuesFromDTS() {
		return null;
	}
	

}
