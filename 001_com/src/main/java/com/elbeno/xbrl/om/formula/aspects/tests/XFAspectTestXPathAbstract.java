/*
 * Aspect test defined by an XPath expression. The constructor compiles the expression once against
 * the element's namespaces and declares $aspectTest:a, $aspectTest:b and an optional extra
 * variable. equivalentValues binds the two compared values, with null becoming the empty sequence,
 * binds the extra variable's value, and returns the expression's effective boolean value.
 */
package com.elbeno.xbrl.om.formula.aspects.tests;

import com.elbeno.xbrl.om.XBRLNamespaceContext;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;

import org.apache.log4j.Logger;

public abstract class XFAspectTestXPathAbstract extends XFAspectTestAbstract {
	private static final Logger log = Logger.getLogger(XFAspectTestXPathAbstract.class);		
	
	private static String namespace = "http://xbrl.org/2008/variable/aspectTest";
	private static QName varA = new QName(namespace, "aspectTest:a");
	private static QName varB = new QName(namespace, "aspectTest:b");
	private XPathExecutable exec;
	private QName varValue = null;
	private QName varName = null;

	protected XFAspectTestXPathAbstract(XBRLFormulaProcessor fp, XMLFragment element, String expression) {
		this(fp, element, expression, null, null);
	}
	
	protected XFAspectTestXPathAbstract(XBRLFormulaProcessor fp, XMLFragment element, String expression, QName varName, QName varValue) {
		super(fp);

		this.fp = fp;
		this.varValue = varValue;
		XBRLNamespaceContext xnc = new XBRLNamespaceContext();
		xnc.setFallBackNamespaceContext(element.getXPathNamespaceContext());

		// Create an XPath compiler
		XPathCompiler compiler = fp.getFPXPathCompiler(xnc, element, true);
		
		// Maps the aspectTest prefix to the same URI as varA and varB, so test expressions can
		// write $aspectTest:a and $aspectTest:b.
		xnc.addNamespace("aspectTest", namespace);
		compiler.declareVariable(varA);
		compiler.declareVariable(varB);
		if (varName != null) {
			this.varName = varName;
			compiler.declareVariable(varName);
		}

		// and compile the XPath    
		try {
			exec = compiler.compile(expression);
		} catch (SaxonApiException e) {
			// A bad expression fails at construction with the expression text in the message, not
			// later during a comparison.
			throw new IllegalArgumentException("Aspect test expression could not be compiled: " + expression, e);
		}
	}

	public boolean equivalentValues(XdmValue var1, XdmValue var2) throws XFValidationException {
		CheckVarsResult cvr = new CheckVarsResult();
		cvr.doCheck = true;
		
		if (!cvr.doCheck) return cvr.retValue;
		
	    // A fresh selector per call keeps one comparison's variable bindings from carrying over
	    // into the next.
	    XPathSelector selector = exec.load();
	    try {
	    	XdmValue val1 = var1;
	    	XdmValue val2 = var2;

	    	if (val1 == null) { 
	    		val1 = XdmEmptySequence.getInstance();
	    	}
	    	
	    	if (val2 == null) {
	    		val2 = XdmEmptySequence.getInstance();
	    	}
			
	    	selector.setVariable(varA, val1);
	    	selector.setVariable(varB, val2);
	    	if (varName != null) {
	    		List<XdmItem> l = new ArrayList<XdmItem>();
	    		// The extra variable is bound to a one-item sequence holding varValue as an atomic
	    		// QName.
	    		l.add(new XdmAtomicValue(varValue));
	    		selector.setVariable(varName, new XdmValue(l));
	    	}
	    	
			return selector.effectiveBooleanValue();
		} catch (SaxonApiException e) {
			// The Saxon failure's cause is rewrapped as a validation error for formula callers.
			throw new XFValidationException((XPathException) e.getCause());
		}
	}
	
	@Override
	public abstract Aspect getAspect();

	@Override
	public abstract void clear();
}
