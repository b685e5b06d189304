/*
 * Checks that the concepts tagged by facts in the instance under evaluation, and the concepts in
 * the extension taxonomies' linkbases, appear in each other. validate first gathers each fact
 * concept with its fact ids, then walks every role type declared by the extension taxonomies and
 * runs the presentation, definition and calculation checks on that role's base sets. Each check
 * reports relationship endpoints that no fact uses, and removes the concepts it does find from a
 * shared "not applied" set. When all roles are done, the concepts left in those three sets are
 * reported, each after its own filter. Findings are ESEF_3_4_6_Error objects whose index, 0 to 5,
 * picks both the error kind and the message text.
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
import com.elbeno.xbrl.om.exLinks.CalculationLinkbase;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.DTSBaseSet;
import com.elbeno.xbrl.om.exLinks.DefinitionLinkbase;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.JoinedIterator;
import com.elbeno.xbrl.util.XMLTools;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Stateless apart from the processor kept by ESEFRule, which validateCalculation reads through
 * getProcessor.
 */
public class ESEF_3_4_6 extends ESEFRule {
    public static final String RULE_CODE = "RTS Annex IV Par 4,5,6";
    
    @Override
    public String getRuleCode() {
        return RULE_CODE;
    }

    @Override
    public String getRuleName() {
        return "Documentatio of extension elements in the presentation, definition and calculation linkbases";
    }

    @Override
    public String getRuleDescription() {
        return "Each extension element must be included in at least one presentation and definition linkbase hierarchy. If the element is monetary it also must be included in calculation linkbase hierarchy";
    }

    /**
     * Fills one report by merging the per-role reports, then adds the leftover findings with index
     * 0, 1 or 2. Returns an empty report when there is no instance to check.
     */
    @Override
    public XBRLValidationReport validate(ESEFProcessor proc) {
        DTSContainer container = proc.getContainer();
        XBRLValidationReport report = new XBRLValidationReport(container);
        if (container.getUnderEvaluationInstance() == null)
            return report;
        // Keys are the element names of the facts and values are their fact item ids. A concept
        // gets a key even when none of its facts yields an id, so a value set can be empty but is
        // never null.
        final Map<QName, Set<String>> factNames = new HashMap<>();
        container.getUnderEvaluationInstance().getInstanceRootNode().forEachFactUnsafe(new XBRLInstanceRootNode.ForEachFact() {
            
            @Override
            public void withFact(XBRLFact fact) {
                QName key = fact.getNodeName();
                Set<String> dimensionSpecificFacts = factNames.get(key);
                if (dimensionSpecificFacts == null) {
                    dimensionSpecificFacts = new HashSet<>();
                    factNames.put(key, dimensionSpecificFacts);
                }
                String factItemId = XBRLValidationReportTools.getFactItemId(fact);
                // Ids are collected only to be attached to the leftover errors later, so facts
                // without an id still mark their concept as used.
                if (factItemId!=null) dimensionSpecificFacts.add(factItemId);
            }
        });
        Set<XMLElementDefinition> extensionConcepts = proc.getExtensionConcepts();
        Set<XMLElementDefinition> lineItems = proc.getLineItemsNotDimensionallyQualified();
        Set<XBRLTaxonomy> extensionTaxonomies = proc.getExtensionTaxonomies();
        // One role type can be declared by more than one extension taxonomy. Skipping roles
        // already seen keeps a base set from being walked twice and reporting the same
        // relationship twice.
        Set<XBRLRoleType> visitedRoleTypes = new HashSet<>();
        // Each set starts with every fact concept. The per-role checks remove the concepts they
        // meet, so at the end a set holds the tagged concepts that appear in no matching
        // relationship of any extension role.
        Set<QName> presNotApplied = new HashSet<>(factNames.keySet());
        Set<QName> calcNotApplied = new HashSet<>(factNames.keySet());
        Set<QName> definNotApplied = new HashSet<>(factNames.keySet());
        for (XBRLTaxonomy t : extensionTaxonomies) {
            Iterator<XBRLRoleType> rls = t.getRoleTypes();
            while (rls.hasNext()) {
                XBRLRoleType rt = rls.next();
                if (visitedRoleTypes.contains(rt)) continue;
                visitedRoleTypes.add(rt);
                // The three checks share factNames read-only, but each mutates only its own
                // leftover set, so their order does not change the outcome.
                XBRLValidationReport rpr = validatePresentation(container, rt, factNames, presNotApplied);
                report.merge(rpr);
                XBRLValidationReport rdr = validateDefinition(container, rt, factNames, definNotApplied);
                report.merge(rdr);
                XBRLValidationReport rcr = validateCalculation(container, rt, factNames, calcNotApplied);
                report.merge(rcr);
            }
        }
        // No filter here, so any tagged concept (base or extension) missing from every extension
        // presentation base set is reported.
        for (QName qn : presNotApplied) {
            XMLElementDefinition elDef = container.getConcept(qn);
            report.addInconsistency(new ESEF_3_4_6_Error(0, null, elDef, factNames.get(qn), this ));
        }
        for (QName qn : definNotApplied) {
            XMLElementDefinition elDef = container.getConcept(qn);
            // The definition leftover counts only for extension concepts that are not in the
            // processor's set of line items not dimensionally qualified. Base taxonomy concepts
            // and those line items are exempt.
            if (extensionConcepts.contains(elDef) && !lineItems.contains(elDef))
                report.addInconsistency(new ESEF_3_4_6_Error(1, null, elDef, factNames.get(qn), this ));
        }
        for (QName qn : calcNotApplied) {
            XMLElementDefinition elDef = container.getConcept(qn);
            // Non-numeric concepts are skipped. A numeric one is reported only if it also takes
            // part in a summation-item relationship in a non-extension role, as decided below.
            if (!elDef.getType().isNumeric()) continue;
            if (containsCalculationRelationshipsInBase(proc, elDef))
                report.addInconsistency(new ESEF_3_4_6_Error(2, null, elDef, factNames.get(qn), this ));
        }
        return report;
    }

    /**
     * Joins the concept's outgoing and incoming 2003 summation-item relationships and returns true
     * at the first one whose link role is not an extension role. Returns false when there are none
     * or when all of them sit in extension roles.
     */
    private boolean containsCalculationRelationshipsInBase(ESEFProcessor proc, XMLElementDefinition elDef) {
        int arcroleCode = elDef.getContainer().getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item").getCode();
        JoinedIterator<XBRLRelationship> rels = new JoinedIterator<XBRLRelationship>(elDef.getFromRelationships(arcroleCode),
                elDef.getToRelationships(arcroleCode));
        while (rels.hasNext()) {
            if (!proc.isExtensionRole(rels.next().getParentXBRL().getRoleType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the parent-child base set of this role. Returns null, with nothing removed from
     * presUntouched, when the role has no presentation base.
     */
    private XBRLValidationReport validatePresentation(DTSContainer container, XBRLRoleType rt, final Map<QName, Set<String>> factNames, final Set<QName> presUntouched) {
        int rtCode = rt.getCode();
        if (!container.isBaseDefined(PresentationLinkbase.lbType, rtCode)) return null;
        DTSBaseSet baseSet = container.getBase(PresentationLinkbase.lbType, rtCode).getBaseSet(container.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/parent-child").getCode());
        return checkBaseSet(container, baseSet, new ESEF_3_4_6.ValidateRelationship() {

            @Override
            public void validate(XBRLRelationship rel, XBRLValidationReport report) {
                XMLElementDefinition from = (XMLElementDefinition) rel.getFrom();
                // Abstract endpoints are ignored either way: they are neither reported nor
                // removed. Concrete endpoints used by a fact are removed from presUntouched, and
                // unused ones are reported with index 3.
                if (!from.isAbstract()) {
                    if (!factNames.keySet().contains(from.getQName()))
                        report.addInconsistency(new ESEF_3_4_6_Error(3, rel, from, null, ESEF_3_4_6.this));
                    else
                        presUntouched.remove(from.getQName());
                }
                XMLElementDefinition to = (XMLElementDefinition) rel.getTo();
                if (!to.isAbstract()) {
                    if (!factNames.keySet().contains(to.getQName()))
                        report.addInconsistency(new ESEF_3_4_6_Error(3, rel, to, null, ESEF_3_4_6.this));
                    else
                        presUntouched.remove(to.getQName());
                }
            }

        } );
    }

    /**
     * Same pattern for the domain-member base set of the role, reporting with index 4. Returns
     * null when the role has no definition base, or when no "XBRLDimensions" processor is
     * registered, since the arcrole comes from that processor.
     */
    private XBRLValidationReport validateDefinition(DTSContainer container, XBRLRoleType rt, Map<QName, Set<String>> factNames, final Set<QName> definUntouched) {
        final Map<QName, Set<String>> finalFactNames = factNames;
        int rtCode = rt.getCode();
        if (!container.isBaseDefined(DefinitionLinkbase.lbType, rtCode) || container.getProcessor("XBRLDimensions") == null) return null;
        DTSBaseSet baseSet = container.getBase(DefinitionLinkbase.lbType, rtCode).getBaseSet(((XDTProcessor) container.getProcessor("XBRLDimensions"))
                .getArcroleTypeDomainMember().getCode());
        return checkBaseSet(container, baseSet, new ESEF_3_4_6.ValidateRelationship() {

            @Override
            public void validate(XBRLRelationship rel, XBRLValidationReport report) {
                // Endpoints are checked in to-then-from order here, the reverse of the
                // presentation check. Only the order of the reported findings differs.
                XMLElementDefinition to = (XMLElementDefinition) rel.getTo();
                if (!to.isAbstract()) {
                    if (!finalFactNames.keySet().contains(to.getQName()))
                        report.addInconsistency(new ESEF_3_4_6_Error(4, rel, to, null, ESEF_3_4_6.this));
                    else
                        definUntouched.remove(to.getQName());
                }
                XMLElementDefinition from = (XMLElementDefinition) rel.getFrom();
                if (!from.isAbstract()) {
                    if (!finalFactNames.keySet().contains(from.getQName()))
                        report.addInconsistency(new ESEF_3_4_6_Error(4, rel, from, null, ESEF_3_4_6.this));
                    else
                        definUntouched.remove(from.getQName());
                }
            }
        } );
    }

    /**
     * Works like the other checks, but does not skip abstract endpoints, and reports with index 5.
     */
    private XBRLValidationReport validateCalculation(DTSContainer container, XBRLRoleType rt, Map<QName, Set<String>> factNames, final Set<QName> calcUntouched) {
        final Map<QName, Set<String>> finalFactNames = factNames;
        int rtCode = rt.getCode();
        if (!container.isBaseDefined(CalculationLinkbase.lbType, rt.getCode())) return null;
        DTSBase calcBase = container.getBase(CalculationLinkbase.lbType, rtCode);
        // The processor is taken from the rule itself rather than passed in, so the rule's
        // processor must already be set when validate runs.
        ESEFProcessor proc = this.getProcessor();
        
        XBRLArcroleType summationArcrole ;
        // In the 2017 to 2023 validation modes the 2003 summation-item arcrole is used. In any
        // other mode, the summation-item arcrole with the 2023 URI must be declared in the
        // container; if it is not, this role is skipped with null, and every numeric concept stays
        // in calcUntouched.
        if (proc.isValidating2017() || proc.isValidating2019() || proc.isValidating2020() || proc.isValidating2021() || proc.isValidating2022() || proc.isValidating2023()) {
            summationArcrole = container.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/summation-item");
        } else {
            // Only the first declaration found is used when several share the URI.
            List<XBRLArcroleType> summationArcroles = container.getArcroleType("https://xbrl.org/2023/arcrole/summation-item");
            if (summationArcroles.size() == 0) return null;
                summationArcrole = summationArcroles.get(0);
        }
        DTSBaseSet baseSet = calcBase.getBaseSet(summationArcrole.getCode());
        return checkBaseSet(container, baseSet, new ESEF_3_4_6.ValidateRelationship() {

            @Override
            public void validate(XBRLRelationship rel, XBRLValidationReport report) {
                XMLElementDefinition from = (XMLElementDefinition) rel.getFrom();
                if (!finalFactNames.keySet().contains(from.getQName()))
                    report.addInconsistency(new ESEF_3_4_6_Error(5, rel, from, null, ESEF_3_4_6.this));
                else
                    calcUntouched.remove(from.getQName());
                XMLElementDefinition to = (XMLElementDefinition) rel.getTo();
                if (!finalFactNames.keySet().contains(to.getQName()))
                    report.addInconsistency(new ESEF_3_4_6_Error(5, rel, to, null, ESEF_3_4_6.this));
                else
                    calcUntouched.remove(to.getQName());
            }
        } );
    }

    /**
     * Gives every base set a fresh report and feeds each relationship to the callback, which adds
     * findings to that report and may update the caller's leftover set.
     */
    private XBRLValidationReport checkBaseSet(DTSContainer container, DTSBaseSet baseSet, ESEF_3_4_6.ValidateRelationship rc) {
        XBRLValidationReport report = new XBRLValidationReport(container);
        Iterator<XBRLRelationship> it = baseSet.iterator();
        while (it.hasNext())
            rc.validate(it.next(), report);
        return report;
    }

    /**
     * Callback used by checkBaseSet, so the three checks can share one walk over a base set.
     */
    private static interface ValidateRelationship {
        public void validate(XBRLRelationship rel, XBRLValidationReport report);
    }

    /**
     * Holds the concept, the relationship (null for the leftover findings 0 to 2) and, for those
     * leftovers, the ids of the facts that tag the concept.
     */
    public static class ESEF_3_4_6_Error extends ESEFValidationInconsistency {

        /**
         * Indexed by errorIndex: 0 to 2 are tagged concepts missing from presentation, definition
         * or calculation, and 3 to 5 are untagged concepts found there. errIdx must stay within 0
         * to 5, or formatting throws ArrayIndexOutOfBoundsException.
         */
        private static String[] messages = { "Concept used for tagging \"%1$s\" is not part of any presentation linkbase",
                "Concept used for tagging \"%1$s\" is not part of any definition linkbase",
                "Concept used for tagging \"%1$s\" is not part of any calculation linkbase",
                "Concept not used for tagging \"%1$s\" is used in presentation linkbase",
                "Concept not used for tagging \"%1$s\" is used in definition linkbase",
                "Concept not used for tagging \"%1$s\" is used calculation linkbase"};
        /**
         * Same order as messages. %1$s is the concept's name and %2$s is the reference returned by
         * the KeysForFactsProvider.
         */
        private static String[] lmessages = { 
                "Concept used for tagging \"<a href='%2$s'>%1$s</a>\" is not part of any presentation linkbase",
                "Concept used for tagging \"<a href='%2$s'>%1$s</a>\" is not part of any definition linkbase",
                "Concept used for tagging \"<a href='%2$s'>%1$s</a>\" is not part of any calculation linkbase",
                "Concept not used for tagging \"<a href='%2$s'>%1$s</a>\" is used in presentation linkbase",
                "Concept not used for tagging \"<a href='%2$s'>%1$s</a>\" is used in definition linkbase",
                "Concept not used for tagging \"<a href='%2$s'>%1$s</a>\" is used in calculation linkbase"};
        private XMLElementDefinition concept;
        private XBRLRelationship rel;
        private Set<String> factIds;

        private int errorIndex;
        public ESEF_3_4_6_Error(int errIdx, XBRLRelationship rel, XMLElementDefinition concept,
                Set<String> factIds, ESEF_3_4_6 parentRule) {
            // Picks the error kind by index. Indices 3 and 5, and anything above 5, all map to
            // UsableConceptsNotAppliedByTaggedFacts. The plain message is built eagerly through
            // getMessage.
            super( errIdx==0 ? 
                            ESEFErrorMessage.UsableConceptsNotIncludedInPresentationLink :
                            errIdx==1 ? 
                                    ESEFErrorMessage.elementsUsedForTaggingNotAppliedInDefinitionLinkbase
                                                    : errIdx==2 ? 
                                                            ESEFErrorMessage.elementsUsedForTaggingAppliedInCalculationLinkbase
                                                                            : errIdx==3 ? 
                                                                                    ESEFErrorMessage.UsableConceptsNotAppliedByTaggedFacts 
                                                                                                    :errIdx == 4 ? 
                                                                                                            ESEFErrorMessage.elementsNotUsedForTaggingNotAppliedInDefinitionLinkbase
                                                                                                                                : errIdx == 5 ? 
                                                                                                                                        ESEFErrorMessage.UsableConceptsNotAppliedByTaggedFacts
                                                                                                                                                        :ESEFErrorMessage.UsableConceptsNotAppliedByTaggedFacts,
                    getMessage(errIdx, concept),
                            parentRule);
            this.concept = concept;
            this.rel = rel;
            this.factIds = factIds;
            this.errorIndex = errIdx;
        }

        @Override
        protected String getLinkableMessageForRule(KeysForFactsProvider provider, LabelsProvider labelsProvider) {
            // Registers the concept with the provider first, so the returned reference can be
            // placed in the link of the message.
            String originalElement = provider.addElementRef(new KeysForFactsProvider.ReferenciableElement(this.concept));
            return String.format(lmessages[this.errorIndex], XMLTools.qnameToString3(this.concept.getQName()), originalElement);
        }

        private static String getMessage(int errIdx, XMLElementDefinition concept) {
            return String.format(messages[errIdx], XMLTools.qnameToString3(concept.getQName()));
        }

        @Override
        public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
            // Adds relationship and concept details to the base data. Fact ids are added only for
            // the leftover findings, the only ones built with a non-null set.
            EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> data = super.getValidationReportData();
            XBRLValidationReportTools.addRelationshipInfo(rel, data);
            XBRLValidationReportTools.addConceptInfo(concept, data);
            if (factIds != null) {
                StringBuilder factIdsStr = new StringBuilder();
                Iterator<String> factIt = factIds.iterator();
                while (factIt.hasNext()) {
                    if (factIdsStr.length() != 0) factIdsStr.append(",");
                    String factId = factIt.next();
                    // Each id becomes "id;sign;Irrelevant", with the sign taken from 1.0, and
                    // entries are joined by commas. For ids f1 and f2 this gives two such entries
                    // split by one comma, in the set's iteration order, which a HashSet does not
                    // fix.
                    factIdsStr.append(factId).append(';').append(XBRLValidationReportTools.getSign(1.0)).append(';').append("Irrelevant");
                }
                data.put(XBRLValidationErrorReport.ErrorValueKey.OTHER_FACTS, factIdsStr.toString());
            }
            return data;
        }
    }

}
