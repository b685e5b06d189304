/*
 * Reports a context that contains a scenario element, identified by its id, under code 60504.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.instance.XBRLContext;

public class EFMScenarioMustNotBeUsed extends EFMValidationException {
	private static final long serialVersionUID = -1146075832106005451L;

	/**
	 * Only the context id is reported, not the content of the scenario.
	 */
	public EFMScenarioMustNotBeUsed(XBRLContext context) {
		super(60504,"The context "+context.getId() + 
				" contains elements in the scenario container. EFM rule 6.5.4"
				+" says that The xbrli:scenario element must not appear in any"
				+" xbrli:context.");
		
	}
}
