/*
 * Checks the DOCTYPE of each document parsed for a DTSContainer against a processor property held
 * by that container. When the root is declared as html, getExternalSubset either throws a
 * SAXException or adds a warning inconsistency (code 501) to the container's validation report,
 * depending on the property. Otherwise it returns null, so no external subset is added.
 * Four-argument entity lookups are handed to Saxon's standard resolver.
 */
package com.elbeno.xbrl.om.sax;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.errors.XBRLInconsistencyDTSDiscovery;

import java.io.IOException;

import net.sf.saxon.lib.StandardEntityResolver;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

/**
 * Entity resolution for Saxon communicating with the DocumentBuilder. 
 */
public class RSEntityResolver extends StandardEntityResolver implements EntityResolver2 {
	private DTSContainer dts;
	private static final String ERROR_MESSAGE = "<!DOCTYPE html> is not allowed in iXBRL reports";
	
	public RSEntityResolver(DTSContainer dts)   {
     this.dts = dts;
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.ext.EntityResolver2#getExternalSubset(java.lang.String, java.lang.String)
	 * 
	 * Implement a controlled way to deal with this:
	 * <!DOCTYPE html>
	 * 
	 * behave as per property: "error" fails, "warning" (default) reports, anything else ignores
	 *   
	 */
	@Override
	public InputSource getExternalSubset(final String name, final String baseURI)            throws SAXException, IOException {


		// The property defaults to "warning" when unset; only the exact values "error" and
		// "warning" act, so any other value lets an html DOCTYPE pass silently.
		final String property = dts.getProperties().getProperty(
				"http://www.reportingstandard.com/IXBRLProcessor/DoctypeValidation", "warning"); 
		
		if("html".equals(name) && "error".equals(property))    {
			dts = null;
			throw new SAXException(prepareMessage("ERROR", baseURI)); 
		}
		
		if("html".equals(name) && "warning".equals(property))    {
			dts.getValidationReport().addInconsistency(
					new XBRLInconsistencyDTSDiscovery(501,prepareMessage("WARNING",baseURI)));
			dts = null;
		}

		return null;
	}
	
	/**
	 * Builds "SEVERITY: message" and appends the base URI when known, e.g. "WARNING" with base
	 * "r.html" gives "WARNING: <!DOCTYPE html> is not allowed in iXBRL reports Validating:
	 * r.html".
	 */
	private String prepareMessage(String severity, String baseURI) {
		final StringBuilder msg = new StringBuilder();
		
		msg.append(severity).append(": ").append(ERROR_MESSAGE);
		if(baseURI!=null) {
			msg.append(" Validating: ").append(baseURI);
		}
		
		return(msg.toString());
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.ext.EntityResolver2#resolveEntity(java.lang.String, java.lang.String)
	 */
	@Override
	public InputSource resolveEntity(final String name, final String publicId, final String baseURI, final String systemId)     
			            throws SAXException, IOException {
		// Drops the doctype name and base URI and looks the entity up only by public and system
		// identifier.
		return(super.resolveEntity(publicId, systemId));
	}

}
