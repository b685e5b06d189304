package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLEntity;

/**
 * The issuer needs to be identified in the Inline XBRL instance document using
 * a valid Legal Entity Identifier (LEI).
 */
public class ESEF_2_1_1 extends ESEFRuleContext {

    /**
     * The code of the rule.
     */
    public static final String RULE_CODE = "RTS Annex IV Par 2; G2.1.1";

    /**
     * Character bounds for the LEI checks, compared against char values. Only '0' to '9' and 'A'
     * to 'Z' pass, so lowercase letters fail the format check.
     */
    private static final int CHARCODE_0 = 48;

    private static final int CHARCODE_9 = (CHARCODE_0 + 9);

    private static final int CHARCODE_A = 65;

    private static final int CHARCODE_Z = (CHARCODE_A + 25);

    public ESEF_2_1_1() {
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
        return "Use of the LEI to identify the issuer";
    }

    /**
     * Gets the description of the rule.
     *
     * @return The rule description.
     */
    @Override
    public String getRuleDescription() {
        return ("According to Annex IV of the RTS on ESEF, issuers shall identify themselves in the Inline XBRL "
                + "instance document using ISO 17442 legal entity identifiers.\nThis should be implemented in such way "
                + "that an xbrli:identifier element has a valid Legal Entity Identifier (LEI) as its content. The "
                + "taxonomy files prepared by ESMA include validity checks of pattern and check sum digit of the LEI.\n"
                + "The scheme attribute of the xbrli:identifier element should have \"http://standards.iso.org/iso/17442\" "
                + "as its content.");
    }

    /**
     * Validates the rule using the instance of the context
     *
     * @param context The context to validate.
     * @param report  The validation report.
     */
    @Override
    protected void validateContext(XBRLContext context, XBRLValidationReport report) {
        XBRLEntity ent;
        String scheme;
        String identifier;
        String leiError;

        ent = context.getEntity();
        // The scheme MUST be http://standards.iso.org/iso/17442
        scheme = ent.getScheme();
        if (!"http://standards.iso.org/iso/17442".equals(scheme)) {
            // A null scheme also fails here, because equals is called on the constant. Index 0
            // selects the scheme message.
            report.addInconsistency(new ESEF_2_1_1_Error(0, context, scheme, "It must be equal to 'http://standards.iso.org/iso/17442'", this));
        }
        // Validates the format of the identifier
        identifier = ent.getIdentifier();
        // The identifier is checked even when the scheme failed, so one context can add two
        // inconsistencies.
        leiError = validateLEI(identifier);
        if (leiError != null) {
            report.addInconsistency(new ESEF_2_1_1_Error(1, context, identifier, leiError, this));
        }
    }

    /**
     * This gets a LEI code and validates it. The method will return null if the
     * code internal format is correct, otherwise, will return a message
     * describing the violation.
     * <p>
     * The LEI has 20 characters: the first 18 are alphanumeric and the last two
     * are check digits. The full LEI must have a checksum modulo 97 equal to one.
     *
     * @param lei The LEI value to check.
     * @return A message describing the error or null if is a valid LEI.
     */
    private String validateLEI(String lei) {
        String result;
        int i;
        char ichar;
        int checksum; // Checksum according with ISO 7064
        boolean isValid;

        result = null;
        // Null, wrong length and bad characters each return a message instead of throwing. Only
        // the first failure found is reported.
        if (lei == null) {
            result = "LEI value is null";
        } else if (lei.length() != 20) {
            result = "Invalid number of characters. It is " + lei.length() + " and it must be 20";
        } else {
            // Validate the content... all except the two last characters of the LEI
            // must be alphanumeric (numeric or uppercase letter), and the two last
            // must be digits.
            for (i = 0; i < 20; i++) {
                ichar = lei.charAt(i);
                if (i < 18) {
                    isValid = (ichar >= CHARCODE_0 && ichar <= CHARCODE_9) || (ichar >= CHARCODE_A && ichar <= CHARCODE_Z);
                } else {
                    isValid = (ichar >= CHARCODE_0 && ichar <= CHARCODE_9);
                }
                if (!isValid) {
                    // i is zero-based, so the reported position is one less than a count that
                    // starts at 1.
                    result = "Invalid character at " + i + ". " + "Note, the first 18 characters can be numbers or uppercase letters, the last two characters must be digits";
                    break;
                }
            }
            // The checksum runs only after the character check passes, because the mapping below
            // assumes every character is a digit or an uppercase letter.
            if (result == null) {
                // Check if the check sum digit conform with ISO 7064
                checksum = 0;
                // ISO 7064 MOD 97-10: digits keep their value and letters become 10 to 35, written
                // out as one long decimal number. A letter adds two digits, so the running value
                // is multiplied by 100; a digit adds one, so it is multiplied by 10. For example,
                // a running value of 7 followed by 'B' gives 711.
                for (i = 0; i < 20; i++) {
                    ichar = lei.charAt(i);
                    if (ichar >= CHARCODE_A) {
                        checksum = (100 * checksum) - CHARCODE_A + 10 + (int) ichar;
                    } else {
                        checksum = (10 * checksum) - CHARCODE_0 + (int) ichar;
                    }
                    // Avoids overflow on checksum calculations
                    if (checksum > 10_000_000) {
                        checksum = checksum % 97;
                    }
                }
                checksum = checksum % 97;
                // A valid LEI leaves remainder 1 over all 20 characters, check digits included.
                if (checksum != 1) {
                    result = "LEI value " + lei + " Invalid checksum. Please carefully review every letter in the code";
                }
            }
        }
        return result;
    }

    /**
     * Validation inconsistency for rule G2.1.1
     */
    public static class ESEF_2_1_1_Error extends ESEFValidationInconsistency {

        /**
         * messages and lmessages are indexed in parallel by the constructor index: 0 for the
         * scheme, 1 for the identifier. Any other index throws ArrayIndexOutOfBoundsException when
         * the message is formatted.
         */
        private static String[] messages = {
                "In context '%1$s' the scheme attribute value is '%2$s'. %3$s",
                "In context '%1$s' the identifier value is '%2$s'. %3$s",
        };

        private static String[] lmessages = {
                "In context <a href='%4$s'>%1$s</a> the scheme attribute value is '%2$s'. %3$s",
                "In context <a href='%4$s'>%1$s</a> the identifier value is '%2$s'. %3$s",
        };

        private XBRLContext ctx;
        private int messageIndex;
        private String error;
        private String value;

        public ESEF_2_1_1_Error(int index, XBRLContext ctx, String value, String error, ESEF_2_1_1 rule) {
            // Index 1 maps to invalidIdentifierFormat, and every other index maps to
            // invalidIdentifier.
            super(index == 1 ? ESEFErrorMessage.invalidIdentifierFormat : ESEFErrorMessage.invalidIdentifier, //
                    prepareMessage(index, ctx, value, error), rule);

            this.ctx = ctx;
            this.messageIndex = index;
            this.error = error;
            this.value = value;
        }

        private static String prepareMessage(int index, XBRLContext ctx, String value, String error) {
            return String.format(messages[index], ctx.getId(), value, error);
        }

        @Override
        protected String getLinkableMessageForRule(KeysForFactsProvider keysForFactsProvider,
                LabelsProvider labelsProvider) {
            String contextURI;

            // Without a provider the link target is an empty string, and the message still
            // formats.
            contextURI = (keysForFactsProvider == null ? ""
                    : keysForFactsProvider.addContextRef(new KeysForFactsProvider.ReferenciableContext(this.getContext())));

            return String.format(lmessages[messageIndex], ctx.getId(), value, error, contextURI);
        }

        public XBRLContext getContext() {
            return this.ctx;
        }

    }

}
