package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.table.layout.FactsListClassifier;

import java.util.Set;

/**
 * Trait class. This interface extends filters to implement the ability to be used as an optimized filter.
 * 
 */
public interface IFormulaOptimizableFilter
{
  /**
   * Tells whether filter and filterComplement may be used. SearchCriteriaFilter calls them without
   * checking this flag itself, so callers must check it first.
   */
  public boolean isOptimizable();

  /**
   * Method filterComplement.
   * @param factsSelector FactsListClassifier where the filter will be applied
   * @param set to be filled with XBRLFact - the output set
   */
  public void filterComplement(FactsListClassifier factsSelector, Set<XBRLFact> set);

  /**
   * Method filter.
   * @param factsSelector FactsListClassifier where the filter will be applied
   * @param set to be filled with XBRLFact - the output set
   */
  public void filter(FactsListClassifier factsSelector, Set<XBRLFact> set);

}
