/*
 * Contract for a dimension member that wraps a value of type T. It has an optional domain of
 * sub-members, an owning Dimension and a visibility flag, plus classification queries. It is
 * cloneable and serializable.
 */
package com.elbeno.xbrl.dts;

import java.io.Serializable;
import java.util.Collection;

public interface Member<T> extends Cloneable, Serializable {

  public Member<T> clone();

  public T getMember();

  public boolean hasDomain();

  public Collection<Member<?>> getDomain();

  public void addDomain(Collection<Member<?>> domain);

  public boolean isAbstract();

  public boolean isPrimary();

  public Dimension<?> getDimension();

  public Dimension<?> setDimension(Dimension<?> dim);

  /**
   * Equivalent of equals, when defined only by the member part only.
   *
   * @param member
   * @see #equals(Object)
   */
  public int compareTo(Member<?> member);

  public boolean isVisible();

  public void setVisible(boolean visible);

  public boolean isTotal();
  
  public boolean isNet();
  
  public boolean isNegated();
  
  public boolean isUsable();

  public String toString();

}
