/*
 * Member whose value is an int and is always abstract, non-primary and usable, never total, net or
 * negated. Equality and hash code use only the integer, so instances that differ in dimension,
 * domain or visibility are still equal. clone copies the value and dimension and deep-clones the
 * domain. The private copy constructor leaves visible at its default of true.
 */
package com.elbeno.xbrl.dts;

import java.util.Collection;
import java.util.Vector;

public class MemberDuplicate implements Member<Integer> {

  private static final long serialVersionUID = 326772772198709338L;

  private Integer member;

  private Dimension<?> dim;

  // control
  private boolean visible = true;

  /**
   * Stays null until addDomain is called, so getDomain can return null; hasDomain is false for
   * both null and empty.
   */
  private Vector<Member<?>> domain = null;

  // ------------------------------------- construct
  /**
   *
   * @param member
   * @param dim
   */
  public MemberDuplicate(int member, Dimension<?> dim) {
    this.member = member;
    this.dim = dim;
  }

  private MemberDuplicate(MemberDuplicate member) {
    this.member = member.member;
    this.dim = member.dim;
  }

  @Override
  public MemberDuplicate clone() {
    MemberDuplicate member = new MemberDuplicate(this);

    if (this.domain != null) {
      member.domain = new Vector<Member<?>>(this.domain.size());
      for (Member<?> domainMember : this.domain) {
        // Each element is cloned through its own clone, so the copy shares no domain Member with
        // the original, while the Dimension reference is shared.
        member.domain.add(domainMember.clone());
      }
    } else {
      member.domain = null;
    }

    return member;
  }

  @Override
  public void addDomain(Collection<Member<?>> newDomain) {
    // A null newDomain throws NullPointerException on either branch; duplicate members are kept.
    if (domain == null) {
      domain = new Vector<Member<?>>(newDomain.size());
    }
    domain.addAll(newDomain);
  }

  @Override
  public Dimension<?> getDimension() {
    return dim;
  }

  @Override
  public Collection<Member<?>> getDomain() {
    return domain;
  }

  @Override
  public Integer getMember() {
    return member;
  }

  @Override
  public boolean hasDomain() {
    return domain != null && domain.size() > 0;
  }

  @Override
  public boolean isAbstract() {
    return true;
  }

  @Override
  public boolean isPrimary() {
    return false;
  }

  @Override
  public boolean isVisible() {
    return visible;
  }

  @Override
  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  @Override
  public Dimension<?> setDimension(Dimension<?> newDim) {
    Dimension<?> oldDim = dim;
    dim = newDim;
    return oldDim;
  }

  // utility
  @Override
  public int compareTo(Member<?> mem) {
    Object memberObject = mem.getMember();
    if (memberObject instanceof Integer) {
      // Returns 0 for an equal integer and 1 for any different one (5 against 7 and 7 against 5
      // both give 1); a non-Integer or null member gives -1.
      return member.equals((int) (Integer) memberObject) ? 0 : 1;
    }
    return -1;
  }

  public void setHidden() {
    visible = false;
  }

  public void setVisible() {
    visible = true;
  }

  @Override
  public String toString() {
    return String.valueOf(this.member);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Uses the same field as equals; member 5 hashes to 31 + 5 = 36.
    result = prime * result + ((member == null) ? 0 : member.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (!(obj instanceof MemberDuplicate)) {
      return false;
    }

    MemberDuplicate other = (MemberDuplicate) obj;
    if (member == null) {
      if (other.member != null) {
        return false;
      }
    } else if (!member.equals(other.member)) {
      return false;
    }

    return true;
  }

@Override
public boolean isTotal() {
	//Returns false in any case
	return false;
}

@Override
public boolean isUsable() {
	return true;
}

@Override
public boolean isNet() {
	return false;
}

@Override
public boolean isNegated() {
	return false;
}

}
