/*
 * Labels a node "Namespace:" followed directly by the namespace, with no space between them.
 */
package com.elbeno.xbrl.tree;

public class DTSContainerNamespace extends DTSContainerSimple {
	private static final long serialVersionUID = -6889525327883673612L;

	public DTSContainerNamespace(String link, String namespace) {
		super("Namespace:", link);
		label+=namespace;
	}
}
