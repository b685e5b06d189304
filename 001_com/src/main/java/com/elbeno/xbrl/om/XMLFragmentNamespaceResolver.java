/*
 * Resolves namespace prefixes for an XMLFragment by walking from it up through its ancestors,
 * stopping before the document node, and checking each XMLFragment's own namespace bindings. The
 * nearest binding wins, and lookup falls back to the XBRLNamespaceContext given at construction
 * only when no binding is found. iteratePrefixes walks the same chain but reports only the
 * fragments' prefixes, not the context's.
 */
package com.elbeno.xbrl.om;

import java.util.HashSet;
import java.util.Iterator;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.linked.DocumentImpl;

/**
 * Namespace resolver for an XMLFragment: looks up the namespace bindings of the
 * fragment and its ancestors, then falls back to the given namespace context.
 *
 */
public class XMLFragmentNamespaceResolver implements NamespaceResolver {

	private XMLFragment node;
	private XBRLNamespaceContext xNamespaces;
	
	public XMLFragmentNamespaceResolver(XMLFragment node, XBRLNamespaceContext xNamespaces) {
		super();
		this.node = node;
		this.xNamespaces = xNamespaces;
	}

	/* (non-Javadoc)
	 * @see net.sf.saxon.om.NamespaceResolver#getURIForPrefix(java.lang.String, boolean)
	 */
	@Override
	public String getURIForPrefix(String prefix, boolean useDefault) {
		NodeInfo curr = node;
		while(curr != null && !(curr instanceof DocumentImpl)){
			
			String namespace = getUriForPrefixAtNode(curr, prefix, useDefault);
			if(namespace != null) return namespace;
			
			
			NodeInfo next = curr.getParent();
			// Stops the walk when a node reports itself as its parent, which would otherwise loop
			// forever.
			if(next == curr)next = null;
			curr = next;
		}
		String uri = this.xNamespaces.getURIForPrefix(prefix, useDefault);
		return uri;
	}

	private String getUriForPrefixAtNode(NodeInfo curr, String prefix, boolean useDefault) {
		
		if (curr instanceof XMLFragment) {
			XMLFragment node = (XMLFragment) curr;

			
			NamespaceBinding[] namespaces = node.getNamespaceList();
			if(namespaces == null)return null;
			
			for(NamespaceBinding ns:namespaces){
				if(ns.getPrefix().equals(prefix)){
					// For the empty prefix with useDefault false the result is "" (no namespace),
					// and neither the ancestors nor the context are consulted further.
					return (prefix.isEmpty() && !useDefault) ? "" : ns.getURI();
				}
			}		
		}
		return null;
	}

	
	
	/* (non-Javadoc)
	 * @see net.sf.saxon.om.NamespaceResolver#iteratePrefixes()
	 */
	@Override
	public Iterator<String> iteratePrefixes() {
		
		// A set, so a prefix declared at several levels appears only once.
		HashSet<String> allPrefixes = new HashSet<String>();
		
		NodeInfo curr = this.node;
		while(curr != null && !(curr instanceof DocumentImpl)){
			
			if (curr instanceof XMLFragment)
				collectPrefixes((XMLFragment)curr,allPrefixes);
			
			NodeInfo next = curr.getParent();
			if(next == curr)next = null;
			curr = next;
		}
		
		return allPrefixes.iterator();
		
	}

	private void collectPrefixes(XMLFragment node, HashSet<String> allPrefixes) {
		NamespaceBinding[] namespaces = node.getNamespaceList();
		if(namespaces == null)return;
		for(NamespaceBinding ns:namespaces){
			allPrefixes.add(ns.getPrefix());
		}
		
	}

	public void clear() {
		this.node = null;
		// Clears the passed-in context object itself, so any other holder of that context also
		// sees it emptied; the resolver cannot be used afterwards.
		this.xNamespaces.clear();
		this.xNamespaces = null;
	}
	
	

}
