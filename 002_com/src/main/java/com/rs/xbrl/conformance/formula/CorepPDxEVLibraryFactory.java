/*
 * Registers the custom function library under the name CorepPDxEVLibrary; each call to create()
 * returns a new instance, whose PDxEV function multiplies paired decimal values from its two node
 * arguments.
 */
package com.rs.xbrl.conformance.formula;

import com.elbeno.xbrl.om.XBRLLibraryFactory;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.formula.XBRLRSCustomFunctionLibrary;
import com.rs.lic.LicenseVerificationException;

public class CorepPDxEVLibraryFactory
  implements XBRLLibraryFactory {

  public String getLibraryName() {
    return "CorepPDxEVLibrary";
  }

  public XBRLRSCustomFunctionLibrary create()
  throws LicenseVerificationException, XBRLValidationException {
  return new CorepPDxEVFunctionLibrary();
  }
}
