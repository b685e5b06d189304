/*
 * Pairs two sequences by position and is true only if every pair is s-equal and both sequences
 * have the same length. When both items of a pair are nodes that carry an id, each is re-resolved
 * with getElementById in its own document and compared with s_equal2. Every other pair goes to the
 * static s_equal2, using the container's s-equal mode and atomic comparator.
 */
package com.elbeno.xbrl.om.formula.functions;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

public class XFI_s_equal extends XFFunction {

	private static final long serialVersionUID = -3974711990705544739L;

	public XFI_s_equal() {
		super();
	}

	@Override
	public Item evaluateItem(XPathContext context) throws XPathException {
		SequenceIterator iter1 = argument[0].iterate(context);
		SequenceIterator iter2 = argument[1].iterate(context);
		Item item1 = null;
		Item item2 = null;
		DTSContainer dtsc = getDTSContainer();
		while ((item1 = iter1.next()) != null) {
			// If the second sequence is shorter, this is null. The instanceof test then fails, and
			// the pair goes to the static s_equal2 below.
			item2 = iter2.next();
			if ((item1 instanceof NodeInfo) && (item2 instanceof NodeInfo)){
				XMLFragment f1, f2;
				f1 = (XMLFragment) item1;
				f2 = (XMLFragment) item2;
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
						if (! f1.s_equal2(f2)) return BooleanValue.FALSE;
					} catch (RuntimeException e) {
						// The cause of the RuntimeException is rethrown, so an XPathException
						// wrapped inside s_equal2 reaches the caller unwrapped.
						throw (XPathException) e.getCause();
					}

				} else {
					if (!XMLFragment.s_equal2(item1, item2, dtsc.sEqualMode(), dtsc, dtsc.getAtomicComparator())) return BooleanValue.FALSE;
				}
			} else {
				if (!XMLFragment.s_equal2(item1, item2, dtsc.sEqualMode(), dtsc, dtsc.getAtomicComparator())) return BooleanValue.FALSE;
			}
		}
		// The second sequence must be exhausted too
		item2 = iter2.next();
		// Reaching this point means item1 is null, so item2 decides the result. For example, with
		// two items in the first sequence and three in the second, a third item is still left here
		// and the result is false.
		return BooleanValue.get((item1 == null && item2 == null));
	}

}
