package com.elbeno.xbrl.util;

/**
 * State of TextTools.acceptChar while a word is scanned
 */
class CharStatus
{
	boolean bAcceptChars = true;
}
