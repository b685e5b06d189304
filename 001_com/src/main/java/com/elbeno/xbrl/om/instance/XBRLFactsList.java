/*
 * Contract for a list of XBRL facts held under a parent list, which may be an instance, a tuple or
 * none. XBRLFactsContainer calls removeFact and removeFacts on its parent before dropping its own
 * entries. It also evaluates getXPath on the parent to read the parent's child facts lazily.
 */
package com.elbeno.xbrl.om.instance;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.XPathOnXMLFragment;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;

import java.util.Iterator;
import java.util.Set;

import net.sf.saxon.s9api.XdmNode;

public interface XBRLFactsList {

	XMLFragment getParentXBRL();

	void setParent(XBRLFactsList parentXBRL);

	boolean add(XBRLFact fact);

	void add(int index, XBRLFact fact);

	XBRLFact get(int pos);

	boolean remove(XBRLFact fact);

	/**
	 * XBRLFactsContainer.remove drops its own entry only when this returns true.
	 */
	boolean removeFact(XBRLFact fact);

	boolean remove(Set<XBRLFact> s);

	boolean removeFacts(Set<XBRLFact> s);

	XBRLInstance getInstance();

	Iterator<XBRLFact> iterator();

	Iterator<XBRLFact> iterator2();

	int size();

	Iterator<XBRLFactItem> getItems();

	Iterator<XBRLFactItem> getItems(XBRLItem ref);

	Iterator<XBRLFactItem> getItemsSg(XBRLItem ref);

	Iterator<XBRLFactTuple> getTuples();

	Iterator<XBRLFactTuple> getTuples(XBRLTuple ref);

	Iterator<XBRLFactTuple> getTuplesSg(XBRLTuple ref);

	int getNumberOfItems();

	int getNumberOfTuples();

	DTSContainer getContainer();

	XdmNode getDocument();

	String getXPathToRoot();

	int indexOf(XBRLFact fact);

	int indexOf(XBRLFact fact, int fromIndex);

	void clear() throws Throwable;

	@Override
	int hashCode();

	@Override
	boolean equals(Object obj);

	/**
	 * XBRLFactsContainer.readContent evaluates an item, tuple or nil-element query through this
	 * when it loads facts from a document.
	 */
	XPathOnXMLFragment getXPath();
}
