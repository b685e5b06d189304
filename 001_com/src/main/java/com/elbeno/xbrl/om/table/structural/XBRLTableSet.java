/*
 * Expands one table definition into a list of structural tables, one per combination of parameter
 * values. The constructor turns each parameter key into uses of one shared parameter and collects
 * them into an evaluation universe. It then walks that universe's Cartesian product through
 * CartesianProductSequencer, and each EvaluationSet yields one XBRLStructuralTable; a definition
 * with no parameters yields a single table with a null set. createModel then lays out every table,
 * or only the one a property selects, into a tableSet model fragment. The table definition is
 * reset after each table is built and after each successful layout.
 */
package com.elbeno.xbrl.om.table.structural;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.formula.XBRLVariableParameter;
import com.elbeno.xbrl.om.formula.XBRLVariableResourceUse;
import com.elbeno.xbrl.om.formula.functions.errors.XFException;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLInstanceRootNode;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.definition.XBRLTable;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.layout.XBRLTableLayout;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;

public class XBRLTableSet extends LinkedList<XBRLStructuralTable> {
    private static final long serialVersionUID = -8933168198115868821L;

    private XBRLTable tableDef;

    public XBRLTableSet(XBRLTable t) throws XTValidationException, XFException {
        this.tableDef = t;
        // Create the dataset universe of the expansion
        EvaluationUniverse universe = new EvaluationUniverse();
        for (Set<QName> paramKey : tableDef.getParameterKeys()) {
            // The parameter is looked up by the first name in the set, and every name in that set
            // gets a use bound to that same parameter.
            QName qName = paramKey.iterator().next();
            XBRLVariableParameter lastParam = t.getParameter(qName);
            List<XBRLVariableResourceUse> paramUses = new LinkedList<XBRLVariableResourceUse>();
            for (QName paramQName : paramKey) {
                XBRLVariableResourceUse use = new XBRLVariableResourceUse(XMLTools.javaxQName(paramQName), lastParam, null);
                paramUses.add(use);
            }
            universe.put(paramKey, paramUses);
        }

        // An empty universe would give the sequencer zero dimensions, so this case is handled
        // separately and produces exactly one table.
        if (universe.isEmpty()) {
            // For tables without any parameter evaluation
            add(new XBRLStructuralTable(tableDef, null));
            tableDef.resetTable();
        } else {
            // Find the instance to evaluate expressions upon
            XBRLInstance underEvaluationInstance = t.getProcessor().getContainer().getUnderEvaluationInstance();
            // Iterate through evaluation sets
            for (EvaluationSet set : GeneralIterable.asIterator(
                    new CartesianProductSequencer(universe, underEvaluationInstance == null ? null : underEvaluationInstance.getDocumentRootNode()))) {
                // Create a table for each evaluation set
                XBRLStructuralTable structuralTable = new XBRLStructuralTable(t, set);
                add(structuralTable);
                tableDef.resetTable();
            }
        }
    }

    public XBRLTable getTableDefinition() {
        return tableDef;
    }

    public void createModel(XMLFragment parent) throws XTValidationException, XFException {
        DTSContainer c = parent.getContainer();
        XMLFragment modelSet = new XMLFragment(c, "tableSet", "http://xbrl.org/2014/table/model");
        parent.addChild(modelSet);
        XBRLTableProcessor.addLabels(modelSet, tableDef);
        int i = 1;

        // Either "all" or the 1-based index of the only table to produce
        String p = c.getProperties().getProperty("com.elbeno.xbrl.om.table.layout.produceOnlyOneTable", "all");

        for (XBRLStructuralTable t : XBRLTableSet.this) {
            boolean exit = true;
            // "all" is tested first, so parseInt only runs on other values; a value that is not an
            // integer throws NumberFormatException. For example, with p = "2" only the second
            // table is laid out, because i still counts the skipped tables.
            if ("all".equals(p) || Integer.parseInt(p) == i) {
                exit = false;
            }
            i++;
            if (exit) {
                continue;
            }

            XBRLTableLayout layout = t.getLayoutTable();
            try {
                XBRLInstanceRootNode under = null;
                XBRLInstance underEvaluationInstance = tableDef.getProcessor().getContainer().getUnderEvaluationInstance();
                if (underEvaluationInstance != null) {
                    under = underEvaluationInstance.getInstanceRootNode();
                }
                layout.layout(under, null, null);
                layout.createModel(modelSet);
                tableDef.resetTable();
            } finally {
                // Runs even when layout or model creation throws, so the table's layout state is
                // always reset.
                t.resetLayout();
            }
        }
    }

    @Override
    public void clear() {
        for (Iterator<XBRLStructuralTable> i = super.iterator(); i.hasNext();) {
            XBRLStructuralTable t = i.next();
            // Each table is cleared before the list drops its references to it.
            t.clear();
        }
        super.clear();
    }

    public static class EvaluationSet extends LinkedHashMap<Object, XdmItem> {
        private static final long serialVersionUID = 7012008218168963586L;

        EvaluationSet() {
            super();
        }

        /**
         * Keys are the name sets taken from the universe, so this scans them in insertion order
         * and returns the item of the first set that contains the name. It returns null when no
         * set contains it.
         */
        public XdmItem get(QName qName) {
            for (Object evaluationSetKey : this.keySet()) {
                if (((Set<QName>) evaluationSetKey).contains(qName)) {
                    return super.get(evaluationSetKey);
                }
            }
            return null;
        }
    }

    private static class EvaluationUniverse extends LinkedHashMap<Set<QName>, List<XBRLVariableResourceUse>> {
        private static final long serialVersionUID = 7012008218168963586L;
    }

    private static class CartesianProductSequencer implements Iterator<EvaluationSet> {

        // Cartesian product over the evaluated parameter sequences
        private int[] max;
        private int[] pos;
        private Object[] varnames;
        /**
         * Holds the materialised items of each dimension, keyed by the same index used in max, pos
         * and varnames.
         */
        private HashMap<Integer, XdmItem[]> varSequences = new HashMap<Integer, XdmItem[]>();
        /**
         * Set when a dimension's sequence is empty, or after the last combination has been
         * returned.
         */
        private boolean overflow = false;

        CartesianProductSequencer(EvaluationUniverse u, XMLFragment instance) {
            int size = u.size();
            this.max = new int[size];
            this.pos = new int[size];
            this.varnames = new Object[size];
            int i = 0;
            for (Map.Entry<Set<QName>, List<XBRLVariableResourceUse>> e : u.entrySet()) {
                // Only the first use is evaluated, because all uses of one entry share a single
                // parameter. instance is null when there is no instance under evaluation.
                XdmValue s = e.getValue().get(0).getLastEvaluatedValue(instance, null);
                int sequenceSize = s.size();
                // Check for empty sequence
                if (sequenceSize == 0) {
                    // An empty dimension makes the whole product empty, so hasNext is false from
                    // the start and the table set stays empty. The remaining entries are left
                    // unfilled because they are never read.
                    overflow |= true;
                    break;
                }
                max[i] = sequenceSize - 1;
                XdmItem[] xdmValues = new XdmItem[sequenceSize];
                XdmSequenceIterator xdmSequenceIterator = s.iterator();
                int j = 0;
                while (xdmSequenceIterator.hasNext()) {
                    XdmItem item = xdmSequenceIterator.next();
                    xdmValues[j] = item;
                    j++;
                }
                varSequences.put(i, xdmValues);
                pos[i] = 0;
                varnames[i] = e.getKey();
                i++;
            }
        }

        @Override
        public boolean hasNext() {
            if (overflow) {
                return false;
            }
            for (int i = 0; i < pos.length; i++) {
                // advance keeps every position within max, so this returns true until overflow is
                // set.
                if (pos[i] <= max[i]) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public EvaluationSet next() {
            EvaluationSet itemSet = new EvaluationSet();
            for (int i = 0; i < varnames.length; i++) {
                XdmItem[] s = varSequences.get(i);
                itemSet.put(varnames[i], s[pos[i]]);
            }
            // Setup for next cycle
            advance();
            return itemSet;
        }

        /**
         * Works like an odometer in which index 0 changes fastest. With sizes 2 and 3 (max {1,2}),
         * next returns (0,0),(1,0),(0,1),(1,1),(0,2),(1,2). After that, both digits carry, index
         * reaches 2, and overflow ends the iteration after 6 = 2×3 sets.
         */
        private void advance() {
            int index = 0;
            for (; index < pos.length; index++) {
                if (advance(index)) {
                    break;
                }
            }
            // There is an overflow when we've hit all the way through the
            // array, i.e. we cycled pos back to all zeroes so no more next
            // calls should return elements
            overflow = (index >= pos.length);
        }

        private boolean advance(int i) {
            pos[i]++;
            // A carry resets this digit to zero and returns false, so the caller moves on to the
            // next digit.
            if (pos[i] > max[i]) {
                pos[i] = 0;
                return false;
            }
            return true;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
