/*
 * Orders the variables of a variable set for binding. The constructor computes, for each variable,
 * the transitive set of variables it requires (rReq) and the set of variables that require it
 * (rAft), and rejects any mutual requirement as a cycle. It then peels the variables into numbered
 * groups, where each group requires only earlier groups or names outside the set; group 0 is
 * sorted with VarComparator and later groups keep discovery order. After construction, initialize
 * and bindCycle drive binding through the VariablesLoopController. reset releases all state, and
 * after it the delegating methods cannot be used because the controller is null.
 */
package com.elbeno.xbrl.om.formula.util;

import com.elbeno.xbrl.om.formula.XBRLVariableFact;
import com.elbeno.xbrl.om.formula.XBRLVariableFormulaEvaluable;
import com.elbeno.xbrl.om.formula.XBRLVariableResourceUse;
import com.elbeno.xbrl.om.formula.XBRLVariableSetResource;
import com.elbeno.xbrl.om.formula.XBRLVariableType;
import com.elbeno.xbrl.om.formula.XMLEvaluationContextProvider;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.errors.XFxbrlveCyclicDependencies;
import com.elbeno.xbrl.util.XMLTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

public class XBRLVariableTree
{
    private static final long serialVersionUID = -5090150776760251452L;

    /**
     * For each variable, every variable that requires it directly or through others; it is filled
     * from rReq, so rReq must be complete first.
     */
    private Map<QName, Set<QName>> rAft = new LinkedHashMap<QName, Set<QName>>();

    /**
     * For each variable, the transitive set of variables it requires, never including itself.
     */
    private Map<QName, Set<QName>> rReq = new LinkedHashMap<QName, Set<QName>>();

    // Associated XBRLVariableSetResource.
    private XBRLVariableSetResource set = null;

    /**
     * Type of each variable, recorded when it is placed into a group; null for names that are not
     * in the set.
     */
    private Map<QName, VariableType> htVarNameDependencyType = new HashMap<QName, VariableType>();

    /**
     * Highest group index after construction; -1 when the set has no variables.
     */
    private int maxGroupLevel = -1;

    /**
     * Maps a group index to its variables. Group 0 is a TreeSet ordered by VarComparator, and
     * higher groups keep insertion order.
     */
    private Map<Integer, Set<ClsVarAndType>> variablesByLevel = new HashMap<Integer, Set<ClsVarAndType>>();

    // Contains which variables (names) are evaluated in each group.
    private Map<Integer, Set<QName>> evaluatedByLevel = new HashMap<Integer, Set<QName>>();

    // Variable to in which group variables are evaluated.
    private Map<QName, Integer> variableLevelByVariable = null;

    // Used by method isLastVarWithDependency().
    private Map<QName, ClsVarAndType> varAndTypeByVarName = null;

    /**
     * Count of variable uses in the set, fixed at construction.
     */
    private int numberOfVariables = 0;

    // Variables binding controller
    private VariablesLoopController variablesLoopCtl = null;

    public static Logger log = Logger.getLogger(XBRLVariableTree.class);

    public XBRLVariableTree(XBRLVariableSetResource set) throws XFValidationException
    {
	super();

	this.set = set;

	Set<QName> scopeVariables = new LinkedHashSet<QName>();

	// Names already bound from an enclosing scope; below they are seeded into the evaluated names
	// of group 0.
	this.set.getProcessor().collectVariables(scopeVariables);

	if (log.isTraceEnabled() && !scopeVariables.isEmpty())
	{
	    log.trace("Variables in the scope of this formula evaluation:");

	    for (QName varQN : scopeVariables)
	    {
		log.trace("  Variable name: " + varQN);
	    }

	    log.trace("End of variables. Building dependency tree.");
	}

	Collection<XBRLVariableResourceUse> colVA = set.getVariableResourceUses();

	numberOfVariables = colVA.size();

	ArrayList<XBRLVariableResourceUse> vars = new ArrayList<XBRLVariableResourceUse>(colVA);

	// assign requires and affects

	variablesLoopCtl = new VariablesLoopController();

	// For every variable, get it's dependencies.

	if (log.isTraceEnabled())
	{
	    if (scopeVariables.size() > 0)
	    {
		log.trace("Starting creation of dependency tree. There " + (scopeVariables.size() == 1 ? "is " : "are ") + scopeVariables.size()
			+ " variable" + (scopeVariables.size() != 1 ? "s" : "") + " already resolved");
	    }
	}

	for (XBRLVariableResourceUse varUse : vars)
	{
	    Set<QName> setRequired = getRecursiveRequired(varUse);

	    QName vn = varUse.getVariableName();

	    // The recursive walk can reach the variable itself through a cycle, so it is removed
	    // before the set is stored.
	    setRequired.remove(vn);

	    rReq.put(vn, setRequired);
	}

	// For every variable, get the variables that use it's value.

	for (XBRLVariableResourceUse varUse : vars)
	{
	    // Runs only after every rReq entry exists, because getRecursiveAffectsTo reads
	    // requires.get(start) and throws XFxbrlveCyclicDependencies when two variables require
	    // each other.
	    rAft.put(varUse.getVariableName(), getRecursiveAffectsTo(varUse.getVariableName(), rReq));
	}

	if (log.isTraceEnabled())
	{
	    log.trace("Sorting of " + numberOfVariables + " variables");
	}

	ArrayList<ClsVarAndType> lstVarType = new ArrayList<ClsVarAndType>(numberOfVariables);

	for (XBRLVariableResourceUse varUse : vars)
	{
	    ClsVarAndType varCls = new ClsVarAndType(varUse, rAft, rReq);

	    lstVarType.add(varCls);

	    if (varAndTypeByVarName == null)
	    {
		varAndTypeByVarName = new HashMap<QName, ClsVarAndType>();
	    }

	    varAndTypeByVarName.put(varCls.getVar().getVariableName(), varCls);
	}

	Set<ClsVarAndType> remain = new LinkedHashSet<ClsVarAndType>(lstVarType);

	VarComparator vc = new VarComparator();

	maxGroupLevel = 0;

	// For every variable: Place it into evaluation ordered collection using variableByLevel.

	while (!remain.isEmpty())
	{
	    // Only group 0 is sorted. A TreeSet drops elements that compare equal, which VarComparator
	    // avoids through its final name tie-break.
	    Set<ClsVarAndType> setEval = (maxGroupLevel == 0 ? new TreeSet<ClsVarAndType>(vc) : new LinkedHashSet<ClsVarAndType>());

	    variablesByLevel.put(maxGroupLevel, setEval);

	    // A variable joins this group when none of its reqs is still in remain. Placed variables
	    // leave remain only after the pass, so a variable never shares a group with one it
	    // requires. Example: if b requires a and c requires b, the groups are {a}, {b}, {c}.
	    for (ClsVarAndType var : remain)
	    {
		if (canBeEvaluated(var, remain))
		{
		    var.setGroup(maxGroupLevel);

		    setEval.add(var);

		    QName vn = var.getVar().getVariableName();

		    if (variableLevelByVariable == null)
		    {
			variableLevelByVariable = new HashMap<QName, Integer>();
		    }

		    variableLevelByVariable.put(vn, maxGroupLevel);

		    htVarNameDependencyType.put(vn, var.type);

		    Set<QName> prevEvaluated = evaluatedByLevel.get(maxGroupLevel);

		    if (prevEvaluated == null)
		    {
			prevEvaluated = new LinkedHashSet<QName>();
			evaluatedByLevel.put(maxGroupLevel, prevEvaluated);

			if (maxGroupLevel == 0)
			{
			    // Scope variables are listed before any set variable of group 0, so
			    // isLastVarWithDependency treats them as evaluated first.
			    prevEvaluated.addAll(scopeVariables);
			}
		    }

		    prevEvaluated.add(vn);

		    // Get required variables using the variable reference.

		    Collection<QName> requiredNames = var.getVar().getVariableResource().getVariablesRequired(set);

		    for (QName reqVarQN : requiredNames)
		    {
			// Runs while later groups are still unbuilt, so the check only sees groups up to the
			// current one.
			if (isLastVarWithDependency(reqVarQN, vn))
			{
			    ClsVarAndType reqVarClsVT = varAndTypeByVarName.get(reqVarQN);

			    ClsVarAndType varClsVT = varAndTypeByVarName.get(vn);

			    reqVarClsVT.addDep(varClsVT);
			}
		    }
		}
	    }

	    maxGroupLevel++;

	    remain.removeAll(setEval);
	}

	// Collect variable into run-able order.

	maxGroupLevel--;

	lstVarType.clear();

	if (!variablesByLevel.isEmpty())
	{
	    for (Set<ClsVarAndType> levelVars : variablesByLevel.values())
	    {
		for (ClsVarAndType var : levelVars)
		{
		    lstVarType.add(var);
		}
	    }
	}

	if (log.isDebugEnabled())
	{
	    log.debug("Variable evaluations in order of evaluation:");

	    int idx = 1;

	    for (Set<ClsVarAndType> levelVars : variablesByLevel.values())
	    {
		for (ClsVarAndType var : levelVars)
		{
		    log.debug("  " + idx + " " + var.getVar().getVariableName());

		    idx++;
		}
	    }
	}

	// Now remove evaluated variable names from lower group to the upper
	// group.

	Set<QName> tmpNames = new HashSet<QName>();

	// Walks the groups from highest to lowest and removes from each lower group any name already
	// listed in a higher one, so every name ends up in its highest group. For example, a scope
	// variable seeded into group 0 that is also placed in group 2 is kept only in group 2.
	for (int idx = maxGroupLevel; idx >= 0; idx--)
	{
	    Set<QName> prevNames = evaluatedByLevel.get(idx);

	    prevNames.removeAll(tmpNames);

	    tmpNames.addAll(prevNames);
	}

	// For each variable, log the variables that it depends on and the
	// ones that depend on it.

	Map<QName, Set<QName>> dependendedFrom = new HashMap<QName, Set<QName>>();

	for (ClsVarAndType var : lstVarType)
	{
	    QName varQN = var.getVar().getVariableName();

	    // rReq holds transitive sets, so the trace below also lists indirect requirements.
	    Collection<QName> requiredBy = rReq.get(varQN);

	    if (requiredBy == null)
	    {
		requiredBy = new HashSet<QName>();
	    }

	    if (log.isTraceEnabled())
	    {
		Collection<QName> requiredTo = rAft.get(varQN);

		if (requiredTo == null)
		{
		    requiredTo = new HashSet<QName>();
		}

		log.trace("Variable " + varQN + " is " + var.type + " " + (var.getVar().isFallbackDefined() ? "with" : "without") + " fallback value");

		if (requiredBy.size() > 0)
		{
		    StringBuilder sbSet = new StringBuilder();

		    for (QName requiredQN : requiredBy)
		    {
			if (sbSet.length() != 0)
			{
			    sbSet.append(", ");
			}

			sbSet.append(requiredQN.toString());
		    }

		    log.trace(" Depends on " + sbSet.toString());
		}

		if (requiredTo.size() > 0)
		{
		    StringBuilder sbSet = new StringBuilder();

		    for (QName affectedQN : requiredTo)
		    {
			if (sbSet.length() != 0)
			{
			    sbSet.append(", ");
			}

			sbSet.append(affectedQN.toString());
		    }

		    log.trace(" Value used by " + sbSet.toString());
		}
	    }

	    // Link requirements collected with this time also to other
	    // end.

	    for (QName required : requiredBy)
	    {
		Set<QName> set2 = dependendedFrom.get(required);

		if (set2 == null)
		{
		    set2 = new HashSet<QName>();

		    dependendedFrom.put(required, set2);
		}

		set2.add(varQN);
	    }
	}
    }

    private boolean canBeEvaluated(ClsVarAndType var, Set<ClsVarAndType> setRemain)
    {
	// A null reqs means the variable has no requirements. Names outside the set never block,
	// because remain holds only the set's own variables.
	if (var.reqs == null)
	{
	    return true;
	}

	for (ClsVarAndType var2 : setRemain)
	{
	    if (var.reqs.contains(var2.getVar().getVariableName()))
	    {
		return false;
	    }
	}

	return true;
    }

    /**
     * Depth-first collection of every name reachable through getVariablesRequired, in discovery
     * order. Each name enters the set once, which stops the walk on cycles, and names with no use
     * in the set are kept but not expanded. Example: if c requires b and b requires a, the result
     * for c is {b, a}.
     */
    Set<QName> getRecursiveRequired(XBRLVariableResourceUse start)
    {
	return getRecursiveRequired(start, new LinkedHashSet<QName>());
    }

    private Set<QName> getRecursiveRequired(XBRLVariableResourceUse start, Set<QName> fullRequires)
    {
	QName required[] = start.getVariableResource().getVariablesRequired(set).toArray(new QName[0]);

	for (QName rVar : required)
	{
	    if (fullRequires.add(rVar))
	    {
		XBRLVariableResourceUse rVarUse = set.getVariableUse(rVar);
		if (rVarUse != null)
		{
		    getRecursiveRequired(rVarUse, fullRequires);
		}
	    }
	}

	return fullRequires;
    }

    /**
     * Collects every variable that requires start, directly or through others. For example, if b
     * requires a and c requires b, the result for a is {b, c}. The requirement sets are already
     * transitive, so a variable that start requires and that requires start is a cycle.
     */
    private Set<QName> getRecursiveAffectsTo(QName start, Map<QName, Set<QName>> requires) throws XFValidationException
    {
	Set<QName> fullAffects = new LinkedHashSet<QName>();

	for (Map.Entry<QName, Set<QName>> stringSetEntry : requires.entrySet())
	{
	    if (stringSetEntry.getValue().contains(start))
	    {
		// Example: if a requires b and b requires a, then after self-removal a's set is {b} and
		// b's set is {a}, so this throws.
		if (requires.get(start).contains(stringSetEntry.getKey()))
		{
		    throw new XFxbrlveCyclicDependencies();
		}

		if (fullAffects.add(stringSetEntry.getKey()))
		{
		    // The identity check stops recursion on the start name itself.
		    if (start != stringSetEntry.getKey())
		    {
			fullAffects.addAll(getRecursiveAffectsTo(stringSetEntry.getKey(), requires));
		    }
		}
	    }
	}

	return fullAffects;
    }

    /**
     * Advances the loop controller by one step, then reports whether binding is finished. It
     * returns true when there are no groups, when any variable's isEvaluated is true, or when no
     * variable is a fact variable. Once the flag is set, the break ends only the current group,
     * and each later group stops after its first variable.
     */
    public boolean bindCycle(XMLEvaluationContextProvider xctx, List<XBRLVariableResourceUse> vars) throws XFValidationException
    {
	// Can be canceled at any point.
	set.getContainer().shouldStop();

	boolean areFactVariables = false;

	if (variablesLoopCtl.hasNext())
	{
	    variablesLoopCtl.next();
	}

	boolean allDisabled = variablesByLevel.size() == 0;

	for (int i = 0; i <= maxGroupLevel; i++)
	{
	    Set<ClsVarAndType> variablesForGroup = variablesByLevel.get(i);
	    for (ClsVarAndType clsVarAndType : variablesForGroup)
	    {
		if (clsVarAndType.getVar().getVariableResource() instanceof XBRLVariableFact)
		{
		    areFactVariables = true;
		}

		allDisabled |= clsVarAndType.getVar().isEvaluated();

		if (allDisabled)
		{
		    break;
		}
	    }
	}

	// With no fact variables in the variable set, report the set as done.
	if (!allDisabled && !areFactVariables)
	{
	    allDisabled = true;
	}

	return allDisabled;
    }

    public boolean hasNext()
    {
	return variablesLoopCtl.hasNext();
    }

    public boolean hasActiveSubPartitioning()
    {
	return variablesLoopCtl.hasActiveSubPartitioning();
    }

    public VariablesLoopController.ClsVariableSetCombinationsIterator getImplicitFilterController(XBRLVariableSetResource varSetRes)
    {
	return variablesLoopCtl.getImplicitFilterController(varSetRes);
    }

    Set<ClsVarAndType> getVariablesInLevel(int level)
    {
	return variablesByLevel.get(level);
    }

    int getNumberOfVariables()
    {
	return numberOfVariables;
    }

    /**
     * Returns the uses in group order: group 0 in VarComparator order, later groups in insertion
     * order.
     */
    List<XBRLVariableResourceUse> getBindableVariableNames()
    {
	List<XBRLVariableResourceUse> lstVarResUse = new LinkedList<XBRLVariableResourceUse>();

	for (int i = 0; i <= maxGroupLevel; i++)
	{
	    Set<ClsVarAndType> setGCA = variablesByLevel.get(i);

	    for (ClsVarAndType var : setGCA)
	    {
		lstVarResUse.add(var.getVar());
	    }
	}

	return lstVarResUse;
    }

    XBRLVariableSetResource getVariableSetResource()
    {
	return set;
    }

    /**
     * Returns the transitive dependants, or null for a name that is not a variable of the set.
     */
    public Set<QName> getDependants(QName varName)
    {
	return rAft.get(varName);
    }

    public VariableType getVariableDependencyType(QName varName)
    {
	return htVarNameDependencyType.get(varName);
    }

    /**
     * Hands this tree and the variable uses to the controller. Returns true when the controller
     * has a next combination, otherwise whether the initial binding alone is valid.
     */
    public boolean initialize(XMLEvaluationContextProvider xctx, List<XBRLVariableResourceUse> vars) throws XFValidationException
    {
	if (log.isTraceEnabled())
	{
	    log.trace("Initialization started");
	}

	variablesLoopCtl.initialize(this, xctx, vars);

	if (log.isTraceEnabled())
	{
	    log.trace("Initialization finished");
	}

	if (variablesLoopCtl.hasNext())
	{
	    return true;
	}
	else
	{
	    return variablesLoopCtl.isValidInitialBinding();
	}
    }

    /**
     * Resets each variable use and drops every map, the controller and the set. Afterwards
     * hasNext, bindCycle, initialize and the filter accessor hit the null controller, so the tree
     * must be built again.
     */
    public void reset()
    {
	for (Set<ClsVarAndType> variables : variablesByLevel.values())
	{
	    for (ClsVarAndType var : variables)
	    {
		XBRLVariableResourceUse varUse = var.getVar();

		if (varUse != null)
		{
		    varUse.reset();
		}
	    }
	}

	variablesByLevel.clear();

	variablesLoopCtl = null;
	evaluatedByLevel.clear();

	htVarNameDependencyType.clear();

	rAft.clear();
	rReq.clear();

	if (varAndTypeByVarName != null)
	{
	    varAndTypeByVarName.clear();
	    varAndTypeByVarName = null;
	}

	if (variableLevelByVariable != null)
	{
	    variableLevelByVariable.clear();
	    variableLevelByVariable = null;
	}

	set = null;
    }

    public void clear()
    {
	reset();
    }

    /**
     * Decides whether varQN is the last variable that needs depVarQN. Starting at the group of
     * depVarQN and going up to maxGroupLevel, it checks the names listed after depVarQN within a
     * group; afterVariable resets for each group, so only the group holding depVarQN can match. A
     * later name whose dependsOn(varQN) is true makes the answer false. The constructor must
     * already have placed a variable, because variableLevelByVariable is created lazily.
     */
    public boolean isLastVarWithDependency(QName depVarQN, QName varQN)
    {
	Integer level = variableLevelByVariable.get(depVarQN);

	if (level == null)
	{
	    // Some functions do filtering using nested variables, whose
	    // value is not included in variable set.
	    return false;
	}
	else
	{
	    while (level <= maxGroupLevel)
	    {
		Set<QName> evaluatedVars = evaluatedByLevel.get(level);

		boolean afterVariable = false;

		for (QName evaluatedVar : evaluatedVars)
		{
		    if (!afterVariable && evaluatedVar.equals(depVarQN))
		    {
			afterVariable = true;
		    }
		    else
		    {
			if (afterVariable)
			{
			    ClsVarAndType fromVarClsVT = varAndTypeByVarName.get(evaluatedVar);

			    if (fromVarClsVT.dependsOn(varQN))
			    {
				return false;
			    }
			}
		    }
		}

		level++;
	    }
	}

	return true;
    }

    public Set<QName> getRequired(QName varName)
    {
	return rReq.get(varName);
    }

    /**
     * Orders group 0 as follows: variables without a fallback value first; then, between two fact
     * variables, fewer filtered aspects; then fewer nested dependencies; then XBRLVariableType
     * with the operands swapped, so higher sorts first; then VariableType ascending; and last by
     * QName.
     */
    private static class VarComparator implements Comparator<ClsVarAndType>
    {
	public int compare(ClsVarAndType var1, ClsVarAndType var2)
	{
	    if (var1 == var2)
	    {
		return 0;
	    }
	    else
	    {
		XBRLVariableResourceUse r1 = var1.getVar();
		XBRLVariableResourceUse r2 = var2.getVar();

		boolean hasValue1 = r1.isFallbackDefined();
		boolean hasValue2 = r2.isFallbackDefined();

		// Example: a variable with a fallback compared against one without returns 1, so it sorts
		// after.
		if (hasValue1 && !hasValue2)
		{
		    return 1;
		}

		if (hasValue2 && !hasValue1)
		{
		    return -1;
		}

		XBRLVariableFormulaEvaluable var = r1.getVariableResource();
		XBRLVariableFormulaEvaluable var2Eval = r2.getVariableResource();

		XBRLVariableType vt1 = var.getVariableType();
		XBRLVariableType vt2 = var2Eval.getVariableType();

		// Fact variables are compared by the aspects they filter.
		if (vt1 == XBRLVariableType.FACT && vt2 == XBRLVariableType.FACT)
		{
		    Set<? extends QName> xpaths1 = ((XBRLVariableFact) var).getAllAspectsFiltered();
		    Set<? extends QName> xpaths2 = ((XBRLVariableFact) var2Eval).getAllAspectsFiltered();

		    int countAll1 = xpaths1.size();
		    int countAll2 = xpaths2.size();

		    Set<QName> cxpaths1 = new HashSet<QName>(xpaths1);
		    cxpaths1.retainAll(xpaths2);
		    int commonCount1 = cxpaths1.size();

		    Set<QName> cxpaths2 = new HashSet<QName>(xpaths2);
		    cxpaths2.retainAll(xpaths1);
		    int commonCount2 = cxpaths2.size();

		    if (commonCount1 != commonCount2)
		    {
			return Integer.compare(commonCount1, commonCount2);
		    }

		    if (countAll1 != countAll2)
		    {
			return Integer.compare(countAll1, countAll2);
		    }
		}

		int countCompare = Integer.compare(var1.getNumberOfNestedDependencies(), var2.getNumberOfNestedDependencies());

		if (countCompare != 0)
		{
		    return countCompare;
		}

		if (vt1 != vt2)
		{
		    return vt2.compareTo(vt1);
		}

		VariableType vrt1 = var1.type;
		VariableType vrt2 = var2.type;

		if (vrt1 != vrt2)
		{
		    return vrt1.compareTo(vrt2);
		}

		QName qn1 = r1.getVariableName();
		QName qn2 = r2.getVariableName();

		return XMLTools.QNameComparatorINSTANCE.compare(qn1, qn2);
	    }
	}
    }
}
