/*
 * Reports an ESEF check failure found in the source XHTML document as a whole, not in one fact or
 * context. Unlike its sibling errors, it is concrete. Its constructor takes an Inline XBRL check,
 * which the base constructor accepts as a QualityCheck.
 */
package com.elbeno.xbrl.adins.esef.errors;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.quality.QualityCheckIx;

public class ESEFIXBRLError extends ESEFValidationInconsistency{
    protected static String message = "In source xhtml document, %1$s";
    private static String lmessages= "In source xhtml document, %1$s";

    private String error;

    public ESEFIXBRLError(ESEFErrorMessage message, String error, QualityCheckIx<ESEFProcessor> rule) {
        super(message, prepareMessage(error), rule);
        this.error = error;
    }

    private static String prepareMessage(String errorText) {
        return String.format(message, errorText);
    }

    /**
     * The error text is inserted unchanged, bypassing the base default's textToHTML conversion.
     */
    protected String getLinkableMessageForRule(KeysForFactsProvider factsKeys, LabelsProvider labels) {
        return String.format(lmessages, error);
    }

}
