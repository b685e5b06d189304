/*
 * Contract for an Inline XBRL processor. It gives access to its DTS container, checks
 * transformation formats and their values, and turns an Inline XBRL source into an XBRL instance
 * document. It also maps namespaces to schema URIs and lists the targets whose extracted instances
 * can then be fetched one at a time.
 */
package com.elbeno.xbrl.om.ixbrl;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLInstance;

import java.net.URI;
import java.util.List;

import javax.xml.transform.Source;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;

public interface IIXBRLProcessor {
    DTSContainer getContainer();

    boolean isFormatDefined(QNameValue format);

    boolean isFormatValueValid(QNameValue format, AtomicValue value, List<XPathException> errors);

    XMLDocumentURI getXBRLInstanceSource(Source xblock)
            throws DTSDiscoveryException, XBRLValidationException;

    URI resolveToURI(String href);

    String[] getTargets();

    XBRLInstance getInstance(String tgt);
}
