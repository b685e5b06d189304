/*
 * Reports a concept whose balance is ambiguous, using the concept's friendly name in a localized
 * message with the ambiguous-balance code.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.taxonomy.XBRLItem;

public class XBRLValidationExceptionConceptAmbiguousBalance extends XBRLValidationException {

    private static final long serialVersionUID = 1016707568900378362L;

    /**
     * The concept must be non-null, since its friendly name is read while the message is built.
     */
    public XBRLValidationExceptionConceptAmbiguousBalance(final XBRLItem concept) {
        super(CONCEPT_BALANCE_AMBIGUOUS, String.format(
                Messages.getString("XBRLValidationExceptionConceptAmbiguousBalance"), concept.getFriendlyName()));

    }
}
