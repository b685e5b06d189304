/*
 * Stores the child nodes of an occFragments rule element and hands them back unchanged as its
 * value. The constructor copies each child and throws XFxbrlfeBadSubsequentOCCValue if any child
 * is in the dimension namespace. getValue ignores the table and wraps the same stored list each
 * time.
 */
package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeBadSubsequentOCCValue;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeIllegalUseOfUncoveredQName;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;

import java.util.ArrayList;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;

public class FragmentsAspectRule implements ContextComponentRuleInterface {
	
	public static final QName resourceName=new QName("http://xbrl.org/2008/formula", "occFragments", "formula");

	private ArrayList<XdmItem> items = new ArrayList<XdmItem>();
	
	public FragmentsAspectRule(XdmNode aspectElement, XBRLRuleNode parentNode) throws XFxbrlfeIllegalUseOfUncoveredQName, XFValidationException {
		for(XdmSequenceIterator iter=aspectElement.axisIterator(Axis.CHILD); iter.hasNext();) {
			XdmItem node = iter.next();
			// fragments from the dimension namespace are not allowed
			if(((XdmNode)node).getNodeName() != null && "http://xbrl.org/2006/xbrldi".equals(((XdmNode)node).getNodeName().getNamespaceURI())){
				throw new XFxbrlfeBadSubsequentOCCValue();
			}
			items.add(node);
		}
	}

	@Override
	public void resetNode() {
		// Do nothing
	}

	@Override
	public XdmValue getValue(XBRLStructuralTable structuralTable) {
		// Nothing is derived from the table, which is why resetNode has nothing to drop.
		return new XdmValue(items);
	}

	public void clear() {
		items.clear();
		items = null;
	}

}
