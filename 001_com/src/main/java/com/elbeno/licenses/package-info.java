/**
 * Binds every JAXB type in this package to the service namespace.
 */
@XmlSchema(namespace = "http://licenses.elbeno.com")
package com.elbeno.licenses;

import javax.xml.bind.annotation.XmlSchema;
