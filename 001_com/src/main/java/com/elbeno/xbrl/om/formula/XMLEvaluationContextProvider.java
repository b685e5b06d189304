package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.XMLFragment;

/*
 * This interface declares a method to get the XML context to be used during the 
 * evaluation of XDM Xpath expressions.
 *  
 * @see XMLFragment
 */
public interface XMLEvaluationContextProvider {

	/**
	 * Node used as the context item when XPath expressions are evaluated.
	 */
	public XMLFragment getEvaluationContext();
}
