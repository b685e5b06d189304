package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.formula.functions.errors.XFxfieNodeIsNotXbrlItem;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNonNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * XPath extension function: FunctionDeclaration#XFI_cu_equal:
 * Returns the boolean true if the XBRL units, entities, periods and scenarios of the first argument
 * are equal to the XBRL units, entities, periods and scenarios of the second argument
 * (in the same order) of the function.
 * If both arguments returns empty sequences, then True is returned.
 * This is equivalent to apply F#XFI_c_equal and F#XFI_u_equal at the same time.
 * False is returned otherwise 
 *
 */
public class XFI_cu_equal extends XFFunction {

	private static final long serialVersionUID = 210275921083667079L;

	/*
	* (non-Javadoc)
	* 
	* @see com.elbeno.xbrl.om.formula.functions.XFFunction#evaluateItem(net.sf.
	* saxon.expr.XPathContext)
	*/
	public Item evaluateItem(XPathContext context) throws XPathException {

		Item xbrlNode;
		Item xbrlNodeOther;
		XBRLFactItem item;
		XBRLFactItem itemOther;
		// Both sequences are walked in step, pairing items by position. If the first sequence is
		// empty, the loop never runs and TRUE is returned only if the second is empty too.
		SequenceIterator iterator = argument[0].iterate(context);
		SequenceIterator iteratorOther = argument[1].iterate(context);
		
		while (null != (xbrlNode = iterator.next())) {
			// When the second sequence runs out first, this is null. It then fails the NodeInfo
			// test below and the result is FALSE.
			xbrlNodeOther = iteratorOther.next();
			// An atomic value on either side gives FALSE, while a node that is not a fact item
			// raises an error.
			if (   (!(xbrlNode instanceof NodeInfo))
					||
					(!(xbrlNodeOther instanceof NodeInfo))
			){
				return BooleanValue.FALSE;
			}
			if (!(xbrlNode instanceof XBRLFactItem)) {
				throw new XFxfieNodeIsNotXbrlItem((NodeInfo) xbrlNode);
			}
			if (!(xbrlNodeOther instanceof XBRLFactItem)) {
				throw new XFxfieNodeIsNotXbrlItem((NodeInfo) xbrlNodeOther);
			}
			item = (XBRLFactItem)xbrlNode;
			itemOther = (XBRLFactItem)xbrlNodeOther;
			// Units count as equal only if both items are numeric with equal units, or both are
			// non-numeric. A numeric paired with a non-numeric item is unequal.
			if (   !item.cEqual(itemOther) //compare the contexts first so that a mismatch fails immediately
                    ||
                    !(
                          (    (item instanceof XBRLFactNumeric)
                            && (itemOther instanceof XBRLFactNumeric)
                            && ((XBRLFactNumeric)item).uEqual((XBRLFactNumeric)itemOther)
                          )
                          ||
                          (    (item instanceof XBRLFactNonNumeric)
                            && (itemOther instanceof XBRLFactNonNumeric)
                          )
                     )
			) {
				return BooleanValue.FALSE;
			}
		}
		
		if (null != iteratorOther.next()) {
			return BooleanValue.FALSE;
		}
		return BooleanValue.TRUE;
		
	}
}
