/*
 * Registry JAXB consults to create the request and response beans and to wrap them as global XML
 * elements. Each operation it covers has a QName constant, a no-arg creator returning an empty
 * bean, and an overload that wraps a filled bean in a JAXBElement under that QName.
 * WebServiceResellerInterface lists this class in @XmlSeeAlso, which is how the JAXB context built
 * for the port learns these declarations.
 */
package com.elbeno.licenses;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _ContractDetails_QNAME = new QName("http://licenses.elbeno.com", "contractDetails");
    private final static QName _ContractDetailsResponse_QNAME = new QName("http://licenses.elbeno.com", "contractDetailsResponse");
    private final static QName _CreateLicense_QNAME = new QName("http://licenses.elbeno.com", "createLicense");
    private final static QName _CreateLicenseResponse_QNAME = new QName("http://licenses.elbeno.com", "createLicenseResponse");
    private final static QName _LicensesLeft_QNAME = new QName("http://licenses.elbeno.com", "licensesLeft");
    private final static QName _LicensesLeftResponse_QNAME = new QName("http://licenses.elbeno.com", "licensesLeftResponse");
    private final static QName _RenewLicense_QNAME = new QName("http://licenses.elbeno.com", "renewLicense");
    private final static QName _RenewLicenseResponse_QNAME = new QName("http://licenses.elbeno.com", "renewLicenseResponse");


    /**
     * Plain creators return a bean whose fields all stay null until set, so an unset field is
     * simply omitted when the bean is marshalled.
     */
    public ContractDetails createContractDetails() {
        return new ContractDetails();
    }


    public ContractDetailsResponse createContractDetailsResponse() {
        return new ContractDetailsResponse();
    }


    public CreateLicense createCreateLicense() {
        return new CreateLicense();
    }


    public CreateLicenseResponse createCreateLicenseResponse() {
        return new CreateLicenseResponse();
    }


    public LicensesLeft createLicensesLeft() {
        return new LicensesLeft();
    }


    public LicensesLeftResponse createLicensesLeftResponse() {
        return new LicensesLeftResponse();
    }


    /**
     * Renewal beans are registered the same way as the others, giving renewLicense both a plain
     * creator and a global element declaration.
     */
    public RenewLicense createRenewLicense() {
        return new RenewLicense();
    }

    public RenewLicenseResponse createRenewLicenseResponse() {
        return new RenewLicenseResponse();
    }


    @XmlElementDecl(namespace = "http://licenses.elbeno.com", name = "contractDetails")
    public JAXBElement<ContractDetails> createContractDetails(ContractDetails value) {
        // Passing null as the scope class makes JAXBElement treat the element as global, so it can
        // stand as a document root rather than only inside another type.
        return new JAXBElement<ContractDetails>(_ContractDetails_QNAME, ContractDetails.class, null, value);
    }


    @XmlElementDecl(namespace = "http://licenses.elbeno.com", name = "contractDetailsResponse")
    public JAXBElement<ContractDetailsResponse> createContractDetailsResponse(ContractDetailsResponse value) {
        return new JAXBElement<ContractDetailsResponse>(_ContractDetailsResponse_QNAME, ContractDetailsResponse.class, null, value);
    }


    @XmlElementDecl(namespace = "http://licenses.elbeno.com", name = "createLicense")
    public JAXBElement<CreateLicense> createCreateLicense(CreateLicense value) {
        return new JAXBElement<CreateLicense>(_CreateLicense_QNAME, CreateLicense.class, null, value);
    }


    @XmlElementDecl(namespace = "http://licenses.elbeno.com", name = "createLicenseResponse")
    public JAXBElement<CreateLicenseResponse> createCreateLicenseResponse(CreateLicenseResponse value) {
        return new JAXBElement<CreateLicenseResponse>(_CreateLicenseResponse_QNAME, CreateLicenseResponse.class, null, value);
    }


    @XmlElementDecl(namespace = "http://licenses.elbeno.com", name = "licensesLeft")
    public JAXBElement<LicensesLeft> createLicensesLeft(LicensesLeft value) {
        return new JAXBElement<LicensesLeft>(_LicensesLeft_QNAME, LicensesLeft.class, null, value);
    }


    @XmlElementDecl(namespace = "http://licenses.elbeno.com", name = "licensesLeftResponse")
    public JAXBElement<LicensesLeftResponse> createLicensesLeftResponse(LicensesLeftResponse value) {
        return new JAXBElement<LicensesLeftResponse>(_LicensesLeftResponse_QNAME, LicensesLeftResponse.class, null, value);
    }


    @XmlElementDecl(namespace = "http://licenses.elbeno.com", name = "renewLicense")
    public JAXBElement<RenewLicense> createRenewLicense(RenewLicense value) {
        return new JAXBElement<RenewLicense>(_RenewLicense_QNAME, RenewLicense.class, null, value);
    }


    @XmlElementDecl(namespace = "http://licenses.elbeno.com", name = "renewLicenseResponse")
    public JAXBElement<RenewLicenseResponse> createRenewLicenseResponse(RenewLicenseResponse value) {
        return new JAXBElement<RenewLicenseResponse>(_RenewLicenseResponse_QNAME, RenewLicenseResponse.class, null, value);
    }

}
