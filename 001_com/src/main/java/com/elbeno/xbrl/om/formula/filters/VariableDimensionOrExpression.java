/*
 * Holds one operand that is a variable reference, a QName, or an XPath expression string, chosen
 * by the kind field. It offers value equality over those three fields and two text forms: a
 * display form and a form for filter information.
 */
package com.elbeno.xbrl.om.formula.filters;

import com.elbeno.xbrl.dts.LabelsProviderInstance;
import com.elbeno.xbrl.util.XMLTools;

import net.sf.saxon.value.QNameValue;

class VariableDimensionOrExpression
{

  enum VarTypeEnum
  {
    KIND_VAR, KIND_QNAME, KIND_EXPRESSION;
  };

  VarTypeEnum iKind;
  QNameValue qMem;
  String expression;

  /**
   * Uses the same three fields as equals, so equal instances hash alike, and null fields count as
   * 0.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((expression == null) ? 0 : expression.hashCode());
    result = prime * result + ((iKind == null) ? 0 : iKind.hashCode());
    result = prime * result + ((qMem == null) ? 0 : qMem.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof VariableDimensionOrExpression))
      return false;
    VariableDimensionOrExpression other = (VariableDimensionOrExpression) obj;
    // Null fields are equal only to null, and the kind enums are compared by identity.
    if (expression == null)
    {
      if (other.expression != null)
        return false;
    }
    else if (!expression.equals(other.expression))
      return false;
    if (iKind != other.iKind)
      return false;
    if (qMem == null)
    {
      if (other.qMem != null)
        return false;
    }
    else if (!qMem.equals(other.qMem))
      return false;
    return true;
  }

  public String toString()
  {
    StringBuilder b = new StringBuilder();

    // Only variables get the "$" prefix, so a variable with local name x shows as "$x", while a
    // QName shows its label from the labels provider.
    if (iKind.equals(VarTypeEnum.KIND_VAR))
      b.append("$");

    switch (iKind)
    {

      case KIND_VAR:
        b.append(XMLTools.qnameToString2(XMLTools.javaxQName(qMem)));
        break;

      case KIND_QNAME:
        b.append(LabelsProviderInstance.getLabelsProvider().getLabel(XMLTools.javaxQName(qMem)));
        break;

      case KIND_EXPRESSION:
        b.append(expression);
        break;

    }

    return b.toString();

  }

  /**
   * For filter information
   * 
   * @return
   */
  public Object getAspectsText()
  {

    StringBuilder b = new StringBuilder();
    b.append(iKind);
    b.append(':');

    switch (iKind)
    {
      case KIND_VAR:
        b.append(XMLTools.qnameToString2(XMLTools.javaxQName(qMem)));
        break;

      case KIND_QNAME:
        b.append(XMLTools.qnameToString2(XMLTools.javaxQName(qMem)));
        break;

      case KIND_EXPRESSION:
        b.append(expression);
        break;

    }

    return b.toString();
  }

}
