/*
 * Keeps user names and passwords per host and realm in a properties file in the user's application
 * directory, with each password stored as hex text of AES-GCM output. The constructor loads the
 * file and builds the AES key. savePassword encrypts and writes, getPasswordAuthentication reads
 * and decrypts, getCredentials lists the stored user entries and delPassword removes one pair.
 * Entries are keyed "user.<host>.<realm>" and "pw.<host>.<realm>". Each mutating method ends by
 * calling save, which rewrites the whole file from the in-memory Properties.
 */
package com.elbeno.xbrl.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class PasswordsVaultConfigurationManager {

	private static Logger log = Logger.getLogger( PasswordsVaultConfigurationManager.class);
	/**
	 * Base file name that callers can pass to the constructor; it is resolved inside the user
	 * application directory.
	 */
	private static final String DEFAULT_PROPERTIES_FILENAME = "Passwords.properties";
	
	public static String getDefaultPropertiesFileName() {
		return DEFAULT_PROPERTIES_FILENAME;
	}

	/**
	 * Holds only the bare file name. Every load and save re-resolves it through
	 * RSStaticAndUser.getUserPropertiesFileName, which also creates the directory when it is
	 * missing.
	 */
	private String propertiesFileName;
	
	/**
	 * In-memory copy of the file, holding both the user entries and the encrypted password
	 * entries; save writes exactly this object.
	 */
	private Properties userPasswordProperties = new Properties();
	
     /**
      * GCM needs no padding. The cipher appends a 16-byte tag that decrypt checks, so altered text
      * fails with a BadPaddingException subtype rather than decrypting to garbage.
      */
     private static final String ALGORITHM = "AES/GCM/NoPadding";

	/**
	 * Its UTF-8 bytes become the AES key in the constructor, so its byte length sets the key size;
	 * AES accepts only 16, 24 or 32 bytes, and any other length makes cipher init throw
	 * InvalidKeyException.
	 */
	private static final String KEY_MATERIAL = "REPLACE_WITH_32_BYTE_SECRET_KEY!";
	private Key key = null;
	
	public PasswordsVaultConfigurationManager( String propertiesFileName2) {
		this.propertiesFileName = propertiesFileName2;
		String userPropertiesFileName = RSStaticAndUser.getUserPropertiesFileName(propertiesFileName2);
		File file = new File(userPropertiesFileName);
		// A missing file raises FileNotFoundException, an IOException, so it lands in the same
		// catch as a read error.
		try(InputStream inputStream = new FileInputStream(file)) {
			userPasswordProperties.load(inputStream);			
		} catch (IOException e) {
			// A read that fails part-way can leave some entries loaded, so the map is cleared and
			// the vault starts empty instead of failing.
			userPasswordProperties.clear();
		}
		byte[] keyBytes = KEY_MATERIAL.getBytes(StandardCharsets.UTF_8);
        
        key = new SecretKeySpec(keyBytes, "AES"); 
	}

	/**
	 * Returns the live object; changes a caller makes to it reach the file only at the next call
	 * that saves.
	 */
	public Properties getProxyProperties() {
		return userPasswordProperties;
	}

	/**
	 * The given object is kept by reference, not copied, replaces every existing entry and is
	 * written to disk at once.
	 */
	public void setProxyProperties(Properties proxyProperties) {
		this.userPasswordProperties = proxyProperties;
		save();
	}

	/**
	 * Overwrites the file with all current entries; store also writes the comment and a timestamp
	 * line. Write errors are only logged, so memory and disk can then differ.
	 */
	private void save() {
		String userPropertiesFileName = RSStaticAndUser.getUserPropertiesFileName(propertiesFileName);
		File file = new File(userPropertiesFileName);
		try(FileOutputStream outputStream = new FileOutputStream(file);) {
			userPasswordProperties.store(outputStream, "Proxy settings for Reporting Standard Tools");
		} catch (IOException e) {
			log.error("On save", e);
		}
	}
	
	private String encrypt(String strToEncrypt ) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException
    {
		
		try {
	        // A new Cipher is made on each call. Initialising GCM for encryption without
	        // parameters lets the provider choose a fresh random IV, so the same password gives
	        // different text each time.
	        final Cipher cipher = Cipher.getInstance(ALGORITHM);
	        cipher.init( Cipher.ENCRYPT_MODE, key );
	        final byte[] iv = cipher.getIV();
	        assert iv.length == 12;
	        final byte[] strByte = strToEncrypt.getBytes(StandardCharsets.UTF_8);

	        final byte[] encryptedBytes = cipher.doFinal(strByte);
	        assert encryptedBytes.length == strByte.length+16;

	        // prepend iv for use at decryption time (iv need not be secret)
	        final byte[] ivAndEncryptedBytes = new byte[12 + strByte.length + 16]; // room for the appended 128 bit auth tag
	        // The layout is the 12-byte IV, then the ciphertext with its tag. For example, a
	        // 5-byte password gives 12 + 5 + 16 = 33 bytes, which is 66 hex characters.
	        System.arraycopy( iv, 0, ivAndEncryptedBytes, 0, 12);
	        System.arraycopy( encryptedBytes, 0, ivAndEncryptedBytes, 12, encryptedBytes.length);
	        return hexToString(ivAndEncryptedBytes);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			log.error("Encrypt", e);
			// Returns the input unchanged if the algorithm is not available
			return strToEncrypt;
		}
    }
	private String decrypt(String strToDecrypt) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException
    {
		try {
			// Expects exactly the layout that encrypt produces: the first 12 bytes are the IV, and
			// the rest is ciphertext followed by the 128-bit tag.
			byte[] ivAndEncryptedBytes = convertHexToBinary(strToDecrypt);
	        final Cipher cipher = Cipher.getInstance(ALGORITHM);
	        final GCMParameterSpec spec = new GCMParameterSpec( 128, ivAndEncryptedBytes, 0, 12); // 128bit auth tag length
	        cipher.init( Cipher.DECRYPT_MODE, key, spec);
	        // doFinal both decrypts and verifies the tag, so a wrong key or changed text throws
	        // instead of returning a value.
	        final byte[] encryptedBytes = cipher.doFinal( ivAndEncryptedBytes, 12, ivAndEncryptedBytes.length- 12);

	        return new String(encryptedBytes, StandardCharsets.UTF_8);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException e) {
			log.error("Encrypt", e);
			// Returns the input unchanged if the algorithm is not available
			return strToDecrypt;
		}
    }
	
	/**
	 * Accepts only digits and uppercase A-F, matching what hexToString emits; any other character
	 * throws IllegalArgumentException, and an odd trailing character is ignored.
	 */
	private byte[] convertHexToBinary(String hexString) {
		
		int binaryLength = hexString.length() / 2;
		
		byte[] value = new byte[binaryLength];

		for (int index = 0; index < binaryLength; index++) {
			char c1 = hexString.charAt(index*2);
			char c2 = hexString.charAt(index*2+1);

			// Worked example for "FF": the high digit gives 15 * 16 = 240, cast to byte -16.
			// Adding 15 gives -1, which is the byte 0xFF.
			if( '0' <= c1 && c1 <= '9')
				value[index] = (byte)((c1-'0') * 0x10);
			else if( 'A' <= c1 && c1 <= 'F')
				value[index] = (byte)((c1-'A'+10) * 0x10);
			else
				throw new IllegalArgumentException();
			
			if( '0' <= c2 && c2 <= '9')
				value[index] += (byte)(c2-'0');
			else if( 'A' <= c2 && c2 <= 'F')
				value[index] += (byte)(c2-'A'+10);
			else
				throw new IllegalArgumentException();
		}
		return value;
	}
	private String hexToString(byte[] value) {
		StringBuilder sb = new StringBuilder();
		for (int index = 0; index < value.length; index++) {
			int c1, c2;
			// Bytes are signed, so negative values are first shifted into 0..255. For example, -1
			// becomes 255, whose high digit F and low digit F give "FF".
			c1 = value[index] < 0 ? 0x100 + value[index] : value[index];
			
			c2 = c1 / 0x10 > 9 ? 'A' + (c1 / 0x10 - 10) : '0' + c1 / 0x10;
			c1 = c1 % 0x10 > 9 ? 'A' + (c1 % 0x10 - 10) : '0' + c1 % 0x10;
			
			sb.append((char)(c2));
			sb.append((char)(c1));
		}
		return sb.toString();
		
	}


	
	/**
	 * @param host
	 * @param realm
	 *
	 * @return PasswordAuthentication, null if no password or user available or decryption fails
	 */
	public PasswordAuthentication getPasswordAuthentication( String host, String realm) {
		// Host and realm are joined with dots, so host h and realm r give the keys "pw.h.r" and
		// "user.h.r". Both keys must be present to get a result.
		String pwKey = "pw."+host+"."+realm;
		String sPassword = userPasswordProperties.getProperty( pwKey);
		String userKey = "user."+host+"."+realm;
		String user = userPasswordProperties.getProperty( userKey);
		if( sPassword != null && user != null ) {
			try {
				// A failed tag check surfaces as a BadPaddingException and leads to the null
				// return in the catch.
				char[] password = decrypt( sPassword).toCharArray();
				PasswordAuthentication passwordAuthentication = new PasswordAuthentication( user, password);
				return passwordAuthentication;
			} catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
				log.error("getPasswordAuthentication",e);
				return null;
			}
		}
		return null;
	}

	/**
	 * 
	 * The user name is not obfuscated, we do not try to protect it
	 * 
	 * @return collections of host, realm and user
	 */
	public Collection<Collection<String>> getCredentials() {
		Collection<Collection<String>> credentials = new LinkedList<>();
		// Properties iterates in hash order, so the result is not in insertion order.
		for( Map.Entry<Object, Object> entrySet :  userPasswordProperties.entrySet()) {
			String key = (String) entrySet.getKey();
			if( key.startsWith("user.")) {
				String user = (String) entrySet.getValue();
				// Host is the text between the "user." prefix and the last dot, and realm is the
				// text after it: "user.h.x.r" gives host "h.x" and realm "r". Because the prefix
				// puts a dot at index 4, the > 3 test always passes for these keys.
				int idxDotSpace = key.lastIndexOf('.');
				if( idxDotSpace > 3) {
					String host = key.substring(5,idxDotSpace);
					String realm = key.substring(idxDotSpace+1);
					Collection<String> credential = new LinkedList<>();
					credential.add( host);
					credential.add( realm);
					credential.add( user);
					credentials.add( credential);
				}
			}
		}
		return credentials;
	}

	/**
	 * Removing keys that are absent does nothing, and the file is rewritten either way.
	 */
	public void delPassword( String host, String realm) {
		String pwKey = "pw."+host+"."+realm;
		String userKey = "user."+host+"."+realm;
		userPasswordProperties.remove(pwKey);
		userPasswordProperties.remove(userKey);
		save();
		
	}

	public void savePassword(String user, char[] password, String host, String realm) {
		String pwKey = "pw."+host+"."+realm;
		String userKey = "user."+host+"."+realm;
		try {
			// If encrypt throws, neither entry is changed and save is not reached.
			userPasswordProperties.setProperty( pwKey, encrypt( new String(password)));
			userPasswordProperties.setProperty( userKey, user);
			save();
		} catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
			log.error("savePassword",e);
		}
		
	}
}
