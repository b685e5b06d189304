/*
 * Request bean for licensesLeft; propOrder puts the reseller identifier before the contract
 * identifier on the wire, the same order as the parameters in the service interface.
 */
package com.elbeno.licenses;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "licensesLeft", propOrder = {
    "resellerId",
    "contractId"
})
public class LicensesLeft {

    protected String resellerId;
    // Boxed Long so the contract can be absent; a null leaves its element out of the request.
    protected Long contractId;

    public String getResellerId() {
        return resellerId;
    }

    public void setResellerId(String resellerId) {
        this.resellerId = resellerId;
    }

    public Long getContractId() {
        return contractId;
    }

    public void setContractId(Long contractId) {
        this.contractId = contractId;
    }

}
