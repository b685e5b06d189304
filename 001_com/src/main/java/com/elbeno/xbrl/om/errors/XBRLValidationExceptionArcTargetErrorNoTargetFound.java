/*
 * Reports an arc for which no target could be found, using the arc target error code and the arc's
 * friendly name in a localized message.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLArc;

public class XBRLValidationExceptionArcTargetErrorNoTargetFound extends XBRLValidationException {

    private static final long serialVersionUID = -1707598604111142037L;

    /**
     * The arc must be non-null, since its friendly name is read while the message is built.
     */
    public XBRLValidationExceptionArcTargetErrorNoTargetFound(final XBRLArc parent) {
        super(ARC_TARGET_ERROR, String.format(
                Messages.getString("XBRLValidationExceptionArcTargetErrorNoTargetFound"), parent.getFriendlyName()));

    }
}
