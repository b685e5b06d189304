package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;

import java.net.URI;
import java.util.Iterator;

/**
 * <p>Demonstrate the access and retrieval of footnote information associated
 * with the facts occurring in an XBRL instance document. This sample is called
 * <code>SampleShowFactsAndFootnoteInformation2</code> It does no input validation 
 * and makes the following assumptions:</p>
 * <ul>
 *   <li> The instance is well formed, valid, and consistant.
 * </ul>
 * @see XBRLArcroleType
 * @see XBRLFact
 * @see XBRLInstance
 */
public class SampleShowFactsAndFootnoteInformation2 {

  /**
   * <p>Demonstrate the access and retrieval of footnote information associated
   * with the facts occurring in an XBRL instance document</p>
   * <p>Process begins by creating an XBRL DTS object and loading the target
   * instance document. The arcrole type for &quot;http://www.xbrl.org/2003/arcrole/fact-footnote&quot;
   * is then located in the DTS.</p>
   * <p>In this sample, we iterate over the facts in an instance document,
   * and for each fact follow its fact-footnote relationships to obtain the
   * note object. This object is then interrogated for its value.</p>
   */
  @SuppressWarnings("unchecked")
  public static void main(String[] args) throws Exception {
    DTSContainer dts=DTSContainer.newEmptyContainer();
    XBRLInstance instance=(XBRLInstance)dts.load(new URI("instance.xbrl"));
    /*
     * Our starting point will be to locate the fact-footnote arc role within
     * the taxonomy schema set. The first definition found is used.
     */
    XBRLArcroleType type=dts.getArcroleType("http://www.xbrl.org/2003/arcrole/fact-footnote").firstElement();
    /*
     * Iterate the facts in the instance model, find "from" relationships
     * with the correct arcrole type.
     */
    for(Iterator factIt=instance.getInstanceRootNode().iterator();factIt.hasNext();){
      // Facts are visited in the order the instance iterator yields them.
      XBRLFact fact=(XBRLFact)factIt.next();
      /*
       * Fetch the iterator over the relationships (arcs) starting
       * from the fact.
       */
      for(Iterator relationships=fact.getFromRelationships(type);relationships.hasNext();){
        XBRLRelationship relation=(XBRLRelationship)relationships.next();
        /*
         * The target of the relationship is the note, accessed as an
         * XMLFragment.
         */
        XMLFragment note=relation.getTo();
        /*
         * Output a simple text node.
         */
        System.out.println("Fact \"" + fact.getElementDefinition().getQName()+ "\" has note \"" + note.getStringValue() + "\"");
      } 
    }
    // Exit status is 0 whether or not any footnote was found.
    System.exit(0);
  }
  
}
