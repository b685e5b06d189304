/*
 * Processor that is registered once per DTS and links taxonomy concepts to AutoFill resources
 * through the concept-autofill arcrole. compileResources does nothing unless the autofill schema
 * is in the DTS. When it is, it walks every base set of that arcrole and wraps each distinct
 * target resource with AutoFill.make. getAutoFill runs compileResources lazily on first use, then
 * follows an item's first outgoing autofill relationship. The validation, configuration and
 * cleanup hooks are empty or return null, so the processor only contributes resources.
 */
package com.elbeno.xbrl.om.autofill;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCompilableProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

public class AutoFillProcessor implements XBRLCompilableProcessor {

	private DTSContainer dts;
	/**
	 * Set by compileResources so that getAutoFill triggers compilation at most once.
	 */
	private boolean resourcesProcessed = false;
	
	public static final String PROCESSORNAME = "RSAutoFill";
	public static final String schemaURL = "http://www.reportingstandard.com/2014/RSAutoFill.xsd";
	public static final String namespace = "http://www.reportingstandard.com/2014/RSAutoFill";
	public static final String prefix = "autofill";
	
	
	public static final String conceptAutofillArcrole_URI = "http://reportingstandard.com/arcrole/2014/concept-autofill";
	
	/**
	 * Registering under PROCESSORNAME is what lets create find and reuse this instance for the
	 * same DTS.
	 */
	private AutoFillProcessor(DTSContainer dts) {
		this.dts = dts;
		dts.registerProcessor(PROCESSORNAME, this);
	}
	
	public static void registerProcessorStatic() {}
	
	@Override
	public DTSContainer getContainer() {
		return this.dts;
	}

	@Override
	public XBRLValidationReport validate() {		
		return null;
	}

	@Override
	public XBRLValidationReport validate(XBRLDocument document) {
		return null;
	}

	@Override
	public String getName() {
		return PROCESSORNAME;
	}

	@Override
	public String getDescription() {
		return getDescriptionStatic();
	}

	@Override
	public void configure(Properties properties) {
		
	}

	@Override
	public boolean isHidden() {
		return true;
	}

	/**
	 * Inserts this processor right after each XBRL21Core entry in the comma-separated sequence and
	 * trims every name. For example, "A, XBRL21Core ,B" becomes "A,XBRL21Core,RSAutoFill,B". A
	 * missing property leaves props unchanged. Calling it twice adds the name twice.
	 */
	public static Properties addProcessor(Properties props) {
		String procSeq = props.getProperty("http://www.reportingstandard.com/properties/processors-sequence");
		if (procSeq == null) {
			return props;
		}
		StringBuilder sb = new StringBuilder();
		StringTokenizer st = new StringTokenizer(procSeq, ",");
		while (st.hasMoreElements()) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			String procName = st.nextToken().trim();
			sb.append(procName);
			if (procName.equals("XBRL21Core")) {
				sb.append(",");
				sb.append(PROCESSORNAME);
			}
		}
		props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", sb.toString());
		return props;
	}

	@Override
	public void clear() {
	
	}
	
	private XBRLTaxonomy autofillSchemaInDTS() {
		return dts.getTaxonomyByURI(URI.create(schemaURL));
	}

	@Override
	public XBRLValidationReport compileResources() {
		// The flag is set before the early returns, so a DTS without the autofill schema is not
		// scanned again on later getAutoFill calls.
		this.resourcesProcessed = true;
		
		if (dts == null) {
			return null;
		}
		
		XBRLTaxonomy autofillSchema = autofillSchemaInDTS();		
		if (autofillSchema == null) {
			return null;
		}
		
		XBRLArcroleType conceptAutofillArcole = autofillSchema.getArcroleTypeByURI(conceptAutofillArcrole_URI);
		if (conceptAutofillArcole == null) {
			return null;
		}
		
		// Every base type and role pair is visited, because autofill arcs may sit in any extended
		// link role.
		for (QName baseSetType : GeneralIterable.asIterator(dts.getBaseTypes())) {
			for (XBRLRoleType role : GeneralIterable.asIterator(dts.getBaseRoles(baseSetType))) {
				DTSBaseSet autofillBaseSet = dts.getBase(baseSetType , role).getBaseSet(conceptAutofillArcole);				
				// One resource can be the target of several arcs in the same base set; the set
				// makes sure each is wrapped only once per base set.
				Set<XBRLResource> autofills = new HashSet<>();               // to avoid double processing
				for (XBRLRelationship rel : autofillBaseSet) {
					XMLFragment rr = rel.getTo();
					// Arcs that point to locators or other non-resource fragments are ignored.
					if (rr instanceof XBRLResource) {
						autofills.add((XBRLResource) rr);
					}
				}
				for (XBRLResource rr : autofills) {
					AutoFill autofill = AutoFill.make(rr);					
				}
				
			}
		}
		return null;
		
	}
	
	
	@Override
	public void freeUnnecessary() throws LicenseVerificationException,
			XBRLValidationException {
	}


	/**
	 * Returns the processor already registered on this DTS if there is one; otherwise the new
	 * instance registers itself in its constructor.
	 */
	public static AutoFillProcessor create(DTSContainer dts) {
		AutoFillProcessor processor  = (AutoFillProcessor) dts.getProcessor(PROCESSORNAME);
		if (processor != null) {
			return processor;
		}
		processor = new AutoFillProcessor(dts);
		return processor;
	}

	public static String getDescriptionStatic() {		
		return Messages.getString("AutoFillProcessor.Description"); //$NON-NLS-1$
	}
	
	/**
	 * Returns null if the autofill schema is absent, if the item has no concept-autofill
	 * relationship, or if the first target is not an AutoFill. Any further relationships are never
	 * looked at.
	 */
	public AutoFill getAutoFill(XBRLItem item) {
		
		if (!resourcesProcessed) {
			compileResources();
		}
		
		XBRLTaxonomy autofillSchema = autofillSchemaInDTS();
		if (autofillSchema == null) {
			return null;
		}
		
		// The arcrole type is looked up on the DTS rather than on the schema, and the first match
		// is used.
		XBRLArcroleType conceptAutofillArcrole = dts.getArcroleType(conceptAutofillArcrole_URI).get(0);
		Iterator relIter = item.getFromRelationships(conceptAutofillArcrole);
		if (relIter.hasNext()) {
			XBRLRelationship rel = (XBRLRelationship) relIter.next();
			XMLFragment rr = rel.getTo();
			if (rr instanceof AutoFill) {
				return (AutoFill) rr;
			}
		}
		return null;
	}	
}
