/*
 * Null-tolerant equality: true when both are null or a.equals(b) holds.
 */
package com.elbeno.xbrl.util;

public class SafeNullEqualsComparator 
{
	public static boolean Equals (Object a, Object b)
	{
		return ((a == null) && (b == null) || ((a != null) && (a.equals(b))));
	}
}
