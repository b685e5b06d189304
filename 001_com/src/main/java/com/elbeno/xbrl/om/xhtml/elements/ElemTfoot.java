/*
 * Models the XHTML tfoot element, which is built against an HTML document with the qualified name
 * qn. The Saxon name sqn carries the same namespace and local name.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemTfoot extends BaseElem {

    private static final long serialVersionUID = -319787252753345258L;
    public static final String LOCAL = "tfoot";
    public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
    public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

    private ElemTfoot(DTSContainer dc) {
        super(dc);
    }

    public ElemTfoot(HTMLDocumentImpl hd) {
        super(hd, qn);
    }

    @Override
    public ElemTfoot clone(DTSContainer dc) {
        // Only the container is passed to the copy, so this class copies no state from the source
        // element.
        return new ElemTfoot(dc);
    }

}
