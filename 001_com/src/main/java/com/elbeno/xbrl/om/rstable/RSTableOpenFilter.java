/*
 * Wraps an rstable table.openFilter resource holding an XPath expression and a close flag, and
 * applies it to narrow a set of values. filter binds the set to the variable $s through
 * LocalSequence and SequenceIteratorWraperSet, which turn each member into a Saxon item. It then
 * evaluates the expression and keeps only the members that appear in the result. Results come back
 * through toObject, which turns QName values into javax QNames so they can compare equal with set
 * members of that type.
 */
package com.elbeno.xbrl.om.rstable;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;

/**
 * Implementation of the rstable table.openFilter element
 */
public class RSTableOpenFilter extends RSTableEvaluableResource {

	private static final long serialVersionUID = 6017311886178035839L;
	public static final QName tableOpenFilterNode = new QName(
			RSTableProcessor.namespace, "table.openFilter",
			RSTableProcessor.prefix);

	public static final QName expressionAttribute = new QName("expression");

	public static final QName closeAttribute = new QName("close");

	/**
	 * replaces current fragment with openFilter fragment
	 * 
	 * @param link
	 *            Extended link containing fragment
	 * @param node
	 *            fragment
	 */
	public RSTableOpenFilter(XBRLExtendedLink link, XMLFragment node) {
		super(link, node);
		this.replace(node);
	}

	/**
	 * creates new openFilter from transformed node
	 * 
	 * @param node
	 *            fragment
	 */
	public RSTableOpenFilter(XBRLResource node) {
		super(node);
	}

	public static RSTableOpenFilter make(XBRLResource r) {
		return new RSTableOpenFilter(r);
	}

	/**
	 * creates new openFilter in link
	 * 
	 * @param link
	 */
	public RSTableOpenFilter(XBRLExtendedLink link) {
		this(link, true);
	}

	/**
	 * creates new openFilter in link
	 * 
	 * @param link
	 */
	public RSTableOpenFilter(XBRLExtendedLink link, boolean create) {
		super(link, tableOpenFilterNode, create);
	}

	public String getExpression() {
		return getAttribute(expressionAttribute).getStringValue();
	}

	public void setExpression(String expression) {
		addAttribute(expressionAttribute, expression);
	}

	/**
	 * Closed is stored as the absence of the close attribute: true removes it and false writes
	 * close=false, which matches isClose defaulting to true.
	 */
	public void setClose(boolean close) {
		if (close)
			delAttribute(closeAttribute);
		else
			addAttribute(closeAttribute, close);
	}

	public boolean isClose() {
		return getAttributeBooleanValue(closeAttribute, true);
	}

	/**
	 * Changes baseSet in place. With no compiler, or when compiling or evaluating throws
	 * SaxonApiException, the set stays as it was. Example: with baseSet {a, b, c} and an
	 * expression that returns a and c, the set becomes {a, c}.
	 */
	public <T> void filter(Set<T> baseSet) {
		XPathCompiler compiler = getXPathCompiler();
		if (compiler != null) {
			try {
				// The expression sees the set as $s, and the variable must be declared on the
				// compiler before compile is called.
				net.sf.saxon.s9api.QName variableName = new net.sf.saxon.s9api.QName("s");
				compiler.declareVariable(variableName);
				XPathExecutable expression = compiler.compile(getExpression());
				XPathSelector selector = expression.load();
				selector.setVariable(variableName, toXdmValue(baseSet));
				XdmValue eValue = selector.evaluate();

				// retainAll relies on equals between the original members and the converted
				// results, so a member survives only if it converts to an item and back to an
				// equal object.
				baseSet.retainAll(this.<T> toSet(eValue));
			} catch (SaxonApiException e) {
				return;
			}
		}
	}

	private <T> Set<T> toSet(XdmValue value) {
		Set<T> ret = new LinkedHashSet<T>();
		XdmSequenceIterator xIter = value.iterator();
		while (xIter.hasNext()) {
			XdmItem v = xIter.next();
			ret.add(this.<T> toObject(v));
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	private <T> T toObject(XdmItem v) {
		Sequence o = v.getUnderlyingValue();
		if (o instanceof QNameValue) {
			QNameValue qnV = (QNameValue) o;
			return (T) XMLTools.javaxQName(qnV);
		} else {
			return (T) o;
		}
	}

	/**
	 * Only nodes, javax QNames (turned into QNameValue) and atomic values map to items; any other
	 * object yields null.
	 */
	private Item toItem(Object v) {
		if (v instanceof NodeInfo)
			return (NodeInfo) v;
		if (v instanceof QName)
			return XMLTools.qnameValue((QName) v);
		if (v instanceof AtomicValue)
			return (AtomicValue) v;
		return null;
	}

	private <T> XdmValue toXdmValue(Set<T> baseSet) {
		return XdmValue.wrap(new LocalSequence(baseSet));
	}

	/**
	 * Presents the set to Saxon as a Sequence by holding a reference to it; each iterate call
	 * starts a new pass over the set.
	 */
	private class LocalSequence implements Sequence {
		@SuppressWarnings("rawtypes")
		Set set;

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public <T> LocalSequence(Set<T> baseSet) {
			this.set = baseSet;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Item head() throws XPathException {
			// Returns the first member in the set's iteration order, or null for an empty set.
			if (set.iterator().hasNext()) {
				return toItem(set.iterator().next());
			}
			return null;
		}

		@Override
		public SequenceIterator iterate() throws XPathException {

			return new SequenceIteratorWraperSet(set);
		}
	}

	/**
	 * Walks a set for Saxon and returns null once the members run out, which Saxon reads as the
	 * end of the sequence.
	 */
	private class SequenceIteratorWraperSet implements SequenceIterator {

		Set<Object> set;
		Iterator<Object> xIter;

		@SuppressWarnings({ "rawtypes", "unchecked" })
		SequenceIteratorWraperSet(Set set) {
			this.set = set;
			xIter = set.iterator();
		}

		@Override
		public Item next() throws XPathException {
			if (xIter != null && xIter.hasNext()) {
				Object obj = xIter.next();
				return toItem(obj);
			}
			return null;
		}

		/**
		 * Close the iterator. This indicates to the supplier that no further
		 * calls on next() are required. This method must be called by any
		 * caller of the iterator that terminates early, before the end of the
		 * sequence is reached.
		 */

		public void close() {
			// Dropping the iterator makes every later next call return null.
			xIter = null;
		}

		@Override
		public SequenceIterator getAnother() throws XPathException {
			return new SequenceIteratorWraperSet(set);
		}

		public int getProperties() {
			return 0;
		}
	}
}
