/*
 * Models the XHTML ul element, which is created with its HTML document and the qualified name qn.
 * The Saxon name sqn holds the same namespace and local name.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemUl extends BaseElem {

    private static final long serialVersionUID = -6618781776167215191L;
    public static final String LOCAL = "ul";
    public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
    public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

    private ElemUl(DTSContainer dc) {
        super(dc);
    }

    public ElemUl(HTMLDocumentImpl hd) {
        super(hd, qn);
    }

    @Override
    public ElemUl clone(DTSContainer dc) {
        // The copy is built from the container alone, so no state from this element is copied at
        // this level.
        return new ElemUl(dc);
    }

}
