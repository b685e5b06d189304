/*
 * Compares two fact items on the value of one explicit dimension, held per instance; the
 * dimensions controller caches one such test per dimension name. Each context's member is read
 * through XDTProcessor and the two names are compared.
 */
package com.elbeno.xbrl.om.formula.aspects.tests;

import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.xdt.XDTProcessor;

import javax.xml.namespace.QName;

import net.sf.saxon.om.NodeInfo;

public class XFExplicitDimensionAspectTest implements XFAspectTestInterface {
  private QName dimension;

  public XFExplicitDimensionAspectTest(QName dimension) {
    this.dimension = dimension;
  }

  @Override
  public boolean equivalentValues(NodeInfo node, NodeInfo otherNode) throws XFValidationException {
    if (node == otherNode)
      return true;

    if (node instanceof XBRLFactItem && otherNode instanceof XBRLFactItem) {
      XBRLFactItem f1 = (XBRLFactItem) node;
      XBRLFactItem f2 = (XBRLFactItem) otherNode;
      XBRLContext cc1 = f1.getContext();
      XBRLContext cc2 = f2.getContext();
      if (cc1 == cc2)
        return true; // speed up

      // extract dimension values
      QName d1 = XDTProcessor.getExplicitDimensionValue(cc1, dimension);
      QName d2 = XDTProcessor.getExplicitDimensionValue(cc2, dimension);

      // If only one context has the dimension, the next line gives false, because d1 is null or
      // d1.equals(null) is false.
      if (d1 == null && d2 == null)
        return true; // assume match

      return d1 != null && d1.equals(d2);
    }

    // Nodes that are not fact items never match unless they are the same node.
    return false;
  }

  @Override
  public void clear() {

  }
}
