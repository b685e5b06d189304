/*
 * Reply bean for licensesLeft; the result travels as text in the return element and is handed back
 * as a String, so any numeric conversion falls to the caller.
 */
package com.elbeno.licenses;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "licensesLeftResponse", propOrder = {
    "_return"
})
public class LicensesLeftResponse {

    @XmlElement(name = "return")
    protected String _return;

    public String getReturn() {
        return _return;
    }

    public void setReturn(String value) {
        this._return = value;
    }

}
