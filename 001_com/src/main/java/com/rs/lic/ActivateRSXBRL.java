/*
 * Turns an encrypted, base64-encoded license key into plain license text and hands it to the
 * platform's license verifier. doActivation decrypts with DecriptionTool.decrypt, then passes the
 * text to loadLicense as a reader. Each checked failure from decryption, decoding or loading
 * reaches the caller as a LicenseVerificationException of type WRAPS_ERROR, with the original
 * exception as its cause.
 */
package com.rs.lic;

import com.elbeno.xbrl.om.Platform;
import com.rs.lic.LicenseVerificationException.LicenseVerificationExceptionType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Activates the library with an encrypted license key.
 */
public class ActivateRSXBRL
{
    public static void doActivation(String encondedActivationKey)
            throws LicenseVerificationException
    {
        try
        {
            // Decryption comes first, so a key that fails to decode or decrypt never reaches
            // loadLicense.
            String activationKey = DecriptionTool.decrypt(encondedActivationKey);
            // The license text is read from memory through a StringReader rather than from a file.
            Platform.getVerifier().loadLicense(new BufferedReader(new StringReader(new String(activationKey))));
        } catch (NoSuchAlgorithmException e)
        {
            throw new LicenseVerificationException(LicenseVerificationExceptionType.WRAPS_ERROR, e);
        } catch (InvalidKeySpecException e)
        {
            throw new LicenseVerificationException(LicenseVerificationExceptionType.WRAPS_ERROR, e);
        } catch (NoSuchPaddingException e)
        {
            throw new LicenseVerificationException(LicenseVerificationExceptionType.WRAPS_ERROR, e);
        } catch (InvalidKeyException e)
        {
            throw new LicenseVerificationException(LicenseVerificationExceptionType.WRAPS_ERROR, e);
        } catch (InvalidAlgorithmParameterException e)
        {
            throw new LicenseVerificationException(LicenseVerificationExceptionType.WRAPS_ERROR, e);
        } catch (IllegalBlockSizeException e)
        {
            throw new LicenseVerificationException(LicenseVerificationExceptionType.WRAPS_ERROR, e);
        } catch (BadPaddingException e)
        {
            throw new LicenseVerificationException(LicenseVerificationExceptionType.WRAPS_ERROR, e);
        } catch (GeneralSecurityException e)
        {
            // This superclass catch has to follow its subclasses above, because Java rejects a
            // catch that could never be reached; it maps any other cryptographic failure to the
            // same error type.
            throw new LicenseVerificationException(LicenseVerificationExceptionType.WRAPS_ERROR, e);
        } catch (IOException e)
        {
            // Covers, for example, an IOException from base64 decoding inside decrypt.
            throw new LicenseVerificationException(LicenseVerificationExceptionType.WRAPS_ERROR, e);
        }
    }

}
