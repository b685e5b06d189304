/*
 * Reports that the context identifiers in an instance differ, listing the values passed in, under
 * code 60503. colToString joins those values for the message.
 */
package com.elbeno.xbrl.adins.efm.errors;

import java.util.Collection;

public class EFMNonIdenticalIdentifiersError extends EFMValidationException {

	private static final long serialVersionUID = 2681341320583327028L;

	public EFMNonIdenticalIdentifiersError(Collection<String> nonIdenticalValues) {
		super(60503, "There are more than one distinct values in the context identifiers. "
				+"Reported values are: " + colToString(nonIdenticalValues) + ". "
						+ "EFM rule 6.5.3 says that All xbrli:identifier elements in "
						+ "an instance must have identical content.");
	}

	/**
	 * Joins the values with a comma and a space, with none before the first: a and b give "a, b",
	 * and an empty collection gives an empty string. The order is the collection's own iteration
	 * order.
	 */
	private static String colToString(Collection<String> cSet) {
		boolean b =true;
		StringBuilder sb = new StringBuilder();
		for (String id : cSet) {
			if (!b) {
				sb.append(", ");
			}
			sb.append(id);
			b = false;
		}
		return sb.toString();
	}
}
