/*
 * Open segment rule set: getSegment applies the rules collected by addRule to a formula context,
 * so addRule must be called first for anything to change.
 */
package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

/**
 * <p>OpenSegmentAspectRuleSet</p>
 * Implements Core Formula OpenSegmentRuleSet
 */
public class OpenSegmentAspectRuleSet extends OpenContextComponentRuleSet implements SegmentAspectInterface {

	/**
	 * prevents compiler warnings
	 */
	private static final long serialVersionUID = -1865371971256160860L;

	/**
	 * Creator
	 * @throws XFValidationException 
	 */
	public OpenSegmentAspectRuleSet() throws XFValidationException {
		super();
	}

	/**
	 * With no rules added this does nothing; otherwise each rule is called in insertion order with
	 * replace set to true.
	 */
	@Override
	public void getSegment(FContext context) throws XFValidationException  {
		super.prepareSegment(context) ;
	}
	


}
