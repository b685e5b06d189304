/*
 * Extends the base inconsistency with a collection of weighted facts that took part in it, such as
 * the terms of a sum. Subclasses can call getContributorsMessage to render those facts as a signed
 * expression. getValidationReportData adds them to the report map as one delimited string.
 * Equality and hashing fold the contributor collection into the values the base class already
 * compares.
 */
package com.elbeno.xbrl.om.errors;

import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;

import java.util.Collection;
import java.util.EnumMap;

import javax.xml.namespace.QName;

public abstract class XBRLInconsistencyWithContributors extends XBRLInconsistency {
  
  /**
   * Pairs a fact with the signed factor it contributes with; weights 1.0 and -1.0 are printed as
   * plain signs, while any other weight is shown as a number.
   */
  public static class Contributor {
    private double weight;
    private XBRLFactItem fact;
    public Contributor(XBRLFactItem fact, double weight) {
      this.fact = fact;
      this.weight = weight;
    }
    public XBRLFactItem getFact() {
      return fact;
    }
    public double getWeight() {
      return weight;
    }    
  }
  private Collection<Contributor> contributors;
  public XBRLInconsistencyWithContributors(int code, QName name, String message, Collection<Contributor> contributors) {
    super(code, name, message);
    this.contributors = contributors;
  }
  public XBRLInconsistencyWithContributors(int code, String message, Collection<Contributor> contributors) {
    super(code, message);
    this.contributors = contributors;
  }
  public Collection<Contributor> getContributors() {
    return contributors;
  }
  
  /**
   * Builds a readable expression, skipping facts that are blank, dead or nil. With weights 1, -1
   * and 0.5 on facts A, B and C, the text reads "A[v] - B[v] + (0.5 x C[v])", where v is the
   * formatted value. Returns an empty string when every fact is skipped.
   */
  protected static String getContributorsMessage(Iterable<Contributor> contributorList) {
    StringBuilder sb = new StringBuilder();
    for (Contributor contributor : contributorList) {
      XBRLFactItem factItem = contributor.getFact();
      if (!factItem.isBlank() && !factItem.isDead() && !factItem.isNil()) {
        // Exact comparison, so a weight such as 0.999 counts as neither sign and is printed with
        // its number.
        boolean plus = contributor.getWeight() == 1.0;
        boolean minus = contributor.getWeight() == -1.0;
        boolean needParens = false;
        if (sb.length() > 0) {
          if (plus) {
            sb.append(" + ");
          } else if (minus) {
            sb.append(" - ");
          } else {
            sb.append(" + (" + contributor.getWeight() + " x ");
            needParens = true;
          }
        } else {
          // The first printed term gets no leading plus; a weight of -1 becomes a bare sign, as in
          // "-A[v]".
          if (minus) {
            sb.append("-");
          } else if (!plus) {
            sb.append("(" + contributor.getWeight() + " x ");
            needParens = true;
          }
        }
        sb.append(factItem.getElementDefinition().getFriendlyName(16, null));
        sb.append("[");
        // Each fact that gets this far is cast to numeric; any other fact type throws
        // ClassCastException here.
        sb.append(FormatValuesHelper.format(((XBRLFactNumeric)factItem).getNumericValue(), factItem.getContainer()));
        sb.append("]");
        if (needParens) {
          sb.append(")");
        }
      }
    }
    return sb.toString();
  }
  

  @Override
  public int hashCode() {
    final int prime = 31;
    // Combines the base hash with the collection's hash so it agrees with equals; a null
    // collection adds 0.
    return super.hashCode() * prime  + ((contributors == null) ? 0 : contributors.hashCode());
  }
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof XBRLInconsistencyWithContributors)) {
      return false;
    }
    // Base fields must match before the contributors are compared, using the collection type's own
    // equals.
    if (!super.equals(obj)) {
      return false;
    }
    XBRLInconsistencyWithContributors other = (XBRLInconsistencyWithContributors) obj;
    if (contributors == null) {
      if (other.contributors != null) {
        return false;
      }
    } else if (!contributors.equals(other.contributors)) {
      return false;
    }
    return true;
  }
  @Override
  public EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> getValidationReportData() {
    EnumMap<XBRLValidationErrorReport.ErrorValueKey, Object> retval = super.getValidationReportData();
    // Encodes every contributor as id;sign;trimmed value and joins the entries with commas,
    // including facts the message text skips; without contributors the OTHER_FACTS key stays
    // unset.
    if (this.contributors != null) {
      StringBuilder contrib = new StringBuilder();
      for (Contributor factItem: this.contributors) {
        XBRLFactItem fact = factItem.getFact();
        if (contrib.length() != 0) {
          contrib.append(",");
        }
        contrib.append(XBRLValidationReportTools.getFactItemId(fact));
        contrib.append(';');
        contrib.append(XBRLValidationReportTools.getSign(factItem.getWeight()));
        contrib.append(';');
        contrib.append(fact.getStringValue().trim());
      }
      retval.put(XBRLValidationErrorReport.ErrorValueKey.OTHER_FACTS, contrib.toString());
    }
    return retval;
  }
}
