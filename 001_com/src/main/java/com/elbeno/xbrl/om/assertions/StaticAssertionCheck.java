package com.elbeno.xbrl.om.assertions;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;

/**
 * Allows static checking of assertions. This static checking is done before running the
 * assertions.
 * 
 *
 */
public interface StaticAssertionCheck {

    /**
     * Throws XFValidationException to reject the assertion before any evaluation runs.
     */
    public abstract void staticAssertionCheck() throws XFValidationException;
}
