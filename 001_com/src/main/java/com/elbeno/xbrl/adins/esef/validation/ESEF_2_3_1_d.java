/*
 * Checks the language of each footnote resource in a footnote link against the link's own
 * language. Under 2020 and 2021 validation, a footnote is reported when its language is neither
 * the link's language nor among the languages the processor found in non-numeric facts. Otherwise,
 * a footnote in another language is reported once for each fact, linked to it through the
 * fact-footnote arcrole, that has no other footnote in the link's language. Errors carry kind 1 or
 * 0 to pick the message key.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.errors.ESEFFootnoteError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.FootnoteLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.util.GeneralIterable;

import javax.xml.namespace.QName;

public class ESEF_2_3_1_d extends ESEFRuleFootnote {


  public static final String RULE_CODE = "G2.3.1 (4)";

  @Override public String getRuleCode () {return RULE_CODE;}
  @Override public String getRuleName () {return "Appropriate language used on footnotes";}
  @Override public String getRuleDescription () {return "All footnotes in the report are provided in at least the language of the report";}

  @Override
  protected void validateFootnoteLink (XBRLExtendedLink footnoteLink, XBRLValidationReport report) {
    // The arcrole is looked up once per link and passed down, so every child is followed through
    // the same fact-footnote relationships.
    DTSContainer dtsContainer = getProcessor ().getContainer ();
    XBRLArcroleType factFootnoteArcrole = dtsContainer.getStaticArcroleTypeByURI ("http://www.xbrl.org/2003/arcrole/fact-footnote");

    if (footnoteLink != null) {
      // The link's language stands for the report language in every check below.
      String reportLanguage = footnoteLink.getLang ();
      XMLFragment child = footnoteLink.getFirstChildNoComment ();
      while (child != null) {
        validateFootnoteLanguage (child, reportLanguage, factFootnoteArcrole, report);
        child = child.getNextSiblingNoComment ();
      }
    }
  }

  private void validateFootnoteLanguage (XMLFragment fragment, String reportLanguage, XBRLArcroleType factFootnoteArcrole, XBRLValidationReport report) {
    QName qn = fragment.getNodeName ();
    // Only footnote resources are checked; locators, arcs and any other children are ignored.
    if (FootnoteLinkbase.lbResource.equals (qn)) {
      if ((getProcessor ().isValidating2021() || getProcessor ().isValidating2020())) {
        String footnoteLanguage = fragment.getLang ();
        // Error only if the language is not among used languages, and is not reportLanguage
        if (!getProcessor().getLanguagesUsedInNonNumericFacts().contains (footnoteLanguage)) {
          if (!footnoteLanguage.equals (reportLanguage)) {
            String footnote = fragment.getFriendlyName ();
            ESEF_2_3_1_d_Error error = new ESEF_2_3_1_d_Error (1, footnote, "the link:footnote is in a language for which there are no textual facts reported and different from the report language", this);
            report.addInconsistency (error);
          }
        }
      } else {
        String footnoteLanguage = fragment.getLang ();
        // Footnotes already in the report language never reach the fact walk.
        if (!footnoteLanguage.equals (reportLanguage)) {
          // For each fact linked to the footnote
          facts:
          for (XBRLRelationship rel : GeneralIterable.asIterator (fragment.getToRelationships (factFootnoteArcrole))) {
            // A relationship whose source is not a fact is passed over without an error.
            XMLFragment from = rel.getFrom ();
            if (from instanceof XBRLFact) { // just make sure it's a fact
              // Check the other footnotes for this fact; stop checking once one of them is in the report language
              for (XBRLRelationship rel2 : GeneralIterable.asIterator (from.getFromRelationships (factFootnoteArcrole))) {
                if (rel.equals (rel2)) {
                  continue; //Skip itself
                }
                XMLFragment to = rel2.getTo ();
                if (to.equals (fragment)) {
                  continue; // skip itself in footnote to a different fact
                }
                // Only another footnote resource in the report language excuses the fact; a second
                // footnote in some other language does not.
                if (FootnoteLinkbase.lbResource.equals (to.getNodeName ()) && to.getLang ().equals (reportLanguage)) {
                  // Continues with the next fact linked to this footnote.
                  continue facts;
                }
              }
              // Reached when none of the fact's other footnotes is in the report language. A
              // footnote in "fr" on an "en" link, tied to three facts that have no "en" footnote,
              // adds three errors.
              String footnote = fragment.getFriendlyName ();
              ESEF_2_3_1_d_Error error = new ESEF_2_3_1_d_Error (0, footnote, "the link:footnote is in a different language than the fact value", this);
              report.addInconsistency (error);
            }
          }
        }
      }
    }
  }

  public static class ESEF_2_3_1_d_Error extends ESEFFootnoteError {
    public ESEF_2_3_1_d_Error (int kind, String friendlyLabel, String message, ESEF_2_3_1_d validationRule) {
      // Kind 0 selects undefinedLanguageForFootnote and any other value selects the other message.
      // The 2020/2021 check passes 1 and the other check passes 0.
      super (kind==0? ESEFValidationInconsistency.ESEFErrorMessage.undefinedLanguageForFootnote : ESEFValidationInconsistency.ESEFErrorMessage.footnoteInLanguagesOtherThanLanguageOfContentOfAnyTextualFact, friendlyLabel, message, validationRule);
    }
  }

}
