/*
 * Checks that extension taxonomy files recorded by a pre-validation step have names built from the
 * publisher or entity identifier, the latest reporting date and a suffix. validate first walks the
 * instance contexts to get one identifier and the latest period date. For each file name that
 * ESEFPreValidation recorded under this rule's code, it picks a pattern: one for label linkbases,
 * one for other linkbases, or one for the entry-point schema. It reports each name that does not
 * match its pattern. Once all recorded entries are processed, it clears them for this rule code.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.ESEFPreValidation;
import com.elbeno.xbrl.adins.esef.ESEFProcessor;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.exLinks.LabelLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.util.GeneralIterable;

import java.net.URI;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

public class ESEF_3_1_5 extends ESEFRule
{
    /**
     * Also the key used to fetch and clear this rule's recorded entries in ESEFPreValidation.
     */
    public static final String RULE_CODE = "G3.1.5";
    
    @Override public String getRuleCode()
    {
        return RULE_CODE;
    }

    @Override public String getRuleName()
    {
        return "Issuers extension taxonomy file names shall match {base}-{date}_{suffix}.{extension} pattern";
    }

    @Override public String getRuleDescription()
    {
        return "As per Guidance 3.1.1 of the ESEF Reporting Manual, issuer's extension taxonomy file names shall match {base}-{date}_{suffix}.{extension}. The {base} component of the filename shall indicate the LEI of the issuer or the issuer's name (or an abbreviation of it); it should be of no more than 20 characters in length. The {date} component of the filename shall indicate the ending date of the reporting period of reference. The {date} component shall follow the YYYYMM-DD format. ESMA recommends that software firms include rules in their tools ensuring: Extension taxonomy document file name SHOULD match the {base}-{date}_{suffix}.{extension} pattern.";
    }

    /**
     * Returns null when neither the 2020 nor the 2021 rule set is being validated. Returns an
     * empty report when there is no instance, no publisher map, no publisher for the document
     * language, no identifier or no date. Otherwise it returns one inconsistency per recorded file
     * name that fails its pattern.
     */
    @Override public XBRLValidationReport validate(ESEFProcessor processor)
    {
        //Only applies when validating the 2020 or 2021 rules
        if (!this.getProcessor().isValidating2021() && !processor.isValidating2020())
            return null;
        
        DTSContainer container = processor.getContainer();
        XBRLValidationReport rval = new XBRLValidationReport(container);
        if (container.getUnderEvaluationInstance() == null)
            return rval;
        XBRLInstanceRootNode irn = container.getUnderEvaluationInstance().getInstanceRootNode();

        if (container.getIXBRLPackagePublishersByLang() == null)
            return rval;

        // The publisher is looked up by the processor's document language; a null result ends
        // validation at the check below.
        String publisher = container.getIXBRLPackagePublishersByLang().get(processor.getDocumentLanguage());
        // Single-element arrays let the anonymous callback assign results, since captured locals
        // must be effectively final.
        final String[] identifier = new String[] { null };
        final GregorianCalendar[] date = new GregorianCalendar[] { null };

        irn.forEachContextUnsafe(new XBRLInstanceRootNode.ForEachContext()
        {
            @Override public void withContext(XBRLContext context)
            {
                // Only the identifier of the first context visited is kept.
                if (identifier[0] == null)
                    identifier[0] = context.getEntity().getIdentifier();
                XBRLPeriod period = context.getPeriod();
                GregorianCalendar cldr = null;
                // Instants give their date and durations give their end date; any other period
                // leaves cldr null and is ignored.
                if (period.isInstant())
                    cldr = period.getRawGregorianCalendarDate(XBRLPeriod.DATE_INSTANT);
                else if (period.isDuration())
                    cldr = period.getRawGregorianCalendarDate(XBRLPeriod.DATE_END);
                // Keeps the latest date seen. An instant at one year end and a duration ending six
                // months later leave the duration's end date in date[0].
                if (cldr != null && (date[0] == null || cldr.after(date[0])))
                    date[0] = cldr;
            }
        });
        
        if (identifier[0] == null || publisher == null || date[0] == null)
            return rval;
        
        ESEFPreValidation peprovObj = ESEFPreValidation.getInstance();
        for (String seen: peprovObj.getRuleInconsistencies(this.getRuleCode()))
        {
            // Matching against the DTS uses only the last path segment, so "pkg/rep/x_lab-en.xml"
            // is looked up as "x_lab-en.xml".
            String local=seen.substring(seen.lastIndexOf('/')+1);
            String pattern=null;
            String msg=null;

            //Checks for Label linkbases
            for (URI uri: GeneralIterable.asIterator(container.getLinkbaseURIs()))
                if (uri.toString().endsWith(local))
                {
                    // The first LabelLinkbase among the matched linkbase's extended links selects
                    // the label pattern and stops the scan.
                    for (XBRLExtendedLink el: GeneralIterable.asIterator(container.getLinkbaseByURI(uri).getLinkbaseRootNode().getExtendedLinks()))
                        if (el instanceof LabelLinkbase)
                        {
                            // The pattern allows any leading path, then the lower-cased publisher
                            // or identifier (quoted so regex characters are literal), a hyphen,
                            // the formatted date, "_lab-", two lowercase letters and ".xml".
                            pattern = "^.*("+Pattern.quote(publisher.toLowerCase())+"|"+Pattern.quote(identifier[0].toLowerCase())+")-"+XBRLPeriod.iso8601(date[0],false,false)+"_lab-[a-z]{2}\\.xml$";
                            msg = "{base}-{date}_lab-{lang}.xml";
                            break;
                        }
                    if (pattern == null)                            
                    {
                        // Linkbases without a label link take a suffix of one to three letters
                        // instead of "lab-{lang}".
                        pattern = "^.*("+Pattern.quote(publisher.toLowerCase())+"|"+Pattern.quote(identifier[0].toLowerCase())+")-"+XBRLPeriod.iso8601(date[0],false,false)+"_[a-zA-Z]{1,3}\\.xml$";
                        msg = "{base}-{date}_{suffix}.xml";
                    }
                    // Only the first linkbase URI ending with the local name is examined.
                    break;
                }

            // The labelled block lets the schema search leave both the loop and the block at the
            // first match. It runs only when no linkbase matched.
            check: 
            {
                //Checks for entry point
                if (pattern == null)
                    for (URI uri: GeneralIterable.asIterator(container.getTaxonomyURIs()))
                        if (uri.toString().endsWith(local))
                        {
                            // The entry-point schema pattern has no suffix and ends in ".xsd".
                            pattern = "^.*("+Pattern.quote(publisher.toLowerCase())+"|"+Pattern.quote(identifier[0].toLowerCase())+")-"+XBRLPeriod.iso8601(date[0],false,false)+"\\.xsd$";
                            msg = "{base}-{date}.xsd";
                            break check;
                        }
            }
            
            // A name that matched neither a linkbase nor a taxonomy URI keeps a null pattern and
            // is not reported. The whole recorded name is lower-cased before matching, and the
            // leading ".*" absorbs its directories.
            if (pattern!= null && !seen.toLowerCase().matches(pattern))
                rval.addInconsistency(new ESEF_3_1_5_Error("extension file name '"+seen+"' does not matches the "+msg+" pattern", this));
        }
        
        // Removes this rule's entries from the shared ESEFPreValidation instance after they have
        // been checked.
        peprovObj.clearErrors(getRuleCode());
        return rval;
    }

    /**
     * The class that represents the validation error
     */
    public static class ESEF_3_1_5_Error extends ESEFValidationInconsistency
    {
        /**
         * Every instance uses the same error message key; only the text varies.
         */
        public ESEF_3_1_5_Error(String errorMessage, ESEF_3_1_5 inconsitentRule)
        {
            super(ESEFErrorMessage.extensionTaxonomyDocumentNameDoesNotFollowNamingConvention, errorMessage, inconsitentRule);
        }
    }
}
