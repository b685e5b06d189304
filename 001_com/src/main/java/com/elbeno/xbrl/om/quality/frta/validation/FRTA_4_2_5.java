/*
 * Reports each linkbaseRef in a taxonomy schema's annotation that lacks an xlink:role attribute.
 * validate walks the container's taxonomies, skipping those with a statically known namespace. It
 * evaluates an XPath relative to each schema's root node and checks the matched nodes one by one.
 * Every missing role adds its own inconsistency, which records the linkbaseRef and formats the
 * schema URI and the element into the message.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRL;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbaseRef;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomyRootNode;

import java.util.Iterator;

import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

/**
 *<p>
 *
 * A linkbaseRef element must have an xlink:role attribute value.
 * This is rule 4.2.5 of the FRTA Specification
 * </p>
 *
 */
public class FRTA_4_2_5 extends FRTA_rule {

	public FRTA_4_2_5() {
		super();
	}

	public String getRuleCode() {
		return "4.2.5";
	}

	public String getRuleName() {
		return "A linkbaseRef element must have an xlink:role attribute value.";
	}

	@Override
	public String getRuleDescription() {
		return "The XBRL specification 4.3.4 [XBRL] allows the xlink:role attribute to have either a URI value or be unspecified (missing); this rule forces it to have a value.";
	}	
	
	@Override
	public XBRLValidationReport validate(QualityProcessor tProcessor) {
		DTSContainer dtsContainer = tProcessor.getContainer();
		XBRLValidationReport result = new XBRLValidationReport(dtsContainer);
		Iterator<XBRLTaxonomy> iTaxonomies = dtsContainer.getTaxonomies();
		while(iTaxonomies.hasNext()) {
			XBRLTaxonomy taxo = iTaxonomies.next();
			// can't be applied to meta-schemas
			if(XBRL.getStaticURIforNamespace(taxo.getTargetNamespace()) != null) continue;
			XBRLTaxonomyRootNode rootNode = taxo.getTaxonomyRootNode();
			// The path is relative to the root schema element, so it finds only linkbaseRefs
			// directly inside appinfo within an annotation that is a child of the root.
			XdmValue xLinkBases = rootNode.getXPath().evaluateList("_rs__xs:annotation/_rs__xs:appinfo/_rs__link:linkbaseRef");
			for(int nIndex=0; nIndex < xLinkBases.size(); nIndex++) {
				XdmNode xdmNode = (XdmNode) xLinkBases.itemAt(nIndex);
				// The matched Saxon node is unwrapped and cast to XBRLLinkbaseRef so its
				// attributes can be read through the object model.
				XBRLLinkbaseRef lbRef = (XBRLLinkbaseRef) xdmNode.getUnderlyingNode();
				String sXLinkRole = lbRef.getAttributeValue("http://www.w3.org/1999/xlink", "role");
				// Only an absent attribute is reported; a role that is present is not checked
				// further.
				if(sXLinkRole == null) {
					FRTA_4_2_5_Inconsistency e = new FRTA_4_2_5_Inconsistency( lbRef, this );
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
	public static class FRTA_4_2_5_Inconsistency extends FRTAValidationInconsistency {
		public static final String FRTACode_4_2_5 = "The taxonomy schema %1$s contains a %2$s that is missing the xlink:role attribute.";
				
		private XBRLLinkbaseRef linkbaseRef;
		public FRTA_4_2_5_Inconsistency(XBRLLinkbaseRef linkbaseRef, QualityCheck<QualityProcessor> check) {
			// The schema URI comes from the linkbaseRef's parent document and is made relative to
			// its container; %2$s shows the element's own string form.
			super(
				String.format(FRTACode_4_2_5, linkbaseRef.getContainer().getRelativeURI(linkbaseRef.getParentDocument().getDocumentURI()).toString(), linkbaseRef.toString()), 
				check
			);
			this.linkbaseRef = linkbaseRef;
		}		
		public XBRLLinkbaseRef getLinkbaseRef() {
			return linkbaseRef;
		}
	}
}
