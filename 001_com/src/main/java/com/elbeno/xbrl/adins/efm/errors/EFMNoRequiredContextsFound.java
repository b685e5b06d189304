/*
 * Reports that the instance has no context spanning the whole reporting period, using code 60519
 * and a fixed message.
 */
package com.elbeno.xbrl.adins.efm.errors;

public class EFMNoRequiredContextsFound extends EFMValidationException {

	private static final long serialVersionUID = 5775669247405253104L;

	/**
	 * Takes no arguments, so the message cannot name the period.
	 */
	public EFMNoRequiredContextsFound() {
		super(60519,"No required context found. EFM rule 6.5.19 states thet an instance"
				+" covering a reporting period must contain a Required Context that is an"
				+" xbrli:context having xbrli:startDate equal to 00:00:00 on the first day of"
				+" the reporting period and xbrli:endDate equal to 24:00:00 on its last day.");
	}

}
