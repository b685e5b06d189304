package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.errors.Branch;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

/**
 * Renderer side of the linkable error messages: each add method registers the referenced object and
 * returns the href to put in the message's link (null means no link).
 */
public interface KeysForFactsProvider {

	/**
	 * Registers a fact and returns the href of the link to it.
	 */
	public String addFactRef(ReferenciableFact fact);

	/**
	 * Registers a concept (element declaration) and returns the href of the link to it.
	 */
	public String addElementRef(ReferenciableElement element);

	/**
	 * Registers a context and returns the href of the link to it.
	 */
	public String addContextRef(ReferenciableContext context);

	/**
	 * Registers a branch of a hierarchical message and returns the href that toggles it.
	 */
	public String addToggleBranchRef(Branch branch, Object toggleContext);

	/**
	 * A concept that a message refers to.
	 */
	public static class ReferenciableElement {
		private final XMLElementDefinition element;

		public ReferenciableElement(XMLElementDefinition element) {
			this.element = element;
		}

		public XMLElementDefinition getElement() {
			return element;
		}
	}

	/**
	 * A fact that a message refers to, optionally with the label role to show it with.
	 */
	public static class ReferenciableFact {
		private final XBRLFact fact;
		private final XBRLRoleType role;

		public ReferenciableFact(XBRLFact fact) {
			this(fact, null);
		}

		public ReferenciableFact(XBRLFact fact, XBRLRoleType role) {
			this.fact = fact;
			this.role = role;
		}

		public XBRLFact getFact() {
			return fact;
		}

		public XBRLRoleType getRole() {
			return role;
		}
	}

	/**
	 * A context that a message refers to.
	 */
	public static class ReferenciableContext {
		private final XBRLContext context;

		public ReferenciableContext(XBRLContext context) {
			this.context = context;
		}

		public XBRLContext getContext() {
			return context;
		}
	}
}
