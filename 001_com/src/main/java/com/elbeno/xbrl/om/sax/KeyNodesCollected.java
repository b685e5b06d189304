package com.elbeno.xbrl.om.sax;

import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.XdmNode;

/**
 * The Class KeyNodesCollected.
 */
public class KeyNodesCollected {
	/**
	 * Two indexes over the same nodes: by element name, and in insertion order. Every change must
	 * update both, or get() and allNodes() will disagree.
	 */
	private HashMap<QName, List<NodeInfo>> byNodeName = new HashMap<QName, List<NodeInfo>>();
	private LinkedList<NodeInfo> byDocumentOrder = new LinkedList<NodeInfo>();

	/**
	 * Gets all nodes with the given name.
	 * 
	 * @param name
	 * @return the nodes, or null if there are none
	 */
	public List<NodeInfo> get(QName name) {
		return this.byNodeName.get(name);
	}
	
    /**
     * Removes all nodes with the given name.
     *
     * @param name the name
     */
    public void remove(QName name) {
		// Each node is removed from the ordered list by a linear scan of that list.
		List<NodeInfo> rn = this.byNodeName.remove(name);
		if (rn != null) {
			for (NodeInfo ni : rn) {
				this.byDocumentOrder.remove(ni);
			}
		}
	}

	/**
	 * Removes the node.
	 * 
	 * @param ni
	 */
	public void remove(NodeInfo ni) {
		// The name index is only updated when the node was present. The key is rebuilt from the
		// node and must equal the QName that add() derived, or the node stays in byNodeName.
		if (this.byDocumentOrder.remove(ni)) {
			QName elementName = XMLTools.javaxQName(new XdmNode(ni).getNodeName());
			List<NodeInfo> lst = this.byNodeName.get(elementName);
			// A list is dropped once it becomes empty, so get() returns null rather than an empty
			// list.
			if (lst != null)
				if (lst.remove(ni))
					if (lst.size() == 0)
						this.byNodeName.remove(elementName);
		}
	}

	/**
	 * All nodes.
	 * 
	 * @return the collection
	 */
	public Collection<NodeInfo> allNodes() {
		// Returns the live internal list, not a copy. Changes made through it bypass byNodeName.
		return this.byDocumentOrder;
	}

	/**
	 * Clear.
	 */
	public void clear() {
		this.byDocumentOrder.clear();
		this.byNodeName.clear();
	}

	/**
	 * Adds the node.
	 * 
	 * @param ni
	 */
	public void add(NodeInfo ni) {
		this.byDocumentOrder.add(ni);
		// Names come from the node's own name pool, so nodes from different pools with equal names
		// share one list.
		StructuredQName nname = ni.getNamePool().getStructuredQName(ni.getNameCode());
		QName elementName = nname.toJaxpQName();
		List<NodeInfo> lst = this.byNodeName.get(elementName);
		if (lst == null) {
			lst = new LinkedList<NodeInfo>();
			this.byNodeName.put(elementName, lst);
		}
		lst.add(ni);
	}

	/**
	 * Checks if is empty.
	 * 
	 * @return true, if is empty
	 */
	public boolean isEmpty() {
		// Given that both indexes hold the same nodes, either one being empty means there are
		// none.
		return this.byDocumentOrder.isEmpty() || this.byNodeName.isEmpty();
	}

	/**
	 * @return an iterator over the nodes in document order
	 */
	public Iterator<NodeInfo> iterator() {
		return new Iterator<NodeInfo>() {
			Iterator<NodeInfo> internalIterator = byDocumentOrder.iterator();
			private NodeInfo nicopy = null;

			@Override
			public boolean hasNext() {
				return internalIterator.hasNext();
			}

			@Override
			public NodeInfo next() {
				nicopy = internalIterator.next();
				return nicopy;
			}

			@Override
			public void remove() {
				// Valid only after next(). It removes the last returned node from both indexes.
				internalIterator.remove();
				QName elementName = XMLTools.javaxQName(new XdmNode(nicopy).getNodeName());
				List<NodeInfo> lst = KeyNodesCollected.this.byNodeName.get(elementName);
				if (lst != null)
					if (lst.remove(nicopy))
						if (lst.size() == 0)
							byNodeName.remove(elementName);
			}
		};
	}
}
