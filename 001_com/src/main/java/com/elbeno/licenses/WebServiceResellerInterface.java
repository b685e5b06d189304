/*
 * Describes the reseller SOAP port as a Java interface that JAX-WS turns into a proxy, obtained
 * through WebServiceResellerService.getWebServiceResellerPort. For each call the proxy copies the
 * arguments into the bean named by @RequestWrapper, marshals it, and on reply pulls the return
 * element out of the @ResponseWrapper bean as the String result. Parameter and result elements use
 * an empty namespace, so they are written unqualified inside the qualified wrapper. Each @WebParam
 * name is what goes on the wire, so renaming a Java parameter is harmless while changing an
 * annotation name breaks the match with the service.
 */
package com.elbeno.licenses;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://licenses.elbeno.com", name = "WebServiceResellerInterface")
@XmlSeeAlso({
    // @XmlSeeAlso pulls ObjectFactory into the JAXB context built for the proxy; besides the
    // wrapper classes named in the method annotations, this brings in the global element
    // declarations registered there.
    ObjectFactory.class
})
public interface WebServiceResellerInterface {


    /**
     *
     * @param serial
     * @param name
     * @param email1
     * @param email2
     * @param token1
     * @param token2
     * @return
     *     returns java.lang.String
     */
    @WebMethod(action = "urn:renewLicenseFromSerial")
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "renewLicenseFromSerial", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.RenewLicenseFromSerial")
    @ResponseWrapper(localName = "renewLicenseFromSerialResponse", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.RenewLicenseFromSerialResponse")
    public String renewLicenseFromSerial(
        @WebParam(name = "serial", targetNamespace = "")
        String serial,
        @WebParam(name = "name", targetNamespace = "")
        String name,
        @WebParam(name = "email1", targetNamespace = "")
        String email1,
        @WebParam(name = "email2", targetNamespace = "")
        String email2,
        @WebParam(name = "token1", targetNamespace = "")
        String token1,
        @WebParam(name = "token2", targetNamespace = "")
        String token2);

    /**
     *
     * @param arg2
     * @param arg3
     * @param arg0
     * @param arg1
     * @param arg4
     * @return
     *     returns java.lang.String
     */
    @WebMethod(action = "urn:renewLicense")
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "renewLicense", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.RenewLicense")
    @ResponseWrapper(localName = "renewLicenseResponse", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.RenewLicenseResponse")
    public String renewLicense(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        String arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        String arg3,
        @WebParam(name = "arg4", targetNamespace = "")
        String arg4);

    /**
     *
     * @param name
     * @param resellerId
     * @param contractId
     * @param phone
     * @param token
     * @param email
     * @return
     *     returns java.lang.String
     */
    @WebMethod(action = "urn:createLicense")
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "createLicense", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.CreateLicense")
    @ResponseWrapper(localName = "createLicenseResponse", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.CreateLicenseResponse")
    public String createLicense(
        @WebParam(name = "resellerId", targetNamespace = "")
        String resellerId,
        @WebParam(name = "contractId", targetNamespace = "")
        Long contractId,
        @WebParam(name = "email", targetNamespace = "")
        String email,
        @WebParam(name = "token", targetNamespace = "")
        String token,
        @WebParam(name = "name", targetNamespace = "")
        String name,
        @WebParam(name = "phone", targetNamespace = "")
        String phone);

    /**
     *
     * @param resellerId
     * @return
     *     returns java.lang.String
     */
    @WebMethod(action = "urn:contractDetails")
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "contractDetails", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.ContractDetails")
    @ResponseWrapper(localName = "contractDetailsResponse", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.ContractDetailsResponse")
    public String contractDetails(
        @WebParam(name = "resellerId", targetNamespace = "")
        String resellerId);

    /**
     *
     * @param resellerId
     * @param contractId
     * @return
     *     returns java.lang.String
     */
    @WebMethod(action = "urn:licensesLeft")
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "licensesLeft", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.LicensesLeft")
    @ResponseWrapper(localName = "licensesLeftResponse", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.LicensesLeftResponse")
    public String licensesLeft(
        @WebParam(name = "resellerId", targetNamespace = "")
        String resellerId,
        @WebParam(name = "contractId", targetNamespace = "")
        Long contractId);

    /**
     *
     * @param licenseCode
     * @return
     *     returns java.lang.String
     */
    @WebMethod(action = "urn:downloadLicense")
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "downloadLicense", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.DownloadLicense")
    @ResponseWrapper(localName = "downloadLicenseResponse", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.DownloadLicenseResponse")
    public String downloadLicense(
        @WebParam(name = "licenseCode", targetNamespace = "")
        String licenseCode);

    /**
     *
     * @return
     *     returns java.lang.String
     */
    @WebMethod(action = "urn:getTrustedTimeReference")
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getTrustedTimeReference", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.GetTrustedTimeReference")
    @ResponseWrapper(localName = "getTrustedTimeReferenceResponse", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.GetTrustedTimeReferenceResponse")
    public String getTrustedTimeReference();

    /**
     *
     * @param licenseSerialNumber
     * @return
     *     returns java.lang.String
     */
    @WebMethod(action = "urn:licenseStatus")
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "licenseStatus", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.LicenseStatus")
    @ResponseWrapper(localName = "licenseStatusResponse", targetNamespace = "http://licenses.elbeno.com", className = "com.elbeno.licenses.LicenseStatusResponse")
    public String licenseStatus(
        @WebParam(name = "licenseSerialNumber", targetNamespace = "")
        String licenseSerialNumber);

}
