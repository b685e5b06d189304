/*
 * Signals that the DTS has no SEC taxonomy schemas, so no EFM checks apply. It extends
 * EFMValidationInconsistency rather than EFMValidationException.
 */
package com.elbeno.xbrl.adins.efm.errors;

public class EFMProcessorShallNotBeEnabled extends EFMValidationInconsistency {
	public EFMProcessorShallNotBeEnabled( ) {
		super(99999,
				"The DTS does not include SEC taxonomy schemas. "
				+"No EFM validation shall be performed at all. Consider disable "
				+"EFM processor to avoid this message");
	}
}
