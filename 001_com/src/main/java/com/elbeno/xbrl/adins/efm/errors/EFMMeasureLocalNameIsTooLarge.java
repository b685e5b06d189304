/*
 * Reports a unit measure whose local name is longer than 200 bytes in UTF-8, under code 60536. The
 * byte count is not done here: the constructor receives only the name.
 */
package com.elbeno.xbrl.adins.efm.errors;

public class EFMMeasureLocalNameIsTooLarge extends EFMValidationException {
	private static final long serialVersionUID = -699812333780260393L;

	public EFMMeasureLocalNameIsTooLarge(String localName) {
		super(60536, 
				"The local name part of a unit is "+localName+" in UTF-8, "
				+"the length in bytes of that string is larger than the maximum permitted "
				+"(200 bytes). EFM rule 6.5.36 states that the local name part of the "
				+"content of xbrli:measure in UTF-8 must not exceed 200 bytes in length.");
	}

}
