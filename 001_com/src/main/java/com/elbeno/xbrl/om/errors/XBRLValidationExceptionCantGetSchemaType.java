/*
 * Reports a value whose schema type could not be found, putting the value's toString into a
 * localized message.
 */
package com.elbeno.xbrl.om.errors;

public class XBRLValidationExceptionCantGetSchemaType extends XBRLValidationException {

    private static final long serialVersionUID = -5525464361744331875L;

    /**
     * The value must be non-null, because toString is called on it before the exception exists.
     */
    public XBRLValidationExceptionCantGetSchemaType(final Object value) {
        super(NUMERIC_VALUE_CANT_GET_TYPE_ERROR, String.format(
                Messages.getString("XBRLValidationExceptionCantGetSchemaType"), value.toString()));

    }
}
