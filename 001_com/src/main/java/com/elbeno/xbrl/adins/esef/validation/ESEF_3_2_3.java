/*
 * Reports typed dimensions that are extension concepts. It collects the QNames of all extension
 * concepts, walks every dimension known to the dimensions processor, and flags each typed
 * dimension whose item QName is in that set.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.HashSet;

import javax.xml.namespace.QName;

public class ESEF_3_2_3 extends ESEFRule
{
    public static final String RULE_CODE = "G3.2.3";
    
    @Override public String getRuleCode()
    {
        return RULE_CODE;
    }

    @Override public String getRuleName()
    {
        return "Use of typed dimensions in issuers' extension taxonomies";
    }

    @Override public String getRuleDescription()
    {
        return "ESMA recommends not defining typed dimensions in the extension taxonomy";
    }
    /**
     * Returns an empty report when no "XBRLDimensions" processor is registered.
     */
    @Override public XBRLValidationReport validate(ESEFProcessor processor)
    {
        DTSContainer container = processor.getContainer();
        XBRLValidationReport rval = new XBRLValidationReport(container);
        XDTProcessor xdtProcessor =(XDTProcessor) container.getProcessor("XBRLDimensions");

        if (xdtProcessor == null)
            return rval;

        // Holding QNames makes the lookup below compare names rather than definition objects.
        HashSet<QName> extensionConcepts = new HashSet<QName>();
        for (XMLElementDefinition extElement: processor.getExtensionConcepts())
            extensionConcepts.add(extElement.getQName());

        // Dimensions not declared by an extension concept are ignored even when typed.
        for (XDTDimension dim: GeneralIterable.asIterator(xdtProcessor.getDimensions()))
        {
            XBRLItem item = dim.getItem();
            //Dimension type 2 is a typed dimension
            if (dim.getDimensionType() == 2 && extensionConcepts.contains(item.getQName()))
            {
                // One inconsistency is added per offending dimension.
                rval.addInconsistency(new ESEF_3_2_3_Error(item, this));
            }                
        }
        
        return rval;
    }

    /**
     * The class that represents the validation error
     */
    public static class ESEF_3_2_3_Error extends ESEFValidationInconsistency
    {
        /**
         * Kept so the linkable message can build a reference to the item.
         */
        private XBRLItem item;
        public ESEF_3_2_3_Error(XBRLItem item, ESEF_3_2_3 inconsitentRule)
        {
            super(ESEFErrorMessage.typedDimensionDefinitionInExtensionTaxonomy, getMessage(item), inconsitentRule);
            this.item = item;
        }
        
        /**
         * %1$s receives the item's QName formatted by XMLTools.qnameToString3; the linkable form
         * adds the href as %2$s.
         */
        private static String message = "Extension taxonomy element \"%1$s\" is a typed dimension and typed dimensions are now allowed";
        private static String lmessage = "Extension taxonomy element \"<a href='%2$s'>%1$s</a>\" is a typed dimension and typed dimensions are now allowed";

        /**
         * Registers the item with the keys provider and wraps its name in a link to it.
         */
        @Override protected String getLinkableMessageForRule(KeysForFactsProvider keysProvider, LabelsProvider labelsProvider)
        {
            String href = keysProvider.addElementRef(new KeysForFactsProvider.ReferenciableElement(item));
            return String.format(lmessage, XMLTools.qnameToString3(item.getQName()), href);
        }
        
        /**
         * Static because it is called in the super constructor argument, before the item field is
         * assigned.
         */
        private static String getMessage(XBRLItem item) 
        {
            return String.format(message, XMLTools.qnameToString3(item.getQName()));
        }
    }
}
