/*
 * Reports a relationship whose arcrole reference target is not a schema, using the xlink
 * target-is-not-schema code.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLRelationship;

public class XBRLValidationExceptionArcroleRefTargetIsNotSchema extends XBRLValidationException {

    private static final long serialVersionUID = 5308076716682124977L;

    /**
     * The relationship's friendly name, the arcrole URI and the target URI fill the localized
     * message in that order; a null relationship throws while the message is built.
     */
    public XBRLValidationExceptionArcroleRefTargetIsNotSchema(final XBRLRelationship parent, final String arcroleURI,
            final String targetURI) {
        super(XLINK_ERROR_TARGET_IS_NOT_SCHEMA, String.format(
                Messages.getString("XBRLValidationExceptionArcroleRefTargetIsNotSchema"), parent.getFriendlyName(),
                arcroleURI, targetURI));
    }
}
