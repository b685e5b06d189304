/*
 * Reports one inconsistency for each URI in the container's set of URIs that are not in normal
 * form. The message shows each URI next to the normalized form that URITools gives for it.
 */
package com.elbeno.xbrl.om.quality.rs.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.rs.errors.RSCHTQValidationInconsistency;
import com.elbeno.xbrl.util.URITools;

import java.net.URI;
import java.util.Set;

public class RS_8_1_1  extends RS_rule {

	public RS_8_1_1(){
		;
	}
	
	@Override
	public String getRuleCode() {
		return "8.1.1";
	}

	@Override
	public String getRuleName() {
		return Messages.getString("RS_8_1_1.2")+'.';
	}

	@Override
	public String getRuleDescription() {
		return Messages.getString("RS_8_1_1.3")+'.';
	}
	
	@Override
	public XBRLValidationReport validate(QualityProcessor processor) {
		DTSContainer container = processor.getContainer();
		XBRLValidationReport result = new XBRLValidationReport(container);
		Set<URI> uris = container.getNoNormalURIs();
		// A null set means there are no such URIs, and an empty report is returned.
		if(uris==null) return result;
		for(URI uri : uris)
			result.addInconsistency(new RS_8_1_1_Inconsistency(uri, this));
		return result;
	}

	static public class RS_8_1_1_Inconsistency extends RSCHTQValidationInconsistency {

		/**
		 * %1$s - old href, %2$s - normalized href
		 */
		final static public String RSCode_8_1_1 = Messages.getString("RS_8_1_1.0")+'.';

		private URI uri;

		public RS_8_1_1_Inconsistency(URI uri, QualityCheck<QualityProcessor> rule) {
			// Message arguments are the URI as written and its normalized form from
			// URITools.getNormalURI.
			super(String.format(RSCode_8_1_1, uri.toString(), URITools.getNormalURI(uri).toString()), rule);
			this.uri = uri;
		}

		public URI getUri() {
			return uri;
		}

	}

}
