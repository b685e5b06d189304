/*
 * Finds role URIs declared more than once across the container's taxonomies. validate collects
 * every role type of every taxonomy into a map keyed by its URI string. Each URI with two or more
 * declarations then becomes one FRTA_3_1_5_Inconsistency. The inconsistency message names the role
 * URI and lists the files holding each declaration, joined as a readable list.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implements the FRTA quality validation rule {@code 3.1.5}.
 */
public class FRTA_3_1_5
    extends FRTA_rule
{

  public FRTA_3_1_5()
  {
    super();
  }

  @Override
  public String getRuleCode()
  {
    return "3.1.5";
  }

  @Override
  public String getRuleName()
  {
    return "A schema must not define a role type that duplicates a definition in the DTS whose starting point is the schema defining that role type.";
  }

  @Override
  public String getRuleDescription()
  {
    return "This rule ensures that only one definition of a role type is used within a given DTS. A taxonomy author can control this but not control the DTS of any instances. This rule also implies that the authoritative location of the role definition should be used.";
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

    // Groups declarations by URI. Each LinkedList keeps them in the order the taxonomies and their
    // role types were iterated.
    Map<String, List<XBRLRoleType>> roleTypeDecls=new HashMap<String, List<XBRLRoleType>>();

    for (Iterator<? extends XBRLTaxonomy> iTaxonomies=dtsc.getTaxonomies(); iTaxonomies.hasNext();)
    {
      XBRLTaxonomy tax=iTaxonomies.next();
      for (Iterator<? extends XBRLRoleType> iRoleTypes=tax.getRoleTypes(); iRoleTypes.hasNext();)
      {
        XBRLRoleType roleType=iRoleTypes.next();
        // The key is the URI string, so two declarations count as duplicates only when their URIs
        // match as exact strings.
        String roleTypeName=roleType.getRoleAndArcroleURI();
        List<XBRLRoleType> roleTypeDecl=roleTypeDecls.get(roleTypeName);
        if (roleTypeDecl == null)
        {
          roleTypeDecl=new LinkedList<XBRLRoleType>();
          roleTypeDecls.put(roleTypeName, roleTypeDecl);
        }
        roleTypeDecl.add(roleType);
      }
    }

    for (Iterator<Map.Entry<String, List<XBRLRoleType>>> iValues=roleTypeDecls.entrySet().iterator(); iValues.hasNext();)
    {
      Map.Entry<String, List<XBRLRoleType>> value=iValues.next();
      // For example, a URI declared in a.xsd and in b.xsd gives a list of size 2 and one report
      // that names both files. A URI declared once is never reported.
      if (value.getValue().size() > 1)
      {
        report.addInconsistency(new FRTA_3_1_5_Inconsistency(value.getValue(), this));
      }
    }

    return report;
  }

  /**
   * Class implementing an specific inconsistency for FRTA rule:<br/>
   * <br/>
   * <b> 3.1.5 </b> : A schema must not define a role type that duplicates a definition in the DTS
   * whose starting point is the schema defining that role type
   */
  public static class FRTA_3_1_5_Inconsistency
      extends FRTAValidationInconsistency
  {
    private Collection<XBRLRoleType> roleTypeDeclarations;

    public static final String      FRTACode_3_3_5="The role type %1$s is defined on the following files %2$s. There should be only one definition in the DTS"; //$NON-NLS-1$

    /**
     * %1$s gets the shared role URI and %2$s the joined file list. The collection is stored as
     * passed, so the getter returns the same list the map held.
     */
    public FRTA_3_1_5_Inconsistency(Collection<XBRLRoleType> roleTypeDeclarations, QualityCheck<QualityProcessor> rule)
    {
      // message format FRTACode_3_x_x:
      super(String.format(FRTACode_3_3_5, new Object[]
                          { getRoleType(roleTypeDeclarations), makeStringDIstinctFiles(roleTypeDeclarations)
                          }), rule);
      this.roleTypeDeclarations=roleTypeDeclarations;
    }

    /**
     * Joins file paths as "a, b AND c", with the separator chosen by position si. For three
     * entries: si=0 adds no separator, si=1 adds ", ", and si=2 (size-1) adds the localized "AND"
     * word padded with spaces. Two entries give "a AND b".
     */
    private static String makeStringDIstinctFiles(Collection<XBRLRoleType> roleTypes)
    {
      StringBuilder all=new StringBuilder();
      int si=0;
      int size=roleTypes.size();
      DTSContainer lastDtsc=null;
      Iterator<XBRLRoleType> iContainers=roleTypes.iterator();
      while (iContainers.hasNext())
      {
        XBRLRoleType nextRoleType=iContainers.next();
        // Relative paths for every declaration are resolved against the container of the first
        // declaration, captured once.
        if (lastDtsc == null)
        {
          lastDtsc=nextRoleType.getContainer();
        }

        if (si > 0)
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
        all.append(lastDtsc.getRelativeURI(nextRoleType.getContainerDocumentURI()).toString());
        ++si;
      }
      return all.toString();
    }

    /**
     * All entries share the same URI by construction, so the first one is enough. The collection
     * must be non-empty, or iterator().next() throws NoSuchElementException. validate only calls
     * this with two or more entries.
     */
    private static String getRoleType(Collection<XBRLRoleType> roleTypeDeclarations)
    {
      return roleTypeDeclarations.iterator().next().getRoleAndArcroleURI();
    }

    public Collection<XBRLRoleType> getRoleTypeDeclarations()
    {
      return this.roleTypeDeclarations;
    }
  }
}
