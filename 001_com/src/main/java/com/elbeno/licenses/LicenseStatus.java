/*
 * Request bean for licenseStatus; the serial number is sent as a string exactly as set, with no
 * checking here, and propOrder fixes it as the only child element.
 */
package com.elbeno.licenses;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "licenseStatus", propOrder = {
    "licenseSerialNumber"
})
public class LicenseStatus {

    protected String licenseSerialNumber;

    public String getLicenseSerialNumber() {
        return licenseSerialNumber;
    }

    public void setLicenseSerialNumber(String licenseSerialNumber) {
        this.licenseSerialNumber = licenseSerialNumber;
    }

}
