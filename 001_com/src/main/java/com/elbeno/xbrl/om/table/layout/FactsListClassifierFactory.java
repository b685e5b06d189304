/*
 * Caches one FactsListClassifier per facts list and aspect mask in a lazily created static map,
 * with every access serialized on a single lock object. getFactsListClassifier reuses a cached
 * classifier when it can, and otherwise creates and stores a new one. The two clear methods remove
 * entries and call clear on each removed classifier; clear() also drops the whole map, so the next
 * request builds a fresh one.
 */
package com.elbeno.xbrl.om.table.layout;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLFactsList;

import java.util.HashMap;
import java.util.Map;

public class FactsListClassifierFactory {
  /**
   * Keys compare by facts list and by bit containment of their masks, so one entry can answer
   * requests made with different masks.
   */
  private static Map<XBRLFactsListAndAspectsKey,FactsListClassifier> mapFLC = null;
  private static Object LCK_Factory = new Object();
  private FactsListClassifierFactory() {}

  /**
   * If no entry matches the requested mask, this retries with mask 0. A hit on that retry gets the
   * new aspects added to the existing classifier. A miss builds a new classifier, which is stored
   * under the key already reset to mask 0, not under the requested mask.
   */
  public static FactsListClassifier getFactsListClassifier(XBRLFactsList factsList, int aspects) {
    DTSContainer container = factsList.getContainer();
    XBRLFactsListAndAspectsKey key = new XBRLFactsListAndAspectsKey(factsList, aspects);
    synchronized (LCK_Factory) {
      if (mapFLC ==null) {
    	  mapFLC = new HashMap<XBRLFactsListAndAspectsKey,FactsListClassifier>();
      }
      FactsListClassifier flc = mapFLC.get(key);
      if (flc ==null) {
        // The key object is mutated in place, and that same object becomes the stored key when a
        // new classifier is put.
        key.aspects = 0;
        flc = mapFLC.get(key);
        if (flc !=null) {
          flc.addAspects(factsList, aspects);
        } else {
          flc = new FactsListClassifier(factsList, aspects, container);
          mapFLC.put(key, flc);
        }
      }
      return flc;
    }
  }
  /**
   * Removes and clears at most two entries: the one matching the requested mask, then the one
   * matching mask 0, which may be the classifier getFactsListClassifier stored.
   */
  public static void clearFactsListClassifier(XBRLFactsList factsList, int aspects) {
    synchronized (LCK_Factory) {
      if (mapFLC ==null) return;
      XBRLFactsListAndAspectsKey key = new XBRLFactsListAndAspectsKey(factsList, aspects);
      FactsListClassifier flc = mapFLC.get(key);
      if (flc !=null) {
        mapFLC.remove(key);
        flc.clear();
      }
      key.aspects = 0;
      flc = mapFLC.get(key);
      if (flc !=null) {
        mapFLC.remove(key);
        flc.clear();
      }
    }
  }
  /**
   * Each classifier is cleared before the map is emptied and set to null.
   */
  public static void clear() {
    synchronized (LCK_Factory) {
      if (mapFLC !=null) {
        for (FactsListClassifier flc : mapFLC.values()) {
          flc.clear();
        }
        mapFLC.clear();
        mapFLC = null;
      }
    }
  }
}
