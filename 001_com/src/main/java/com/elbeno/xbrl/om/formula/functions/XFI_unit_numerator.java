/*
 * Returns the numerator measures of a unit: its direct measure children when it has any, otherwise
 * the measures under divide/unitNumerator.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.instance.XBRLUnit;

import java.util.ArrayList;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ListIterator;

public class XFI_unit_numerator extends XFI_unit_function {

	private static final long serialVersionUID = -3606081834629113097L;

	public SequenceIterator iterate(XPathContext context) throws XPathException {
		XBRLUnit unit = getUnit(context);		
		ArrayList<NodeInfo> sequence = new ArrayList<NodeInfo>();
		
		XdmValue value = unit.getXPath().evaluateList("_rs__xbrli:measure");
		// A non-empty direct result means a simple unit, so the divide path is never tried. A unit
		// with neither direct measures nor a divide makes both paths empty, and the result is
		// empty.
		if(value.size() > 0) {
			// that's a measure unit without divide
			XdmSequenceIterator iterator = value.iterator();
			readSequenceOfMeasures(iterator, sequence);			
		}
		else {
			value = unit.getXPath().evaluateList("_rs__xbrli:divide/_rs__xbrli:unitNumerator/_rs__xbrli:measure");
			XdmSequenceIterator iterator = value.iterator();
			readSequenceOfMeasures(iterator, sequence);	
		}

		return(new ListIterator(sequence));
	}
}
