/*
 * Evaluates a general variable: an XPath expression read from the element's select attribute, run
 * against an instance document. checkVariable must run first, because it compiles the expression
 * into executable and collects the variable names the expression refers to into requiredVariables.
 * Until then executable is null. rawEvaluateValue then binds only those already-evaluated
 * variables whose names are in that set, sets the document as context item and evaluates. During
 * evaluation the schema-validation mode on the shared Saxon configuration is changed temporarily
 * and restored in a finally block. XPath failures become either a recorded warning with an empty
 * result or a validation exception, depending on a processor property.
 */
package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.errors.XBRLFormulaInconsistencyOnGeneralVariable;
import com.elbeno.xbrl.om.formula.errors.XFRuntimeException;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;

import org.apache.log4j.Logger;

public class XBRLVariableGeneral extends XBRLVariableResource {
  private static Logger log = Logger.getLogger(XBRLVariableGeneral.class);
  /**
   * Qualified name of the variable:generalVariable element in the 2008 variable namespace.
   */
  public static final QName resourceName = new QName("http://xbrl.org/2008/variable", "generalVariable", "variable");
  private static final long serialVersionUID = 7047470973644729575L;
  /**
   * Unprefixed select attribute that holds the XPath expression.
   */
  public static final QName select = new QName("select");
  private String expression = null;
  /**
   * Stays null until checkVariable compiles the expression.
   */
  private XPathExecutable executable = null;
  /**
   * Insertion-ordered and free of duplicates; checkVariable passes it to the compile call, which
   * fills it, and it is later matched against evaluated variable names.
   */
  private Set<QName> requiredVariables =  new LinkedHashSet<QName>();

  public XBRLVariableGeneral(XBRLFormulaProcessor proc, XBRLResource res) throws XFValidationException {
    super(proc, res);
    this.variableType = XBRLVariableType.GENERAL;
    this.expression = getAttributeValue(select);
  }

  /**
   * The variable set argument is ignored, so general variables evaluate the same way in every
   * variable set.
   */
  public Evaluation evaluateValue(XMLFragment doc, Collection<XBRLVariableResourceUse> variablesThatWereEvaluated, XBRLVariableSetResource varset) throws XFValidationException {
    return this.rawEvaluateValue(doc, variablesThatWereEvaluated);
  }

  public Evaluation rawEvaluateValue(XMLFragment doc, Collection<XBRLVariableResourceUse> variablesThatWereEvaluated) throws XFValidationException {
    try {
      if (log.isTraceEnabled()) log.trace("Evaluating XPath2 expression: " + expression);
      // Record the current XML schema validation mode so it can be restored afterwards
      String prevSchemaModeValue = doc.getContainer().getConfiguration().getConfigurationProperty("http://saxon.sf.net/feature/schema-validation-mode").toString();
      // Mapping skip to strip means the finally block restores strip, not skip, so a configuration
      // that was in skip mode ends the call in strip mode.
      if ("skip".equals(prevSchemaModeValue)) prevSchemaModeValue = "strip";
      // Missing property counts as "true"; any text other than a case-insensitive "true" reads as
      // false in parseBoolean below.
      String s2 = this.getContainer().getProperties().getProperty("http://www.reportingstandard.com/FormulaProcessor/ValidateExternalDoc", "true");

      try {
        // Strip mode is forced unless the container is schema-aware for general variables and the
        // property is true; for example, a property value of "false" always forces strip.
        if (!(getProcessor().getContainer().isGeneralVariableSchemaAware() && Boolean.parseBoolean(s2))) {
          // The configuration is reached through the executable's static context and may be shared
          // with other executables, which is why the finally block puts the old mode back.
          executable.getUnderlyingStaticContext().getConfiguration().setConfigurationProperty("http://saxon.sf.net/feature/schema-validation-mode", "strip");
        }
        
        XPathSelector selector = executable.load();
        // Evaluated variables that the expression does not reference are skipped; a referenced
        // variable missing from this collection is simply left unbound here.
        for (XBRLVariableResourceUse res: variablesThatWereEvaluated) {
          if (requiredVariables.contains(res.getVariableName())) {
            XdmValue v = res.getLastEvaluatedValue(doc, variablesThatWereEvaluated);
            if (log.isTraceEnabled()) log.trace("Variable: " + res.getVariableName());
            if (log.isTraceEnabled()) log.trace("Value: " + v);
            // A null value means the referenced variable failed to evaluate, so this raises
            // XPDY0002 and includes that variable's own evaluation error message.
            if (v == null) {
              throw new XFValidationException(new QName("http://www.w3.org/2005/xqt-errors", "XPDY0002", "err"), "The parameter identified by label " + getLabel() + " on file " + getContainerDocumentURI() + " contains a reference to variable or parameter " + XMLTools.qnameToString(res.getVariableName() ) + " that could't be evaluated\nThe XPath expression is '" + expression + "' error message is: " + res.getEvaluationError().getMessage());
            }
            selector.setVariable(res.getVariableS9APIQName(), v);
          }
        }
        // Relative paths in the expression resolve against the instance document node.
        selector.setContextItem(doc.getDocument());
        selector.setURIResolver(this.getContainer().getDTSURIResolver());
        Evaluation ev = new Evaluation();
        ev.value = selector.evaluate();
        if (log.isTraceEnabled()) log.trace("Returned value: " + ev.value);
        // Identity comparison with the shared empty-sequence instance: only that object marks the
        // variable as not evaluated, and any other result counts as evaluated.
        ev.bEvaluated = ev.value != XdmEmptySequence.getInstance();
        return ev;
      } finally {
        // Runs on success and on every exception, so the mode set above never outlives this call.
        executable.getUnderlyingStaticContext().getConfiguration().setConfigurationProperty("http://saxon.sf.net/feature/schema-validation-mode", prevSchemaModeValue);
      }
    } catch(SaxonApiException e) {
      // When exceptions inside filter expressions are configured as "warning", an XPath error is
      // logged as an inconsistency and the variable yields an empty, unevaluated result instead of
      // failing; causes that are not XPath errors still fall through and are thrown.
      if ("warning".equals(getProcessor().getContainer().getProperties().getProperty("http://www.reportingstandard.com/FormulaProcessor/LevelOfExceptionsInsideFilterXPathExpressions"))) {
        XBRLValidationReport val = getProcessor().getValidationReport();
        if (e.getCause() instanceof XPathException) {
          XFValidationException e2 = new XFValidationException((XPathException)e.getCause());
          e2.addPrefixMessage("During evaluation of general variable '" + getLabel() + "' the following XPath exception was thrown:");
          e2.addSuffixMessage("The variable is declared in file " + getContainerDocumentURI().toString() + " the evaluation expression is " + this.expression);
          val.addInconsistency(new XBRLFormulaInconsistencyOnGeneralVariable(e2, "XPath error during evaluation of XPath filter expression raised as warning"));
          Evaluation ev = new Evaluation();
          ev.bEvaluated = false;
          ev.value = XdmEmptySequence.getInstance();
          return ev;
        }
      }
      // The XPath error is rethrown with the variable label, declaring file and expression
      // attached for diagnosis.
      if (e.getCause() instanceof XPathException) {
        XFValidationException e2 = new XFValidationException((XPathException)e.getCause());
        e2.addPrefixMessage("During evaluation of general variable '" + getLabel() + "' the following XPath exception was thrown:");
        e2.addSuffixMessage("The variable is declared in file " + getContainerDocumentURI().toString() + " the evaluation expression is " + this.expression);
        throw e2;
      }
      // Any other Saxon failure is wrapped as an unchecked runtime exception.
      throw new XFRuntimeException(e);
    }
  }

  @Override
  public boolean checkVariable(XBRLVariablesHolder varHolder, QName parentName, Collection<net.sf.saxon.s9api.QName> xpathVars) throws XFValidationException {
    try {
      // Compiles once and stores the executable used by every later evaluation; xpathVars is not
      // consulted, and on failure the expression text is prefixed to the message before
      // rethrowing.
      executable = this.compileExpressionAndCollectRequiredVariables(varHolder, parentName, expression, requiredVariables);
      return true;
    } catch (XFValidationException e) {
      e.addPrefixMessage("Cannot compile XPath expression: " + expression);
      throw e;
    }
  }

  public Collection<QName> getVariablesRequired(XBRLVariablesHolder varRes) {
    // Returns the live set, so callers see names added by later compiles.
    return requiredVariables;
  }

  public String getExpression() {
    return this.expression;
  }

  public XMLFragment getXMLFragment() {
    return this;
  }

  @Override
  public void reset() {
    // Nothing is cached on general variables
  }
}
