/*
 * Checks local names of extension concepts: each concept's taxonomy must bind a prefix to its
 * target namespace, and each name is reported if it exceeds 256 characters or fails an
 * upper-camel-case pattern. Prefix lookups are cached per taxonomy in a map and reused while
 * consecutive concepts share the same parent document.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import java.util.HashMap;

public class ESEF_3_2_1 extends ESEFRule
{
    public static final String RULE_CODE = "G3.2.1";
    
    @Override public String getRuleCode()
    {
        return RULE_CODE;
    }

    @Override public String getRuleName()
    {
        return "Naming conventions for extension taxonomy elements";
    }

    @Override public String getRuleDescription()
    {
        return "Extension taxonomy element names should represent the standard label of this element in the Label CamelCase Concatenation [LC3] convention6 unless it violates XML element naming rules";
    }

    @Override public XBRLValidationReport validate(ESEFProcessor processor)
    {
        DTSContainer container = processor.getContainer();
        XBRLValidationReport rval = new XBRLValidationReport(container);

        //Checks extension qnames
        HashMap<XBRLTaxonomy, String> map = new HashMap<XBRLTaxonomy, String>();
        // prefix carries over between iterations so that consecutive concepts from one document
        // skip the lookup.
        String local, prefix= null;
        XBRLTaxonomy last = null;
        for (XMLElementDefinition extElement: processor.getExtensionConcepts())
        {
            XBRLTaxonomy x = extElement.getParentDocument();
            // A change of parent document resets prefix, forcing a lookup in the map or in the
            // taxonomy.
            if (x != last)
                prefix = null;
            
            if (prefix == null)
            {
                prefix = map.get(extElement.getParentDocument());
                if (prefix == null)
                {
                    // Only non-null prefixes are cached. A taxonomy without one is looked up again
                    // for each of its concepts, and each concept is reported.
                    prefix = x.getPrefix(x.getTargetNamespace());
                    if (prefix != null)
                        map.put(x,prefix);                    
                }
            }
            last = x;
                
            // The missing-prefix error is added once per concept, not once per taxonomy, and the
            // name checks are then skipped.
            if (prefix == null)
                rval.addInconsistency(new ESEF_3_2_1_Error("Taxonomy extension does not define a prefix for its namespace", this));
            else
            {
                local = extElement.getQName().getLocalPart();
                // Both name checks run independently, so a name that is both too long and not LC3
                // gets two inconsistencies.
                if (local.length() > 256)
                    rval.addInconsistency(new ESEF_3_2_1_Error("Extension taxonomy element \""+local+"\" MUST be limited to 256 characters or fewer.", this));
                // The name must be one or more runs of capitals, each followed by lowercase
                // letters or digits. "ProfitLoss" and "IFRS9Revenue" pass; "profitLoss",
                // "ProfitLOSS" and "Profit_Loss" fail.
                if (!local.matches("([A-Z]+[a-z0-9]+)+"))
                    rval.addInconsistency(new ESEF_3_2_1_Error("Extension taxonomy element \""+local+"\" name SHOULD follow the LC3 convention", this));
            }
        }
        
        return rval;
    }

    /**
     * The class that represents the validation error
     */
    public static class ESEF_3_2_1_Error extends ESEFValidationInconsistency
    {
        /**
         * Every instance uses the LC3 error message key.
         */
        public ESEF_3_2_1_Error(String errorMessage, ESEF_3_2_1 inconsitentRule)
        {
            super(ESEFErrorMessage.extensionTaxonomyElementNameDoesNotFollowLc3Convention, errorMessage, inconsitentRule);
        }
    }
}
