package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.CalculationLinkbase;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.LabelLinkbase;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.XMLTools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.xml.namespace.QName;

import net.sf.saxon.trans.XPathException;

/**
 * Implements the TreeNode interface for use in a JTree.
 */


public class XBRLTreeNode implements MutableTreeNode {
	private XMLFragment node;
	private XBRLTreeWalker walker;
	private XBRLRoleType labelRole;
	private String weight;
	private MutableTreeNode[] children = null;
	private MutableTreeNode parent = null;
	private Map<String,Collection<String>> label = null;
    private String hash=null;
    private String nodeName=null;
    private Collection<XBRLRoleType> labelRoles=null;


	/**
	 * A null fragment is rejected. A null label role falls back to the standard label role, so
	 * label matching always has a role to compare against.
	 */
	public XBRLTreeNode(XBRLTreeNode _parent, XMLFragment nodeInit, XBRLTreeWalker twInit, XBRLRoleType labelRoleInit, String weightInit) {
		if (nodeInit == null) {
			throw new NullPointerException("Node cannot be null building an XBRLTreeNode");
		} else {
			node = nodeInit;
            parent = _parent;
			walker = twInit;
			labelRole =  labelRoleInit;
            if (labelRoleInit==null) labelRole=node.getContainer().getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/label");
			weight = weightInit;
		}
	}

	/**
	 * A null array replaces the role list with the defaults; otherwise the roles are appended to
	 * any already set. Labels are cached on the first getLabel call, so roles set afterwards have
	 * no effect.
	 */
	public void setLabelsRoles(XBRLRoleType[] roles){
		if (roles==null) setDefaultRoles();
		else {
			if (labelRoles == null) labelRoles = new LinkedList<XBRLRoleType>();
			for (XBRLRoleType role : roles) {
				labelRoles.add(role);
			}
		}
	}
	/**
	 * Identity is the wrapped fragment only. Two nodes for the same concept at different places in
	 * the tree are equal, so getIndex and remove(child) act on the first match.
	 */
	public int hashCode() {
		return getNode().hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof XBRLTreeNode) {
			return node.equals(((XBRLTreeNode) obj).getNode());
		} else
			return false;
	}


	public XMLFragment getNode() {
		return node;
	}

	/**
	 * returns the label according with the xlinklang (Language) passed as argument on the it Iterator pased as argument
	 *
     * @param it lang
	 * @return Collection<String> with labels.
	 */
	public Collection<String> getLabel(Iterator<String> it) {
		// Labels are loaded once, on the first call, then looked up by language. The iterator's
		// languages are tried in order, and the first one with labels wins.
		if (label != null) {
			Collection<String> l = null;
			while (it.hasNext() && (l == null)) {
				l = label.get(it.next());
			}
			if (l != null) {
				return l;
			} else {
				// When no requested language has a label, the node name is used instead.
				List<String> defaultLabel = new LinkedList<String>();
				StringBuilder dummy = new StringBuilder();
				dummy.append(getNodeName());
				defaultLabel.add(dummy.toString());
				return defaultLabel;
			}
		} else {
			// The cache stays non-null even when nothing is found, so the search runs once per
			// node.
			label = new HashMap<String,Collection<String>>(1);

			if (labelRoles == null) setDefaultRoles();

			// Let us look for the labels
			XBRLArcroleType conceptLabelArcRole = node.getContainer().getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label");
			Iterator<XBRLRoleType> iRole = labelRoles.iterator();
			// Link roles are scanned in order, and scanning stops at the first role that yields
			// any label. Labels from later roles are never merged in.
			while (iRole.hasNext() && label.size() == 0) {
				XBRLRoleType linkRole = iRole.next();
				DTSBase labelbase = node.getContainer().getBase(LabelLinkbase.lbType, linkRole);
				Iterator<XBRLRelationship> iLabels = node.getFromRelationships(conceptLabelArcRole, labelbase);
				while (iLabels.hasNext()) {
					XBRLRelationship rel = iLabels.next();
					XMLFragment resNode = rel.getTo();
					if (resNode instanceof XBRLResource) {
						XBRLResource labelResource = (XBRLResource) resNode;
						XBRLRoleType roleType = labelResource.getRoleType();
						if (roleType != null) {
							// Only label resources whose role is this node's preferred label role
							// are kept.
							if (roleType.equals(labelRole)) {
								try {
									String sLabel = labelResource.getValue().getUnderlyingValue().head().getStringValue();
									Collection<String> labelsOfLang = label.get(labelResource.getLang());
									if (labelsOfLang == null) {
										labelsOfLang = new LinkedList<String>();
										label.put(labelResource.getLang(), labelsOfLang);
									}
									labelsOfLang.add(tuneLabel(sLabel));
								} catch (XPathException e) {
									// A label whose value cannot be read is skipped; the rest are
									// still collected.
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
			// The label cache is now set, so this recursive call goes straight to the lookup
			// branch and ends there.
			return getLabel(it);
		}
	}

	/**
	 * In summation-item trees the weight is shown before the label. For example, weight "-1" and
	 * label "Cost" give "(-1) ✕ Cost". Without a weight the label is unchanged.
	 */
	private String tuneLabel(String label) {
		if ((walker != null) && (
			(   "http://www.xbrl.org/2003/arcrole/summation-item".equals(walker.getArcrole().getRoleAndArcroleURI())))) {
			return (weight == null) ? label : "(" + weight + ") \u2715 " + label;
		} else
			return label;
	}

    /**
     * The standard link role goes first so its labels win over other label linkbase roles. The
     * other roles follow in container order, without repeating the standard one.
     */
    private void setDefaultRoles() {
		// No roles specified, so let us fill with the default roles.
        labelRoles = new LinkedList<XBRLRoleType>();
		XBRLRoleType linkRole = node.getContainer().getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/link");

        labelRoles.add(linkRole);
		Iterator<XBRLRoleType> iRole2 = node.getContainer().getBaseRoles(LabelLinkbase.lbType);
		while (iRole2.hasNext()) {
			XBRLRoleType linkRole2 = iRole2.next();
			if (!linkRole2.equals(linkRole)) {
                labelRoles.add(linkRole2);
			}
		}
	}

	/**
	 * Children are built once and cached, then changed only by insert and remove. A node without a
	 * walker is always a leaf.
	 */
	public XBRLTreeNode[] getChildren() {
		if (children==null){
			List<XBRLRelationship> relationships = new LinkedList<XBRLRelationship>();
			if (walker == null)
				children = new XBRLTreeNode[0];
			else {
				Iterator<XBRLRelationship> relsIt = node.getFromRelationships(walker.getArcrole(), walker.getDTSBase());
				while (relsIt.hasNext()) {
					relationships.add(relsIt.next());
				}
				// Siblings are kept in arc order.
				Collections.sort(relationships, XBRLRelationship.OrderComparator);
                List<XBRLTreeNode> childList=new LinkedList<XBRLTreeNode>();
				for (XBRLRelationship rel : relationships) {
					/*
					If there is no XLink preferredLabel attribute on the arc, the default preferredLabel role is the standard
					label, http://www.xbrl.org/2003/role/label.
					*/
					XBRLRoleType preferredLabel = null;
					XBRLAttribute attr = rel.getAttribute(PresentationLinkbase.preferredLabel);
					String preferredLabelUri = null;
					if (attr != null) {
						preferredLabelUri = attr.getStringValue();
					}
					if (preferredLabelUri == null || preferredLabelUri.equals(""))
						preferredLabelUri = "http://www.xbrl.org/2003/role/label";
					
					try {
						// A role URI unknown to the container gives null here, which the child
						// constructor turns into the standard label role.
						preferredLabel = node.getContainer().getRoleType(preferredLabelUri).get(0);
					} catch (IndexOutOfBoundsException oob) {
						preferredLabel = null;
					}
					attr = rel.getAttribute(CalculationLinkbase.weight);
					String weight = null;
					if (attr != null) {
						weight = attr.getStringValue();
					}
					childList.add(new XBRLTreeNode(this, rel.getTo(), walker, preferredLabel,weight));
				}
                children = new XBRLTreeNode[childList.size()];
                children =childList.toArray(children);
			}} 
		return (XBRLTreeNode[]) children;
	}


	public XBRLTreeWalker getWalker() {
		return walker;
	}

	/**
	 * Requires a walker. Registers this node under the given number for the walker's getAt.
	 */
	public void setNumber(int num){
		walker.setAt(num, this);
	}
	public String getWeight() {
		return weight;
	}
	//********************************
	// MutableTreeNode Interface
	//********************************
	/**
	 * Returns the parent <code>TreeNode</code> of the receiver.
	 *
	 * @return the parent <code>TreeNode</code> of the receiver
	 * @see javax.swing.tree.TreeNode#getParent()
	 */
	public MutableTreeNode getParent() {
		return parent;
	}
	/**
	 * Cached. Element definitions give "{targetNamespace}localName"; other fragments drop their
	 * prefix before formatting.
	 */
	public String getNodeName() {
		if (nodeName==null){
			if (node instanceof XMLElementDefinition) {
			String localName = ((XMLElementDefinition) node).getName();
			String targetNamespace = ((XMLElementDefinition) node).getParentDocument().getTargetNamespace();
			nodeName = "{"+targetNamespace+"}" + localName;
		} else {
			QName qname = node.getNodeName();
			nodeName = XMLTools.qnameToString(new QName(qname.getNamespaceURI(),qname.getLocalPart()));
		}
		}
		return nodeName;
	}

	public XBRLRoleType getPreferredLabelRole() {
		return labelRole;
	}

	/**
	 * Uppercase hex of the MD5 of the node name's bytes in the platform default charset. It is
	 * always 32 characters and is cached after the first call.
	 */
	public String getHash() {
		if (hash == null) {
			MessageDigest md5;
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("MD5 is not a valid algorithm", e);
			}
			byte[] digest = md5.digest(getNodeName().getBytes());
			StringBuilder hashBuffer = new StringBuilder(32);
			synchronized (XBRLTreeNode.class) {
				for (int i = 0; i < digest.length; i++) {
					int high, low;
					// Bytes are signed, so they are shifted into 0..255 first. For example, -1
					// becomes 255 and prints "FF", and 10 prints "0A".
					high = (digest[i] < 0) ? 256 + digest[i] : (int) digest[i];
					low = high % 16;
					high /= 16;
					if (high > 9) {
						hashBuffer.append((char) ('A' + (high - 10)));
					} else {
						hashBuffer.append((char) ('0' + high));
					}
					if (low > 9) {
						hashBuffer.append((char) ('A' + (low - 10)));
					} else {
						hashBuffer.append((char) ('0' + low));
					}
				}
				hash = hashBuffer.toString();
			}
		}
		return hash;
	}

	/**
	 * Returns the children of the receiver as an <code>Enumeration</code>.
	 *
	 * @return the children of the receiver
	 * @see javax.swing.tree.TreeNode#children()
	 */
	public Enumeration<MutableTreeNode> children() {
		// The enumeration walks the array taken at this call, so later insert or remove calls are
		// not seen by it.
		final MutableTreeNode[] childrenNodes=getChildren();
		return new Enumeration<MutableTreeNode>() {
			int idx = 0;
			public boolean hasMoreElements() {
				return idx < childrenNodes.length;
			}
			public MutableTreeNode nextElement() {
				MutableTreeNode ret =childrenNodes[idx];
				idx++;
				return ret;
			}
		};
	}

	/**
	 * Returns true so that the receiver is allowed to have children.
	 *
	 * @return always returns true
	 * @see javax.swing.tree.TreeNode#getAllowsChildren()
	 */
	public boolean getAllowsChildren() {
		return true;
	}

	/**
	 * Returns the child of the receiver that is specified by
	 * <code>childIndex</code>.  If the passed in integer is outside of
	 * the bounds of the child array, a RunTime excepton is raised.
	 *
	 * @param childIndex an int giving the index of the child
	 * @see javax.swing.tree.TreeNode#getChildAt(int)
	 */
	public TreeNode getChildAt(int childIndex) {
		return getChildren()[childIndex];
	}

	/**
	 * Returns the number of childen in the receiver.
	 *
	 * @return the number of children in the receiver
	 * @see javax.swing.tree.TreeNode#getChildCount()
	 */
	public int getChildCount() {
		return getChildren().length;
	}

	/**
	 * Returns the index of the child specified.  If the specified node
	 * is not actually a child of the receiver, -1 is returned.
	 *
	 * @param child the TreeNode that is a child of the receiver
	 * @return and int giving the index of the child on the receiver
	 * @see javax.swing.tree.TreeNode#getIndex(TreeNode)
	 */
	public int getIndex(TreeNode child) {
		int idx = 0;
		for (XBRLTreeNode treeNode : getChildren()) {
			if (treeNode.equals(child)) {
				return idx;
			}
			idx++;
		}
		return -1;
	}

	/**
	 * Returns true if the receiver is a leaf.
	 *
	 * @return true if the receiver is a leaf
	 * @see javax.swing.tree.TreeNode#isLeaf()
	 */
	public boolean isLeaf() {
		return getChildren().length == 0;
	}

	/**
	 * Inserts a child at a given position.
	 *
	 * @param child a MutableTreeNode to be a child of the receiver
	 * @param index an int giving the position to insert the child
	 * @see javax.swing.tree.MutableTreeNode#insert(javax.swing.tree.MutableTreeNode,
	 *      int)
	 */
	public void insert(MutableTreeNode child, int index) {
		if (children==null)
			children = getChildren();

		XBRLTreeNode[] newChildren = new XBRLTreeNode[children.length + 1];
		System.arraycopy(children, 0, newChildren, 0, index);
		// Only XBRLTreeNode children are accepted, and index must lie between 0 and the child
		// count. The child's parent is not set here.
		newChildren[index] = (XBRLTreeNode) child;
		System.arraycopy(children, index, newChildren, index + 1, children.length - index);
		children = newChildren;
	}

	/**
	 * Removes the child at the given index.
	 *
	 * @param index an integer giving the index of the child to be removed
	 * @see javax.swing.tree.MutableTreeNode#remove(int)
	 */
	public void remove(int index) {
		if (children==null)
			children = getChildren();

		// Index must lie between 0 and the child count minus one.
		XBRLTreeNode[] newChildren = new XBRLTreeNode[children.length - 1];
		System.arraycopy(children, 0, newChildren, 0, index);
		System.arraycopy(children, index + 1, newChildren, index, children.length - index - 1);
		children = newChildren;
	}

	/**
	 * Removes the child specified from the receiver.
	 * Has no effect if the given child is not in the set of children
	 * of the receiver.
	 *
	 * @param child the MutableTreeNode to be removed
	 * @see javax.swing.tree.MutableTreeNode#remove(javax.swing.tree.MutableTreeNode)
	 */
	public void remove(MutableTreeNode child) {
		if (children==null)
			children = getChildren();

		int index = 0;
		for (MutableTreeNode childrenNode : children) {
			if (childrenNode.equals(child)) {
				remove(index);
				return;
			}
			index++;
		}
	}

	/**
	 * Removes the receiver from its parent, if it has one.
	 *
	 * @see javax.swing.tree.MutableTreeNode#removeFromParent()
	 */
	public void removeFromParent(){
		if (parent != null) 
parent.remove(this);
	}

	/**
	 * Sets the receiver's parent.
	 *
	 * @param newParent the new parent of the receiver
	 * @see javax.swing.tree.MutableTreeNode#setParent(javax.swing.tree.MutableTreeNode)
	 */
	public void setParent(MutableTreeNode newParent) {
		parent = newParent;
	}


	public void setUserObject(Object arg0) 
	{ 
		// Anything other than an XMLFragment is ignored. The name, hash, labels and children
		// cached from the previous fragment are kept.
		if (arg0 instanceof XMLFragment) node = (XMLFragment) arg0;
	}
}
