/*
 * Models the xbrli:entity element of a context: an identifier child that carries a scheme
 * attribute and a text value, plus an optional segment child. Scheme and identifier reads and
 * writes all go through getOrCreateIdentifierNode, so even reading them adds an empty identifier
 * child when none exists. equals compares scheme and identifier with xEqual under the container's
 * mode, then the segments, treating a missing segment like an empty one. hashCode follows that
 * rule and caches its result, and EntityComparator orders entities by trimmed identifier, then by
 * scheme.
 */
package com.elbeno.xbrl.om.instance;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.value.StringValue;

public class XBRLEntity extends XMLFragment implements Cloneable {
	
	private static final long serialVersionUID = 7375722429843375722L;
	/**
	 * The same xbrli:entity name in two forms; the javax QName takes namespace, local name,
	 * prefix, while the Saxon StructuredQName takes prefix, namespace, local name.
	 */
	public static final QName entity = new QName("http://www.xbrl.org/2003/instance", "entity", "xbrli");
	public static final StructuredQName sqnEntity = new StructuredQName("xbrli", "http://www.xbrl.org/2003/instance", "entity");
	/**
	 * Stamped by make and by both public constructors; the private copy constructors do not set
	 * it.
	 */
	protected static final int typeAnnotation = 2008;
	/**
	 * Shared comparator; EntityComparator has no fields, so one instance can serve every caller.
	 */
	public static EntityComparator EntityComparatorInstance = new EntityComparator();
	private XBRLEntity(DTSContainer container) {
		super(container);
	}
	private XBRLEntity(DTSContainer container, XBRLEntity other) {
		super(container, other);
	}
	/**
	 * Returns an entity with no children; the identifier child appears only when a setter or
	 * getter first calls getOrCreateIdentifierNode.
	 */
	public static XBRLEntity make(DTSContainer container) {
		XBRLEntity entity = new XBRLEntity(container);
		entity.setTypeAnnotation(typeAnnotation);
		return entity;
	}
	// Re-types the first two child elements as identifier and segment nodes
	public XBRLEntity(XMLFragment other) {
		super(other);
		setTypeAnnotation(typeAnnotation);
		replace(other);
		Iterator<XMLFragment> iter = getElements();
		// With no child elements nothing is passed on, and with one child only the identifier step
		// runs. Children after the second are left untouched, and a child that already has the
		// target class is not passed to make again.
		if (iter.hasNext()) {
			XMLFragment first = iter.next();
			XMLFragment second = iter.hasNext()? iter.next():null;
			if (first != null && !(first instanceof XBRLIdentifier)) {
				XBRLIdentifier.make(first);
			}
			if (second != null && !(second instanceof XBRLSegment)) {
				XBRLSegment.make(second);
			}
		}
	}
	/**
	 * setIdentifier runs first and creates the identifier child, and setScheme then reuses it. A
	 * null identifier becomes empty text, a null scheme leaves no scheme attribute, and a null or
	 * element-less segment reaches replaceChild as null.
	 */
	public XBRLEntity(DTSContainer container, String scheme, String identifier, XBRLSegment segment) {
		super(container, entity);
		setTypeAnnotation(typeAnnotation);
		setIdentifier(identifier);
		setScheme(scheme);
		setSegment(segment);
	}
	private XBRLEntity(XBRLEntity other) {
		super(other);
	}
	@Override
	public XBRLEntity clone() {
		return new XBRLEntity(this);
	}
	@Override
	public XBRLEntity clone(DTSContainer container) {
		return new XBRLEntity(container, this);
	}
	public void setScheme(String scheme) {
		XBRLIdentifier iNode = getOrCreateIdentifierNode();
		// A null scheme removes the attribute instead of storing an empty value.
		if (scheme != null) {
			iNode.addAttribute(XBRLIdentifier.scheme, scheme);
		} else {
			iNode.delAttribute(XBRLIdentifier.scheme);
		}
	}
	public void setIdentifier(String identifier) {
		XBRLIdentifier iNode = getOrCreateIdentifierNode();
		// Null is stored as empty text, so after this call the identifier node exists and has a
		// value.
		if (identifier == null) {
			identifier = "";
		}
		iNode.setValue(identifier);
	}
	public void setSegment(XBRLSegment segment) {
		XBRLSegment oldSegment = getSegment(); 
		// A segment with no child elements is normalised to null, so a freshly made segment must
		// be filled before it is set.
		if (segment == null || segment.getNumberOfElements() == 0) {
			segment = null;
		}
		replaceChild(oldSegment, segment);
	}
	public String getScheme() {
		// Has the side effect of adding an empty identifier child when the entity has none.
		return getOrCreateIdentifierNode().getAttributeValue(XBRLIdentifier.scheme);
	}
	public String getIdentifier() {
		// Null text becomes "" and surrounding whitespace is trimmed, so "  ABC " is returned as
		// "ABC".
		String value = getOrCreateIdentifierNode().getStringValue();
		if (value == null) {
			value = "";
		}
		return value.trim();
	}
	public XBRLIdentifier getOrCreateIdentifierNode() {
		XBRLIdentifier iNode = getIdentifierNode();
		if (iNode == null) {
			iNode = XBRLIdentifier.make(getContainer());
			addChild(iNode);
		}
		return iNode;
	}
	public XBRLIdentifier getIdentifierNode() {
		
		LinkedList<Class<? extends XMLFragment>> path = new LinkedList<Class<? extends XMLFragment>>();
		
		path.add(XBRLIdentifier.class);
		return (XBRLIdentifier)findFirstNodeOfClass(path);
	}
	public XBRLSegment getSegment() {
		
		LinkedList<Class<? extends XMLFragment>> path = new LinkedList<Class<? extends XMLFragment>>();
		
		path.add(XBRLIdentifier.class);
		path.add(XBRLSegment.class);
		return (XBRLSegment)findFirstNodeOfClass(path);
	}
	/**
	 * A newly made segment is returned without being added as a child; to attach it, fill it and
	 * pass it to setSegment.
	 */
	public XBRLSegment getOrCreateSegment() {
		XBRLSegment segment = getSegment();
		if (segment == null) {
			segment = XBRLSegment.make(getContainer());
		}
		return segment;
	}
	@Override
	public boolean equals(Object object) {
		if(this == object) {
            return true;
		}
		if(object instanceof XBRLEntity) {
			XBRLEntity other = (XBRLEntity) object;
			// Check if we have scheme, identifier and segment, if any
			// return true for the equality test
			boolean strict = true;
			DTSContainer container = getContainer();
			// Without a container the comparison defaults to strict mode.
			if (container != null) {
				strict = container.xEqualMode();
			}
			// FOR Scheme  
			if(!xEqual(new StringValue(getScheme()), new StringValue(other.getScheme()), strict)) {
				return false;
			}
			// FOR identifier
			if(!xEqual(new StringValue(getIdentifier()), new StringValue(other.getIdentifier()), strict)) {
				return false;
			}
			// FOR Segment
			XBRLSegment segment = getSegment();
			XBRLSegment otherSegment = other.getSegment();
			// A null segment and an empty one count as the same. For example, with segment null
			// and otherSegment empty, both halves of this test are false, the equals check below
			// is skipped because one side is null, and the entities are equal.
			if ((segment == null || segment.isEmpty()) && (otherSegment != null && !otherSegment.isEmpty())
			|| (otherSegment == null || otherSegment.isEmpty()) && (segment != null && !segment.isEmpty())) {
				return false;
			}
			if (segment != null && otherSegment != null) {
				if (!segment.equals(otherSegment)) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}
	@Override
	public boolean s_equal2(Object object) {
		return equals(object);
	}	
	@Override
	public synchronized int hashCode() {
		// The cached value is returned even if children change later.
		if (cachedHash != null) {
			return cachedHash;
		}
		final int prime = 31;
		int result = 1;
		XBRLIdentifier identifier = getIdentifierNode();
		// Matches equals on segments: a null or empty segment adds 0. With no identifier and no
		// segment the result is 31*1+1 = 32, then 31*32+0 = 992.
		result = prime * result + ((identifier == null) ? 1 : identifier.hashCode());
		XBRLSegment segment = getSegment();
		result = prime * result + ((segment == null || segment.isEmpty()) ? 0 : segment.hashCode());
		cachedHash = result;
		bChangeHashEnabled = true;
		return cachedHash;
	}
	@Override
	public XBRLEntity generateNode() throws XBRLSerializationException {
		return this;
	}
	@Override
	public XdmValue getValue() {
		return null;
	}
	/**
	 * Identifiers are compared after trimming, and a null scheme counts as "". For example, ("A",
	 * null) against ("A", "x") compares "" with "x" and returns a negative number. Both getters
	 * may add an identifier child to entities that lack one.
	 */
	public static class EntityComparator implements Comparator<XBRLEntity> {
		@Override
		public int compare(XBRLEntity arg0, XBRLEntity arg1) {
			String s1 = arg0.getIdentifier();
			String s2 = arg1.getIdentifier();
			if (s1.equals(s2)) {
				String sc1 = arg0.getScheme();
				String sc2 = arg1.getScheme();
				return (sc1 == null ? "" : sc1).compareTo(sc2 == null ? "" : sc2);
			}
			return s1.compareTo(s2);
		}	
	}
}
