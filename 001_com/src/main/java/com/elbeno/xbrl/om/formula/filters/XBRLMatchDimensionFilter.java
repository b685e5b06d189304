/*
 * Builds a dimension-match XPath term before the base constructor runs. It reads the "dimension"
 * attribute, creates an XDT processor over the resource's container and looks up the dimension. It
 * then picks a template by dimension type. Explicit dimensions compare member values with eq.
 * Typed dimensions compare their single child element, either by node correspondence or by the
 * test of an equality definition when readCustomXPath finds one. The base class then fills in
 * #variable, #op and #any.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.XBRLVariableEqualityDefinition;
import com.elbeno.xbrl.om.formula.aspects.tests.XFTypedDimensionAspectTest;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveInvalidDimension;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.util.Collection;
import java.util.Set;

import javax.xml.namespace.QName;

public class XBRLMatchDimensionFilter extends XBRLMatchAbstractFilter {
	private static final long serialVersionUID = 8172048086676359522L;
	public static final QName resourceName = new QName("http://xbrl.org/2008/filter/match","matchDimension","mf");

	public XBRLMatchDimensionFilter(XBRLFormulaProcessor processor, XBRLResource resource) throws XFValidationException {
		super(processor,
				resource,prepareXPathExpression(resource,processor));
	}

	/**
	 * Static because its result is an argument to super(...), which must run before any instance
	 * state exists.
	 */
	private static String prepareXPathExpression(XBRLResource resource, XBRLFormulaProcessor processor) throws XFValidationException {
		final QName dimension = resource.getAttributeQNameValue(new QName("dimension"));
		Object model=null;
		XDTProcessor p;
		// Licence and validation failures become unchecked RuntimeExceptions. Only an unknown
		// dimension is reported as XFxbrlveInvalidDimension.
		try {
			p = XDTProcessor.create(resource.getContainer());
		} catch (LicenseVerificationException e) {
			throw new RuntimeException("Cannot create dimensions processor",e);
		} catch (XBRLValidationException e) {
			throw new RuntimeException("Dimensional taxonomy is not valid",e);
		}
		XDTDimension dim=p.getDimension(dimension);
		
		if(dim==null)throw new XFxbrlveInvalidDimension(dimension);

		// The dimension item's namespace URI and local name are inlined into every generated call
		// as QName("uri","local"), and they also form the fourth argument of is-matched.
		QName da=dim.getItem().getQName();
		// head opens three parentheses: the quantifier, the satisfies body and the "and (" group.
		// tail's ")))" closes them, so each branch's body must be balanced on its own.
		final String head="rsfcntl:is-matched(($#variable),32,#any,QName(\"" +da.getNamespaceURI()+"\",\"" +da.getLocalPart()+"\")) "+
				"and (#op $i in ($#variable) satisfies (" + "rsfcntl" + ":is-fact($i) and (";
		String tail=")))";
		String result="";
		
		// Any dimension type other than 1 or 2 leaves result as "", and the filter then carries an
		// empty XPath term.
		switch(dim.getDimensionType()){
		// Both values empty gives true. Otherwise eq decides; if only one side is empty, eq yields
		// an empty sequence, which counts as false.
		case 1: // explicit dimension
			result=head+
				"if (empty((" +
					"_rs__xfi:fact-explicit-dimension-value(.,QName(\"" + da.getNamespaceURI() + "\",\"" + da.getLocalPart() + "\"))"+
					",_rs__xfi:fact-explicit-dimension-value($i,QName(\"" + da.getNamespaceURI() + "\",\"" + da.getLocalPart() + "\")))"+
				")) then true()"+
				" else "+
					"_rs__xfi:fact-explicit-dimension-value(.,QName(\"" + da.getNamespaceURI() + "\",\"" + da.getLocalPart() + "\"))"+
					" eq _rs__xfi:fact-explicit-dimension-value($i,QName(\"" + da.getNamespaceURI() + "\",\"" + da.getLocalPart() + "\"))"+
			tail;
			break;
		// Both empty gives true and one empty gives false. Otherwise each typed value must have
		// exactly one child element, and the two children must correspond under nodes-correspond.
		case 2: // typed dimension
			// An error while reading the equality definition is passed on to the caller.
			String customDT = readCustomXPath(dim,processor);
			if(customDT==null){
				result=head +
						"if (empty((" +
							"_rs__xfi:fact-typed-dimension-value(.,QName(\"" + da.getNamespaceURI() + "\",\"" + da.getLocalPart() + "\"))"+
							",_rs__xfi:fact-typed-dimension-value($i,QName(\"" + da.getNamespaceURI() + "\",\"" + da.getLocalPart() + "\")))"+
						")) then true()"+
						" else if (empty((_rs__xfi:fact-typed-dimension-value(.,QName(\"" + da.getNamespaceURI() + "\",\"" + da.getLocalPart() + "\"))))) then false()"+
						" else if (empty((_rs__xfi:fact-typed-dimension-value($i,QName(\"" + da.getNamespaceURI() + "\",\"" + da.getLocalPart() + "\"))))) then false()"+
						" else " +
							"(_rs__fn:count(_rs__xfi:fact-typed-dimension-value(.,QName(\"" + da.getNamespaceURI() + "\",\"" + da.getLocalPart() + "\"))/*) eq 1) and "+
							"(_rs__fn:count(_rs__xfi:fact-typed-dimension-value($i,QName(\"" + da.getNamespaceURI() + "\",\"" + da.getLocalPart() + "\"))/*) eq 1) and "+
							"(_rs__xfi:nodes-correspond(_rs__xfi:fact-typed-dimension-value(.,QName(\"" + da.getNamespaceURI() + "\",\"" + da.getLocalPart() + "\"))/*[1],_rs__xfi:fact-typed-dimension-value($i,QName(\"" + da.getNamespaceURI() + "\",\"" + da.getLocalPart() + "\"))/*[1]))"+
						tail;
			}else{ //custom typed dimension
				// Same empty and single-child guards as the default branch. The last comparison is
				// the equality definition's test text, pasted in verbatim inside parentheses.
				result=head +
						"if (empty((" +
							"_rs__xfi:fact-typed-dimension-value(.,QName(\"" + da.getNamespaceURI() + "\",\"" + da.getLocalPart() + "\"))"+
							",_rs__xfi:fact-typed-dimension-value($i,QName(\"" + da.getNamespaceURI() + "\",\"" + da.getLocalPart() + "\")))"+
						")) then true()"+
						" else if (empty((_rs__xfi:fact-typed-dimension-value(.,QName(\"" + da.getNamespaceURI() + "\",\"" + da.getLocalPart() + "\"))))) then false()"+
						" else if (empty((_rs__xfi:fact-typed-dimension-value($i,QName(\"" + da.getNamespaceURI() + "\",\"" + da.getLocalPart() + "\"))))) then false()"+
						" else " +
							"(_rs__fn:count(_rs__xfi:fact-typed-dimension-value(.,QName(\"" + da.getNamespaceURI() + "\",\"" + da.getLocalPart() + "\"))/*) eq 1) and "+
							"(_rs__fn:count(_rs__xfi:fact-typed-dimension-value($i,QName(\"" + da.getNamespaceURI() + "\",\"" + da.getLocalPart() + "\"))/*) eq 1) and "+
							"(" + customDT +")" +
						tail;
			}
			break;
		}
		return result;
	}


	/**
	 * A null result sends prepareXPathExpression to the default nodes-correspond branch.
	 */
	private static String readCustomXPath(XDTDimension dim,XBRLFormulaProcessor processor) throws XFValidationException {
		XBRLVariableEqualityDefinition ved=XFTypedDimensionAspectTest.getXBRLVariableEqualliDefinition(dim,processor);
		if(ved!=null){
			return ved.getTest();
		}
		return null;
	}

	@Override
	public Set<Aspect> getRelatedAspect() {
		return Aspects.make(Aspects.DIMENSION);
	}
	
	/**
	 * Reads the attribute again on each call instead of keeping the value used at construction.
	 */
	public QName getDimension(){
		return getAttributeQNameValue(new QName("dimension"));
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

	@Override
	protected String getFilterToolTipType(){
		return Messages.getString("XBRLMatchDimensionFilter.getFilterToolTipType");
	}
	@Override
	protected String getFilterToolTipExtra(){
		// Appends a line such as "LABEL: NAME" under the type text in the tooltip built by the
		// base class.
		return Messages.getString("XBRLMatchDimensionFilter.dimension") + ": " +XMLTools.qnameToString3(getDimension());
	}
}
