/*
 * Builds and validates the structural form of a table definition: one structural breakdown per
 * axis, checked against the others, plus a lazily built layout that is shared by reference count.
 * The constructor records the table's parent-child order, builds a breakdown for each axis the
 * definition returns, rejects aspect clashes between breakdowns and tables with no concept aspect,
 * and then attaches dimension-default rules to roll-up nodes. Once built, the breakdown fields are
 * read by the axis queries and the layout. The variable-binding methods feed parameter values into
 * XPath selectors from the evaluation set or from the formula processor. clear() releases the
 * layout, breakdowns and maps.
 */
package com.elbeno.xbrl.om.table.structural;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.XBRLVariableResourceUse;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.functions.errors.XFException;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.table.Axis;
import com.elbeno.xbrl.om.table.HasParentChildAttribute;
import com.elbeno.xbrl.om.table.HasParentChildAttribute.ParentChildEnum;
import com.elbeno.xbrl.om.table.XBRLTableResource;
import com.elbeno.xbrl.om.table.definition.ExplicitDimensionAspectInterface;
import com.elbeno.xbrl.om.table.definition.XBRLBreakdown;
import com.elbeno.xbrl.om.table.definition.XBRLTable;
import com.elbeno.xbrl.om.table.errors.XTRuntimeException;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.errors.XTxbrlteAspectClashBetweenBreakdowns;
import com.elbeno.xbrl.om.table.errors.XTxbrlteTableMissingConceptAspect;
import com.elbeno.xbrl.om.table.layout.XBRLTableLayout;
import com.elbeno.xbrl.om.table.structural.XBRLTableSet.EvaluationSet;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;

public class XBRLStructuralTable {
  private XBRLStructuralBreakdown xBreakdown = null;
  private XBRLStructuralBreakdown yBreakdown = null;
  private XBRLStructuralBreakdown zBreakdown = null;
  private XBRLTable                tableDef;
  /**
   * Per-resource parent-child order; created on first put and set to null by clear(), after which
   * lookups return UNDEFINED.
   */
  private HashMap<XBRLTableResource,ParentChildEnum> effetiveParentChild = null;
  private XBRLTableLayout tableLayout = null;
  /**
   * Number of getLayoutTable calls not yet matched by resetLayout; the layout is dropped when it
   * falls back to zero.
   */
  private int             layoutUseCounter = 0;
  /**
   * Guards tableLayout and layoutUseCounter so the layout is built once and released once across
   * threads.
   */
  private Object LCK_tableLaout = new Object();
  /**
   * Source of parameter values for bindVariablesToParameters; null after clear(), which turns that
   * method into a no-op.
   */
  private EvaluationSet set;

  public XBRLStructuralTable(XBRLTable tableDef, EvaluationSet set) throws XTValidationException {
    this.tableDef = tableDef;
    this.set = set;
    
    // Seeded with the table's own order before any breakdown is built.
    putEffectiveParentChild(tableDef,tableDef.getParentChildOrder());
        
    for (Iterator<Axis> i = GeneralIterable.asIterator(tableDef.getAxis()).iterator();i.hasNext(); ) {
      Axis axis = i.next();
      // Each breakdown is clash-checked against those built before it, so order matters: with axes
      // x then y, y is compared to x, and x to nothing.
      getBreakdownAndValidate(axis);
    }
    
    // Both checks need every breakdown built first: the concept check searches all of them and the
    // default-member check reads the x and y fields.
    checkTableMissingConceptAspect();
    checkRestrictionsOnAspectConstraints();
  }
  
  public XBRLTable getTableDefinition() {
    return tableDef;
  }
  
  public EvaluationSet getEvaluationSet() {
    return set;
  }
  
  /**
   * The first caller builds the layout; every later caller gets the same instance and adds one to
   * the use count, so each call must be paired with one resetLayout().
   */
  public XBRLTableLayout getLayoutTable() throws XTValidationException, XFException {
    synchronized (LCK_tableLaout) {
      if (tableLayout == null)
        tableLayout = new XBRLTableLayout(this);    
      layoutUseCounter++;
      return tableLayout;
    }
  }
  
  /**
   * Returns the stored breakdown or builds, clash-checks and stores it now; a validation failure
   * is rethrown unchecked with an empty message.
   */
  public XBRLStructuralBreakdown getBreakdown(Axis axis) {
    try {
      return getBreakdownAndValidate(axis);
    } catch (XTValidationException e) {
      throw new XBRLRuntimeException("",e);
    }    
  }
  
  /**
   * Only reads the fields: null means that axis's breakdown has not been built yet.
   */
  public XBRLStructuralBreakdown resolveBreakdownVariable(Axis axis) {
    switch (axis) {
      case x: return xBreakdown;
      case y: return yBreakdown;
      case z: return zBreakdown;
    }
    return null;
  }
  
  /**
   * Order is z, y, x, leaving out axes not yet built; the breakdown being checked is never in this
   * list because it is stored only after its check.
   */
  private XBRLStructuralBreakdown[] definedBreakdowns() {
    List<XBRLStructuralBreakdown> list = new LinkedList<XBRLStructuralBreakdown>();
    if (zBreakdown != null) list.add(zBreakdown);
    if (yBreakdown != null) list.add(yBreakdown);
    if (xBreakdown != null) list.add(xBreakdown);
    return list.toArray(new XBRLStructuralBreakdown[list.size()]);
  }
  
  private XBRLStructuralBreakdown getBreakdownAndValidate(Axis axis) throws XTValidationException {
    XBRLStructuralBreakdown breakdown = resolveBreakdownVariable(axis);
    
    if (breakdown == null) {
      // Built and checked before being stored, so a clash exception leaves the field null and a
      // later call would build it again.
      breakdown = new XBRLStructuralBreakdown(axis,this);      
      checkAspectClashBetweenBreakdowns(breakdown);    
      if (axis == Axis.x) xBreakdown = breakdown;
      if (axis == Axis.y) yBreakdown = breakdown;
      if (axis == Axis.z) zBreakdown = breakdown;
    }   
    return breakdown;        
  } 
  
  /**
   * Succeeds at the first node of any breakdown that carries a concept aspect or has a descendant
   * that does; with no breakdowns, or none matching, it throws.
   */
  private void checkTableMissingConceptAspect() throws XTxbrlteTableMissingConceptAspect {
    for (XBRLStructuralBreakdown breakdown : definedBreakdowns()) {
      if (breakdown != null) {
        for (Iterator<XBRLStructuralNode> j = GeneralIterable.asIterator(breakdown.getNodes()).iterator(); j.hasNext();) {
          XBRLStructuralNode node = j.next();
          if (checkTableMissingConceptAspect(node))
            return;
        }
      }
    }
    throw new XTxbrlteTableMissingConceptAspect(tableDef.getProcessor().getSpecificationVersion(),"");
  }
  
  /**
   * Depth-first search: for each tag of the node, its aspects for that tag are tested first, then
   * each child is searched recursively.
   */
  private boolean checkTableMissingConceptAspect(XBRLStructuralNode node) {
    for (Iterator<String> i = GeneralIterable.asIterator(node.getTags()).iterator(); i.hasNext();) {
      String tag = i.next();
      for (Iterator<AspectAndDistanceToLeaf> k = GeneralIterable.asIterator(node.getAspects(tag)).iterator(); k.hasNext();) {
        AspectAndDistanceToLeaf aspect = k.next();
        // aspect type 1: concept aspect
        if (aspect.getAspect().getAspectType()==1)
          return true;
      }
      for (Iterator<XBRLStructuralNode> j = GeneralIterable.asIterator(node.getNodes()).iterator(); j.hasNext();) {
        XBRLStructuralNode cnode = j.next();
        if (checkTableMissingConceptAspect(cnode))
          return true;
      }
    }
    return false;
  }
  
  /**
   * Compares the new breakdown against every breakdown already stored, throwing at the first
   * shared clash identity.
   */
  private void checkAspectClashBetweenBreakdowns(XBRLStructuralBreakdown newBrw) throws XTxbrlteAspectClashBetweenBreakdowns {    
    XBRLStructuralBreakdown[] othrBrws = definedBreakdowns();
    for (XBRLStructuralBreakdown othBrw : othrBrws) {
      checkAspectClashBetweenBreakdowns(othBrw, newBrw);
    }    
  }
  
  private void checkAspectClashBetweenBreakdowns(XBRLStructuralBreakdown lBrw, XBRLStructuralBreakdown nBrw) throws XTxbrlteAspectClashBetweenBreakdowns {
    // Clash identities of the existing breakdown's nodes, read under the untagged rule set name;
    // the new breakdown's nodes are then probed against this set.
    HashSet<Object> lbrw = new HashSet<Object>();
    for (Iterator<XBRLStructuralNode> i = GeneralIterable.asIterator(lBrw.getNodes()).iterator();i.hasNext(); ) {
      XBRLStructuralNode node = i.next();
      for (Iterator<AspectAndDistanceToLeaf> j = GeneralIterable.asIterator(node.getAspects("**TAG_NAME_FOR_UNTAGGED_RULE_SET**")).iterator(); j.hasNext(); ) {
        AspectAndDistanceToLeaf aspectDist = j.next();        
        lbrw.add(aspectDist.getAspect().getAspectClashIdentity());
      }
    } 
    for (Iterator<XBRLStructuralNode> i = GeneralIterable.asIterator(nBrw.getNodes()).iterator();i.hasNext(); ) {
      XBRLStructuralNode node = i.next();
      for (Iterator<AspectAndDistanceToLeaf> j = GeneralIterable.asIterator(node.getAspects("**TAG_NAME_FOR_UNTAGGED_RULE_SET**")).iterator(); j.hasNext(); ) {
        AspectAndDistanceToLeaf aspectDist = j.next();        
        if (lbrw.contains(aspectDist.getAspect().getAspectClashIdentity()))
          throw new XTxbrlteAspectClashBetweenBreakdowns(tableDef.getProcessor().getSpecificationVersion(),aspectDist,tableDef);
      }
    }
  }
  
  /**
   * For each dimension that has a default member, finds the nodes that should stand for that
   * default and merges a DimensionDefaultRule into them.
   */
  private void checkRestrictionsOnAspectConstraints() throws XTValidationException {    
    Map<QName,QName> defLfty2DefDim = new HashMap<QName,QName>();
    
    // Maps a dimension item's QName to its default member; stays empty when no dimensions
    // processor is registered, and every later loop then skips each dimension.
    XDTProcessor processor = (XDTProcessor)this.tableDef.getContainer().getProcessor("XBRLDimensions");
    if (processor != null) {
      for (XDTDimension dim : GeneralIterable.asIterator(processor.getDimensions())) {
        QName defDim = dim.getDefault();
        if (defDim != null) {
          defLfty2DefDim.put(dim.getItem().getQName(), defDim);
        }        
      }
    }
    
    // y is handled before x, and a dimension is removed from the map once handled, so when both
    // axes qualify only the y breakdown's nodes get the rule.
    Axis[] axiss = new Axis[]{Axis.y, Axis.x};
    for (Axis axis : axiss) {
      XBRLStructuralBreakdown breakdown = resolveBreakdownVariable(axis);
      if (breakdown == null) continue;
      
      for (XBRLBreakdown brw : GeneralIterable.asIterator(breakdown.getBreakdowns())) {
        // Rebuilt for each definition breakdown: dimension, then member, then the nodes whose own
        // aspects name that member.
        Map<QName,Map<QName, Collection<XBRLStructuralNode>>> dim2MemberAsp = new HashMap<QName,Map<QName, Collection<XBRLStructuralNode>>>();
        recurseCheckDimensionsToLeafNodes(dim2MemberAsp,breakdown.getNodes(brw));
        for (Map.Entry<QName, Map<QName, Collection<XBRLStructuralNode>>> entry : dim2MemberAsp.entrySet()) {
          QName dim = entry.getKey();
          QName defMbr = defLfty2DefDim.get(dim);
          if (defMbr == null) continue;
          
          Map<QName, Collection<XBRLStructuralNode>> mbrAsp2NodesUsedThem = entry.getValue();
          Collection<XBRLStructuralNode> nodesUsingDefaultMember = mbrAsp2NodesUsedThem.get(defMbr);
          
          // If any node names the default member explicitly, the table already covers it, so the
          // dimension is dropped from the map without adding a rule.
          if (nodesUsingDefaultMember == null || nodesUsingDefaultMember.size() == 0) {
            // the default member is never used
          } else {
            defLfty2DefDim.remove(dim);
            continue;
          }
          
          // Example: parent P with children A (dim=m1), B (dim=m2) and T with no aspect for dim; T
          // is returned and gets the default-member rule.
          XBRLStructuralNode[] rollupNodes = findProperRollUp(breakdown,brw,dim,mbrAsp2NodesUsedThem.values()); 
          for (XBRLStructuralNode node : rollupNodes) {
            DimensionDefaultRule defDimAsp = new DimensionDefaultRule(dim,defMbr);            
            node.getAspectsConsolidator().addMergeAspect(defDimAsp);
            // A dimension with no roll-up node found stays in the map, so a later breakdown or the
            // x axis can still handle it.
            defLfty2DefDim.remove(dim);
          }
        }
      }
    }
    if (defLfty2DefDim.isEmpty()) return;
    
    // A z breakdown built here is held only in this local and not stored in zBreakdown, so
    // hasAxis(z) and getAxis are unaffected.
    XBRLStructuralBreakdown breakdown = resolveBreakdownVariable(Axis.z);
    if (breakdown == null) {
      try {
        breakdown = new XBRLStructuralBreakdown(Axis.z,this);
      } catch (XTValidationException e) { throw e; }
    }
    // The map passed here is new and not read afterwards.
    recurseCheckDimensionsToLeafNodes(new HashMap<QName,Map<QName, Collection<XBRLStructuralNode>>>(),breakdown.getNodes());
  }
  
  /**
   * Collects the siblings of every node that uses the dimension, or the breakdown's top-level
   * nodes for a root node, keeping those with no explicit aspect for that dimension; the set
   * removes siblings shared by several users.
   */
  private XBRLStructuralNode[] findProperRollUp(XBRLStructuralBreakdown breakdown, XBRLBreakdown brw, QName dimension, Collection<Collection<XBRLStructuralNode>> useDefDim) {
    HashSet<XBRLStructuralNode> cmnParents = new HashSet<XBRLStructuralNode>();    
    for (Iterator<Collection<XBRLStructuralNode>> i = useDefDim.iterator(); i.hasNext();) {
      for (Iterator<XBRLStructuralNode> j = i.next().iterator(); j.hasNext();) {
        XBRLStructuralNode node = j.next();
        XBRLStructuralNode parent = node.getParent();
        Iterator<XBRLStructuralNode> k = null;
        if (parent == null) {
          k = breakdown.getNodes(brw);          
        } else {
          k = parent.getNodes();
        }
        for (Iterator<XBRLStructuralNode> i2 = GeneralIterable.asIterator(k).iterator(); i2.hasNext();) {
          XBRLStructuralNode nodeRlp = i2.next();
          boolean isUsedBelow = false;
          for (Iterator<AspectAndDistanceToLeaf> l = GeneralIterable.asIterator(nodeRlp.getAspects("**TAG_NAME_FOR_UNTAGGED_RULE_SET**")).iterator(); l.hasNext();) {
            AspectAndDistanceToLeaf asp = l.next();
            // aspect type 32: explicit dimension aspect
            if (asp.getAspect().getAspectType() == 32 && asp.getAspect() instanceof ExplicitDimensionAspectInterface) {
              ExplicitDimensionAspectInterface dimAsp = (ExplicitDimensionAspectInterface)asp.getAspect();
              if (dimension.equals(dimAsp.getDimension())) {
                isUsedBelow = true;
                break;
              }
            }
          }
          if (!isUsedBelow)
            cmnParents.add(nodeRlp);
        }
      }
    }        
    return cmnParents.toArray(new XBRLStructuralNode[cmnParents.size()]);
  }
  
  /**
   * Depth-first, parent before children, reading each node's local aspects only, so a node is
   * recorded only for members it names itself.
   */
  private void recurseCheckDimensionsToLeafNodes(Map<QName,Map<QName, Collection<XBRLStructuralNode>>> dim2MemberAsp, Iterator<XBRLStructuralNode> iterator) throws XTValidationException {
    for (Iterator<XBRLStructuralNode> i = GeneralIterable.asIterator(iterator).iterator(); i.hasNext();) {
      XBRLStructuralNode node = i.next();
      for (Iterator<AspectAndDistanceToLeaf> j = GeneralIterable.asIterator(node.getAspectsConsolidator().getLocalAspects("**TAG_NAME_FOR_UNTAGGED_RULE_SET**")).iterator(); j.hasNext();) {
        AspectAndDistanceToLeaf asp = j.next();
        if (asp.getAspect().getAspectType() == 32 && asp.getAspect() instanceof ExplicitDimensionAspectInterface) {
          ExplicitDimensionAspectInterface dimAsp = (ExplicitDimensionAspectInterface)asp.getAspect();
          QName dimXML = dimAsp.getDimension();
          Map<QName, Collection<XBRLStructuralNode>> mbrAsp2Nodes = dim2MemberAsp.get(dimXML);
          if (mbrAsp2Nodes == null) {
            mbrAsp2Nodes = new HashMap<QName, Collection<XBRLStructuralNode>>();
            // The dimension entry is made even when the member resolves to null; such a dimension
            // then has no users, findProperRollUp gets nothing and no rule is added.
            dim2MemberAsp.put(dimXML, mbrAsp2Nodes);
          }
          // The member is resolved with this table, which may depend on the table's state.
          QName mbrXML = dimAsp.getMember(this);
          if (mbrXML != null) {
            Collection<XBRLStructuralNode> nodyList = mbrAsp2Nodes.get(mbrXML);
            if (nodyList == null) {
              nodyList = new LinkedList<XBRLStructuralNode>();
              mbrAsp2Nodes.put(mbrXML, nodyList);
            }
            nodyList.add(node);
          }
        }
      }
      if (!node.isLeaf()) {
        recurseCheckDimensionsToLeafNodes(dim2MemberAsp,node.getNodes());
      }
    }    
  }
  
  /**
   * Lists the built axes in z, y, x order, matching definedBreakdowns.
   */
  public Iterator<Axis> getAxis() {
    List<Axis> list = new LinkedList<Axis>();
    if (zBreakdown != null)
      list.add(Axis.z);
    if (yBreakdown != null)
      list.add(Axis.y);
    if (xBreakdown != null)
      list.add(Axis.x);
    return list.iterator();
  }
  
  /**
   * Binds each name found in the evaluation set and removes it from vars, so the caller is left
   * with the names still unbound.
   */
  public void bindVariablesToParameters(XPathSelector contextForValue, Collection<QName> vars) {
    if (set == null) return;
    
    // A copy is iterated because vars is changed inside the loop.
    for (QName var : vars.toArray(new QName[vars.size()])) {
      net.sf.saxon.s9api.QName qName = XMLTools.saxonQName(var);
      XdmItem parmValue = set.get(qName);
      if (parmValue != null) {
        try {
          contextForValue.setVariable(qName, parmValue);
          vars.remove(var);
        } catch (SaxonApiException e) {
          throw new XTRuntimeException("Saxon API Exception", new XBRLValidationException(530, e));
        }
      }
    }    
  }

  /**
   * Binds values computed by formula parameters, removing each bound name from parameters; names
   * with no matching formula parameter stay in the collection.
   */
  public void bindVariablesToFormulaParameters(XPathSelector contextForValue, Collection<QName> parameters) {
    try {
      DTSContainer container = tableDef.getContainer();
      XBRLFormulaProcessor formulaProcessor = XBRLFormulaProcessor.create(container);
      
      XBRLInstance underEvaluationInstance = container.getUnderEvaluationInstance();
      XBRLInstance originalEvauationInstance = null;
      boolean setOriginalInstance = false;
      
      try {
        // With no instance under evaluation, the container's first instance is installed for this
        // call only; the finally block restores the previous one only when this method changed it.
        if (underEvaluationInstance == null) {
          Iterator<URI> instanceURIs = container.getInstanceURIs();
          if (instanceURIs.hasNext()) {
            underEvaluationInstance = container.getInstanceByURI(container.getURICode(instanceURIs.next()));
            if (underEvaluationInstance != null) {
              originalEvauationInstance = container.setUnderEvaluationInstance(underEvaluationInstance);  
              setOriginalInstance = true;
            }
          }
        }
        
        try {
          for (QName param : parameters.toArray(new QName[parameters.size()])) {
            XBRLVariableResourceUse varInFormula = formulaProcessor.getParameterForBinding(param);
            if (varInFormula != null) {
              // Evaluated against the instance's document root, or against null when no instance
              // could be found.
              XdmValue value = varInFormula.getLastEvaluatedValue(underEvaluationInstance == null ? null:underEvaluationInstance.getDocumentRootNode(),null);
              // A null value with a recorded evaluation error fails the call; a null value without
              // one is bound as the empty sequence.
              if (value == null) {
                XFValidationException error = varInFormula.getEvaluationError();
                if (error != null) {
                  throw new XBRLRuntimeException("Evaluating "+XMLTools.qnameToString2(varInFormula.getVariableName()),error);
                }
                value = XdmEmptySequence.getInstance();
              }
              contextForValue.setVariable(XMLTools.saxonQName(param), value);
              parameters.remove(param);
            }
          }
        } catch (SaxonApiException e) {
          throw new XTRuntimeException("Saxon API Exception", new XBRLValidationException(530, e));
        }      
      } finally {
        if (setOriginalInstance)
          container.setUnderEvaluationInstance(originalEvauationInstance); 
      }
    } catch (LicenseVerificationException e) {
      throw new XTRuntimeException("License exception",new XBRLValidationException(504,e));
    } catch (XBRLValidationException e) {
      throw new XTRuntimeException("XBRL validation exception",e);
    } 
 }
  
  /**
   * A call with the count already at zero does nothing, so extra resets cannot make the count
   * negative.
   */
  public void resetLayout() {
    synchronized (LCK_tableLaout) {
      if (layoutUseCounter > 0) {
        layoutUseCounter--;
    
        if (layoutUseCounter == 0 && tableLayout != null) {
          tableLayout.clear();
          tableLayout = null;
        }
      }
    }
  }
  
  public void clear() {
    // Forcing the count to one makes the next reset drop the layout however many uses are
    // outstanding.
    layoutUseCounter = 1;
    resetLayout();
    
    // With the set gone, bindVariablesToParameters binds nothing after a clear.
    set = null;
    
    if (xBreakdown != null) {
      xBreakdown.clear();
      xBreakdown = null;
    }
    if (yBreakdown != null) {
      yBreakdown.clear();
      yBreakdown = null;
    }
    if (zBreakdown != null) {
      zBreakdown.clear();
      zBreakdown = null;
    }
    if (effetiveParentChild != null) {
      effetiveParentChild.clear();
      effetiveParentChild = null;
    }
  }

  /**
   * A second put for the same resource replaces the earlier order.
   */
  public void putEffectiveParentChild(XBRLTableResource compRes, ParentChildEnum order) {
    if (effetiveParentChild == null)
      effetiveParentChild = new HashMap<XBRLTableResource,ParentChildEnum>();
    effetiveParentChild.put(compRes, order);
  }

  /**
   * Returns UNDEFINED both when the resource was never put and after clear().
   */
  public HasParentChildAttribute.ParentChildEnum getEffectiveParentChild(XBRLTableResource compRes) {
    if (effetiveParentChild == null) return ParentChildEnum.UNDEFINED;
    ParentChildEnum order = effetiveParentChild.get(compRes);
    if (order == null) return ParentChildEnum.UNDEFINED;
    return order;
  }

  /**
   * True only after that axis's breakdown has been built and stored, and false again after
   * clear().
   */
  public boolean hasAxis(Axis axis) {
    switch (axis) {
      case x: return xBreakdown != null;
      case y: return yBreakdown != null;
      case z: return zBreakdown != null;
    }
    return false;
  }
 
}
