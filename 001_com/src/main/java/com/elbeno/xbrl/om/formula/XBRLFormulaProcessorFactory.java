/*
 * Factory registered under the name "XBRLFormula" that creates formula processors for the DTS held
 * by its base class. Description and static registration are delegated to static methods of
 * XBRLFormulaProcessor, and create may fail with a license or validation exception.
 */
package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.XBRLProcessorFactoryBase;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

public class XBRLFormulaProcessorFactory extends XBRLProcessorFactoryBase {

	@Override
	public XBRLFormulaProcessor create() throws LicenseVerificationException,XBRLValidationException {
		return XBRLFormulaProcessor.create(theDTS);
	}

	@Override
	public String getProcessorDescription() {
		return XBRLFormulaProcessor.getDescriptionStatic();
	}

	@Override
	public String getProcessorName() {
		return "XBRLFormula"; //$NON-NLS-1$
	}

	@Override
	public void registerProcessorStatic() {
		XBRLFormulaProcessor.registerProcessorStatic();
	}
}
