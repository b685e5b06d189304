/*
 * A subclass of Saxon's FunctionLibraryList that adds no behaviour of its own.
 */
package com.elbeno.xbrl.om.formula.functions.custom;

import net.sf.saxon.functions.FunctionLibraryList;

public class XBRLCustomFunctionsLibraryList extends FunctionLibraryList {
	private static final long serialVersionUID = -1804303476086705998L;
}
