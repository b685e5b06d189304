package com.elbeno.xbrl.om.formula.aspects;

import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;

/**
 * <p>SegmentAspectInterface</p>
 *
 */
public interface SegmentAspectInterface {

	/**
	 * updates the given FContext with all the Segment rules associated with this ruleset
	 * @param context context to be appended
	 * @throws XFValidationException 
	 */
	public void getSegment(FContext context) throws XFValidationException;

}
