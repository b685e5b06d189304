package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.errors.ESEFContextError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLEntity;

/**
 * The files prepared should contain only data of a single issuer.
 */
public class ESEF_2_1_4 extends ESEFRuleContext {

    /**
     * The code of the rule.
     */
    public static final String RULE_CODE = "RTS Annex IV Par 1; G2.1.4";

    /**
     * The first context with an entity sets the reference identifier and its context id. Both are
     * kept for the life of this rule object and are never reset here.
     */
    private String identifier = null;

    private String contextIdRef = null;

    public ESEF_2_1_4() {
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
        return "The Inline XBRL instance document should only contain data of the issuer";
    }

    /**
     * Gets the description of the rule.
     *
     * @return The rule description.
     */
    @Override
    public String getRuleDescription() {
        return ("It should be ensured that the Inline XBRL instance document contains data only of a "
                + "single issuer.");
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

        ent = ctx.getEntity();
        if (ent != null) {
            if (identifier == null) {
                // If this identifier is null, the reference stays unset and the next context with
                // an entity becomes the reference.
                identifier = ent.getIdentifier();
                contextIdRef = ctx.getId();
            } else {
                String ident = ent.getIdentifier();
                // Every mismatch is reported against the first context, not the previous one. A
                // null identifier after a non-null reference also counts as a mismatch.
                if (!identifier.equals(ident)) {
                    String message = String.format(
                            "All contexts must have the same identifier value. Context %1$s contains identifier "
                                    + "value %2$s, but context %3$s contains identifier value %4$s",
                            contextIdRef, identifier, ctx.getId(), ident);
                    report.addInconsistency(new ESEF_2_1_4_Error(ctx, message, this));
                }
            }
        }
    }

    /**
     * Validation inconsistency for rule G2.1.4
     */
    public static class ESEF_2_1_4_Error extends ESEFContextError {

        public ESEF_2_1_4_Error(XBRLContext context, String message, ESEF_2_1_4 rule) {
            super(ESEFValidationInconsistency.ESEFErrorMessage.multipleIdentifiers, message, context, rule);
        }

    }

}
