/*
 * Namespace context that adds three prefixes, conf, res and target, bound to its report,
 * instruction and fact namespace constants. A static initializer calls the inherited
 * staddNamespace once, when the class loads.
 */
package com.elbeno.xbrl.transform.target;

import com.elbeno.xbrl.om.XBRLNamespaceContext;

public class HTMLHandlerNamespaceContext extends XBRLNamespaceContext {

    public static final String htmlReportConsNs = new String("http://www.reportingstandard.com/HTMLReport/0");
    public static final String htmlReportInstructionNs = new String("http://www.reportingstandard.com/HTMLReport/instruction/0");
    public static final String htmlFactNs  = new String( "http://www.reportingstandard.com/HTMLFact/0" );

    static {
        staddNamespace( "conf", htmlReportConsNs );
        staddNamespace( "res", htmlReportInstructionNs );
        staddNamespace( "target", htmlFactNs );
    }
}
