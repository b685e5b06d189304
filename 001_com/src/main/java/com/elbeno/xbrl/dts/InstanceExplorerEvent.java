/*
 * Carries one model notification: an event code from the constants below, the source explorer, an
 * optional fact and two payload objects, read as the new value (object) and the old value
 * (object2). InstanceExplorerAbstract.sendEvent hands each event to every listener, and its
 * instanceEvent reads the code to route fact changes.
 */
package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.instance.XBRLFact;

public class InstanceExplorerEvent {

  /**
   * Codes are grouped by hundreds: columns, facts, companies, context changes, dimensions, and
   * start and end markers.
   */
  public static final int COLUMN_ADDED = 100;
  public static final int COLUMN_DELETED = 101;
  public static final int FACT_ADDED = 200;
  public static final int FACT_DELETED = 201;
  public static final int COMPANY_ADDED = 300;
  public static final int COMPANY_DELETED = 301;
  public static final int FACT_CHANGED_CONTEXT = 400;
  public static final int START_INSTANCE = 600;
  public static final int END_INSTANCE = 601;
  public static final int START_ALLFACTS = 602;
  public static final int END_ALLFACTS = 603;
  public static final int START_UPDATE = 604;
  public static final int END_UPDATE = 605;
  
  // Values for dimension events
  public static final int DIMENSION_ADDED = 500;
  public static final int DIMENSION_DELETED = 501;
  public static final int DIMENSIONS_FINISHED = 502;
  public static final int MEMBER_ADDED = 503;
  
  private InstanceExplorerInterface ie;
  
  private int event;
  private Object object;
  private Object object2;

  private XBRLFact fact;

  /**
   * Constructor
   */
  public InstanceExplorerEvent(final InstanceExplorerInterface ie, final int event, final Object object, 
      final Object object2) {
    // Four-argument form: the third argument becomes the new value, the fourth the old value, and
    // fact stays null.
    this.ie = ie;
    this.event = event;
    this.object = object;
    this.object2 = object2;
  }

  /**
   * Constructor; the old value comes before the new value.
   */
  public InstanceExplorerEvent(final InstanceExplorerInterface ie, final int event, final XBRLFact fact, final Object object2,
    final Object object) {
    // Parameters come in old-then-new order, so getOldValue returns the fourth argument and
    // getNewValue the fifth.
    this.ie = ie;
    this.event = event;
    this.fact = fact;
    this.object = object;
    this.object2 = object2;
  }
  
  public InstanceExplorerInterface getInstanceExplorer() {
    return ie;
  }

  public int getEvent() {
    return event;
  }
  
  public Object getObject() {
    return object;
  }
  
  public Object getObject2() {
    return object2;
  }
  
  public XBRLFact getFact() {
    return fact;
  }
  
  /**
   * getOldValue aliases getObject2, and getNewValue aliases getObject.
   */
  public Object getOldValue() {
    return object2;
  }
  
  public Object getNewValue() {
    return object;
  }
  
  public String toString() {
    StringBuilder rtr = new StringBuilder();
    switch (event) {
    case COLUMN_ADDED:
      rtr.append("COLUMN_ADDED ");
      break;
    case COLUMN_DELETED:
      rtr.append("COLUMN_DELETED ");
      break;
    case FACT_ADDED:
      rtr.append("FACT_ADDED ");
      break;
    case FACT_DELETED:
      rtr.append("FACT_DELETED ");
      break;
    case COMPANY_ADDED:
      rtr.append("COMPANY_ADDED ");
      break;
    case COMPANY_DELETED:
      rtr.append("COMPANY_DELETED ");
      break;
    case FACT_CHANGED_CONTEXT:
      rtr.append("FACT_CHANGED_CONTEXT ");
      break;
    case START_INSTANCE:
      rtr.append("START_INSTANCE ");
      break;
    case END_INSTANCE:
      rtr.append("END_INSTANCE ");
      break;
    case START_ALLFACTS:
      rtr.append("START_ALLFACTS ");
      break;
    case END_ALLFACTS:
      rtr.append("END_ALLFACTS ");
      break;
    case START_UPDATE:
      rtr.append("START_UPDATE ");
      break;
    case END_UPDATE:
      rtr.append("END_UPDATE ");
      break;
    case DIMENSION_ADDED:
      rtr.append("DIMENSION_ADDED ");
      break;
    case DIMENSION_DELETED:
      rtr.append("DIMENSION_DELETED ");
      break;
    case DIMENSIONS_FINISHED:
      rtr.append("DIMENSIONS_FINISHED ");
      break;
    case MEMBER_ADDED:
      rtr.append("MEMBER_ADDED ");
      break;
    default:
      rtr.append("UNKOWN_EVET_TYPE ");
    }
    // Only whether a fact is present is printed, not its content.
    if (fact == null) {
      rtr.append("No fact ");
    } else {
      rtr.append("With fact ");
    }
    if (object != null) {
      rtr.append("param1=");
      rtr.append(object.toString());
      rtr.append(" ");
    }
    if (object2 != null) {
      rtr.append("param2=");
      rtr.append(object2.toString());
    }
    // trim drops the trailing space left when param2 is absent.
    return rtr.toString().trim();
  }

}
