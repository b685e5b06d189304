/*
 * Checks data types used in extension taxonomies. Each extension taxonomy document is visited
 * once, and every global type it declares is reported. Each extension concept outside two LEI
 * namespaces and outside the processor's not-dimensionally-qualified line items is then checked.
 * Domain members must use an allowed domain item type, and other concepts must use a type in the
 * XBRL instance namespace or one known to DtrRegistry. Each error carries a kind index that
 * selects both its plain and its linkable message template.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.dtr.DtrRegistry;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

public class ESEF_3_2_2 extends ESEFRule
{
    public static final String RULE_CODE = "RTS Annex IV Par 11; G3.2.2";
    
    @Override public String getRuleCode()
    {
        return RULE_CODE;
    }

    @Override public String getRuleName()
    {
        return "Data types to be used on extension concepts";
    }

    @Override public String getRuleDescription()
    {
        return "To ensure consistency in the use of data types in issuers' extension taxonomies, extension taxonomy schemas should not define and apply on elements a custom type if a suitable type is already defined by the XBRL Specifications or in the XBRL data types registry. Issuers should check the XBRL data types registry to see whether a required date type exists before they define a custom data type";
    }

    /**
     * Returns an empty report when no processor is registered under "XBRLDimensions".
     */
    @Override public XBRLValidationReport validate(ESEFProcessor processor)
    {
        DTSContainer container = processor.getContainer();
        XMLElementDefinition tmpLineItemsNotDimensionallyQualified= processor.getLineItemsNotDimensionallyQualifiedPlaceholder();
        XBRLValidationReport rval = new XBRLValidationReport(container);
        XDTProcessor xdtProcessor =(XDTProcessor) container.getProcessor("XBRLDimensions");

        if (xdtProcessor == null)
            return rval;
        
        XBRLArcroleType dimDomArc=xdtProcessor.getArcroleTypeDimensionDomain();
        XBRLArcroleType domMemArc=xdtProcessor.getArcroleTypeDomainMember();

        // doneDocs keeps validateTaxonomy to one call per document, so global types are not
        // reported once per concept.
        Set<XBRLTaxonomy> doneDocs = new HashSet<XBRLTaxonomy>();
        // Namespaces exempt from the element checks; their documents still go through
        // validateTaxonomy above.
        Set<String> except = new HashSet<String>();
        except.add("http://www.xbrl.org/taxonomy/int/lei/2018-11-01");
        except.add("http://www.xbrl.org/taxonomy/int/lei/2020-07-02");        
        Set<XMLElementDefinition> tmpLineItems= processor.getLineItemsNotDimensionallyQualified();
        for (XMLElementDefinition extElement: processor.getExtensionConcepts())
        {
            XBRLTaxonomy x = extElement.getParentDocument();
            if (!doneDocs.contains(x))
            {
                validateTaxonomy(x, rval);
                doneDocs.add(x);
            }

            // An element is skipped when its taxonomy's namespace is exempt or when the processor
            // lists it among line items not dimensionally qualified.
            if (!except.contains(x.getTargetNamespace()) && !tmpLineItems.contains(extElement)) //Skip the Legal Entity Identifier taxonomy
                validateElement(extElement, rval, dimDomArc, domMemArc, tmpLineItemsNotDimensionallyQualified);
        }
            
        return rval;
    }
    
    /**
     * Reports every global type name, with no element, as a QName in the taxonomy's target
     * namespace. No registry lookup happens here, so any declared type yields an error.
     */
    private void validateTaxonomy(XBRLTaxonomy tax, XBRLValidationReport rval)
    {
        //Inspect types
        for (String type: GeneralIterable.asIterator(tax.getGlobalTypes()))
            rval.addInconsistency(new ESEF_3_2_2_Error(ESEF_3_2_2_Error.DEFINING_TYPE, null, new QName(tax.getTargetNamespace(),type), this));        
    }
    
    /**
     * Membership comes from the processor's extension members. A member fails when its type is not
     * in the allowed domain item types, and the error names domainItemType as the expected type. A
     * non-member fails when its type is outside the xbrli namespace and not in DtrRegistry.
     */
    private void validateElement(XMLElementDefinition elem,  XBRLValidationReport rval, XBRLArcroleType dimDomArc, XBRLArcroleType domMemArc, XMLElementDefinition tmpLineItemsNotDimensionallyQualified)
    {
        boolean isMember = getProcessor().getExtensionMembers().contains(elem);
        QName type = elem.getType().getName();
        if (isMember)
        { //Domain members must use one of the allowed domain item types
            if (!ESEFProcessor.getAllowedDomainItemTypes().contains(type))
                rval.addInconsistency(new ESEF_3_2_2_Error(ESEF_3_2_2_Error.DOMAIN_MEMBER_IS_NOT_NONNUMERIC, elem, new QName("http://www.xbrl.org/dtr/type/non-numeric", "domainItemType", "nonnum"), this));
        }
        else if (!"http://www.xbrl.org/2003/instance".equals(type.getNamespaceURI()) && !DtrRegistry.isTypeDefined(type))
            rval.addInconsistency(new ESEF_3_2_2_Error(ESEF_3_2_2_Error.TYPE_NOT_IN_DTR, elem, type, this));
    }

    /**
     * The class that represents the validation error
     */
    public static class ESEF_3_2_2_Error extends ESEFValidationInconsistency
    {
        /**
         * Null for DEFINING_TYPE errors, which concern a type rather than an element.
         */
        private XMLElementDefinition element;
        private QName type;
        private int kind;
        
        /**
         * The kind values index both messages and lmessages, so the order of entries in both
         * arrays must follow these constants.
         */
        private static final int TYPE_NOT_IN_DTR = 0;
        private static final int DOMAIN_MEMBER_IS_NOT_NONNUMERIC = 1;
        private static final int DEFINING_TYPE = 2;
        
        public ESEF_3_2_2_Error(int kind, XMLElementDefinition element, QName type, ESEF_3_2_2 inconsitentRule)
        {
            // TYPE_NOT_IN_DTR and DEFINING_TYPE share the registry error key; only
            // DOMAIN_MEMBER_IS_NOT_NONNUMERIC maps to the wrong-data-type key.
            super(kind == TYPE_NOT_IN_DTR || kind == DEFINING_TYPE ? ESEFErrorMessage.elementTypeNotInTypesRegistry: ESEFErrorMessage.domainMemberWrongDataType, getMessage(kind, element, type), inconsitentRule);
            this.element = element;
            this.type = type;
            this.kind = kind;
        }
        
        /**
         * Placeholder %1$s is the element's local name (empty when there is no element) and %2$s
         * is the formatted type.
         */
        private static String messages[] = new String[] { 
            "Extension taxonomy element \"%1$s\" data type is '%2$s' is not defined in the Data Types Registry", 
            "Extension taxonomy element \"%1$s\" is a domain member and its type is not '%2$s'", 
            "Extension taxonomy defines a global type \"%2$s\". Make sure there is no similar type in the Data Types Registry"
        };

        /**
         * Registers the element with the keys provider to obtain the href used as %3$s. The
         * DEFINING_TYPE template does not use %3$s, so its text has no link.
         */
        @Override protected String getLinkableMessageForRule(KeysForFactsProvider keysProvider, LabelsProvider labelsProvider)
        {
            String href = keysProvider.addElementRef(new KeysForFactsProvider.ReferenciableElement(element));
            return String.format(lmessages[kind], element == null ? "": element.getQName().getLocalPart(), XMLTools.qnameToString3(type), href);
        }
        
        private static String[] lmessages = new String[] { 
            "Extension taxonomy element \"<a href='%3$s'>%1$s</a>\" data type is '%2$s' is not defined in the Data Types Registry", 
            "Extension taxonomy element \"<a href='%3$s'>%1$s</a>\" is a domain member and its type is not '%2$s'", 
            "Extension taxonomy defines a global type \"%2$s\". Make sure there is no similar type in the Data Types Registry"
        };

        /**
         * Static because it runs inside the super constructor call, before any field of this
         * instance is set.
         */
        private static String getMessage(int kind, XMLElementDefinition element, QName type) 
        {
            return String.format(messages[kind], element == null ? "": element.getQName().getLocalPart(), XMLTools.qnameToString3(type));
        }
    }
}
