package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.errors.ESEFContextError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLScenario;

/**
 * Containers in the context elements of XBRL instance documents shall essentially contain XBRL Dimensions elements.
 * Consequently, custom XML should not be used in container elements of contexts defined in XBRL 2.1 specification.
 */
public class ESEF_2_1_3_b extends ESEFRuleContext {

    /** The code of the rule. */
    public static final String RULE_CODE = "G2.1.3 (2)";

    public ESEF_2_1_3_b() {
        super();
    }

    /**
     * Gets the code of the rule.
     * @return The rule identifier.
     */
    @Override
    public String getRuleCode() {
        return RULE_CODE;
    }

    /**
     * Gets the name of the rule.
     * @return The rule name.
     */
    @Override
    public String getRuleName() {
        return "Use of scenario containers in the context elements of XBRL instance documents";
    }

    /**
     * Gets the description of the rule.
     * @return The rule description.
     */
    @Override
    public String getRuleDescription() {
        return ("When using the xbrli:scenario in contexts, it should not contain any content other than that defined " 
                + "in XBRL Dimensions specification. Consequently, custom XML should not be used in xbrli:scenario.");
    }

    /**
     * Validates the rule using the instance of the context
     * @param  ctx       The context to validate.
     * @param  report    The validation report.
     */
    @Override
    protected void validateContext(XBRLContext ctx, XBRLValidationReport report) {
        XBRLScenario scenario;
        String ns;
        XMLFragment child;
        int childNumber;

        scenario = ctx.getScenario();
        // Contexts without a scenario pass.
        if (scenario != null) {
            // childNumber is one-based and counts only non-comment children, so the number in the
            // message skips comments.
            childNumber = 0;
            child = scenario.getFirstChildNoComment();
            while (child != null) {
                childNumber++;
                ns = child.getNodeName().getNamespaceURI();
                // Only the XBRL Dimensions namespace is accepted. Each foreign child adds its own
                // inconsistency, so one scenario can add several.
                if (!ns.equals("http://xbrl.org/2006/xbrldi")) {
                    report.addInconsistency(new ESEF_2_1_3_b_Error(ctx, 
                            String.format("child element number %1$d is non dimensional content", childNumber), this));
                }
                child = child.getNextSiblingNoComment();
            }
        }
    }

    /**
     * Validation inconsistency for rule G2.1.3_b
     *
     */
    public static class ESEF_2_1_3_b_Error extends ESEFContextError {

        public ESEF_2_1_3_b_Error(XBRLContext context, String message, ESEF_2_1_3_b rule) {
            super(ESEFValidationInconsistency.ESEFErrorMessage.scenarioContainsNonDimensionalContent, message, context, rule);
        }

    }

}
