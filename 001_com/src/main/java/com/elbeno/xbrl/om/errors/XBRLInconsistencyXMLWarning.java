/*
 * Wraps an XML transformation warning as an inconsistency with code 620, inserting the exception's
 * message into the XMLWarning text.
 */
package com.elbeno.xbrl.om.errors;

import javax.xml.transform.TransformerException;

/*
 * Warning reported from an XML transformation
 */
public class XBRLInconsistencyXMLWarning extends XBRLInconsistency {


  public XBRLInconsistencyXMLWarning(TransformerException ex) {
    super(620, String.format(Messages.getString("XMLWarning"), ex.getMessage()));
  }
}
