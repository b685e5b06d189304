/*
 * Checked exception thrown when an XBRLq query cannot be parsed, such as an unknown collection, a
 * missing by/with filter or a malformed date range; its constructors pass message and cause to
 * Exception.
 */
package com.elbeno.xbrl.xbrlq;

public class XBRLqParserException extends Exception {

    private static final long serialVersionUID = -8337379929399218937L; 
    
    public XBRLqParserException() {
        super();
    }
    
    public XBRLqParserException(final String msg) {
        super(msg);
    }
    
    public XBRLqParserException(final Throwable cause) {
        super(cause);
    }
    
    public XBRLqParserException(final String msg, final Throwable cause) {
        super(msg, cause);
    }
    
    
}
