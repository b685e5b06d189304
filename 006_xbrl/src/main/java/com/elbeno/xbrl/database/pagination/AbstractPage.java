package com.elbeno.xbrl.database.pagination;

import java.util.List;

/**
 * One page of a result list: page number (zero based), page size and the elements read for the
 * page. Subclasses read the elements and tell whether a further page exists.
 */
public abstract class AbstractPage {

  protected int pageNumber;

  protected int pageSize;

  /**
   * The elements read for this page; a subclass may read more than pageSize of them.
   */
  protected List< ? > elements;

  protected AbstractPage( final int pageNumber, final int pageSize ) {
    this.pageNumber = pageNumber;
    this.pageSize = pageSize;
  }

  public int getPageSize() {
    return pageSize;
  }

  public abstract int getTotalNumberOfElements();

  public abstract boolean hasNextPage();

  public abstract List< ? > getThisPageElements();
}
