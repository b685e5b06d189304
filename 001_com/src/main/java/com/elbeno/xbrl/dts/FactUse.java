package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;

/**
 * To track a fact definition inside XBRL components (concepts can
 * appear many times) + other settings.
 */
public abstract class FactUse {

    /**
     * Normal item.
     */
    public static final int NORMAL = 0;

    /**
     * These fields are set only in the constructor, so hashCode and equals stay stable while an
     * instance is used as a map key. Any of them may be null.
     */
    private XMLElementDefinition item = null;
    private XBRLFactsList parent = null;
    private RowKey rowKey = null;

    /**
     * CONSTRUCTOR: Creates a new FactUse
     *
     * @param item
     * @param parent
     * @param rowKey
     */
    public FactUse(XMLElementDefinition item, XBRLFactsList parent, RowKey rowKey) {

        this.item = item;
        this.parent = parent;
        this.rowKey = rowKey;
    }

    /**
     * Returns the item definition this entry is for.
     *
     * @return
     */
    public XMLElementDefinition getItem() {
        return item;
    }

    /**
     * The facts list (main XBRL or a tuple) the fact belongs to.
     *
     * @return
     */
    public XBRLFactsList getParentXBRL() {

        return parent;
    }

    /**
     * For back-tracking to the original calculation
     * rows.
     *
     * @return
     */
    public RowKey getRowKey() {

        return rowKey;
    }

    /**
     * Overriden: {@inheritDoc}
     */
    public int hashCode() {

        final int PRIME = 31;
        int result = 1;

        // Combines the three fields that equals compares. A null field counts as 0.
        result = PRIME * result + ((item == null) ? 0 : item.hashCode());
        result = PRIME * result + ((parent == null) ? 0 : parent.hashCode());
        result = PRIME * result + ((rowKey == null) ? 0 : rowKey.hashCode());

        return result;
    }

    /**
     * Overriden: {@inheritDoc}
     */
    @SuppressWarnings("RedundantIfStatement")
    public boolean equals(Object obj) {

        if (this == obj) return true;
        if (obj == null) return false;

        // Any FactUse subclass passes this check. Subclasses add their own fields in their own
        // equals.
        if (!(obj instanceof FactUse)) {
            return false;
        }

        FactUse other = (FactUse) obj;

        if (item == null) {
            if (other.item != null) return false;
        } else if (!item.equals(other.item)) return false;

        if (parent == null) {
            if (other.parent != null) return false;
        } else if (!parent.equals(other.parent)) return false;

        if (rowKey == null) {
            if (other.rowKey != null) return false;
        } else if (!rowKey.equals(other.rowKey)) return false;

        return true;
    }
}
