/*
 * Models the XHTML title element, which is created with its HTML document and the qualified name
 * qn. The private container-only constructor serves only clone.
 */
package com.elbeno.xbrl.om.xhtml.elements;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xhtml.HTMLDocumentImpl;

import javax.xml.namespace.QName;

import net.sf.saxon.om.StructuredQName;

public class ElemTitle extends BaseElem {

    private static final long serialVersionUID = -2380508750240470554L;
    public static final String LOCAL = "title";
    public static final QName qn = new QName("http://www.w3.org/1999/xhtml", LOCAL, "");
    public static final StructuredQName sqn = new StructuredQName("", "http://www.w3.org/1999/xhtml", LOCAL);

    private ElemTitle(DTSContainer dc) {
        super(dc);
    }

    public ElemTitle(HTMLDocumentImpl hd) {
        super(hd, qn);
    }

    @Override
    public ElemTitle clone(DTSContainer dc) {
        // The new instance gets only the container, so this class copies nothing else from the
        // source.
        return new ElemTitle(dc);
    }

}
