/*
 * Holds the six values of one renewLicenseFromSerial call as plain properties, which JAXB reads
 * and writes through the fields, not the accessors.
 */
package com.elbeno.licenses;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper for renewLicenseFromSerial. With FIELD access, each field name is also the XML
 * element name, written in the order of propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "renewLicenseFromSerial", propOrder = {
    "serial",
    "name",
    "email1",
    "email2",
    "token1",
    "token2"
})
public class RenewLicenseFromSerial {

    // Each field is a String, so a null one is left out of the XML when marshalled, as JAXB does
    // by default for non-nillable elements.
    protected String serial;
    protected String name;
    // email1/email2 and token1/token2 are separate elements; the setters store values as given,
    // with no check or trimming.
    protected String email1;
    protected String email2;
    protected String token1;
    protected String token2;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail1() {
        return email1;
    }

    public void setEmail1(String email1) {
        this.email1 = email1;
    }

    public String getEmail2() {
        return email2;
    }

    public void setEmail2(String email2) {
        this.email2 = email2;
    }

    public String getToken1() {
        return token1;
    }

    public void setToken1(String token1) {
        this.token1 = token1;
    }

    public String getToken2() {
        return token2;
    }

    public void setToken2(String token2) {
        this.token2 = token2;
    }

}
