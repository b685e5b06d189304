/*
 * Collects the URI values of src attributes and of href attributes outside the XLink namespace
 * while an Inline XBRL document is streamed through the callbacks, then validate reports each
 * collected URI that the container does not recognise as a local resource of the document set.
 * startDocumentOnESEFRule must run first, because it creates the list that verify fills.
 * startElement and endElement keep a flag that makes verify skip the attributes of standard
 * schemaRef and linkbaseRef elements, and data: URIs are never collected.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFIXBRLError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbaseRef;
import com.elbeno.xbrl.om.instance.XBRLSchemaRef;
import com.elbeno.xbrl.util.XMLTools;

import java.nio.file.Paths;
import java.util.LinkedList;

import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class ESEF_3_5_1 extends ESEFIxRule{
	public static final String RULE_CODE="RTS Annex IV Par 14, G3.5.1";
	private boolean ignorableElement=false;
	/**
	 * Null until startDocumentOnESEFRule creates it, and null again after validate; holds raw
	 * attribute values in document order, duplicates included.
	 */
	private LinkedList<String> toVerifyResources=null;
	String systemId=null;
	
	
	
	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "References pointing to resources outside the reporting package";
	}

	@Override
	public String getRuleDescription() {
		return "The Inline XBRL report should be a standalone, self-explanatory and complete set of information";
	}

	@Override
	public void startDocumentOnESEFRule(int location) throws XPathException {
		toVerifyResources=new LinkedList<String>();
	}

	@Override
	public void startElement(NodeName elemName, SchemaType type, int locationId, int properties) throws XPathException {
		// Set anew at each element start, so only attributes reported right after a schemaRef or
		// linkbaseRef start are ignored.
		ignorableElement=XBRLSchemaRef.standardSchemaRefQName.equals(XMLTools.javaxQName(elemName.getStructuredQName())) ||
			XBRLLinkbaseRef.sqnStandardLinkbaseRefQName.equals(XMLTools.javaxQName(elemName.getStructuredQName()));
	}

	@Override
	public void endElement() throws XPathException {
		ignorableElement=false;
	}
	
	@Override
	public void attribute(NodeName attName, SimpleType typeCode, CharSequence value, int locationId, int properties) throws XPathException {
		String localName=attName.getLocalPart();
		if ("src".equals(localName))
			verify(value);
		// XLink href values are left out; href attributes in no namespace or in any other
		// namespace are checked.
		if ("href".equals(localName) && !"http://www.w3.org/1999/xlink".equals(attName.getURI()))
			verify(value);
	}
	
	@Override
	public void setSystemId(String systemId) {
		this.systemId=systemId;
	}
	
	private void verify(CharSequence value){
		if (ignorableElement)
			return;
		
		//embedded data: URIs are not external resources
		int firstColon=0;
		int length=value.length();
		// Only the first 20 characters are searched; firstColon holds the colon's index plus one,
		// or 0 when no colon is found there.
		for(int i=0;i<Math.min(length, 20);i++){
			if(value.charAt(i)==':'){
				firstColon=i+1;
				break;
			}
		}
		if (firstColon<5 || firstColon>=5 && !"data:".equals(value.subSequence(0, 5))){
			toVerifyResources.add(value.toString());
		}
	}
	
	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		DTSContainer container=processor.getContainer();
		if(toVerifyResources!=null){
			for(String uri:toVerifyResources){
				boolean externalResource=true;
				try{
					// Any exception from building the path or from the lookup leaves
					// externalResource true, so that URI is reported.
					externalResource=!container.isLocalResourceInIXBRLDocumentSet(Paths.get(uri));
				} catch (Exception e){
				}
				if(externalResource){
					int length=uri.length();					
					// Only the first 30 characters of the URI are quoted, with an ellipsis added
					// when it is longer.
					String message="It seems that the IXBRL document contains a reference to "+uri.subSequence(0, Math.min(30, length)).toString()+(length>30?"...":"")+" and it looks like an external resource. Make sure it is not an external resource.";
					report.addInconsistency(new ESEF_3_5_1_Error(message, this));
				}
			}
		}
		if(toVerifyResources!=null){
			// Dropping the list means a later validate with no new startDocumentOnESEFRule reports
			// nothing.
			toVerifyResources.clear();
			toVerifyResources=null;
		}
		return report;
	}
	public static class ESEF_3_5_1_Error extends ESEFIXBRLError{
		public ESEF_3_5_1_Error(String message, ESEF_3_5_1 rule){
			super(ESEFValidationInconsistency.ESEFErrorMessage.inlinXbrlContainsExternalReferences, message,rule);
		}
	}	
}
