/*
 * Loads one page of rows from a Hibernate Query or Criteria. It asks for one row more than the
 * page size, uses that extra row only to detect a next page, and hides it from
 * getThisPageElements.
 */
package com.elbeno.xbrl.database.pagination;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;

public abstract class HibernatePage extends AbstractPage {

  protected int totalElements = -1;

  protected HibernatePage( final int pageNumber, final int pageSize ) {
    super( pageNumber, pageSize );
  }

  @Override
  public boolean hasNextPage() {
    return elements.size() > getPageSize();
  }

  @Override
  public List< ? > getThisPageElements() {
    return ( hasNextPage() ) ? elements.subList( 0, getPageSize() )
                             : elements;
  }

  /**
   * Integer.MAX_VALUE asks for the last page. Example: 53 elements, page size 25 gives max(0, 52)
   * / 25 = 2, so rows start at offset 50. With 0 elements it gives page 0.
   */
  private void isLastPageNumber() {

    if ( Integer.MAX_VALUE == pageNumber ) {
      pageNumber = Math.max( 0, getTotalNumberOfElements() - 1 ) / pageSize;
    }
  }

  protected void createElements( final Query query ) {
    isLastPageNumber();
    elements = query.setFirstResult( pageNumber * pageSize )
                    .setMaxResults( pageSize + 1 ).list();
  }

  protected void createElements( final Criteria criteria ) {
    isLastPageNumber();
    elements = criteria.setFirstResult( pageNumber * pageSize )
                       .setMaxResults( pageSize + 1 ).list();
  }
}
