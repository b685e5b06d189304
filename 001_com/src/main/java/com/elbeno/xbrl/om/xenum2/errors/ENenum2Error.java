/*
 * Base for the Extensible Enumerations 2.0 validation errors: subclasses hand a code, a rule QName
 * and a formatted message to the constructor, and the report data adds an entry naming the
 * processor.
 */
package com.elbeno.xbrl.om.xenum2.errors;

import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationException;

import java.util.EnumMap;

import javax.xml.namespace.QName;

/**
 * A {@link XBRLValidationException} for errors in processing of
 * Extensible Enumerations 2.0 constructs.
 *
 */
public abstract class ENenum2Error
    extends XBRLValidationException
{
	/** serialisation version identifier */
    private static final long serialVersionUID = -5844794819088242915L;

    protected ENenum2Error(final int theErrorCode, final QName theRule, final String theMessage)
    {
        super(theErrorCode, theRule, theMessage);
    }

    @Override
	public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData()
    {
        final EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> result = super.getValidationReportData();

        // Starts from the superclass map and adds one PROCESSOR key, so every subclass's report
        // carries the same processor name.
        result.put( XBRLValidationErrorReport.ErrorValueKey.PROCESSOR  , "ExtensibleEnumerations2"                       );
        return result;
    }

}
