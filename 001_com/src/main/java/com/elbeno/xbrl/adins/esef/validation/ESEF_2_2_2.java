package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.errors.ESEFFactError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;

import java.math.BigDecimal;

/**
 * When presenting rates, percentage, financial ratios, using decimal notation
 * allows for better interpretation of the value of such elements, both by users
 * and software applications. The decimal notation should apply to values that
 * are associated with a unit with a value of “pure” measure and the
 * scale attribute in the ix:nonFraction element should be set to -2.
 */
public class ESEF_2_2_2 extends ESEFRuleFact {

    /**
     * The code of the rule.
     */
    public static final String RULE_CODE = "G2.2.2";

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
        return "Representation of rates, percentages and ratios";
    }

    /**
     * Gets the description of the rule.
     *
     * @return The rule description.
     */
    @Override
    public String getRuleDescription() {
        return ("Issuers should ensure a consistent XBRL representation of rates, percentages and "
                + "ratios in decimal notation. if an issuer wants to tag a percentage value of 81%, "
                + "this shall be tagged with ix:nonFraction element with a unit of pure and a "
                + "scale attribute set to -2, resulting in XBRL representation of the value "
                + "correct notation, i.e. as 0.81.");
    }

    /**
     * Validates the rule using the instance of the model
     *
     * @param obj    The object to validate.
     * @param report The validation report.
     */
    @Override
    protected void validateFact(XBRLFact obj, XBRLValidationReport report) {
        XBRLFactNumeric factNumeric;

        // The check runs only for the 2019, 2020 and 2021 validations. For any other year every
        // fact passes.
        if (getProcessor().isValidating2021() || getProcessor().isValidating2020()
                || getProcessor().isValidating2019()) {
            if (obj instanceof XBRLFactNumeric) {
                factNumeric = (XBRLFactNumeric) obj;
                // A converted percentage must not be greater than 1 (100%)
                if (factNumeric.isPercent()) {
                    // The value compared is the one after scaling, so 81% with scale -2 becomes
                    // 0.81 and passes. compareTo ignores scale, so 1.00 equals ONE and passes.
                    // Only values strictly above 1, such as 1.5, are reported, and negative values
                    // are not checked.
                    if (factNumeric.getNumericValue().getBigDecimal().compareTo(BigDecimal.ONE) > 0) {
                        report.addInconsistency(new ESEF_2_2_2_Error(obj,      //
                                "Converted percentage value is greather than 100", this));
                    }
                }
            }
        }
    }

    /**
     * Validation inconsistency for rule G2.2.2
     */
    public static class ESEF_2_2_2_Error extends ESEFFactError {

        public ESEF_2_2_2_Error(XBRLFact fact, String message, ESEF_2_2_2 rule) {
            super(ESEFValidationInconsistency.ESEFErrorMessage.percentGreaterThan100, message, fact, rule);
        }

    }

}
