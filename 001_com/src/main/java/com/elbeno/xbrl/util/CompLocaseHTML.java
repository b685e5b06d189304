package com.elbeno.xbrl.util;

/**
 * Lower case copy of the HTML text that TextTools.replaceEncodingInformation works on; it is
 * refreshed after each replacement.
 */
class CompLocaseHTML
{
	String loHTML;
}
