package com.elbeno.xbrl.util;

/**
 * Image formats recognised by ImageFormat
 */
public enum ImageFormatTypes
{
	Unkown,
	PNG,
	GIF,
	JPEG,
	SVG,
	BMP
}
