package com.elbeno.xbrl.pojo;

import java.io.Serializable;
import java.util.Set;

/**
 * What roleType and arcroleType definitions share: the defining taxonomy, the URI, the definition
 * text and the elements the type may be used on. static and virtual are copied from the object
 * model's type; static and virtual types have no parent taxonomy, and static ones are stored once
 * for all taxonomies (looked up by uri with a null parent).
 */
public class XBRLRoleArcroleType implements Serializable, HasId {

	private static final long serialVersionUID = -3172190580478911263L;

	private Long id;

	private XBRLTaxonomy parent;

	private boolean _static;

	private boolean virtual;

	private String definition;

	private String uri;

	private Set<XBRLUsedOn> usedOn;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public XBRLTaxonomy getParent() {
		return parent;
	}

	public void setParent(XBRLTaxonomy parent) {
		this.parent = parent;
	}

	public boolean is_static() {
		return _static;
	}

	public void set_static(boolean _static) {
		this._static = _static;
	}

	public boolean isVirtual() {
		return virtual;
	}

	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public Set<XBRLUsedOn> getUsedOn() {
		return usedOn;
	}

	public void setUsedOn(Set<XBRLUsedOn> usedOn) {
		this.usedOn = usedOn;
	}

}
