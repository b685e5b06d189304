/*
 * Reports an ESEF check failure in a footnote, identified only by a caller-supplied source string.
 * The plain and linked templates are identical and carry no anchor, so the linked message differs
 * from the plain one only by the base class's HTML wrapper.
 */
package com.elbeno.xbrl.adins.esef.errors;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.quality.QualityCheck;

public abstract class ESEFFootnoteError extends ESEFValidationInconsistency {

    protected static String message = "In footnote '%1$s', %2$s";
    private static String lmessages= "In footnote '%1$s', %2$s";


    private String error;
    /**
     * Stored so the linked message can be rebuilt from the parts rather than from the formatted
     * text.
     */
    private String errorSourceAsString;

    public ESEFFootnoteError(ESEFErrorMessage message, String errorSource, String error, QualityCheck<ESEFProcessor> rule) {
        super(message, prepareMessage(errorSource, error), rule);
        this.errorSourceAsString = errorSource;
        this.error = error;
    }

    private static String prepareMessage(String errorSource, String errorText) {
        return String.format(message, errorSource, errorText);
    }

    /**
     * Source and error text are inserted as given; the base default's textToHTML conversion is not
     * applied here.
     */
    protected String getLinkableMessageForRule(KeysForFactsProvider factsKeys, LabelsProvider labels) {
        return String.format(lmessages, errorSourceAsString, error);
    }
}
