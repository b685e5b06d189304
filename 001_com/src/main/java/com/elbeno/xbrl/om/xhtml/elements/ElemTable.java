/*
 * Models an XHTML table that keeps its own list of row elements beside the child list held by the
 * base class. addElemTr writes to both lists, getElemTr reads only the row list, clear empties the
 * rows before the base cleanup, and clone rebuilds the rows by cloning each one into the new
 * container.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemTable extends BaseElem {

    private static final long serialVersionUID = 6855889384701706871L;
    public static final String LOCAL = "table";
    public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
    public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);
    /**
     * This field is transient, so it is left out of serialization. It is set only by the public
     * constructor and copied by clone.
     */
    private transient HTMLDocumentImpl htmlDoc;
    /**
     * Stays null until the first row is added, and becomes null again after clear.
     */
    private List<ElemTr> vTrs = null;

    private ElemTable(DTSContainer dc) {
        super(dc);
    }

    public ElemTable(HTMLDocumentImpl hd) {
        super(hd, qn);
        this.htmlDoc = hd;
    }

    /**
     * Adds a tr child elem.
     * 
     * @param etr the row to add
     */
    public void addElemTr(ElemTr etr) {
        if (this.vTrs == null) {
            this.vTrs = new LinkedList<ElemTr>();
        }
        this.vTrs.add(etr);
        // The row is also registered as an ordinary child, so it is reachable through the base
        // class and not only through vTrs.
        this.addElem(etr);
    }

    /**
     * Despite its name, the border argument sets cellspacing, so passing 4 stores the string "4".
     */
    public void setAttributeCellspacing(int border) {
        this.setAttribute("cellspacing", String.valueOf(border));
    }

    public void setAttributeCellpadding(int padding) {
        this.setAttribute("cellpadding", String.valueOf(padding));
    }

    /**
     * Returns null if no row was ever added. Otherwise an index outside 0 to size-1 makes the
     * LinkedList throw IndexOutOfBoundsException.
     */
    public ElemTr getElemTr(int index) {
        if (this.vTrs == null) {
            return null;
        } else {
            return this.vTrs.get(index);
        }
    }

    @Override
    public void clear() throws Throwable {
        if (this.vTrs != null) {
            this.vTrs.clear();
            this.vTrs = null;
        }
        super.clear();
    }

    @Override
    public ElemTable clone(DTSContainer dc) {
        ElemTable clone = new ElemTable(dc);
        {
            clone.htmlDoc = this.htmlDoc;
            if (this.vTrs == null) {
                clone.vTrs = null;
            } else {
                clone.vTrs = new LinkedList<ElemTr>();
                for (ElemTr etr : this.vTrs) {
                    clone.vTrs.add(etr.clone(dc));
                }
            }
        }
        return clone;
    }

}
