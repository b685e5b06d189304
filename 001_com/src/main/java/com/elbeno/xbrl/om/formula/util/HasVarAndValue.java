/*
 * Contract for objects that give a Saxon variable QName and restate equals and hashCode.
 */
package com.elbeno.xbrl.om.formula.util;

import net.sf.saxon.s9api.QName;

public interface HasVarAndValue {
    public int hashCode();
    public boolean equals(Object obj) ;
    public QName getVariableName();
}
