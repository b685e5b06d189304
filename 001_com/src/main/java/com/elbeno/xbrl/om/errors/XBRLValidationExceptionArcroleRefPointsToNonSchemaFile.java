/*
 * Reports an arcroleRef whose target is not a taxonomy schema, formatting the referring document,
 * the role URI and the target URI into a localized message.
 */
package com.elbeno.xbrl.om.errors;

import java.net.URI;

public class XBRLValidationExceptionArcroleRefPointsToNonSchemaFile extends XBRLValidationException {

    private static final long serialVersionUID = 6219568039771535179L;

    public XBRLValidationExceptionArcroleRefPointsToNonSchemaFile(final URI documentParent, final String roleURI,
            final URI targetURI) {
        super(ARCROLEREF_POINTS_TO_NON_TAXONOMY_SCHEMA, String.format(
                Messages.getString("XBRLValidationExceptionArcroleRefPointsToNonSchemaFile"), documentParent,
                roleURI, targetURI));
    }
}
