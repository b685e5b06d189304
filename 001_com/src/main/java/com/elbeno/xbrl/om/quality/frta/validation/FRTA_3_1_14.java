/*
 * Finds optional arcs from one concept to concepts that share a base set, arcrole and order value,
 * and reports each such group. validate walks every linkbase type in the container and, for each
 * role under that type, fetches the DTSBase and hands it to validateBase. validateBase scans every
 * concept in the container, keeps only that concept's outgoing relationships that belong to the
 * current base, and buckets them by RelKey. Any bucket holding two or more relationships becomes
 * one FRTA_3_1_14_Inconsistency. Each validate call fills a new report, so no state is carried
 * between runs.
 */
package com.elbeno.xbrl.om.quality.frta.validation;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.quality.QualityCheck;
import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.frta.errors.FRTAValidationInconsistency;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Implements the FRTA quality validation rule {@code 3.1.14}.
 */
public class FRTA_3_1_14
    extends FRTA_rule
{
  public FRTA_3_1_14()
  {
    super();
  }

  @Override
  public String getRuleCode()
  {
    return "3.1.14";
  }

  @Override
  public String getRuleName()
  {
    return "Two relationships defined by arcs in the same base set with the \"use\" attribute having the value \"optional\", having concepts as targets and sharing the same \"from\" concept should have distinct values for the \"order\" attribute."; //$NON-NLS-1$
  }

  @Override
  public String getRuleDescription()
  {
    return "It is desirable for a DTS to have a deterministic ordering among siblings when displayed.  This is always possible to ensure even for a DTS that imports two otherwise incompatible DTS's, by prohibiting any arcs that introduce ambiguous ordering."; //$NON-NLS-1$
  }

  /**
   * Returns false, matching the "should" wording of the rule name rather than a "must".
   */
  @Override
  public boolean isMust()
  {
    return false;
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

    // The base type is the outer loop because getBaseRoles needs a type. Each (type, role) pair
    // names exactly one base set for getBase.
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

  /**
   * Only relationships that belong to the given base are checked, so each base set is validated
   * once. Each relationship is also grouped by its own base role code inside RelKey.
   */
  private void validateBase(final DTSBase base, final XBRLValidationReport report)
  {
    for (Iterator<XMLElementDefinition> iNodes=base.getContainer().getConcepts(); iNodes.hasNext();)
    {
      final XMLElementDefinition concept=iNodes.next();
      // index by role, arcrole and order attribute:
      final Map<RelKey, Set<XBRLRelationship>> index=new HashMap<RelKey, Set<XBRLRelationship>>();
      for (Iterator<? extends XBRLRelationship> iRelationships=concept.getFromRelationships(); iRelationships.hasNext();)
      {
        final XBRLRelationship relationship=iRelationships.next();
        // only optional arcs having a concept as target:
        if (base.equals(relationship.getDTSBase()) && 0 == relationship.getUse() && (relationship.getTo() instanceof XMLElementDefinition))
        {
          // Relationships with equal role code, arcrole code and order land in the same set. A
          // HashSet drops a relationship object only if it is added twice.
          final RelKey key=new RelKey(relationship);
          Set<XBRLRelationship> relationshipsSet=index.get(key);
          if (relationshipsSet == null)
          {
            relationshipsSet=new HashSet<XBRLRelationship>();
            index.put(key, relationshipsSet);
          }
          relationshipsSet.add(relationship);
        }
      }
      // then check for inconsistencies:
      for (Iterator<Set<XBRLRelationship>> iRelationshipsSets=index.values().iterator(); iRelationshipsSets.hasNext();)
      {
        final Set<XBRLRelationship> relationships=iRelationshipsSets.next();
        // For example, concept A has optional arcs to B, C and D with orders 1.0, 1.0 and 2.0, all
        // under the same arcrole. That gives buckets {B,C} and {D}, and only {B,C} is reported. A
        // single arc is never reported.
        if (relationships.size() > 1)
        {
          report.addInconsistency(new FRTA_3_1_14_Inconsistency(relationships, this));
        }
      }
    }
  }

  /**
   * Class implementing an specific inconsistency for FRTA rule:<br/>
   * <br/>
   * <b> 3.1.14 </b> : Two relationships defined by arcs in the same base set with the use attribute
   * having the value optional, having concepts as targets and sharing the same from concept should
   * have distinct values for the order attribute.
   */
  public static class FRTA_3_1_14_Inconsistency
      extends FRTAValidationInconsistency
  {
    /**
     * Keeps the offending group so callers can reach the exact arcs through getRelationshipSet.
     */
    private Set<XBRLRelationship> relationshipSet;

    public static final String FRTACode_3_1_14="The following arcs %1$s contains the same value in the order attribute. They are appear in the following %2$s."; //$NON-NLS-1$

    /**
     * The plain-text message is formatted once, here. %1$s receives the listed relationships and
     * %2$s the distinct files they come from, resolved through the rule's processor container.
     */
    public FRTA_3_1_14_Inconsistency(Set<XBRLRelationship> relationshipSet, QualityCheck<QualityProcessor> rule)
    {
      // message format FRTACode_3_x_x:
      super(String.format(FRTACode_3_1_14, new Object[]
                          {
          makeStringRelationshipSet(relationshipSet), makeStringDistinctFiles(obtainURISetFromRelationships(relationshipSet), rule.getProcessor().getContainer())
                          }), rule);

      this.relationshipSet=relationshipSet;
    }

    /**
     * Builds the HTML variant on demand from the stored set, using the same format string, so both
     * messages list the same arcs and files.
     */
    @Override
    protected String getLinkableMessageForRule(KeysForFactsProvider keysProvider, LabelsProvider labelsProvider)
    {

      return String.format(FRTACode_3_1_14, new Object[]
                           {
          makeStringRelationshipSetHTML(relationshipSet),
                               makeStringDistinctFilesHTML(obtainURISetFromRelationships(relationshipSet), rule.getProcessor().getContainer())
                           });
    }

    public Set<XBRLRelationship> getRelationshipSet()
    {
      return relationshipSet;
    }
  }

  /**
   * Grouping key whose equals and hashCode use only roleCode, arcroleCode and order. Any change to
   * one method must be mirrored in the other, or the HashMap lookups in validateBase stop
   * grouping.
   */
  private static class RelKey
  {
    int roleCode;

    int arcroleCode;

    Double order;

    public RelKey(XBRLRelationship relationship)
    {
      super();
      // The role code comes from the relationship's own base. validateBase only keys relationships
      // equal to the current base, so within one index this value is the same for every key.
      this.roleCode=relationship.getDTSBase().getRoleCode();
      this.arcroleCode=relationship.getArcroleTypeCode();
      this.order=relationship.getOrder();
    }

    @Override
    public int hashCode()
    {
      final int prime=31;
      int result=1;
      result=prime * result+arcroleCode;
      // A null order hashes to 0. equals treats two null orders as equal, so arcs with no order
      // value also group together.
      result=prime * result+((order == null) ? 0 : order.hashCode());
      result=prime * result+roleCode;
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj) return true;
      if (obj == null) return false;
      if (!(obj instanceof RelKey)) return false;
      final RelKey other=(RelKey)obj;
      if (arcroleCode != other.arcroleCode) return false;
      // Double.equals compares by doubleToLongBits. As a result 0.0 and -0.0 are distinct keys,
      // and NaN matches NaN.
      if (order == null)
      {
        if (other.order != null) return false;
      }
      else if (!order.equals(other.order)) return false;
      if (roleCode != other.roleCode) return false;
      return true;
    }
  }
}
