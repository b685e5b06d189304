/*
 * Defines a validation exception with no arguments that always reports the ambiguousPreferredLabel
 * error under the xbrlte prefix.
 */
package com.elbeno.xbrl.om.table.errors;

import javax.xml.namespace.QName;

/********************************************************
 *  XTxbrlteAmbiguousPreferredLabel<br>
 *    Validation error xbrlte:ambiguousPreferredLabel.
 ********************************************************/
public class XTxbrlteAmbiguousPreferredLabel extends XTValidationException {

    private static final long serialVersionUID = 3374088733683660820L;

    /****************************************************
     * XTxbrlteAmbiguousPreferredLabel 
     ****************************************************/
    public XTxbrlteAmbiguousPreferredLabel() {
        // The error name uses the namespace returned for specification version 2, and its message
        // is looked up under a key equal to this class's simple name.
        super(
            new QName(getSpecificationVersionErrorsNamespace(2), 
            "ambiguousPreferredLabel", 
            "xbrlte"), 
            Messages.getString("XTxbrlteAmbiguousPreferredLabel"));
    }
}
