/*
 * Client-side entry point for the reseller SOAP service. A static block settles the default WSDL
 * location once per class load, preferring a copy on the classpath and falling back to the remote
 * endpoint. The constructors hand a location and service QName to javax.xml.ws.Service, and
 * getWebServiceResellerPort asks the base class for a proxy implementing
 * WebServiceResellerInterface. Constructors without a URL argument use that default, while those
 * taking one bypass it.
 */
package com.elbeno.licenses;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "WebServiceResellerService", targetNamespace = "http://licenses.elbeno.com", wsdlLocation = "http://licenses.example/services/WebServiceResellerService.WebServiceResellerServiceHttpSoap11Endpoint?wsdl")
public class WebServiceResellerService
    extends Service
{

    public final static URL WSDL_LOCATION;

    public final static QName SERVICE = new QName("http://licenses.elbeno.com", "WebServiceResellerService");
    public final static QName WebServiceResellerPort = new QName("http://licenses.elbeno.com", "WebServiceResellerPort");
    static {
        URL url = null;
        try {
        	// getResource returns null when the bundled file is absent; the catch also covers
        	// failures such as a null context class loader, and both cases lead to the fallback
        	// below.
        	url = Thread.currentThread().getContextClassLoader().getResource("wsdl/webservicereseller.wsdl");
        } catch (Exception e) {
        	url = null;
        }
        if (url == null) {
            // bundled WSDL not found, fall back to the remote one
            try {
                // Building the URL only parses the string; no connection is made at this point.
                url = new URL("http://licenses.example/services/WebServiceResellerService.WebServiceResellerServiceHttpSoap11Endpoint?wsdl");
            } catch (MalformedURLException e) {
                Logger.getLogger(WebServiceResellerService.class.getName()).log(Level.INFO, "Can not initialize the default wsdl from {0}", "http://licenses.example/services/WebServiceResellerService.WebServiceResellerServiceHttpSoap11Endpoint?wsdl");
            }
        }
        // Assigned once after both attempts, as a static final field requires; if even the
        // fallback failed to parse, the value is null.
        WSDL_LOCATION = url;
    }

    public WebServiceResellerService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public WebServiceResellerService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public WebServiceResellerService() {
        super(WSDL_LOCATION, SERVICE);
    }

    public WebServiceResellerService(WebServiceFeature ... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public WebServiceResellerService(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public WebServiceResellerService(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns WebServiceResellerInterface
     */
    @WebEndpoint(name = "WebServiceResellerPort")
    public WebServiceResellerInterface getWebServiceResellerPort() {
        // The port QName must match a port in the WSDL at the chosen location, or getPort cannot
        // bind the interface to an endpoint.
        return super.getPort(WebServiceResellerPort, WebServiceResellerInterface.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns WebServiceResellerInterface
     */
    @WebEndpoint(name = "WebServiceResellerPort")
    public WebServiceResellerInterface getWebServiceResellerPort(WebServiceFeature... features) {
        // Same port lookup, with the given features such as addressing or MTOM applied to this
        // proxy only.
        return super.getPort(WebServiceResellerPort, WebServiceResellerInterface.class, features);
    }

}
