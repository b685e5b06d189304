/*
 * Request bean for the contractDetails operation: JAXB reads and writes its single reseller
 * identifier straight through the field, because access type is FIELD, not through the accessors.
 */
package com.elbeno.licenses;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "contractDetails", propOrder = {
    "resellerId"
})
public class ContractDetails {

    protected String resellerId;

    public String getResellerId() {
        return resellerId;
    }

    public void setResellerId(String resellerId) {
        this.resellerId = resellerId;
    }

}
