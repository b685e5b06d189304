package com.elbeno.xbrl.util;

import java.util.UUID;

public class UUIDTools
{
	/**
	 * @return a new random UUID in its usual text form
	 */
	public static String newUUID()
	{
		return UUID.randomUUID().toString();
	}
}
