package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLPeriod;

/**
 * The time formatting is not expected to be necessary to tag annual reports.
 * Moreover, it may result in inappropriate application and invalidity of
 * defined calculation checks.
 */
public class ESEF_2_1_2 extends ESEFRuleContext {

    /**
     * The code of the rule.
     */
    public static final String RULE_CODE = "G2.1.2";

    public ESEF_2_1_2() {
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
        return "Formatting of the period element in the context of the XBRL instance document";
    }

    /**
     * Gets the description of the rule.
     *
     * @return The rule description.
     */
    @Override
    public String getRuleDescription() {
        return ("ESMA recommends presenting the period element in the yyyy-mm-dd format, i.e. "
                + "without the time component (an example of a period element including a time "
                + "component would be: 2017-01-01T00:00:00:00). A time component is not expected "
                + "to be necessary to tag annual reports. Moreover, it may result in inappropriate "
                + "application and invalidity of defined calculation checks.");
    }

    /**
     * Validates the rule using the instance of the context
     *
     * @param ctx    The context to validate.
     * @param report The validation report.
     */
    @Override
    protected void validateContext(XBRLContext ctx, XBRLValidationReport report) {
        XBRLPeriod period;

        // The period should be in yyyy-mm-dd format, without time or time zone
        period = ctx.getPeriod();
        // The two checks are independent, so a period with both a time and a time zone adds two
        // inconsistencies.
        if (period.isHasDateAndTime()) {
            report.addInconsistency(new ESEF_2_1_2_Error(0, ctx, period.getFriendlyName(2), this));
        }
        if (period.isHasTimeZone()) {
            report.addInconsistency(new ESEF_2_1_2_Error(1, ctx, period.getFriendlyName(2), this));
        }
    }

    /**
     * Validation inconsistency for rule G2.1.2
     */
    public static class ESEF_2_1_2_Error extends ESEFValidationInconsistency {

        /**
         * Index 0 is the date-and-time message and index 1 the time-zone message. lmessages must
         * keep the same order.
         */
        private static String[] messages = { //
                "In context '%1$s', the period contains date and time at %2$s", //
                "In context '%1$s', the period contains time zone at %2$s", //
        };

        /**
         * Same text as messages, plus %3$s for the context link.
         */
        private static String[] lmessages = { //
                "In context <a href='%3$s'>%1$s</a>, the period contains date and time at %2$s", //
                "In context <a href='%3$s'>%1$s</a>, the period contains time zone at %2$s", //
        };

        private XBRLContext ctx;

        private int messageIndex;

        private String error;

        public ESEF_2_1_2_Error(int index, XBRLContext ctx, String error, ESEF_2_1_2 rule) {
            // Index 0 maps to periodWithTimeContent, and every other index maps to
            // periodWithTimeZone.
            super(index == 0 ? ESEFErrorMessage.periodWithTimeContent : ESEFErrorMessage.periodWithTimeZone, //
                    prepareMessage(index, ctx, error), rule);
            this.ctx = ctx;
            this.messageIndex = index;
            this.error = error;
        }

        private static String prepareMessage(int index, XBRLContext ctx, String error) {
            return String.format(messages[index], ctx.getId(), error);
        }

        @Override
        protected String getLinkableMessageForRule(KeysForFactsProvider keysForFactsProvider,
                LabelsProvider labelsProvider) {
            String contextURI;

            // Without a provider the link target is an empty string.
            contextURI = (keysForFactsProvider == null ? ""
                    : keysForFactsProvider.addContextRef(new KeysForFactsProvider.ReferenciableContext(this.getContext())));

            return String.format(lmessages[messageIndex], ctx.getId(), error, contextURI);
        }

        public XBRLContext getContext() {
            return this.ctx;
        }

    }

}
