/*
 * Standalone program that checks, on the Swing event thread, whether the current license allows
 * the API feature and shows the outcome in a LicenseErrorDialog. The Runnable holds a LicenseCheck
 * that asks the platform verifier. run prepares the GUI, calls the check once, and hands the
 * dialog both a result exception and the check itself.
 */
package com.rs.lic;

import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.util.RSStaticAndUser;
import com.rs.lic.LicenseVerificationException.LicenseVerificationExceptionType;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class CheckLicense
{
    public static void main(String[] args)
    {
        SwingUtilities.invokeLater(
                new Runnable()
                {
                    LicenseErrorDialog.LicenseCheck test = new LicenseErrorDialog.LicenseCheck()
                    {
                        @Override
                        public boolean verify() throws LicenseVerificationException
                        {
                            return Platform.getVerifier().verifyFeature("API", "The supplied license does not support XBRL 2.1 API. Contact Example Vendor Ltd. sales at http://www.vendor.example");
                        }
                    };

                    @Override
                    public void run()
                    {
                        RSStaticAndUser.setupGUI();
                        LicenseVerificationException e = null;
                        try
                        {
                            test.verify();
                            // A normal return is turned into a LICENSE_IS_VALID exception, so the
                            // dialog receives one type for success and failure alike.
                            e = new LicenseVerificationException(LicenseVerificationExceptionType.LICENSE_IS_VALID);
                        } catch (LicenseVerificationException ex)
                        {
                            e = ex;
                        }
                        LicenseErrorDialog dialog = new LicenseErrorDialog(null, e, test);
                            // DISPOSE_ON_CLOSE releases the dialog's resources when it is closed,
                            // rather than only hiding it.
                            dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                            dialog.setVisible(true);
                    }
                });
    }
}
