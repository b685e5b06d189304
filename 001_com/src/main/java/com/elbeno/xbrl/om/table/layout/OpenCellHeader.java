package com.elbeno.xbrl.om.table.layout;

import com.elbeno.xbrl.dts.LabelsProviderInstance;
import com.elbeno.xbrl.om.table.XBRLDefinitionNodeUse;
import com.elbeno.xbrl.om.table.definition.XBRLAspectNode;
import com.elbeno.xbrl.om.table.definition.XBRLDefinitionNode;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralNode;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

import javax.xml.namespace.QName;

/**
 * Header of an open cell, built with no rule set and -1 as its final argument. Its label comes
 * from the dimension of an aspect node when that node covers the dimensions aspect.
 */
public class OpenCellHeader extends CellHeader {
  public OpenCellHeader(Group group
                        ,XBRLStructuralNode structuralNode
						             ,CellHeader ch
                        ,EffectiveBreakdown effectiveBG) {
    super(group, structuralNode,ch,null/*effectiveRS*/,effectiveBG,-1);
  }
  @Override
  public String getLabel() {
    XBRLStructuralNode sn = getTableStructuralNode();
    if (sn !=null) {
      XBRLDefinitionNodeUse baseUse = sn.getBase();
      if (baseUse !=null) {
    	XBRLDefinitionNode dn = baseUse.getDefinitionNode();
        if (dn instanceof XBRLAspectNode) {
          // 0x20: dimensions aspect
          if  ((((XBRLAspectNode)dn).getAspects() & 0x20) ==0x20){
            QName dimension = ((XBRLAspectNode)dn).getDimension();
            // The dimension QName is resolved to its concept declaration in the node's container
            // before the labels provider is asked for its label.
            XMLElementDefinition dimensionDeclaration = dn.getContainer().getConcept(dimension);
            return LabelsProviderInstance.getLabelsProvider().getLabel(dimensionDeclaration);
          }
        }
      }
    }
    return "";
  }
  /**
   * Reports the structural node's as-closed flag, or false when the header has no structural node.
   */
  public boolean asClosed(){
    XBRLStructuralNode sn = getTableStructuralNode();
    if (sn ==null) return false;
    return sn.isAsClosed();
  }
}
