/*
 * Reports an arc whose source locator points somewhere that cannot be reached, using the arc
 * source error code.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLArc;
import com.elbeno.xbrl.om.exLinks.XBRLLocator;

import java.net.URI;

@SuppressWarnings("javadoc")
public class XBRLValidationExceptionArcSourceErrorUnreachableLocatorReference extends XBRLValidationException {

    private static final long serialVersionUID = 5818753531904734940L;

    public XBRLValidationExceptionArcSourceErrorUnreachableLocatorReference(final XBRLArc parent,
            final XBRLLocator locator) {
        super(ARC_SOURCE_ERROR, prepareMessage(parent, locator));
    }

    /**
     * First tries a detailed message with the fragment id of the resolved href, the resolved URI,
     * the locator and the arc's document URI. If resolving the href throws an
     * XBRLValidationException, it falls back to a short message with the arc's friendly name and
     * the raw href.
     */
    private static String prepareMessage(final XBRLArc parent, final XBRLLocator locator) {
        try {
            final URI fileLocation = locator.getHRefResolved();
            final String id = fileLocation.getFragment();
            final URI parentFileLocation = parent.getParentDocument().getDocumentURI();
            return String.format(
                    Messages.getString("XBRLValidationExceptionArcSourceErrorUnreachableLocatorReference2"), id,
                    fileLocation, locator.toString(), parentFileLocation.toString());
        }
        catch (final XBRLValidationException x) {
            return String.format(
                    Messages.getString("XBRLValidationExceptionArcSourceErrorUnreachableLocatorReference"),
                    parent.getFriendlyName(), locator.getHRef().toString());
        }
    }
}
