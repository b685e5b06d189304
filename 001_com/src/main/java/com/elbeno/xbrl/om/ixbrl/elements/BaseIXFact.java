/*
 * Common base for inline fact elements, used in both directions. The fact-taking constructor
 * writes the element id, ix:name and nil from an XBRLFact. When reading, subclasses' getFact call
 * setName, setAttributes and setNil to rebuild a fact. addRelationships turns the inherited
 * relationship lists into arcs in footnote extended links of the fact's instance. It also hands
 * relationships on to other inline elements. Footnote references are kept as one space-separated
 * ix:footnoteRefs attribute, which addIXFootnoteRef extends without duplicates.
 */
package com.elbeno.xbrl.om.ixbrl.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLInconsistentDTSException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.FootnoteLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.sax.IXBRLKeyElementsInterceptor;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.QNameValue;

/**
 * Base class for (fractions|fractionItem|nonFraction|nonNumeric).
 * 
 */
public abstract class BaseIXFact extends BaseIXElement {
	private static final long serialVersionUID = 6964057386277923951L;

	public BaseIXFact(DTSContainer container) {
		super(container);
	}

	/**
	 * The order matters: setIXNil must run here, because subclasses such as BaseIXFactNumeric call
	 * isNil right after this constructor.
	 */
	protected BaseIXFact(HTMLDocumentImpl ownerDocument, QName nodeName, XBRLFact fact, int id) {
		super(ownerDocument, nodeName);
		setIXId(id);
		setIXName(fact);
		setIXNil(fact);
	}

	/**
	 * Splits on single spaces, so "fn1 fn2" gives two ids. It returns null when the attribute is
	 * absent, which lets addIXFootnoteRef tell "no refs yet" apart from an existing list.
	 */
	private String[] footnoteRefs() {
		String refs = getIXFootnoteRefs();
		if (refs != null) {
			return refs.split(" ");
		} else {
			return null;
		}
	}

	/**
	 * Returns an instance of XBRLFact represented by this inline element.
	 * 
	 * @param propertySet
	 *            a set of elements that defines the property set for
	 *            transformation phase.
	 */
	public abstract XBRLFact getFact(IXBRLKeyElementsInterceptor propertySet) throws XPathException;

	private void setIXName(XBRLFact fact) {
		final QName qname = fact.getNodeName();
		setAttribute(IX10Attributes.qnIXName, new QNameValue(qname.getPrefix(), qname.getNamespaceURI(), qname.getLocalPart()));
	}

	/**
	 * Reverses the effect of the setIXName(XBRLFact) method, for use in the SAX
	 * parser.
	 */
	protected void setName(XBRLFact fact) {
		// ix:name is read back as a typed QName. This mirrors setIXName, which wrote the prefix,
		// namespace and local part.
		fact.setNodeName(getAttributeQNameValue(IX10Attributes.qnIXName));
		String idValue = getAttributeValue(idQName);
		// The fact gets an id only when the element carries one; otherwise its id is left
		// untouched.
		if (idValue != null)
			try {
				fact.setId(idValue);
			} catch (XBRLInconsistentDTSException e) {
				// can't happen
			}
	}

	protected void setAttributes(XBRLFact fact, IXBRLKeyElementsInterceptor propertySet) {
		// Copies each attribute name reported by the property set onto the fact, with its typed
		// atomic value rather than its string text.
		Set<QName> attributes = propertySet.getIxOtherAttrs(this, true, false, null);
		for (QName attrName : attributes) {
			fact.addAttribute(attrName, getAttributeAtomicValue(attrName));
		}

	}

	private void setIXFootnoteRefs(String refs) {
		setAttribute(IX10Attributes.qnIXFootnoteRefs, refs);
	}

	private void setIXId(int id) {
		// The numeric id becomes the suffix of the element id: 7 gives "idfact7".
		setAttributeId(String.format("idfact%d", id));
	}

	private void setIXNil(XBRLFact fact) {
		setNil(fact.isNil());
	}

	/**
	 * Sets the order of a tuple member.
	 * 
	 * @param order
	 *            the ix:order value.
	 */
	public void setIXOrder(int order) {
		setAttribute(IX10Attributes.qnIXOrder, String.valueOf(order));
	}

	/**
	 * Sets the reference to the parent fact of this ix:fact element,
	 * ix:tupleRef.
	 * 
	 * @param factId
	 *            the name of the fact.
	 */
	public void setIXTupleRef(String factId) {
		setAttribute(IX10Attributes.qnIXTupleRef, factId);
	}

	protected boolean setNil(XBRLFact fact) {
		// A missing nil attribute defaults to false. The method then returns false and adds
		// nothing, and getFact in BaseIXFactNumeric takes that as the signal to read the value,
		// decimals and precision.
		if (getAttributeBooleanValue(nil, false)) {
			fact.addAttribute(nil, true);
			return true;
		}
		return false;
	}

	/**
	 * Comparison of a pair of ix:fact elements.
	 * 
	 * @param fact
	 *            to compare.
	 * @param propertySet
	 *            a set of elements that defines the property set for
	 *            transformation phase.
	 * @return true if transformations are equivalent.
	 */
	public abstract boolean isEquivalent(BaseIXFact fact, IXBRLKeyElementsInterceptor propertySet);

	/**
	 * Counts the attributes first, because the loop walks only this element's set. Equal sizes
	 * plus equal string values for each of this element's names make the two sets equivalent.
	 */
	protected boolean equivalentAttributeSet(BaseIXFact fact, IXBRLKeyElementsInterceptor propertySet) {
		Set<QName> attributes1 = propertySet.getIxOtherAttrs(this, false, false, null);
		Set<QName> attributes2 = propertySet.getIxOtherAttrs(fact, false, false, null);
		if (attributes1.size() != attributes2.size()) {
			return false;
		}
		for (QName name : attributes1) {
			if (!getAttributeValue(name).equals(fact.getAttributeValue(name))) {
				return false;
			}
		}
		return true;
	}

	protected String getIXFootnoteRefs() {
		return getAttributeValue(IX10Attributes.qnIXFootnoteRefs);
	}

	private String getTitle(IXBRLKeyElementsInterceptor propertySet, String idValue) {
		// A title is found only when the id resolves to a footnote element. Any other node, or
		// none, gives null, and the arc is then left without a title.
		NodeInfo idNode = propertySet.getIXElementById(idValue);
		if (idNode instanceof BaseIXFootnote) {
			return idNode.getAttributeValue("", "title");
		} else {
			return null;
		}
	}

	/**
	 * For each outgoing relationship, finds the footnote extended link whose role equals the
	 * relationship's link role, creating a FootnoteLinkbase on the fact's instance if none
	 * matches. It then resolves each target id: an inline element is given the relationship on its
	 * to-list, while a generated XMLFragment gets an arc from the fact. Incoming relationships
	 * follow the same steps with the direction reversed.
	 */
	public void addRelationships(IXBRLKeyElementsInterceptor propertySet, XBRLFact fact) throws XPathException {
		XBRLInstance instance = null;
		XBRLInstanceRootNode instanceRoot = null;

		// Create a footnote link or retrieve one.

		for (BaseIXRelationship relationship : relationshipsFrom) {
			if (instance == null) {
				instance = fact.getInstance();
			}
			if (instanceRoot == null) {
				instanceRoot = instance.getInstanceRootNode();
			}

			String link = relationship.getLinkRole();
			Iterator<XBRLExtendedLink> linkIter = fact.getInstance().getDocumentRootNode().getExtendedLinks();
			XBRLExtendedLink extendedLink = null;
			// Stops at the first link whose role string equals the wanted role. Later links with
			// the same role are never used.
			while (extendedLink == null && linkIter.hasNext()) {
				XBRLExtendedLink xl = linkIter.next();
				if (xl.getRole().equals(link)) {
					extendedLink = xl;
				}
			}
			if (extendedLink == null) {
				// if not found, create one.
				XBRLRoleType roletype = new XBRLRoleType(fact.getContainer(), true);
				roletype.setRoleAndArcroleURI(link);
				extendedLink = new FootnoteLinkbase(instance, roletype);
			}

			for (String idValue : relationship.toRefs()) {
				NodeInfo node = propertySet.getGeneratedElementById(idValue, extendedLink);
				// For an inline element, no arc is made here. The relationship is only recorded on
				// that element's to-list, leaving the arc to be made from its side.
				if (node instanceof BaseIXElement) {
					BaseIXElement element = (BaseIXElement) node;
					element.addToIXRelationship(relationship);
				} else if (node instanceof XMLFragment) {
					// link up - create the relationship.
					XBRLArcroleType arcRole = new XBRLArcroleType(fact.getContainer(), true);
					arcRole.setRoleAndArcroleURI(relationship.getArcrole());
					XBRLRelationship xrr = null;
					try {
						// The arc runs from this fact to the fragment. A validation failure leaves
						// xrr null, which skips the title step below.
						xrr = XBRLRelationship.make(extendedLink, FootnoteLinkbase.standard_arc, fact, (XMLFragment) node,
								arcRole, null, false);
					} catch (XBRLValidationException e) {
						// can't go wrong - list null
					}
					// The title is looked up by the target id, so it is set only when the target
					// is a footnote element.
					String title = getTitle(propertySet, idValue);
					if (xrr != null && title != null) {
						try {
							xrr.setTitle(title);
						} catch (XBRLValidationException e) {
							// can't go wrong - parameter is valid
						}
					}
				}
			}

		}
		for (BaseIXRelationship relationship : relationshipsTo) {
			if (instance == null) {
				instance = fact.getInstance();
			}
			if (instanceRoot == null) {
				instanceRoot = instance.getInstanceRootNode();
			}

			String link = relationship.getLinkRole();
			Iterator<XBRLExtendedLink> linkIter = fact.getInstance().getDocumentRootNode().getExtendedLinks();
			XBRLExtendedLink extendedLink = null;
			while (extendedLink == null && linkIter.hasNext()) {
				XBRLExtendedLink xl = linkIter.next();
				if (xl.getRole().equals(link)) {
					extendedLink = xl;
				}
			}
			if (extendedLink == null) {
				// if not found, create one.
				XBRLRoleType roletype = new XBRLRoleType(fact.getContainer(), true);
				roletype.setRoleAndArcroleURI(link);
				extendedLink = new FootnoteLinkbase(instance, roletype);
			}

			// The reverse pass: the ids come from the relationship's from side, and inline sources
			// get the relationship on their from-list.
			for (String idValue : relationship.fromRefs()) {
				NodeInfo node = propertySet.getGeneratedElementById(idValue, extendedLink);
				if (node instanceof BaseIXElement) {
					BaseIXElement element = (BaseIXElement) node;
					element.addFromIXRelationship(relationship);
				} else if (node instanceof XMLFragment) {
					// link up - create the relationship.
					XBRLArcroleType arcRole = new XBRLArcroleType(fact.getContainer(), true);
					arcRole.setRoleAndArcroleURI(relationship.getArcrole());
					XBRLRelationship xrr = null;
					try {
						// The arc runs from the fragment to this fact, the opposite of the first
						// loop.
						xrr = XBRLRelationship.make(extendedLink, FootnoteLinkbase.standard_arc, (XMLFragment) node, fact,
								arcRole, null, false);
					} catch (XBRLValidationException e) {
						// can't go wrong - list null
					}
					// Here the title is looked up by this fact's own id rather than by the source
					// id.
					String title = getTitle(propertySet, fact.getId());
					if (xrr != null && title != null) {
						try {
							xrr.setTitle(title);
						} catch (XBRLValidationException e) {
							//can't go wrong - title is known.
						}
					}
				}
			}

		}

		// Emptying the to-list stops a second call from making the incoming arcs again. The
		// from-list is kept as it is.
		relationshipsTo.clear();

	}

	/**
	 * Adds an id to ix:footnoteRefs unless it is already there. With refs "fn1 fn2", adding "fn2"
	 * changes nothing, while adding "fn3" gives "fn1 fn2 fn3".
	 */
	public void addIXFootnoteRef(String footnoteId) {
		String[] refs = footnoteRefs();
		if (refs == null) {
			setIXFootnoteRefs(footnoteId);
		} else {
			for (int i = 0; i < refs.length; i++) {
				if (refs[i].equals(footnoteId)) {
					return;
				}
			}
			// Rebuilds the value from the current attribute text plus one space and the new id.
			setIXFootnoteRefs(String.format("%s %s", getIXFootnoteRefs(), footnoteId));
		}
	}

}
