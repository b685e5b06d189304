/*
 * Checks every linkbase in the DTS for link constructs outside the XBRL 2.1 and module
 * vocabularies, and collects each finding in one validation report. validate creates the report
 * and hands it to validateDocument once per linkbase. validateDocument compares the linkbase
 * root's elements by full qualified name against a fixed name set. It compares the resources and
 * arcs inside each extended link only by the namespace of their element name, against a fixed
 * namespace set. Both sets are static: they are filled once when the class loads and only read
 * afterwards. Each finding is wrapped in the nested inconsistency class, and the constructor
 * overload chosen decides the message.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.CalculationLinkbase;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.GenericLinkbase;
import com.elbeno.xbrl.om.exLinks.LabelLinkbase;
import com.elbeno.xbrl.om.exLinks.OtherLinkbase;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.ReferenceLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLArcroleRef;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.exLinks.XBRLRoleRef;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;

/**
<pre>
<b>FRTA-3.1.1</b> A linkbase MUST NOT include any link elements (simple, resource, extended, or arc) not in an XBRL module or in the XBRL 2.1 Specification.
        <b>ANALYSIS</b>:  
Although XBRL allows linkbases to be extended with additional XLink constructs, the set of schemas and linkbases comprising a FRTA compliant DTS is limited to those defined in the current XBRL Specification or Module Recommendations.  
</pre>
 */
public class FRTA_3_1_1 extends FRTA_rule {
	/**
	 * Qualified names accepted for elements directly under a linkbase root: the standard roleRef
	 * and arcroleRef names plus the lbType names of the presentation, calculation, definition,
	 * label, reference and generic linkbase classes.
	 */
	private static Set<QName> standardNodeNames; 
	/**
	 * Namespace URIs accepted for resource and arc elements. The HashSet compares strings exactly,
	 * so a URI that differs by a trailing slash or by letter case counts as non-standard.
	 */
	private static Set<String> standardNamespaces;
	static {
		standardNodeNames = new HashSet<>();
		standardNodeNames.add(XBRLRoleRef.standardRoleRefQName);
		standardNodeNames.add(XBRLArcroleRef.standardArcroleRefQName);
		standardNodeNames.add(PresentationLinkbase.lbType);
		standardNodeNames.add(CalculationLinkbase.lbType);
		standardNodeNames.add(DefinitionLinkbase.lbType);
		standardNodeNames.add(LabelLinkbase.lbType);
		standardNodeNames.add(ReferenceLinkbase.lbType);
		standardNodeNames.add(GenericLinkbase.lbType);
		
		standardNamespaces = new HashSet<>();
		standardNamespaces.add("http://xbrl.org/2010/filter/aspect-cover");
		standardNamespaces.add("http://xbrl.org/2016/assertion-severity");
		standardNamespaces.add("http://xbrl.org/2008/filter/boolean");
		standardNamespaces.add("http://xbrl.org/2008/filter/concept");
		standardNamespaces.add("http://xbrl.org/2010/filter/concept-relation");
		standardNamespaces.add("http://xbrl.org/2008/assertion/consistency");
		standardNamespaces.add("http://xbrl.org/2008/filter/dimension");
		standardNamespaces.add("http://xbrl.org/2008/filter/entity");
		standardNamespaces.add("http://xbrl.org/2008/assertion/existence");
		standardNamespaces.add("http://xbrl.org/2008/formula");
		standardNamespaces.add("http://xbrl.org/2008/filter/general");
		standardNamespaces.add("http://xbrl.org/2008/label-roles-expression");
		standardNamespaces.add("http://xbrl.org/2008/label");
		standardNamespaces.add("http://xbrl.org/2008/generic");
		standardNamespaces.add("http://xbrl.org/2010/message");
		standardNamespaces.add("http://xbrl.org/2008/reference");
		standardNamespaces.add("http://www.xbrl.org/2003/instance");
		standardNamespaces.add("http://www.xbrl.org/2003/linkbase");
		standardNamespaces.add("http://xbrl.org/2008/filter/match");
		standardNamespaces.add("http://xbrl.org/2008/filter/period");
		standardNamespaces.add("http://xbrl.org/2008/filter/relative");
		standardNamespaces.add("http://xbrl.org/2008/filter/segment-scenario");
		standardNamespaces.add("http://xbrl.org/2014/table/model");
		standardNamespaces.add("http://xbrl.org/2014/table");
		standardNamespaces.add("http://xbrl.org/2008/filter/tuple");
		standardNamespaces.add("http://xbrl.org/2008/filter/unit");
		standardNamespaces.add("http://xbrl.org/2010/message/validation");
		standardNamespaces.add("http://xbrl.org/2008/validation");
		standardNamespaces.add("http://xbrl.org/2008/assertion/value");
		standardNamespaces.add("http://xbrl.org/2008/filter/value");
		standardNamespaces.add("http://xbrl.org/2008/variable");
		standardNamespaces.add("http://xbrl.org/2008/versioning");
	}

	/**
	 * A finding for one offending node in one linkbase. The three constructors differ only in the
	 * message template. Java picks the overload by the static type of the node argument: a plain
	 * XMLFragment gets the module message, an XBRLResource the resource message, and an
	 * XBRLRelationship the arc message.
	 */
	public static class FRTA_3_1_1_Inconsistency extends FRTAValidationInconsistency {
		/**
		 * Linkbase %1$s MUST NOT include any link elements (simple, resource, extended, or arc) not in an XBRL module or in the XBRL 2.1 Specification.
		 * The node %2$s is not a standard module
		 */
		public static final String FRTACode_3_1_1_1 = "Linkbase %1$s MUST NOT include any link elements (simple, resource, extended, or arc) not in an XBRL module or in the XBRL 2.1 Specification. The node %2$s is not a standard module";

		/**
		 * Linkbase %1$s MUST NOT include any link elements (simple, resource, extended, or arc) not in an XBRL module or in the XBRL 2.1 Specification.
		 * The node %2$s is not a standard resource
		 */
		public static final String FRTACode_3_1_1_2 = "Linkbase %1$s MUST NOT include any link elements (simple, resource, extended, or arc) not in an XBRL module or in the XBRL 2.1 Specification. The node %2$s is not a standard resource";
		
		/**
		 * Linkbase %1$s MUST NOT include any link elements (simple, resource, extended, or arc) not in an XBRL module or in the XBRL 2.1 Specification.
		 * The node %2$s is not a standard arc
		 */
		public static final String FRTACode_3_1_1_3 = "Linkbase %1$s MUST NOT include any link elements (simple, resource, extended, or arc) not in an XBRL module or in the XBRL 2.1 Specification. The node %2$s is not a standard arc";

		private XBRLLinkbase linkbase;
		private XMLFragment eLink;

		public FRTA_3_1_1_Inconsistency(XBRLLinkbase linkbase, XMLFragment eLink, QualityCheck<QualityProcessor> c) {
			// The message gives the linkbase location relative to the container rather than its
			// absolute URI, followed by the node's qualified name as rendered by XMLTools.
			super(String.format(FRTACode_3_1_1_1, linkbase.getContainer().getRelativeURI(linkbase.getDocumentURI()), XMLTools.qnameToString3(eLink.getNodeName())), c);
			this.linkbase = linkbase;
			this.eLink = eLink;
		}

		public FRTA_3_1_1_Inconsistency(XBRLLinkbase linkbase, XBRLResource eLink, QualityCheck<QualityProcessor> c) {
			super(String.format(FRTACode_3_1_1_2, linkbase.getContainer().getRelativeURI(linkbase.getDocumentURI()), XMLTools.qnameToString3(eLink.getNodeName())), c);
			this.linkbase = linkbase;
			this.eLink = eLink;
		}

		public FRTA_3_1_1_Inconsistency(XBRLLinkbase linkbase, XBRLRelationship eLink, QualityCheck<QualityProcessor> c) {
			super(String.format(FRTACode_3_1_1_3, linkbase.getContainer().getRelativeURI(linkbase.getDocumentURI()), XMLTools.qnameToString3(eLink.getNodeName())), c);
			this.linkbase = linkbase;
			this.eLink = eLink;
		}

		public XBRLLinkbase getLinkbase() {
			return linkbase;
		}

		/**
		 * Returns the offending node as an XMLFragment, whichever of the three constructors stored
		 * it.
		 */
		public XMLFragment getNode() {
			return eLink;
		}

	}

	@Override
	public String getRuleCode() {
		return "3.1.1";
	}

	@Override
	public String getRuleName() {
		return "A linkbase must not include any link elements (simple, resource, extended, or arc) not in an XBRL module or in the XBRL 2.1 Specification.";
	}

	@Override
	public String getRuleDescription() {
		return "Although XBRL allows linkbases to be extended with additional XLink constructs, the set of schemas and linkbases comprising a FRTA compliant DTS is limited to those defined in the current XBRL Specification or Module Recommendations.";
	}
	
	@Override
	public XBRLValidationReport validate(QualityProcessor qp) {
		DTSContainer container = qp.getContainer();
		
		// A new report on each call, so findings from an earlier run are not carried into this
		// one.
		XBRLValidationReport out = new XBRLValidationReport(container);

		// Each linkbase is checked on its own, and findings from all linkbases accumulate in the
		// same report.
		for(XBRLLinkbase linkbase : GeneralIterable.asIterator(container.getLinkbases())) {
			validateDocument(linkbase, out);
		}
		
		return out;
	}

	private void validateDocument(XBRLLinkbase linkbase, XBRLValidationReport out) {
		Iterator<XMLFragment> itf = linkbase.getLinkbaseRootNode().getElements();
		
		while (itf.hasNext()) {
			XMLFragment node = itf.next();
			// First pass: each element yielded by the root node is matched on its full qualified
			// name. A standard local name in a foreign namespace is reported, and so is a foreign
			// local name in a standard namespace.
			QName nodeName = node.getNodeName();
			
			if(!standardNodeNames.contains(nodeName)) {
				out.addInconsistency(new FRTA_3_1_1_Inconsistency(linkbase, node, this));
			}
		}
		
		// Second pass: walk the extended links of the document root, and for each one check its
		// resources and then its arcs.
		for (Iterator<XBRLExtendedLink> its = linkbase.getDocumentRootNode().getExtendedLinks() ; its.hasNext();) {
			XBRLExtendedLink eLink = its.next();
			
			if (eLink instanceof OtherLinkbase && standardNodeNames.contains(eLink.getNodeName())) {
				out.addInconsistency(new FRTA_3_1_1_Inconsistency(linkbase, eLink, this));
			}
			
			Iterator<XBRLResource> itr = eLink.getResources();
			
			while (itr.hasNext()) {
				XBRLResource res = itr.next();
				
				// Resources are judged by namespace alone: any local name within a listed
				// namespace passes, and any name outside the listed namespaces is reported,
				// whatever its local part.
				String ns = res.getNodeName().getNamespaceURI();
				
				if(!standardNamespaces.contains(ns)) {
					out.addInconsistency(new FRTA_3_1_1_Inconsistency(linkbase, res, this));
				}
			}

			Iterator<XBRLRelationship> itRel = eLink.getRelationships();
			
			while (itRel.hasNext()) {
				XBRLRelationship relationship = itRel.next();
				
				// Arcs follow the same namespace-only rule. An extended link holding several
				// non-standard resources and arcs yields one finding per element.
				String ns = relationship.getNodeName().getNamespaceURI();
				
				if(!standardNamespaces.contains(ns)) {
					out.addInconsistency(new FRTA_3_1_1_Inconsistency(linkbase, relationship, this));
				}
			}
		}
	}

	/**
	 * Marks the rule as mandatory, in line with the MUST wording of the rule text.
	 */
	@Override
	public boolean isMust() {
		return true;
	}

	@Override
	public boolean isPersist() {
		return false;
	}

	@Override
	public Approach getApproach() {
		return Approach.Auto;
	}

}
