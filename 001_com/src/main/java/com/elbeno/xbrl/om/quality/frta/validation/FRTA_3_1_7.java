/*
 * Reports each base set whose arcs use more than one distinct arcrole. validate enumerates
 * linkbase types and, for each, the roles that select a DTSBase. validateBase gathers that base's
 * arcroles into a set. If the set has more than one member, it builds an FRTA_3_1_7_Inconsistency
 * from the base, the arcrole set and collectLinkbaseFiles. That helper lists the files
 * contributing extended links to the base.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;

import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Implements the FRTA quality validation rule {@code 3.1.7}.
 */
public class FRTA_3_1_7
    extends FRTA_rule
{
  public FRTA_3_1_7()
  {
    super();
  }

  @Override
  public String getRuleCode()
  {
    return "3.1.7";
  }

  /**
   * Collects each extended link's document URI in a HashSet, so a file with several extended links
   * in this base appears only once. The listing order follows HashSet iteration and is not fixed.
   */
  private static String collectLinkbaseFiles(final DTSBase base)
  {
    final Set<URI> allURIs=new HashSet<URI>();
    for (Iterator<? extends XBRLExtendedLink> iExtLinks=base.getExtendedLinks(); iExtLinks.hasNext();)
    {
      final XBRLExtendedLink exLink=iExtLinks.next();
      allURIs.add(exLink.getContainerDocumentURI());
    }

    final DTSContainer dtsc=base.getContainer();

    StringBuilder all=new StringBuilder();
    int si=0;
    int size=allURIs.size();
    Iterator<URI> iURIs=allURIs.iterator();
    while (iURIs.hasNext())
    {
      URI nextURI=iURIs.next();
      // The separator is decided per position. Nothing goes before the first entry, ", " goes
      // between entries, and " AND " (localized) goes before the last. One file prints just its
      // path, and two files print "a AND b".
      if (all.length() != 0)
      {
        if (si == size - 1)
        {
          all.append(' ').append(Messages.getString("AND")).append(' '); //$NON-NLS-1$
        }
        else
        {
          all.append(", "); //$NON-NLS-1$
        }
      }
      // Each path is made relative to the base's container, so the message shows
      // container-relative locations.
      all.append(dtsc.getRelativeURI(nextURI));
      ++si;
    }
    return all.toString();
  }

  @Override
  public String getRuleName()
  {
    return "All arcs within an extended-type link must have the same arc role.";
  }

  @Override
  public String getRuleDescription()
  {
    return "The XML Linking Language [XLINK] forbids duplicate arcs within a given extended-type link, even when the arcs in question have different arc "
        + "roles.  Conforming XBRL processors detect violations of this syntax constraint. Accidental violations can be minimised by forcing each extended-type link to "
        + "have only a single arc role on all the arcs that the extended-type link contains.";
  }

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

    for (Iterator<QName> iTypes=dtsc.getBaseTypes(); iTypes.hasNext();)
    {
      final QName linkbaseType=iTypes.next();
      for (Iterator<XBRLRoleType> iRoles=dtsc.getBaseRoles(linkbaseType); iRoles.hasNext();)
      {
        final XBRLRoleType role=iRoles.next();
        validateBase(dtsc.getBase(linkbaseType, role), report);
      }
    }

    return report;
  }

  private void validateBase(final DTSBase base, final XBRLValidationReport report)
  {
    final Iterator<XBRLArcroleType> iArcRoles=base.getBaseSetArcroles();
    // Each arcrole is kept once. Only the count of distinct arcroles matters for the check.
    final Set<XBRLArcroleType> distinctArcroles=new HashSet<XBRLArcroleType>();
    while (iArcRoles.hasNext())
    {
      distinctArcroles.add(iArcRoles.next());
    }
    // The check spans the whole base set, not each extended link separately. For example, a base
    // whose arcs use two different arcroles yields a set of size 2 and one report. A base using a
    // single arcrole, or none, is not reported.
    if (distinctArcroles.size() > 1)
    {
      // we have our inconsistency:
      report.addInconsistency(new FRTA_3_1_7_Inconsistency(base, distinctArcroles, this));
    }
  }

  /**
   * Class implementing an specific inconsistency for FRTA rule:<br/>
   * <br/>
   * <b> 3.1.7 </b> : All arcs within an extended-type link must have the same arc role.
   */
  public static class FRTA_3_1_7_Inconsistency
      extends FRTAValidationInconsistency
  {
    private DTSBase                 base;

    private Set<XBRLArcroleType>    set;

    public static final String      FRTACode_3_1_7="All arcs within an extended-type link must have the same arc role. Review extended link %1$s on %2$s."; //$NON-NLS-1$

    /**
     * %1$s is the base's role URI and %2$s the file list from collectLinkbaseFiles. The arcrole
     * set is stored as passed for getSet.
     */
    public FRTA_3_1_7_Inconsistency(DTSBase base, Set<XBRLArcroleType> roleTypes, QualityCheck<QualityProcessor> rule)
    {
      // message format FRTACode_3_x_x:
      super(String.format(FRTACode_3_1_7, new Object[]
                          { base.getRole().getRoleAndArcroleURI(), collectLinkbaseFiles(base)
                          }), rule);
      this.base=base;
      this.set=roleTypes;
    }

    /**
     * Delegates to the stored base on each call, so callers can walk the extended links involved
     * in the violation.
     */
    public Iterator<XBRLExtendedLink> getExtendedLinks()
    {
      return base.getExtendedLinks();
    }

    public Set<XBRLArcroleType> getSet()
    {
      return set;
    }
  }
}
