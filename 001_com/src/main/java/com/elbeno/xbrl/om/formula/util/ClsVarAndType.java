package com.elbeno.xbrl.om.formula.util;

import com.elbeno.xbrl.om.formula.XBRLVariableResourceUse;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Defines a class ClsVarAndType, defining variables that might depend on others.
 * Variables without any requirements can be executed at any time because they do not depend on anything.
 * The other variables must be executed later, because needing data from others.
 */
class ClsVarAndType {
    private XBRLVariableResourceUse var;
    Set<ClsVarAndType> deps = null;
    /**
     * Stays -1 until setGroup assigns a group.
     */
    int group = -1;

    VariableType type;
    Set<QName> reqs;

    public ClsVarAndType(XBRLVariableResourceUse var, Map<QName,Set<QName>> dependencies, Map<QName, Set<QName>> requirements) {
        this.var = var;
        QName varName = var.getVariableName();
        // The set stored in the map is kept, not copied; a missing entry becomes a new empty set
        // that is not put back into the map.
        reqs = requirements.get(varName);
        if (reqs == null) {
            reqs = new HashSet<QName>();
        }
        int nbRequirements = reqs.size();
        // This local shadows the field, so the field stays null until addDep is called.
        Set<QName> deps = dependencies.get(varName);

        int nbDependencies = deps==null?0:deps.size();

        // Requirements and dependencies give the type: neither is INDEPENDENT, only requirements
        // FINAL, only dependencies HEAD, both INTERMEDIATE.
        if (nbRequirements==0 && nbDependencies==0) {
            // Independent.
            type = VariableType.INDEPENDENT;
        } else if (nbRequirements>0 && nbDependencies==0) {
            // Has requirements, and no dependencies.
            type = VariableType.FINAL;
        } else if (nbRequirements==0 && nbDependencies>0) {
            type = VariableType.HEAD;
            // No requirements, has dependencies.
        } else {
            // Has requirements, and has dependencies.
            type = VariableType.INTERMEDIATE;
        }
    }

    public XBRLVariableResourceUse getVar() {
        return var;
    }

    public String toString() {
        return getVar().getVariableName()+" "+type;
    }

    public void addDep(ClsVarAndType dep) {
        if (deps==null) {
            deps = new HashSet<ClsVarAndType>();
        }
        deps.add(dep);
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public boolean dependsOn(QName name) {
        if (deps==null) return false;
        for (ClsVarAndType cvt : deps) {
            // Only direct dependencies are checked, by variable name.
            if (name.equals(cvt.var.getVariableName())) {
                return true;
            }
        }
        return false;
    }

    public int getNumberOfNestedDependencies() {
        // Counts transitive dependencies once each; for example, A depends on B and B on C gives 2
        // for A.
        HashSet<ClsVarAndType> deps = new HashSet<ClsVarAndType>();
        addDeps(deps);
        return deps.size();
    }

    private void addDeps(HashSet<ClsVarAndType> all) {
        if (deps!=null) {
            all.addAll(deps);
            for (ClsVarAndType cvt : deps) {
                cvt.addDeps(all);
            }
        }
    }

}
