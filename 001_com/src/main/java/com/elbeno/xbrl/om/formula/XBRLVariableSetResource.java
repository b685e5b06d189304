/*
 * Provides the shared machinery of formula variable sets, which reads the set's variables, aspect
 * model, implicit-filtering flag, preconditions and filters from the link's relationships and then
 * drives variable binding. Variables go into a name-sorted map keyed by Saxon QName, and a
 * duplicate name aborts reading; the other lists are filled either by the second constructor or
 * lazily on first use. bindCycle first checks the prepared preconditions whose dependencies are
 * all among the processor's variables. It then repeatedly advances a lazily built XBRLVariableTree
 * until a combination is accepted or the tree runs out. Bound values reach Saxon selectors through
 * the bind methods, and compileFormulaExpression maps Saxon compile errors onto formula validation
 * exceptions. clear() drops every cached structure so it can be rebuilt on demand.
 */
package com.elbeno.xbrl.om.formula;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.aspects.Aspect;
import com.elbeno.xbrl.om.exLinks.XBRLExtendedLink;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLResource;
import com.elbeno.xbrl.om.formula.errors.XFRuntimeException;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlfeUndefinedSAV;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveCyclicDependencies;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveDuplicateVariableNames;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveNoCustomFunctionSignature;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveUnknownAspectModel;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveUnresolvedDependency;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveVariableSetFilterTargetError;
import com.elbeno.xbrl.om.formula.filters.XBRLFormulaFilter;
import com.elbeno.xbrl.om.formula.filters.XBRLRelativeFilter;
import com.elbeno.xbrl.om.formula.util.VariablesLoopController;
import com.elbeno.xbrl.om.formula.util.XBRLVariableTree;
import com.elbeno.xbrl.om.formula.util.XFIImplicitFilterOptimizer;
import com.elbeno.xbrl.om.formula.util.XPathHelper;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.taxonomy.XBRLArcroleType;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * Common representation of variable set resources: holds the variables, filters and preconditions
 * of the set and drives their binding.
 *
 */
public abstract class XBRLVariableSetResource extends XBRLFormulaResource implements XBRLVariablesHolder,
        HasUncoveredAspectValueResolver, HasFallbackValueResolver, HasUncoveredDimensionalAspectsResolver,
        HasUncoveredNonDimensionalAspectsResolver
{
    public static final Logger log = LogManager.getLogger(XBRLVariableSetResource.class);
    private static final long serialVersionUID = 8300322414759229626L;

    /* aspect model */
    public final static QName aspectModel=new QName("aspectModel"); //$NON-NLS-1$
    /**
     * Chooses between the two model types returned by getAspectModel; it stays false until
     * readAspectModel finds the exact value "dimensional".
     */
    private boolean bDimensional = false;

    /**
     * Accepts only the two exact attribute values; an absent attribute gives null, which matches
     * neither equals test and so throws XFxbrlveUnknownAspectModel, as does a value in another
     * case such as "Dimensional".
     */
    private void readAspectModel() throws XFValidationException
    {
        String sAM = getAttributeValue(aspectModel);

        if ("non-dimensional".equals(sAM)) {
            bDimensional = false;
        } else if ("dimensional".equals(sAM)) {
            bDimensional = true;
        } else {
            throw new XFxbrlveUnknownAspectModel(sAM);
        }
    }

    @Override
    public ModelType getAspectModel()
    {
        if  (bDimensional) {
            return ModelType.MODEL_DIMENSIONAL;
        } else {
            return ModelType.MODEL_NON_DIMENSIONAL;
        }
    }

    /**
     * Reads only the aspect model and the implicit-filtering flag, so the variable map,
     * precondition list and filter collection stay null here. Variables and preconditions are read
     * later on demand, but filters are not, so getFilters returns null for objects built this way.
     */
    public XBRLVariableSetResource(XBRLFormulaProcessor processor, XBRLExtendedLink container, XMLFragment source) throws XFValidationException
    {
        super(processor, container, source);
        readAspectModel();
        readImplicitFiltering();
    }

    /**
     * Reads the parts in a fixed order, so a duplicate variable name or an unknown aspect model
     * throws out of the constructor before preconditions and filters are collected.
     */
    public XBRLVariableSetResource(XBRLFormulaProcessor processor, XBRLResource source) throws XFValidationException
    {
        super(processor, source);

        readVariables();
        readAspectModel();
        readImplicitFiltering();
        readPreconditions();
        readFilters();
    }

    public final static QName implicitFiltering = new QName("implicitFiltering"); //$NON-NLS-1$
    /**
     * Stays false when the attribute is absent; Boolean.parseBoolean yields true only for "true"
     * in any letter case, so a value such as "1" also leaves implicit filtering off.
     */
    private boolean bImplicitFiltering=false;
    private void readImplicitFiltering()
    {
        String sImpFil = getAttributeValue(implicitFiltering);
        if (sImpFil!=null)
        {
            bImplicitFiltering = Boolean.parseBoolean(sImpFil);
        }
    }

    /**
     * Rebuilds the filter collection from the variable-set filter arcs. Because it is a TreeSet,
     * filter uses are ordered by their own comparison and two uses that compare equal are kept
     * once. A target that is not a formula filter is added to the container's validation report
     * instead of thrown, so the remaining arcs are still read.
     */
    private void readFilters()
    {
        vFilters = new TreeSet<>();
        Iterator<XBRLRelationship> itFilters = getFromRelationships(getProcessor().getVariableSetFilterArcroleType());
        while (itFilters.hasNext())
        {
            XBRLRelationship relFilter = itFilters.next();
            XMLFragment xfToFilter = relFilter.getTo();
            if (xfToFilter instanceof XBRLFormulaFilter)
            {
                XBRLFormulaFilter fil = (XBRLFormulaFilter)xfToFilter;
                XBRLFilterUse filUse = XBRLFilterUse.createFilterUse(getProcessor(), relFilter, fil);
                vFilters.add(filUse);
            }
            else
            {
                getContainer().getValidationReport().addException(new
                        XFxbrlveVariableSetFilterTargetError(relFilter, xfToFilter));
            }
        }
    }

    @Override
    public boolean isImplicitFilter() {
        return bImplicitFiltering;
    }


    /**
     * Created on the first bind cycle and kept between calls, so each bindCycle call continues
     * from the tree's current position rather than starting over; clear() discards it.
     */
    protected transient XBRLVariableTree    tree = null;

    /**
     *
     * Note: returns false also when wasn't possible to find a valid tuple of values for the variable bindings.
     *
     * @return false if preconditions were not met.
     * @throws XFValidationException
     */
    public boolean bindCycle(XPathHelper xph) throws XFValidationException
    {
        // The global preconditions are checked once per call, before any binding work; a false
        // result returns without creating or advancing the tree.
        if (!evaluateGlobalPreconditions()) {
            return false;
        }

        boolean ret=false;
        // Each pass tries one binding. The loop stops at the first accepted binding or when the
        // tree reports no further combination, so a false return means either a failed
        // precondition or an exhausted tree.
        do
        {
            ret = bindCycleLocal(xph);
            getContainer().shouldStop();
            if (log.isTraceEnabled())
            {
                log.trace("Bind cycle, return value is " + ret); //$NON-NLS-1$
            }
            if (ret)
            {
                if (log.isTraceEnabled())
                {
                    log.trace("Preconditions passed"); //$NON-NLS-1$
                }
                return true;
            }
        } while (!ret && tree.hasNext());
        return ret;
    }

    /**
     * Evaluates the preconditions that depend only on the variables collected by the processor.
     *
     * @return true if preconditions are met
     * @throws XFValidationException
     */
    private boolean evaluateGlobalPreconditions() throws XFValidationException
    {
        // Collects every variable name known to the processor; the LinkedHashSet keeps their order
        // and drops repeats. Passing null as the excluded name selects every prepared group whose
        // whole dependency closure lies within these names.
        Set<QName> varIds = new LinkedHashSet<>();
        getProcessor().collectVariables(varIds);
        List<PreconditionAndSelector> localPrecs = getPreconditions(varIds, null);
        // A null list means no prepared group qualified, which also happens when preconditions
        // were never prepared, so the set is treated as passing.
        if (localPrecs == null) {
            return true;
        } else {
            for (PreconditionAndSelector pas : localPrecs)
            {
                if (!evaluatePrecondition(pas))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     *
     * @return all associated variable-resource uses
     */
    public Collection<XBRLVariableResourceUse> getVariableResourceUses() {
        // Returns the live values view of the variable map, in its name order, so later changes to
        // the map show through.
        return htVariables.values();
    }

    /**
     * Builds and initializes the variable evaluation tree on first use.
     *
     * @return the evaluation tree, or null if its initialization produced no binding
     * @throws XFValidationException if there are formula executions errors.
     */
    private XBRLVariableTree computeEvaluationTree() throws XFValidationException
    {
        // The tree is assigned to the field and handed to the optimizer before initialize runs. If
        // initialization yields no binding, null is returned this time, but the stored tree is
        // returned without re-initializing on later calls.
        if (tree == null) {
            tree = new XBRLVariableTree(this);
            getXFIImplicitFilterOptimizer().setTree(tree);
            XPathHelper xph = getProcessor().getXPathHelper();

            if (!tree.initialize(xph.getContextProvider(), getProcessor().getParametersForBinding())) {
                if (log.isTraceEnabled()) {
                    log.trace("Tree Initialization: No binding"); //$NON-NLS-1$
                }
                return null;
            }
        }
        return tree;
    }

    /**
     * Attempts one binding step and reports whether the resulting values are acceptable. A false
     * result makes bindCycle try again while the tree has more combinations.
     */
    private boolean bindCycleLocal(XPathHelper xph) throws XFValidationException
    {
        if (log.isTraceEnabled())
        {
            log.trace("Starting a new bind cycle"); //$NON-NLS-1$
        }

        if (computeEvaluationTree() == null) {
            return false;
        }

        getContainer().shouldStop();

        // With implicit filtering, an active sub-partitioning lets the step skip a fresh tree bind
        // cycle and only take the next combination from the implicit-filter controller. Otherwise
        // the tree must first bind a new cycle successfully.
        if (isImplicitFilter() )
        {
            if (log.isTraceEnabled())
            {
                log.trace("Implicit Filters: Processing aspects on variables"); //$NON-NLS-1$
            }

            if (tree.hasActiveSubPartitioning() || tree.bindCycle(xph.getContextProvider(), getProcessor().getParametersForBinding()))
            {
                VariablesLoopController.ClsVariableSetCombinationsIterator itCombs = tree.getImplicitFilterController(this);

                // At most one combination is taken per step. When the controller has none, the
                // variables keep the values the tree bound.
                if (itCombs.hasNext()) {
                    // New combination and information about which variables
                    // were actually updated:
                    XdmValue[] vars = itCombs.next();
                    // Only the variables the iterator names are overwritten, position by position,
                    // with the matching entries of the combination array.
                    replaceVariables(itCombs.getVariableNames(), vars);
                }
            } else
            {
                if (log.isTraceEnabled())
                {
                    log.trace("Implicit Filters: Binding cycle generated an invalid combination"); //$NON-NLS-1$
                }
                return false;
            }

        } else {
            // Without implicit filtering, the tree's own bind cycle alone decides whether this
            // step produced a combination.
            if (!tree.bindCycle(xph.getContextProvider(), getProcessor().getParametersForBinding())) {
                if (log.isTraceEnabled())
                {
                    log.trace("Implicit Filters: Binding cycle generated an invalid combination"); //$NON-NLS-1$
                }
                return false;
            }
            if (log.isTraceEnabled())
            {
                log.trace("Skipping implicit filters processing"); //$NON-NLS-1$
            }
        }

        // Starts true when the set has no variables, so an empty set is accepted after a
        // successful tree cycle.
        boolean isBound = htVariables.values().isEmpty();
        boolean varsAreBinded = false;
        // Acts as an AND over the fact variables only, and stays true just when every fact
        // variable was evaluated by fallback.
        boolean fallbackSucceeded = true; //it has to be true initially
        for (XBRLVariableResourceUse varUse : htVariables.values())
        {
            if (varUse.getVariableResource() instanceof XBRLVariableFact)
            {
                varsAreBinded = true;
                if (fallbackSucceeded) {
                    // Once one fact variable is found not to use fallback, the flag becomes false
                    // and the guard stops further updates.
                    fallbackSucceeded &= varUse.isFallBackEvaluation();
                }
            }
            // Records whether any variable of any kind was evaluated.
            isBound |= varUse.isEvaluated();
        }

        // if every fact variable fell back, another binding should be tried
        return !(varsAreBinded && fallbackSucceeded) && (isBound || !varsAreBinded);
    }

    /**
     * Replace the variables given in varNames with the values in v.
     */
    private void replaceVariables(QName[] varNames,
        XdmValue[] v)
    {
        // The two arrays are parallel; v needs at least as many entries as varNames. Lookup goes
        // through getVariableUse, so a name that is not a set variable resolves to the processor's
        // parameter of that name.
        int i, c = varNames.length;
        for (i = 0; i < c; ++i)
        {
            getVariableUse(varNames[i]).replaceLastEvaluatedValue(v[i]);
        }
    }

    /**
     * Binds the last evaluated values of the required variables to the xpath selector. If retaining of used
     * facts is enabled via the RetainUsedFacts property, a trace of the variable binding is returned, otherwise
     * returns null;
     */
    public TraceVariablesBind bindLastEvaluatedVariableValues(XPathSelector xsSelector,
        Collection<QName> requiredVars,
        XdmValue contextNode)
    {
        // The property is read on every call; when it is missing, parseBoolean gives false, no
        // trace is built and the method returns null.
        boolean retain = Boolean.parseBoolean(getContainer().getProperties().getProperty(
            "http://www.reportingstandard.com/FormulaProcessor/RetainUsedFacts"));

        TraceVariablesBind varTree = retain ? new TraceVariablesBind(contextNode) : null;

        for (XBRLVariableResourceUse varUse : htVariables.values())
        {
            if (log.isTraceEnabled())
            {
                log.trace("Binding variable " + varUse.getVariableName()); //$NON-NLS-1$
            }

            // The value is computed for every variable, required or not, so the trace can record
            // it. All variable uses are passed along so that evaluation can consult the rest of
            // the set.
            XdmValue varValue = varUse.getLastEvaluatedValue(this, htVariables.values());
            boolean required = requiredVars.contains(varUse.getVariableName());
            if (retain)
            {
                // Every variable of the set enters the trace, marked with whether the expression
                // needed it.
                TraceVariablesBind.TraceVariable t = new TraceVariablesBind.TraceVariable(varUse.getVariableName(), required);
                varTree.add(t);
                t.setEvaluatedValue(varValue);
            }
            if (required)
            {
                // A null value leaves the selector's existing binding for that name unchanged
                // rather than clearing it.
                if (varValue != null)
                {
                    if (log.isTraceEnabled())
                    {
                        log.trace("last evaluated value is: " + XMLTools.removeNamespaceDeclarations(varValue.getUnderlyingValue().toString())); //$NON-NLS-1$
                    }
                    try
                    {
                        xsSelector.setVariable(varUse.getVariableS9APIQName(), varValue);
                    }
                    catch (SaxonApiException e)
                    {
                        // A Saxon failure to set one variable is logged and the loop goes on with
                        // the others.
                        log.error(e);
                    }
                }
                else
                {
                    if (log.isTraceEnabled())
                    {
                        log.trace("last evaluated value is null. No value changed");
                    }
                }

            }
            else
            {
                if (log.isTraceEnabled())
                {
                    log.trace("Not a required variable");
                }
            }
        }
        return varTree;
    }

    /**
     * Binds processor parameters only for the required names that are not variables of this set.
     * Names are converted to Saxon QNames for the map lookup. When several parameters share the
     * name, each is set in turn on the selector.
     */
    public void bindParameters(XPathSelector xsSelector,
        Collection<QName> requiredVars)
    {
        for (QName varName : requiredVars)
        {
            if (htVariables.containsKey(XMLTools.saxonQName(varName)))
            {
                // variables of this set take precedence over parameters of the same name
            }
            else
            {
                for (XBRLVariableResourceUse param : getProcessor().getParametersForBinding())
                {
                    if (param.getVariableName().equals(varName))
                    {
                        try
                        {
                            xsSelector.setVariable(param.getVariableS9APIQName(), param.getLastEvaluatedValue(
                                    this, htVariables.values()));
                        }
                        catch (SaxonApiException e)
                        {
                            log.error(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Variables are declared in an XPathCompiler. The parameter declareNamespaces indicates whether we should
     * also declare the namespaces.
     *
     * @return the extra declared variables
     * @throws XFValidationException
     */
    public Collection<QName> declareVariables(XPathCompiler xpc,
        boolean declareNamespaces,
        boolean declareSetVariables,
        QName idVarExcluded) throws XFValidationException
    {
        // Holds javax QNames of everything already declared, so a name is declared in the compiler
        // at most once.
        Collection<QName> varIds = new HashSet<>(); // to avoid duplicates

        if (idVarExcluded != null)
        {
            // Adding the excluded name first makes declareVariableSetVariables treat it as already
            // declared and skip it. Removing it afterwards keeps it out of the result. For
            // example, with variables a and b and b excluded, only a is declared and {a} is
            // returned.
            varIds.add(idVarExcluded);
        }

        if (declareNamespaces)
        {
            XBRLFormulaProcessor.declareNamespaces(this, xpc);
        }

        if (declareSetVariables)
        {
            declareVariableSetVariables(xpc, varIds);
        }

        if (idVarExcluded != null)
        {
            varIds.remove(idVarExcluded);
        }
        // Contains only the set variables declared by this call; it is empty when
        // declareSetVariables is false.
        return varIds;
    }

    /**
     * Declares each set variable in the compiler by its Saxon name, while membership in varIds is
     * tested with the javax form of the same name. The variables are read first when the map has
     * not been built yet.
     */
    private void declareVariableSetVariables(XPathCompiler xpc,
        Collection<QName> varIds) throws XFValidationException
    {
        // declare the current variables
        if (htVariables == null) {
            readVariables();
        }

        for (net.sf.saxon.s9api.QName varId : htVariables.keySet())
        {
            QName jqn = XMLTools.javaxQName(varId);
            if (!varIds.contains(jqn))
            {
                xpc.declareVariable(varId);
                varIds.add(jqn);
            }
        }

    }

    /**
     * Preconditions linked by the variable-set precondition arcs, in arc order, before
     * preparation.
     */
    private transient List<XBRLVariablePrecondition> vPreconditions = null;
    private transient Collection<XBRLFilterUse> vFilters = null;
    /**
     * Groups the prepared preconditions by the transitive closure of the variables each one
     * requires, so preconditions with the same closure share a list; getPreconditions selects from
     * it by set containment.
     */
    private transient Map<Set<QName>, List<PreconditionAndSelector>> preparedPreconditions = null;

    /**
     * Collects the preconditions attached to this variable set.
     */
    private void readPreconditions()
    {
        // Reuses the list if it exists. When the processor has no precondition arcrole type, the
        // list is left empty but non-null.
        if (vPreconditions == null)
        {
            vPreconditions = new LinkedList<>();
        }
        else
        {
            vPreconditions.clear();
        }

        XBRLArcroleType arc = getProcessor().getVariableSetPreconditionArcroleType();
        if (arc == null)
        {
            return;
        }
        Iterator<XBRLRelationship> itVsPre = getFromRelationships(arc);
        while (itVsPre.hasNext())
        {
            XBRLRelationship relPre = itVsPre.next();
            XBRLResource preTo = (XBRLResource)relPre.getTo();
            // Targets that are not variable preconditions are skipped without any report.
            if (preTo instanceof XBRLVariablePrecondition)
            {
                XBRLVariablePrecondition var = (XBRLVariablePrecondition)preTo;
                vPreconditions.add(var);
            }
        }
    }

    /**
     * Compiles each precondition against the given variable set into a reusable selector, then
     * files it under the closure of its required variables. For example, a precondition needing
     * {a}, where a needs b, lands under the key {a,b}. Any earlier preparation is discarded first.
     */
    protected void preparePreconditions(XBRLVariableSetResource xvs) throws XFValidationException
    {
        if (vPreconditions == null)
        {
            readPreconditions();
        }
        if (preparedPreconditions == null)
        {
            preparedPreconditions = new HashMap<>();
        }
        else
        {
            preparedPreconditions.clear();
        }
        if (log.isTraceEnabled() && !vPreconditions.isEmpty())
        {
            log.trace("Preparing preconditions");
        }
        for (XBRLVariablePrecondition precondition : vPreconditions)
        {
            if (log.isTraceEnabled() && !vPreconditions.isEmpty())
            {
                log.trace("  Precondition: '" + XBRLResource.getResourceIdentifier(precondition) + "' Expression: '"
                        + precondition.getTestExpression() + "'");
            }
            PreconditionAndSelector pre = new PreconditionAndSelector();
            pre.pre = precondition;
            pre.sel = precondition.prepare(xvs);
            Set<QName> required = recurseAddDependencies(pre.pre.getRequiredVariables());
            List<PreconditionAndSelector> lst = preparedPreconditions.get(required);
            if (lst == null)
            {
                lst = new LinkedList<>();
                preparedPreconditions.put(required, lst);
            }
            lst.add(pre);
        }
        if (log.isTraceEnabled() && !vPreconditions.isEmpty())
        {
            log.trace("Preconditions prepared");
        }
    }

    /**
     * Expands a set of names to a fixed point. Each round adds the requirements of every name that
     * is a variable of this set, and recursion stops when a round adds nothing. For example, {a}
     * with a needing b and b needing c grows to {a,b} and then to {a,b,c}, and the third round
     * returns. Names that are not set variables, such as parameters, are kept but not expanded.
     * Growth is bounded by the number of names, so cycles still terminate.
     */
    private Set<QName> recurseAddDependencies(Set<QName> vars)
    {
        Set<QName> ret = new HashSet<>(vars);
        int l = ret.size();
        for (QName qn : vars)
        {
            XBRLVariableResourceUse vru = htVariables.get(XMLTools.saxonQName(qn));
            if (vru != null)
            {
                ret.addAll(vru.getVariablesRequired());
            }
        }
        if (ret.size() == l)
        {
            return ret;
        }
        else
        {
            return recurseAddDependencies(ret);
        }
    }

    /**
     * Preparation is triggered here only while vPreconditions is null. Otherwise the method uses
     * whatever an earlier preparePreconditions call stored, and with nothing stored it returns
     * true.
     */
    public boolean evaluatePreconditions() throws XFValidationException
    {
        if (vPreconditions == null)
        {
            preparePreconditions(this);
        }

        if (preparedPreconditions != null)
        {
            // Flattens every group regardless of its dependency key. The HashMap gives no fixed
            // group order, and evaluation stops at the first failing precondition.
            List<PreconditionAndSelector> lst = new LinkedList<>();
            for (List<PreconditionAndSelector> tmp : preparedPreconditions.values())
            {
                lst.addAll(tmp);
            }
            for (PreconditionAndSelector pas : lst)
            {
                if (!evaluatePrecondition(pas))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     *
     * @param pas the prepared precondition and its selector
     * @return true if the precondition test is satisfied
     * @throws XFValidationException
     */
    public boolean evaluatePrecondition(PreconditionAndSelector pas) throws XFValidationException
    {
        // Binds parameters and then this set's current values into the precondition's selector,
        // and evaluates its effective boolean value with the instance document as context item.
        XBRLFormulaProcessor fp = getProcessor();
        XBRLInstanceRootNode xirn = fp.getContainer().getUnderEvaluationInstance().getInstanceRootNode();

        pas.pre.bindParameters(pas.sel);
        pas.pre.bindVariableValues(pas.sel, this);
        // Installs this set as the processor's fallback and uncovered-aspect resolvers while the
        // test runs. The previous resolvers are kept so the finally block can restore them even
        // when evaluation throws.
        HasFallbackValueResolver hfvr = fp.setUnderEvaluationHasFallbackValue(this);
        HasUncoveredDimensionalAspectsResolver hudar = fp.setUnderEvaluationUncoveredDimensionalAspects(this);
        HasUncoveredNonDimensionalAspectsResolver hunar = fp.setUnderEvaluationUncoveredNonDimensionalAspects(this);

        try {
            pas.sel.setContextItem(xirn.getDocument());
            if (pas.sel.effectiveBooleanValue()) {
                return true;
            }
        } catch (SaxonApiException ex) {
            // XPath errors that carry an error code become formula validation exceptions; any
            // other Saxon failure is rethrown unchecked.
            if (ex.getCause() instanceof XPathException && ((XPathException)ex.getCause()).getErrorCodeLocalPart() != null) {
                throw new XFValidationException((XPathException)ex.getCause());
            } else {
                throw new RuntimeException(ex);
            }
        } finally {
            fp.setUnderEvaluationHasFallbackValue(hfvr);
            fp.setUnderEvaluationUncoveredDimensionalAspects(hudar);
            fp.setUnderEvaluationUncoveredNonDimensionalAspects(hunar);
        }

        return false;
    }

    /**
     * Checks the variables, repeating until every variable has been accepted.
     *
     * @throws XFValidationException
     */
    protected void checkVariables() throws XFValidationException
    {
        // Runs passes over the variables still waiting. Each accepted variable is added to
        // visited, which later checks receive, and the loop ends only when a pass leaves no
        // variable unaccepted.
        List<XBRLVariableResourceUse> vars = new LinkedList<>(htVariables.values());
        Set<net.sf.saxon.s9api.QName> visited = new HashSet<>();
        do
        {
            vars = checkVariables(vars, visited);
        } while (!vars.isEmpty());
    }

    private List<XBRLVariableResourceUse> checkVariables(List<XBRLVariableResourceUse> vars,
        Set<net.sf.saxon.s9api.QName> visited) throws XFValidationException
    {
        List<XBRLVariableResourceUse> vars2 = new LinkedList<>();

        for (XBRLVariableResourceUse varUse : vars)
        {
            if (!varUse.checkVariable(visited))
            {
                vars2.add(varUse);
            }
            else
            {
                visited.add(varUse.getVariableS9APIQName());
            }
        }

        return vars2;
    }

    /**
     * Walks the dependency graph depth-first from one variable. An unknown name, or a dependency
     * that is not a variable of this set, ends that branch silently.
     */
    public void checkCyclicDependencies(QName varId) throws XFValidationException
    {
        HashSet<QName> hsCheck = new HashSet<>();
        XBRLVariableResourceUse currentVar = htVariables.get(XMLTools.saxonQName(varId));
        recurseCheckCyclicDependencies(hsCheck, currentVar);
    }

    private void recurseCheckCyclicDependencies(HashSet<QName> hsCheck,
        XBRLVariableResourceUse currentVarUse) throws XFValidationException
    {
        if (currentVarUse == null)
        {
            return;
        }
        checkCyclicVariable(hsCheck, currentVarUse.getVariableName());

        for (QName aqName : currentVarUse.getVariablesRequired())
        {
            XBRLVariableResourceUse varUseFromIter = htVariables.get(XMLTools.saxonQName(aqName));
            // Each branch receives its own copy of the path, so only a repeat on the current path
            // counts. If a needs b and c and both need d, nothing is thrown; if a needs b and b
            // needs a, the second visit to a throws XFxbrlveCyclicDependencies.
            recurseCheckCyclicDependencies(new HashSet<>(hsCheck), varUseFromIter);
        }
    }

    private void checkCyclicVariable(HashSet<QName> hsCheck,
        QName varId) throws XFxbrlveCyclicDependencies
    {
        if (hsCheck.contains(varId))
        {
            throw new XFxbrlveCyclicDependencies();
        }
        else
        {
            hsCheck.add(varId);
        }
    }

    /**
     * The variables of this variable set, keyed by variable name.
     */
    private transient Map<net.sf.saxon.s9api.QName, XBRLVariableResourceUse> htVariables =null;
    /**
     * Builds the variable map from the variable-set arcs. Because it is sorted with the Saxon
     * QName comparator, every iteration over variables, including binding, tracing and the
     * uncovered-variable search, follows name order. Targets that are not variable resources are
     * skipped, and a missing arcrole type leaves the map empty.
     */
    private void readVariables() throws XFValidationException
    {
        if (htVariables == null)
        {
            htVariables = new TreeMap<>(XMLTools.SxQNameComparatorINSTANCE);
        }
        else
        {
            htVariables.clear();
        }

        if (log.isTraceEnabled())
        {
            log.trace("Reading formula variables:");
        }

        XBRLArcroleType arcroleType = getProcessor().getVariableSetArcroleType();
        if (arcroleType == null) {
            return;
        }
        Iterator<XBRLRelationship> itSetVariables = getFromRelationships(arcroleType);
        while (itSetVariables.hasNext())
        {
            XBRLRelationship relSetVariable = itSetVariables.next();
            XBRLResource xResourceVariable = (XBRLResource)relSetVariable.getTo();
            if (!(xResourceVariable instanceof XBRLVariableResource))
            {
                continue;
            }
            XBRLVariableResource varResource = (XBRLVariableResource)xResourceVariable;

            XBRLVariableResourceUse varUse = varResource.getUse(relSetVariable, this);

            net.sf.saxon.s9api.QName myVarName = XMLTools.saxonQName(varUse.getVariableName());
            if (log.isTraceEnabled())
            {
                log.trace("  " + myVarName); //$NON-NLS-1$
            }
            // A second variable with the same name aborts reading with
            // XFxbrlveDuplicateVariableNames; the entries already added remain in the map.
            if (htVariables.containsKey(myVarName))
            {
                throw new XFxbrlveDuplicateVariableNames(this, myVarName);
            }
            htVariables.put(myVarName, varUse);
        }
        if (log.isTraceEnabled())
        {
            log.trace("End of formula variables.");
        }
    }

    /**
     * Reads the variables on first use. This method declares no checked exception, so a validation
     * failure while reading is wrapped in XFRuntimeException.
     */
    @Override
    public XBRLVariableResourceUse getVariableUse(QName qVarName)
    {
        if (htVariables == null)
        {
            try
            {
                readVariables();
            }
            catch (XFValidationException e)
            {
                throw new XFRuntimeException(e);
            }
        }
        net.sf.saxon.s9api.QName sqn = XMLTools.saxonQName(qVarName);
        XBRLVariableResourceUse res = htVariables.get(sqn);
        if (res != null) {
            return res;
        }
        // we should consider possible parameters
        return getProcessor().getParameterForBinding(qVarName);
    }

    /**
     * @param qVarName - the name of the variable to search for.
     * @return the XBRLVariableFormulaEvaluable that is declared under the given qVarName parameter, either
     *         as a variable of this XBRLVariableSetResource or as a parameter; null if there is none.
     */
    @Override
    public XBRLVariableFormulaEvaluable getVariableResource(QName qVarName)
    {
        XBRLVariableResourceUse vru = getVariableUse(qVarName);
        if (vru == null) {
            return null;
        }
        return vru.getVariableResource();
    }

    @Override
    public XdmValue getVariableValue(QName qVarName) throws XFValidationException
    {
        // Returns null for a name that is neither a set variable nor a parameter; otherwise the
        // value is computed with the whole set's variable uses.
        final XBRLVariableResourceUse vru = getVariableUse(qVarName);
        if (vru == null) {
            return null;
        }
        XdmValue v = vru.getLastEvaluatedValue(this, htVariables.values());
        return v;
    }

    public XdmValue getVariableValue(QName qName,
        Aspect aspect0) throws XFValidationException
    {
        return getVariableValue(qName, aspect0, null);
    }

    /**
     * The special uncovered name picks the first fact variable, in name order, that leaves the
     * aspect (and dimension) uncovered and has a non-empty evaluation, and returns only its first
     * item. When there is none, XFxbrlfeUndefinedSAV is thrown. Any other name is looked up
     * normally and the aspects are ignored.
     */
    public XdmValue getVariableValue(QName qName,
        Aspect aspect0,
        Aspect dim) throws XFValidationException
    {
        if (XBRLFormula.uncovered.equals(qName))
        {
            XBRLVariableResourceUse vru = null;
            Iterator<XBRLVariableResourceUse> iter = getFactVarsNotCovering(aspect0, dim);
            if (iter.hasNext()) {
                vru = iter.next();
            }
            if (vru == null) {
                throw new XFxbrlfeUndefinedSAV(qName, aspect0);
            }
            XdmValue ret = vru.getLastEvaluatedValue(this, htVariables.values()).itemAt(0);
            return ret;
        }
        return getVariableValue(qName);
    }

    /**
     * Makes the same choice as the uncovered branch above but returns the whole value, and returns
     * null instead of throwing when no fact variable qualifies.
     */
    @Override
    public XdmValue getUncoveredAspectValue(Aspect asp,
        Aspect dimension) throws XFValidationException
    {
        XBRLVariableResourceUse vru = null;
        Iterator<XBRLVariableResourceUse> iter = getFactVarsNotCovering(asp, dimension);
        if (iter.hasNext()) {
            vru = iter.next();
        }
        if (vru == null)
        {
            return null;
        }
        else return vru.getLastEvaluatedValue(this, htVariables.values());
    }

    /**
     * Unions the uncovered dimensional aspects of all fact variables; the set removes duplicates,
     * and general variables add nothing.
     */
    @Override
    public Collection<QNameValue> getUncoveredDimensionalAspects()
    {
        HashSet<QNameValue> ht = new HashSet<QNameValue>();
        for (XBRLVariableResourceUse vru : htVariables.values())
        {
            XBRLVariableFormulaEvaluable fe = vru.getVariableResource();
            if (fe instanceof XBRLVariableFact)
            {
                ht.addAll(((XBRLVariableFact)fe).getUncoveredDimensionalAspects());
            }
        }
        return ht;
    }

    /**
     * Same union for non-dimensional aspects; each fact variable is asked with this set as its
     * variables holder.
     */
    @Override
    public Collection<StringValue> getUncoveredNonDimensionalAspects()
    {
        HashSet<StringValue> ht = new HashSet<StringValue>();
        for (XBRLVariableResourceUse vru : htVariables.values())
        {
            XBRLVariableFormulaEvaluable fe = vru.getVariableResource();
            if (fe instanceof XBRLVariableFact)
            {
                ht.addAll(((XBRLVariableFact)fe).getUncoveredNonDimensionalAspects(this));
            }
        }
        return ht;
    }

    /**
     * Returns a lazy iterator that always holds the next match in advance. The constructor reads
     * the variables if needed and positions it on the first match.
     */
    private Iterator<XBRLVariableResourceUse> getFactVarsNotCovering(final Aspect asp,
        final Aspect dimension)
            throws XFValidationException
    {
        class Iter implements Iterator<XBRLVariableResourceUse>
        {
            private Iterator<XBRLVariableResourceUse> localIter;
            private XBRLVariableResourceUse next = null;
            private Aspect dimName=null;
            private Aspect aspect;
            public Iter(Aspect aspect, Aspect dimName) throws XFValidationException
            {
                this.dimName = dimName;
                this.aspect = aspect;
                if (htVariables == null)
                {
                    readVariables();
                }
                localIter = htVariables.values().iterator();
                advance();
            }
            /**
             * Skips any variable that is not a fact variable, covers the requested aspect, or has
             * an empty evaluation. Each skip is a recursive call, so depth grows with the number
             * of skipped variables; null marks the end.
             */
            private void advance()
            {
                if (!localIter.hasNext())
                {
                    next = null;
                    return;
                }
                XBRLVariableResourceUse vru = localIter.next();
                XBRLVariableFormulaEvaluable xvfe = vru.getVariableResource();
                if (!(xvfe instanceof XBRLVariableFact))
                {
                    advance();
                    return;
                }

                if (!((XBRLVariableFact)xvfe).isUncovered(aspect, dimName))
                {
                    advance();
                    return;
                }
                if (vru.evaluatedValueSize() == 0)
                {
                    advance();
                    return;
                }
                next = vru;
            }
            @Override
            public boolean hasNext()
            {
                return next != null;
            }
            @Override
            public XBRLVariableResourceUse next()
            {
                // Returns the held match and moves ahead before returning, so hasNext reflects the
                // element after it.
                XBRLVariableResourceUse ans = next;
                advance();
                return ans;
            }
            @Override
            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        }
        return new Iter(asp, dimension);
    }

    /**
     * Compiles each filter's XPath term against the set's variable names so that a bad expression
     * surfaces as an exception; the compiled result is not kept. Relative filters are held back
     * and compiled after all the others.
     */
    public void compileFilters() throws XFValidationException
    {
        List<XBRLFilterUse> cfs = new LinkedList<>();
        for (XBRLFilterUse fil : vFilters)
        {
            if (fil.getFilter() instanceof XBRLRelativeFilter)
            {
                cfs.add(fil);
            }
            else
            {
                String sXPath = fil.getFilter().getXPathTerm(getBindableVariableNames());
                if (log.isTraceEnabled())
                {
                    log.trace("Filter: " + ((XBRLResource)fil.getFilter()).getLabel() + " expression is: " + sXPath);
                }
                compileFormulaExpression(sXPath, false, false);
            }
        }

        for (XBRLFilterUse fil : cfs)
        {
            String sXPath = fil.getFilter().getXPathTerm(getBindableVariableNames());

            if (log.isTraceEnabled())
            {
                log.trace("Filter: " + ((XBRLResource)fil.getFilter()).getLabel() + " expression is: " + sXPath);
            }
            compileFormulaExpression(sXPath, false, false);
        }
    }

    @Override
    public Collection<XBRLFilterUse> getFilters()
    {
        return vFilters;
    }

    /**
     * @param sXPathExpression
     * @param declareNamespaces
     * @param declareSetVariables
     * @return the compiled expression
     * @throws XFValidationException
     */
    public XPathExecutable compileFormulaExpression(String sXPathExpression,
        boolean declareNamespaces,
        boolean declareSetVariables) throws XFValidationException
    {
        try
        {
            // Variables are declared on the compiler before compiling, so declaration choices
            // decide which names the expression may reference.
            XPathCompiler xpc = getFPXPathCompiler(getXPathNamespaceContext(), this, true);
            declareVariables(xpc, declareNamespaces, declareSetVariables, null);
            return xpc.compile(sXPathExpression);
        }
        catch (SaxonApiException ex)
        {
            // Detects an undeclared variable from Saxon's message prefix and reports it as an
            // unresolved dependency.
            if (ex.getCause() instanceof XPathException &&
                ex.getMessage().startsWith("Undeclared variable in XPath expression: "))
            {
                // Undeclared variable in XPath expression: XPST0008: The name a has not been declared as a variable
                throw new XFxbrlveUnresolvedDependency((XPathException)ex.getCause(), sXPathExpression);
            }
            else
            {
                if (ex.getCause() instanceof XPathException)
                {
                    XPathException xpEx = (XPathException)ex.getCause();
                    // Standard XPath errors become plain validation exceptions, except XPST0017
                    // (no function matching that name and arity). That code and any other error
                    // fall through to XFxbrlveNoCustomFunctionSignature.
                    if (xpEx.getErrorCodeNamespace().equals("http://www.w3.org/2005/xqt-errors") &&
                            !xpEx.getErrorCodeLocalPart().equals("XPST0017"))
                    {
                        throw new XFValidationException(xpEx);
                    }
                }
                throw new XFxbrlveNoCustomFunctionSignature(sXPathExpression, ex.getCause());
            }
        }
    }

    @Override
    public Collection<net.sf.saxon.s9api.QName> getBindableVariableNames()
    {
        // Returns the live, name-ordered key set of the variable map; it is null until the
        // variables have been read.
        return htVariables.keySet();
    }

    /**
     * varId has to be a variable of this set, since it is looked up directly in the map without
     * the parameter fallback.
     */
    public void bindVariableValue(net.sf.saxon.s9api.QName varId, XPathSelector xsSelector)
    {
        try
        {
            xsSelector.setVariable(varId, htVariables.get(varId).getLastEvaluatedValue(this, htVariables.values()));
        }
        catch (SaxonApiException e)
        {
            log.error(e);
        }
    }

    /**
     * Reports 0 before the variables have been read, without triggering a read.
     */
    public int getNumberOfVariables()
    {
        if (htVariables == null)
        {
            return 0;
        }
        return htVariables.size();
    }

    public boolean isCovered(QName varName, Aspect aspect)
    {
        // General variables, parameters and unknown names all yield false; only a fact variable's
        // covered aspects are consulted, with this set as holder.
        XBRLVariableFormulaEvaluable xvfe = getVariableResource(varName);
        if (xvfe instanceof XBRLVariableFact)
        {
            XBRLVariableFact xvf = (XBRLVariableFact) xvfe;
            return xvf.getCoveredAspects(this).contains(aspect);
        }
        return false;
    }

    /**
     * Built once on first request and reused until clear(), so later changes to filters or the
     * flag are not reflected.
     */
    private transient XFIImplicitFilterOptimizer optimizer = null;

    @Override
    public XFIImplicitFilterOptimizer getXFIImplicitFilterOptimizer()
    {
        if (optimizer == null)
        {
            optimizer = new XFIImplicitFilterOptimizer(this);
            // The mode set always contains NONE, adds IMPLICIT when implicit filtering is on, and
            // adds VARIABLESETFILTERS only when filters exist and were handed to the optimizer
            // without error. A failure there is logged and only that mode is left out.
            EnumSet<XFIImplicitFilterOptimizer.Mode> modes = EnumSet.of(XFIImplicitFilterOptimizer.Mode.NONE);
            if (isImplicitFilter())
            {
                modes.add(XFIImplicitFilterOptimizer.Mode.IMPLICIT);
            }
            if (vFilters != null && !vFilters.isEmpty())
            {
                try {
                    optimizer.setFilters(vFilters, getBindableVariableNames(), this);
                    modes.add(XFIImplicitFilterOptimizer.Mode.VARIABLESETFILTERS);
                } catch (XFValidationException e) {
                    log.error("Cannot set filters to optimizer", e);
                }
            }
            optimizer.setOptimizationMode(modes);
        }
        return optimizer;
    }

    /**
     * @return the union of the aspects covered by the fact variables among the given variable uses
     */
    public static Set<Aspect> getCoveredAspectsSet(Collection<XBRLVariableResourceUse> vars, XBRLVariablesHolder xvh)
    {
        // Unions the covered aspects of the fact variables only, each resolved against the given
        // holder; an empty collection gives an empty set.
        HashSet<Aspect> ret = new HashSet<>();
        for (XBRLVariableResourceUse var : vars)
        {
            XBRLVariableFormulaEvaluable xvfe = var.getVariableResource();
            if (xvfe instanceof XBRLVariableFact)
            {
                XBRLVariableFact xvf = (XBRLVariableFact) xvfe;
                ret.addAll(xvf.getCoveredAspects(xvh));
            }
        }
        return ret;
    }

    /**
     * Empties and nulls every cached structure before delegating to the superclass. Afterwards the
     * variable map is rebuilt on demand by the lazy paths, while the preconditions and filters
     * come back only through their readers.
     */
    @Override
    public void clear() throws Throwable {
        if (htVariables != null) {
            htVariables.clear();
            htVariables = null;
        }
        if (preparedPreconditions != null) {
            preparedPreconditions.clear();
            preparedPreconditions = null;
        }
        if (vPreconditions != null) {
            vPreconditions.clear();
            vPreconditions = null;
        }
        if (vFilters != null) {
            vFilters.clear();
            vFilters = null;
        }
        if (tree != null) {
            tree.clear();
            tree = null;
        }
        if (requiredVariables != null) {
            requiredVariables.clear();
            requiredVariables = null;
        }
        if (optimizer != null) {
            optimizer = null;
        }
        super.clear();
    }


    protected transient Set<QName> requiredVariables = new LinkedHashSet<>();

    class PairVarAndValue
    {
        XBRLVariableFact var;
        XdmNode value;
    }

    /**
     * Pairs a precondition with the selector compiled for it by prepare; the same selector is
     * reused on each evaluation, with parameters and variables rebound every time.
     */
    public static class PreconditionAndSelector
    {
        public XPathSelector sel;
        public XBRLVariablePrecondition pre;
    }

    /**
     * Selects the groups whose whole dependency closure lies inside vars. A non-null excluded name
     * further keeps only groups that depend on it. For example, with groups {a} and {a,b}, vars
     * {a,b} and excluded b give only the {a,b} group, while vars {a} with null excluded give only
     * {a}. An empty result is returned as null.
     */
    public List<PreconditionAndSelector> getPreconditions(Set<QName> vars, QName excluded)
    {
        LinkedList<PreconditionAndSelector> ret = new LinkedList<>();
        if (preparedPreconditions != null)
        {
            for (Map.Entry<Set<QName>, List<PreconditionAndSelector>> en : preparedPreconditions.entrySet())
            {
                Set<QName> s = en.getKey();
                if (vars.containsAll(s) && (excluded == null || s.contains(excluded)))
                {
                    ret.addAll(en.getValue());
                }
            }
        }
        return ret.isEmpty() ? null : ret;
    }
}
