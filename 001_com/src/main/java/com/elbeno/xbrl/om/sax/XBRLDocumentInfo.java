/*
 * Keeps the parse-time bookkeeping for one XML document: its XBRL document type, the key nodes it
 * collected, its extended link nodes, and a tree of embedded children made by createEmbedded, each
 * pointing back to its parent. While an extended link is parsed, arcs are grouped by arcrole, and
 * locators and resources by label; resources are also keyed by the id the DTS container assigns.
 * These pending maps are handed to the next XBRLExtendedLink passed to addExtendedLinkNode and
 * then reset. So the arcs, locators and resources of a link must be added before the link node
 * itself.
 */
package com.elbeno.xbrl.om.sax;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.exLinks.XBRLArc;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLocator;
import com.elbeno.xbrl.om.exLinks.XBRLResource;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.om.NodeInfo;

public class XBRLDocumentInfo {

	/**
	 * Stays NOT_AN_XBRL_DOCUMENT until setXbrlDocumentType is called.
	 */
	private XBRLDocument.XBRLDocumentType xbrlDocumentType = XBRLDocument.XBRLDocumentType.NOT_AN_XBRL_DOCUMENT;
	/**
	 * Created on the first createEmbedded call, so getEmbeddedLinkbases returns null until then.
	 */
	private LinkedList<XBRLDocumentInfo> embedded = null;
	private LinkedList<NodeInfo> extendedLinks = null;

	// Cached until the extended link node is added
	private Map<String, List<XBRLArc>> relationshipsByArcroleMap = null;
	/**
	 * Keyed by the id from dts.addResource, and a LinkedHashMap keeps resources in the order they
	 * were added.
	 */
	private LinkedHashMap<Integer, XBRLResource> resourcesMap = null;
	/**
	 * Each label maps to every locator added under it, so a repeated label appends to its list
	 * rather than replacing it.
	 */
	private HashMap<String, List<XBRLLocator>> cacheLocators = null;
	private HashMap<String, List<XBRLResource>> cacheResources = null;

	private DTSContainer dts = null;

	public XBRLDocumentInfo(DTSContainer dts) {
		this.dts = dts;
	}

	/**
	 * Set only by createEmbedded on the child, so a root document keeps null.
	 */
	private XBRLDocumentInfo parent = null;
	private KeyNodesCollected collectedNodes = new KeyNodesCollected();

	/**
	 * Resets only the parent and the collected nodes; embedded children, extended links and
	 * pending maps are left as they are.
	 */
	public void clear() {
		parent = null;
		collectedNodes.clear();
	}

	public XBRLDocumentInfo getParent() {
		return parent;
	}

	public KeyNodesCollected getCollectedNodes() {
		return collectedNodes;
	}

	public void setXbrlDocumentType(XBRLDocument.XBRLDocumentType xbrlDocumentType) {
		this.xbrlDocumentType = xbrlDocumentType;
	}

	public XBRLDocument.XBRLDocumentType getXbrlDocumentType() {
		return xbrlDocumentType;
	}

	/**
	 * The child shares this document's DTS container and goes to the end of the embedded list.
	 */
	public XBRLDocumentInfo createEmbedded() {
		if (embedded == null)
			embedded = new LinkedList<>();
		XBRLDocumentInfo xbrlDocumentInfo = new XBRLDocumentInfo(dts);
		xbrlDocumentInfo.parent = this;
		embedded.add(xbrlDocumentInfo);
		return xbrlDocumentInfo;
	}

	public LinkedList<XBRLDocumentInfo> getEmbeddedLinkbases() {
		return embedded;
	}

	/**
	 * Nodes that are not XBRLExtendedLink are only recorded. For a link, each pending map is given
	 * to it and then set to null, so the next link starts with empty maps.
	 */
	public void addExtendedLinkNode(NodeInfo node) {
		if (extendedLinks == null)
			extendedLinks = new LinkedList<>();
		extendedLinks.add(node);
		if (node instanceof XBRLExtendedLink) {
			if (relationshipsByArcroleMap != null) {
				((XBRLExtendedLink) node).setRelationshipsByArcrole(relationshipsByArcroleMap);
				relationshipsByArcroleMap = null;
			}
			if (resourcesMap != null) {
				((XBRLExtendedLink) node).setResources(resourcesMap);
				resourcesMap = null;
			}
			if (cacheLocators != null) {
				((XBRLExtendedLink) node).setLocatorsByLabel(cacheLocators);
				cacheLocators = null;
			}
			if (cacheResources != null) {
				((XBRLExtendedLink) node).setResourcesCache(cacheResources);
				cacheResources = null;
			}
		}
	}

	/**
	 * With no links yet, this returns a new empty list, so adding to that list does not change
	 * this object.
	 */
	public List<NodeInfo> getExtendedLinks() {
		if (extendedLinks == null)
			return new LinkedList<>();
		return extendedLinks;
	}

	public void removeAllExtendedLinks() {
		if (extendedLinks != null)
			extendedLinks.clear();
		extendedLinks = null;
	}

	public void removeAllEmbeddedLinkbases() {
		if (embedded != null)
			embedded.clear();
		embedded = null;
	}

	public void addResource(NodeInfo node, String label) {
		if (node instanceof XBRLResource) {
			if (resourcesMap == null)
				resourcesMap = new LinkedHashMap<>();
			// If dts returns an id already in the map, put replaces the earlier resource under
			// that id.
			int id = dts.addResource((XBRLResource) node);
			resourcesMap.put(id, (XBRLResource)node);
			// Cache resource
			if (cacheResources == null)
				cacheResources = new HashMap<>();
			List<XBRLResource> l = cacheResources.get(label);
			if (l == null) {
				l = new LinkedList<>();
				cacheResources.put(label, l);
			}
			l.add((XBRLResource)node);
		}
	}

	public void addLocator(NodeInfo node, String label) {
		if (node instanceof XBRLLocator) {
			// Cache locator
			if (cacheLocators == null)
				cacheLocators = new HashMap<>();
			List<XBRLLocator> l = cacheLocators.get(label);
			if (l == null) {
				l = new LinkedList<>();
				cacheLocators.put(label, l);
			}
			l.add((XBRLLocator)node);
		}
	}

	public void addRelationship(NodeInfo node, String arcrole) {
		if (node instanceof XBRLArc) {
			if (relationshipsByArcroleMap == null)
				relationshipsByArcroleMap = new HashMap<>();
			List<XBRLArc> l = relationshipsByArcroleMap.get(arcrole);
			if (l == null) {
				l = new LinkedList<>();
				relationshipsByArcroleMap.put(arcrole, l);
			}
			l.add((XBRLArc)node);
		}
	}

	/**
	 * Embedded children and the pending arc, locator and resource maps are not counted here.
	 */
	public boolean isEmpty()
	{
		return collectedNodes.isEmpty() &&
			   (extendedLinks == null || extendedLinks.isEmpty());
	}
}
