/*
 * Abstract base for the quality checks in this package, with isDefaultEnabled fixed to true and
 * closed to overriding.
 */
package com.elbeno.xbrl.om.quality.rs.validation;

import com.elbeno.xbrl.om.quality.QualityCheckBaseImpl;

/** 
 * RS Rule
 */
public abstract class RS_rule extends QualityCheckBaseImpl {

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.quality.QualityCheckBaseImpl#isDefaultEnabled()
	 */
	@Override
	public final boolean isDefaultEnabled() {
		return true;
	}
	
	
}
