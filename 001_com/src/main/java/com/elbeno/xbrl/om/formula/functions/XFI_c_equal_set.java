package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.formula.functions.errors.XFxfieNodeIsNotXbrlItem;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * Provides functionality of the xfi:c-equal-set function
 *
 */
public class XFI_c_equal_set extends XFFunction {

	private static final long serialVersionUID = 3126445619714002475L;

	/**
	 * Implements the xfi:c-equal-set function: each set must be matched by the other
	 */
	@Override
	public Item evaluateItem(XPathContext xpc) throws XPathException {
		return BooleanValue.get(matches(xpc, argument[0], argument[1]) && matches(xpc, argument[1], argument[0]));
	}

	private boolean matches(XPathContext xpc, Expression first, Expression second) throws XPathException {
		SequenceIterator seq1 = first.iterate(xpc);
		Item item1 = null;

		boolean result = true;
		// Every item of the first sequence needs at least one c-equal partner in the second, which
		// is iterated again for each item.
		while ((item1 = seq1.next()) != null && result) {
			SequenceIterator seq2 = second.iterate(xpc);
			Item item2 = null;
			result = false;
			while ((item2 = seq2.next()) != null && !result) {
				
				// items that are not facts are ignored
				if (item1 instanceof XBRLFact && item2 instanceof XBRLFact) {
					// A fact that is not a fact item raises the error instead of being skipped.
					if (!(item1 instanceof XBRLFactItem))
						throw new XFxfieNodeIsNotXbrlItem((NodeInfo) item1);

					if (!(item2 instanceof XBRLFactItem))
						throw new XFxfieNodeIsNotXbrlItem((NodeInfo) item2);

					if (((XBRLFactItem)item1).cEqual((XBRLFactItem)item2))
						result = true;
				}
			}
		}
		
		return result;
	}
}
