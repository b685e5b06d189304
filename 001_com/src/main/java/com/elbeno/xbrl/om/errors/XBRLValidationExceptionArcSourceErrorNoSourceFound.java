/*
 * Reports an arc for which no source could be found, using the arc source error code and the arc's
 * friendly name in a localized message.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLArc;

public class XBRLValidationExceptionArcSourceErrorNoSourceFound extends XBRLValidationException {

    private static final long serialVersionUID = -3973235341208957305L;

    /**
     * The arc must be non-null, since its friendly name is read while the message is built.
     */
    public XBRLValidationExceptionArcSourceErrorNoSourceFound(final XBRLArc parent) {
        super(ARC_SOURCE_ERROR, String.format(
                Messages.getString("XBRLValidationExceptionArcSourceErrorNoSourceFound"), parent.getFriendlyName()));
    }
}
