/*
 * Orders strings longest first and breaks length ties alphabetically; for "abc" versus "de" it
 * returns 2 minus 3, so "abc" sorts first.
 */
package com.elbeno.xbrl.util;

import java.util.Comparator;

public class StringLengthComparator implements Comparator<String> 
{
	@Override
	public int compare(String o1, String o2) 
	{
		int lengh1 = o1.length(); 
		int lengh2 = o2.length();
				
		if (lengh1 != lengh2)
			return lengh2-lengh1;
		
		return o1.compareTo(o2);
	}
	
}
