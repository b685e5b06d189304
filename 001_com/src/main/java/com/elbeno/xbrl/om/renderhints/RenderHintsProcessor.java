/*
 * Collects rendering hints from a DTS and answers lookups by role. compileResources walks each
 * base set that uses the role-hints arcrole. For each relationship it turns the source into a role
 * URI, taken from a role type or a StaticRole resource, and stores the RenderHints target keyed by
 * role, view mode and primary item. Hints flagged preferred also record their mode and primary for
 * the role. The search methods and getRolesWithHints run compileResources on first use, so callers
 * need no set-up step. One instance is kept per container, registered under PROCESSORNAME.
 */
package com.elbeno.xbrl.om.renderhints;

import com.elbeno.xbrl.dts.Dimension;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCompilableProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DTSBaseSet;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.util.GeneralIterable;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

/**
 * <p>RS RenderingHints processor.</p>
 */
public class RenderHintsProcessor implements XBRLCompilableProcessor {

	public static final String PROCESSORNAME = "RSRenderingHints";

	public static final String schemaURL = "http://www.reportingstandard.com/2014/RSRenderHints.xsd";

	public static final String namespace = "http://www.reportingstandard.com/2014/RSRenderingHints";

	public static final String prefix = "rh";


	/**
	 * Default primary item.
	 */
	public static final QName voidPrimaryItem = new QName(namespace, "default", prefix);

	/**
	 * Role to hints arcrole
	 */
	public static final String roleHintsArcrole_URI = "http://reportingstandard.com/arcrole/2014/role-hints";
	
	
	
	/**
	 * Registration function
	 */
	public static void registerProcessorStatic() {
		// Has no effect; the factory's registerProcessorStatic calls it.
		return;
	}
	
	
	/**
	 * Static method to create a instance of this processor.
	 * @param container Container
	 * @return Processor
	 */
	public static RenderHintsProcessor create(DTSContainer container) {
		// Reuses the instance already registered in the container. Otherwise the constructor
		// registers the new one, so later calls get the same processor.
		RenderHintsProcessor processor = (RenderHintsProcessor)container.getProcessor(PROCESSORNAME);
		if (processor != null) return processor;
		else return new RenderHintsProcessor(container);
	}
	
	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessor#getContainer()
	 */
	@Override
	public DTSContainer getContainer() {
		return dts;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessor#validate()
	 */
	@Override
	public XBRLValidationReport validate() {
		// No validation is done; both validate overloads return null.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessor#validate(com.elbeno.xbrl.om.XBRLDocument)
	 */
	@Override
	public XBRLValidationReport validate(XBRLDocument doc) {
		return null;
	}



	private DTSContainer dts;
	/**
	 * Hints keyed by role, view mode and primary item; only compileResources fills this map.
	 */
	private HashMap<RenderKey, RenderHints> renderMap = new HashMap<>();
	/**
	 * Maps a role URI to the mode and primary of its preferred hint. When several hints are
	 * preferred, the last relationship read wins.
	 */
	private HashMap<String, ModeAndPrimary> preferredMode = new HashMap<>();
	/**
	 * Set at the start of compileResources, so the lazy lookups compile at most once, even when
	 * compilation returns early.
	 */
	private boolean resourcesProcessed = false;
	
	/**
	 * Constructor 
	 */
	private RenderHintsProcessor(DTSContainer dts) {
		this.dts = dts;
		dts.registerProcessor(PROCESSORNAME, this);
	}
	
	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessor#getName()
	 */
	@Override
	public String getName() {
		return PROCESSORNAME;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessor#getDescription()
	 */
	@Override
	public String getDescription() {
		return getDescriptionStatic();
	}
	
	public static String getDescriptionStatic() {
		return Messages.getString("RSRenderingHints.Descripcion");
	}
	
	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessor#configure(java.util.Properties)
	 */
	@Override
	public void configure(Properties props) {
	}

	private XBRLTaxonomy hintsSchemaInDTS() {
		// Hints are compiled only when the hints schema is in the DTS with a root node; otherwise
		// this returns null.
		XBRLTaxonomy taxonomy = this.dts.getTaxonomyByURI(URI.create(schemaURL));
		
		if (taxonomy == null) return null;
		else if (taxonomy.getTaxonomyRootNode() == null) return null;
		return taxonomy;
	}
	
	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLCompilableProcessor#compileResources()
	 */
	@Override
	public XBRLValidationReport compileResources() {
		resourcesProcessed = true;
		if (dts == null) return null;
		
		XBRLTaxonomy taxonomy = hintsSchemaInDTS();
		if (taxonomy == null) return null;

		// The arcrole must be declared in that schema; its code selects the base sets below.
		XBRLArcroleType arcrole = taxonomy.getArcroleTypeByURI(roleHintsArcrole_URI);
		if (arcrole == null) return null;

		// parse all base sets to get resources to compile sequentially
		for (QName key : (GeneralIterable.asIterator(dts.getBaseTypes()))) {
			for (XBRLRoleType role : GeneralIterable.asIterator(dts.getBaseRoles(key))) {
				DTSBase base = dts.getBase(key, role);
				// Bases with no base set for this arcrole are skipped.
				if (!base.isBaseSetDefined(arcrole.getCode())) continue;
				
				DTSBaseSet baseSet = base.getBaseSet(arcrole);
				// Targets are collected first and then passed to RenderHints.make in a separate
				// loop, all before the second pass reads them.
				ArrayList<XBRLResource> fromResources = new ArrayList<>(baseSet.size());
				for (XBRLRelationship rel : baseSet) {
					XMLFragment ob = rel.getTo();
					if (ob instanceof XBRLResource) {
						XBRLResource fromResource = (XBRLResource)ob;
						fromResources.add(fromResource);
					}
				}

				for (XBRLResource fromResource : fromResources) {
					// The result is discarded; the second pass acts only on targets that are
					// RenderHints instances.
					RenderHints.make(fromResource);
				}

				for (XBRLRelationship rel : baseSet) {
					String fromURI = null;
					XMLFragment fromResource = rel.getFrom();
					// The role URI comes straight from a role type or from a StaticRole's roletype
					// attribute. Any other source leaves fromURI null, and the relationship is
					// ignored.
					if (fromResource instanceof XBRLRoleType) {
						fromURI = ((XBRLRoleType)fromResource).getRoleAndArcroleURI();
					}
					else if (fromResource instanceof XBRLResource) {
						StaticRole staticRole = new StaticRole((XBRLResource)fromResource);
						fromURI = staticRole.getStaticRole();
					}
					
					XMLFragment ob = rel.getTo();
					if (ob instanceof RenderHints&&fromURI != null) {
						RenderKey rk = new RenderKey();
						rk.role = fromURI;
						// getViewMode and getPrimaryItem parse the hint's node here, so the key
						// reflects its mode and primary. When two hints build equal keys,
						// renderMap keeps only the later one.
						rk.mode = ((RenderHints)ob).getViewMode();
						rk.primaryItem = ((RenderHints)ob).getPrimaryItem();
						renderMap.put(rk, (RenderHints)ob);
						
						if (((RenderHints)ob).isPreferred()) {
							ModeAndPrimary info = new ModeAndPrimary();
							info.mode = rk.mode;
							info.primary = rk.primaryItem;
							preferredMode.put(rk.role, info);
						}
					}
				}
			}
		}
		
		
		
		
		// Returns null on every path.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessorDependency#freeUnnecessary()
	 */
	@Override
	public void freeUnnecessary() throws LicenseVerificationException, XBRLValidationException {
	}
	
	/* (non-Javadoc)
	 * @see com.rs.compiler.components.RSLibraryComponent#isHidden()
	 */
	@Override
	public boolean isHidden() {
		return true;
	}
	
	
	/**
	 * Inserts this processor right after XBRL21Core in the processors sequence property.
	 */
	public static Properties addProcessor(Properties properties) {
		// Example: "XBRL21Core, Dimensions" becomes "XBRL21Core,RSRenderingHints,Dimensions".
		// Tokens are trimmed, and the processor name is added after each XBRL21Core token. When
		// the property is absent, the object is returned unchanged; otherwise it is modified in
		// place and returned.
		String value = properties.getProperty("http://www.reportingstandard.com/properties/processors-sequence");
		if (value == null) return properties;
		
		StringBuilder sb = new StringBuilder();
		StringTokenizer st = new StringTokenizer(value, ",");
		while (st.hasMoreElements()) {
			if (sb.length()>0) sb.append(",");

			String element = st.nextToken().trim();
			sb.append(element);

			if (element.equals("XBRL21Core")) {
				sb.append(",");
				sb.append(PROCESSORNAME);
			}
		}

		properties.setProperty("http://www.reportingstandard.com/properties/processors-sequence", sb.toString());
		
		return properties;
	}

	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.om.XBRLProcessor#clear()
	 */
	@Override
	public void clear() {
		// Empties both maps, sets them to null and drops the container reference.
		this.renderMap.clear();
		this.renderMap = null;
		this.preferredMode.clear();
		this.preferredMode = null;
		this.dts = null;
	}

	private RenderKey getRenderKey(String role, int mode, XBRLItem primary) {
		RenderKey rk = new RenderKey();
		rk.role = role;
		// A null item gives a null primary, which matches hints whose primary was null.
		rk.primaryItem = (primary == null ? null : primary.getQName());
		rk.mode = mode;
		return rk;
	}

	public int searchPreferredPosition(String roleAndArcrole, int mode, XBRLItem primary, Dimension<?> dim) {
		if (!resourcesProcessed) compileResources();
		
		// The key must match on role, mode and primary exactly. The hint then maps the dimension's
		// axis to 2, 3 or 1; the result is -1 when no hint or no axis matches.
		RenderHints rh = renderMap.get(getRenderKey(roleAndArcrole, mode, primary));
		if (rh == null) return -1;
		else return rh.getPreferredPosition(primary, dim);
	}

	public int searchPreferredIndex(String roleAndArcrole, int mode, XBRLItem primary, Dimension<?> dim) {
		if (!resourcesProcessed) compileResources();

		// Uses the same key rule as searchPreferredPosition and returns the dimension's stored
		// order, or -1.
		RenderHints rh = renderMap.get(getRenderKey(roleAndArcrole, mode, primary));
		if (rh == null) return -1;
		else return rh.getPreferredIndex(primary, dim);
	}

	public int searchPreferredMode(String roleAndArcrole, int defMode) {
		if (!resourcesProcessed) compileResources();
		ModeAndPrimary mode = preferredMode.get(roleAndArcrole);
		// defMode is returned when no preferred hint was recorded for the role.
		if (mode == null) return defMode;
		else return mode.mode;
	}

	public QName searchPreferredPrimaryItem(String roleAndArcrole) {
		if (!resourcesProcessed) compileResources();
		ModeAndPrimary mode = preferredMode.get(roleAndArcrole);
		// Null when the role has no preferred hint or that hint's primary was null.
		if (mode == null) return null;
		else return mode.primary;
	}

	public Iterator<String> getRolesWithHints() {
		if (!resourcesProcessed) compileResources();

		// Lists only roles that have a preferred hint, not every role in renderMap.
		return preferredMode.keySet().iterator();
	}

	/**
	 * Value key for renderMap. equals and hashCode both compare mode, primary item and role and
	 * handle nulls, so a new key from getRenderKey finds the stored entry.
	 */
	private static class RenderKey {
		String role;
		QName primaryItem;
		int mode;
		
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Folds the same three fields equals compares, using multiplier 31 and counting a null
			// field as 0.
			result = prime * result + mode;
			result = prime * result + ((primaryItem == null) ? 0 : primaryItem.hashCode());
			result = prime * result + ((role == null) ? 0 : role.hashCode());
			return result;
		}
		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (!(obj instanceof RenderKey)) return false;
			RenderKey other = (RenderKey)obj;
			if (mode != other.mode) return false;
			if (primaryItem == null) {
				if (other.primaryItem != null) return false;
			} else
				if (!primaryItem.equals(other.primaryItem)) return false;
			if (role == null) {
				if (other.role != null) return false;
			} else
				if (!role.equals(other.role)) return false;
			return true;
		}
	}
	
	/**
	 * Holds the mode and primary of a role's preferred hint.
	 */
	private static class ModeAndPrimary {
		int mode;
		QName primary;
	}
}
