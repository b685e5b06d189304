/*
 * Holds namespace, arcrole, schema location and QName constants for linked lists, plus a literal
 * token string; it has no behaviour of its own.
 */
package com.elbeno.xbrl.om.linkedlists;

import javax.xml.namespace.QName;

public class LinkedListsEngine
{
	public static final String	LinkedListsNS	= "http://www.reportingstandard.com/2014/LinkedLists";	//$NON-NLS-1$
	public static final String	linked_lists_arcrole_URI = "http://reportingstandard.com/arcrole/2014/linked-list";
	public static final String	linkedListsURL	= "http://www.reportingstandard.com/2014/RSLinkedLists.xsd";	//$NON-NLS-1$
	public final static QName	filter			= new QName( "filter" );
  public static final String MAGICTOKEN = "#{SOURCE}";
}
