/*
 * Models one node in a tree of differences between a From DTS and a To DTS, and reads such trees
 * back from a versioning report. Each Event holds an integer type that indexes eventName and
 * eventDescription, a note, a parent link, a child vector and two EventNode sides, each wrapping
 * either an XMLFragment or an XBRLAttribute. Callers can build events through make and add, or
 * parse them with the NodeInfo and XBRLFactTuple constructors. Those constructors take the type
 * from the element name, resolve fromId against the From DTS and toId against the To DTS, and then
 * recurse into nested diff elements. The parent must be linked before the sides are resolved,
 * because node and attribute ids are looked up inside the parent event's own From or To fragment.
 */
package com.elbeno.xbrl.comparator;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XBRLNamespaceContext;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.versioning.VlVersioningProcessor;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.xpath.XPathEvaluator;

// this is the event class managed by the saved data
public class Event implements Serializable {
	private static final long serialVersionUID = +4113132757397161966L;
	private String note;
	private int type;
	/**
	 * The sides are transient, so after Java deserialization left and right are null and only
	 * type, note, children and parent survive.
	 */
	private transient EventNode left;
	private transient EventNode right;
	/**
	 * Every constructor replaces this null with an empty vector; add, insertElementAt and the
	 * remove methods recreate it if setChildren(null) cleared it.
	 */
	private Vector<Event> childrenDiffs = null;
	private Event parentDiff = null;
	/**
	 * Each code is an index into eventName and eventDescription, so both arrays must keep exactly
	 * this order; codes run from 0 to 43.
	 */
	public static final int UNKNOWN = 0;
	public static final int EV_CONCEPT_DELETE = 1;
	public static final int EV_CONCEPT_NEW = 2;
	public static final int EV_CONCEPT_NAMESPACE = 3;
	public static final int EV_CONCEPT_NAME = 4;
	public static final int EV_CONCEPT_TYPE = 5;
	public static final int EV_SUBSTITUTIONGROUP = 6;
	public static final int EV_PERIOD_TYPE = 7;
	public static final int EV_BALANCE = 8;
	public static final int EV_NILLABLE = 9;
	public static final int EV_ABSTRACT = 10;
	public static final int EV_BLOCK = 11;
	public static final int EV_DEFAULT = 12;
	public static final int EV_FIXED = 13;
	public static final int EV_FINAL = 14;
	public static final int EV_CONCEPT_RELATIONSHIP_FROM = 15;
	public static final int EV_CONCEPT_RELATIONSHIP_TO = 16;
	public static final int EV_CONCEPT_ATTRIBUTE = 17;
	public static final int EV_CONCEPT_CHILD = 18;
	public static final int EV_ATTRIBUTES_INEQUALITY = 19;
	public static final int EV_NODES_INEQUALITY = 20;
	public static final int EV_RELATIONSHIP_DELETE = 21;
	public static final int EV_RELATIONSHIP_NEW = 22;
	public static final int EV_RELATIONSHIP_TYPE = 23;
	public static final int EV_RELATIONSHIP_SOURCE = 24;
	public static final int EV_RELATIONSHIP_TARGET = 25;
	public static final int EV_RELATIONSHIP_ARCROLE = 26;
	public static final int EV_RELATIONSHIP_PREVIOUS = 27;
	public static final int EV_RELATIONSHIP_NEXT = 28;
	public static final int EV_RELATIONSHIP_PRIORITY = 29;
	public static final int EV_RELATIONSHIP_ATTRIBUTE = 30;
	public static final int EV_RESOURCE_DELETE = 31;
	public static final int EV_RESOURCE_NEW = 32;
	public static final int EV_RESOURCE_TYPE = 33;
	public static final int EV_RESOURCE_ROLE = 34;
	public static final int EV_RESOURCE_RELATIONSHIP_FROM = 35;
	public static final int EV_RESOURCE_RELATIONSHIP_TO = 36;
	public static final int EV_RESOURCE_ATTRIBUTE = 37;
	public static final int EV_RESOURCE_CONTENT = 38;
	public static final int EV_RESOURCE_VALUE = 39;
	public static final int EV_ATTRIBUTE_NEW = 40;
	public static final int EV_ATTRIBUTE_DELETE = 41;
	public static final int EV_NODE_NEW = 42;
	public static final int EV_NODE_DELETE = 43;

	/**
	 * Holds the element local names of the versioning report, searched linearly by typeFromQName.
	 * The names do not always mirror the constant names: EV_CONCEPT_CHILD (18) is read from
	 * "EvChild" and EV_RELATIONSHIP_SOURCE (24) from "EvSource".
	 */
	public static final String[] eventName = { "Unknown", // 0
			"EvConceptDelete", // 1
			"EvConceptNew", // 2
			"EvConceptNamespace", // 3
			"EvConceptName", // 4
			"EvConceptType", // 5
			"EvSubstitutionGroup", // 6
			"EvPeriodType", // 7
			"EvBalance", // 8
			"EvNillable", // 9
			"EvAbstract", // 10
			"EvBlock", // 11
			"EvDefault", // 12
			"EvFixed", // 13
			"EvFinal", // 14
			"EvConceptRelationshipFrom", // 15
			"EvConceptRelationshipTo", // 16
			"EvConceptAttribute", // 17
			"EvChild", // 18
			"EvAttributesInequality", // 19
			"EvNodesInequality", // 20
			"EvRelationshipDelete", // 21
			"EvRelationshipNew", // 22
			"EvRelationshipType", // 23
			"EvSource", // 24
			"EvTarget", // 25
			"EvArcrole", // 26
			"EvPrevious", // 27
			"EvNext", // 28
			"EvPriority", // 29
			"EvRelationshipAttribute", // 30
			"EvResourceDelete", // 31
			"EvResourceNew", // 32
			"EvResourceType", // 33
			"EvRole", // 34
			"EvResourceFrom", // 35
			"EvResourceTo", // 36
			"EvResourceAttribute", // 37
			"EvContent", // 38
			"EvValue", // 39
			"EvAttributeNew", // 40
			"EvAttributeDelete", // 41
			"EvNodeNew", // 42
			"EvNodeDelete"
	// 43
	};

	/**
	 * Holds one description per type code, indexed the same way as eventName; it has 44 entries,
	 * for codes 0 to 43.
	 */
	public static final String[] eventDescription = {
			"Unknown event",

			"A concept no longer exists in the DTS To",

			"A concept is new in the DTS To",

			"The concept Namespace has changed between the From DTS and the To DTS",
			"The concept Name has changed between the From DTS and the To DTS",
			"The concept data type has changed between the From DTS and the To DTS",
			"The concept substitution group has changed between the From DTS and the To DTS",
			"The period type has changed between the From DTS and the To DTS",
			"The balance attribute has changed between the From DTS and the To DTS",
			"The nillable property has changed between the From DTS and the To DTS",
			"The abstract property has changed between the From DTS and the To DTS",
			"The block property has changed between the From DTS and the To DTS",
			"The default property has changed between the From DTS and the To DTS",
			"The fixed property has changed between the From DTS and the To DTS",
			"The final property has changed between the From DTS and the To DTS",
			"There are changes in relationships this concept is From",
			"There are changes in relationships this concept is To",
			"There are changes in attributes of this concept",
			"There are changes in the children elements of this concept",
			"Two attributes are not equal",
			"Two nodes are not equal",

			"A relationship has been deleted in the From DTS so no longer exist in the To DTS",

			"A relationship has been created in the To DTS and it did not exist in the From DTS",
			"There is a change in the relationship type",
			"There is a change in the source element of the relationship",
			"There is a change in the target element of the relationship",
			"There is a change in the arcrole of a relationship",
			"The previous relationship of this relationship has changed",
			"The next relationship of this relationship has changed",
			"The value of the priority attribute has changed",
			"There is a change in an attribute of a relationship",

			"A resource has been deleted in the From DTS so no longer exist in the To DTS",

			"A resource has been added to the To DTS and it did not exist in the From DTS",

			"There is a change in the type of the resource",
			"There is a change in the role of the resource",
			"There is a change in a relacionship this resource is the source",
			"There is a change in a relationship this resource is the target",
			"There is a change in an attribute of this resource",
			"There is a change in the content of the resource",
			"There is a change in the value of the resource",
			"A new attribute has been created",
			"An existing attribute has been deleted",
			"A new node has been created",
			"A node has been deleted" };

	// --- constructor
	public Event(String aNote, int aType, EventNode aLeft, EventNode aRight,
			Event node) {
		// The parent is linked before children are created; node.add also sets the parent again,
		// so the back-reference is set either way.
		this.note = aNote;
		this.type = aType;
		this.left = aLeft;
		this.right = aRight;
		childrenDiffs = new Vector<Event>();
		if (node != null) {
			setParent(node);
			node.add(this);
		}
	}

	// --- alternative constructor
	public static Event make(String aNote, int aType, EventNode aLeft,
			EventNode aRight, Event node) {
		// Plain factory that behaves exactly like the five-argument constructor, including
		// attaching the event to node when it is not null.
		return new Event(aNote, aType, aLeft, aRight, node);
	}

	public Event(NodeInfo anInfo, Event node, VlVersioningProcessor ver) {
		XPathEvaluator xpev = new XPathEvaluator(anInfo.getConfiguration());
		xpev.setNamespaceContext(new VlVersioningProcessor.ClsVersioningNamespace());
		// This must run before left and right are resolved: readNodeOnId and readAttributeOnId
		// read getParent().getFrom() or getTo(). An event with a node or attribute id therefore
		// needs a parent whose side wraps an XMLFragment.
		if (node != null) {
			setParent(node);
			node.add(this);
		}
		note = "Read from file";
		// The type comes from the element's own namespace and local name, so an unrecognised
		// element becomes UNKNOWN rather than failing.
		type = typeFromNodeInfo(anInfo);
		// The left side is resolved against the comparator's From DTS and the right side against
		// its To DTS, inside the two helper methods.
		left = leftFromNodeInfo(anInfo, ver, xpev);
		right = rightFromNodeInfo(anInfo, ver, xpev);
		// This must come before the recursion below: each child's constructor calls this.add, and
		// assigning the vector afterwards would discard the children already added.
		childrenDiffs = new Vector<Event>();
		try {
			// Selects the child elements that match the ver:diff schema declaration, including
			// members of its substitution group, so it needs schema-aware, validated input. The
			// _rs__ver prefix is bound by the namespace context set above.
			List listInfo = (List) xpev.evaluate("schema-element(_rs__ver:diff)",
					anInfo, XPathConstants.NODESET);
			Iterator it = listInfo.iterator();
			while (it.hasNext()) {
				// Each nested diff element builds its own subtree recursively and attaches itself
				// to this event, so the recursion depth follows the nesting depth of the report.
				make((NodeInfo) it.next(), this, ver);
			}
		} catch (XPathExpressionException e) {
			throw new RuntimeException("internal exception is ", e);
		}
	}

	public static Event make(NodeInfo anInfo, Event node,
			VlVersioningProcessor ver) {
		return new Event(anInfo, node, ver);
	}

	/**
	 * Works like the NodeInfo constructor, but takes its XPath configuration from the tuple's
	 * container; the tuple itself is used as the context node.
	 */
	public Event(XBRLFactTuple fatup, Event node, VlVersioningProcessor ver) {
		XPathEvaluator xpev = new XPathEvaluator(fatup.getContainer()
				.getConfiguration().getUnderlyingConfiguration());
		xpev.setNamespaceContext(new VlVersioningProcessor.ClsVersioningNamespace());

		if (node != null) {
			setParent(node);
			node.add(this);
		}
		note = "Read from file";
		type = typeFromNodeInfo(fatup);
		left = leftFromNodeInfo(fatup, ver, xpev);
		right = rightFromNodeInfo(fatup, ver, xpev);

		childrenDiffs = new Vector<Event>();
		try {
			List listInfo = (List) xpev.evaluate("schema-element(_rs__ver:diff)",
					fatup, XPathConstants.NODESET);
			Iterator it = listInfo.iterator();
			while (it.hasNext()) {
				make((NodeInfo) it.next(), this, ver);
			}
		} catch (XPathExpressionException e) {
			throw new RuntimeException("internal exception is ", e);
		}
	}

	/**
	 * Two events are equal when type, both sides and the child vectors match. Vector.equals
	 * compares children element by element, so the comparison recurses through whole subtrees;
	 * note and parent are ignored.
	 */
	@Override
	public boolean equals(Object object) {
		if (object instanceof Event) {
			Event diferenci = (Event) object;
			return this.type == diferenci.type
					&& (this.left == null ? diferenci.left == null : this.left
							.equals(diferenci.left))
					&& (this.right == null ? diferenci.right == null : this.right
							.equals(diferenci.right))
					&& (this.childrenDiffs == null ? diferenci.childrenDiffs == null : this.childrenDiffs
							.equals(diferenci.childrenDiffs));
		}
		return false;
	}

	private static int typeFromNodeInfo(NodeInfo anInfo) {
		return typeFromQName(new QName(anInfo.getURI(), anInfo.getLocalPart()));
	}

	/**
	 * Returns UNKNOWN for any namespace other than the versioning one, or for a local name not in
	 * eventName. For example, a versioning element named "EvChild" yields 18 and one named
	 * "EvBalance" yields 8.
	 */
	private static int typeFromQName(QName n) {
		if (!n.getNamespaceURI().equals("http://xbrl.org/2008/versioning"))
			return UNKNOWN;
		for (int i = 0; i < Event.eventName.length; i++)
			if (Event.eventName[i].equals(n.getLocalPart()))
				return i;
		return UNKNOWN;
	}

	private EventNode rightFromNodeInfo(NodeInfo anInfo,
			VlVersioningProcessor ver, XPathEvaluator xpev) {
		try {
			List listInfo = (List) xpev.evaluate("schema-element(_rs__ver:toId)",
					anInfo, XPathConstants.NODESET);
			// The toId child must occur exactly once; zero or several matches leave the right side
			// null instead of raising an error.
			if (listInfo.size() == 0 || listInfo.size() > 1)
				return null;
			NodeInfo info = (NodeInfo) listInfo.get(0);

			return XMLFragmentFromNode(info, ver.getComparator().getToDTS(),
					xpev);
		} catch (XPathExpressionException e) {
			throw new RuntimeException("Exception obtaining the toId ", e);
		}
	}

	// the last argument of readAttributeOnId / readNodeOnId: 0 = From DTS, 1 = To DTS, 3 = attribute given inline
	private EventNode XMLFragmentFromNode(NodeInfo in,
			DTSContainer aDtsContainer, XPathEvaluator xpev) {
		// Dispatches on the id element's local name. Elements outside the versioning namespace, or
		// with a name not listed here, give null. For attribute and node ids, the From or To
		// choice comes from the element name, not from the DTS container passed in.
		if (!"http://xbrl.org/2008/versioning".equals(in.getURI()))
			return null;
		String localPart = in.getLocalPart();
		if ("fromConceptId".equals(localPart)
				|| "toConceptId".equals(localPart)
				|| "conceptAsSourceId".equals(localPart)
				|| "conceptAsTargetId".equals(localPart))
			return readConceptOnId(in, aDtsContainer, xpev);

		if ("fromResourceId".equals(localPart)
				|| "toResourceId".equals(localPart)
				|| "resourceAsSourceId".equals(localPart)
				|| "resourceAsTargetId".equals(localPart))
			return readResourceOnId(in, aDtsContainer, xpev);

		if ("fromAttributeId".equals(localPart))
			return readAttributeOnId(in, aDtsContainer, xpev, 0);

		if ("toAttributeId".equals(localPart))
			return readAttributeOnId(in, aDtsContainer, xpev, 1);

		if ("fromRelationshipId".equals(localPart)
				|| "toRelationshipId".equals(localPart))
			return readRelationshipOnId(in, aDtsContainer, xpev);
		
		if ("fromNodeId".equals(localPart))
			return readNodeOnId(in, aDtsContainer, xpev, 0);

		if ("toNodeId".equals(localPart))
			return readNodeOnId(in, aDtsContainer, xpev, 1);
		

		return null;
	}

	private EventNode readResourceOnId(NodeInfo in,
			DTSContainer aDtsContainer, XPathEvaluator xpev) {
		try {
			// Resolves the resourceRef attribute against the id element's base URI into an
			// absolute URI with a fragment. For example, "labels.xml#lbl1" with base
			// "file:/a/report.xml" becomes "file:/a/labels.xml#lbl1". The cached document for it
			// is then fetched, and the XPointer is resolved inside that document.
			String resourceRef = (String) xpev.evaluate(
					"resolve-uri(@_rs__ver:resourceRef,base-uri(.))", in,
					XPathConstants.STRING);
			URI resourceRefURI = new URI(resourceRef);
			XMLDocumentURI urid = aDtsContainer.cacheGet(resourceRefURI);
			return new EventNodeXMLFragment(aDtsContainer.resolveXPointer(resourceRefURI, urid));			
		} catch (XPathExpressionException e) {
			throw new RuntimeException("resourceId exception is ", e);
		} catch (URISyntaxException e) {
			throw new RuntimeException("resourceId exception is ", e);
		} catch (XBRLValidationException e) {
			throw new RuntimeException("resourceId exception is ", e);
		}
	}

	private EventNode readRelationshipOnId(NodeInfo in,
			DTSContainer aDtsContainer, XPathEvaluator xpev) {
		try {
			String extendedLinkRole = (String) xpev.evaluate(
					"@_rs__ver:extendedLinkRole", in, XPathConstants.STRING);
			// Atomizing must yield a QNameValue, so the relationshipType attribute has to carry a
			// typed xs:QName value from schema validation.
			QNameValue qn = (QNameValue) ((NodeInfo) xpev.evaluate(
					"@_rs__ver:relationshipType", in,
					XPathConstants.NODE) ).atomize();
			QName relationshipType = new QName(qn.getNamespaceURI(), qn
					.getLocalName());
			String arcrole = (String) xpev.evaluate("@_rs__ver:arcrole", in,
					XPathConstants.STRING);
			Vector atts = new Vector();

			// Relationship attributes are listed inline as attributeId children. Mode 3 rebuilds
			// each one as a detached XBRLAttribute from its attributeXPath and value, and the
			// container uses these to pick the matching relationship.
			List listInfo = (List) xpev.evaluate("_rs__ver:attributeId",
					in, XPathConstants.NODESET);
			Iterator it = listInfo.iterator();
			while (it.hasNext()) {
				NodeInfo info = (NodeInfo) it.next();
				EventNode evn = readAttributeOnId(info, aDtsContainer, xpev, 3);
				XBRLAttribute xat = evn.getAttribute();
				atts.add(xat);
			}
			// The source and target ids are resolved recursively in the same DTS. Both must be
			// present and must resolve to fragment wrappers (concept, resource or relationship
			// ids); an attribute id here would fail the cast.
			EventNodeXMLFragment from = (EventNodeXMLFragment) XMLFragmentFromNode(
					(NodeInfo) xpev.evaluate("schema-element(_rs__ver:sourceId)",
							in, XPathConstants.NODE), aDtsContainer, xpev);
			EventNodeXMLFragment to = (EventNodeXMLFragment) XMLFragmentFromNode(
					(NodeInfo) xpev.evaluate("schema-element(_rs__ver:targetId)",
							in, XPathConstants.NODE), aDtsContainer, xpev);
			return new EventNodeXMLFragment(aDtsContainer.getRelationship(extendedLinkRole,
					relationshipType, arcrole, atts, from.getFragment(),
					to.getFragment()));
		} catch (XPathException e) {
			throw new RuntimeException(
					"fromRelationshipId or toRelationshipId exception is ", e);
		} catch (XPathExpressionException e) {
			throw new RuntimeException(
					"fromRelationshipId or toRelationshipId exception is ", e);
		}

	}
	
	private EventNode readNodeOnId(NodeInfo in,
			DTSContainer aDtsContainer, XPathEvaluator xpev, int fromTo) {
		try {
			String nodeXPath = (String) xpev.evaluate("@_rs__ver:nodeXPath",
					in, XPathConstants.STRING);
			XMLFragment parent;
			// Mode 0 searches the parent event's From fragment; any other value searches its To
			// fragment.
			if (fromTo == 0)
				parent =  ((EventNodeXMLFragment)getParent().getFrom()).getFragment();
			else
				parent =  ((EventNodeXMLFragment)getParent().getTo()).getFragment();
			
			XPathEvaluator xpe = new XPathEvaluator(parent.getConfiguration());
			
			// axis 8 is the namespace axis: copy the in-scope namespaces of the id node
			XBRLNamespaceContext nsc = new XBRLNamespaceContext();
			// The loop reuses in as its cursor, so in no longer refers to the id element
			// afterwards. It copies every in-scope namespace binding, so prefixes in nodeXPath
			// resolve as they did in the report.
			for (AxisIterator it = in.iterateAxis((byte) 8); (in = it
					.next()) != null;) {
				String uri = in.getStringValue();
				String prefix = in.getLocalPart();
				nsc.addNamespace(prefix, uri);
			}
			xpe.setNamespaceContext(nsc);
			NodeInfo info = (NodeInfo)xpe.evaluate(nodeXPath, parent, XPathConstants.NODE);
			
			Iterator nodes = null;
			// XBRLResource is tested first. Fragments of any other kind than these two have no
			// child list here and raise the runtime exception below.
			if (parent instanceof XBRLResource)
				nodes = ((XBRLResource)parent).getElements();
			else if (parent instanceof XMLElementDefinition)
				nodes = ((XMLElementDefinition)parent).getChildrenType();
			
			if (nodes == null)
				throw new RuntimeException("Unimplemented! There is no child property on " + parent.getClass().getCanonicalName() + " objects");
			
			while (nodes.hasNext()) {
				XMLFragment atNode = (XMLFragment)nodes.next();
				// Matching uses node identity, so the method returns the model's own child object
				// rather than the raw XPath result. If no child is the same node, the method falls
				// through and returns null.
				if (info.isSameNodeInfo(atNode))
					return new EventNodeXMLFragment(atNode);	
			}
		} catch (XPathExpressionException e) {
			throw new RuntimeException(
					"fromNodeId or toNodeId exception is ", e);
		} 
		return null; //not found
	}
	
	
	private EventNodeXBRLAttribute readAttributeOnId(NodeInfo in,
			DTSContainer aDtsContainer, XPathEvaluator xpev, int fromTo) {
		try {
			String attributeXPath = (String) xpev.evaluate(
					"@_rs__ver:attributeXPath", in, XPathConstants.STRING);
			XMLFragment parent = null;
			// Modes 0 and 1 look the attribute up on the parent event's From or To fragment. Mode
			// 3 builds it from inline data, and any other mode returns null.
			if (fromTo == 0)
				parent =  ((EventNodeXMLFragment)getParent().getFrom()).getFragment();
			if (fromTo == 1)
				parent =  ((EventNodeXMLFragment)getParent().getTo()).getFragment();
			if (fromTo == 0 || fromTo == 1) {
				XPathEvaluator xpe = new XPathEvaluator(parent.getConfiguration());
				
				// axis 8 is the namespace axis: copy the in-scope namespaces of the id node
				XBRLNamespaceContext nsc = new XBRLNamespaceContext();
				for (AxisIterator it = in.iterateAxis((byte) 8); (in = it
						.next()) != null;) {
					String uri = in.getStringValue();
					String prefix = in.getLocalPart();
					nsc.addNamespace(prefix, uri);
				}
				xpe.setNamespaceContext(nsc);
				NodeInfo info = (NodeInfo)xpe.evaluate(attributeXPath, parent, XPathConstants.NODE);
				
				Iterator nodes = null;
				// Only element definitions, relationships and resources expose attributes here. A
				// parent of any other kind raises the runtime exception below.
				if (parent instanceof XMLElementDefinition)
					nodes = ((XMLElementDefinition)parent).getAttributes();
				else
					if (parent instanceof XBRLRelationship)
						nodes = ((XBRLRelationship)parent).getAttributes();
					else
						if (parent instanceof XBRLResource)
							nodes = ((XBRLResource)parent).getAttributes();
				
				if (nodes == null)
					throw new RuntimeException("Unimplemented! There is no child property on " + parent.getClass().getCanonicalName() + " objects");
				
				while (nodes.hasNext()) {
					XBRLAttribute atAttribute = (XBRLAttribute)nodes.next();
					// Equality is decided by XBRLAttribute.equals against the node found by the
					// XPath. The first attribute it accepts is returned, and null is returned if
					// none matches.
					if (atAttribute.equals(info))
						return new EventNodeXBRLAttribute(atAttribute);	
				}
			} else {
				if (fromTo != 3)
					return null;
				// The value is read before the namespace loop below, because that loop overwrites
				// in with namespace nodes.
				String value = (String) xpev.evaluate("@_rs__ver:value", in,
						XPathConstants.STRING);

				QName fromDTSattName = null;
				// Only the forms "@prefix:local" and "@local" are understood; any other path
				// leaves the name null. For example, "@xlink:label" splits at index 6 into prefix
				// "xlink" and local "label", with the URI taken from the in-scope xlink binding.
				// "@order" gives local "order" in no namespace.
				if (attributeXPath.startsWith("@")) {
					NamespaceBinding namespace = null;
					String local = null;
					int pos = attributeXPath.indexOf(':');
					if (pos >= 0) {
						// prefixed attribute name: look the prefix up among the in-scope namespaces
						String prefix = attributeXPath.substring(1,pos);
						// The prefix must be declared on or above the id element; otherwise
						// namespace stays null when the QName is built.
						for (AxisIterator it=in.iterateAxis((byte) 8);(in=it.next())!=null;) {
							String uri = in.getStringValue();
							String pref = in.getLocalPart();
							if (prefix.equals(pref)) {
								namespace = new NamespaceBinding(prefix, uri);
								break; 
							}
						}
						local = attributeXPath.substring(pos+1);
					} else {
						namespace = NamespaceBinding.DEFAULT_UNDECLARATION;
						local = attributeXPath.substring(1);
					}
					fromDTSattName = new QName(namespace.getURI(),local,namespace.getPrefix());
				}
				
				// a value of the form {uri}local is read as a QName
				if (value.matches("\\{.*\\}.*")) {
					int pos = value.indexOf('}');
					String uri = value.substring(1, pos);
					String local = value.substring(pos+1);
					XBRLAttribute xba = new XBRLAttribute(fromDTSattName, new QNameValue("", uri, local));
					return new EventNodeXBRLAttribute(xba);
				} else {
					XBRLAttribute xba = new XBRLAttribute(fromDTSattName, value);
					return new EventNodeXBRLAttribute(xba);
				}
			}
		} catch (XPathExpressionException e) {
			throw new RuntimeException(
					"fromRelationshipId or toRelationshipId exception is ", e);
		} 
		return null; //not found
	}

	/**
	 * This function will return the concept associated to the input node
	 * 
	 * @param anInfo
	 * @param aDtsContainer
	 * @param xpev
	 * @return the concept named by the ver:concept attribute
	 */
	private EventNode readConceptOnId(NodeInfo anInfo,
			DTSContainer aDtsContainer, XPathEvaluator xpev) {
		NodeInfo attInfo = null;
		// The fingerprint lets the name test below match ver:concept without comparing strings;
		// the name pool of the node assigns it.
		int attributeFingerPrint = anInfo.getNamePool().getFingerprint(
				"http://xbrl.org/2008/versioning", "concept");
		// axis 2 is the attribute axis, node kind 2 is an attribute
		for (AxisIterator it = anInfo.iterateAxis((byte) 2,
				new NameTest(2, attributeFingerPrint, anInfo
						.getNamePool())); (attInfo = it.next()) != null;)
			break;
		if (attInfo == null)
			throw new RuntimeException(
					"fromResourceId or toResourceId contains no ver:concept attribute");

		try {
			// Atomizing must give a QNameValue, so the concept attribute has to be typed as
			// xs:QName; the container then looks the concept up by that name.
			QNameValue qn = (QNameValue) attInfo.atomize();
			QName qname = new QName(qn.getNamespaceURI(), qn.getLocalName());
			return new EventNodeXMLFragment(aDtsContainer.getConcept(qname));
		} catch (XPathException e) {
			throw new RuntimeException(
					"fromResourceId or toResourceId exception is ", e);
		}
	}

	private EventNode leftFromNodeInfo(NodeInfo anInfo,
			VlVersioningProcessor ver, XPathEvaluator xpev) {
		try {
			List listInfo = (List) xpev.evaluate("schema-element(_rs__ver:fromId)",
					anInfo, XPathConstants.NODESET);
			// Mirrors rightFromNodeInfo: exactly one fromId child is required, otherwise the left
			// side is null.
			if (listInfo.size() == 0 || listInfo.size() > 1)
				return null;
			NodeInfo info = (NodeInfo) listInfo.get(0);

			return XMLFragmentFromNode(info, ver.getComparator().getFromDTS(),
					xpev);
		} catch (XPathExpressionException e) {
			throw new RuntimeException("Exception obtaining the fromId ", e);
		}
	}

	/**
	 * Returns true for 32 leaf kinds of change. It returns false for UNKNOWN and for the grouping
	 * kinds 15 to 18, 24, 25, 30 and 35 to 38, which only carry child events. isVoid relies on
	 * this split.
	 */
	public boolean isEnding() {
		if (this.type == Event.EV_CONCEPT_DELETE
				|| this.type == Event.EV_CONCEPT_NEW
				|| this.type == Event.EV_CONCEPT_NAMESPACE
				|| this.type == Event.EV_CONCEPT_NAME
				|| this.type == Event.EV_CONCEPT_TYPE
				|| this.type == Event.EV_SUBSTITUTIONGROUP
				|| this.type == Event.EV_PERIOD_TYPE
				|| this.type == Event.EV_NILLABLE
				|| this.type == Event.EV_ABSTRACT
				|| this.type == Event.EV_BLOCK
				|| this.type == Event.EV_DEFAULT
				|| this.type == Event.EV_FIXED
				|| this.type == Event.EV_FINAL
				|| this.type == Event.EV_BALANCE
				|| this.type == Event.EV_ATTRIBUTES_INEQUALITY
				|| this.type == Event.EV_NODES_INEQUALITY
				|| this.type == Event.EV_RELATIONSHIP_DELETE
				|| this.type == Event.EV_RELATIONSHIP_NEW
				|| this.type == Event.EV_RELATIONSHIP_TYPE
				|| this.type == Event.EV_RELATIONSHIP_ARCROLE
				|| this.type == Event.EV_RELATIONSHIP_PREVIOUS
				|| this.type == Event.EV_RELATIONSHIP_NEXT
				|| this.type == Event.EV_RELATIONSHIP_PRIORITY
				|| this.type == Event.EV_RESOURCE_DELETE
				|| this.type == Event.EV_RESOURCE_NEW
				|| this.type == Event.EV_RESOURCE_TYPE
				|| this.type == Event.EV_RESOURCE_ROLE
				|| this.type == Event.EV_RESOURCE_VALUE
				|| this.type == Event.EV_ATTRIBUTE_NEW
				|| this.type == Event.EV_ATTRIBUTE_DELETE
				|| this.type == Event.EV_NODE_NEW
				|| this.type == Event.EV_NODE_DELETE)
			return true;

		return false;

	}

	public boolean isStarting() {
		// Returns true for every concept event (1 to 18) and every resource event (31 to 39). It
		// returns false for UNKNOWN, the two inequality kinds, all relationship kinds and the four
		// attribute and node new/delete kinds.
		if (this.type == Event.EV_CONCEPT_DELETE
				|| this.type == Event.EV_CONCEPT_NEW
				|| this.type == Event.EV_CONCEPT_NAMESPACE
				|| this.type == Event.EV_CONCEPT_NAME
				|| this.type == Event.EV_CONCEPT_TYPE
				|| this.type == Event.EV_SUBSTITUTIONGROUP
				|| this.type == Event.EV_PERIOD_TYPE
				|| this.type == Event.EV_NILLABLE
				|| this.type == Event.EV_ABSTRACT
				|| this.type == Event.EV_BLOCK
				|| this.type == Event.EV_BALANCE
				|| this.type == Event.EV_DEFAULT
				|| this.type == Event.EV_FIXED
				|| this.type == Event.EV_FINAL
				|| this.type == Event.EV_CONCEPT_RELATIONSHIP_FROM
				|| this.type == Event.EV_CONCEPT_RELATIONSHIP_TO
				|| this.type == Event.EV_CONCEPT_ATTRIBUTE
				|| this.type == Event.EV_CONCEPT_CHILD
				|| this.type == Event.EV_RESOURCE_DELETE
				|| this.type == Event.EV_RESOURCE_NEW
				|| this.type == Event.EV_RESOURCE_TYPE
				|| this.type == Event.EV_RESOURCE_ROLE
				|| this.type == Event.EV_RESOURCE_RELATIONSHIP_FROM
				|| this.type == Event.EV_RESOURCE_RELATIONSHIP_TO
				|| this.type == Event.EV_RESOURCE_ATTRIBUTE
				|| this.type == Event.EV_RESOURCE_CONTENT
				|| this.type == Event.EV_RESOURCE_VALUE)
			return true;

		return false;

	}

	public Path getPath() {
		Path p = new Path();
		Event n = this;
		// Walks up through the parents and prepends each one, so the path runs from the top down.
		// It stops at the first UNKNOWN ancestor, which is excluded. For a chain root(UNKNOWN),
		// A(17), B(40), B.getPath() gives [A, B]; an UNKNOWN event gives an empty path.
		while (n != null && n.getType() != Event.UNKNOWN) {
			p.add(0, n);
			n = n.getParent();
		}
		return p;
	}

	public int getType() {
		return type;
	}

	/**
	 * The value is not range-checked; toString and getEventName index eventName with it, so only 0
	 * to 43 are usable.
	 */
	public void setType(int longType) {
		this.type = longType;
	}

	public void setFrom(XMLFragment fr) {
		this.left = new EventNodeXMLFragment(fr);
	}

	public void setTo(XMLFragment fr) {
		this.right = new EventNodeXMLFragment(fr);
	}

	/**
	 * Besides appending, this sets the child's parent. The child is not removed from any list it
	 * already belongs to.
	 */
	public void add(Event se) {
		if (childrenDiffs == null)
			childrenDiffs = new Vector<Event>();
		this.childrenDiffs.add(se);
		se.setParent(this);
	}

	/**
	 * Only the back-reference is set; the event is not added to node's children.
	 */
	public void setParent(Event node) {
		this.parentDiff = node;
	}

	public void setNote(String aString) {
		this.note = aString;
	}

	public String getNote() {
		return note;
	}

	public EventNode getFrom() {
		return this.left;
	}

	public EventNode getTo() {
		return this.right;
	}

	/**
	 * Returns the live vector, so changes made through it alter the tree directly.
	 */
	public Vector<Event> getChildren() {
		return this.childrenDiffs;
	}

	public Event getParent() {
		return this.parentDiff;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(eventName[type]);
		if (this.left != null) {
			sb.append(" From DTS:");
			// The side's short name is produced by XBRLFragmentWrapper; a missing side is simply
			// left out of the text.
			sb.append(XBRLFragmentWrapper.getItemShortName(this.left));
		}else
			sb.append("");
		if (this.right != null) {
			sb.append(" To DTS:");			
			sb.append(XBRLFragmentWrapper.getItemShortName(this.right));
		}		

		return new String(sb.toString());
	}

	/**
	 * The new children's parent links are not updated, so getPath on them still follows their old
	 * parents.
	 */
	public void setChildren(Vector<Event> vector) {
		this.childrenDiffs = vector;
	}

	/*
	 * Returns true when no ending event is found in this event or below it, or when a cycle is met.
	 */
	public boolean isVoid(HashSet<Event> s) {
		try {
			// The set is shared across the whole walk. An event reached a second time, whether
			// through a cycle or through two parents, throws here, and the catch below reports it
			// as void.
			if (s.contains(this))
				throw new Exception("circular");
			s.add(this);
			if (isEnding())
				return false;
			if (getChildren() == null)
				return true;
			Iterator it = getChildren().iterator();
			boolean isVoid = true;
			// The scan stops at the first child subtree that holds an ending event. For example,
			// with children [type 18 with no children, type 40], the first child is void, the
			// second is ending, and the result is false.
			while (isVoid && it.hasNext()) {
				Event cEvent = (Event) it.next();
				if (cEvent == null)
					continue;
				isVoid &= cEvent.isVoid(s);
			}
			return isVoid;
		} catch (Exception x) {
			return true;
		}
	}

	public String getEventName() {
		return eventName[this.getType()];
	}

	public String getItemParamFrom() {
		// Any side that is not a fragment wrapper is cast to an attribute wrapper, so the side
		// must be one of the two nested EventNode classes.
		if (left instanceof EventNodeXMLFragment) {
			return XBRLFragmentWrapper.getIdentificationID(((EventNodeXMLFragment) left)
			          .getFragment());
		}else{
			return  XBRLFragmentWrapper.getAttributeIdentificationID(((EventNodeXBRLAttribute) left).getAttribute());
		}
	}
	/**
	 * This function will return the identificationID for To-node
	 * 	 */
	public String getItemParamTo() {
			if (right instanceof EventNodeXMLFragment) {
				return XBRLFragmentWrapper.getIdentificationID(((EventNodeXMLFragment) right)
				          .getFragment());
			}else{
				return  XBRLFragmentWrapper.getAttributeIdentificationID(((EventNodeXBRLAttribute) right).getAttribute());
			}
	}

	// add/insert/remove methods
	public void insertElementAt(Event evt, int location) {
		if (childrenDiffs == null)
			childrenDiffs = new Vector<Event>();
		childrenDiffs.insertElementAt(evt, location);
	}

	public Event remove(int location) {
		if (childrenDiffs == null)
			childrenDiffs = new Vector<Event>();
		return childrenDiffs.remove(location);

	}

	/**
	 * Removal uses Event.equals, so it removes the first structurally equal child, which may be a
	 * different instance than evt.
	 */
	public boolean remove(Event evt) {
		if (childrenDiffs == null)
			childrenDiffs = new Vector<Event>();
		return childrenDiffs.remove(evt);

	}

	//***** Following are types of event XML nodes handled **************

	public static class EventNodeXBRLAttribute implements EventNode, Cloneable {
		private XBRLAttribute at;

		public EventNodeXBRLAttribute(XBRLAttribute aAtt) {
			this.at = aAtt;
		}

		public String toString() {
			return at.toString();
		}

		public boolean equals(Object obj) {
			if (obj instanceof EventNodeXBRLAttribute)
				return this.at.equals(((EventNodeXBRLAttribute)obj).getAttribute());
			return false;
		}

		public int hashCode() {
			return this.at.hashCode();
		}

		public EventNodeXBRLAttribute clone() {
			return new EventNodeXBRLAttribute(this.at.clone());
		}

		public XBRLAttribute getAttribute() {
			return this.at;
		}
		
		public Object getNodeName() {
			return this.at.getNodeName();
		}
		
		public String getStringValue() {
			return this.at.getStringValue();
		}

		public Iterator<EventNode> getAttributes() {
			return null;
		}

		public Iterator<EventNode> getChildren() {
			return null;
		}

		public EventNode getParentXBRL() {
			throw new RuntimeException("Not yet implemented!!!");
		}

		public Object object() {
			return this.at;
		}

		public XMLFragment getFragment() {
			throw new RuntimeException("Unexpected getFragment call");
		}
	}

	/**
	 * Wraps a fragment side: equality and hash delegate to the XMLFragment, and getAttribute
	 * throws.
	 */
	public static class EventNodeXMLFragment implements EventNode, Cloneable {
		private XMLFragment fr;

		public EventNodeXMLFragment(XMLFragment aFr) {
			this.fr = aFr;
		}

		public String toString() {
			return fr.toString();
		}

		public boolean equals(Object obj) {
			if (obj instanceof EventNodeXMLFragment)
				return this.fr.equals(((EventNodeXMLFragment)obj).getFragment());
			return false;
		}

		public int hashCode() {
			return this.fr.hashCode();
		}

		public EventNodeXMLFragment clone() {
			return new EventNodeXMLFragment(this.fr.clone());
		}

		public XBRLAttribute getAttribute() {
			throw new RuntimeException("Unexpected getAttribute call");
		}

		public XMLFragment getFragment() {
			return this.fr;
		}

		public Iterator<EventNode> getAttributes() {
			// The wrappers are collected in a HashSet, so document order is lost and attributes
			// that are equal collapse into one entry.
			Iterator it = fr.getAttributes();
			HashSet fs = new HashSet();
			while (it.hasNext()) {
				XBRLAttribute at = (XBRLAttribute)it.next();
				fs.add(new EventNodeXBRLAttribute(at));
			}
			return fs.iterator();
		}

		public Iterator<EventNode> getChildren() {
			// Children are gathered the same way as attributes, so order is lost and equal
			// fragments are merged.
			Iterator it = fr.getElements();
			HashSet fs = new HashSet();
			while (it.hasNext()) {
				XMLFragment xmf = (XMLFragment)it.next();
				fs.add(new EventNodeXMLFragment(xmf));
			}
			return fs.iterator();
		}
		
		public EventNode getParentXBRL() {
			return new EventNodeXMLFragment(this.fr.getParentXBRL());
		}

		public Object object() {
			return this.fr;
		}
	}

	//***********************   EVENT node interface  *************
	
	public interface EventNode {

		/**
		 * The attribute wrapper returns null here and from getChildren, so callers must check
		 * before iterating.
		 */
		public Iterator<EventNode> getAttributes();

		public Iterator<EventNode> getChildren();
		
		public EventNode getParentXBRL();

		/**
		 * Returns the wrapped XMLFragment or XBRLAttribute itself.
		 */
		public Object object();

		public int hashCode();

		public boolean equals(Object obj);

		public String toString();

		/**
		 * Each implementation supports only one of getFragment and getAttribute and throws a
		 * RuntimeException on the other.
		 */
		public XMLFragment getFragment();
		
		public XBRLAttribute getAttribute();

	}
}
