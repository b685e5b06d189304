/*
 * Inline XBRL 1.1 processor: it supplies the 1.1 namespace, the fixed DTD version string, the
 * XHTML schema location and a namespace-to-schema mapping to the shared base class, which does the
 * processing. Callers obtain instances through create. That method first reuses the processor
 * already registered under the name iXBRL in the container and builds a new one only when none is
 * found.
 */
package com.elbeno.xbrl.om.ixbrl;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

import java.net.URI;

/*
 * This class implements the IXBRL Processor for IXBRL 1.1 version.
 */
public class IXBRL1_1Processor extends IXBRLProcessorBase {
    /**
     * Public identifier returned by getIXBRLVersionFixed, naming the XHTML Inline XBRL 1.1 DTD.
     */
    public static final String VERSION_FIXED = "-//XBRL International//DTD XHTML Inline XBRL 1.1//EN";

    /**
     * Private, so every instance comes from create, which looks for an existing processor in the
     * container first.
     */
    private IXBRL1_1Processor(DTSContainer container)
            throws LicenseVerificationException, XBRLValidationException, XBRLInitializationException {
        super(container);
    }

    /**
     * Method to create a IXBRL Processor with a given container
     *
     * @param container
     * @return the Processor created or found for that container
     * @throws LicenseVerificationException
     * @throws XBRLValidationException
     * @throws XBRLInitializationException
     */
    public static IXBRL1_1Processor create(DTSContainer container)
            throws LicenseVerificationException, XBRLValidationException, XBRLInitializationException {
        if (container == null) {
            return null;
        }

        // Whatever the container holds under iXBRL must be of this class, or the cast throws
        // ClassCastException before anything new is built.
        IXBRL1_1Processor p = (IXBRL1_1Processor) container.getProcessor("iXBRL");
        if (p != null) {
            return p;
        }

        // Nothing is registered yet, so a new processor is built for this container.
        p = new IXBRL1_1Processor(container);
        return p;
    }

    @Override
    public String getDescription() {
        return getDescriptionStatic();
    }

    public static String getDescriptionStatic() {
        return Messages.getString("IXBRLPROCESSOR11NAMEONGUIS_TOOLTIP");
    }

    public static void registerProcessorStatic() {
        // Nothing to register, for IXBRL 1.1 version
    }

    @Override
    protected String getXHTMLSchema() {
        return "http://www.xbrl.org/2013/inlineXBRL/xhtml-inlinexbrl-1_1.xsd";
    }

    /**
     * Matching is exact string equality against four namespace names. Any other href, null
     * included, returns null because each equals call is made on the constant.
     */
    @Override
    public URI resolveToURI(String href) {
        // Maps the XLink and XBRL namespaces to the Inline XBRL modified schemas
        if ("http://www.w3.org/1999/xlink".equals(href)) {
            return URI.create("http://www.xbrl.org/2013/inlineXBRL/xbrl/xlink-2003-12-31.xsd");
        }
        if ("http://www.xbrl.org/2003/XLink".equals(href)) {
            return URI.create("http://www.xbrl.org/2013/inlineXBRL/xbrl/xl-2003-12-31.xsd");
        }
        if ("http://www.xbrl.org/2003/instance".equals(href)) {
            return URI.create("http://www.xbrl.org/2013/inlineXBRL/xbrl/xbrl-instance-2003-12-31-ixmod.xsd");
        }
        if ("http://www.xbrl.org/2003/linkbase".equals(href)) {
            return URI.create("http://www.xbrl.org/2013/inlineXBRL/xbrl/xbrl-linkbase-2003-12-31-ixmod.xsd");
        }
        return null;
    }

    @Override
    public String getIXBRLNamespace() {
        return "http://www.xbrl.org/2013/inlineXBRL";
    }

    @Override
    public String getIXBRLVersionFixed() {
        // Returns the constant above, so the base class and external callers see the same
        // identifier.
        return VERSION_FIXED;
    }

    @Override
    public String getIXBRLSchemaURL() {
        return "http://www.xbrl.org/2013/inlineXBRL/xhtml-inlinexbrl-1_1.xsd";
    }
}
