package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLUsedOn;

import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * <p>Demonstrate the access and retrieval of footnote information associated
 * with the facts occurring in an XBRL instance document. This sample is called
 * <code>SampleShowFactsAndFootnoteInformation</code> It does no input validation 
 * and makes the following assumptions:</p>
 * <ul>
 *   <li> The instance is well formed, valid, and consistant
 * </ul>
 * @see XBRLArcroleType
 * @see XBRLRoleType
 * @see XBRLUsedOn
 * @see XBRLFact
 * @see XBRLInstance
 */
public class SampleShowFactsAndFootnoteInformation {

  /**
   * <p>Demonstrate the access and retrieval of footnote information associated
   * with the facts occurring in an XBRL instance document</p>
   * <p>Process begins by creating an XBRL DTS container and loading the target
   * instance document. The arcrole type for &quot;http://www.xbrl.org/2003/arcrole/fact-footnote&quot;
   * is then located in the DTS.</p>
   * <p>The fact-footnote arcrole type specifies the extended link qnames
   * on which it can appear. For each of those link qnames the base roles
   * defined in the DTS are collected into the set <code>qnameAndRolesSet</code>.</p>
   * <p>Every qname and role combination yields a <code>DTSBase</code>; the
   * local iterator classes below walk through all of these bases.</p>
   * <p>In this sample, we iterate over the facts in an instance document and
   * for each fact, on each base, follow its fact-footnote relationships to
   * obtain the note object. This object is then interrogated for its value.</p>
   */
  @SuppressWarnings("unchecked")
  public static void main(String[] args) throws Exception {
    /*
     * Create an XBRL DTS instance
     */
    DTSContainer dts=DTSContainer.newEmptyContainer();
    /*
     * load our instance document
     */
    XBRLInstance instance = (XBRLInstance)dts.load(new URI("instance.xbrl"));

    /**
     * <p>A class for use in our set to store extended link qname's in concert 
     * with their possible extended link roles</p>
     */
    class QNameAndRoles{
      
      /**
       * Extended link QName whose bases are listed; set once when the object is built.
       */
      QName extendedLinkQname;
      /**
       * A HashSet, so a role returned twice by getBaseRoles is kept only once.
       */
      HashSet<XBRLRoleType> roles=new HashSet<XBRLRoleType>();
      
      /**
       * Each call returns a new iterator yielding one DTSBase per collected role, so the set can
       * be walked again for every fact.
       */
      public Iterator<DTSBase> iterator(){
        return new RoleBaseIterator();
      }
      
      /*
       * Yields the base of this qname for every collected role.
       */
      class RoleBaseIterator implements Iterator<DTSBase>{
        
        /**
         * Taken when the iterator is constructed. The roles set must not change afterwards, or the
         * fail-fast HashSet iterator throws ConcurrentModificationException.
         */
        Iterator<XBRLRoleType> roleIterator=roles.iterator();
        
        @Override
        public boolean hasNext() {
          return roleIterator.hasNext();
        }

        @Override
        public DTSBase next() {
          // The extended link QName together with one role selects a single base in the DTS.
          return dts.getBase(extendedLinkQname,roleIterator.next());
        }

        @Override
        public void remove() {
        }
      }
    }

    /*
     * collect roles associated with qnames. As each possible qname for an 
     * extended link is located, its extended link roles will be
     * associated, and collected in a QNameAndRoles object. Overall, these
     * QNameAndRoles objects will be collected together in a HashSet.
     */
    HashSet<QNameAndRoles> qnameAndRolesSet = new HashSet<QNameAndRoles>();
    /*
     * Our starting point will be to locate the fact-footnote arcrole within
     * the taxonomy schema set. The first definition found is used.
     */
    XBRLArcroleType type = dts.getArcroleType("http://www.xbrl.org/2003/arcrole/fact-footnote").firstElement();
    /*
     * Now iterate over the arcs the arcrole is used on and gather the base
     * roles of the extended link of each of them.
     */
    for(Iterator usedOn = type.getUsedOn();usedOn.hasNext();){
      /*
       * Create a new object to hold the qname and its set of roles.
       */
      XBRLUsedOn usedOnU = (XBRLUsedOn)usedOn.next();
      QNameAndRoles qnameAndRoles = new QNameAndRoles();
      // The usedOn entry names the arc (link:footnoteArc, gen:arc); the extended link it lies in
      // has the same namespace (link:footnoteLink, gen:link). Its roles are filled in just below.
      qnameAndRoles.extendedLinkQname = new QName(usedOnU.getQName().getNamespaceURI(),
          usedOnU.getQName().getLocalPart().replace("Arc", "Link").replace("arc", "link"));
      /*
       * Collect the base roles defined in the DTS for this extended link qname.
       */
      for (Iterator baseRoles = dts.getBaseRoles(qnameAndRoles.extendedLinkQname); baseRoles.hasNext();)
        qnameAndRoles.roles.add((XBRLRoleType) baseRoles.next());
      /*
       * Finally, add this structure to a set for later processing
       */
      qnameAndRolesSet.add(qnameAndRoles);
    }

    /*
     * Walks through the bases of all collected qname and role combinations.
     */
    class BaseIterator implements Iterator<DTSBase>{
      
      /**
       * Walks the QNameAndRoles entries one by one. Each entry supplies its own iterator over
       * bases.
       */
      Iterator<QNameAndRoles> packIterator=qnameAndRolesSet.iterator();
      /**
       * Iterator over the bases of the entry currently being walked.
       */
      Iterator<DTSBase> current=null;
      /**
       * True while base holds a value that next() has not yet returned.
       */
      boolean hasNext=false;
      /**
       * One-ahead buffer: the base that the next call to next() will return.
       */
      DTSBase base=null;
      
      BaseIterator(){
        // Fill the buffer at construction so hasNext() is correct before the first next().
        advance();
      }
      
      /**
       * Move to the next entry. When no entries remain, hasNext becomes false and the walk ends.
       */
      private void advance(){
        if(!packIterator.hasNext()){
          hasNext=false;
          return;
        }
        current=packIterator.next().iterator();
        // advance2 calls back into advance when the entry has no roles, so empty entries are
        // skipped.
        advance2();
      }
      
      /**
       * Take the next base from the current entry. An exhausted entry moves the walk on to the
       * following entry.
       */
      private void advance2(){
        if(!current.hasNext()){
          advance();
          return;
        }
        base=current.next();
        hasNext=true;
      }
      
      @Override
      public boolean hasNext() {
        return hasNext;
      }

      @Override
      public DTSBase next() {
        // Return the buffered base and buffer the one after it.
        DTSBase returnBase=base;
        advance2();
        return returnBase;
      }

      @Override
      public void remove() {
      }
      
    }

    /*
     * If we have collected at least one qname with its extended link base
     * roles then it is time to look at the facts in our instance object.
     * For each fact, iterate the possible bases and find the relationships
     * using the footnote arcrole type. The target of each relationship is
     * an XMLFragment whose string value is printed.
     */
    if (qnameAndRolesSet.size() > 0)
      for (Iterator factIt = instance.getInstanceRootNode().iterator(); factIt.hasNext();) {
        XBRLFact fact = (XBRLFact) factIt.next();
        // A BaseIterator cannot be rewound, so each fact needs a fresh one. The set of bases is
        // the same for every fact.
        for(Iterator it=new BaseIterator();it.hasNext();){
          DTSBase base=(DTSBase)it.next();
          // Only arcs that start at this fact, use the fact-footnote arcrole and lie in this base.
          for(Iterator relationships=fact.getFromRelationships(type,base);relationships.hasNext();){
            XBRLRelationship relation=(XBRLRelationship)relationships.next();
            // The arc target is the footnote element itself.
            XMLFragment note=relation.getTo();
            System.out.println("Fact \"" + fact.getElementDefinition().getQName() + "\" has note \"" + note.getStringValue() + "\"");
          }
        }
      }
    // Exit status is 0 whether or not any footnote was printed.
    System.exit(0);
  }

}
