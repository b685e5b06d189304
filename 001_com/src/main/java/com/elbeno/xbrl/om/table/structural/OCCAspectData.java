/*
 * Pairs an int container code with Saxon XDM nodes for segment or scenario content, and renders
 * both as text.
 */
package com.elbeno.xbrl.om.table.structural;

import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;

public class OCCAspectData {
  private int container;
  private XdmValue nodes;
  public OCCAspectData(int container, XdmValue nodes) {
    this.container = container;
    this.nodes = nodes;
  }
  public int getContainer() {
    return container;
  }
  public XdmValue getNodes() {
    return nodes;
  }
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // container 4 is the scenario
    sb.append("OCC Data ").append(container == 4 ? "Scenario" : "Segment");
    for (XdmItem node : nodes) {
      // Each node's string form is appended directly, with no separator between nodes.
      sb.append(node.toString());
    }
    return sb.toString();
  }
}
