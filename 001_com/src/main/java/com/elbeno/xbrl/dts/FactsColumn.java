package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Holds all of the facts for a given column.
 */
public class FactsColumn {

    // The column period
    private ColumnPeriod period = null;

    // The facts for this column only
    private HashMap<FactUseItem, XBRLFactItem> db = new HashMap<FactUseItem, XBRLFactItem>();

    /**
     * Key for context reference counting. The same context used with different use flags is
     * counted under separate entries.
     */
    private class ContextAndUse {

        XBRLContext ctx = null;
        int use = FactUse.NORMAL;

        /**
         * Overriden: {@inheritDoc}
         */
        public int hashCode() {
            final int PRIME = 31;
            int result = 1;

            result = PRIME * result + ((ctx == null) ? 0 : ctx.hashCode());
            result = PRIME * result + use;

            return result;
        }

        /**
         * Overriden: {@inheritDoc}
         */
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;

            if (!(obj instanceof ContextAndUse)) {
                return false;
            }

            ContextAndUse other = (ContextAndUse) obj;
            if (ctx == null) {

                if (other.ctx != null) return false;

            } else if (!ctx.equals(other.ctx)) return false;

            if (use != other.use) return false;

            return true;
        }
    }

    /**
     * A mutable holder, so callers can adjust the count after looking it up, without putting it
     * back into the table.
     */
    private class ContextRefCountClass {

        // # of references to each context
        int count = 0;

        /**
         * Overriden: {@inheritDoc}
         */
        public int hashCode() {
            return count;
        }

        /**
         * Overriden: {@inheritDoc}
         */
        public boolean equals(Object obj) {
            return obj instanceof ContextRefCountClass && count == ((ContextRefCountClass) obj).count;
        }
    }

    // The contexts in this column only, grouped by use tag (beginning, ending)
    // This hashtable is used for both keeping the unique contexts in
    // the column, and also keeping their usage.
    private Hashtable<ContextAndUse, ContextRefCountClass> assocContexts = new Hashtable<ContextAndUse, ContextRefCountClass>();

    /**
     * CONSTRUCTOR: Creates a new FactsColumn
     *
     * @param period
     */
    public FactsColumn(ColumnPeriod period) {
        super();

        this.period = period;
    }

    /**
     * The column period.
     *
     * @return
     */
    public ColumnPeriod getPeriod() {
        return period;
    }

    /**
     * Overriden: {@inheritDoc}
     */
    public int hashCode() {
        // Only the period is hashed. equals also compares the contexts, so equal columns still
        // share a hash.
        final int PRIME = 31;
        int result = 1;

        result = PRIME * result + ((period == null) ? 0 : period.hashCode());

        return result;
    }

    /**
     * Overriden: {@inheritDoc}
     */
    @SuppressWarnings("RedundantIfStatement")
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof FactsColumn)) return false;

        FactsColumn other = (FactsColumn) obj;
        if (assocContexts == null) {

            if (other.assocContexts != null) return false;

        } else if (!assocContexts.equals(other.assocContexts)) return false;

        if (period == null) {

            if (other.period != null) return false;

        } else if (!period.equals(other.period)) return false;

        return true;
    }


    /**
     * The contexts in this column, optionally including the unreferenced ones.
     *
     * @param includeUnused
     * @return
     */
    public Collection<XBRLContext> getContexts(boolean includeUnused) {

        Vector<XBRLContext> ret = new Vector<XBRLContext>();

        for (ContextAndUse u : assocContexts.keySet()) {

            ContextRefCountClass refs = assocContexts.get(u);

            // A context counts as unused when its count is 0 or less. addContext registers
            // contexts with a count of 0.
            if (!includeUnused && (refs == null || refs.count <= 0)) {
                // Not referenced, skipped
                continue;
            }

            ret.add(u.ctx);
        }

        return ret;
    }

    /**
     * Returns the most referenced context of the given period type and use, or null if none
     * matches. Because of >=, ties go to whichever entry the Hashtable yields last, and a context
     * with count 0 can still be returned. Duration contexts must also fall inside the column
     * period.
     */
    public XBRLContext getContexts(XBRLItem.PeriodType pt, int use) {

        XBRLContext ret = null;

        int highest = 0;
        // Pick the most referenced context for the period type and use
        for (ContextAndUse u : assocContexts.keySet()) {

            ContextRefCountClass refs = assocContexts.get(u);

            if (pt.equals(XBRLItem.PeriodType.INSTANT) && u.ctx.getPeriod().getPeriodType().equals(XBRLItem.PeriodType.INSTANT)) {

                if (u.use == use) {

                    if (refs != null && refs.count >= highest) {

                        highest = refs.count;
                        ret = u.ctx;
                    }
                }

            } else if (pt.equals(XBRLItem.PeriodType.DURATION) && u.ctx.getPeriod().getPeriodType().equals(XBRLItem.PeriodType.DURATION)) {

                // Context inside the column period
                if (getPeriod().containsExcl(u.ctx.getPeriod())) {

                    if (u.use == use) {

                        if (refs != null && refs.count >= highest) {

                            highest = refs.count;
                            ret = u.ctx;
                        }
                    }
                }

            }
        }

        return ret;
    }

    /**
     * Puts a fact keyed by the FactUseItem, counting a reference to
     * its context.
     *
     * @return value or null
     */
    public synchronized XBRLFactItem put(FactUseItem key, XBRLFactItem value) {

        // Adding the context here.
        addContextInt(value.getContext(), key.getUse());

        // The context was counted before the put. If the put replaces an existing fact under the
        // same key, the replaced fact's context reference is released, so each key counts once.
        XBRLFactItem ret = db.put(key, value);

        if (ret != null) {

            // A fact was replaced, so its context reference is released
            ContextAndUse uOld = new ContextAndUse();
            uOld.ctx = ret.getContext();
            uOld.use = key.getUse();
            ContextRefCountClass old = assocContexts.get(uOld);
            if (old != null) old.count--;
        }

        return ret;
    }

    /**
     * Tells the row number for the fact, or -1 if
     * the fact is not in this column.
     *
     * @param fact
     * @return
     */
    public int getRowNumber(XBRLFactItem fact) {

        final FactUseItem row = getRowKey(fact);

        if (row != null) {

            return row.getIndex();

        } else {

            return -1;
        }
    }

    /**
     * Gets the row key for the fact. It returns null if
     * the fact does not seem to exist here.
     *
     * @param fact
     * @return Null if it cannot be found
     */
    public FactUseItem getRowKey(XBRLFactItem fact) {

        // Matches by identity with a linear scan over all facts. An equal but different fact
        // object is not found.
        for (Map.Entry<FactUseItem, XBRLFactItem> e : db.entrySet()) {

            if (e.getValue() == fact) {

                return e.getKey();
            }
        }

        return null;
    }

    /**
     * Adds the context to the context database and
     * returns the reference counter.
     *
     * @param c
     * @param use
     * @return
     */
    private ContextRefCountClass addContextInt(XBRLContext c, int use) {

        ContextAndUse tmp = new ContextAndUse();
        tmp.ctx = c;
        tmp.use = use;

        ContextRefCountClass ret = assocContexts.get(tmp);
        if (ret == null) {

            ret = new ContextRefCountClass();
            assocContexts.put(tmp, ret);
        }
        ret.count++;

        return ret;
    }

    /**
     * Adds another context to the hashtable for the column
     *
     * @param c
     */
    public void addContext(XBRLContext c, int use) {

        // Net change of zero: the context is registered, or its count is left as it was. A newly
        // registered context stays unused until a fact references it.
        addContextInt(c, use).count--;
    }

    /**
     * Not referenced anymore, context removed.
     *
     * @param c
     */
    public void delContext(XBRLContext c) {

        // Matches by identity. Removes the NORMAL, BEGINNING and END entries for the context
        // whatever their counts.
        for (XBRLContext candidate : getContexts(true)) {

            if (c == candidate) {

                final ContextAndUse tmp = new ContextAndUse();
                tmp.ctx = c;
                tmp.use = FactUse.NORMAL;
                delContext(tmp);
                tmp.use = FactUseItem.BEGINNING;
                delContext(tmp);
                tmp.use = FactUseItem.END;
                delContext(tmp);
            }
        }
    }

    private void delContext(ContextAndUse key) {

        assocContexts.remove(key);
    }

    /**
     * See {@link HashMap#get(Object)}, also trying the items
     * in the substitution group.
     *
     * @param key
     * @return
     */
    public synchronized XBRLFactItem get(Object key) {

        // If the exact key is missing, this retries with each other member of the item's
        // substitution group. Use, index, negation, parent and row key stay the same.
        XBRLFactItem ret = db.get(key);
        if (ret != null) {

            return ret;
        }

        if (key instanceof FactUseItem) {

            FactUseItem item = (FactUseItem) key;
            final XBRLItem orig = item.getItem();

            if (orig != null) {

                for (XBRLItem ext : orig.getInSubstitutionGroup()) {

                    if (ext == null) {

                        continue;

                    } else if (ext.equals(orig)) {

                        continue;
                    }

                    // Look for a fact keyed by this extended entry, for the same context,
                    // same index and tag
                    final FactUseItem extKey = new FactUseItem(item.getParentXBRL(), ext, item.getUse(), item.getIndex(), item.isNegated(), item.getRowKey());
                    final XBRLFactItem rec = db.get(extKey);
                    if (rec != null) {

                        return rec;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Removes the fact, releasing its context reference. You probably want to
     * check return.
     *
     * @param key
     * @return
     */
    public synchronized XBRLFactItem remove(Object key) {

        if (key instanceof FactUseItem) {

            final FactUseItem k = (FactUseItem) key;
            // Only a fact stored under this exact key is removed. The context count is
            // decremented, and the context entry is dropped when the count reaches 0.
            final XBRLFactItem cur = db.get(k);

            if (cur != null) {

                ContextAndUse uContext = new ContextAndUse();
                uContext.ctx = cur.getContext();
                uContext.use = k.getUse();

                ContextRefCountClass context = assocContexts.get(uContext);
                if (context != null && --context.count <= 0) {

                    // Not referenced anymore, context removed.
                    assocContexts.remove(uContext);
                }
            }
        }

        return db.remove(key);
    }

    public boolean containsKey(FactUseItem key) {

        return db.containsKey(key);
    }

    /**
     * These return live views of the internal map. Changes made through them bypass the context
     * reference counts.
     */
    public Set<Map.Entry<FactUseItem, XBRLFactItem>> entrySet() {

        return db.entrySet();
    }

    public boolean isEmpty() {

        return db.isEmpty();
    }

    public Collection<XBRLFactItem> values() {

        return db.values();
    }

    public int size() {

        return db.size();
    }
}
