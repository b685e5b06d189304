/*
 * Numbered paging with a fixed page size, 25 by default: the offset is page index times limit, and
 * the taskbar lists one entry per page, with the current page in bold and the others as jump
 * links.
 */
package com.elbeno.xbrl.database.pagination;

import java.text.MessageFormat;

public class NumberPageScroll extends IndexPageScroll {
  private static final int DEFAULT_LIMIT = 25;

  private int              limit;

  private int              totalCount;

  public NumberPageScroll() {
    this( DEFAULT_LIMIT );
  }

  public NumberPageScroll( int limit ) {
    this.limit = limit;
  }

  /**
   * Example: page index 2 with limit 25 starts at row 50.
   */
  public int firstResult() {
    return currentIdentifier * getLimit();
  }

  public int getLimit() {
    return this.limit;
  }

  public boolean hasTotalCount() {
    return true;
  }

  public int getTotalCount() {
    return totalCount;
  }

  public void setTotalCount( int totalCount ) {
    this.totalCount = totalCount;
  }

  public boolean isUsePageScroll() {
    return true;
  }

  /**
   * With totalCount 0, (0 - 1) / 25 truncates to 0, so page 0 counts as last. A limit of 0 would
   * divide by zero.
   */
  public boolean isLast() {
    // index of the last page listed by doTaskbar()
    return currentIdentifier == ( ( getTotalCount() - 1 ) / getLimit() );
  }

  public String doTaskbar() {
    StringBuffer taskbar = new StringBuffer();
    // Example: 53 rows with limit 25 give indices 0, 1 and 2, labelled "1 2 3".
    for ( int index = 0; ( index * getLimit() ) < getTotalCount(); index++ ) {
      taskbar.append(
          MessageFormat.format( ( index == currentIdentifier ) ? BOLD_PATTERN
                                                               : LINK_PATTERN,
                                new Integer( index + 1 ), new Integer( index ) ) )
             .append( " " );
    }
    return taskbar.toString();
  }
}
