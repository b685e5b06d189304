/*
 * Reports an ESEF check failure tied to one fact, named by its friendly name. The constructor
 * formats a plain-text message for the base class and keeps the fact and the raw error text.
 * getLinkableMessageForRule later rebuilds the message with the fact name as a link.
 * getValidationReportData extends the base report entries with the fact's details.
 */
package com.elbeno.xbrl.adins.esef.errors;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationReportTools;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.quality.QualityCheck;

import java.util.EnumMap;

public abstract class ESEFFactError extends ESEFValidationInconsistency {

    protected static String message = "Fact '%1$s', %2$s";
    private static String lmessages= "Fact <a href='%3$s'>%1$s</a>, %2$s";

    private XBRLFact fact;
    private String error;

    public ESEFFactError(ESEFErrorMessage message, String error, XBRLFact fact, QualityCheck<ESEFProcessor> rule) {
        super(message, prepareMessage(fact, error), rule);
        this.fact = fact;
        this.error = error;
    }


    /**
     * Static because it is evaluated inside super(...), before this.fact exists, so the fact is
     * passed in explicitly.
     */
    private static String prepareMessage(XBRLFact fact, String errorText) {
        return String.format(message, getFactTextRepresentationOnError(fact), errorText);
    }

    protected String getLinkableMessageForRule(KeysForFactsProvider factsKeys, LabelsProvider labels) {
        // A null provider yields an empty href; otherwise the fact is registered with the provider
        // and the returned reference is linked.
        String ref= factsKeys==null? "":factsKeys.addFactRef(new KeysForFactsProvider.ReferenciableFact(getFact()));
        return String.format(lmessages, getFactTextRepresentationOnError(this.fact), error, ref);
    }

    /**
     * The plain and linked messages both use this, so they name the fact identically.
     */
    private static String getFactTextRepresentationOnError(XBRLFact fact) {
        return fact.getFriendlyName();
    }

    public XBRLFact getFact() {
        return this.fact;
    }

    @Override
    public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
        // Fact information is added after the processor, rule and severity entries that the base
        // put into the same map.
        EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> ret = super.getValidationReportData();
        XBRLValidationReportTools.addFactInfo(fact, ret);
        return ret;
    }
}
