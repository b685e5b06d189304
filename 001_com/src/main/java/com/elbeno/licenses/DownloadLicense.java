/*
 * Request bean for downloadLicense, carrying the license code; with FIELD access JAXB serializes
 * the field itself, and a null code leaves the element out entirely.
 */
package com.elbeno.licenses;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "downloadLicense", propOrder = {
    "licenseCode"
})
public class DownloadLicense {

    protected String licenseCode;

    public String getLicenseCode() {
        return licenseCode;
    }

    public void setLicenseCode(String licenseCode) {
        this.licenseCode = licenseCode;
    }

}
