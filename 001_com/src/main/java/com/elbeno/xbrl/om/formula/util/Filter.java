/*
 * Test of whether a QName and value pass, with a complement flag.
 */
package com.elbeno.xbrl.om.formula.util;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmValue;

public interface Filter {
    public boolean passes(QName qName, XdmValue avalue, boolean complement);
}
