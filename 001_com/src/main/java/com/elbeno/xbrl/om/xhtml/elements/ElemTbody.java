/*
 * Models the XHTML tbody element, which is built against an HTML document with the qualified name
 * qn. It adds no behaviour of its own beyond construction and cloning.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemTbody extends BaseElem {

    private static final long serialVersionUID = -2134607903314248852L;
    public static final String LOCAL = "tbody";
    public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
    public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

    private ElemTbody(DTSContainer dc) {
        super(dc);
    }

    public ElemTbody(HTMLDocumentImpl hd) {
        super(hd, qn);
    }

    @Override
    public ElemTbody clone(DTSContainer dc) {
        // Builds the copy from the container alone, so this class carries no attributes or
        // children into it.
        return new ElemTbody(dc);
    }

}
