package com.elbeno.xbrl.dts;

import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.taxonomy.XBRLTuple;

/**
 * To track a tuple definition inside XBRL components (concepts can
 * appear many times) + other settings.
 */
public class FactUseTuple extends FactUse {

    /**
     * CONSTRUCTOR: Creates a new FactUseTuple
     *
     * @param containingXBRL
     * @param tuple
     * @param rowKey
     */
    public FactUseTuple(XBRLFactsList containingXBRL, XBRLTuple tuple, RowKey rowKey) {

        super(tuple, containingXBRL, rowKey);
    }

    /**
     * Narrows the return type. The cast holds because the constructor only accepts an XBRLTuple.
     */
    public XBRLTuple getItem() {

        return (XBRLTuple) super.getItem();
    }
}
