/*
 * Processor registered once per DTS that attaches custom error codes to assertions through the
 * assertion-code arcrole. compileResources does nothing unless the custom codes schema is present
 * and declares that arcrole. When it is, it walks every use of the arcrole and wraps each resource
 * target with CustomCode.make. The validation hooks return null and configure is empty. clear
 * drops the DTS reference, after which compileResources returns immediately.
 */
package com.elbeno.xbrl.om.customcodes;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLCompilableProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.util.GeneralIterable;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

public class CustomCodesProcessor implements XBRLCompilableProcessor {

	/**
	 * Set to null by clear; compileResources checks for that and returns immediately.
	 */
	private DTSContainer dts;
	public static final String PROCESSORNAME = "RSCustomCodes";
	public static final String schemaURL = "http://www.reportingstandard.com/2016/RSCustomRuleCodes.xsd";
	public static final String namespace = "http://reportingstandard.com/2016/RSCustomRuleCodes";
	public static final String prefix = "rsec";

	public static final String assertionCodeArcrole_URI = "http://reportingstandard.com/arcrole/2016/assertion-code";
	
	/**
	 * Registering under PROCESSORNAME lets create return this same instance on later calls for the
	 * DTS.
	 */
	private CustomCodesProcessor(DTSContainer dts) {
		this.dts = dts;
		dts.registerProcessor(PROCESSORNAME, this);
	}

	public static void registerProcessorStatic() {
	}

	public static CustomCodesProcessor create(DTSContainer dts) {
		CustomCodesProcessor processor = (CustomCodesProcessor) dts.getProcessor(PROCESSORNAME);
		if (processor != null) {
			return processor;
		}
		processor = new CustomCodesProcessor(dts);
		return processor;
	}

	@Override
	public DTSContainer getContainer() {
		return dts;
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
	
	public static String getDescriptionStatic() {
		// The bundle key is spelled "Descripcion", so the properties file must use that exact key.
		return Messages.getString("CustomCodesProcessor.Descripcion");
	}

	@Override
	public void configure(Properties properties) {

	}

	private XBRLTaxonomy customCodesSchemaInDTS() {
		return dts.getTaxonomyByURI(URI.create(schemaURL));
	}
	
	/**
	 * Unlike the autofill processor, no flag records that this has run, so each call walks the
	 * arcrole uses again. It also reads the arcrole's uses directly instead of going through base
	 * sets.
	 */
	@Override
	public XBRLValidationReport compileResources() {
		if (dts == null) {
			return null;
		}
		
		XBRLTaxonomy customCodesSchema = customCodesSchemaInDTS();		
		if (customCodesSchema == null) {
			return null;
		}
	
		XBRLArcroleType assertionCodeArcrole = customCodesSchema.getArcroleTypeByURI(assertionCodeArcrole_URI);
		if (assertionCodeArcrole == null) {
			return null;
		}
		
		for (Iterator iter = GeneralIterable.asIterator(assertionCodeArcrole.getUses()).iterator(); iter.hasNext();) {
			XBRLRelationship assertionCodeRels = (XBRLRelationship) iter.next();
			XMLFragment rr = assertionCodeRels.getTo();
			// Relationships whose target is not a resource, such as a locator, are skipped.
			if (rr instanceof XBRLResource) {
				CustomCode customCode = CustomCode.make((XBRLResource) rr);
			}
		}
		return null;
	}	

	@Override
	public void freeUnnecessary() throws LicenseVerificationException, XBRLValidationException {
	}

	@Override
	public boolean isHidden() {
		return true;
	}

	/**
	 * Puts RSCustomCodes right after every XBRL21Core entry, e.g. "XBRL21Core,Formula" becomes
	 * "XBRL21Core,RSCustomCodes,Formula"; a missing sequence property leaves props untouched.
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
	public void clear() throws Throwable {
		dts = null;
	}

}
