/*
 * Unchecked NoSuchElementException that carries an XFValidationException as its cause, for methods
 * such as Iterator.next that cannot throw checked exceptions.
 */
package com.elbeno.xbrl.om.formula.util;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;

import java.util.NoSuchElementException;

public class XFNoSuchElementException extends NoSuchElementException
{
    private static final long serialVersionUID = -7287709261858988607L;

    public XFNoSuchElementException(XFValidationException e)
    {
	super();
	initCause(e);
    }
}
