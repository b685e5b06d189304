package com.elbeno.xbrl.pojo;

import java.util.Map;
import java.util.Set;

/**
 * A schema document. Roles and arcroles are keyed by their id in the schema, concepts by their
 * local name.
 */
public class XBRLTaxonomy extends XBRLDocument {

	private static final long serialVersionUID = 5153420879457254190L;

	private Namespace namespace;

	private Map<String, XBRLRoleType> roles;

	private Map<String, XBRLArcroleType> arcroles;

	private Set<XBRLImport> imports;

	private Set<XBRLLinkbase> linkbases;

	private Map<String, XBRLConcept> concepts;

	public Namespace getNamespace() {
		return namespace;
	}

	public void setNamespace(Namespace namespace) {
		this.namespace = namespace;
	}

	public Map<String, XBRLRoleType> getRoles() {
		return roles;
	}

	public void setRoles(Map<String, XBRLRoleType> roles) {
		this.roles = roles;
	}

	public Map<String, XBRLArcroleType> getArcroles() {
		return arcroles;
	}

	public void setArcroles(Map<String, XBRLArcroleType> arcroles) {
		this.arcroles = arcroles;
	}

	public Set<XBRLImport> getImports() {
		return imports;
	}

	public void setImports(Set<XBRLImport> imports) {
		this.imports = imports;
	}

	public Set<XBRLLinkbase> getLinkbases() {
		return linkbases;
	}

	public void setLinkbases(Set<XBRLLinkbase> linkbases) {
		this.linkbases = linkbases;
	}

	public Map<String, XBRLConcept> getConcepts() {
		return concepts;
	}

	public void setConcepts(Map<String, XBRLConcept> concepts) {
		this.concepts = concepts;
	}

	/**
	 * The role type declared in this schema with the given id, or null.
	 */
	public XBRLRoleType getRole(String id) {
		return roles == null ? null : roles.get(id);
	}

	/**
	 * The arcrole type declared in this schema with the given id, or null.
	 */
	public XBRLArcroleType getArcrole(String id) {
		return arcroles == null ? null : arcroles.get(id);
	}

}
