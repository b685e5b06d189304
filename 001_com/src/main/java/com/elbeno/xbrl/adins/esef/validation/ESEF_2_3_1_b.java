/*
 * Reports each non-comment child of a footnote link whose element name is not one of the resource,
 * locator or arc names allowed there. Each offending child adds one ESEF_2_3_1_b_Error to the
 * report; comments are skipped by the NoComment sibling walk, and a null link is ignored.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.errors.ESEFFootnoteError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.FootnoteLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLocator;

import javax.xml.namespace.QName;

public class ESEF_2_3_1_b  extends ESEFRuleFootnote {

  public static final String RULE_CODE = "G2.3.1 (2)";

  @Override public String getRuleCode () {return RULE_CODE;}
  @Override public String getRuleName () {return "Appropriate nested elements on XBRL footnotes";}
  @Override public String getRuleDescription () {return "A link:footnoteLink element MUST have no children other than link:loc, link:footnote, and link:footnoteArc";}

  @Override
  protected void validateFootnoteLink (XBRLExtendedLink footnoteLink, XBRLValidationReport report) {
    if (footnoteLink != null) {
      XMLFragment child = footnoteLink.getFirstChildNoComment ();
      while (child != null) {
        validateStandardContent (footnoteLink, child, report);
        child = child.getNextSiblingNoComment ();
      }
    }
  }

  /**
   * Only the element name is compared, not the Java type, so any object with one of the three
   * names passes. The error is labelled with the link's friendly name while the child's name goes
   * into the message, so several bad children of one link give several errors under the same
   * label.
   */
  private void validateStandardContent (XBRLExtendedLink footnoteLink, XMLFragment fragment, XBRLValidationReport report) {
    QName qn = fragment.getNodeName ();
    if (!FootnoteLinkbase.lbResource.equals (qn) &&
        !XBRLLocator.standardLocQName.equals (qn) &&
        !FootnoteLinkbase.standard_arc.equals (qn)
    ) {
      String link = footnoteLink.getFriendlyName ();
      String msg = "the child node " + fragment.getFriendlyName () + " is an unexpected child for a link:footnoteLink";
      ESEF_2_3_1_b_Error error = new ESEF_2_3_1_b_Error (link, msg, this);
      report.addInconsistency (error);
    }
  }

  /**
   * Uses the nonStandardElementInFootnote message key.
   */
  public static class ESEF_2_3_1_b_Error extends ESEFFootnoteError {
    public ESEF_2_3_1_b_Error (String friendlyLabel, String message, ESEF_2_3_1_b validationRule) {
      super (ESEFValidationInconsistency.ESEFErrorMessage.nonStandardElementInFootnote, friendlyLabel, message, validationRule);
    }
  }


}
