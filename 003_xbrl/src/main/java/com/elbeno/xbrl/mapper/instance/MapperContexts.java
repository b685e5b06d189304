/*
 * Holds the contexts section of a mapping instance as an XML fragment with one scheme value, one
 * company value and a list of mapper contexts. Children sit in three chained
 * FastXMLFragmentContent sections: scheme, then company, then contexts. addChild routes each child
 * to its section by type, skipping any child already held. The convenience constructor creates the
 * scheme and company children, sets their values and then registers the fragment with its
 * instance.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.FastXMLFragmentContent;
import com.elbeno.xbrl.om.XMLFragment;

import java.util.Iterator;

import javax.xml.namespace.QName;

public class MapperContexts extends XMLFragment {
	public static final QName		  mapperContextsQName	 = new QName(MapNamespaceResolver.mapperNs4, "contexts");

	private static final long		 serialVersionUID		= 5169244831627534434L;

	/**
	 * The sections are transient, so not serialized, and createContainers builds them in the
	 * constructors. Each section is chained to the one before it, which fixes the scheme, company,
	 * contexts order.
	 */
	private transient FastXMLFragmentContent<MapperScheme>  schemeContent;
	private transient FastXMLFragmentContent<MapperCompany> companyContent;
	private transient FastXMLFragmentContent<MapperContext> contextsContent;

	public MapperContexts(MapperInstance instance_i, String scheme_i, String company_i) {
		this(instance_i.getContainer());
		MapperScheme.make(this);
		MapperCompany.make(this);
		setScheme(scheme_i);
		setCompany(company_i);
		instance_i.addContexts(this);
	}

	public MapperContexts(DTSContainer dts_i) {
		super(dts_i, mapperContextsQName);
		createContainers();
	}

	private void createContainers() {
		this.schemeContent = new FastXMLFragmentContent<MapperScheme>(this, null);
		this.companyContent = new FastXMLFragmentContent<MapperCompany>(this, schemeContent);
		this.contextsContent = new FastXMLFragmentContent<MapperContext>(this, companyContent, true);
	}

	/**
	 * The hash depends only on a constant path string and is cached, so every instance returns the
	 * same value whatever its content.
	 */
	public int hashCode() {
		int c_l;
		String id_l;

		synchronized (this) {
			if (this.cachedHash != null) {
				return this.cachedHash;
			}

			id_l = "//xbrlMap/instance/contexts";
			c_l = id_l.hashCode();
			this.cachedHash = c_l;
			this.bChangeHashEnabled = true;
		}
		return c_l;
	}

	public void setCompany(String company_i) {
		MapperCompany company_l;
		
		company_l = getOrCreateMapperCompany();
		company_l.setValue(company_i);
	}

	public void setScheme(String scheme_i) {
		MapperScheme scheme_l;
		
		scheme_l = getOrCreateMapperScheme();
		scheme_l.setValue(scheme_i);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private MapperScheme getMapperScheme() {
		Iterator<MapperScheme> it_l;
		MapperScheme ret_l;

		ret_l = null;
		it_l = new NodeTypeIterator(this, MapperScheme.class);
		if (it_l.hasNext() == true) {
			ret_l = it_l.next();
		}

		return ret_l;
	}

	private MapperScheme getOrCreateMapperScheme() {
		MapperScheme ret_l;

		ret_l = getMapperScheme();
		if (ret_l == null) {
			ret_l = MapperScheme.make(this);
		}

		return ret_l;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private MapperCompany getMapperCompany() {
		Iterator<MapperCompany> it_l;
		MapperCompany ret_l;

		ret_l = null;
		it_l = new NodeTypeIterator(this, MapperCompany.class);
		if (it_l.hasNext() == true) {
			ret_l = it_l.next();
		}

		return ret_l;
	}

	private MapperCompany getOrCreateMapperCompany() {
		MapperCompany ret_l;

		ret_l = getMapperCompany();
		if (ret_l == null) {
			ret_l = MapperCompany.make(this);
		}

		return ret_l;
	}

	/**
	 * Returns the first scheme child's string value. A missing scheme or a null value gives an
	 * empty string, and getCompany follows the same rule.
	 */
	public String getScheme() {
		MapperScheme c_l;
		String ret_l;
		
		ret_l = null;
		c_l = getMapperScheme();
		if (c_l != null) ret_l = c_l.getStringValue();
		if (ret_l == null) ret_l = "";
		
		return ret_l;
	}
	
	public String getCompany() {
		MapperCompany c_l;
		String ret_l;
		
		ret_l = null;
		c_l = getMapperCompany();
		if (c_l != null) ret_l = c_l.getStringValue();
		if (ret_l == null) ret_l = "";
		
		return ret_l;
	}

	/**
	 * Pending batched changes are committed before the context is removed from its section. The
	 * result is what that section's remove reports.
	 */
	public boolean delContext(MapperContext context_i) {
		commitBatch();
		
		return contextsContent.remove(context_i);
	}

	/**
	 * Children of any other type are silently ignored.
	 */
	public void addChild(XMLFragment c_i) {
		if (c_i instanceof MapperContext) {
			addContext((MapperContext) c_i);
		} else if (c_i instanceof MapperScheme) {
			addMapperScheme((MapperScheme) c_i);
		} else if (c_i instanceof MapperCompany) {
			addMapperCompany((MapperCompany) c_i);
		}
	}

	private void addMapperCompany(MapperCompany mc_i) {
		link(mc_i);
	}

	private void link(MapperCompany mc_i) {
		// A company already present in its section is not added again; the scheme and context
		// links follow the same check.
		if (companyContent.childExists(mc_i) == false) {
			companyContent.add(mc_i);
		}
	}

	private void addMapperScheme(MapperScheme ms_i) {
		link(ms_i);
	}

	private void link(MapperScheme ms_i) {
		if (schemeContent.childExists(ms_i) == false) {
			schemeContent.add(ms_i);			
		}
	}

	public void addContext(MapperContext c_i) {
		if (c_i != null) {
			link(c_i);
		}
	}

	private void link(MapperContext c_i) {
		if (contextsContent.childExists(c_i) == false) {
			contextsContent.add(c_i);
		}
	}

	// PLEASE NOTE THAT THIS FUNCTION DOES NOT CHECK FOR DUPLICATED CHILD IDS
	// DON'T USE IT IF YOU DON'T REALLY KNOW WHAT YOU ARE DOING
	void addChildToIndex(XMLFragment child_i) {
		// Dispatches by type as addChild does, but entries go through addIndex instead of add.
		if (child_i instanceof MapperContext) {
			if (contextsContent.childExists((MapperContext) child_i) == false) {
				contextsContent.addIndex((MapperContext) child_i);
			}
		} else if (child_i instanceof MapperScheme) {
			if (schemeContent.childExists((MapperScheme) child_i) == false) {
				schemeContent.addIndex((MapperScheme) child_i);
			}
		} else if (child_i instanceof MapperCompany) {
			if (companyContent.childExists((MapperCompany) child_i) == false) {
				companyContent.addIndex((MapperCompany) child_i);
			}
		}
	}
}
