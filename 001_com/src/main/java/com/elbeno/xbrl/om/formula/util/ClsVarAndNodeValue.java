/*
 * Pairs a variable QName with the XDM value bound to it. Pairs compare and hash by both parts, and
 * print in a readable form for diagnostics.
 */
package com.elbeno.xbrl.om.formula.util;

import com.elbeno.xbrl.util.XMLTools;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmValue;

/**
 * A variable name bound to a value.
 */
class ClsVarAndNodeValue implements HasVarAndValue {
    private QName name;
    private XdmValue value;

    ClsVarAndNodeValue(QName name, XdmValue value) {
        this.name = name;
        this.value = value;
    }


    /**
     * Mixes both hashes with the multiplier 31, with null as 0, so it agrees with equals.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }


    /**
     * Equal only when names and values are both equal, a null part matching only null; the value
     * comparison is whatever XdmValue.equals provides.
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof ClsVarAndNodeValue)) return false;
        ClsVarAndNodeValue other = (ClsVarAndNodeValue) obj;
        if (name == null) {
            if (other.name != null) return false;
        } else if (!name.equals(other.name)) return false;
        if (value == null) {
            if (other.value != null) return false;
        } else if (!value.equals(other.value)) return false;
        return true;
    }


    public QName getVariableName() {
        return name;
    }

    /**
     * Null parts print as placeholders; the value is shown through its own toString.
     */
    public String toString() {
        return "Var: "+(name==null?"NullVarName":XMLTools.qnameToString2(XMLTools.javaxQName(name)))+" Value: "+
               (value==null?"NullValue":value.toString());
    }
}
