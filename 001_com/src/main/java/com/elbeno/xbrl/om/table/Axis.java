package com.elbeno.xbrl.om.table;

/** 
 * The axis of a table or table breakdown.
 */
public enum Axis {
	x,y,z;
	
	/**
	 * Matches in any letter case; anything else, including null, gives null.
	 */
	public static Axis getValueFromString(String dir)
	{
		   if ("x".equalsIgnoreCase(dir))
		   {
			   return x;
		   } else if ("y".equalsIgnoreCase(dir))
		   {
			   return y;
		   } else if ("z".equalsIgnoreCase(dir))
		   {
			   return z;
		   } else
		   {
			   return null;
		   }
	}
}
