/*
 * Reports every arc whose arcrole is neither static nor registered in the LRR with REC status.
 * validate iterates over each linkbase in the container, and validateDocument walks that
 * linkbase's extended links and each relationship inside them. Each failing relationship yields
 * its own FRTA_3_1_2_Inconsistency. The inconsistency names the linkbase by its container-relative
 * URI, along with the arc's qualified name and the offending arcrole URI. No state is shared
 * between linkbases apart from the report being filled.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.lrr.LrrEntry;
import com.elbeno.xbrl.om.lrr.LrrRegistry;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Iterator;

/**
 * Implements the FRTA quality validation rule {@code 3.1.2}.
 */
public class FRTA_3_1_2
    extends FRTA_rule
{
  public FRTA_3_1_2()
  {
    super();
  }

  @Override
  public String getRuleCode()
  {
    return "3.1.2";
  }

  @Override
  public String getRuleName()
  {
    return "An arc must have only its standard or LRR approved arc role.";
  }

  @Override
  public String getRuleDescription()
  {
    return "A FRTA-compliant DTS must not use any arc roles except those documented in the XBRL Specification or approved in the LRR.";
  }

  /**
   * Returns true, so violations of this rule count as mandatory rather than advisory.
   */
  @Override
  public boolean isMust()
  {
    return true;
  }

  @Override
  public boolean isPersist()
  {
    return false;
  }

  @Override
  public Approach getApproach()
  {
    return Approach.Auto;
  }

  @Override
  public XBRLValidationReport validate(QualityProcessor processor)
  {
    final DTSContainer dtsc=processor.getContainer();
    final XBRLValidationReport report=new XBRLValidationReport(dtsc);

    for (Iterator<? extends XBRLLinkbase> iLinks=GeneralIterable.asIterator(dtsc.getLinkbases()).iterator(); iLinks.hasNext();)
    {
      final XBRLLinkbase linkbase=iLinks.next();
      validateDocument(linkbase, report);
    }

    return report;
  }

  private void validateDocument(XBRLLinkbase linkbase, XBRLValidationReport report)
  {
    // Works from the document root node, so only extended links reachable from that root are
    // examined.
    for (Iterator<? extends XBRLExtendedLink> iExtLinks=linkbase.getDocumentRootNode().getExtendedLinks(); iExtLinks.hasNext();)
    {
      final XBRLExtendedLink exLink=iExtLinks.next();
      for (Iterator<? extends XBRLRelationship> iRelationships=exLink.getRelationships(); iRelationships.hasNext();)
      {
        final XBRLRelationship relationship=iRelationships.next();
        final XBRLArcroleType arcrole=relationship.getArcroleType();
        // Arcroles marked static skip the registry lookup altogether and are never reported.
        if (!arcrole.isStatic())
        {
          final LrrEntry model=LrrRegistry.getModel(arcrole.getRoleAndArcroleURI());
          // Two cases fail here. A null model means the registry has no entry for the URI. An
          // entry with any status other than REC is also reported, so an arcrole known to the
          // registry but not at REC status still counts as a violation.
          if (model == null || !LrrRegistry.Status.REC.equals(model.getStatus()))
          {
            report.addInconsistency(new FRTA_3_1_2_Inconsistency(relationship, this));
          }
        }
      }
    }
  }

  /**
   * Class implementing an specific inconsistency for FRTA rule:<br/>
   * <br/>
   * <b> 3.1.2 </b> : An arc must have only its standard or LRR approved arc role.
   */
  public static class FRTA_3_1_2_Inconsistency
      extends FRTAValidationInconsistency
  {
    private XBRLRelationship relationship;

    public static final String FRTACode_3_1_2="On linkbase %1$s, the arc %2$s must have a standard or LRR approved arc role. %3$s arc role is not standard neither approved by current LRR"; //$NON-NLS-1$

    /**
     * %1$s is the linkbase path relative to the container, %2$s the arc element name from
     * XMLTools.qnameToString3, and %3$s the arcrole URI. The message is formatted once at
     * construction.
     */
    public FRTA_3_1_2_Inconsistency(XBRLRelationship relationship, QualityCheck<QualityProcessor> rule)
    {
      // message format FRTACode_3_x_x:
      super(String.format(FRTACode_3_1_2, new Object[]
                          { relationship.getContainer().getRelativeURI(relationship.getContainerDocumentURI()), XMLTools.qnameToString3(relationship.getNodeName()),
                            relationship.getArcroleType().getRoleAndArcroleURI()
                          }), rule);

      this.relationship=relationship;
    }

    /**
     * Gives the flagged relationship back to callers that need more than the text message.
     */
    public XBRLRelationship getRelationship()
    {
      return this.relationship;
    }
  }
}
