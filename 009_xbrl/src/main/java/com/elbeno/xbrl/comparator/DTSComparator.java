/*
 * Compares two DTS containers, a "from" side and a "to" side, and builds a tree of Event objects
 * that describes how they differ. compare() first pairs the concepts of both sides through
 * compareTwoSets. That method matches each first-side wrapper to a second-side one by an explicit
 * mapping, by a possibly remapped QName, or by list equality with correspondence IDs as a
 * tie-break. It then hands each matched pair to compare(), which dispatches on the fragment kind
 * and recurses into relationships, attributes and children. Unmatched wrappers become delete or
 * new events. Resources reached during the concept pass are recorded, and the remaining resources
 * are compared in a second pass. Both DTSs must be set before compare() is called; the pruned
 * result is then read through getEvents().
 */
package com.elbeno.xbrl.comparator;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLAttribute;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.GeneralIterable;
import com.rs.lic.LicenseVerificationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.xml.namespace.QName;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;

public class DTSComparator {
  /**
   * Wrapper pairs already dispatched by compare(wrapper, wrapper, ...), keyed by identification
   * IDs through ComparedFragments. This set is separate from the FragmentsPair set that is
   * threaded through the compareTwoSets calls. It is emptied at the start and at the end of
   * compare().
   */
  private HashSet<ComparedFragments> processed = new HashSet<>();
  /**
   * For item, tuple and relationship pairs, holds the child vector of the event under which the
   * pair was first compared. A later request for the same pair attaches that vector to its own
   * event instead of comparing again.
   */
  private Hashtable<ComparedFragments, Vector<Event>> cacheResults = new Hashtable<>();
  /**
   * compareTwoSets looks up a first-side namespace URI here. The string it gets back becomes the
   * namespace of the QName searched for on the second side.
   */
  private ComparatorMapping<String> namespaceMap = null;
  private ComparatorMapping<String> roleMap  = null;
  private ComparatorMapping<XMLElementDefinition> conceptMap =null;
  private ComparatorMapping<XBRLResource> resourceMap = null;
  private Vector<Event> rootEvents = new Vector<>();
  private DTSContainer fromDTS = null;
  private DTSContainer toDTS = null;

  /**
   * Static, so every DTSComparator instance shares it. It counts how deeply compareTwoSets calls
   * are nested, and maxLevel keeps the deepest value reached.
   */
  private static int level = 0;
  private static int maxLevel = 0;

  /**
   * Leaves both DTSs null. compare() returns at once until setFromDTS and setToDTS have supplied
   * them.
   */
  public DTSComparator() throws LicenseVerificationException {
    fromDTS = null;
    toDTS = null;
    roleMap = new ComparatorMapping<>();
    namespaceMap = new ComparatorMapping<>();
    conceptMap = new ComparatorMapping<>();
    resourceMap = new ComparatorMapping<>();
  }

  public DTSComparator(DTSContainer d1, DTSContainer d2) {
    fromDTS = d1;
    toDTS = d2;
    roleMap = new ComparatorMapping<>();
    namespaceMap = new ComparatorMapping<>();
    conceptMap = new ComparatorMapping<>();
    resourceMap = new ComparatorMapping<>();
  }

  /**
   * The given mappers replace the empty ones created by this(d1, d2). They must not be null:
   * compareTwoSets calls getPairOf on the concept, namespace and resource mappers without a null
   * check.
   */
  public DTSComparator(DTSContainer d1, DTSContainer d2, ComparatorMapping<String> namespaceMapper, ComparatorMapping<XMLElementDefinition> conceptMapper, ComparatorMapping<String> roleMapper, ComparatorMapping<XBRLResource> resourceMapper) {
    this(d1, d2);
    this.conceptMap = conceptMapper;
    this.namespaceMap = namespaceMapper;
    this.roleMap = roleMapper;
    this.resourceMap = resourceMapper;
  }

  /**
   * When either DTS is missing, this returns without touching the events of an earlier run.
   * Otherwise it rebuilds rootEvents from scratch.
   */
  public void compare() {
    if (fromDTS == null || toDTS == null) {
      return;
    }
    rootEvents.clear();
    processed.clear();
    cacheResults.clear();

    // These sets collect the first-side and second-side resources that the concept pass reaches,
    // either as compared fragments or as relationship targets.
    HashSet DTS1Res = new HashSet();
    HashSet DTS2Res = new HashSet();

    // Here and in every nested comparison, the first-side list is built with this comparator and
    // the second-side list with null.
    OrderedFragmentsList concepts1 = new OrderedFragmentsList(fromDTS.getConcepts(), this);
    OrderedFragmentsList concepts2 = new OrderedFragmentsList(toDTS.getConcepts(), null);
    // This local set shadows the field of the same name. It holds FragmentsPair keys and is shared
    // by both passes, so a pair compared in the concept pass is skipped in the resource pass.
    HashSet processed = new HashSet();

    compareTwoSets(concepts1, concepts2, null, processed, DTS1Res, DTS2Res);

    HashSet unmatchedRes1 = new HashSet();
    HashSet unmatchedRes2 = new HashSet();

    // Only resources that the concept pass did not touch are kept for the second pass. For
    // example, a label resource linked from a matched concept is already covered and is left out
    // here.
    for (XBRLResource res : (Iterable<XBRLResource>) (Iterable) GeneralIterable.asIterator(fromDTS.getResources())) {
      if (!DTS1Res.contains(res)) {
        unmatchedRes1.add(res);
      }
    }

    for (XBRLResource res : (Iterable<XBRLResource>) (Iterable) GeneralIterable.asIterator(toDTS.getResources())) {
      if (!DTS2Res.contains(res)) {
        unmatchedRes2.add(res);
      }
    }

    // The second pass passes null recording sets, so resources met here are not collected again.
    compareTwoSets(new OrderedFragmentsList(unmatchedRes1.iterator(), this), new OrderedFragmentsList(unmatchedRes2.iterator(),null),null, processed, null, null);

    // Pruning runs before the caches are emptied. After compare(), rootEvents is the only state
    // that persists.
    simplify();
    cacheResults.clear();
    this.processed.clear();

  }


  public ComparatorMapping<String> getNamespaceMapper(){
    return this.namespaceMap;
  }
  public ComparatorMapping<String> getRoleMapper(){
    return this.roleMap;
  }

  public ComparatorMapping<XMLElementDefinition> getConceptMapper(){
    return this.conceptMap;
  }

  public ComparatorMapping<XBRLResource> getResourceMapper(){
    return this.resourceMap;
  }


  public void setFromDTS(DTSContainer fromDTS){
    this.fromDTS = fromDTS;
  }

  public void setToDTS(DTSContainer toDTS){
    this.toDTS = toDTS;
  }

  /**
   *
   * @param items1 OrderedFragmentsList
   * @param items2 OrderedFragmentsList
   */
  protected void compareTwoSets(Vector<XBRLFragmentWrapper> items1, Vector<XBRLFragmentWrapper>items2, Event event, HashSet<FragmentsPair> processed,
                                Set<XBRLResource> pDTS1Res, Set<XBRLResource> pDTS2Res) {
    // items1 and items2 are modified in place. Every matched wrapper is removed from both, and
    // whatever is left afterwards is reported as deleted (items1) or new (items2). Concept and
    // resource pairs, and any pair at top level where event is null, get their own root event. All
    // other pairs and leftovers are placed under event.
    level++;
    if (level > maxLevel) {
      maxLevel = level;
    }
    // Try to map elements from first collection somehow to elements on second collection

    HashMap items2_HM = new HashMap();
    // The map is used only when every second-side wrapper is a concept. If two of them share a
    // QName, the later one overwrites the earlier.
    boolean mapAvailable = buildHashMap(items2_HM, items2);

    // traverse list 1
    for (Iterator i = items1.iterator(); i.hasNext(); ) {

      XBRLFragmentWrapper item1 = (XBRLFragmentWrapper)i.next();

      XBRLFragmentWrapper item2 = null;

      // First lets try to check types. Let's limit target type to be in the same category.
      Event.EventNode node1 = item1.item;
      // For concepts, the order of preference is: explicit concept mapping first, then QName
      // match, then the equality fallback below.
      if (node1.object() instanceof XMLElementDefinition) {
        XMLElementDefinition xe1 = (XMLElementDefinition) node1.object();
        // A mapped partner that is not present in items2 leaves item2 null, so the QName match is
        // tried next.
        XMLElementDefinition xe1_x = conceptMap.getPairOf(xe1);
        if (xe1_x != null) {
          for (Iterator i2 = items2.iterator(); i2.hasNext(); ) {
            XBRLFragmentWrapper candidate = (XBRLFragmentWrapper) i2.next();
            if (candidate == null) {
              continue; // skip items that were already matched
            }
            if (candidate.item.equals(xe1_x)) {
              item2 = candidate;
              break;
            }
          }
        }

        // Compare first QNames

        if (item2 == null) {
          // Example: if the namespace mapper pairs URI A with URI B, the first-side concept
          // {A}Revenue is searched for as {B}Revenue. QName's two-argument constructor takes a
          // namespace URI and a local part, and QName equality ignores prefixes.
          XMLElementDefinition xe1MappedOnItem2 = (XMLElementDefinition)item1.item.getFragment();
          QName qname1 = xe1MappedOnItem2.getQName();
          String prefix1 = this.getNamespaceMapper().getPairOf(qname1.getNamespaceURI());
          if (prefix1 != null) {
            qname1 = new QName(prefix1, qname1.getLocalPart());
          }
          // Without a complete map, the list is scanned linearly and the first concept with an
          // equal QName is taken.
          if (!mapAvailable) {
            for (Iterator i2 = items2.iterator(); i2.hasNext(); ) {

              XBRLFragmentWrapper candidate = (XBRLFragmentWrapper) i2.next();

              if(candidate == null){
                continue; // skip items that were already matched
              }

              if (((XMLElementDefinition) candidate.item.getFragment()).getQName().equals(qname1)) {
                item2 = candidate;
                break;
              }
            }
          }
          else {
            item2 = (XBRLFragmentWrapper)items2_HM.get(qname1);
          }
        }
      }
      else if (node1.object() instanceof XBRLResource) {
        // Resources are matched only through the resource mapping here. When that yields nothing,
        // they fall through to the equality fallback.
        XBRLResource resource = (XBRLResource) item1.item.getFragment();
        XBRLResource xe1_x = resourceMap.getPairOf(resource);
        if (xe1_x != null) {
          for (Iterator i2 = items2.iterator(); i2.hasNext(); ) {
            XBRLFragmentWrapper candidate = (XBRLFragmentWrapper) i2.next();
            if(candidate == null){
              continue; // skip items that were already matched
            }
            if (candidate.item.equals(xe1_x)) {
              item2 = candidate;
              break;
            }
          }
        }
      }

      // This fallback covers every kind of fragment, including concepts not found by name. Which
      // wrappers count as equal is decided by the list's indexOf and XBRLFragmentWrapper.equals.
      if (item2 == null) {
        // Try correspondence numbers
        int objectIndex = items2.indexOf(item1, 0);
        if (objectIndex >= 0) {
          ArrayList indexes = new ArrayList();
          // Collect all elements just to make sure that there is no two of them to match
          for (int lastIndex = objectIndex; lastIndex >= 0; lastIndex = items2.indexOf(item1, lastIndex + 1)) {
            indexes.add(new Integer(lastIndex));
          }
          if (indexes.size() > 1) {
            item2 = this.findHardestMatch(item1, items2, indexes);
          } else {
            item2 = items2.get(objectIndex);
          }
        }
      }

      if (item2 != null) {

        // The FragmentsPair set prevents the same pair of nodes from being compared and reported
        // twice within this comparison run.
        if (!processed.contains(new FragmentsPair(item1, item2))) {

          String msg = item1.getItemShortName() + " with " + item2.getItemShortName();

          // A nested pair that is neither a concept nor a resource is compared directly under the
          // parent event. Any other pair opens a root event of type UNKNOWN, titled "x with y".
          if (event != null && !(item2.item.object() instanceof XMLElementDefinition) && !(item2.item.object() instanceof XBRLResource)) {
            compare(item1, item2, event, processed, pDTS1Res, pDTS2Res);
          }
          else {
            Event ev = new Event(msg, Event.UNKNOWN, item1.item, item2.item, null);
            rootEvents.add(ev);
            compare(item1, item2, ev, processed, pDTS1Res, pDTS2Res);
          }
        }

        if (item1 != null) {
          // Matched entries leave both lists so they cannot be matched again and do not reappear
          // as deleted or new entries.
          i.remove();
        }
        if (item2 != null) {
          // The matched entry is removed by identity and not with Vector.remove(Object). That
          // method uses equals and could remove a different wrapper that merely compares equal.
          for (int k = 0; k < items2.size(); k++) {
            if (items2.get(k) == item2) {
              items2.remove(k);
              break;
            }
          }
        }

        continue;
      }

    }

//   List one content cannot be matched

    for (Iterator i = items1.iterator(); i.hasNext(); ) {
      XBRLFragmentWrapper item1 = (XBRLFragmentWrapper)i.next();
      // The event type is chosen by the first instanceof test that succeeds. The specific kinds
      // are tested before the general XMLFragment, so a resource is reported as
      // EV_RESOURCE_DELETE, not as EV_NODE_DELETE.
      Event ev = new Event(item1.getItemShortName() + " was deleted from DTS1", item1.item.object() instanceof XMLElementDefinition ? Event.EV_CONCEPT_DELETE : item1.item.object() instanceof XBRLRelationship ? Event.EV_RELATIONSHIP_DELETE:item1.item.object() instanceof XBRLResource ? Event.EV_RESOURCE_DELETE :item1.item.object() instanceof XBRLAttribute? Event.EV_ATTRIBUTE_DELETE: item1.item.object() instanceof XMLFragment ? Event.EV_NODE_DELETE:Event.UNKNOWN, item1.item, null, null);
      // Example: an attribute missing from the second side inside a relationship comparison
      // becomes an EV_ATTRIBUTE_DELETE child of that relationship's "Attributes" event. A deleted
      // concept instead goes to rootEvents.
      if (event == null || (item1.item.object() instanceof XMLElementDefinition) || (item1.item.object() instanceof XBRLResource)) {
        rootEvents.add(ev);
      }
      else {
        if (event != null) {
          event.add(ev);
        }
      }
    }

    // This mirrors the deletion loop: wrappers left in items2 had no first-side partner, so they
    // are reported as new, with the same placement rule.
    for (Iterator i = items2.iterator(); i.hasNext(); ) {
      XBRLFragmentWrapper item2 = (XBRLFragmentWrapper)i.next();
      Event ev = new Event(item2.getItemShortName() + " is new in DTS2", item2.item.object() instanceof XMLElementDefinition ? Event.EV_CONCEPT_NEW : item2.item.object() instanceof XBRLRelationship ? Event.EV_RELATIONSHIP_NEW:item2.item.object() instanceof XBRLResource? Event.EV_RESOURCE_NEW :item2.item.object() instanceof XBRLAttribute? Event.EV_ATTRIBUTE_NEW: item2.item.object() instanceof XMLFragment? Event.EV_NODE_NEW: Event.UNKNOWN, null, item2.item, null);
      if (event == null || (item2.item.object() instanceof XMLElementDefinition) || (item2.item.object() instanceof XBRLResource)) {
        rootEvents.add(ev);
      }
      else {
        if (event != null) {
          event.add(ev);
        }
      }
    }

    // The counter is decremented only on a normal return. An exception thrown during the
    // comparison leaves the static level raised.
    level--;
  }

  /**
   * Returns false as soon as one wrapper has no key, leaving the map partly filled. It also
   * returns false for an empty list. So true means every wrapper is a concept that has a QName.
   */
  private boolean buildHashMap(HashMap map, Collection<XBRLFragmentWrapper> items) {
    boolean someInserted = false;
    for (Iterator i = items.iterator(); i.hasNext(); ) {
      XBRLFragmentWrapper wrapper = (XBRLFragmentWrapper)i.next();
      Object qName = accessMapKey(wrapper);
      if (qName != null) {
        map.put(qName, wrapper);
        someInserted = true;
      }
      else {
        return false;
      }
    }
    return someInserted;
  }


  /**
   * Only concepts yield a key, namely their QName. Every other fragment kind returns null, which
   * disables the map in buildHashMap.
   */
  private Object accessMapKey(XBRLFragmentWrapper wrapper) {
    Object object = wrapper.item.object();
    if (object instanceof XMLElementDefinition) {
      return (((XMLElementDefinition)object).getQName());
    }
    else {
      return null;
    }
  }


  /**
   * Greedily pairs list entries in first-list order, using the same equality and correspondence-ID
   * tie-break as compareTwoSets. Both argument lists are modified: matched slots are set to null,
   * so they keep their size and afterwards show only the unmatched entries. Both lists must hold
   * concepts, because of the casts below. Example: [A, B] against [B', A'], where A equals A' and
   * B equals B', pairs A with A' and then B with B'.
   */
  public ComparatorMapping<XMLElementDefinition> guessConceptMapTable(OrderedFragmentsList itemsFromDTS1, OrderedFragmentsList itemsFromDTS2) {
    ComparatorMapping<XMLElementDefinition> ret = new ComparatorMapping<>();
    int dts1len = itemsFromDTS1.size();
    int dts2len = itemsFromDTS2.size();
    XBRLFragmentWrapper bestPick = null;
    int lastI = -1;

    for (int i = 0; i < dts1len; i++) {
      if (lastI >= dts2len) {
        break;
      }
      XBRLFragmentWrapper currentItem = itemsFromDTS1.elementAt(i);
      bestPick = null;
      int objectIndex = itemsFromDTS2.indexOf(currentItem, 0);
      if (objectIndex >= 0) {
        ArrayList indexes = new ArrayList();
        // Collect all elements just to make sure that there is no two of them to match
        for (int lastIndex = objectIndex; lastIndex >= 0; lastIndex = itemsFromDTS2.indexOf(currentItem, lastIndex + 1)) {
          indexes.add(new Integer(lastIndex));
        }
        if (indexes.size() > 1) {
          bestPick = findHardestMatch(currentItem, itemsFromDTS2, indexes);
        }
        else {
          bestPick = itemsFromDTS2.get(objectIndex);
        }
      }

      if (bestPick != null) {
        ret.addPair((XMLElementDefinition)currentItem.item.object(), (XMLElementDefinition)bestPick.item.object());
        // Slots are set to null instead of being removed, so the index i and the bound dts1len
        // stay valid as the loop continues.
        itemsFromDTS1.set(i, null);
        // locate the picked element to clear it from the second list
        for (int k = 0; k < dts2len; k++) {
          if (itemsFromDTS2.get(k) == bestPick) {
            lastI = k;
            break;
          }
        }
        if (lastI >= 0) {
          itemsFromDTS2.set(lastI, null);
        }
      }
    }
    return ret;
  }

  /**
   * Works the same way as guessConceptMapTable, but the pairs are recorded as resources. Both
   * lists are left with null in every matched slot.
   */
  public ComparatorMapping<XBRLResource> guessResourceMapTable(OrderedFragmentsList itemsFromDTS1, OrderedFragmentsList itemsFromDTS2) {
    ComparatorMapping<XBRLResource> ret = new ComparatorMapping<>();
    int dts1len = itemsFromDTS1.size();
    int dts2len = itemsFromDTS2.size();
    XBRLFragmentWrapper bestPick = null;
    int lastI = -1;

    for (int i = 0; i < dts1len; i++) {
      if (lastI >= dts2len) {
        break;
      }
      XBRLFragmentWrapper currentItem = itemsFromDTS1.elementAt(i);
      bestPick = null;
      int objectIndex = itemsFromDTS2.indexOf(currentItem, 0);
      if (objectIndex >= 0) {
        ArrayList indexes = new ArrayList();
        // Collect all elements just to make sure that there is no two of them to match
        for (int lastIndex = objectIndex; lastIndex >= 0; lastIndex = itemsFromDTS2.indexOf(currentItem, lastIndex + 1)) {
          indexes.add(new Integer(lastIndex));
        }
        if (indexes.size() > 1) {
          bestPick = findHardestMatch(currentItem, itemsFromDTS2, indexes);
        }
        else {
          bestPick = itemsFromDTS2.get(objectIndex);
        }
      }

      if (bestPick != null) {
        ret.addPair((XBRLResource)currentItem.item.object(), (XBRLResource)bestPick.item.object());
        itemsFromDTS1.set(i, null);
        // locate the picked element to clear it from the second list
        for (int k = 0; k < dts2len; k++) {
          if (itemsFromDTS2.get(k) == bestPick) {
            lastI = k;
            break;
          }
        }
        if (lastI >= 0) {
          itemsFromDTS2.set(lastI, null);
        }
      }
    }
    return ret;
  }


  /**
   * Scores each candidate by counting every pair of correspondence IDs whose string values are
   * equal. Both sides' values are looked up through the searched wrapper's clsCorrespondenceId.
   * Example: if the searched wrapper's values are {"x","y"}, the candidate at position 2 has {"x"}
   * and the one at position 5 has {"x","y"}, the scores are 1 and 2, so position 5 wins.
   */
  private XBRLFragmentWrapper findHardestMatch(XBRLFragmentWrapper searched, Vector<XBRLFragmentWrapper> items, ArrayList<Integer> indexes) {
    int max = 0;
    int maxIndex = -1;
    for (int i = 0; i < indexes.size(); i++) {
      XBRLFragmentWrapper item = items.elementAt(indexes.get(i).intValue());
      int matches = 0;
      for (int j = 0; j < searched.getCorrespondenceID().length; j++) {
        int searchedCorrID = searched.getCorrespondenceID()[j];
        String searchedCorrIDString = searched.clsCorrespondenceId.getCorrespondenceIdValue(searchedCorrID);
        for (int m = 0; m < item.getCorrespondenceID().length; m++) {
          int itemCorrID = item.getCorrespondenceID()[m];
          String itemCorrIDValueString = searched.clsCorrespondenceId.getCorrespondenceIdValue(itemCorrID);
          if (searchedCorrIDString.equals(itemCorrIDValueString)) {
            matches++;
          }
        }
      }
      // The strict comparison keeps the earliest candidate when scores tie. If every score is 0,
      // maxIndex stays -1 and null is returned, even though equal candidates exist.
      if (matches > max) {
        max = matches;
        maxIndex = i;

      }
    }

    if (maxIndex >= 0) {
      return items.get(indexes.get(maxIndex).intValue());
    }
    else {
      return null;
    }
  }


  /**
   * True only when both lists have the same length and, at each position p, items2.indexOf finds
   * the first-list element exactly at p. Example: [a, b] against [a, c] fails at p = 1, because
   * indexOf(b, 1) returns -1. Two empty lists compare as equal.
   */
  private boolean compareIDsOfTwoSets(OrderedFragmentsList items1, OrderedFragmentsList items2) {
    int count1 = items1.size();
    int count2 = items2.size();
    int p1 = 0;
    int p2 = 0;
    while (p1 < count1 && p2 < count2) {
      XBRLFragmentWrapper wr1 = items1.elementAt(p1);
      int index = items2.indexOf(wr1, p2);
      if (index != p2) {
        return false;
      }
      p1++;
      p2++;
    }
    // When one list runs out first, the lengths differ and the result is false.
    return p1 < count1 ? false : p2 < count2 ? false : true;
  }


  /**
   * The pair is checked and marked in one call, so a pair reached again, for example through a
   * relationship cycle, is not compared a second time. A repeated item, tuple or relationship pair
   * gets the cached child vector attached to its event. Resource, attribute and plain fragment
   * pairs do not cache anything, so a repeat adds nothing.
   */
  private void compare(XBRLFragmentWrapper w1, XBRLFragmentWrapper w2, Event ev, HashSet processed,
                       Set<XBRLResource> pDTS1Res, Set<XBRLResource> pDTS2Res) {

    if (processed(w1, w2)) {
      Vector result = getResult(w1, w2);
      if (result != null) {
        ev.setChildren(result);
      }
      return;
    }

    Event.EventNode n1 = w1.item;
    Event.EventNode n2 = w2.item;

    if (n1.object() instanceof XBRLAttribute && n2.object() instanceof XBRLAttribute) {
      compareTwoAttributes(n1.getAttribute(), n2.getAttribute(), ev, processed);
    }
    else {
      XMLFragment object1 = n1.getFragment();
      XMLFragment o2 = n2.getFragment();

      // Every resource that is compared here, at any depth, counts as reached. compare() uses
      // these sets to leave such resources out of its second pass.
      if (pDTS1Res != null && (object1 instanceof XBRLResource)) {
        pDTS1Res.add((XBRLResource)object1);
      }

      if (pDTS2Res != null && (o2 instanceof XBRLResource)) {
        pDTS2Res.add((XBRLResource)o2);
      }


      if (object1 instanceof XBRLItem && o2 instanceof XBRLItem) {
        XBRLItem i1 = (XBRLItem)object1;
        XBRLItem i2 = (XBRLItem)o2;
        // The result is cached before the recursive comparison starts, so a revisit of this pair
        // during the recursion already finds an entry.
        setResult(w1, w2, ev.getChildren());
        compareTwoItems(i1, i2, ev, processed, pDTS1Res, pDTS2Res);
      }
      else if (object1 instanceof XBRLTuple && o2 instanceof XBRLTuple) {
        XBRLTuple t1 = (XBRLTuple)object1;
        XBRLTuple t2 = (XBRLTuple)o2;
        setResult(w1, w2, ev.getChildren());
        compareTwoTuples(t1, t2, ev, processed, pDTS1Res, pDTS2Res);
      }
      else if (object1 instanceof XBRLRelationship && o2 instanceof XBRLRelationship) {
        XBRLRelationship r1 = (XBRLRelationship)object1;
        XBRLRelationship r2 = (XBRLRelationship)o2;
        setResult(w1, w2, ev.getChildren());
        compareTwoRelationships(r1, r2, ev, processed, pDTS1Res, pDTS2Res);
      }
      else if (object1 instanceof XBRLResource && o2 instanceof XBRLResource) {
        compareTwoResources((XBRLResource)object1, (XBRLResource)o2, ev, processed, pDTS1Res, pDTS2Res);
      }
      else if (object1 instanceof XMLFragment && o2 instanceof XMLFragment) {
        compareTwoFragments(object1, o2, ev, processed, pDTS1Res, pDTS2Res);
      }
      else {
        // getFragment() returns an XMLFragment, so this branch is reached only when one of the two
        // fragments is null.
        throw new RuntimeException("Unimplemented comparison of fragment objects");
      }
    }
  }


  /**
   * Adds at most one event, EV_NODES_INEQUALITY, and only when s_equal2 reports false.
   */
  private void compareTwoFragments(XMLFragment xmlFragment1, XMLFragment xmlFragment2, Event ev, HashSet processed, Set<XBRLResource> pDTS1Res, Set<XBRLResource> pDTS2Res) {
    Event.EventNodeXMLFragment e1 = new Event.EventNodeXMLFragment(xmlFragment1);
    Event.EventNodeXMLFragment e2 = new Event.EventNodeXMLFragment(xmlFragment2);
    // This is a leaf comparison
    processed.add(new FragmentsPair(e1, e2));

    if(!xmlFragment1.s_equal2(xmlFragment2)){
      Event.make("Not s-equal2", Event.EV_NODES_INEQUALITY, e1, e2, ev);
    }
  }


  /**
   * A differing node name and a differing value each add an event, so one attribute pair can yield
   * two EV_ATTRIBUTES_INEQUALITY events.
   */
  private void compareTwoAttributes(XBRLAttribute attr1, XBRLAttribute attr2, Event ev, HashSet processed) {
    Event.EventNodeXBRLAttribute e1 = new Event.EventNodeXBRLAttribute(attr1);
    Event.EventNodeXBRLAttribute e2 = new Event.EventNodeXBRLAttribute(attr2);
    // This is a leaf comparison
    processed.add(new FragmentsPair(e1, e2));

    if (!attr1.getNodeName().equals(attr2.getNodeName())) {
      Event.make("Not equal attributes", Event.EV_ATTRIBUTES_INEQUALITY, e1, e2, ev);
    }
    GroundedValue v1 = attr1.getValue();
    GroundedValue v2 = attr2.getValue();
    if (v1 instanceof EmptySequence && v2 instanceof EmptySequence) {
      return;
    }
    // Two atomic values are compared with Saxon's isIdentical instead of the item-by-item string
    // comparison used below.
    if (v1 instanceof AtomicValue && v2 instanceof AtomicValue) {
      AtomicValue av1 = (AtomicValue)v1;
      AtomicValue av2 = (AtomicValue)v2;
      if (!av1.isIdentical(av2)) {
        Event.make("Not equal attributes", Event.EV_ATTRIBUTES_INEQUALITY, e1, e2, ev);
      }
      return;
    }
    // A sequence differs by its length or by its first unequal item; either gives one code 19
    // event.
    int l = v1.getLength();
    // Example: an empty value on one side and a single atomic value on the other are neither both
    // empty nor both atomic. They reach this check as lengths 0 and 1 and produce an event.
    if (l != v2.getLength()) {
      Event.make("Not equal attributes", Event.EV_ATTRIBUTES_INEQUALITY, e1, e2, ev);
      return;
    }
    for (int i = 0; i < l; i++) {
      if (!v1.itemAt(i).getStringValue().equals(v2.itemAt(i).getStringValue())) {
        Event.make("Not equal attributes", Event.EV_ATTRIBUTES_INEQUALITY, e1, e2, ev);
        return;
      }
    }
  }

  /**
   * Compares the node name and the role, then from-relationships, to-relationships and attributes,
   * each under its own child event, and finally the content.
   */
  private void compareTwoResources(XBRLResource res1, XBRLResource res2, Event ev, HashSet processed, Set<XBRLResource> pDTS1Res, Set<XBRLResource> pDTS2Res) {
    Event.EventNodeXMLFragment e1 = new Event.EventNodeXMLFragment(res1);
    Event.EventNodeXMLFragment e2 = new Event.EventNodeXMLFragment(res2);
    processed.add(new FragmentsPair(e1, e2));
    if (!res1.getNodeName().equals(res2.getNodeName())) {
      Event.make("Different Type", Event.EV_RESOURCE_TYPE, e1, e2, ev);
    }

    XBRLRoleType rt1 = res1.getRoleType();
    XBRLRoleType rt2 = res2.getRoleType();


    // When both roles are null, there is no event. When only one side has a role, or both have
    // roles with different role-and-arcrole URIs, EV_RESOURCE_ROLE is added.
    if (rt1 != null || rt2 != null) {
      if (rt1 == null || rt2 == null || !rt1.getRoleAndArcroleURI().equals(rt2.getRoleAndArcroleURI())) {
        Event.make("Different role", Event.EV_RESOURCE_ROLE, e1, e2, ev);
      }
    }



    Vector<XBRLRelationship> v1 = null;
    Vector<XBRLRelationship> v2 = null;

    compareTwoSets(new OrderedFragmentsList(res1.getFromRelationships(), this),new OrderedFragmentsList(res2.getFromRelationships(),null), new Event("Relationships From", Event.EV_RESOURCE_RELATIONSHIP_FROM, e1, e2, ev), processed, pDTS1Res, pDTS2Res);
    compareTwoSets(new OrderedFragmentsList(res1.getToRelationships(), this),new OrderedFragmentsList(res2.getToRelationships(),null), new Event("Relationships To", Event.EV_RESOURCE_RELATIONSHIP_TO, e1, e2, ev), processed, pDTS1Res, pDTS2Res);
    compareTwoSets(new OrderedFragmentsList(res1.getAttributes(), this),new OrderedFragmentsList(res2.getAttributes(),null), new Event("Resource Attributes", Event.EV_RESOURCE_ATTRIBUTE, e1, e2, ev), processed, pDTS1Res, pDTS2Res);

    // If one resource is complex and the other is not, the content is not compared further.
    if (res1.isComplexType() != res2.isComplexType()) {
      Event.make("Different type definitions", Event.EV_RESOURCE_CONTENT, e1, e2, ev);
      return;
    }
    // Non-simple content is compared element by element under a "Different content" event. Simple
    // content is compared as string values.
    if (!res1.isSimpleType()) {
      compareTwoSets(new OrderedFragmentsList(res1.getElements(), this),new OrderedFragmentsList(res2.getElements(),null), new Event("Different content", Event.EV_RESOURCE_CONTENT, e1, e2, ev), processed, pDTS1Res, pDTS2Res);
    }
    else {
      if (!res1.getStringValue().equals(res2.getStringValue())) {
        Event.make("Different value", Event.EV_RESOURCE_VALUE, e1, e2, ev);
        return;
      }
    }

  }

  /**
   * Compares source and target endpoints, then the order of neighbouring relationships, the
   * priority and the attributes. Resource targets are recorded as reached even when they were
   * already compared elsewhere.
   */
  private void compareTwoRelationships(XBRLRelationship rel1, XBRLRelationship rel2, Event ev, HashSet processed, Set<XBRLResource> pDTS1Res, Set<XBRLResource> pDTS2Res) {
    Event.EventNodeXMLFragment e1 = new Event.EventNodeXMLFragment(rel1);
    Event.EventNodeXMLFragment e2 = new Event.EventNodeXMLFragment(rel2);

    processed.add(new FragmentsPair(e1, e2));

    XMLFragment from1 = rel1.getFrom();
    XMLFragment from2 = rel2.getFrom();

    Event.EventNodeXMLFragment fromEN1 = new Event.EventNodeXMLFragment(from1);
    Event.EventNodeXMLFragment fromEN2 = new Event.EventNodeXMLFragment(from2);

    XBRLFragmentWrapper fromItem1 = new XBRLFragmentWrapper(fromEN1, this);
    XBRLFragmentWrapper fromItem2 = new XBRLFragmentWrapper(fromEN2, null);

    // A concept at either end is compared under its own root event (the concepts are all matched
    // in compare()), not inside the event of the concept this relationship was reached from.
    if (!(from1 instanceof XMLElementDefinition) && !processed.contains(new FragmentsPair(fromItem1, fromItem2))) {
      String msg = fromItem1.getItemShortName() + " with " + fromItem2.getItemShortName();
      compare(fromItem1, fromItem2, new Event(msg, Event.EV_RELATIONSHIP_SOURCE, e1, e2, ev), processed, pDTS1Res, pDTS2Res);
    }

    XMLFragment to1 = rel1.getTo();
    // Recording happens before the processed check below, so a target that is skipped as already
    // compared still counts as reached.
    if (pDTS1Res != null && (to1 instanceof XBRLResource)) {
      pDTS1Res.add((XBRLResource)to1);
    }
    XMLFragment to2 = rel2.getTo();
    if (pDTS2Res != null && (to2 instanceof XBRLResource)) {
      pDTS2Res.add((XBRLResource)to2);
    }

    Event.EventNodeXMLFragment toEN1 = new Event.EventNodeXMLFragment(to1);
    Event.EventNodeXMLFragment toEN2 = new Event.EventNodeXMLFragment(to2);

    XBRLFragmentWrapper toItem1 = new XBRLFragmentWrapper(toEN1, this);
    XBRLFragmentWrapper toItem2 = new XBRLFragmentWrapper(toEN2, null);

    if (!(to1 instanceof XMLElementDefinition) && !processed.contains(new FragmentsPair(toItem1, toItem2))) {
      String msg = toItem1.getItemShortName() + " with " + toItem2.getItemShortName();
      compare(toItem1, toItem2, new Event(msg, Event.EV_RELATIONSHIP_TARGET, e1, e2, ev), processed, pDTS1Res, pDTS2Res);
    }

    // The previous and next relationship lists must match in length and position for no event to
    // be added. A reordering alone produces EV_RELATIONSHIP_PREVIOUS or EV_RELATIONSHIP_NEXT.
    if (!compareIDsOfTwoSets(new OrderedFragmentsList(rel1.getPrevious(),this),new OrderedFragmentsList(rel2.getPrevious(),null))) {
      Event.make("Previous relationship", Event.EV_RELATIONSHIP_PREVIOUS, e1, e2, ev);
    }

    if (!compareIDsOfTwoSets(new OrderedFragmentsList(rel1.getNext(),this),new OrderedFragmentsList(rel2.getNext(),null))) {
      Event.make("Next relationship", Event.EV_RELATIONSHIP_NEXT, e1, e2, ev);
    }


    if (rel1.getPriority() != rel2.getPriority()) {
      Event.make("Different priority", Event.EV_RELATIONSHIP_PRIORITY, new Event.EventNodeXMLFragment(rel1), new Event.EventNodeXMLFragment(rel2), ev);
    }

    compareTwoSets(new OrderedFragmentsList(rel1.getAttributes(), this),new OrderedFragmentsList(rel2.getAttributes(),null), new Event("Attributes", Event.EV_RELATIONSHIP_ATTRIBUTE, e1, e2, ev), processed, pDTS1Res, pDTS2Res);
  }


  /**
   * A tuple has no checks of its own beyond recording the pair. It gets the shared
   * element-definition checks.
   */
  private void compareTwoTuples(XBRLTuple tuple1, XBRLTuple tuple2, Event ev, HashSet processed, Set<XBRLResource> pDTS1Res, Set<XBRLResource> pDTS2Res) {
    Event.EventNodeXMLFragment e1 = new Event.EventNodeXMLFragment(tuple1);
    Event.EventNodeXMLFragment e2 = new Event.EventNodeXMLFragment(tuple2);

    processed.add(new FragmentsPair(e1, e2));
    compareTwoXMLElementDefinitions(tuple1, tuple2, ev, processed, pDTS1Res, pDTS2Res);
  }


  /**
   * Runs the attribute checks shared by items and tuples. Each differing property adds its own
   * event under ev. Then relationships, attributes and child types are compared as nested sets,
   * each under a separate event.
   */
  private void compareTwoXMLElementDefinitions(XMLElementDefinition xed1, XMLElementDefinition xed2, Event ev, HashSet processed, Set<XBRLResource> pDTS1Res, Set<XBRLResource> pDTS2Res) {
    Event.EventNodeXMLFragment e1 = new Event.EventNodeXMLFragment(xed1);
    Event.EventNodeXMLFragment e2 = new Event.EventNodeXMLFragment(xed2);

    // The namespace is compared through the URI of each definition's parent document, not through
    // its QName. The namespace mapper used for matching plays no part in this check.
    if (!xed1.getParentXBRL().getURI().equals(xed2.getParentXBRL().getURI())) {
      Event.make("Different namespaces", Event.EV_CONCEPT_NAMESPACE, e1, e2, ev);
    }

    if (!xed1.getName().equals(xed2.getName())) {
      Event.make("Different names", Event.EV_CONCEPT_NAME, e1, e2, ev);
    }

    if (!xed1.getType().equals(xed2.getType())) {
      Event.make("Different concept types", Event.EV_CONCEPT_TYPE, e1, e2, ev);
    }

    if (!xed1.getSubstitutionGroup().equals(xed2.getSubstitutionGroup())) {
      Event.make("Different substitution group", Event.EV_SUBSTITUTIONGROUP, e1, e2, ev);
    }

    if (xed1.getNillable() != xed2.getNillable()) {
      Event.make("Different nillable", Event.EV_NILLABLE, e1, e2, ev);
    }

    if (xed1.isAbstract() != xed2.isAbstract()) {
      Event.make("Different abstract", Event.EV_ABSTRACT, e1, e2, ev);
    }

    if (xed1.getBlock() != xed2.getBlock()) {
      Event.make("Different block", Event.EV_BLOCK, e1, e2, ev);
    }

    // Fixed values are compared with a null-aware check: both absent means equal, and one absent
    // means different.
    if ((xed1.getFixed() != null && xed2.getFixed() != null && !xed1.getFixed().equals(xed2.getFixed())) ||
        (xed1.getFixed() == null && xed2.getFixed() != null) ||
        (xed1.getFixed() != null && xed2.getFixed() == null)) {
      Event.make("Difference fixed", Event.EV_FIXED, e1, e2, ev);
    }


    if (xed1.getFinal() != xed2.getFinal()) {
      Event.make("Different final", Event.EV_FINAL, e1, e2, ev);
    }

    Vector<XBRLRelationship> v1 = null;
    Vector<XBRLRelationship> v2 = null;

    compareTwoSets(new OrderedFragmentsList(xed1.getFromRelationships(), this),new OrderedFragmentsList(xed2.getFromRelationships(),null), new Event("From relationships", Event.EV_CONCEPT_RELATIONSHIP_FROM, e1, e2, ev), processed, pDTS1Res, pDTS2Res);
    compareTwoSets(new OrderedFragmentsList(xed1.getToRelationships(), this),new OrderedFragmentsList(xed2.getToRelationships(),null), new Event("To relationships", Event.EV_CONCEPT_RELATIONSHIP_TO, e1, e2, ev), processed, pDTS1Res, pDTS2Res);

    compareTwoSets(new OrderedFragmentsList(xed1.getAttributes(), this),new OrderedFragmentsList(xed2.getAttributes(),null), new Event("Attributes", Event.EV_CONCEPT_ATTRIBUTE, e1, e2, ev), processed, pDTS1Res, pDTS2Res);

    compareTwoSets(new OrderedFragmentsList(xed1.getChildrenType(), this),new OrderedFragmentsList(xed2.getChildrenType(),null), new Event("Different children", Event.EV_CONCEPT_CHILD, e1, e2, ev), processed, pDTS1Res, pDTS2Res);
  }


  /**
   * Period type, balance and default are checked first. Then the shared element-definition checks
   * run under the same event.
   */
  private void compareTwoItems(XBRLItem item1, XBRLItem item2, Event ev, HashSet processed, Set<XBRLResource> pDTS1Res, Set<XBRLResource> pDTS2Res) {
    Event.EventNodeXMLFragment e1 = new Event.EventNodeXMLFragment(item1);
    Event.EventNodeXMLFragment e2 = new Event.EventNodeXMLFragment(item2);

    processed.add(new FragmentsPair(e1, e2));

    if (item1.getPeriodType() != item2.getPeriodType()) {
      Event.make("Different period type", Event.EV_PERIOD_TYPE, e1, e2, ev);
    }


    if (item1.getBalance() != item2.getBalance()) {
      Event.make("Different balance", Event.EV_BALANCE, e1, e2, ev);
    }


    // Default values use the same null-aware rule as fixed values.
    if ((item1.getDefault() != null && item2.getDefault() != null && !item1.getDefault().equals(item2.getDefault())) ||
        (item1.getDefault() == null && item2.getDefault() != null) ||
        (item1.getDefault() != null && item2.getDefault() == null)) {
      Event.make("Different default", Event.EV_DEFAULT, e1, e2, ev);
    }

    compareTwoXMLElementDefinitions(item1, item2, ev, processed, pDTS1Res, pDTS2Res);

  }

  /**
   * Walks the event tree depth-first. An Event already seen, which can happen because cached child
   * vectors are shared, is replaced by null at its later position, and so is any event that
   * reports itself void. Slots are set to null instead of removed, so the index loop stays valid.
   */
  private void fixupEmptyDiffs(Vector<Event> root, HashSet<Event> processedOrDeleted) {
    if (root == null) {
      return;
    }
    for (int i = 0; i < root.size(); i++) {
      Event current = root.get(i);
      if (processedOrDeleted.contains(current)) {
        root.set(i, null);
      }
      else {
        processedOrDeleted.add(current);
        if (current != null) {
          fixupEmptyDiffs(current.getChildren(), processedOrDeleted);
          if (current.isVoid(new HashSet())) {
            root.set(i, null);
          }
        }
      }
    }
  }

  /**
   * A root event survives only if it still has a non-null child, or if it has no children at all
   * and isStarting() is true. Example: a root whose children were all set to null, such as [null,
   * null], is dropped.
   */
  private void simplify() {
    Vector<Event> simplified = new Vector<>(); // Events with at least one non-null child, or starting events without children
    // Also simplify top level
    fixupEmptyDiffs(rootEvents, new HashSet<Event>());

    for (Event e : rootEvents) {
      if (e == null) {
        continue;
      }
      Vector<Event> children = e.getChildren();
      if (children.size() > 0) {
        boolean isVoid = true;
        for (Iterator<Event> i = children.iterator(); isVoid && i.hasNext(); ) {
          Event child = i.next();
          if (child == null) {
            continue;
          }
          isVoid = false;
        }
        if (!isVoid) {
          simplified.add(e);
        }
      }
      else {
        if (e.isStarting()) {
          simplified.add(e);
        }
      }
    }
    rootEvents.clear();
    rootEvents = simplified;
  }


  /**
   * Returns an iterator over the root events of the last compare() run. Before any run, the
   * iterator is empty.
   */
  public Iterator<Event> getEvents() {
    return rootEvents.iterator();
  }


  /**
   * Returns false and records the pair the first time a pair is seen, and returns true on every
   * later call. A caller must compare the pair only when false is returned.
   */
  protected boolean processed(XBRLFragmentWrapper w1, XBRLFragmentWrapper w2) {// prevent to process same fragments more than once
    ComparedFragments cf = new ComparedFragments();
    cf.w1 = w1;
    cf.w2 = w2;
    if (!processed.contains(cf)) {
      processed.add(cf);
      return false;
    }
    return true;
  }

  protected Vector<Event> getResult(XBRLFragmentWrapper w1, XBRLFragmentWrapper w2) {
    ComparedFragments cf = new ComparedFragments();
    cf.w1 = w1;
    cf.w2 = w2;
    return cacheResults.get(cf);
  }

  protected void setResult(XBRLFragmentWrapper w1, XBRLFragmentWrapper w2, Vector<Event> result) {
    ComparedFragments cf = new ComparedFragments();
    cf.w1 = w1;
    cf.w2 = w2;
    cacheResults.put(cf, result);
  }

  /**
   * Keys the processed set and the result cache by position: the first-side wrapper and the
   * second-side wrapper. Equality compares identification IDs, so a lookup finds an entry only if
   * XBRLFragmentWrapper.hashCode agrees for wrappers with equal IDs.
   */
  private class ComparedFragments {
    XBRLFragmentWrapper w1;
    XBRLFragmentWrapper w2;

    public ComparedFragments() {
    }

    public boolean equals(Object o) {
      if (o instanceof ComparedFragments) {
        if (w1 == null && ((ComparedFragments)o).w1 != null) {
          return false;
        }
        if (w2 == null && ((ComparedFragments)o).w2 != null) {
          return false;
        }
        if (w1 == null && w2 == null) {
          return true;
        }
        if (w1 == null) {
          return w2.getIdentificationID().equals(((ComparedFragments)o).w2.getIdentificationID());
        }
        if (w2 == null) {
          return w1.getIdentificationID().equals(((ComparedFragments)o).w1.getIdentificationID());
        }
        return w1.getIdentificationID().equals(((ComparedFragments)o).w1.getIdentificationID()) && w2.getIdentificationID().equals(((ComparedFragments)o).w2.getIdentificationID());
      }
      return false;
    }

    public int hashCode() {
      // The sum puts (a, b) and (b, a) in the same bucket, but equals still tells them apart by
      // position.
      return (w1 == null ? 0 : w1.hashCode()) + (w2 == null ? 0 : w2.hashCode());
    }

  }


  public DTSContainer getFromDTS() {
    return fromDTS;
  }


  public DTSContainer getToDTS() {
    return toDTS;
  }



  public void setRoleMapper(ComparatorMapping<String> roleMap){
    this.roleMap = roleMap;
  }

  public void setNamespaceMapper(ComparatorMapping<String> namespaceMap){
    this.namespaceMap = namespaceMap;
  }

  public void setConceptMapper(ComparatorMapping<XMLElementDefinition> conceptMapper){
    this.conceptMap = conceptMapper;
  }

  public void setResourceMapper(ComparatorMapping<XBRLResource> resourceMapper){
    this.resourceMap = resourceMapper;
  }


  /**
   * Keys the comparison-wide processed set by the EventNodes of both sides, using
   * EventNode.equals.
   */
  private class FragmentsPair {
    private Event.EventNode w1;
    private Event.EventNode w2;

    public FragmentsPair(XBRLFragmentWrapper item1, XBRLFragmentWrapper item2) {
      this.w1 = item1.item;
      this.w2 = item2.item;
    }


    public FragmentsPair(Event.EventNode item1, Event.EventNode item2) {
      this.w1 = item1;
      this.w2 = item2;
    }

    public boolean equals(Object o) {
      if (o instanceof FragmentsPair) {
        FragmentsPair fps = (FragmentsPair)o;
        return (w1 == null ? fps.w1 == null : w1.equals(fps.w1)) && (w2 == null ? fps.w2 == null : w2.equals(fps.w2));
      }
      return false;
    }

    /**
     * A pair whose nodes are both null cannot be hashed, so it can be neither added nor looked up.
     * With XOR, a pair that holds the same node on both sides hashes to 0.
     */
    public int hashCode() {
      if (w1 == null && w2 == null) {
        throw new RuntimeException("Attempt to add a null Fragment Pair");
      }
      return (w1 == null ? 0 : w1.hashCode()) ^ (w2 == null ? 0 : w2.hashCode());
    }

  }

}
