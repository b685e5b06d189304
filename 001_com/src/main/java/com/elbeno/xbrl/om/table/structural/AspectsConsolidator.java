/*
 * Collects the aspects that one definition node use contributes, grouped by rule-set tag and keyed
 * within each tag by aspect clash identity. Aspects merged in through addMergeAspect go into
 * mergeAspects. collectAspects lazily builds localAspectsCache from those merged aspects plus the
 * base node's own aspects, and every query method reads through that cache. Any change to the
 * merged aspects sets the cache to null so it is rebuilt on the next query.
 */
package com.elbeno.xbrl.om.table.structural;

import com.elbeno.xbrl.om.table.XBRLDefinitionNodeUse;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.definition.ConceptAspectInterface;
import com.elbeno.xbrl.om.table.definition.DimensionAspectInterface;
import com.elbeno.xbrl.om.table.definition.EntityIdentifierAspectInterface;
import com.elbeno.xbrl.om.table.definition.PeriodAspectInterface;
import com.elbeno.xbrl.om.table.definition.UnitAspectInterface;
import com.elbeno.xbrl.om.table.definition.XBRLAspectNode;
import com.elbeno.xbrl.om.table.definition.XBRLClosedDefinitionNode;
import com.elbeno.xbrl.om.table.definition.XBRLConceptRelationshipNode;
import com.elbeno.xbrl.om.table.definition.XBRLDefinitionNode;
import com.elbeno.xbrl.om.table.definition.XBRLDimensionRelationshipNode;
import com.elbeno.xbrl.om.table.definition.XBRLOpenDefinitionNode;
import com.elbeno.xbrl.om.table.definition.XBRLRuleNode;
import com.elbeno.xbrl.util.EmptyIterator;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class AspectsConsolidator implements Cloneable {
  private XBRLDefinitionNodeUse base;
  /**
   * Tag id mapped to a map of clash identity to aspect; created on first use by getMergeAspects.
   */
  private Map<String,Map<Object,AspectAndDistanceToLeaf>> mergeAspects=null;
  /**
   * Same shape as mergeAspects. Null means the cache must be rebuilt; an empty map means it was
   * built and found nothing.
   */
  private Map<String,Map<Object,AspectAndDistanceToLeaf>> localAspectsCache =null;

  public AspectsConsolidator(XBRLDefinitionNodeUse base) {
   this.base =base;
  }
  /**
   * Copies only the outer maps. The per-tag inner maps and their AspectAndDistanceToLeaf entries
   * stay shared with the source.
   */
  public AspectsConsolidator(AspectsConsolidator ac2Clone) {
    this.base =ac2Clone.base;
    this.mergeAspects = ac2Clone.mergeAspects ==null ? null : new LinkedHashMap<String,Map<Object,AspectAndDistanceToLeaf>>(ac2Clone.mergeAspects);
    this.localAspectsCache =ac2Clone.localAspectsCache ==null ? null : new LinkedHashMap<String,Map<Object,AspectAndDistanceToLeaf>>(ac2Clone.localAspectsCache);
  }
  @Override
  public AspectsConsolidator clone() {
    AspectsConsolidator ac2Clone = new AspectsConsolidator(base);
    ac2Clone.mergeAspects = this.mergeAspects ==null ? null : new LinkedHashMap<String,Map<Object,AspectAndDistanceToLeaf>>(this.mergeAspects);
    ac2Clone.localAspectsCache =this.localAspectsCache ==null ? null : new LinkedHashMap<String,Map<Object,AspectAndDistanceToLeaf>>(this.localAspectsCache);
    return ac2Clone;
  }
  /**
   * Builds the cache only when it is null. Merged aspects are copied in first, then the base
   * node's aspects are added, so a base aspect with the same tag and clash identity replaces a
   * merged one. Every added entry gets distance 0.
   */
  public Map<String,Map<Object,AspectAndDistanceToLeaf>>  collectAspects() {
    if (localAspectsCache ==null) {
      localAspectsCache = new LinkedHashMap<String,Map<Object,AspectAndDistanceToLeaf>>();
      XBRLTableProcessor.mergeAspects(mergeAspects, localAspectsCache);
      // Without a base use, the cache holds only the merged aspects.
      if (base !=null) {
    	XBRLDefinitionNode dn = base.getDefinitionNode();
        if (dn instanceof XBRLClosedDefinitionNode) {
          XBRLClosedDefinitionNode cdn = (XBRLClosedDefinitionNode)dn;
          if (cdn instanceof XBRLRuleNode) {
            XBRLRuleNode rn = (XBRLRuleNode)cdn;
            GeneralIterable<String> tagIt = GeneralIterable.<String>asIterator(rn.getTags());
            // Each tag of a rule node gets its own map, created if the merge step did not already
            // supply one.
            for (String tagId : tagIt) {
              Map<Object,AspectAndDistanceToLeaf> vAspectsInTag = localAspectsCache.get(tagId);
              if (vAspectsInTag ==null) {
            	  vAspectsInTag = new LinkedHashMap<Object,AspectAndDistanceToLeaf>();
                localAspectsCache.put(tagId, vAspectsInTag);
              }
              XBRLRuleNode.RuleSet rs = rn.getRuleSetByTag(tagId);
              int aspects = rs.getAspects();
              // aspect bits: 0x1 concept, 0x4 unit, 0x8 entity identifier, 0x10 period,
              // 0x20 dimensions, 0x80 non-XDT segment, 0x200 non-XDT scenario
              if ((aspects & 0x1) ==0x1) {
                ConceptAspectInterface caa = rs.getConceptAspectResolver();
                vAspectsInTag.put(caa.getAspectClashIdentity(), new AspectAndDistanceToLeaf(caa,0));
              }
              if ((aspects & 0x10) ==0x10) {
                PeriodAspectInterface paa = rs.getPeriodAspectResolver();
                vAspectsInTag.put(paa.getAspectClashIdentity(), new AspectAndDistanceToLeaf(paa,0));
              }
              if ((aspects & 0x8) ==0x8) {
                EntityIdentifierAspectInterface eia = rs.getEntityIdentifierAspectResolver();
                vAspectsInTag.put(eia.getAspectClashIdentity(), new AspectAndDistanceToLeaf(eia,0));
              }
              if ((aspects & 0x4) ==0x4) {
                UnitAspectInterface uaa = rs.getUnitAspectResolver();
                vAspectsInTag.put(uaa.getAspectClashIdentity(), new AspectAndDistanceToLeaf(uaa,0));
              }
              if ((aspects & 0x20) ==0x20) {
                for (DimensionAspectInterface ea: rs.getDimensionResolver()) {
                  vAspectsInTag.put(ea.getAspectClashIdentity(), new AspectAndDistanceToLeaf(ea,0));
                }
              }
              if ((aspects & 0x200) ==0x200) {
                Aspect<?> solID = rs.getNonXDTScenarioAspectResolver();
                vAspectsInTag.put(solID.getAspectClashIdentity(), new AspectAndDistanceToLeaf(solID,0));
              }
              if ((aspects & 0x80) ==0x80) {
                Aspect<?> solID = rs.getNonXDTSegmentAspectResolver();
                vAspectsInTag.put(solID.getAspectClashIdentity(), new AspectAndDistanceToLeaf(solID,0));
              }
            }
          } else if (cdn instanceof XBRLConceptRelationshipNode) {
            // none aspects
          } else if (cdn instanceof XBRLDimensionRelationshipNode) {
            // none aspects
          }
        } else if (dn instanceof XBRLOpenDefinitionNode) {
          XBRLOpenDefinitionNode odn = (XBRLOpenDefinitionNode)dn;
          if (odn instanceof XBRLAspectNode) {
            XBRLAspectNode an = (XBRLAspectNode)odn;
            Aspect<?> theAspect = null;
            // Later checks overwrite theAspect, so an aspect node yields at most one aspect. The
            // priority is unit, then dimension, entity identifier, period and concept; a mask of
            // 0x11, for example, keeps the period resolver.
            int aspects = an.getAspects();
            if ((aspects & 0x1) ==0x1) {
              theAspect = an.getConceptAspectResolver();
            }
            if ((aspects & 0x10) ==0x10) {
              theAspect = an.getPeriodAspectResolver();
            }
            if ((aspects & 0x8) ==0x8) {
              theAspect = an.getEntityIdentifierAspectResolver();
            }
            if ((aspects & 0x20) ==0x20) {
              theAspect = an.getDimensionAspectResolver();
            }
            if ((aspects & 0x4) ==0x4) {
              theAspect = an.getUnitAspectResolver();
            }
            // With no recognized bit set, nothing is added, but the cache stays non-null and is
            // not rebuilt.
            if (theAspect !=null) {
              // Aspect nodes have no tags, so their aspect goes under the same reserved untagged
              // key that addMergeAspect uses.
              Map<Object,AspectAndDistanceToLeaf> vAspectsInTag = localAspectsCache.get("**TAG_NAME_FOR_UNTAGGED_RULE_SET**");
              if (vAspectsInTag ==null) {
                vAspectsInTag = new LinkedHashMap<Object,AspectAndDistanceToLeaf>();
                localAspectsCache.put("**TAG_NAME_FOR_UNTAGGED_RULE_SET**", vAspectsInTag);
              }
              vAspectsInTag.put(theAspect.getAspectClashIdentity(), new AspectAndDistanceToLeaf(theAspect,0));
            }
          }
        }
      }
    }
    // Returns the live cache, not a copy, so callers' changes persist until the cache is cleared
    // or rebuilt.
    return localAspectsCache;
  }
  /**
   * Compares by object identity, not equals, and may trigger a cache build.
   */
  public boolean hasAspect(Aspect<?> aspect) {
    for (Map<Object,AspectAndDistanceToLeaf> v : collectAspects().values()) {
      for (AspectAndDistanceToLeaf ea : v.values()) {
        if (ea.getAspect() ==aspect)
          return true;
      }
    }
    return false;
  }
  /**
   * Tags come back in insertion order: merged tags first, then any new tags from the base node.
   */
  public Iterator<String> getLocalTags() {
    return collectAspects().keySet().iterator();
  }
  /**
   * An unknown tag yields an empty iterator instead of null.
   */
  public Iterator<AspectAndDistanceToLeaf> getLocalAspects(String tagId) {
    Map<Object,AspectAndDistanceToLeaf> v = collectAspects().get(tagId);
    if (v ==null) {
      return EmptyIterator.newInstance();
    }
    return v.values().iterator();
  }
  public void addMergeAspect(Aspect<?> aspect) {
    // getMergeAspects ensures the map exists before the direct put on mergeAspects below.
    Map<Object,AspectAndDistanceToLeaf> vy = getMergeAspects().get("**TAG_NAME_FOR_UNTAGGED_RULE_SET**");
    if (vy ==null) {
      vy = new LinkedHashMap<Object,AspectAndDistanceToLeaf>();
      mergeAspects.put("**TAG_NAME_FOR_UNTAGGED_RULE_SET**", vy);
    }
    vy.put(aspect.getAspectClashIdentity(),new AspectAndDistanceToLeaf(aspect,0));
    // Setting the cache to null forces the next query to rebuild it with the new aspect.
    localAspectsCache =null;
  }
  public Map<String,Map<Object,AspectAndDistanceToLeaf>> getMergeAspects() {
    if (mergeAspects ==null) {
      mergeAspects = new LinkedHashMap<String,Map<Object,AspectAndDistanceToLeaf>>();
    }
    return mergeAspects;
  }
  /**
   * Leaves localAspectsCache as is, so already collected results keep being returned until the
   * cache is next reset.
   */
  public void clearMergeAspects() {
    if (mergeAspects !=null) {
      mergeAspects.clear();
      mergeAspects = null;
    }
  }
  /**
   * Calls clear on every entry, and through it on every aspect. Because copies share inner maps
   * and entries, this also empties the aspects seen by copies and clones.
   */
  public void clear() {
    if (localAspectsCache !=null) {
      for (Map<Object,AspectAndDistanceToLeaf> v : localAspectsCache.values()) {
        for (AspectAndDistanceToLeaf aadtl : v.values()) {
          aadtl.clear();
        }
      }
      localAspectsCache.clear();
      localAspectsCache = null;
    }
    if (mergeAspects !=null) {
      for (Map<Object,AspectAndDistanceToLeaf> v : mergeAspects.values()) {
        for (AspectAndDistanceToLeaf aadtl : v.values()) {
          aadtl.clear();
        }
      }
      mergeAspects.clear();
      mergeAspects = null;
    }
  }
}
