/*
 * Models a formula parameter whose value comes either from the processor's parameter resolver or
 * from the XPath expression in its select attribute. The constructor registers the parameter with
 * the processor and resolves what it can. A required parameter asks the resolver first. A
 * parameter with no value and a select expression is compiled, and its expression is evaluated
 * lazily on the first rawEvaluateValue call. Before compiling, dependencies on other parameters
 * are found by retrying compilation. The result is cached in volatile fields under double-checked
 * locking. reset clears the cache only for parameters that had no value when constructed.
 */
package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.XBRLDocumentRootNode;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.errors.XFRuntimeException;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveMissingParameterValue;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveParameterTypeMismatch;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveUnresolvedDependency;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.ItemTypeFactory;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;

public class XBRLVariableParameter extends XBRLVariableResource {
  /**
   * Attribute names read from the parameter element: name, required, select and the as data type.
   */
  public static final QName name = new QName("name");
  public static final QName required = new QName("required");
  public static final QName select = new QName("select");
  public static final QName as = new QName("as");
  public static final QName resourceName = new QName("http://xbrl.org/2008/variable", "parameter", "variable");
  /**
   * Volatile because rawEvaluateValue reads it outside the lock; it always equals whether theValue
   * is non-null after checkHasValue.
   */
  private volatile boolean bEvaluated = false;
  private static final long serialVersionUID = 2992210555762513655L;
  private QName dataType = null;
  private boolean bRequired = false;
  /**
   * True only when no value was resolved at construction and a select expression exists.
   */
  private boolean bRequiresEvaluation = false;
  private String expression = null;
  private XPathExecutable executable = null;
  private Set<QName> requiredVariables = new LinkedHashSet<QName>();
  /**
   * Lock guarding the one-time evaluation of theValue.
   */
  private Object LCK_theValue = new Object();
  private volatile XdmValue theValue = null;
  /**
   * Decided at the end of the constructor: only parameters left without a value there are cleared
   * on reset.
   */
  private boolean bClearValuesOnReset = true;

  public XBRLVariableParameter(XBRLFormulaProcessor p, XBRLResource res) throws XFValidationException {
    super(p, res);
    this.variableType = XBRLVariableType.PARAMETER;
    p.addVariableParameter(this);
    
    dataType = getAttributeQNameValue(as);
    this.bRequired = getAttributeBooleanValue(required, false);
    // Required parameters take their value from the resolver before any select expression is
    // considered.
    if (bRequired) {
      if (dataType != null) {
        theValue = getProcessor().getParameterResolver().getParameterValue(getParameterName(), this.getContainer().getConfiguration(), dataType, this);
        this.checkHasValue();
        // With a value and a declared type, checkVariable converts the value to that type now;
        // passing null is fine because bEvaluated is already true, so varHolder is never
        // dereferenced.
        if (theValue != null) this.checkVariable(null, null, null);
      } else {
        // Without an as attribute the resolver is queried with a null type, and the type is then
        // taken from the resolver as well.
        theValue = getProcessor().getParameterResolver().getParameterValue(getParameterName(), this.getContainer().getConfiguration(), dataType, this);
        dataType = getProcessor().getParameterResolver().getParameterDataType(getParameterName());
        this.checkHasValue();
      }
    }

    // Reached when the parameter is not required, or the resolver gave no value.
    if (theValue == null) {
      String selectX = getAttributeValue(select);
      if (selectX != null) {
        bRequiresEvaluation = true;
        expression = selectX;
        // Compile errors are ignored here; executable stays null and internalEvaluate retries the
        // compile when the value is first needed.
        try {
          prepareExecutable(); 
        } catch (XFValidationException e) {
          // Noop
        }
      } else {
        // With no select expression, the resolver is the only source of a value, even for
        // non-required parameters.
        theValue = getProcessor().getParameterResolver().getParameterValue(getParameterName(), this.getContainer().getConfiguration(), dataType, this);
      }
    }
    this.checkHasValue();
    // A value fixed at construction survives reset; a value computed from the expression is
    // recomputed after each reset.
    if (theValue == null) bClearValuesOnReset = true;
    else bClearValuesOnReset = false;
  }

  /**
   * Compiles the expression, growing the set of known variables until compilation succeeds or a
   * runtime error ends the attempt.
   */
  private void prepareExecutable() throws XFValidationException {
    Collection<net.sf.saxon.s9api.QName> rawExc = new HashSet<net.sf.saxon.s9api.QName>();

    // Each unresolved-dependency failure adds one variable name and retries. For example, if the
    // compile reports $a as unresolved, a is recorded in both collections and the next attempt
    // treats it as known. Other validation exceptions escape the loop to the caller.
    do {
      try {
        executable = XBRLFormulaProcessor.compileExpressionAndCollectRequiredVariables(expression, requiredVariables, rawExc, getXPathNamespaceContext(), this);
        // The processor keeps a record of every successfully compiled executable.
        getProcessor().addCompiledXPathExecutable(executable);
        break;
      } catch (XFxbrlveUnresolvedDependency e) {
        net.sf.saxon.s9api.QName varName = e.getVariable();
        requiredVariables.add(XMLTools.javaxQName(varName));
        rawExc.add(e.getVariable());
        executable = null;
      } catch (XFRuntimeException e) {
        // A runtime failure gives up with no executable, which internalEvaluate later reports as a
        // missing parameter value.
        executable = null;
        break;
      }
    } while (true);
  }

  private void internalEvaluate(XMLFragment doc) throws XFValidationException {
    // Record the current XML schema validation settings so they can be restored afterwards
    String prevSchemaModeValue = this.getContainer().getConfiguration().getConfigurationProperty("http://saxon.sf.net/feature/schema-validation-mode").toString();
    // Skip is restored as strip, just as for general variables.
    if ("skip".equals(prevSchemaModeValue)) prevSchemaModeValue = "strip";
    Integer prevSchemaModeValue2 = (Integer)this.getContainer().getConfiguration().getConfigurationProperty("http://saxon.sf.net/feature/schema-validation");
    String s = this.getContainer().getProperties().getProperty("http://www.reportingstandard.com/FormulaProcessor/ValidateExternalDoc", "true");

    // Retries a compile that failed or was skipped in the constructor.
    if (executable == null) {
      prepareExecutable();
    }

    // When external documents are not to be validated, both validation settings are forced to
    // strip for this evaluation.
    if (!Boolean.parseBoolean(s) && executable != null) {
      // 4 is the strip validation mode
      executable.getUnderlyingStaticContext().getConfiguration().setConfigurationProperty("http://saxon.sf.net/feature/schema-validation", 4);
      executable.getUnderlyingStaticContext().getConfiguration().setConfigurationProperty("http://saxon.sf.net/feature/schema-validation-mode", "strip");
    }

    // Still no executable after the retry, so the parameter cannot get a value.
    if (executable == null) throw new XFxbrlveMissingParameterValue(this);

    XPathSelector selector = executable.load();
    // Must run before evaluate so every referenced parameter is bound.
    bindParameters(selector, requiredVariables);


    XdmValue theVal = null;
    try {
      try {
        // A null document, as passed when no instance is under evaluation, leaves the expression
        // without a context item.
        if (doc != null) { 
          selector.setContextItem(doc.getDocument());
          selector.setURIResolver(this.getContainer().getDTSURIResolver());
        }
        try {
          theVal = selector.evaluate();
        } finally {
          executable.getUnderlyingStaticContext().getConfiguration().setConfigurationProperty("http://saxon.sf.net/feature/schema-validation", prevSchemaModeValue2);
          executable.getUnderlyingStaticContext().getConfiguration().setConfigurationProperty("http://saxon.sf.net/feature/schema-validation-mode", prevSchemaModeValue);
        }
      } catch(RuntimeException e) {
        // A SaxonApiException wrapped in an unchecked exception is unwrapped so the outer handler
        // can report it.
        Throwable t = e.getCause();
        if (t instanceof SaxonApiException) {
          throw (SaxonApiException)t;
        } else {
          throw e;
        }
      }
    }
    catch(SaxonApiException e) {
      Throwable t = e.getCause();
      if (t instanceof XPathException) {
        XPathException e2 = (XPathException)t;
        // The XPath error code is kept, and the message adds the label, file and expression.
        throw new XFValidationException(e2.getErrorCodeQName().toJaxpQName(), "The parameter identified by label " + getLabel() + " on file " + getContainerDocumentURI().toString() + " contains an XPath expression error\nThe XPath expression is '" 
            + expression + "' error message is: " + e.getMessage());
      }
      throw new XFRuntimeException(t);
    }
    // Only a single-item result is adjusted to the declared type using that item; empty or
    // multi-item sequences are cached unchanged.
    if (theVal.size() == 1) {
      XdmItem fragment = theVal.itemAt(0);
      this.theValue = theVal;
      theValue = adjustValueAccordingToType(theValue, fragment);
    } else {
      this.theValue = theVal;
    }
  }

  private void checkHasValue() {
    this.bEvaluated = this.theValue != null;
    if (log.isTraceEnabled()) {
      log.trace("Parameter has " + (this.bEvaluated ? "" : "not ") + "been evaluated");
      if (this.bEvaluated) log.trace("Parameter value is: " + this.theValue.toString());
    }
  }

  /**
   * Binds each referenced parameter that the processor knows, evaluating it against the root of
   * the instance under evaluation, or against null when there is none. Names the processor cannot
   * bind are skipped.
   */
  private void bindParameters(XPathSelector selector, Collection<QName> requiredVariables2) throws XFValidationException {
    for (QName s: requiredVariables2) {
      XBRLVariableResourceUse ru = getProcessor().getParameterForBinding(s);
      if (ru != null) {
        XBRLInstance inst = getProcessor().getContainer().getUnderEvaluationInstance();
        XBRLDocumentRootNode instRoot = inst == null ? null : inst.getDocumentRootNode();
        XdmValue v = ru.getLastEvaluatedValue(instRoot, null);
        try {
          if (v != null) {
            selector.setVariable(ru.getVariableS9APIQName(), ru.getLastEvaluatedValue(instRoot, null));
          } else {
            // An unevaluable dependency raises XPDY0002 carrying that dependency's own error
            // message.
            throw new XFValidationException(new QName("http://www.w3.org/2005/xqt-errors", "XPDY0002", "err"), "The parameter identified by label " + getLabel() + " on file " + getContainerDocumentURI().toString() + " contains a reference to variable or parameter " + XMLTools.qnameToString(ru.getVariableName() ) + " that could't be evaluated\nThe XPath expression is '" + expression + "' error message is: " + ru.getEvaluationError().getMessage());
          }
        } catch (SaxonApiException e) {
          // A failure to set the variable is reported with Saxon's error code and the value that
          // was rejected.
          throw new XFValidationException(XMLTools.javaxQName(e.getErrorCode()), "The parameter identified by label " + getLabel() + " on file " + getContainerDocumentURI().toString() 
              + " contains a reference to variable or parameter " + XMLTools.qnameToString(ru.getVariableName()) 
              + " that could't be set to the value " + v + "\nThe XPath expression is '" + expression + "' error message is: " + e.getMessage());
        }
      }
    }
  }
  public boolean isEvaluationRequired() {
    // Reflects only the constructor's decision, not whether evaluation has happened yet.
    return this.bRequiresEvaluation;
  }
  public QName getParameterName() {
    return getAttributeQNameValue(name);
  }
  @Override
  public Evaluation evaluateValue(XMLFragment doc, Collection<XBRLVariableResourceUse> variablesThatWereEvaluated, XBRLVariableSetResource varResource) throws XFValidationException {
    return rawEvaluateValue(doc, variablesThatWereEvaluated);
  }

  @Override
  public Evaluation rawEvaluateValue(XMLFragment doc, Collection<XBRLVariableResourceUse> variablesThatWereEvaluated) throws XFValidationException {
    Evaluation ev = new Evaluation();
    // Double-checked locking: the second test inside the lock stops concurrent callers from
    // evaluating twice. If internalEvaluate throws, bEvaluated stays false and the next call tries
    // again.
    if (! this.bEvaluated) {
      synchronized(LCK_theValue) {
        if (!this.bEvaluated) {
          internalEvaluate(doc);
          this.checkHasValue();
        }
      }
    }
    ev.value = this.theValue;
    // Can still be false if evaluation produced no value.
    ev.bEvaluated = this.bEvaluated;
    return ev;
  }

  @Override
  public boolean checkVariable(XBRLVariablesHolder varHolder, QName parentName, Collection<net.sf.saxon.s9api.QName> xpathVars) throws XFValidationException {
    // Non-required parameters pass without any evaluation or conversion.
    if (this.bRequired) {
      if (!this.bEvaluated) {
        // No value yet: evaluate the expression against the instance under evaluation, if any
        XBRLInstance inst = varHolder.getProcessor().getContainer().getUnderEvaluationInstance();
        // varHolder is used only on this path, to reach the instance under evaluation.
        this.internalEvaluate(inst == null ? null : inst.getInstanceRootNode());
        this.checkHasValue();
      }
      ItemTypeFactory itf = new ItemTypeFactory(this.getContainer().getConfiguration());
      try {
        // An undeclared type defaults to xs:string.
        if (dataType == null) dataType = new QName("http://www.w3.org/2001/XMLSchema", "string");
        // The cached value is replaced by its string form cast to the declared atomic type; for
        // example, a value "12" with as xs:integer becomes an integer item 12. This runs again on
        // every call.
        this.theValue = new XdmAtomicValue(theValue.toString(), itf.getAtomicType(XMLTools.saxonQName(dataType)));
      }
      catch(SaxonApiException e) {
        if (e.getCause() instanceof XPathException && ((XPathException)e.getCause()).getErrorCodeLocalPart() != null) {
          // XPTY0004 from the cast is reported as a parameter type mismatch; other coded XPath
          // errors become validation exceptions that name the label and file.
          if (((XPathException)e.getCause()).getErrorCodeLocalPart().equals("XPTY0004")) {
            throw new XFxbrlveParameterTypeMismatch((XPathException)e.getCause());
          } else {
            XFValidationException e2 = new XFValidationException((XPathException)e.getCause());
            e2.addPrefixMessage("During evaluation of parameter variable '" + getLabel() + "' the following XPath exception was thrown:");
            e2.addSuffixMessage("The variable is declared in file " + getContainerDocumentURI().toString());
            throw e2; 
          }
        }
        else if (e.getCause() instanceof XPathException && "Requested type is namespace-sensitive".equals(e.getMessage())) {
          throw new XFxbrlveParameterTypeMismatch(new XPathException("Cannot convert types:" + e.getMessage()));
        }
      } 
    }
    return true;
  }

  public Collection<QName> getVariablesRequired(XBRLVariablesHolder varRes) {
    return this.requiredVariables;
  }

  public String getExpression() {
    // Returns placeholder text instead of null for parameters defined without a select expression.
    return this.expression == null ? "(parameter has no expression)" : this.expression;
  }

  public XMLFragment getXMLFragment() {
    return this;
  }

  @Override
  public void reset() {
    // Only parameters computed from their expression are cleared, so the next evaluation reruns
    // it.
    if (bClearValuesOnReset) {
      this.bEvaluated = false;
      this.theValue = null;
    }
  }

  @Override
  public void clear() throws Throwable {
    // Drops the compiled executable before the inherited cleanup runs.
    if (this.executable != null) this.executable = null;
    super.clear();
  }
}
