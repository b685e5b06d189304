/*
 * Flags prohibiting arcs in reference and label linkbases whose source is a concept in an IFRS
 * namespace, treating each one as an extension replacing a core-taxonomy reference or label.
 * validate scans every reference-linkbase role type first, then every label-linkbase role type,
 * looking only at each base set's top prohibiting arcs. Every matching concept adds one
 * inconsistency to the single report returned. The nested error class takes an index, 0 for
 * reference and 1 for label, which selects both its error code and its message text.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationErrorReport;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.errors.XBRLValidationReportTools;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DTSBaseSet;
import com.elbeno.xbrl.om.exLinks.LabelLinkbase;
import com.elbeno.xbrl.om.exLinks.ReferenceLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLArc;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.XMLTools;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Set;

public class ESEF_RTS_IV_p8 extends ESEFIxRule {
	
	public static final String RULE_CODE = "RTS Annex IV Par 8";

	@Override
	public String getRuleCode() {
		return RULE_CODE;
	}

	@Override
	public String getRuleName() {
		return "Check labels and reference replacements";
	}

	@Override
	public String getRuleDescription() {
		return "Labels and references of the core taxonomy elements in extension "
				+ "taxonomies of issuer shall not be replaced";
	}

	@Override
	public XBRLValidationReport validate(final ESEFProcessor esefProcessor) {
		
		final DTSContainer container = esefProcessor.getContainer();
		final XBRLValidationReport ret = new XBRLValidationReport(container);
		
		// Raw iterator over role types, reassigned to the label linkbase's role types for the
		// second pass.
		Iterator roleTypes = container.getBaseRoleTypes(ReferenceLinkbase.lbType);
		DTSBase _baseRoot;
		DTSBaseSet baseSet;
		
		while( roleTypes.hasNext() ){
			final XBRLRoleType r = (XBRLRoleType) roleTypes.next();
			_baseRoot = container.getBase(ReferenceLinkbase.lbType, r);
			// Each base set under a role is fetched by its arcrole code, so every arcrole is
			// checked separately.
			for ( Iterator bsIds = _baseRoot.getBaseSetArcroleCodes(); bsIds.hasNext(); ) {
				baseSet = _baseRoot.getBaseSet( (Integer)bsIds.next() );
				final Set s = baseSet.getTopProhibitingArcs();
				// A null set means this base set has no prohibiting arcs, so it is skipped.
				if(s != null)
				for (Iterator i = s.iterator(); i.hasNext();) {
					final XBRLArc tpa = (XBRLArc) i.next();
					// If resolving an arc's sources throws, only that arc's remaining sources are
					// abandoned. Later arcs are still checked.
					try {
						for( Iterator f = tpa.getObjectsFrom(); f.hasNext(); ) {
							final XMLFragment x = (XMLFragment) f.next();
							// Only concept definitions are tested. Other fragment kinds among the
							// arc sources are ignored.
							if(x instanceof XMLElementDefinition){
								final XMLElementDefinition e = (XMLElementDefinition)x;
								final String ns = e.getQName().getNamespaceURI();
								if(ESEFProcessor.isIFRSNamespace( ns )){
									// Index 0 gives the reference message and the
									// coreTaxonomyReferenceModification error code.
									ret.addInconsistency( new ESEF_RTS_IVp8_Error(0, e, this) );
								}
							}
						}
					} catch (XBRLValidationException e) {
						// arcs whose source objects cannot be resolved are skipped
					}
				}
			}
		}
		
		roleTypes = container.getBaseRoleTypes(LabelLinkbase.lbType);
		while( roleTypes.hasNext() ){
			final XBRLRoleType r = (XBRLRoleType) roleTypes.next();
			_baseRoot = container.getBase(LabelLinkbase.lbType, r);
			for ( Iterator bsIds = _baseRoot.getBaseSetArcroleCodes(); bsIds.hasNext(); ) {
				baseSet = _baseRoot.getBaseSet( (Integer)bsIds.next() );
				final Set s = baseSet.getTopProhibitingArcs();
				if(s != null)
				for (Iterator i = s.iterator(); i.hasNext();) {
					final XBRLArc tpa = (XBRLArc) i.next();
					// Label arcs in documents whose URI starts with this prefix are skipped before
					// their sources are resolved, so they never raise an error. The reference pass
					// above has no such exclusion.
					if(tpa.getContainerDocumentURI().toString().startsWith("https://www.esma.europa.eu/")){
						// Core Taxonomy label linkbase to not be considered as invalid
						continue;
					}					
					try {
						for( Iterator f = tpa.getObjectsFrom(); f.hasNext(); ) {
							final XMLFragment x = (XMLFragment) f.next();
							if(x instanceof XMLElementDefinition){
								final XMLElementDefinition e = (XMLElementDefinition)x;
								final String ns = e.getQName().getNamespaceURI();
								if(ESEFProcessor.isIFRSNamespace( ns )){
									// Index 1 gives the label message and the
									// coreTaxonomyLabelModification error code.
									ret.addInconsistency( new ESEF_RTS_IVp8_Error(1, e, this) );
								}
							}
						}
					} catch (XBRLValidationException e) {
						// arcs whose source objects cannot be resolved are skipped
					}
				}
			}
			
		}
				
		return ret;
	}

	public static class ESEF_RTS_IVp8_Error extends ESEFValidationInconsistency {
		
		/**
		 * Indexed by the error's i, so the order must match the i == 0 test in the constructor.
		 * Only 0 and 1 have entries.
		 */
		private static String [] messages=new String [] {
			 "It looks like the extension taxonomy is replacing a reference for core concept \"%1$s\"",
			 "It looks like the extension taxonomy is replacing a label for core concept \"%1$s\""
		};

		int i;
		XMLElementDefinition concept;
		
		public ESEF_RTS_IVp8_Error(int i, XMLElementDefinition concept, ESEF_RTS_IV_p8 rule) {
			// The message is built by a static helper because the super call must come first in
			// the constructor.
			super(i == 0 ? ESEFErrorMessage.coreTaxonomyReferenceModification : ESEFErrorMessage.coreTaxonomyLabelModification, getMessage(i, concept), rule);

			this.i=i;
			this.concept = concept;
			
		}
		
		private static String getMessage(int i, XMLElementDefinition concept){
			// The concept's qualified name, as rendered by qnameToString3, fills the %1$s
			// placeholder.
			final String conceptName = XMLTools.qnameToString3(concept.getQName()); 
			final String errMessage = String.format( messages[i], conceptName );
			return errMessage;
		}

		@Override
		protected String getLinkableMessageForRule(KeysForFactsProvider keysProvider, LabelsProvider labelProvider) {
			// Rebuilds the same text as the constructor from the stored index and concept. Neither
			// provider is used.
			return getMessage(i, concept);
		}

		@Override
		public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
			final EnumMap <XBRLValidationErrorReport.ErrorValueKey, Object> _default = super.getValidationReportData();
			// Concept details are added into the map returned by the superclass, and that same map
			// is returned.
			XBRLValidationReportTools.addConceptInfo(concept, _default);
			return _default;
		}
		
	}

}
