/*
 * Checks how extension members, dimensions, hypercubes and concepts are anchored to core taxonomy
 * elements. Every element of the four sets is first tested for general-special relationships.
 * Unless it is an abstract plain concept, it is then tested for any wider-narrower relationship in
 * either direction. Members and dimensions must have none, while other concepts must have one
 * unless isSubTotal shows they act as subtotals in summation-item arcs. Each finding becomes an
 * inconsistency whose kind picks both the error code and the text.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationReportTools;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.JoinedIterator;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Set;

public class ESEF_1_4_1 extends ESEFRule {
	
	// RTS Annex IV Par 9, Par 10; G1.4.1; G1.4.2; G3.3.1 - Anchoring of extension elements to core taxonomy
	
	public final static String RULE_CODE="RTS Annex IV Par 9, Par 10; G1.4.1; G1.4.2; G3.3.1";

	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Anchoring of extension elements";
	}

	@Override
	public String getRuleDescription() {
		return "Annex IV of the RTS on ESEF sets out that extension "
				+ "taxonomy elements marking-up the IFRS consolidated "
				+ "financial statements\u00e2\u20ac\u2122 statement of financial position, "
				+ "statement of profit or loss and other comprehensive income, "
				+ "statement of changes in equity and statement of cash flows "
				+ "have to be anchored to elements of the ESEF taxonomy, except "
				+ "for elements corresponding to subtotals";
	}

	@SuppressWarnings("unchecked")
	@Override
	public XBRLValidationReport validate(ESEFProcessor processor) {
		
		DTSContainer container=processor.getContainer();
		final XBRLValidationReport report=new XBRLValidationReport(container);
		
		// If this is null, hasWN stays false. Members and dimensions are then never reported, and
		// plain concepts depend only on isSubTotal.
		XBRLArcroleType widerNarrowerArcrole=processor.getWiderNarrowerArcroleType();
		// When this arcrole is unknown to the container, the general-special check is skipped.
		XBRLArcroleType gfArcrole=container.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/general-special");

		Set<? extends XMLElementDefinition> members=processor.getExtensionMembers();
		Set<? extends XMLElementDefinition> dimensions=processor.getExtensionDimensions();
		Set<? extends XMLElementDefinition> hypers=processor.getExtensionHypercubes();
		Set<? extends XMLElementDefinition> items=processor.getExtensionConcepts();
		
		// An element present in more than one set is visited once per set and can be reported on
		// each visit.
		for(Set<? extends XMLElementDefinition> c:Arrays.asList(members,dimensions,hypers,items)){
			for(XMLElementDefinition e:c){
				// general-special relationships are never allowed
				if(gfArcrole!=null && e.getFromRelationships(gfArcrole).hasNext()){
					report.addInconsistency(new ESEF_1_4_1_Inconsistency(1,e,this));
				}
				
				// The role is taken from all three sets, not from the set being iterated, so the
				// checks below behave the same whichever set the element came from.
				boolean member=members.contains(e);
				boolean dimension=dimensions.contains(e);
				boolean hypercube=hypers.contains(e);
				
				// abstract concepts are skipped unless they are a member, dimension or hypercube
				if((member || dimension || hypercube || !e.isAbstract())){
					boolean hasWN=false;
					if(widerNarrowerArcrole!=null){
						// Outgoing and incoming arcs both count, and only whether any arc exists
						// is read.
						JoinedIterator<XBRLRelationship> ji=new JoinedIterator<>(e.getFromRelationships(widerNarrowerArcrole),e.getToRelationships(widerNarrowerArcrole));
						hasWN=ji.hasNext();
					}
					
					// domain members MUST NOT have a wider-narrower relationship to other core taxonomy elements
					if(member && hasWN){
						report.addInconsistency(new ESEF_1_4_1_Inconsistency(2,e,this));
					}
					// dimensions MUST NOT have a wider-narrower relationship to core taxonomy elements

					if(dimension && hasWN){
						report.addInconsistency(new ESEF_1_4_1_Inconsistency(3,e,this));
					}
					
					// for concepts in general, if not a hypercube, dimension or member and not abstract, and does not have wider-narrow relationship, is a error
					// but if it is a abstract item or a sum with base elements of core then it is valid ...
					if(!member && !dimension && !hypercube && !hasWN && !isSubTotal(e)){
						// For example, a non-abstract extension concept with no wider-narrower arc
						// and no qualifying summation-item arc lands here as kind 0. A hypercube
						// that is neither a member nor a dimension is checked only for
						// general-special arcs.
						report.addInconsistency(new ESEF_1_4_1_Inconsistency(0,e,this));
					}

				}
			
			}
		}

		return report;
	}

	/**
	 * Indicates if the passed concept is treated as a subtotal in any of the summation-item relationships
	 * that point to it.
	 */
	private boolean isSubTotal(XMLElementDefinition element) {
		// Looks only at summation-item arcs ending at this concept, so a concept with none is
		// never a subtotal.
		Iterator<XBRLRelationship> rels=element.getToRelationships(element.getContainer().getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item"));
		while (rels.hasNext()) {
			// The first qualifying arc decides.
			if(checkIsSubTotal(rels.next())){
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the source is IFRS and the target is itself a total in the same base,
	 * or when neither side is IFRS.
	 */
	private boolean checkIsSubTotal(XBRLRelationship relationship) {
		// Both ends are cast to element definitions; any other end type throws ClassCastException.
		XMLElementDefinition paramw1=(XMLElementDefinition) relationship.getFrom();
		XMLElementDefinition paramsum=(XMLElementDefinition) relationship.getTo();
		
		boolean w1isIfrs=ESEFProcessor.isIFRSNamespace(paramw1.getQName().getNamespaceURI());
		boolean sumisIfrs=ESEFProcessor.isIFRSNamespace(paramsum.getQName().getNamespaceURI());
		// Restricted to the same arcrole and base as the incoming arc. For example, if IFRS total
		// T sums extension concept X and X in turn sums other items in that base, X counts as a
		// subtotal.
		boolean isSubTotalDim=paramsum.getFromRelationships(relationship.getArcroleType(),relationship.getDTSBase()).hasNext();
		boolean isSubTotalNon=!sumisIfrs && !w1isIfrs;
		
		return (w1isIfrs && isSubTotalDim) || isSubTotalNon;
	}
	


	public static class ESEF_1_4_1_Inconsistency extends ESEFValidationInconsistency {
		private XMLElementDefinition element;
		/**
		 * Indexes messages and lmessages and selects the error code. In this file, 0 means not
		 * anchored, 1 means a general-special arc was found, 2 is a member with wider-narrower
		 * arcs and 3 is a dimension with wider-narrower arcs.
		 */
		int kind;
		
		
		/**
		 * Plain texts, indexed by kind, with the concept QName as argument 1.
		 */
		private static String messages[]={
				"Concept definition \"%1$s\" is not anchored to the core taxonomy element",
				"Concept definition \"%1$s\" is not anchored using the right wider-narrower arcrole",
				"Concept definition \"%1$s\" is a domain member and MUST NOT be anchored using the wider-narrower arcrole",
				"Concept definition \"%1$s\" is a dimension and MUST NOT be anchored using the wider-narrower arcrole",
				"Concept definition \"%1$s\" contains wider-narrower relationship but in the wrong extended link role"
		};
		/**
		 * Linked texts in the same order, with the href as argument 2.
		 */
		private static String lmessages[]={
				"Concept definition <a href='%2$s'>%1$s</a> is not anchored to the core taxonomy element",
				"Concept definition <a href='%2$s'>%1$s</a> is not anchored using the right wider-narrower arcrole",
				"Concept definition <a href='%2$s'>%1$s</a> is a domain member and MUST NOT be anchored using the wider-narrower arcrole",
				"Concept definition <a href='%2$s'>%1$s</a> is a dimension and MUST NOT be anchored using the wider-narrower arcrole",
				"Concept definition <a href='%2$s'>%1$s</a> contains wider-narrower relationship but in the wrong extended link role"
		};

		public ESEF_1_4_1_Inconsistency(int kind,XMLElementDefinition element, ESEF_1_4_1 rule) {
			// Kinds 0 to 3 map to their own error code, and any other value maps to the last one.
			// The text index must still fall within 0 to 4, or the lookup throws
			// ArrayIndexOutOfBoundsException.
			super(	kind==0?ESEFErrorMessage.extensionConceptsNotAnchored:
					kind==1?ESEFErrorMessage.anchoringWrongArcrole:
					kind==2?ESEFErrorMessage.anchoringRelationshipsForDomainMembersDefinedUsingWiderNarrowerArcrole:
					kind==3?ESEFErrorMessage.anchoringRelationshipsForDimensionsDefinedUsingWiderNarrowerArcrole:
							ESEFErrorMessage.anchoringRelationshipsForConceptsDefinedInElrContainingDimensionalRelationships,
							String.format(messages[kind], XMLTools.qnameToString3(element.getQName())), rule);

			this.element=element;
			this.kind=kind;
		}

		@Override
		protected String getLinkableMessageForRule(KeysForFactsProvider keysForFactsProvider, LabelsProvider labelsProvider) {
			// The href is empty when no provider is given. Otherwise the element is registered,
			// and the returned string becomes the link target.
			String href=keysForFactsProvider==null?"":keysForFactsProvider.addElementRef(new KeysForFactsProvider.ReferenciableElement(getElement()));
			return String.format(lmessages[kind], XMLTools.qnameToString3(element.getQName()),href);
		}

		public XMLElementDefinition getElement() {
			return element;
		}
		
		@Override
		public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
			// Starts from the inherited report data and adds this concept's details.
			EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> ret=super.getValidationReportData();
			XBRLValidationReportTools.addConceptInfo(element,ret);
			return ret;
		}
	}

}
