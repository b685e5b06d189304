/*
 * Reports linkbases in the DTS that mix different kinds of extended link. validate takes every
 * non-embedded linkbase from the container and records the qualified name of its first extended
 * link. It then compares each later extended link against that name. Each mismatch adds its own
 * inconsistency built from the linkbase, so one linkbase can appear several times in the report.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;

import java.util.Iterator;

import javax.xml.namespace.QName;

public class FRTA_4_2_6 extends FRTA_rule {

	public FRTA_4_2_6() {
		super();
	}

	public String getRuleCode() {
		return "4.2.6";
	}

	public String getRuleName() {
		return "All extended-type links in a single linkbase must have the same namespace and local name.";
	}

	@Override
	public String getRuleDescription() {
		return "Each linkbase can only contain one kind of extended link, such as labelLink, referenceLink, definitionLink, calculationLink or presentationLink.";
	}

	@Override
	public XBRLValidationReport validate(QualityProcessor tProcessor) {
		DTSContainer dtsContainer = tProcessor.getContainer();
		XBRLValidationReport result = new XBRLValidationReport(dtsContainer);

		Iterator<XBRLLinkbase> linkbases = dtsContainer.getLinkbases();
		while(linkbases.hasNext()) {
			XBRLLinkbase linkbase = linkbases.next();
			// Embedded linkbases are skipped; only standalone linkbase documents are checked.
			if (linkbase.isEmbedded()) {
				continue;
			}
			
			Iterator<XBRLExtendedLink> xLinks = linkbase.getDocumentRootNode().getExtendedLinks();
			// Holds the name of the first extended link, and every later link is compared with
			// this one rather than with the previous link. Example: label, reference, label gives
			// one report; label, reference, definition gives two.
			QName tmpName = null;
			while(xLinks.hasNext()) {
				XBRLExtendedLink xLink = xLinks.next();
				// first time round there will be no name to compare.
				if(tmpName == null) {
					tmpName = xLink.getNodeName();
					continue;
				}
				// QName equality compares the namespace URI and the local part, so a difference in
				// prefix alone does not count as a mismatch.
				if(!tmpName.equals( xLink.getNodeName() )) {
					FRTA_4_2_6_Inconsistency e = new FRTA_4_2_6_Inconsistency( linkbase, this );
					result.addInconsistency(e);
				}
			}			
		}
		return result;
	}

	@Override
	public boolean isMust() {
		return true;
	}

	public boolean isPersist() {
		return false;
	}

	@Override
	public Approach getApproach() {
		return Approach.Auto;
	}	
	
	////////////////////////////////////////////////////////////////////////////////
	// The implementation of the Error class.
	////////////////////////////////////////////////////////////////////////////////
	public static class FRTA_4_2_6_Inconsistency extends FRTAValidationInconsistency {
		/**
		 * %1$s receives the linkbase document's URI, made relative to the container.
		 */
		public static final String FRTACode_4_2_6 = "The linkbase %1$s contains more than one Extended Link type.";
		
		private XBRLLinkbase linkbase;
		public FRTA_4_2_6_Inconsistency(XBRLLinkbase linkbase, QualityCheck<QualityProcessor> check) {
			super(String.format(FRTACode_4_2_6, linkbase.getContainer().getRelativeURI(linkbase.getDocumentURI()).toString()), check);
			this.linkbase = linkbase;
		}		
		public XBRLLinkbase getLinkbase() {
			return linkbase;
		}
	}
}
