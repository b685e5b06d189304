package com.rs.lic;

import com.elbeno.xbrl.util.Base64Coder;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Decryption Tool...
 * This Tool is intended to be used inside RS XBRL library and receives the key
 * for the license
 */
public class DecriptionTool extends EncriptionCommon
{
    public DecriptionTool()
    {
        super();
    }

    /**
     * Generates a {@link String} decrypted from the supplied base64String that just is
     * expected to be a base64 encoded
     * 
     * @param base64String
     * @return the decrypted {@link String}
     * @throws GeneralSecurityException 
     * @throws IOException 
     */
    public static String decrypt(String base64String) throws GeneralSecurityException, IOException
    {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        SecretKey key = keyFactory.generateSecret(new PBEKeySpec(PASSWORD));
        Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
        pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(SALT, 20));
        return new String(pbeCipher.doFinal(base64Decode(base64String)));
    }

    private static byte[] base64Decode(String property) throws IOException
    {
        return Base64Coder.decode(property);
    }
}
