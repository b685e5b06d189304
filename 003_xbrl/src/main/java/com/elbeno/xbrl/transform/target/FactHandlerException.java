/*
 * Checked exception declared by startOfDocument in the fact and report handler interfaces, built
 * with the same message-and-cause constructors as Exception.
 */
package com.elbeno.xbrl.transform.target;

public class FactHandlerException extends Exception {
    private static final long serialVersionUID = -8928077822224156150L;

    public FactHandlerException() {
    }

    public FactHandlerException(String message) {
        super(message);
    }

    public FactHandlerException(Throwable cause) {
        super(cause);
    }

    public FactHandlerException(String message, Throwable cause) {
        super(message, cause);
    }

}
