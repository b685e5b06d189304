/*
 * Describes a paging source: the current page identifier and its neighbours, the offset and limit,
 * an optional total count, an HTML taskbar, and the HQL query with its ordering and result
 * transformer.
 */
package com.elbeno.xbrl.database.pagination;

import java.io.Serializable;

import org.hibernate.transform.ResultTransformer;

/**
 * An interface for managing scrolling starting from a currentIdentifier
 *  
 *
 */
public interface PageScroll {
  /**
   * {0} is the visible page label and {1} is the page index passed to jump(). The values are
   * filled in by MessageFormat, which formats numbers from 1000 up with grouping separators.
   */
  static String LINK_PATTERN = "<a href=\"#\" onclick=\"return jump({1});\">{0}</a>";
  static String BOLD_PATTERN = "<b>{0}</b>";

  public void setClass( final Class< ? > clazz );

  public Serializable getCurrentIdentifier();

  public abstract void setCurrentIdentifier( String currentIdentifier );

  public abstract Serializable getPreviousIdentifier();

  public abstract Serializable getNextIdentifier();

  /**
   * firstResult and getLimit give the row offset and page size for the query.
   */
  public abstract int firstResult();

  public abstract int getLimit();

  public abstract boolean hasTotalCount();

  public abstract int getTotalCount();

  public abstract void setTotalCount( int totalCount );

  public abstract boolean isUsePageScroll();

  public abstract boolean hasPrevious();

  public abstract boolean hasNext();

  public abstract boolean isLast();

  public abstract boolean isFirst();

  public abstract String getTaskbar();

  public abstract boolean isLimitable();

  /**
   * The query uses the alias e for the entity, which orderBy refers to.
   */
  public abstract String query();

  public abstract Object propertiesBean();

  public abstract String orderBy();

  public abstract ResultTransformer transformer();
}
