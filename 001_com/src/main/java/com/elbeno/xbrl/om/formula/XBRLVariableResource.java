/*
 * Base for formula variables: it reads variable names from arcs, indexes a variable's filters by
 * aspect for each variable set, converts values to the declared 'as' type, and compiles
 * expressions while declaring undeclared variables one at a time. The shared state is
 * variableDataBySet, keyed by variable set. readFilters(container) fills the entry for a set.
 * hasRelativeFilters, getKeysAspectsFiltered and getAllAspectsFiltered read the entry for the set
 * under evaluation, so they expect readFilters to have run for it first. getFilters instead builds
 * a temporary entry under the null key when none exists.
 */
package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.aspects.Aspects;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveFilterAspectModelMismatch;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveNoCustomFunctionSignature;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveParameterTypeMismatch;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveUnresolvedDependency;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveVariableNameResolutionFailure;
import com.elbeno.xbrl.om.formula.filters.XBRLAspectCoverFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLDimensionFilterAbstract;
import com.elbeno.xbrl.om.formula.filters.XBRLFormulaFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLRelativeFilter;
import com.elbeno.xbrl.util.EmptySet;
import com.elbeno.xbrl.util.XMLTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.ItemTypeFactory;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;

import org.apache.log4j.Logger;

public abstract class XBRLVariableResource extends XBRLFormulaResource implements XBRLVariableFormulaEvaluable {
  protected static Logger log = Logger.getLogger(XBRLVariableResource.class);
  private static final long serialVersionUID = -4226024728866212690L;
  public static final QName name = new QName("name");
  public static final QName order = new QName("order");
  public static final QName bindAsSequence = new QName("bindAsSequence");
  public static final QName as = new QName("as");
  private static final QName xmlqName = new QName("http://www.w3.org/2001/XMLSchema","QName");
  /**
   * Filter data per variable set; the null key holds a temporary entry built by getFilters. The
   * map is transient, so readObject rebuilds it empty.
   */
  private transient Map<XBRLVariablesHolder, VariableData> variableDataBySet = new HashMap<XBRLVariablesHolder, VariableData>();
  protected XBRLVariableType variableType;
  
  
  public XBRLVariableResource(DTSContainer container) {
    super(container);
  }
  
  
  public XBRLVariableResource(XBRLFormulaProcessor f, XBRLExtendedLink parentLink, XMLFragment xmlResource) {
    super(f, parentLink,xmlResource);
  }
  
  
  public XBRLVariableResource(XBRLFormulaProcessor f, XBRLResource resource) {
    super(f, resource);
  }

  
  public XBRLVariableResource(XBRLFormulaResource r) {
    super(r);
  }


  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // Transient fields come back null after deserialization, so the map must be recreated here
    // before any filter lookup.
    variableDataBySet = new HashMap<XBRLVariablesHolder, VariableData>();
  }

  
  public XBRLVariableResourceUse getUse(XBRLRelationship relationship, XBRLVariablesHolder container) 
  throws XFValidationException
  {
    QName variableName = getVariableName(relationship);

    XBRLVariableResourceUse variableUse = new XBRLVariableResourceUse(variableName, this, container);
    return variableUse;
  }
  
  
  /**
   * An unprefixed name becomes a name with no namespace and the same local part. A name that has a
   * prefix but an empty namespace URI fails resolution.
   */
  private QName getVariableName(XBRLRelationship r) 
  throws XFxbrlveVariableNameResolutionFailure 
  {
    QName variableName = r.getAttributeQNameValue(name);
    if (variableName.getPrefix().length() == 0) {
      // unprefixed names are taken as having no namespace
      variableName = new QName("", variableName.getLocalPart());
    } 
    
    if (variableName.getNamespaceURI().length() == 0 &&
      variableName.getPrefix().length() > 0) {
      throw new XFxbrlveVariableNameResolutionFailure(variableName);
    }
    
    return variableName;
  }
  
  
  public boolean isBindAsSequence() {
    return getAttributeBooleanValue(bindAsSequence, false);
  }

  
  /**
   * When the set under evaluation has no entry, readFilters(null) builds one under the null key
   * and its validation errors are ignored. That entry skips aspect-model checks and has no
   * relative filters, and the finally block removes it.
   */
  public List<XBRLFilterUse> getFilters(Aspect a) {
    XBRLVariablesHolder container = getProcessor().getUnderEvaluationVariableSet();    
    VariableData vd = variableDataBySet.get(container);
    boolean bTemporaryData = false;
    if (vd == null) {
      bTemporaryData = true;
    }
    
    try {
      if (vd == null || vd.htFiltersByAspect == null) {
        try {
          readFilters(null);
        } catch (XFValidationException e) { }        
        
        if (vd == null) {
          vd = variableDataBySet.get(null);
        }
      }
      
      List<XBRLFilterUse> l = vd.htFiltersByAspect.get(a);
      // For DIMENSION the result starts as a copy of the stored list, so the index isn't changed.
      // It then gains the list of every dimension-keyed aspect. For example, DIMENSION→[f1] and a
      // dimension d→[f2] give [f1, f2] before sorting.
      if (a.equals(Aspects.DIMENSION)) {
        if (l != null) {
          l = new LinkedList<XBRLFilterUse>(l);
        }
        for(Map.Entry<Aspect, List<XBRLFilterUse>> me : vd.htFiltersByAspect.entrySet()) {
          if (me.getKey().isDimension()) {
            if (l == null) {
              l = new LinkedList<XBRLFilterUse>();
            } 
            l.addAll(me.getValue());
          }
        }
      }
      
      if (l == null) {
        return new LinkedList<XBRLFilterUse>();
      } else {
        // For other aspects this sorts the stored list itself in place.
        Collections.sort(l);
        return l;
      }
    } finally {
      // Only an entry that this call created under the null key is removed.
      if (bTemporaryData) {      
        variableDataBySet.remove(null);
      }
    }
  }
  

  protected boolean hasRelativeFilters(XBRLVariablesHolder underEvaluationVariableSet) {
    VariableData vd = variableDataBySet.get(underEvaluationVariableSet);
    // Reads the entry stored by readFilters for this set.
    return vd.bHasRelativeFilters;
  }
  
  
  public Set<Aspect> getKeysAspectsFiltered() {
    XBRLVariablesHolder container = getProcessor().getUnderEvaluationVariableSet();
    VariableData vd = variableDataBySet.get(container);
    return vd.htFiltersByAspect.keySet();
  }
  
  
  public Set<Aspect> getAllAspectsFiltered() {
    XBRLVariablesHolder container = getProcessor().getUnderEvaluationVariableSet();
    VariableData vd = variableDataBySet.get(container);
    if (vd.allAspectsFiltered == null) {
      return EmptySet.newInstance();
    } else {
      return vd.allAspectsFiltered;
    }
  }
  
  
  /**
   * Returns false when unsatisfiedAspect is already filtered. For DIMENSION it is true only if a
   * dimension filter names filterAspect, or an aspect cover filter covers it with the use's cover
   * flag. For any other aspect it returns true.
   */
  public boolean hasFilterAspect(Aspect unsatisfiedAspect, Aspect filterAspect) {    
    XBRLVariablesHolder container = getProcessor().getUnderEvaluationVariableSet();
    VariableData vd = variableDataBySet.get(container);
    
    if (vd.htFiltersByAspect == null) {
      try {
        readFilters(null);
      } catch (XFValidationException e) { }
    }
    
    if (vd.allAspectsFiltered != null && vd.allAspectsFiltered.contains(unsatisfiedAspect)) {
      return false;
    }
    
    if (unsatisfiedAspect.equals(Aspects.DIMENSION)) {
      boolean bReturn = false;
      
      List<XBRLFilterUse> l = vd.htFiltersByAspect.get(Aspects.DIMENSION);
      if (l != null) {
        for (XBRLFilterUse f : l) {
          XBRLFormulaFilter f2 = f.getFilter();
          if (f2 instanceof XBRLDimensionFilterAbstract) {
            if (((XBRLDimensionFilterAbstract) f2).getDimension().equals(filterAspect)) {
              bReturn = true;
              break;
            }
          } else if (f2 instanceof XBRLAspectCoverFilter) {
            XBRLAspectCoverFilter acf = (XBRLAspectCoverFilter) f2;
            if (acf.isCoveringDimension(filterAspect, f.isCover())) {
              bReturn = true;
              break;
            }
          }
        }
      }
      return bReturn;
    }
    return true;
  }
  
  
  protected void readFilters(XBRLVariablesHolder container) throws XFValidationException {
    VariableData vd = new VariableData();
    // The entry is stored before the arcs are read, so a thrown mismatch still leaves a partly
    // filled entry for this key.
    variableDataBySet.put(container, vd);
    HashMap<Aspect, List<XBRLFilterUse>> hashtable = new HashMap<Aspect, List<XBRLFilterUse>>();
    vd.htFiltersByAspect = hashtable;
    
    List<XBRLFormulaFilter> formulaFilters = new LinkedList<XBRLFormulaFilter>();
    List<XBRLRelationship> filterRelationships = new LinkedList<XBRLRelationship>();
    for (Iterator iterator = getFromRelationships(getProcessor().getVariableFilterArcroleType()); iterator.hasNext();) {
      XBRLRelationship r = (XBRLRelationship) iterator.next();
      XMLFragment x = r.getTo();
      if ( x instanceof XBRLFormulaFilter ) {
        XBRLFormulaFilter filter = (XBRLFormulaFilter) x;
        
        // Aspect-model checks run only for a real set, and aspect cover filters are exempt. A
        // non-dimensional set rejects dimension and non-XDT segment or scenario aspects. A
        // dimensional set rejects complete segment or scenario aspects.
        if (container != null && !(filter instanceof XBRLAspectCoverFilter)) {
          if (container.getAspectModel() == XBRLVariablesHolder.ModelType.MODEL_NON_DIMENSIONAL) {
            for (Aspect a : filter.getRelatedAspect()) {
              if (a.getCode() == Aspects.AspectCode.DIMENSION) {
                throw new XFxbrlveFilterAspectModelMismatch();
              }              
            }
            if (filter.getRelatedAspect().contains(Aspects.NONXDTSCENARIO)) throw new XFxbrlveFilterAspectModelMismatch();
            if (filter.getRelatedAspect().contains(Aspects.NONXDTSEGMENT)) throw new XFxbrlveFilterAspectModelMismatch();
          } else {
            if (filter.getRelatedAspect().contains(Aspects.COMPLETESCENARIO)) throw new XFxbrlveFilterAspectModelMismatch();
            if (filter.getRelatedAspect().contains(Aspects.COMPLETESEGMENT)) throw new XFxbrlveFilterAspectModelMismatch();
          }
        }
        
        
        // Relative filters are held back until every other filter has been indexed, because they
        // need the full set of aspects already covered.
        if (filter instanceof XBRLRelativeFilter) {
          vd.bHasRelativeFilters = true;
          formulaFilters.add(filter);
          filterRelationships.add(r);
        } else {          
          Set<Aspect> aspectSet = filter.getRelatedAspect();
          if (vd.allAspectsFiltered == null) {
            vd.allAspectsFiltered = new HashSet<Aspect>();
          }
          vd.allAspectsFiltered.addAll(aspectSet);
          storeFilterByAspect(r, filter, aspectSet, vd);
        }                     
      } else if (!(x instanceof XBRLVariablePrecondition)) {
        if (x instanceof XMLFragment) {
          throw new RuntimeException("Unimplemented resource " + x.getNodeName().toString());
        }
        if (log.isDebugEnabled()) {
          log.debug("undefined filter " + x.getNodeName().toString());
        }
      }
      
    }
    
    // relative filters now
    
    if (container == null) {
      // With a null key, relative filters are never indexed and bHasRelativeFilters may be true
      // with no matching entries.
      return;
    }
    
    // Both lists were filled together, so walking them in step pairs each relative filter with its
    // own arc.
    Iterator<XBRLRelationship> irs = filterRelationships.iterator();
    for (XBRLFormulaFilter filter : formulaFilters) {
      XBRLRelationship r = irs.next();
      Set<Aspect> wouldAspectsUnsatisfied = null;
      if (container.getAspectModel() == XBRLVariablesHolder.ModelType.MODEL_DIMENSIONAL) {
        wouldAspectsUnsatisfied = new HashSet<Aspect>(Aspects.ALLDIMENSIONALASPECTS);
      } else {
        wouldAspectsUnsatisfied = new HashSet<Aspect>(Aspects.ALLNONDIMENSIONALASPECTS);
      }
      if (vd.allAspectsFiltered != null) {
        wouldAspectsUnsatisfied.removeAll(vd.allAspectsFiltered);
      }
      ((XBRLRelativeFilter) filter).setCoveredAspects(vd.allAspectsFiltered);
      Set<Aspect> set = filter.getRelatedAspect();
      if (vd.allAspectsFiltered == null) {
        vd.allAspectsFiltered = new HashSet<Aspect>();
      }
      vd.allAspectsFiltered.addAll(set);
      
      storeFilterByAspect(r, filter, set, vd);
    }
  }

  
  /**
   * A new filter use goes into the list of each related aspect and also into the Aspects.NULL
   * list, which thus holds every filter once. A filter on {concept, period} creates three uses.
   */
  private void storeFilterByAspect(XBRLRelationship r, XBRLFormulaFilter filter, Set<Aspect> set, VariableData vd) {
    for (Aspect a : set) {
      List<XBRLFilterUse> aspectFilters = vd.htFiltersByAspect.get(a);
      if(aspectFilters == null) {
        aspectFilters = new LinkedList<XBRLFilterUse>();
        vd.htFiltersByAspect.put(a, aspectFilters);
      }
      aspectFilters.add(XBRLFilterUse.createFilterUse(getProcessor(), r, filter));
    }
    List<XBRLFilterUse> aspectFilters = vd.htFiltersByAspect.get(Aspects.NULL);
    if (aspectFilters == null) {
      aspectFilters = new LinkedList<XBRLFilterUse>();
      vd.htFiltersByAspect.put(Aspects.NULL, aspectFilters);
    }
    aspectFilters.add(XBRLFilterUse.createFilterUse(getProcessor(), r, filter));
  }
  
  
  /**
   * Without an 'as' attribute the value is returned unchanged. An atomic value is copied as the
   * demanded subtype, then rebuilt from its string form with that type. A non-atomic value is
   * rebuilt from instanceVal's string value.
   */
  public XdmValue adjustValueAccordingToType(XdmValue xdmValue, XdmItem instanceVal) 
  throws XFValidationException 
  {
    QName qn = getAttributeQNameValue(as);
    if (qn == null) {
      return xdmValue;
    } else {
      try {
        XdmItem xdmValContent2;
        QName q = qn;
        ItemTypeFactory itf = new ItemTypeFactory(this.getContainer().getConfiguration());

        // QName values are kept as they are when the declared type is xs:QName
        if (instanceVal.getUnderlyingValue() instanceof QNameValue && q.equals(xmlqName)) {
          return instanceVal;
        }
        
        if (xdmValue instanceof XdmAtomicValue) {
          XdmAtomicValue xdmValContent = (XdmAtomicValue) xdmValue;
          Sequence ctx = xdmValContent.getUnderlyingValue();
          ItemType demandedType = itf.getAtomicType(XMLTools.saxonQName(q));
          ctx = ((AtomicValue) ctx).copyAsSubType(
              (AtomicType) demandedType.getUnderlyingItemType())
              .asAtomic();

          xdmValContent2 = new XdmAtomicValue(
            ((AtomicValue) ctx).getStringValue(), 
            itf.getAtomicType(XMLTools.saxonQName(q)));
        } else {
          xdmValContent2 = new XdmAtomicValue(instanceVal.getStringValue(), 
            itf.getAtomicType(XMLTools.saxonQName(q)));
        }
        return xdmValContent2;
      } catch(SaxonApiException ex) {
        // XPTY0004 or a ValidationException cause means a parameter type mismatch, and other coded
        // XPath errors become validation errors. The namespace-sensitive message is also a
        // mismatch, and any other failure returns the unconverted value.
        if(ex.getCause() instanceof XPathException &&
            ((XPathException)ex.getCause()).getErrorCodeLocalPart() != null) {
          if(((XPathException)ex.getCause()).getErrorCodeLocalPart().equals("XPTY0004") || 
            ex.getCause() instanceof ValidationException) {
            throw new XFxbrlveParameterTypeMismatch(ex.getCause());
          } else {
            throw new XFValidationException((XPathException)ex.getCause());
          }
        } else if (ex.getCause() instanceof XPathException &&
            "Requested type is namespace-sensitive".equals(ex.getMessage())) {
          throw new XFxbrlveParameterTypeMismatch(new XPathException("Cannot convert types:" + ex.getMessage()));
        } else {
          return xdmValue;
        }
      } 
    }
  }


  /**
   * Compiles expression, declaring each undeclared variable the compiler reports, until it
   * compiles. Each pass adds one new name, so a name is never reported twice. A reported name
   * not found in alreadyHandledVariables, the bindable names of vh plus global parameters when that
   * property is true, is thrown as an unresolved dependency. Referenced names are added to vul.
   */
  protected XPathExecutable compileExpressionAndCollectRequiredVariables(
  XBRLVariablesHolder vh, QName variableName, String expression, Collection<QName> vul) 
  throws XFValidationException
  {
    // Names the compiler may be asked to declare: the bindable names of vh, plus global parameters
    // when that property is "true".
    Set<net.sf.saxon.s9api.QName> alreadyHandledVariables = new HashSet<net.sf.saxon.s9api.QName>(vh.getBindableVariableNames());
    if (Boolean.parseBoolean(getContainer().getProperties().getProperty( 
    "http://www.reportingstandard.com/FormulaProcessor/UseGlobalParameters", "false")))
    {
      for(XBRLVariableResourceUse vru : getProcessor().getParametersForBinding()) {
        alreadyHandledVariables.add(vru.getVariableS9APIQName());
      }
    }
      
    // Names declared on the compiler so far; it grows by one each pass.
    Set<net.sf.saxon.s9api.QName> variableUnion = new HashSet<net.sf.saxon.s9api.QName>();
    if (variableName != null) {
      // Taking out the variable's own name makes a reference to itself an unresolved dependency.
      alreadyHandledVariables.remove(XMLTools.saxonQName(variableName));
    }
    
    XPathExecutable exec = null;
    boolean bCauseVarException = false;
    // compile repeatedly, declaring each undeclared variable that is reported until compilation succeeds
    do {
      bCauseVarException = false;
      // Local exception that carries the reported name out of the inner handler to the outer
      // catch.
      class RepeatCompilationException extends Exception {
        RepeatCompilationException(XFxbrlveUnresolvedDependency e) {
          super(e);
        }
        public net.sf.saxon.s9api.QName getVariable() {
          return ((XFxbrlveUnresolvedDependency) getCause()).getVariable();
        }
        private static final long serialVersionUID = -3128539429523711170L;
      }
      
      try {
        // A new compiler each pass, so it holds exactly the names in variableUnion.
        XPathCompiler compiler = getFPXPathCompiler(getXPathNamespaceContext(), this, true);
        for (net.sf.saxon.s9api.QName v : variableUnion) {
          compiler.declareVariable(v);
        }
        try {
          exec = compiler.compile(expression);

          IndependentContext ic = ((IndependentContext) compiler.getUnderlyingStaticContext());
          // After a successful compile, the variables in the compiler's stack frame map are
          // appended to vul.
          for(StructuredQName qname : (List<StructuredQName>) (List) ic.getStackFrameMap().getVariableMap()) {
            QName vn = null;
            vn = qname.toJaxpQName();
            vul.add(vn);
          }
        } catch (SaxonApiException e1) {
          Throwable cause = e1.getCause();
          if (cause instanceof XPathException) {
            // The name follows '$'. If '{' comes next, the URI runs up to the first '}' and the
            // local name is the rest, so "${ns}a" gives URI "ns" and local "a"; otherwise "$b"
            // gives local "b" with no namespace.
            if (cause.getMessage().startsWith("Undeclared variable in XPath expression: ")) {
              int indexOfSignum = cause.getMessage().indexOf('$');
              net.sf.saxon.s9api.QName vqn;
              if (cause.getMessage().substring(indexOfSignum+1, indexOfSignum+2).equals("{")) {
                int indexOfCloseCurly = cause.getMessage().indexOf('}');
                String uri = cause.getMessage().substring(indexOfSignum+2, indexOfCloseCurly);
                String localName = cause.getMessage().substring(indexOfCloseCurly+1);
                vqn = new net.sf.saxon.s9api.QName(uri, localName);
              } else {
                String name = cause.getMessage().substring(indexOfSignum+1);
                vqn = new net.sf.saxon.s9api.QName(name);
              }

              throw new RepeatCompilationException(new XFxbrlveUnresolvedDependency(vqn, expression));
            } else if (e1.getMessage().startsWith("XPath syntax error") && 
              e1.getCause() instanceof XPathException &&
              !((XPathException) e1.getCause()).getErrorCodeLocalPart().equals("XPST0017")) {
              throw new XFValidationException((XPathException) e1.getCause());
            } else if (e1.getCause() instanceof XPathException &&
              ((XPathException) e1.getCause()).getErrorCodeLocalPart().equals("FORG0006")) {
              throw new XFValidationException((XPathException) e1.getCause());
            } else if (e1.getCause() instanceof XPathException &&
              ((XPathException) e1.getCause()).getErrorCodeLocalPart().equals("XPST0003")) {
              if (e1.getMessage().startsWith("Prefix ") && 
                e1.getMessage().endsWith(" has not been declared")) {
                throw new XFValidationException(new XPathException(e1.getCause().getMessage() , "XPST0081", ((XPathException) e1.getCause()).getXPathContext()));
              }
              throw new XFValidationException((XPathException) e1.getCause());
            } else if (e1.getCause() instanceof XPathException &&
            ((XPathException) e1.getCause()).getErrorCodeLocalPart().equals("XPST0081")) {
              throw new XFValidationException((XPathException) e1.getCause());
            } else {
              throw new XFxbrlveNoCustomFunctionSignature(expression, e1.getCause());
            }
          }
        } catch (Exception ex) {
          log.warn(ex);
        }
      } catch (RepeatCompilationException ex) {
        bCauseVarException = true;          
        // A name that is not a variable of the set (or a global parameter) cannot be declared.
        if (!alreadyHandledVariables.contains(ex.getVariable())) {
          throw (XFxbrlveUnresolvedDependency) ex.getCause();
        } else {
          variableUnion.add(ex.getVariable());
          alreadyHandledVariables.remove(ex.getVariable());
        }            
      }
    } while(bCauseVarException);
    
    return exec;
  }

  
  public XBRLVariableType getVariableType() {
    return variableType;
  }
  

  public abstract String getExpression();
  
  
  public void clear()
  throws Throwable
  {
    // Each entry's sets and lists are emptied before the map itself is cleared.
    for(VariableData vd : variableDataBySet.values()) {
      vd.clear();
    }
    variableDataBySet.clear();
    super.clear();
  }
  
  
  /**
   * Filter index for one variable set, filled by readFilters.
   */
  private static class VariableData {
    /**
     * Null until the first filter is indexed; getAllAspectsFiltered returns an empty set in that
     * case.
     */
    private Set<Aspect> allAspectsFiltered = null;
    /**
     * Filter uses per aspect, plus an Aspects.NULL list holding every filter.
     */
    private HashMap<Aspect, List<XBRLFilterUse>> htFiltersByAspect = null;
    private boolean bHasRelativeFilters = false;  
    
    private void clear() {
      if (allAspectsFiltered != null) {
        allAspectsFiltered.clear();
        allAspectsFiltered = null;
      }
      if (htFiltersByAspect != null) {
        htFiltersByAspect.clear();
        htFiltersByAspect = null;
      }
    }
  }
  
}
