/*
 * Checks the roles used inside each footnote link that the ESEFRuleFootnote base passes in. Every
 * non-comment child of the link is examined. Footnote resources must carry the standard footnote
 * role, locators must carry no role at all, and footnote arcs must carry the fact-footnote
 * arcrole. Each breach adds an ESEF_2_3_1_a_Error, named after the offending fragment, to the
 * given report; any other child is ignored.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.errors.ESEFFootnoteError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.FootnoteLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLArc;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLocator;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.exLinks.XLinkElement;
import com.elbeno.xbrl.util.XMLTools;

import javax.xml.namespace.QName;

public class ESEF_2_3_1_a extends ESEFRuleFootnote {


  public static final String RULE_CODE = "G2.3.1 (1)";

  @Override public String getRuleCode () {return RULE_CODE;}
  @Override public String getRuleName () {return "Appropriate use of standard roles in XBRL footnotes";}
  @Override public String getRuleDescription () {return "The XBRL Specification and the XBRL Link Roles Registry define syntactical constructs and explain the semantics in the context of applying footnotes in instance documents. It is not expected that any other syntax and semantics will be needed to provide footnotes included in the financial statements." ;}

  @Override
  protected void validateFootnoteLink (XBRLExtendedLink footnoteLink, XBRLValidationReport report) {
    // A null link is skipped without a report; siblings are walked with the NoComment accessors,
    // so XML comments are never checked.
    if (footnoteLink != null) {
      XMLFragment child = footnoteLink.getFirstChildNoComment ();
      while (child != null) {
        validateStandardRole (child, report);
        child = child.getNextSiblingNoComment ();
      }
    }
  }

  /**
   * Matches the child on both its element name and its Java type; a child whose name matches but
   * whose object is of another type falls through every branch and is not reported. The branches
   * exclude each other, so a footnoteArc that is an XBRLRelationship is checked by the first arc
   * branch and never reaches the XBRLArc branch.
   */
  private void validateStandardRole (XMLFragment fragment, XBRLValidationReport report) {
    QName qn = fragment.getNodeName ();
    if (FootnoteLinkbase.lbResource.equals (qn) && fragment instanceof XBRLResource) {
      String role = ((XBRLResource) fragment).getRole ();
      // Calling equals on the constant keeps a missing role from throwing; null then gets its own
      // message. A resource whose role is a custom URI yields a message that quotes that URI.
      if (!"http://www.xbrl.org/2003/role/footnote".equals (role)) {
        String msg;
        if (role == null) {
          msg = XMLTools.qnameToString3 (FootnoteLinkbase.lbResource) + " contains no " + XMLTools.qnameToString3 (XLinkElement.role) + " attribute";
        } else {
          msg = XMLTools.qnameToString3 (FootnoteLinkbase.lbResource) + " contains no standard role '" + role + "'" ;
        }
        ESEF_2_3_1_a_Error error = new ESEF_2_3_1_a_Error (fragment.getFriendlyName (), msg, this);
        report.addInconsistency (error);
      }
    } else if (XBRLLocator.standardLocQName.equals (qn) && fragment instanceof XBRLLocator) {
      String role = ((XBRLLocator) fragment).getRole ();
      if (role != null) { // if there is a role, then it must be one of the standard ones. But there are no standard roles for locators in the XBRL 2.1 standard, so all roles are non standard here
        // Any role value, even an empty string, is reported, because only null passes the check
        // above.
        String msg = "The XBRL 2.1 specification does not define standard roles for link:loc elements. In this case, the role '" + role + "' is used on a locator.";
        ESEF_2_3_1_a_Error error = new ESEF_2_3_1_a_Error (fragment.getFriendlyName (), msg, this);
        report.addInconsistency (error);
      }
    } else if (FootnoteLinkbase.standard_arc.equals (qn) && fragment instanceof XBRLRelationship) {
      // Arcs read as relationships and as plain arcs get the same check and the same messages;
      // only the accessor that reads the arcrole differs.
      String arcrole = ((XBRLRelationship) fragment).getArcrole ();
      if (!"http://www.xbrl.org/2003/arcrole/fact-footnote".equals (arcrole)) {
        String msg;
        if (arcrole == null) {
          msg = XMLTools.qnameToString3 (FootnoteLinkbase.standard_arc) + " contains no " + XMLTools.qnameToString3 (XLinkElement.role) + " attribute";
        } else {
          msg = XMLTools.qnameToString3 (FootnoteLinkbase.standard_arc) + " contains no standard role '" + arcrole + "'";
        }
        ESEF_2_3_1_a_Error error = new ESEF_2_3_1_a_Error (fragment.getFriendlyName (), msg, this);
        report.addInconsistency (error);
      }
    } else if (FootnoteLinkbase.standard_arc.equals (qn) && fragment instanceof XBRLArc) {
      String arcrole = ((XBRLArc) fragment).getArcrole ();
      if (!"http://www.xbrl.org/2003/arcrole/fact-footnote".equals (arcrole)) {
        String msg;
        if (arcrole == null) {
          msg = XMLTools.qnameToString3 (FootnoteLinkbase.standard_arc) + " contains no " + XMLTools.qnameToString3 (XLinkElement.role) + " attribute";
        } else {
          msg = XMLTools.qnameToString3 (FootnoteLinkbase.standard_arc) + " contains no standard role '" + arcrole + "'";
        }
        ESEF_2_3_1_a_Error error = new ESEF_2_3_1_a_Error (fragment.getFriendlyName (), msg, this);
        report.addInconsistency (error);
      }
    }
  }

  /**
   * Carries the nonStandardRoleForFootnote message key; the label and the text come from the
   * caller.
   */
  public static class ESEF_2_3_1_a_Error extends ESEFFootnoteError {
    public ESEF_2_3_1_a_Error (String friendlyLabel, String message, ESEF_2_3_1_a validationRule) {
      super (ESEFValidationInconsistency.ESEFErrorMessage.nonStandardRoleForFootnote, friendlyLabel, message, validationRule);
    }
  }

}
