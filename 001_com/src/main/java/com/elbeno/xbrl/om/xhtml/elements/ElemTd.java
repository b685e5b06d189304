/*
 * Models an XHTML table cell. It adds setters for colspan, rowspan and valign, each of which
 * writes a string attribute through the base class setAttribute.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemTd extends BaseElem {

    private static final long serialVersionUID = 327615702627509555L;
    public static final String LOCAL = "td";
    public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
    public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

    private ElemTd(DTSContainer dc) {
        super(dc);
    }

    public ElemTd(HTMLDocumentImpl hd) {
        super(hd, qn);
    }

    /**
     * A span of 1 is the HTML default, so null is passed instead of "1". Any other value,
     * including 0 or a negative number, is written as its decimal string; for example, 3 becomes
     * "3".
     */
    public void setAttributeColspan(int colspan) {
        if (colspan == 1) {
            this.setAttribute("colspan", null);
        } else {
            this.setAttribute("colspan", String.valueOf(colspan));
        }
    }

    /**
     * Follows the same rule as colspan: 1 passes null, and 2 writes "2".
     */
    public void setAttributeRowspan(int rowspan) {
        if (rowspan == 1) {
            this.setAttribute("rowspan", null);
        } else {
            this.setAttribute("rowspan", String.valueOf(rowspan));
        }
    }

    /**
     * The string is passed through unchanged, without being checked against the allowed valign
     * keywords.
     */
    public void setAttributeVAlign(String alignment) {
        this.setAttribute("valign", alignment);
    }

    @Override
    public ElemTd clone(DTSContainer dc) {
        return new ElemTd(dc);
    }

}
