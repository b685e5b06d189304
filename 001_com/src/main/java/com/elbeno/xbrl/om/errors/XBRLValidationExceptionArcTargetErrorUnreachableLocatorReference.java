/*
 * Reports an arc whose target locator points somewhere that cannot be reached, using the arc
 * target error code.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.exLinks.XBRLArc;
import com.elbeno.xbrl.om.exLinks.XBRLLocator;

import java.net.URI;

public class XBRLValidationExceptionArcTargetErrorUnreachableLocatorReference extends XBRLValidationException {

    private static final long serialVersionUID = 4084703329543733865L;

    public XBRLValidationExceptionArcTargetErrorUnreachableLocatorReference(final XBRLArc parent,
            final XBRLLocator locator) {
        super(ARC_TARGET_ERROR, prepareMessage(parent, locator));
    }

    /**
     * Tries the detailed message built from the resolved href's fragment, the resolved URI, the
     * locator and the arc's document URI. If href resolution throws an XBRLValidationException, it
     * uses a shorter message with the arc's friendly name and unresolved href.
     */
    private static String prepareMessage(final XBRLArc parent, final XBRLLocator locator) {
        try {
            final URI fileLocation = locator.getHRefResolved();
            final String id = fileLocation.getFragment();
            final URI parentFileLocation = parent.getParentDocument().getDocumentURI();
            return String.format(Messages.getString("XBRLValidationExceptionArcTargetErrorUnreachableLocatorReference2"),
                    id, fileLocation, locator.toString(), parentFileLocation.toString());
        }
        catch (final XBRLValidationException x) {
            return String.format(Messages.getString("XBRLValidationExceptionArcTargetErrorUnreachableLocatorReference"),
                    parent.getFriendlyName(), locator.getHRef().toString());
        }
    }
}
