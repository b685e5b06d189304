/*
 * Models a custom function declaration resource: its QName name, its input parameter elements and
 * its output type string. The resource-based constructor reads the name, rejects two reserved
 * function namespaces, and gathers the input nodes as parameters. It then parses each parameter
 * type and the output type as XPath sequence types, so a bad signature fails during construction.
 * Next it checks the implementation relationships, and last it registers the function with the
 * formula processor. The other constructor runs only the relationship check.
 */
package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlcfieTooManyCFIRelationships;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveInvalidDatatypeInCustomFunctionSignature;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveNoProhibitedNamespaceForCustomFunction;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

public class XBRLCustomFunction extends XBRLFormulaResource{

	private static final long serialVersionUID = 777125509175L;

	public static final QName resourceName=new QName("http://xbrl.org/2008/variable","function","variable"); //$NON-NLS-1$ //$NON-NLS-2$

	private QName functionName;
	/**
	 * Set to the number of input nodes and used to size parameters, and only in the resource
	 * constructor; getParameter and getParameterType need that constructor to have run.
	 */
	private int arity; 
	/**
	 * Filled lazily by getOutput on first use.
	 */
	private String output; 
	private XMLFragment[] parameters = null;

	public XBRLCustomFunction(XBRLFormulaProcessor fp, XBRLExtendedLink link, XMLFragment xbrl) throws XFValidationException{
		super(fp, link,xbrl);
		replace(xbrl);
		validate();
	}

	/**
	 * Allows at most one outgoing relationship with the implementation arcrole, and that one may
	 * have at most one to-relationship; a second relationship, or a second target, throws with
	 * limit 1.
	 */
	private void validate() throws XFxbrlcfieTooManyCFIRelationships {
		final XBRLArcroleType arcroleType=getProcessor().getFunctionImplementarionArcroleType();
		// Without that arcrole type in the processor the check is skipped entirely.
		if (arcroleType!=null){
			boolean functionImplfoundOccured=false;
			for (XBRLRelationship rel: GeneralIterable.asIterator(this.getFromRelationships(arcroleType))){
				if (functionImplfoundOccured) throw new XFxbrlcfieTooManyCFIRelationships(this, 1);
				functionImplfoundOccured=true;
				if (rel.getNumberOfToRelationships()>1) throw new XFxbrlcfieTooManyCFIRelationships(this, 1);
			}
		}
	}

	public XBRLCustomFunction(XBRLFormulaProcessor fp, XBRLResource xbrlResource) throws XFValidationException {
		super(fp, xbrlResource);
		functionName=this.getAttributeQNameValue(new QName("name")); //$NON-NLS-1$
		if (functionName.getNamespaceURI().equals("http://www.xbrl.org/2008/function/instance")) throw new XFxbrlveNoProhibitedNamespaceForCustomFunction(this); 
		if (functionName.getNamespaceURI().equals("http://www.xbrl.org/2008/function/math")) throw new XFxbrlveNoProhibitedNamespaceForCustomFunction(this); 
		XdmValue inputs=getXPath().evaluateList("_rs__variable:input"); //$NON-NLS-1$
		arity=inputs.size();
		parameters= new XMLFragment[arity];
		for (int i=0;i<arity;i++){
			// Each input item is expected to be a node whose underlying NodeInfo is an
			// XMLFragment; anything else fails the cast.
			NodeInfo node=((XdmNode)inputs.itemAt(i)).getUnderlyingNode();
			parameters[i]=(XMLFragment) node;
			// The parsed type is discarded; the call is made only so that an invalid parameter
			// type throws during construction.
			getParameterType(i);
		}
		getOutputType();
		validate();
		// Registration comes last, so a function that fails any check above is never declared to
		// the processor.
		fp.addCustomFunctionDeclaration(this);
	}

	public StructuredQName getFunctionName() {
		return XMLTools.structuredQName(functionName);
	}

	public int getArity() {
		return arity;
	}

	public String getOutput() {
		// If the attribute is absent, output stays null and the attribute is read again on every
		// call.
		if (output==null)
			output=getAttributeValue(new QName("output")); //$NON-NLS-1$
		return output;
	}

	public SequenceType getOutputType() throws XFValidationException{
		XPathParser parser=new XPathParser();
		String _output=getOutput();
		try {
			// Parsed against the function resource's own static context, so prefixes in the output
			// type resolve with its namespaces; a new parser is created and the type reparsed on
			// each call.
			return parser.parseSequenceType(_output, getXPath().getStaticContext());
		} catch (XPathException e) {
			throw new XFxbrlveInvalidDatatypeInCustomFunctionSignature(_output, e);
		}
	}

	public SequenceType getParameterType(int num) throws XFValidationException{
		XPathParser parser=new XPathParser();
		String _par=getParameter(num);
		try {
			// Parameter types resolve prefixes against the input element's own static context, not
			// the function's.
			return parser.parseSequenceType(_par, parameters[num].getXPath().getStaticContext());
		} catch (XPathException e) {
			throw new XFxbrlveInvalidDatatypeInCustomFunctionSignature(_par, e);
		}
	}

	public String getParameter(int num) {
		return parameters[num].getAttributeValue(new QName("type")); //$NON-NLS-1$
	}

	@Override
	public void clear() throws Throwable {
		super.clear();
		parameters=null;
	}
}
