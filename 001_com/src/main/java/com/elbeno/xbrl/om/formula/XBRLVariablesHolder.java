package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.util.XFIImplicitFilterOptimizer;

import java.util.Collection;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmValue;

/**
 * Interface for objects that work with variables.
 *   
 *
 */
public interface XBRLVariablesHolder extends HasFormulaProcessor{

	/**
	 * Looks up the variable bound to this name; callers in this package treat null as "no such
	 * variable".
	 */
	XBRLVariableFormulaEvaluable getVariableResource(QName name);
	
	/**
	 * Obtain the value of the variable from the source Id (the concept Qname)
	 * @param id Qname 
	 * @return
	 * @throws XFValidationException in case the expression used to evaluate the variable can be evaluated to null. 
	 */
	public XdmValue getVariableValue(QName id) throws XFValidationException;

	/**
	 * Names of the bindable variables, as Saxon QNames rather than javax QNames.
	 */
	public Collection<net.sf.saxon.s9api.QName> getBindableVariableNames();

	/**
	 * The two aspect models a holder can report through getAspectModel.
	 */
	public enum ModelType {
		MODEL_DIMENSIONAL,
		MODEL_NON_DIMENSIONAL
	}; 
	
	public ModelType getAspectModel();

	/**
	 * Obtain a list of the filters that are declared in the XBRLResource (typically a it will be a formula or a table).
	 * @return
	 */
	public Collection<XBRLFilterUse> getFilters();
	
	/**
	 * In order to get the implicit filtering, we ask each individual variable. If ALL the variables return implicit filtering, then we
	 * return true;
	 * @return
	 */
	public boolean isImplicitFilter();
	
	public XFIImplicitFilterOptimizer getXFIImplicitFilterOptimizer();

	public XBRLResource getResource();
	
}
