/*
 * Finds inline XBRL footnotes whose id no relationship points to, working on a stream of parse
 * events instead of a built model. When the processor validates the 2019, 2020 or 2021 rules,
 * startElement flags ix relationship and ix footnote elements. attribute then gathers the ids
 * listed in relationship toRefs and the ids of footnotes, and endElement clears the flags. At
 * endDocument the referenced ids are removed from the footnote ids, and each id left over is
 * reported. The two id sets exist only from startDocumentOnESEFRule to endDocument, so attribute
 * events for flagged elements need the start event to have run first.
 */
package com.elbeno.xbrl.adins.esef.validation;

import com.elbeno.xbrl.adins.esef.errors.ESEFIXBRLError;
import com.elbeno.xbrl.adins.esef.errors.ESEFValidationInconsistency;
import com.elbeno.xbrl.om.ixbrl.elements.IX10Attributes;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Attributes;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Footnote;
import com.elbeno.xbrl.om.ixbrl.elements.IX11Relationship;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

public class ESEF_2_3_1_c extends ESEFIxRule {

  public static final String RULE_CODE = "G2.3.1 (3)";

  /**
   * Set while the most recently started element is an ix relationship; tells attribute to collect
   * its toRefs.
   */
  private boolean bCollectIds = false;
  /**
   * Set while the most recently started element is an ix footnote; tells attribute to record its
   * id.
   */
  private boolean bMatchIds = false;
  private Set<String> idsOnTargetOfRels = null;
  private Set<String> idsOnFootnotes = null;

  @Override public String getRuleCode () {return RULE_CODE;}
  @Override public String getRuleName () {return "No orphan XBRL footnotes in the reports";}
  @Override public String getRuleDescription () {return "Footnotes that are not linked to any tagged data are useless. Every link:footnote element MUST be linked to at least one fact.";}

  @Override
  public void startDocumentOnESEFRule(int period) throws XPathException {
    idsOnTargetOfRels = new HashSet<> ();
    idsOnFootnotes = new HashSet<> ();
  }

  @Override
  public void endDocument () throws XPathException {

    if (idsOnTargetOfRels != null && idsOnFootnotes != null ) {
      // Set difference: footnotes {f1, f2} with toRefs naming only f1 leave {f2}, which is
      // reported once. Ids must match exactly, since footnote ids are stored untrimmed and
      // compared as whole strings.
      idsOnFootnotes.removeAll (idsOnTargetOfRels);
      for (String idsOnFootnote : idsOnFootnotes) {
        ESEF_2_3_1_c_Error error = new ESEF_2_3_1_c_Error ("The footnote id '" + idsOnFootnote + "' is not used by any fact and shall be removed", this);
        report.addInconsistency (error);
      }
    }
    // The sets are cleared and nulled, so a second endDocument without a new start finds nothing
    // and reports nothing.
    if (idsOnTargetOfRels != null) {
      idsOnTargetOfRels.clear ();
      idsOnTargetOfRels = null;
    }
    if (idsOnFootnotes != null) {
      idsOnFootnotes.clear ();
      idsOnFootnotes = null;
    }
  }

  @Override
  public void startElement (NodeName elemName, SchemaType type, int location, int properties) throws XPathException {
    QName qn = elemName.getStructuredQName ().toJaxpQName ();
    // Both flags are recomputed on each start tag, so an element of neither kind switches them
    // off.
    bCollectIds = (getProcessor().isValidating2021() || getProcessor().isValidating2020() || getProcessor().isValidating2019()) && IX11Relationship.qnIX.equals (qn);
    bMatchIds = (getProcessor().isValidating2021() || getProcessor().isValidating2020() || getProcessor().isValidating2019()) && IX11Footnote.qnIX.equals (qn);
  }

  @Override
  public void attribute (NodeName attName, SimpleType sType, CharSequence value, int location, int properties) throws XPathException {
    QName qn = attName.getStructuredQName ().toJaxpQName ();
    if (bCollectIds && qn.equals (IX11Attributes.qnIXToRefs)) {
      String s = value.toString ().trim ();
      // Tokens are split on single spaces: "a  b" yields "a", "" and "b", and the empty token
      // joins the set with the others.
      String[] ss = s.split (" ");
      idsOnTargetOfRels.addAll (Arrays.asList (ss));
    }
    if (bMatchIds && qn.equals (IX10Attributes.qnIXId)) {
      String sId = value.toString ();
      idsOnFootnotes.add (sId);
    }
  }

  @Override
  public void endElement () throws XPathException {
    // The flags only matter while the start tag's attributes arrive, so any end tag resets them.
    bCollectIds = false;
    bMatchIds = false;
  }

  public static class ESEF_2_3_1_c_Error extends ESEFIXBRLError {
    public ESEF_2_3_1_c_Error (String message, ESEF_2_3_1_c esef_2_3_1_c) {
      super (ESEFValidationInconsistency.ESEFErrorMessage.unusedFootnote, message, esef_2_3_1_c);
    }
  }

}
