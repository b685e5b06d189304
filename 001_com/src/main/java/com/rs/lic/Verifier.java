/*
 * Checks DSA signatures over text against one public key stored as hex in X.509 encoded form. The
 * public String overload encodes the text as windows-1252 bytes and passes them to the private
 * byte overload, which builds the key and checks the signature.
 */
package com.rs.lic;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class Verifier {

	/**
	 * Decoded once when the class is initialized; the private verify builds a key from it on each
	 * call.
	 */
	private static final byte[] key = convertHexToBinary("308201B73082012C06072A8648CE3804013082011F02818100FD7F53811D75122952DF4A9C2EECE4E7F611B7523CEF4400C31E3F80B6512669455D402251FB593D8D58FABFC5F5BA30F6CB9B556CD7813B801D346FF26660B76B9950A5A49F9FE8047B1022C24FBBA9D7FEB7C61BF83B57E7C6A8A6150F04FB83F6D3C51EC3023554135A169132F675F3AE2B61D72AEFF22203199DD14801C70215009760508F15230BCCB292B982A2EB840BF0581CF502818100F7E1A085D69B3DDECBBCAB5C36B857B97994AFBBFA3AEA82F9574C0B3D0782675159578EBAD4594FE67107108180B449167123E84C281613B7CF09328CC8A6E13C167A8B547C8D28E0A3AE1E2BB3A675916EA37F0BFA213562F1FB627A01243BCCA4F1BEA8519089A883DFE15AE59F06928B665E807B552564014C3BFECF492A038184000281801E21DA6934D68F897EC0EA325EB8B94CC522EEB0D1BA3487282B52A101E3EF431B7161420E655355422DD3ECF3607604D16A73E75750A5410D1BFFBCF2B908C7BC19BAF1C14033E35D9D7D76821D84A694570D7EE699C8E8CD5F1FD6EDF1AC2A9FB3CEA33720237DFF426CBDA74AAE3BD79DEC7031BEC7DDCE5F3C4C7403A0F4");

	/**
	 * Accepts only uppercase hex digits; lowercase or any other character throws
	 * IllegalArgumentException, and an odd length drops the last character because length / 2
	 * truncates.
	 */
	public static byte[] convertHexToBinary(String key) {
		int i;
		byte[] k = new byte[key.length() / 2];
		for (i = 0; i < k.length; i++) {
			char digit1 = key.charAt(i * 2);
			char digit2 = key.charAt(i * 2 + 1);
			if (digit1 >= '0' && digit1 <= '9') {
				// High digits 8 to F give 128 to 240, which wrap to negative bytes, e.g. 'F' gives
				// (byte) 240 = -16.
				k[i] = (byte) ((digit1 - '0') * 16);
			} else if (digit1 >= 'A' && digit1 <= 'F') {
				k[i] = (byte) ((digit1 - 'A' + 10) * 16);
			} else throw new IllegalArgumentException();
			if (digit2 >= '0' && digit2 <= '9') {
				// Adding the low digit to the wrapped byte still yields the right bits, e.g. "FF"
				// gives -16 + 15 = -1, which is 0xFF.
				k[i] += digit2 - '0';
			} else if (digit2 >= 'A' && digit2 <= 'F') {
				k[i] += digit2 - 'A' + 10;
			} else throw new IllegalArgumentException();
		}
		return k;
	}

	private final static boolean verify(byte[] message, byte[] signed) throws GeneralSecurityException {
		final Signature dsa = Signature.getInstance("DSA"); /* uses SHA1withDSA */
		PublicKey pk = KeyFactory.getInstance("DSA")
				.generatePublic(new X509EncodedKeySpec(key));
		dsa.initVerify(pk);
		dsa.update(message);
		// A signature that does not match returns false, while one that cannot be parsed throws
		// SignatureException, a GeneralSecurityException.
		return dsa.verify(signed);
	}

	public final static boolean verify(String data, byte[] signature) throws GeneralSecurityException {
		Charset windows1252 = Charset.availableCharsets().get("windows-1252");
		if (windows1252 == null) throw new GeneralSecurityException(
				"Cannot find windows-1252 charset, it is required for validation of digital signatures");
		// Characters windows-1252 cannot represent are replaced, so the signature must have been
		// made over the same encoded bytes.
		return verify(data.getBytes(windows1252), signature);
	}
}
