/*
 * Models an XHTML table row that keeps its own list of cells beside the child list held by the
 * base class. The add methods write to both lists, the getters read only the cell list, clear
 * empties it before the base cleanup, and clone rebuilds it by cloning each cell into the new
 * container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemTr extends BaseElem {

    private static final long serialVersionUID = -4120078612245599084L;
    public static final String LOCAL = "tr";
    public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
    public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);
    /**
     * Stays null until the first cell is added, and becomes null again after clear. The getters
     * treat null as an empty row.
     */
    private List<ElemTd> vTds = null;

    private ElemTr(DTSContainer dc) {
        super(dc);
    }

    public ElemTr(HTMLDocumentImpl hd) {
        super(hd, qn);
    }

    /**
     * Adds a td child elem.
     * 
     * @param etd the cell to add
     */
    public void addElemTd(ElemTd etd) {
        if (this.vTds == null) {
            this.vTds = new LinkedList<ElemTd>();
        }
        this.vTds.add(etd);
        // The cell is also registered as an ordinary child, so it is reachable through the base
        // class as well.
        this.addElem(etd);
    }

    public void addElemTdAt(ElemTd etd, int idx) {
        if (this.vTds == null) {
            this.vTds = new LinkedList<ElemTd>();
        }
        // The same idx is used for both lists, so positions agree only while both hold the same
        // cells in the same order. An idx outside 0 to size makes the LinkedList throw before
        // addElemAt runs.
        this.vTds.add(idx, etd);
        this.addElemAt(etd, idx);
    }

    public ElemTd getElemTd(int index) {
        if (this.vTds == null) {
            return null;
        } else {
            // Returns null when no cell was added. Otherwise an index outside the list makes
            // LinkedList throw IndexOutOfBoundsException.
            return this.vTds.get(index);
        }
    }

    public int getNumElemTds() {
        if (this.vTds == null) {
            return 0;
        } else {
            // Returns 0 before the first add or after clear, so callers can loop without a null
            // check.
            return this.vTds.size();
        }
    }

    @Override
    public void clear() throws Throwable {
        if (this.vTds != null) {
            this.vTds.clear();
            this.vTds = null;
        }
        super.clear();
    }

    @Override
    public ElemTr clone(DTSContainer dc) {
        ElemTr clone = new ElemTr(dc);
        {
            if (this.vTds == null) {
                clone.vTds = null;
            } else {
                clone.vTds = new LinkedList<ElemTd>();
                for (ElemTd etd : this.vTds) {
                    // Each cell is cloned into the same target container, and the copy's list is
                    // separate from this one's.
                    clone.vTds.add(etd.clone(dc));
                }
            }
        }
        return clone;
    }

}
