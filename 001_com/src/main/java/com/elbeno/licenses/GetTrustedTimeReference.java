/*
 * Empty request bean for getTrustedTimeReference; the operation takes no parameters, so JAXB
 * writes an element without children.
 */
package com.elbeno.licenses;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getTrustedTimeReference")
public class GetTrustedTimeReference {


}
