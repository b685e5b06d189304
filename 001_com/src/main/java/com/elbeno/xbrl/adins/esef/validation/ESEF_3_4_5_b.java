/*
 * Checks the labels attached to concepts through concept-label relationships, and records each
 * problem as an ESEF_3_4_5_b_Error in one XBRLValidationReport. validate runs three passes in
 * order. A version-gated pass over all concepts finds duplicate labels and fills the set of label
 * languages. A pass over extension concepts checks for any label and for a standard label in the
 * document language, recording the roles each concept uses. A final pass reports duplicates and
 * the roles missing in each collected language. That final pass reads the map from the second pass
 * and the language set from the first, so when no version flag is set the set stays empty and no
 * missing-role errors arise.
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
import com.elbeno.xbrl.om.errors.XBRLValidationReportTools;
import com.elbeno.xbrl.om.exLinks.XBRLLabelResource;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.XMLTools;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds no fields: every call to validate works only on local collections and returns a new
 * report.
 */
public class ESEF_3_4_5_b extends ESEFRule {
    public static final String RULE_CODE = "RTS Annex IV Par 4; G3.4.5 (1)";

    @Override
    public String getRuleCode() {
        return RULE_CODE;
    }

    @Override
    public String getRuleName() {
        return "Use of custom label roles and languages";
    }

    @Override
    public String getRuleDescription() {
        return "Each taxonomy extension element shall be defined with at most one label for any combination of 'xlink:role' and 'xml:lang' attribute";
    }

    /**
     * Inconsistency raised by this rule. kind, from 0 to 6, selects both the message template and
     * the ESEF error category, and is kept so the message can be rebuilt later from the stored
     * fields.
     */
    public static class ESEF_3_4_5_b_Error extends ESEFValidationInconsistency {
        /**
         * Templates indexed by kind. Argument 1 is the concept QName, argument 2 the language and
         * argument 3 the role's friendly name, and each template uses only some of them. Kinds 1
         * and 4 have the same wording but map to different error categories.
         */
        private static String messages[] = {
                "The concept \"%1$s\" contains a label for language \"%2$s\" and custom label role \"%3$s\"",    // kind == 0
                "The concept \"%1$s\" is missing a standard label in language \"%2$s\"",    // kind == 1
                "The concept \"%1$s\" is missing a label in role \"%3$s\" and language \"%2$s\"", // kind == 2 
                "The concept \"%1$s\" is missing a label",  // kind == 3
                "The concept \"%1$s\" is missing a standard label in language \"%2$s\"", // kind == 4
                "The concept \"%1$s\" contains duplicate labels for language \"%2$s\"",  // kind == 5
                "The concept \"%1$s\" contains no labels for language \"%2$s\"" }; // kind == 6
        private XMLElementDefinition concept;
        private XBRLRoleType role;
        private String lang;
        private int kind;

        public ESEF_3_4_5_b_Error(int kind, XMLElementDefinition concept, XBRLRoleType role, String lang, ESEF_3_4_5_b rule) {
            // Mapping from kind to category: 0 is a custom role, 1 has no standard label, 2 and 4
            // lack a label for a role in the report language, and 5 has duplicate labels. Kinds 3,
            // 6 and any other value fall to the no-label category.
            super(kind == 0 ? ESEFErrorMessage.extensionTaxonomyElementLabelCustomRole
                    : kind == 1 ? ESEFErrorMessage.extensionConceptNoStandardLabel
                            : (kind == 2 || kind == 4) ? ESEFErrorMessage.missingLabelForRoleInReportLanguage
                                    : kind == 5 ? ESEFValidationInconsistency.ESEFErrorMessage.taxonomyElementDuplicateLabels
                                            : ESEFErrorMessage.extensionConceptNoLabel,
                    getMessage(kind, concept, role, lang), rule);
            this.concept = concept;
            this.role = role;
            this.lang = lang;
            this.kind = kind;
        }

        /**
         * Formats messages[kind], so a kind outside 0..6 throws ArrayIndexOutOfBoundsException.
         * role must be non-null, because its friendly name is computed even for templates that do
         * not show it. A null lang is formatted as the text "null".
         */
        private static String getMessage(int kind, XMLElementDefinition concept, XBRLRoleType role, String lang) {
            String fInArg = XMLTools.qnameToString3(concept.getQName());
            String sInArg = lang;
            String tInArg = role.getFriendlyName(256);
            return String.format(messages[kind], fInArg, sInArg, tInArg);
        }

        /**
         * Rebuilds the same text the constructor passed up, from the stored fields. The key and
         * label providers are not used.
         */
        @Override
        protected String getLinkableMessageForRule(KeysForFactsProvider keysProvider, LabelsProvider labelsProvider) {
            return getMessage(kind, concept, role, lang);
        }

        /**
         * Starts from the base class's data and adds concept, role and language entries to the
         * same map.
         */
        @Override
        public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
            EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> data = super.getValidationReportData();
            XBRLValidationReportTools.addConceptInfo(concept, data);
            XBRLValidationReportTools.addRoleInfo(role, data);
            XBRLValidationReportTools.addLangInfo(lang, data);
            return data;
        }
    }

    @Override
    public XBRLValidationReport validate(ESEFProcessor ep) {
        DTSContainer ct = ep.getContainer();
        XBRLValidationReport vr = new XBRLValidationReport(ct);
        // Languages seen on extension-concept labels. It is filled only inside the version-gated
        // pass and is read by the last pass.
        Set<String> labelLanguages = new HashSet<String>();
        // Document language. When it is null, the standard-label-in-report-language check in the
        // second pass always passes.
        String rl = ep.getDocumentLanguage();

        // Maps each extension concept to the role types of its labels, with the standard label
        // role always included.
        Map<XMLElementDefinition, Set<XBRLRoleType>> labels = new HashMap<XMLElementDefinition, Set<XBRLRoleType>>();
        XBRLArcroleType conceptLabelRelationshipRole = ct.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label");
        XBRLRoleType standardLabelRole = ct.getStaticRoleTypeByURI("http://www.xbrl.org/2003/role/label");

        if ( ep.isValidating2024() || ep.isValidating2023() || ep.isValidating2022() ) {
            // Check every concept for duplicate labels in the same language and role
            Iterator<XMLElementDefinition> cei = ep.getContainer().getConcepts();
            while (cei.hasNext()) {
                XMLElementDefinition ce = cei.next();
                // Label relationships of this concept; the iterator is consumed by whichever
                // branch below runs.
                Iterator<XBRLRelationship> extLabelRelIter = ce.getFromRelationships(conceptLabelRelationshipRole);
                // Language-and-role keys already seen for this concept. A failed add means the
                // pair occurs twice.
                Set<String> stdLabelLang = new HashSet<String>();
                if( ep.isExtensionConcept(ce)){
                    // Extension concepts: at most one label per language and role; also collects the label languages
                    while (extLabelRelIter.hasNext()) {
                        XBRLRelationship extLabelRel = extLabelRelIter.next();
                        XMLFragment labelRel = extLabelRel.getTo();
                        if( labelRel instanceof XBRLResource ){
                            String elang = labelRel.getLang();
                            // Labels without xml:lang are skipped here, so they neither count as
                            // duplicates nor add a language.
                            if( elang != null ) {
                                String econcerole = ((XBRLResource) labelRel).getRole();
                                if( econcerole == null ) {
                                    // A label resource with no role is treated as a standard
                                    // label.
                                    econcerole = "http://www.xbrl.org/2003/role/label";
                                }
                                labelLanguages.add( elang );
                                // For example, two English standard labels both give "en||"
                                // followed by the standard role URI, so the second add returns
                                // false and kind 5 is reported. The error always names the
                                // standard label role, whatever the label's actual role.
                                String lcdKey = elang + "||" + econcerole;
                                if( !stdLabelLang.add( lcdKey ) ){
                                    ESEF_3_4_5_b_Error validationInconsistency = new ESEF_3_4_5_b_Error( 5, ce, standardLabelRole, elang, this );
                                    vr.addInconsistency(validationInconsistency);
                                }
                            }
                        }
                    }
                }else {
                    // Abstract non-extension concepts get no duplicate checks.
                    if ( !ce.isAbstract() ) {
                        Set<String> standardLabelLangs = new HashSet<String>();
                        while (extLabelRelIter.hasNext()) {
                                XBRLRelationship extLabelRel = extLabelRelIter.next();
                                XMLFragment labelRel = extLabelRel.getTo();
                                // Only XBRLLabelResource targets are checked here, whereas the
                                // extension branch accepts any XBRLResource.
                                if (labelRel instanceof XBRLLabelResource) {
                                    String elang = labelRel.getLang();
                                    XBRLRoleType eroleType = ((XBRLLabelResource) labelRel).getRoleType();
                                    // Labels lacking a language or a resolved role type get no
                                    // key, so they cannot be flagged by the check just below.
                                    if( elang != null && eroleType != null ){
                                        String lcdKey = elang + "_" + eroleType.getRoleAndArcroleURI();
                                        // For non-extension concepts, a repeated language-role
                                        // pair is reported only when validating 2022.
                                        if( !stdLabelLang.add( lcdKey ) && ep.isValidating2022() ){
                                            ESEF_3_4_5_b_Error validationInconsistency = new ESEF_3_4_5_b_Error( 5, ce, standardLabelRole, elang, this );
                                            vr.addInconsistency(validationInconsistency);
                                        }
                                    }
                                    // Under any of the three flags, a second standard label in the
                                    // same language is reported. The language here may be null,
                                    // and null is tracked like any other value.
                                    if (eroleType != null && eroleType.equals(standardLabelRole)) {
                                        if (standardLabelLangs.contains(elang)) {
                                            ESEF_3_4_5_b_Error validationInconsistency = new ESEF_3_4_5_b_Error(5, ce, standardLabelRole, elang, this);
                                            vr.addInconsistency(validationInconsistency);
                                        } else {
                                            standardLabelLangs.add(elang);
                                        }
                                    }
                            }
                        }
                    }
                }
            }
        }

        // Each extension concept needs labels and a standard label in the report language
        for (XMLElementDefinition concept : ep.getExtensionConcepts()) {
            // Seeding with the standard role means every extension concept is later expected to
            // have a standard label in each collected language, even if it declares none.
            Set<XBRLRoleType> roleTypes = new HashSet<XBRLRoleType>();
            roleTypes.add(standardLabelRole);
            // The map holds this same set, and the per-language check later works on a copy of it.
            labels.put(concept, roleTypes);
            Iterator<XBRLRelationship> labelRelationshipsIter = concept.getFromRelationships(conceptLabelRelationshipRole);
            // With no document language, every concept passes the report-language check.
            boolean isDefault = rl == null;
            boolean noLabels = true;
            while (labelRelationshipsIter.hasNext()) {
                noLabels = false;
                XBRLRelationship xbrlRelationship = labelRelationshipsIter.next();
                XMLFragment to = xbrlRelationship.getTo();
                if (to instanceof XBRLResource) {
                    String lang = to.getLang();
                    XBRLRoleType roleType = ((XBRLResource) to).getRoleType();
                    if (roleType != null) {
                        roleTypes.add(roleType);
                        // Only a standard-role label whose language equals rl exactly, including
                        // case, satisfies the report-language check.
                        if (lang != null && lang.equals(rl) && roleType.equals(standardLabelRole)) {
                            isDefault = true;
                        }
                    }
                }
            }
            // Kind 6 is raised when there is no concept-label relationship at all, even one to a
            // non-resource. Otherwise kind 4 is raised when no standard label in rl was found.
            // Both name rl as the language.
            if (noLabels) {
                ESEF_3_4_5_b_Error e = new ESEF_3_4_5_b_Error(6, concept, standardLabelRole, rl, this);
                vr.addInconsistency(e);
            } else if (!isDefault) {
                ESEF_3_4_5_b_Error e = new ESEF_3_4_5_b_Error(4, concept, standardLabelRole, rl, this);
                vr.addInconsistency(e);
            }
        }
        // For each extension concept and each label language, check duplicates and missing role labels
        Iterator<Map.Entry<XMLElementDefinition, Set<XBRLRoleType>>> labelsIter = labels.entrySet().iterator();
        while (labelsIter.hasNext()) {
            Map.Entry<XMLElementDefinition, Set<XBRLRoleType>> e = labelsIter.next();
            XMLElementDefinition e1 = e.getKey();
            Iterator<XBRLRelationship> labelRelationshipsIter = e1.getFromRelationships(conceptLabelRelationshipRole);

            // Per label language, the role types already seen on this concept's labels. The value
            // is always TRUE once set, so only the presence of a key matters.
            Map<String, Map<XBRLRoleType, Boolean>> pendingCustomRolesUsedOnLang = new HashMap<String, Map<XBRLRoleType, Boolean>>();
            while (labelRelationshipsIter.hasNext()) {
                XBRLRelationship xbrlRelationship = labelRelationshipsIter.next();
                XMLFragment labelResource = xbrlRelationship.getTo();
                if (labelResource instanceof XBRLResource) {
                    XBRLResource cl = (XBRLResource) labelResource;
                    String lang = labelResource.getLang();
                    if (lang != null) {
                        Map<XBRLRoleType, Boolean> roleTypes = pendingCustomRolesUsedOnLang.get(lang);
                        if (roleTypes == null) {
                            roleTypes = new HashMap<XBRLRoleType, Boolean>();
                            pendingCustomRolesUsedOnLang.put(lang, roleTypes);
                        }
                        XBRLRoleType roleType = cl.getRoleType();
                        if (roleType != null) {
                            Boolean b = roleTypes.get(roleType);
                            // A second label with the same language and role is reported as kind
                            // 5, naming that role and language.
                            if (b != null && b) {
                                // Error! Duplicate label language & role
                                ESEF_3_4_5_b_Error e2 = new ESEF_3_4_5_b_Error(5, e1, roleType, lang, this);
                                vr.addInconsistency(e2);
                            } else {
                                roleTypes.put(roleType, Boolean.TRUE);
                            }
                        }
                    }
                }
            }

            // Report the role labels missing in each label language
            Iterator<String> iter2 = labelLanguages.iterator();
            while (iter2.hasNext()) {
                String locale = iter2.next();
                // l is null only when the concept has no label in this language. A language whose
                // labels all lack a role type gives an empty map instead, so every expected role
                // is then reported.
                Map<XBRLRoleType, Boolean> l = pendingCustomRolesUsedOnLang.get(locale);
                // s4 is a copy of the set stored in labels, so removeAll does not affect the
                // checks for later languages.
                Set<XBRLRoleType> s4 = new HashSet<XBRLRoleType>(e.getValue());
                if (l != null) {
                    // Example: the expected roles are standard and terse, and the only French
                    // label is standard. For French, s4 is left with terse, giving one kind-0
                    // error. An English map holding both roles leaves s4 empty.
                    s4.removeAll(l.keySet());
                    Iterator<XBRLRoleType> i4 = s4.iterator();
                    while (i4.hasNext()) {
                        XBRLRoleType roleType = i4.next();
                        // Kind 1 is used for the standard label role and kind 0 for any other
                        // role.
                        int kind = roleType.equals(standardLabelRole) ? 1 : 0;
                        ESEF_3_4_5_b_Error e2 = new ESEF_3_4_5_b_Error(kind, e1, roleType, locale, this);
                        vr.addInconsistency(e2);
                    }
                } else {
                    // e1 doesn't contain labels for this language. Might be IFRS ones that we don't report?
                    if (!ESEFProcessor.isIFRSNamespace(e1.getQName().getNamespaceURI())) {
                        Iterator<XBRLRoleType> i5 = s4.iterator();
                        while (i5.hasNext()) {
                            XBRLRoleType roleType = i5.next();
                            int kind = roleType.equals(standardLabelRole) ? 1 : 0;
                            ESEF_3_4_5_b_Error e2 = new ESEF_3_4_5_b_Error(kind, e1, roleType, locale, this);
                            vr.addInconsistency(e2);
                        }
                    }
                }
            }
        }

        return vr;
    }
}
