package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.errors.ESEFFactError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;

/**
 * The use of the precision attribute may lead to inconsistent exactness issues
 * in the representation of data.
 */
public class ESEF_2_2_1 extends ESEFRuleFact {

    /**
     * The code of the rule.
     */
    public static final String RULE_CODE = "G2.2.1";

    /**
     * Gets the code of the rule.
     *
     * @return The rule identifier.
     */
    @Override
    public String getRuleCode() {
        return RULE_CODE;
    }

    /**
     * Gets the name of the rule.
     *
     * @return The rule name.
     */
    @Override
    public String getRuleName() {
        return "Attributes to define the accuracy of numeric facts";
    }

    /**
     * Gets the description of the rule.
     *
     * @return The rule description.
     */
    @Override
    public String getRuleDescription() {
        return ("There should be consistent use of a single attribute describing the precision of "
                + "facts as documented in best practices "
                + "(http://www.xbrl.org/WGN/precision-decimals-units/WGN-2017-01-11/precision"
                + "-decimals-units-WGN-2017-01-11.html#inconsistent-levels-of-accuracy)");
    }

    /**
     * Validates the rule using the instance of the model
     *
     * @param obj    The object to validate.
     * @param report The validation report.
     */
    @Override
    protected void validateFact(XBRLFact obj, XBRLValidationReport report) {
        XBRLFactNumeric number;

        // Only numeric facts can carry precision, so other facts are skipped.
        if (obj instanceof XBRLFactNumeric) {
            number = (XBRLFactNumeric) obj;
            // Each numeric fact using precision adds one inconsistency. Facts using decimals pass.
            if (number.isPrecision()) {
                report.addInconsistency(new ESEF_2_2_1_Error(obj,      //
                        "Exactitude reported with precision is not allowed. Change to equivalent decimals", this));
            }
        }
    }

    /**
     * Validation inconsistency for rule G2.2.1
     */
    public static class ESEF_2_2_1_Error extends ESEFFactError {

        public ESEF_2_2_1_Error(XBRLFact fact, String message, ESEF_2_2_1 rule) {
            super(ESEFValidationInconsistency.ESEFErrorMessage.precisionAttributeUsed, message, fact, rule);
        }

    }

}
