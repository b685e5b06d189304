package com.elbeno.xbrl.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * MIME types of images by file name and image format detection by content (magic bytes).
 */
public class ImageFormat
{
	/** MIME text for a file name or a format that is not known */
	public static final String UNKNOWN_MIME = "unkown";

	/** Number of leading bytes looked at to find the format */
	private static final int HEAD_SIZE = 1024;

	/**
	 * @param fileName a file name or path
	 * @return the MIME type for the extension of the file name, or "unkown"
	 */
	public static String getMimeForFileName(String fileName)
	{
		if (fileName == null)
			return UNKNOWN_MIME;
		String name = fileName;
		int pos = name.indexOf('#');
		if (pos >= 0)
			name = name.substring(0, pos);
		pos = name.indexOf('?');
		if (pos >= 0)
			name = name.substring(0, pos);
		pos = name.lastIndexOf('.');
		if (pos < 0)
			return UNKNOWN_MIME;
		switch (name.substring(pos + 1).toLowerCase()) {
		case "png":
			return getMimeForImageFormat(ImageFormatTypes.PNG);
		case "gif":
			return getMimeForImageFormat(ImageFormatTypes.GIF);
		case "jpg":
		case "jpeg":
			return getMimeForImageFormat(ImageFormatTypes.JPEG);
		case "svg":
			return getMimeForImageFormat(ImageFormatTypes.SVG);
		case "bmp":
			return getMimeForImageFormat(ImageFormatTypes.BMP);
		default:
			return UNKNOWN_MIME;
		}
	}

	/**
	 * @return the MIME type of the format, or "unkown"
	 */
	public static String getMimeForImageFormat(ImageFormatTypes format)
	{
		if (format == null)
			return UNKNOWN_MIME;
		switch (format) {
		case PNG:
			return "image/png";
		case GIF:
			return "image/gif";
		case JPEG:
			return "image/jpeg";
		case SVG:
			return "image/svg+xml";
		case BMP:
			return "image/bmp";
		default:
			return UNKNOWN_MIME;
		}
	}

	/**
	 * Detects the format from the first bytes of the stream. The stream is read but not closed.
	 */
	public static ImageFormatTypes determineImageFormat(InputStream is) throws IOException
	{
		byte[] head = is.readNBytes(HEAD_SIZE);
		return determineImageFormat(head, head.length);
	}

	/**
	 * Detects the format from base64 encoded content starting at offset. Only the first characters
	 * are decoded.
	 */
	public static ImageFormatTypes determineImageFormat(CharSequence base64, int offset)
	{
		if (base64 == null)
			return ImageFormatTypes.Unkown;
		// Keeps the base64 characters of the beginning, in whole groups of 4
		StringBuilder sb = new StringBuilder();
		int maxChars = (HEAD_SIZE / 3) * 4;
		for (int i = offset; i < base64.length() && sb.length() < maxChars; i++) {
			char c = base64.charAt(i);
			if (c == '=')
				break;
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/')
				sb.append(c);
		}
		// A short text may end with an incomplete group (its padding dropped above)
		if (sb.length() % 4 == 1)
			sb.setLength(sb.length() - 1);
		while (sb.length() % 4 != 0)
			sb.append('=');
		byte[] head;
		try {
			head = Base64.getDecoder().decode(sb.toString());
		} catch (IllegalArgumentException e) {
			return ImageFormatTypes.Unkown;
		}
		return determineImageFormat(head, head.length);
	}

	private static ImageFormatTypes determineImageFormat(byte[] b, int len)
	{
		if (len >= 4 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
			return ImageFormatTypes.PNG;
		if (len >= 4 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8')
			return ImageFormatTypes.GIF;
		if (len >= 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF)
			return ImageFormatTypes.JPEG;
		if (len >= 2 && b[0] == 'B' && b[1] == 'M')
			return ImageFormatTypes.BMP;
		// SVG: XML text (after an optional byte order mark and white space) with an svg root
		String text = new String(b, 0, len, StandardCharsets.UTF_8);
		int i = 0;
		while (i < text.length() && (text.charAt(i) == '\uFEFF' || Character.isWhitespace(text.charAt(i))))
			i++;
		text = text.substring(i);
		if (text.startsWith("<") && text.contains("<svg"))
			return ImageFormatTypes.SVG;
		return ImageFormatTypes.Unkown;
	}
}
