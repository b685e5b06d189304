package com.elbeno.xbrl.om;

import java.beans.PropertyChangeListener;

/**
 * A <code>PropertyChangeListener</code> that also remembers which
 * are the parameters under which it has been set as a listener.
 */

public abstract class ParameterizedPropertyChangeListener implements PropertyChangeListener
{
  private Object[] params;

  public ParameterizedPropertyChangeListener(Object... params)
  {
    // The varargs array is kept as given; a caller passing an Object[] shares that same array.
    this.params = params;
  }

  public Object[] getParams()
  {
    return this.params;
  }
}
