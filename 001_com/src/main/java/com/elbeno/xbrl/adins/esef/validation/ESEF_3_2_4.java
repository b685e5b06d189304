/*
 * Checks each extension taxonomy document's target namespace: it must equal the identifier of an
 * injected taxonomy package and must contain four consecutive digits. Documents are reached
 * through the extension concepts and checked once each, and one LEI namespace is exempt. An empty
 * report is returned when there is no instance under evaluation or it lacks a root node.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.resolvers.TaxonomyPackageURIResolver;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import java.util.HashSet;
import java.util.Set;

public class ESEF_3_2_4 extends ESEFRule
{
    public static final String RULE_CODE = "G3.2.4";
    
    @Override public String getRuleCode()
    {
        return RULE_CODE;
    }

    @Override public String getRuleName()
    {
        return "Identification of extension taxonomy element";
    }

    @Override public String getRuleDescription()
    {
        return "Every element is defined in a namespace represented as a Universal Resource Identifier (URI) that identifies the organization that maintains the element definitions. The elements included in the taxonomy files prepared by ESMA therefore include ESMA's namespace. Also the creator of the extension taxonomy elements of an issuer should be identified by the issuer's namespace";
    }

    @Override public XBRLValidationReport validate(ESEFProcessor processor)
    {
        DTSContainer container = processor.getContainer();
        XBRLValidationReport rval = new XBRLValidationReport(container);

        XBRLInstance inst = container.getUnderEvaluationInstance();
        if (inst == null)
            return rval;
        
        XBRLInstanceRootNode irn = inst.getInstanceRootNode();
        if (irn == null)
            return rval;            
        
        //Load injected taxonomy packages   
        Set<String> injectedTaxPackages = new HashSet<String>();
        // Identifiers come from the packages injected into TaxonomyPackageURIResolver; packages
        // without one are skipped.
        for (TaxonomyPackageURIResolver.TaxonomyPackage tpg: TaxonomyPackageURIResolver.getInjectedTaxonomyPackages())
        {
            String id = tpg.getIdentifier();
            if (id != null)
                injectedTaxPackages.add(id);
        }

        // A parent document declaring many concepts is checked only on its first concept.
        Set<XBRLTaxonomy> done = new HashSet<XBRLTaxonomy>();
        docs: for (XMLElementDefinition extElement: processor.getExtensionConcepts())
        {
            XBRLTaxonomy x = extElement.getParentDocument();
            if (done.contains(x))
                continue docs;
            done.add(x);

            // A taxonomy with this namespace skips both checks.
            Set<String> allowed = new HashSet<String>();
            allowed.add("http://www.xbrl.org/taxonomy/int/lei/2018-11-01");
            
            String targetNS = x.getTargetNamespace();
            if (allowed.contains(targetNS))
                continue;

            // The comparison is exact string equality with a package identifier, so a namespace
            // differing from it in any character fails.
            if (!injectedTaxPackages.contains(targetNS))
                rval.addInconsistency(new ESEF_3_2_4_Error(ESEF_3_2_4_Error.ERR_ISSUER_IDENTIFIER_DOESNOTMATCH_PACKAGE_DEFINITION, targetNS, this));

            //Checks if date is set in target namespace
            if (!targetNS.matches(".*[0-9]{4}.*"))
                rval.addInconsistency(new ESEF_3_2_4_Error(ESEF_3_2_4_Error.ERR_TARGET_NAMESPACE_DOES_NOT_INCLUDE_DATE, targetNS, this));
        }
        
        return rval;
    }

    /**
     * The class that represents the validation error
     */
    public static class ESEF_3_2_4_Error extends ESEFValidationInconsistency
    {
        private String namespace;
        private int kind;
        /**
         * Kind values index both message arrays: 0 for the package mismatch and 1 for the missing
         * date.
         */
        private static final int ERR_TARGET_NAMESPACE_DOES_NOT_INCLUDE_DATE = 1;
        private static final int ERR_ISSUER_IDENTIFIER_DOESNOTMATCH_PACKAGE_DEFINITION = 0;

        public ESEF_3_2_4_Error(int kind, String namespace, ESEF_3_2_4 inconsitentRule)
        {
            // Both kinds report under the same error key and differ only in text.
            super(ESEFErrorMessage.extensionTaxonomyDoesNotIdentifyIssuer, getMessage(kind, namespace), inconsitentRule);
            this.namespace = namespace;
            this.kind = kind;
        }
        
        private static String messages[] = new String[] { 
            "Extension taxonomy with namespace \"%1$s\" shall identify the issuer. The namespace must match the identifier in the taxonomy package",
            "Extension taxonomy with namespace \"%1$s\" shall identify the issuer. The namespace shall contain a date"
        };

        /**
         * The linkable templates contain no link, so this returns the same text as the plain
         * message.
         */
        @Override protected String getLinkableMessageForRule(KeysForFactsProvider keysProvider, LabelsProvider labelsProvider)
        {
            return String.format(lmessages[kind], namespace);
        }
        
        private static String[] lmessages = new String[] { 
                "Extension taxonomy with namespace \"%1$s\" shall identify the issuer. The namespace must match the identifier in the taxonomy package",
                "Extension taxonomy with namespace \"%1$s\" shall identify the issuer. The namespace shall contain a date"
        };

        /**
         * Static because it is called in the super constructor argument, before the fields are
         * assigned.
         */
        private static String getMessage(int kind, String namespace) 
        {
            return String.format(messages[kind], namespace);
        }
    }
}
