/*
 * Wraps a fixed XdmValue supplied at construction as a constant variable. Every evaluation returns
 * that value marked as evaluated, whatever document or variables are passed in. It declares no
 * dependencies and no filters, has no backing XML fragment, and its checks always succeed. The
 * only configurable choice is whether it binds as a sequence, which defaults to true.
 */
package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.util.EmptyCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;

public class XBRLVariableInternal implements XBRLVariableFormulaEvaluable {
  private XdmValue value = null;
  private boolean bBindAsSequence;
  private XBRLFormulaProcessor proc;
  /**
   * Shared empty collection returned to every caller that asks for dependencies, since a constant
   * depends on nothing.
   */
  private static EmptyCollection<QName> emptyCol = new EmptyCollection<QName>();
  public XBRLVariableInternal(XBRLFormulaProcessor proc, XdmValue value) {
    this(proc, value, true);
  }
  /**
   * The value is stored as given; a null value is still reported as evaluated later.
   */
  public XBRLVariableInternal(XBRLFormulaProcessor proc, XdmValue value, boolean bBindAsSequence) {
    this.value = value;
    this.bBindAsSequence = bBindAsSequence;
    this.proc = proc;
  }

  @Override
  public Evaluation evaluateValue(XMLFragment doc, Collection<XBRLVariableResourceUse> variablesThatWereEvaluated, XBRLVariableSetResource varResource) throws XFValidationException {
    return rawEvaluateValue(doc, variablesThatWereEvaluated);
  }

  @Override
  public Evaluation rawEvaluateValue(XMLFragment doc, Collection<XBRLVariableResourceUse> variablesThatWereEvaluated) throws XFValidationException {
    // Always reports evaluated, with no check of the stored value.
    Evaluation ev = new Evaluation();
    ev.bEvaluated = true;
    ev.value = value;
    return ev;
  }

  public void clear() {
    // Nothing to do
  }

  public boolean isBindAsSequence() {
    return bBindAsSequence;
  }

  @Override
  public boolean checkVariable(XBRLVariablesHolder varHolder, QName parentName, Collection<net.sf.saxon.s9api.QName> xpathVars) throws XFValidationException {
    return true;
  }

  @Override
  public Collection<QName> getVariablesRequired(XBRLVariablesHolder varHolder) {
    return emptyCol;
  }

  @Override
  public XBRLFormulaProcessor getProcessor() {
    return proc;
  }

  @Override
  public List<XBRLFilterUse> getFilters(Aspect aspect) {
    // A fresh empty list on each call, so callers may modify it without affecting other calls.
    return new ArrayList<XBRLFilterUse>();
  }

  @Override
  public XBRLVariableType getVariableType() {
    return XBRLVariableType.CONSTANT;
  }

  @Override
  public XdmValue adjustValueAccordingToType(XdmValue value, XdmItem fragment) throws XFValidationException {
    // Both arguments are ignored and the stored constant is returned unchanged.
    return this.value;
  }
  @Override
  public XMLFragment getXMLFragment() {
    // No XML element backs this variable, so callers get null here.
    return null;
  }
  @Override
  public void reset() {
    // Nothing to do
  }
}
