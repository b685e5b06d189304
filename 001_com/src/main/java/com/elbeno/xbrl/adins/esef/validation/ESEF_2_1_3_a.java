package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.errors.ESEFContextError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLSegment;

/**
 * Segment containers must not be used in the contexts; dimension members are
 * expected in scenario containers.
 */
public class ESEF_2_1_3_a extends ESEFRuleContext {

    /**
     * The code of the rule.
     */
    public static final String RULE_CODE = "G2.1.3 (1)";

    public ESEF_2_1_3_a() {
        super();
    }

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
        return "Use of segment containers in the context elements of XBRL instance documents";
    }

    /**
     * Gets the description of the rule.
     *
     * @return The rule description.
     */
    @Override
    public String getRuleDescription() {
        return ("The XBRL 2.1 specification defines two open containers in context elements of XBRL "
                + "instance documents. These are xbrli:segment and xbrli:scenario. According to the "
                + "XBRL Dimensions 1.0 specification, a taxonomy prescribes which of the two shall "
                + "be applied in XBRL instance documents to contain dimension members.\n"
                + "ESMA recommends to use xbrli:scenario for this purpose");
    }

    /**
     * Validates the rule using the instance of the context
     *
     * @param ctx    The context to validate.
     * @param report The validation report.
     */
    @Override
    protected void validateContext(XBRLContext ctx, XBRLValidationReport report) {
        XBRLEntity ent;
        XBRLSegment segment;

        ent = ctx.getEntity();
        // Contexts without an entity are skipped and raise nothing.
        if (ent != null) {
            segment = ent.getSegment();
            // A segment that is present but empty passes. Only a segment with content is reported,
            // once per context.
            if (segment != null && !segment.isEmpty()) {
                report.addInconsistency(new ESEF_2_1_3_a_Error(ctx, "xbrli:segment container MUST NOT be used in contexts", this));
            }
        }
    }

    /**
     * Validation inconsistency for rule G2.1.3_a
     */
    public static class ESEF_2_1_3_a_Error extends ESEFContextError {

        public ESEF_2_1_3_a_Error(XBRLContext context, String message, ESEF_2_1_3_a rule) {
            // The error kind is always segmentUsed, and the text comes from validateContext.
            super(ESEFValidationInconsistency.ESEFErrorMessage.segmentUsed, message, context, rule);
        }

    }

}
