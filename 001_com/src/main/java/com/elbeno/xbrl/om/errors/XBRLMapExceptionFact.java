/*
 * Reports a problem tied to a mapping cell as an inconsistency with code 900 and renders it as an
 * HTML page for a linkable view. getLinkableMessage writes the cell id and the concept's friendly
 * name in bold. When a message exists, it then adds a hierarchical section built from a one-branch
 * message tree. That tree is created on first use and cached, so later calls reuse it, with its
 * expanded state and the first call's message.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.dts.KeysForFactsProvider;
import com.elbeno.xbrl.dts.LabelsProvider;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.TextTools;

import java.util.LinkedList;

public class XBRLMapExceptionFact extends XBRLInconsistency implements LinkableErrorMessage {

  private String mapCellId;
  private String mapSourceFileName;
  private XMLElementDefinition concept;
  public XBRLMapExceptionFact(String mapCellId, String mapSourceFileName, XMLElementDefinition concept, String message) {
    super(900, message);
    this.mapCellId = mapCellId;
    this.mapSourceFileName = mapSourceFileName;
    this.concept = concept;
  }
  /**
   * The concept must be non-null, since its friendly name is read before any check.
   */
  @Override
  public String getLinkableMessage(KeysForFactsProvider kffp, LabelsProvider labelsProvider) {
    StringBuilder sb = new StringBuilder();
    sb.append("<html><head>");
    sb.append(TextTools.getStyles());
    sb.append("</head><body link=#000080 vlink=#000080>");
    sb.append("<p class=\"space\"><b>");
    sb.append(mapCellId);
    sb.append(" ");
    sb.append(this.concept.getFriendlyName(16, null));
    sb.append("</b>");
    String message = this.getMessage();
    if (message != null) {
      sb.append("<br/>");
      sb.append(LinkableErrorMessageHelpers.getHierarchicalMessage(
              makeDetailsBranch(
                      labelsProvider, 
                      message), 
              this, 
              kffp,
              true));
    }
    sb.append("</p></body></html>");
    return sb.toString();
  }

  private MapExceptionMessageTree memt = null;
  /**
   * Creates the tree only on the first call; later calls return the cached tree and ignore their
   * arguments.
   */
  private MessageTree makeDetailsBranch(LabelsProvider labelsProvider, String mapDetailMessage) {
    if (this.memt == null) {
      memt = new MapExceptionMessageTree(mapDetailMessage, this.mapSourceFileName, labelsProvider);
    }
    return memt;
  }
  /**
   * Message tree holding a single CauseBranch that carries the detail message and the source file
   * name.
   */
  private static class MapExceptionMessageTree extends LinkedList<Branch> implements MessageTree {
    private static final long serialVersionUID = 4408348847867894002L;
    public MapExceptionMessageTree(String mapDetailMessage, String mapSourceFileName, LabelsProvider labelsProvider) {
      super();
      this.add(new CauseBranch(mapDetailMessage, mapSourceFileName));
    }
  }

  /**
   * Branch that starts collapsed and is never a leaf, so the view can expand it to reveal its
   * description.
   */
  private static class CauseBranch implements Branch {
     private boolean expanded = false;
     private String mapDetailMessage ;
     private String mapSourceFileName;
    
    public CauseBranch(String mapDetailMessage, String mapSourceFileName) {
      this.mapDetailMessage = mapDetailMessage;
      this.mapSourceFileName = mapSourceFileName;
    }

    @Override
    public String getTitle() {
      // Reuses the assertion result title text, with three leading spaces in front.
      return "   " + Messages.getString("AssertionResultMessageTree.title");
    }
    @Override
    public boolean isExpanded() {
      return this.expanded;
    }
    /**
     * Puts the detail message on its own line and the source file name inside a pre block.
     */
    @Override
    public String getDetailedDescription() {
      StringBuilder sb = new StringBuilder();
      sb.append("<br>");
      sb.append(mapDetailMessage);
      sb.append("<br><pre>");
      sb.append(mapSourceFileName);
      sb.append("</pre>");
      return sb.toString();
    }
    @Override
    public boolean isLeaf() {
      return false;
    }
    @Override
    public void setExpanded(boolean v) {
      this.expanded = v;
    }
  }
}
