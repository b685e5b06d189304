/*
 * Reads the command line options from left to right and acts on each one. -version prints the
 * product and build details and exits, and -license runs the license check for the API feature and
 * prints its outcome as plain text. -token prints a computer token and goes on to the next option.
 * An unknown option exits with -1, no options at all exit with -2, and once every option is
 * handled the process exits with 0.
 */
package com.elbeno.xbrl.om;

import com.elbeno.xbrl.dts.Version;
import com.elbeno.xbrl.util.RSStaticAndUser;
import com.elbeno.xbrl.util.TextTools;
import com.rs.lic.LicenseErrorDialog;
import com.rs.lic.LicenseVerificationException;
import com.rs.lic.LicenseVerifier;
import com.rs.lic.MacBasedComputerToken;

import java.awt.Frame;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * Command line entry point of the library.
 */
public class Main
{
  /**
   * Prints version, license or computer token information depending on
   * the command line options given. Emits "usage" information if the
   * options used are not valid.
   */
  public static void main(String[] args)
  {
    if ((args == null) || (args.length == 0))
    {
      // usage ends with System.exit, so the loop below never sees a null or empty array.
      usage(-2);
    }

    for (String arg : args)
    {
      // -version and -license both end the process, so any option after them is ignored; "-token
      // -version" prints the token and then the version.
      if ("-version".equals(arg))
      {
        System.out.println("Acme Ledger Ltd. XBRL Library");
        System.out.println("XBRL API Version 3.9.1");
        System.out.println("Compilation number is: 3.9.1.1400");
        System.out.println("Compilation date: " + Version.compilationDate);
        System.out.println("All rights reserved");
        System.out.println("Visit us at http://www.acmeledger.example");
        System.exit(0);
      }
      else if ("-license".equals(arg))
      {
        // Both loggers are set to DEBUG with their own console appenders, so the verifier's
        // details are printed along with the result.
        Logger lic1Log=Logger.getLogger(LicenseVerifier.class);
        lic1Log.setLevel(Level.DEBUG);
        lic1Log.addAppender(new ConsoleAppender(new SimpleLayout()));
        Logger lic2Log=Logger.getLogger(RSStaticAndUser.class);
        lic2Log.setLevel(Level.DEBUG);
        lic2Log.addAppender(new ConsoleAppender(new SimpleLayout()));
        LicenseVerificationException err = null;
        try
        {
          Platform.getVerifier().verifyFeature("API", "The supplied license does not support XBRL 2.1 API. Contact Acme Ledger Ltd. sales at http://www.acmeledger.example");
        }
        catch(LicenseVerificationException e)
        {
          err=e;
        }
        // A passing check throws nothing, so a LICENSE_IS_VALID exception is built in its place
        // and the dialog always has an outcome to describe.
        if(err == null) err = new LicenseVerificationException(LicenseVerificationException.LicenseVerificationExceptionType.LICENSE_IS_VALID);
        final LicenseVerificationException thrownError = err;
        // The check handed to the dialog rethrows the outcome captured above rather than verifying
        // again.
        LicenseErrorDialog.LicenseCheck means = new LicenseErrorDialog.LicenseCheck()
        {
          public boolean verify() throws LicenseVerificationException
          {
            throw thrownError;
          }
        };
        LicenseErrorDialog dia = new LicenseErrorDialog((Frame)null, err, means);
        // The dialog's message is HTML, so it is wrapped in a body and converted to text for the
        // console.
        String htmlError = "<body>" + dia.getProblemMessage() + "</body>";
        System.out.println(TextTools.htmlToText(htmlError));
        System.exit(0);
      }
      else if("-token".equals(arg))
      {
        System.out.println("A valid Computer Token on this computer is: " + MacBasedComputerToken.newLicenseToken());
      }
      else
      {
        usage(-1);
      }
    }
    System.exit(0);
  }

  private static void usage(int exitCode)
  {
    System.out.println("Usage: java " + XBRL.class.getCanonicalName() +
            " {[-version] | [-license]}\n");
    System.out.println("-version: prints out major and minor version numbers");
    System.out.println("-license: prints out information about the license in use");
    System.out.println("-token: prints out a valid token on this computer");
    System.exit(exitCode);
  }

}
