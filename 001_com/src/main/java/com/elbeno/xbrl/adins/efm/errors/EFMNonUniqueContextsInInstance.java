/*
 * Reports duplicate contexts in an instance, listing each duplicate pair, under code 60507.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.dts.TwoContexts;

import java.util.Collection;

public class EFMNonUniqueContextsInInstance extends EFMValidationException {
	private static final long serialVersionUID = 4385054086131583791L;
	
	/**
	 * reportContextPairIds is inherited, because this class declares no such method. It turns the
	 * pairs into the listed text.
	 */
	public EFMNonUniqueContextsInInstance(Collection<TwoContexts> duplicatePairs) {
		super(60507,"The instance document contains duplicate contexts. The following "
				+"context pairs are duplicates: "
				+reportContextPairIds(duplicatePairs)+". EFM rule 6.5.7 states that An "
				+"instance must not contain duplicate xbrli:context elements.");
	}

}
