package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * True when every item of the first sequence has an s-equal item somewhere in the second, and the
 * other way round.
 */
public class XFI_s_equal_set extends XFFunction {

	private static final long serialVersionUID = 3884334448705742697L;

	public XFI_s_equal_set() {
		super();
	}

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		return BooleanValue.get(matches(context, argument[0], argument[1]) && matches(context, argument[1], argument[0]));
	}

	private boolean matches(XPathContext context, Expression first, Expression second) throws XPathException {
		SequenceIterator iter1 = first.iterate(context);
		Item i1 = null;
		Item i2 = null;
		boolean found = true;
		DTSContainer dtsc = getDTSContainer();
		// Stops at the first item with no match.
		while (((i1 = iter1.next()) != null) && found) {
			found = false;
			// The second sequence is iterated again for each item of the first, so its expression
			// is evaluated once per item.
			SequenceIterator iter2 = second.iterate(context);
			while (((i2 = iter2.next()) != null) && !found) {
				if (i1 instanceof NodeInfo && i2 instanceof NodeInfo) {
					XMLFragment f1 = (XMLFragment) i1;
					XMLFragment f2 = (XMLFragment) i2;
					String id1 = f1.getId();
					String id2 = f2.getId();
					if (id1 != null && id2 != null) {
						/*
						 * If both nodes have an Id then the comparison is performed on the
						 * elements found by a search based on the Id.
						 */ 
						f1 = getElementById(id1,f1.getDocument().getDocumentURI());
						f2 = getElementById(id2,f2.getDocument().getDocumentURI());
						try {
							found = f1.s_equal2(f2);
						} catch (RuntimeException e) {
							// The XPathException that s_equal2 wrapped in a RuntimeException is
							// rethrown so its error code is kept.
							throw (XPathException) e.getCause();
						}
					} else {
						found = XMLFragment.s_equal2(i1,i2,dtsc.sEqualMode(), dtsc,dtsc.getAtomicComparator());
					}
				} else {
					found = XMLFragment.s_equal2(i1,i2,dtsc.sEqualMode(), dtsc,dtsc.getAtomicComparator());
				}
			}
		}
		// An empty second sequence with a non-empty first sequence gives false.
		return found;
	}

}
