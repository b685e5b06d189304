package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.instance.XBRLContext;

/**
 * EFM 6.5.9<br/>
 * If the original HTML/ASCII document represents a reporting period of one 
 * quarter or longer, then the same date must not appear as the content of 
 * both an xbrli:startDate and an xbrli:endDate in an instance. 
 */
public class EFMInvalidDate  extends EFMValidationException {

	private static final long serialVersionUID = 1714517134776263484L;

	public EFMInvalidDate(XBRLContext context) {
		// Only the context id is reported, not the dates; the rule forbids equal start and end
		// dates for periods of a quarter or longer.
		super(
				60509,
				"While processing context "+ context.getId()+
				" the processor found an error in the dates. EFM rule 6.5.9 states that "
						+ "If the original HTML/ASCII document represents a reporting period of one quarter "
						+ "or longer, then the same date must not appear as the content of both an "
						+ "xbrli:startDate and an xbrli:endDate in an instance.");

	}

}
