package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.formula.functions.errors.XFxfieNodeIsNotXbrlItem;
import com.elbeno.xbrl.om.instance.XBRLFactItem;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * Provides functionality of the xfi:c-equal function
 *
 */
public class XFI_c_equal extends XFFunction {

	private static final long serialVersionUID = 3890256333744605940L;

	/**
	 * Implements the xfi:c-equal function
	 */
	@Override
	public Item evaluateItem(XPathContext xpc) throws XPathException {
		SequenceIterator seq1 = argument[0].iterate(xpc);
		SequenceIterator seq2 = argument[1].iterate(xpc);
		Item item1 = null;
		Item item2 = null;

		// Items are compared pairwise by position; the first pair that is not c-equal ends the
		// comparison with false. Two empty sequences give true.
		while ((item1 = seq1.next()) != null) {
			// When the second sequence is shorter, item2 is null here and the node check below
			// returns false.
			item2 = seq2.next();
			
			// if a sequence does not return a node (or returns null) the sequences are not equal
			if (!(item1 instanceof NodeInfo && item2 instanceof NodeInfo)) {
				return BooleanValue.FALSE;
			}
			// A node that is not a fact item is an error, not a false result.
			if (!(item1 instanceof XBRLFactItem))
				throw new XFxfieNodeIsNotXbrlItem((NodeInfo) item1);

			if (!(item2 instanceof XBRLFactItem))
				throw new XFxfieNodeIsNotXbrlItem((NodeInfo) item2);

			if (!((XBRLFactItem)item1).cEqual((XBRLFactItem)item2))
				return BooleanValue.FALSE;
		}
		
		// the second sequence must be exhausted as well
		item2 = seq2.next();
		
		// true only when both sequences ended at the same time
		return BooleanValue.get(item1 == null && item2 == null);
	}
}
