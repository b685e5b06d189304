/*
 * Returns the measure nodes found under a unit's divide/unitDenominator. It uses the base class's
 * unit lookup and measure collector, so a unit without a divide yields an empty sequence. The
 * result is built as a list of nodes and returned through a list iterator.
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

public class XFI_unit_denominator extends XFI_unit_function {

	private static final long serialVersionUID = -8445908109269372528L;

	public SequenceIterator iterate(XPathContext context) throws XPathException {
		XBRLUnit unit = getUnit(context);
		ArrayList<NodeInfo> sequence = new ArrayList<NodeInfo>();
		
		XdmValue value = unit.getXPath().evaluateList("_rs__xbrli:divide/_rs__xbrli:unitDenominator/_rs__xbrli:measure");
		XdmSequenceIterator iterator = value.iterator();
		readSequenceOfMeasures(iterator, sequence);
		
		return(new ListIterator(sequence));
	}
}
