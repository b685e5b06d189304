/*
 * Models the XHTML var element, which is built against an HTML document with the qualified name
 * qn. The private constructor taking only a container is used by clone.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemVar extends BaseElem {

    private static final long serialVersionUID = -6618781776167215191L;
    public static final String LOCAL = "var";
    public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
    public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

    private ElemVar(DTSContainer dc) {
        super(dc);
    }

    public ElemVar(HTMLDocumentImpl hd) {
        super(hd, qn);
    }

    @Override
    public ElemVar clone(DTSContainer dc) {
        // Builds the new instance with just the container, so nothing else is carried across by
        // this class.
        return new ElemVar(dc);
    }

}
