/*
 * Reports label and reference resources whose role is neither static nor registered in the LRR
 * with REC status. validate passes each linkbase in the container to validateDocument. That method
 * keeps only extended links that are label or reference links, and only their label or reference
 * resource elements. Each resource with a non-static, unapproved role yields one
 * FRTA_3_1_3_Inconsistency, whose message names the linkbase path, the resource and its role URI.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.exLinks.LabelLinkbase;
import com.elbeno.xbrl.om.exLinks.ReferenceLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.lrr.LrrEntry;
import com.elbeno.xbrl.om.lrr.LrrRegistry;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.Iterator;

/**
 * Implements the FRTA quality validation rule {@code 3.1.3}.
 */
public class FRTA_3_1_3
    extends FRTA_rule
{
  public FRTA_3_1_3()
  {
    super();
  }

  @Override
  public String getRuleCode()
  {
    return "3.1.3";
  }

  @Override
  public String getRuleName()
  {
    return "The label and reference elements must have only their standard or LRR approved resource roles.";
  }

  @Override
  public String getRuleDescription()
  {
    return "The set of label and reference roles defined in Sections 5.2.2.2 (Table 8) and 5.2.3.2.1 (Table 9) of the XBRL 2.1 Specification, and any label "
        + "and reference roles defined in the LRR, are all that are allowed in labelLink and referenceLink elements.";
  }

  /**
   * Returns true, so violations of this rule count as mandatory.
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
    for (Iterator<? extends XBRLExtendedLink> iExtLinks=linkbase.getDocumentRootNode().getExtendedLinks(); iExtLinks.hasNext();)
    {
      final XBRLExtendedLink exLink=iExtLinks.next();
      // Any other kind of extended link, such as a presentation or calculation link, is skipped
      // entirely along with its resources.
      if ((exLink instanceof LabelLinkbase) || (exLink instanceof ReferenceLinkbase))
      {
        for (Iterator<? extends XBRLResource> iResources=exLink.getResources(); iResources.hasNext();)
        {
          final XBRLResource resource=iResources.next();
          // Matching on the node name against both lbResource constants means only the label and
          // reference elements are checked. Other resource elements inside these links pass
          // untouched.
          if (LabelLinkbase.lbResource.equals(resource.getNodeName()) || ReferenceLinkbase.lbResource.equals(resource.getNodeName()))
          {
            final XBRLRoleType resourceRole=resource.getRoleType();
            // Resources with no role type are not reported. Static roles skip the registry lookup.
            if (resourceRole != null && !resourceRole.isStatic())
            {
              final LrrEntry model=LrrRegistry.getModel(resourceRole.getRoleAndArcroleURI());
              // A role unknown to the registry (null model) fails, and so does a registered role
              // with any status other than REC.
              if (model == null || !LrrRegistry.Status.REC.equals(model.getStatus()))
              {
                report.addInconsistency(new FRTA_3_1_3_Inconsistency(resource, this));
              }
            }
          }
        }
      }
    }
  }

  /**
   * Class implementing an specific inconsistency for FRTA rule:<br/>
   * <br/>
   * <b> 3.1.3</b> : The label and reference elements must have only their standard or LRR approved
   * resource roles.
   */
  public static class FRTA_3_1_3_Inconsistency
      extends FRTAValidationInconsistency
  {
    private XBRLResource resource;

    public static final String FRTACode_3_1_3="On linkbase %1$s, the resorce %2$s must have a standard or LRR approved role. %3$s role is not standard neither approved by current LRR"; //$NON-NLS-1$

    /**
     * The constructor dereferences resource.getRoleType() without a check. validateDocument only
     * creates the inconsistency after confirming that role is non-null, and any new caller must
     * ensure the same.
     */
    public FRTA_3_1_3_Inconsistency(XBRLResource resource, QualityCheck<QualityProcessor> rule)
    {
      // message format FRTACode_3_x_x:
      super(String.format(FRTACode_3_1_3, new Object[]
                          { resource.getContainer().getRelativeURI(resource.getContainerDocumentURI()), resource.toString(), resource.getRoleType().getRoleAndArcroleURI()
                          }), rule);

      this.resource=resource;
    }

    /**
     * Returns the flagged resource so callers can locate it beyond the formatted message.
     */
    public XBRLResource getResource()
    {
      return this.resource;
    }
  }

}
