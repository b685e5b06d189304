package com.elbeno.xbrl.util;

import java.util.Base64;

/**
 * Base64 decoding. Line breaks and other characters outside the base64 alphabet are ignored, as
 * in MIME content.
 */
public class Base64Coder
{
	/**
	 * @param s base64 text
	 * @return the decoded bytes
	 * @throws IllegalArgumentException if the text is not valid base64
	 */
	public static byte[] decode(String s)
	{
		return Base64.getMimeDecoder().decode(s);
	}
}
