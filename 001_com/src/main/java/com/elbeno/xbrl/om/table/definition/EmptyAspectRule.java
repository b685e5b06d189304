/*
 * Context-component rule for the occEmpty resource: for any table its value is the empty XDM
 * sequence, and it caches nothing, so resetNode has no work.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmValue;

public class EmptyAspectRule implements ContextComponentRuleInterface {

    /**
     * Element name of the empty-content resource in the formula namespace.
     */
    public static final QName resourceName = new QName(
	    "http://xbrl.org/2008/formula", "occEmpty", "formula");

    protected XBRLRuleNode parentNode;

    public EmptyAspectRule(XBRLRuleNode parentNode) {
	this.parentNode = parentNode;
    }

    @Override
    public XdmValue getValue(XBRLStructuralTable table) {
	return XdmEmptySequence.getInstance();

    }

    @Override
    public void resetNode() {
    }

}
