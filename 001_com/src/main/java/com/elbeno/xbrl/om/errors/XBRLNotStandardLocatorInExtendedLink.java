/*
 * Validation exception with code 597. Its localized text names the locator, formatted through
 * qName, and the element type.
 */
package com.elbeno.xbrl.om.errors;

import javax.xml.namespace.QName;

public class XBRLNotStandardLocatorInExtendedLink extends XBRLValidationException {
  private static final long serialVersionUID = 8012610531812689811L;
  public XBRLNotStandardLocatorInExtendedLink(QName locator, QName elementType) {
    super(597, String.format(Messages.getString("XBRLNotStandardLocatorFound"), qName(locator), elementType));
  }
}
