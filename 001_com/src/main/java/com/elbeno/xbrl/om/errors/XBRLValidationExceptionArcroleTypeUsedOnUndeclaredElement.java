/*
 * Reports an arcrole type used on an element it does not declare, formatting the arcrole URI, the
 * element and the context into a localized message.
 */
package com.elbeno.xbrl.om.errors;

public class XBRLValidationExceptionArcroleTypeUsedOnUndeclaredElement extends XBRLValidationException {

    private static final long serialVersionUID = -2664538690214190010L;

    public XBRLValidationExceptionArcroleTypeUsedOnUndeclaredElement(final String arcroleURI, final String element,
            final String context) {
        super(ARCROLE_TYPE_NOT_DECLARED_USED_ON, String.format(
                Messages.getString("XBRLValidationExceptionArcroleTypeUsedOnUndeclaredElement"), arcroleURI, element,
                context));
    }
}
