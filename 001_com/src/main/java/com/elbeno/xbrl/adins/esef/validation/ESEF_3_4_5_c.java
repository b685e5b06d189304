/*
 * Reports labels and references of base-taxonomy concepts that the extension prohibits. validate
 * walks every extended-link role of the label linkbases, then of the reference linkbases. For
 * each, it takes the top prohibiting arcs of the concept-label or concept-reference base set. For
 * each such arc whose containing document URI does not start with the fixed prefix, it emits one
 * ESEF_3_4_5_c_Error per concept the arc starts from. Kind 0 marks a label and kind 1 a reference,
 * and both passes add to the single report that is returned.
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
import com.elbeno.xbrl.om.exLinks.LabelLinkbase;
import com.elbeno.xbrl.om.exLinks.ReferenceLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLArc;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.XMLTools;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Set;

public class ESEF_3_4_5_c extends ESEFRule {
    public static final String RULE_CODE = "RTS Annex IV Par 4; G3.4.5 (2)";

    @Override
    public String getRuleCode() {
        return RULE_CODE;
    }

    @Override
    public String getRuleName() {
        return "Labels or References of the base taxonomy can't be replaced";
    }

    @Override
    public String getRuleDescription() {
        return "As per the Annex IV, Paragraph 8 of the Commission Delegated Regulation (EU) 2018/815 of 17 December 2018, in their extension taxonomies, issuers shall not replace the labels or references of core taxonomy elements";
    }

    /**
     * Inconsistency for one concept and one extended-link role. kind is kept so the same message
     * can be rebuilt later.
     */
    public static class ESEF_3_4_5_c_Error extends ESEFValidationInconsistency {
        /**
         * Indexed by kind. Argument 1 is the concept QName and argument 2 the friendly name of the
         * extended link's role.
         */
        private static String messages[] = {
                "The concept \"%1$s\" replaces a label from the base taxonomy in extended link with role \"%2$s\"",
                "The concept \"%1$s\" replaces a reference from the base taxonomy in extended link with role \"%2$s\"" };
        private XMLElementDefinition concept;
        private XBRLRoleType role;
        private int kind;

        public ESEF_3_4_5_c_Error(int kind, XMLElementDefinition concept, XBRLRoleType role, ESEF_3_4_5_c rule) {
            // Kind 0 gives the label category and any other value the reference category.
            // getMessage indexes messages, though, so only 0 and 1 are usable.
            super(kind == 0 ? ESEFErrorMessage.coreTaxonomyLabelModification : ESEFErrorMessage.coreTaxonomyReferenceModification, getMessage(kind, concept, role),
                    rule);
            this.concept = concept;
            this.role = role;
            this.kind = kind;
        }

        /**
         * role must be non-null, since its friendly name is always computed.
         */
        private static String getMessage(int kind, XMLElementDefinition concept, XBRLRoleType role) {
            String fInArg;
            String sInArg = null;
            fInArg = XMLTools.qnameToString3(concept.getQName());
            sInArg = role.getFriendlyName(256);
            return String.format(messages[kind], fInArg, sInArg);
        }

        /**
         * Same text as the constructor produced. The providers are not used.
         */
        @Override
        protected String getLinkableMessageForRule(KeysForFactsProvider keysProvider, LabelsProvider labelsProvider) {
            return getMessage(kind, concept, role);
        }

        @Override
        public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
            EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> data = super.getValidationReportData();
            XBRLValidationReportTools.addConceptInfo(concept, data);
            XBRLValidationReportTools.addRoleInfo(role, data);
            return data;
        }
    }

    @Override
    public XBRLValidationReport validate(ESEFProcessor ep) {
        DTSContainer ct = ep.getContainer();
        XBRLValidationReport vr = new XBRLValidationReport(ct);
        // Codes of the extended-link roles that have a label linkbase base.
        Iterator<Integer> roleCodesIter = ct.getBaseRoleCodes(LabelLinkbase.lbType);
        while (roleCodesIter.hasNext()) {
            Integer rl = roleCodesIter.next();
            DTSBase b = ct.getBase(LabelLinkbase.lbType, rl);
            // Arcrole codes for which this base holds a base set.
            Iterator<Integer> arcs = b.getBaseSetArcroleCodes();
            while (arcs.hasNext()) {
                Integer key = arcs.next();
                // Base sets are keyed by integer code, so the concept-label arcrole is compared by
                // its code. It is looked up again for each key.
                XBRLArcroleType conceptLabelRelationsipType = ct.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-label");
                if (conceptLabelRelationsipType.getCode().equals(key)) {
                    // A null result means this base set has no prohibiting arcs.
                    Set<XBRLArc> prohibitingArcs = b.getBaseSet(key).getTopProhibitingArcs();
                    if (prohibitingArcs != null) {
                        Iterator<XBRLArc> i2 = prohibitingArcs.iterator();
                        while (i2.hasNext()) {
                            XBRLArc a = i2.next();
                            // Arcs in documents under this prefix are not reported. Every other
                            // prohibiting arc counts as replacing a base label.
                            if (!a.getContainerDocumentURI().toString().startsWith("https://www.esma.europa.eu/")) {
                                try {
                                    XMLFragment from;
                                    // If getObjectsFrom or the iteration throws
                                    // XBRLValidationException, the catch drops the rest of this
                                    // arc's sources and moves on to the next arc.
                                    Iterator<XMLFragment> f = a.getObjectsFrom();
                                    while (f.hasNext()) {
                                        from = f.next();
                                        // Only concept sources are reported; other source
                                        // fragments are ignored.
                                        if (from instanceof XMLElementDefinition) {
                                            // The role reported is that of the extended link,
                                            // resolved from the code rl through the container.
                                            ESEF_3_4_5_c_Error e = new ESEF_3_4_5_c_Error(0, (XMLElementDefinition) from, ct.getRoleType(rl), this);
                                            vr.addInconsistency(e);
                                        }
                                    }
                                } catch (XBRLValidationException ignored) {}
                            }
                        }
                    }
                }
            }
        }
        // The same walk repeated for reference linkbases, reusing the iterator variable.
        roleCodesIter = ct.getBaseRoleCodes(ReferenceLinkbase.lbType);
        while (roleCodesIter.hasNext()) {
            Integer rl = roleCodesIter.next();
            DTSBase b = ct.getBase(ReferenceLinkbase.lbType, rl);
            Iterator<Integer> arcs = b.getBaseSetArcroleCodes();
            while (arcs.hasNext()) {
                Integer key = arcs.next();
                XBRLArcroleType conceptReferenceRelationsipType = ct.getStaticArcroleTypeByURI("http://www.xbrl.org/2003/arcrole/concept-reference");
                // Here only the concept-reference base set is examined.
                if (conceptReferenceRelationsipType.getCode().equals(key)) {
                    Set<XBRLArc> prohibitingArcs = b.getBaseSet(key).getTopProhibitingArcs();
                    if (prohibitingArcs != null) {
                        Iterator<XBRLArc> i2 = prohibitingArcs.iterator();
                        while (i2.hasNext()) {
                            XBRLArc a = i2.next();
                            if (!a.getContainerDocumentURI().toString().startsWith("https://www.esma.europa.eu/")) {
                                try {
                                    XMLFragment from;
                                    Iterator<XMLFragment> f = a.getObjectsFrom();
                                    while (f.hasNext()) {
                                        from = f.next();
                                        if (from instanceof XMLElementDefinition) {
                                            // Kind 1 marks a replaced reference, again named with
                                            // the extended link's role.
                                            ESEF_3_4_5_c_Error e = new ESEF_3_4_5_c_Error(1, (XMLElementDefinition) from, ct.getRoleType(rl), this);
                                            vr.addInconsistency(e);
                                        }
                                    }
                                } catch (XBRLValidationException ignored) {}
                            }
                        }
                    }
                }
            }
        }

        // One report carrying the findings of both the label and the reference passes.
        return vr;
    }
}
