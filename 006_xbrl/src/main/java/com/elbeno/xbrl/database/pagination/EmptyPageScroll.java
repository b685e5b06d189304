/*
 * Base PageScroll that treats all rows as one page: offset 0, no limit, no total count, and both
 * first and last. Subclasses override wrapper, from, orderBy and the paging methods, and query()
 * assembles the HQL from them.
 */
package com.elbeno.xbrl.database.pagination;

import java.io.Serializable;

import org.hibernate.transform.ResultTransformer;

/**
 * An empty PageScroll, create your own implementation with the wrapper(), select(), from(),
 *                                    orderBy() and propertiesBean() methods.
 *  
 *
 */
public class EmptyPageScroll implements PageScroll {

  protected Class< ? > clazz;

  /**
   * With no wrapper this is empty, so the query starts at "from". A wrapper Row gives "select new
   * Row(e) ".
   */
  protected String select() {
    Class< ? > clazz = wrapper();
    return clazz != null ? "select new " + clazz.getSimpleName() + "(e) " : "";
  }

  protected Class< ? > wrapper() {
    return null;
  }

  public Serializable getCurrentIdentifier() {
    return null;
  }

  public void setClass( Class< ? > clazz ) {
    this.clazz = clazz;
  }

  public void setCurrentIdentifier( String identifier ) {
    // empty currentIdentifier
  }

  public Serializable getPreviousIdentifier() {
    return null;
  }

  public Serializable getNextIdentifier() {
    return null;
  }

  public int firstResult() {
    return 0;
  }

  public int getLimit() {
    // Together with firstResult() of 0, this makes a single page holding every row.
    return Integer.MAX_VALUE;
  }

  public boolean hasTotalCount() {
    return false;
  }

  public int getTotalCount() {
    return 0;
  }

  public void setTotalCount( int totalCount ) {
    // empty totalCount
  }

  public boolean isUsePageScroll() {
    return false;
  }

  /**
   * isFirst and isLast are both true here, so there is neither a previous nor a next page.
   */
  public boolean hasPrevious() {
    return !isFirst();
  }

  public boolean hasNext() {
    return !isLast();
  }

  public boolean isLast() {
    return true;
  }

  public boolean isFirst() {
    return true;
  }

  public String getTaskbar() {
    return null;
  }

  public boolean isLimitable() {
    return true;
  }

  /**
   * query() needs setClass first; a null class makes from() throw NullPointerException. Example
   * with class a.Item: "from a.Item e order by e.id".
   */
  public String query() {
    return select() + "from " + from() + " e order by " + orderBy();
  }

  protected String from() {
    return clazz.getName();
  }

  public Object propertiesBean() {
    return null;
  }

  public String orderBy() {
    return "e.id";
  }

  public ResultTransformer transformer() {
    return null;
  }
}
