/*
 * Scrolls by integer page index: previous and next are the index minus or plus one, with no bounds
 * check, and the first page is 0. The taskbar is built once by doTaskbar and then cached.
 */
package com.elbeno.xbrl.database.pagination;

import java.io.Serializable;

/**
 * An abstract PageScroll supporting a currentIdentifier Integer.
 *  
 *
 */
public abstract class IndexPageScroll extends EmptyPageScroll {
  protected int currentIdentifier;

  protected IndexPageScroll() {
  }

  public Serializable getCurrentIdentifier() {
    return new Integer( currentIdentifier );
  }

  public void setCurrentIdentifier( String currentIdentifier ) {
    // A non-numeric string throws NumberFormatException.
    this.currentIdentifier = new Integer( currentIdentifier );
  }

  public Serializable getPreviousIdentifier() {
    // At index 0 this returns -1; callers check hasPrevious first.
    return new Integer( currentIdentifier - 1 );
  }

  public Serializable getNextIdentifier() {
    return new Integer( currentIdentifier + 1 );
  }

  public boolean isFirst() {
    return currentIdentifier == 0;
  }

  private String taskbar;

  protected abstract String doTaskbar();

  /**
   * The cached text is not rebuilt if currentIdentifier changes later.
   */
  public String getTaskbar() {
    if ( taskbar == null ) {
      taskbar = doTaskbar();
    }
    return taskbar;

  }
}
