/*
 * Exception raised for contexts that no fact references, reported with error number 60508.
 */
package com.elbeno.xbrl.adins.efm.errors;

import com.elbeno.xbrl.om.instance.XBRLContext;

import java.util.Vector;

public class EFMUnusedContextsAreNotAllowed extends EFMValidationException
{

	private static final long serialVersionUID = -917798790045824899L;
	
	public EFMUnusedContextsAreNotAllowed(Vector<XBRLContext> unusedContexts) {
		// The inherited reportContextsIds helper renders the contexts as quoted ids joined by
		// commas, so ids c1 and c2 give 'c1', 'c2'.
		super (60508, 
				"Contexts " + reportContextsIds(unusedContexts) + " are unused by facts. Rule 6.5.8 states that " +
				"Every xbrli:context element must appear in at least one contextRef attribute in the same instance.");        
	}

}
