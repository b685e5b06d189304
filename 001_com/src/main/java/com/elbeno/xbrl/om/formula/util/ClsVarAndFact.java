/*
 * Pairs a variable QName with the XBRL fact bound to it. Pairs compare and hash by both parts, and
 * print in a readable form for diagnostics.
 */
package com.elbeno.xbrl.om.formula.util;

import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.util.XMLTools;

import net.sf.saxon.s9api.QName;

/**
 * A variable name bound to a fact.
 */
class ClsVarAndFact  implements HasVarAndValue {

    private QName name;
    private XBRLFact value;

    ClsVarAndFact(QName name, XBRLFact value) {
        this.name = name;
        this.value = value;
    }


    /**
     * Mixes the two hashes with the multiplier 31, counting a null part as 0. This keeps it
     * consistent with equals, so equal pairs give equal codes.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }


    /**
     * Equal only when both the variable names and the facts are equal, where a null part matches
     * only another null.
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof ClsVarAndFact)) return false;
        ClsVarAndFact other = (ClsVarAndFact) obj;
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
     * A null name or fact prints as a placeholder; a fact item also shows the id of its context.
     */
    public String toString() {
        return "Var: "+(name==null?"NullVarName":XMLTools.qnameToString2(XMLTools.javaxQName(name)))+" Fact: "+
               (value==null?"NullFact":value.getFriendlyName()+"["+value.getStringValue()+"]"+(value instanceof XBRLFactItem ? " ContextId: "+((XBRLFactItem) value).getContext().getId() : ""));
    }
}
