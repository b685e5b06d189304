package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Every explorer is also a listener, so it can register through addInstanceExplorerListener and
 * receive the events it broadcasts. InstanceExplorerAbstract.instanceEvent forwards FACT_ADDED to
 * addFact, and FACT_DELETED to delFact with the event's new value as factsList.
 */
public interface InstanceExplorerInterface extends ContextProvider,
  UnitsProvider,
  InstanceExplorerListener
{
  
  /**
   * Sets the current instance for this report.
   * 
   * @param instance
   */
  public void setInstance(XBRLInstance instance);
  
  /**
   * Finds the fact item matching the given members.
   *
   */
  public XBRLFactItem findFact(final Collection<Member<?>> searchedMembers);
  
  /**
   * Finds the fact item matching the given members,
   * using the given list of events.
   *
   */
  public XBRLFactItem findFact(
      final Collection<Member<?>> searchedMembers, final List<InstanceExplorerEvent> searchResult);
  
  /**
   * Returns a suggested unit for the fact item in the 
   * specified company.
   * 
   */
  public XBRLUnit getSuggestedUnit(final CompanyKey cKey, final XBRLItem item);
  
  /** 
   * @param factItem Fact to add to the model. 
   */
  public void addFact(XBRLFact factItem);
  
  /** 
   * @param fact Fact to delete from the model. 
   * @param factsList The facts list of the deleted fact.
   */
  public void delFact(XBRLFact fact, XBRLFactsList factsList);
  
  /** Clears all facts currently stored in the model. */
  public void clear();
  
  /** @return whether there is data stored for company c. */
  public boolean hasDataForCompany(CompanyKey c);

  /** @return an iterator of the currently represented CompanyKeys. */
  public Iterator<CompanyKey> getCompanyKeys();
  
  /** @return the XBRLInstance represented by this object. */
  public XBRLInstance getInstance();  
  
  /**
   * 
   * Sets whether there are any new columns currently.
   * 
   * @param newCols
   */
  public void setNewColumns(boolean newCols);
}
