/*
 * Non-XDT segment rule set: rules added through addRule, of kind occEmpty, occFragments or
 * occXpath, are applied to the context when getSegment runs.
 */
package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

/**
 * <p>NonXDTSegmentRuleSet</p>
 * Implements Core Formula NonXDT Segment RuleSet
 */
public class NonXDTSegmentRuleSet extends OpenContextComponentRuleSet implements SegmentAspectInterface {

	/**
	 * prevents compilation warnings
	 */
	private static final long serialVersionUID = -9100633461254730244L;

	/**
	 * Creator
	 * @throws XFValidationException
	 */
	public NonXDTSegmentRuleSet() throws XFValidationException {
		super();
	}
		
		

	/**
	 * Delegates to prepareSegment, which calls each rule in insertion order with replace set to
	 * true; with no rules the context is not touched.
	 */
	@Override
	public void getSegment(FContext context) throws XFValidationException  {
		super.prepareSegment(context) ;
	}
	

}
