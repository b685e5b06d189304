/*
 * Builds the error for a context whose entity identifier scheme is not the single fixed SEC CIK
 * value that EFM rule 6.5.1 allows. The context is named by its id.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.instance.XBRLContext;

public class EFMEntitySchemeError extends EFMValidationException
{
	private static final long	serialVersionUID	= 5536443505153499154L;

	public EFMEntitySchemeError(XBRLContext context)
	{
		super(60501, "Context with id " + context.getId()
				+ " contains an invalid " + "value on the scheme "
				+ "attribute of the entity element. The EFM allows only "
				+ "the fixed value http://www.sec.gov/CIK as per "
				+ "EDGAR Filer Manual rule 6.5.1");
	}
}
