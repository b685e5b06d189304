/*
 * Compiles a precondition's test expression and binds the values it needs. The test attribute is
 * read when the object is built. The first call to prepare compiles it once under a lock, and that
 * compile also fills requiredVariables. The binding methods then set parameter values and
 * variable-set values on the selector that prepare returned. So prepare must run before either
 * binding method, or they bind nothing. clear drops the compiled form, and the next prepare
 * compiles it again.
 */
package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.errors.XFRuntimeException;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmValue;

public class XBRLVariablePrecondition extends XBRLFormulaResource {
  private static final long serialVersionUID = 8507488669847243104L;
  public static final QName resourceName = new QName("http://xbrl.org/2008/variable", "precondition", "variable");
  public static final QName test = new QName("test");
  /**
   * Filled by the compile call in prepare; it stays empty until a compile succeeds.
   */
  private HashSet<QName> requiredVariables = new HashSet<QName>();
  private String testExpression = null;
  /**
   * Lock and volatile field for double-checked locking, so that concurrent callers compile the
   * test only once.
   */
  private Object LCK_exec = new Object();
  private volatile XPathExecutable exec = null;
  
  public XBRLVariablePrecondition(XBRLFormulaProcessor f, XBRLResource xmlResource) {
    super(f, xmlResource);
    testExpression = getAttributeValue(test);
  }
  
  
  /**
   * Union of the variables the processor collects and the variable names used by vs, as Saxon
   * QNames; the HashSet drops duplicate names.
   */
  private Collection<net.sf.saxon.s9api.QName> inScopeVariableNames(XBRLVariableSetResource vs) {
    HashSet<QName> alreadyFound = new HashSet<QName>();
    getProcessor().collectVariables(alreadyFound);
    for(XBRLVariableResourceUse vru : vs.getVariableResourceUses()) {
      alreadyFound.add(vru.getVariableName());
    }
    
    HashSet<net.sf.saxon.s9api.QName> v = new HashSet<net.sf.saxon.s9api.QName>();
    for(QName qName : alreadyFound) {
      v.add(XMLTools.saxonQName(qName));
    }
    return v;
  }
  
  
  public XPathSelector prepare(XBRLVariableSetResource vs)
  throws XFValidationException
  {
    // The volatile field is read once into a local; the second read under the lock keeps a thread
    // that lost the race from compiling again.
    XPathExecutable local = exec;
    if (local == null) {
      synchronized (LCK_exec) {
        local = exec;
        if (local == null) {
          try {
            local = XBRLFormulaProcessor.compileExpressionAndCollectRequiredVariables(testExpression, requiredVariables, inScopeVariableNames(vs), getXPathNamespaceContext(), this);
            // Assigned only after a successful compile; on failure exec stays null, so a later
            // prepare tries again.
            exec = local;
            this.getProcessor().addCompiledXPathExecutable(exec);
          } catch(XFValidationException ex) {
            ex.addPrefixMessage("During compilation of XPath expression '" + testExpression + "' " +
              "the following XPath exception was thrown:");
            ex.addSuffixMessage("The precondition is declared in file " + getContainerDocumentURI().toString());
            throw ex;
          } 
        }
      } 
    }
    
    // Each call gets a fresh selector from the shared executable, so bindings on one selector
    // don't leak into another.
    return local.load();
  }
  
  
  public void bindParameters(XPathSelector sel)
  throws XFValidationException
  {
    XBRLFormulaProcessor f = getProcessor();
    List<XBRLVariableResourceUse> parametersForBinding = f.getParametersForBinding();
    XBRLInstanceRootNode irn = f.getContainer().getUnderEvaluationInstance().getInstanceRootNode();
    // Every parameter whose name equals a required name is bound; required names with no matching
    // parameter are skipped.
    for(QName requiredVariable : requiredVariables) {
      for(XBRLVariableResourceUse vru : parametersForBinding) {
        if (vru.getVariableName().equals(requiredVariable)) {
          try {
            XdmValue parameterValue = vru.getLastEvaluatedValue(irn, parametersForBinding);
            // A null value with a recorded evaluation error throws that error; a null value with
            // no error still reaches setVariable.
            if (parameterValue == null) {
              XFValidationException ex = vru.getEvaluationError();
              if (ex != null) throw ex;
            }
            sel.setVariable(vru.getVariableS9APIQName(), parameterValue);
          } catch (SaxonApiException e) {
            // A SaxonApiException stops binding and is rethrown as a runtime exception.
            throw new XFRuntimeException(e);
          }
        }
      }
    }
  }
  
  
  public void bindVariableValues(XPathSelector exec, XBRLVariableSetResource vs) {
    // Only names for which vs has a variable use are bound; both checked exceptions are wrapped as
    // runtime exceptions.
    for(QName qn : requiredVariables) {
      XBRLVariableResourceUse vru = vs.getVariableUse(qn);
      if (vru != null) {
        try {
          exec.setVariable(XMLTools.saxonQName(qn), vs.getVariableValue(qn));
        } catch (XFValidationException e) {
          throw new XFRuntimeException(e);
        } catch (SaxonApiException e) {
          throw new XFRuntimeException(e);
        }
      }
    }
  }
  
  
  
  public String getTestExpression() {
    return testExpression;
  }
  
  
  public Set<QName> getRequiredVariables() {
    return requiredVariables;
  }
  
  
  public void clear() throws Throwable {
    // With exec reset to null, the next prepare recompiles and adds requiredVariables again.
    if (exec != null) {
      exec = null;
    }
    super.clear();
  }
  
}
