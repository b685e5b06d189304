/*
 * Serves three XQuery library modules of XBRL functions from source text held in memory. Any other
 * module is fetched from its location hints. Saxon calls resolve with the module namespace URI,
 * the importing query's base URI and the "at" locations. A static map keyed by namespace URI
 * answers the three built-in namespaces with no I/O. The built-in modules import one another by
 * namespace, so compiling the dimensions module brings Saxon back into this resolver for the core
 * and extended modules. Each map entry also carries a flag that replaces its answer with a bare
 * declaration of the same namespace.
 */
package com.elbeno.xbrl.util;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.ModuleURIResolver;
import net.sf.saxon.trans.XPathException;

/**
 * Implements Saxon's module resolver with no instance state. All data lives in static fields
 * filled by the static initializer, so every instance, made through the implicit no-argument
 * constructor, serves the same modules and the same fallback lookup.
 */
public class XbrlJURIResolver implements ModuleURIResolver {
	
	/**
	 * Cache key of the core xfi module. It must equal, character for character, the "module
	 * namespace xfi" declaration in the text below and the namespace that the other two built-in
	 * modules import. The map lookup is an exact String match, so any difference sends the import
	 * to the location loop instead.
	 */
	private static String xf_2006_dot_xq_URI = "http://www.xbrl.org/2005/function/instance";
	/**
	 * Opening half of the core module text, from its prolog through create-end-instant-context.
	 * Functions here call helpers declared only in the second half, such as
	 * xfi:fragment-identifier and xfi:remove-fragment-identifier, so the two halves are used only
	 * together. Numeric helpers infer what an item omits: "0123.45" with decimals="2" is stripped
	 * to "123.45", giving precision = 3 digits + 0 exponent + 2 = 5, and decimals is inferred as
	 * precision minus digits minus exponent. item-numeric-value cuts to the given precision
	 * without rounding: "12345" with precision="3" keeps "123" and pads "00", giving 12300.
	 */
	private static String xf_2006_dot_xq_p1 = 
		"(:\n " +
		"(c) 2006-2007 XBRL International. All Rights Reserved. http://www.XBRL.org/legal/ \n " +
		"This document may be copied and furnished to others, and derivative works that \n " +
		"comment on or otherwise explain it or assist in its implementation may be \n " +
		"prepared, copied, published and distributed, in whole or in part, without \n " +
		"restriction of any kind, provided that the above copyright notice and this\n " +
		"paragraph are included on all such copies and derivative works.\n " +
		"\n" +
		"Circulation of this Internal Working Draft is restricted to members and participants\n" +
		"of XBRL International and is not appropriate to cite from other documents.\n" +
		"Recipients of this draft are invited to submit comments to the editors, and to submit\n" +
		"notification of any relevant patent rights of which they are aware and to provide\n" +
		"supporting documentation.\n" +
		"\n" +
		"THIS SOFTWARE AND DOCUMENTATION IS PROVIDED \"AS IS,\" AND COPYRIGHT HOLDERS\n" +
		"MAKE NO REPRESENTATIONS OR WARRANTIES, EXPRESS OR IMPLIED, INCLUDING BUT\n" +
		"NOT LIMITED TO, WARRANTIES OF MERCHANTABILITY OR FITNESS FOR ANY PARTICULAR\n" +
		"PURPOSE OR THAT THE USE OF THE SOFTWARE OR DOCUMENTATION WILL NOT\n" +
		"INFRINGE ANY THIRD PARTY PATENTS, COPYRIGHTS, TRADEMARKS OR OTHER RIGHTS.\n" +
		"\n" +
		"COPYRIGHT HOLDERS WILL NOT BE LIABLE FOR ANY DIRECT, INDIRECT, SPECIAL OR\n" +
		"CONSEQUENTIAL DAMAGES ARISING OUT OF ANY USE OF THE SOFTWARE OR\n" +
		"DOCUMENTATION.\n" +
		"\n" +
		"Developed by: John Sample \n" +
		"email: john.sample@mail.example \n" +
		"February 2006\n" +
		"\n" +
		"This document implements the XBRL Functions 1.0 API\n" +
		":)\n" +
		"xquery version \"1.0\";\n" +
		"\n" +
		"module namespace xfi = \"http://www.xbrl.org/2005/function/instance\";\n" +
		"\n" +
		"declare base-uri \"\";\n" +
		"\n" +
		"declare construction preserve;\n" +
		"declare copy-namespaces preserve, inherit;\n" +
		"\n" +
		"declare namespace xfl = \"http://www.xbrl.org/2005/function/linkbase\";\n" +
		"declare namespace xfie = \"http://www.xbrl.org/2005/function/instance/error\";\n" +
		"declare namespace iso4217 = \"http://www.xbrl.org/2003/iso4217\";\n" +
		"declare namespace xsi = \"http://www.w3.org/2001/XMLSchema-instance\";\n" +
		"\n" +
		"import schema namespace xlink = \"http://www.w3.org/1999/xlink\" at \"http://www.xbrl.org/2003/xlink-2003-12-31.xsd\";\n" +
		"import schema namespace xl = \"http://www.xbrl.org/2003/XLink\" at \"http://www.xbrl.org/2003/xl-2003-12-31.xsd\";\n" +
		"import schema namespace link = \"http://www.xbrl.org/2003/linkbase\" at \"http://www.xbrl.org/2003/xbrl-linkbase-2003-12-31.xsd\";\n" +
		"import schema namespace xbrli = \"http://www.xbrl.org/2003/instance\" at \"http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd\";\n" +
		"import schema namespace xs = \"http://www.w3.org/2001/XMLSchema\" at \"http://www.w3.org/2001/XMLSchema.xsd\";\n" +
		"\n" +
		"declare variable $xfi:Q as xs:yearMonthDuration := xs:yearMonthDuration(\"P3M\");\n" +
		"declare variable $xfi:xbrli-pure as xs:QName := QName(\"http://www.xbrl.org/2003/instance\",\"pure\");\n" +
		"\n" +
		"(: Returns true if the item is numeric and false otherwise. :)\n" +
		"declare function xfi:is-numeric($item as schema-element(xbrli:item)) as xs:boolean\n" +
		"{	\n" +
		"	$item/self::element(*,xbrli:fractionItemType) or \n" +
		"	$item/self::element(*,xbrli:decimalItemType) or \n" +
		"	$item/self::element(*,xbrli:floatItemType) or \n" +
		"	$item/self::element(*,xbrli:doubleItemType) or \n" +
		"	$item/self::element(*,xbrli:monetaryItemType) or \n" +
		"	$item/self::element(*,xbrli:sharesItemType) or \n" +
		"	$item/self::element(*,xbrli:pureItemType) or \n" +
		"	$item/self::element(*,xbrli:integerItemType) or \n" +
		"	$item/self::element(*,xbrli:nonPositiveIntegerItemType) or \n" +
		"	$item/self::element(*,xbrli:negativeIntegerItemType) or \n" +
		"	$item/self::element(*,xbrli:longItemType) or \n" +
		"	$item/self::element(*,xbrli:intItemType) or \n" +
		"	$item/self::element(*,xbrli:shortItemType) or \n" +
		"	$item/self::element(*,xbrli:byteItemType) or \n" +
		"	$item/self::element(*,xbrli:nonNegativeIntegerItemType) or \n" +
		"	$item/self::element(*,xbrli:unsignedLongItemType) or \n" +
		"	$item/self::element(*,xbrli:unsignedIntItemType) or \n" +
		"	$item/self::element(*,xbrli:unsignedShortItemType) or \n" +
		"	$item/self::element(*,xbrli:unsignedByteItemType) or \n" +
		"	$item/self::element(*,xbrli:positiveIntegerItemType)\n" +
		"};\n" +
		"\n" +
		"(: Return the actual or the inferred precision of a numeric fact. :)\n" +
		"declare function xfi:precision($item as schema-element(xbrli:item)) as xs:anyAtomicType\n" +
		"{\n" +
		"	(: commented because this does not work :)\n" +
		"	if (not(xfi:is-numeric($item))) then\n" +
		"		error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:ItemIsNotNumeric\"),\"xfi:precision: Item is not numeric.\",$item)\n" +
		"	else\n" +
		"		if ($item/@precision) then\n" +
		"			if (xs:string($item/@precision) = \"INF\") then\n" +
		"				xs:string($item/@precision) (: INF :)\n" +
		"			else\n" +
		"				xs:integer($item/@precision)\n" +
		"		else\n" +
		"			(: Precision inference algorithm as stated in the XBRL spec and implemented in" +
		" XQuery :)\n" +
		"			if ($item/self::element(*,xbrli:fractionItemType)) then\n" +
		"				xs:string(\"INF\")\n" +
		"			else\n" +
		"				(: remove posible zeroes at the left of the number :)\n" +
		"				let $sval := xfi:strip-zeroes(xs:string($item))\n" +
		"				let $dig := if (contains($sval,\".\")) then\n" +
		"						string-length(substring-before($sval,\".\")) - " +
		"(if (starts-with($sval,\".\")) then xfi:num-zeroes-after-dot($sval) else 0)\n" +
		"					else if (contains($sval,\"e\")) then\n" +
		"						string-length(substring-before($sval,\"e\"))\n" +
		"					else if (contains($sval,\"E\")) then\n" +
		"						string-length(substring-before($sval,\"E\"))\n" +
		"					else\n" +
		"						string-length($sval)\n" +
		"				let $exp := if (contains($sval,\"e\")) then\n" +
		"						xs:integer(substring-after($sval,\"e\"))\n" +
		"					else if (contains($sval,\"E\")) then\n" +
		"						xs:integer(substring-after($sval,\"E\"))\n" +
		"					else\n" +
		"						0\n" +
		"				let $dec := xfi:decimals($item) \n" +
		"				return\n" +
		"					if (xs:string($dec) = \"INF\") then\n" +
		"						$dec \n" +
		"					else\n" +
		"						xs:nonNegativeInteger(max( (0, $dig + $exp + xs:integer($dec))))\n" +
		"};\n" +
		"\n" +
		"(: Return the actual or the inferred precision of a numeric fact. :)\n" +
		"declare function xfi:decimals($item as schema-element(xbrli:item)) as xs:anyAtomicType\n" +
		"{\n" +
		"	if (not(xfi:is-numeric($item))) then\n" +
		"		error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:ItemIsNotNumeric\"),\"xfi:decimals: Item is not numeric.\",$item)\n" +
		"	else\n" +
		"		if ($item/@decimals) then\n" +
		"			if (xs:string($item/@decimals) = \"INF\") then\n" +
		"				xs:string($item/@decimals)\n" +
		"			else\n" +
		"				xs:integer($item/@decimals)\n" +
		"		else\n" +
		"			(: inference of the decimals value based on precision value :)\n" +
		"			if ($item/self::element(*,xbrli:fractionItemType)) then\n" +
		"				xs:string(\"INF\")\n" +
		"			else\n" +
		"				(: remove posible zeroes in the left of the number :)\n" +
		"				let $sval := xfi:strip-zeroes(xs:string($item))\n" +
		"				let $dig := if (contains($sval,\".\")) then\n" +
		"						string-length(substring-before($sval,\".\")) - " +
		"(if (starts-with($sval,\".\")) then xfi:num-zeroes-after-dot($sval) else 0)\n" +
		"					else if (contains($sval,\"e\")) then\n" +
		"						string-length(substring-before($sval,\"e\"))\n" +
		"					else if (contains($sval,\"E\")) then\n" +
		"						string-length(substring-before($sval,\"E\"))\n" +
		"					else\n" +
		"						string-length($sval)\n" +
		"				let $exp := if (contains($sval,\"e\")) then\n" +
		"						xs:integer(substring-after($sval,\"e\"))\n" +
		"					else if (contains($sval,\"E\")) then\n" +
		"						xs:integer(substring-after($sval,\"E\"))\n" +
		"					else\n" +
		"						0\n" +
		"				let $pre := xfi:precision($item) \n" +
		"				return\n" +
		"					if (xs:string($pre) eq \"INF\") then\n" +
		"						$pre \n" +
		"					else\n" +
		"						xs:integer($pre - $dig - $exp)\n" +
		"};\n" +
		"\n" +
		"(: Helper functions to functions above :)\n" +
		"declare function xfi:strip-zeroes($number as xs:string) as xs:string\n" +
		"{\n" +
		"	if (starts-with($number,\"0\")) then\n" +
		"		xfi:strip-zeroes(substring($number,2))\n" +
		"	else\n" +
		"		$number\n" +
		"};\n" +
		"\n" +
		"declare function xfi:num-zeroes-after-dot($number as xs:string) as xs:integer\n" +
		"{\n" +
		"	if (contains($number,\".\")) then\n" +
		"		xfi:num-zeroes-after-dot(substring-after($number,\".\"))\n" +
		"	else\n" +
		"		if (starts-with($number,\"0\")) then\n" +
		"			1 + xfi:num-zeroes-after-dot(substring($number,2))\n" +
		"		else\n" +
		"			0\n" +
		"};\n" +
		"\n" +
		"(: Return the context whose id attribute value is equal to the item\u00e2\u0080\u0099s contextRef" +
		" attribute value. :)\n" +
		"declare function xfi:context($item as schema-element(xbrli:item)) as element(xbrli:context)\n" +
		"{\n" +
		"	root($item)/xbrli:xbrl/xbrli:context[@id = $item/@contextRef]\n" +
		"};\n" +
		"\n" +
		"(: Returns the unit whose id attribute value is equal to the item\u00e2\u0080\u0099s unitRef attribute value.  For non-numeric items the dynamic error xfie:ItemIsNotNumeric is raised. :)\n" +
		"declare function xfi:unit($item as schema-element(xbrli:item)) as element(xbrli:unit)?\n" +
		"{\n" +
		"	if (not(xfi:is-numeric($item))) then\n" +
		"		()\n" +
		"	else\n" +
		"		root($item)/xbrli:xbrl/xbrli:unit[@id = $item/@unitRef]\n" +
		"};\n" +
		"\n" +
		"(: Returns either the measure elements that occur as children of the unitNumerator descendant of the unit in the case where a divide element occurs; otherwise returns the measure children of the unit.\n" +
		":)\n" +
		"declare function xfi:unit-numerator($unit as element(xbrli:unit)) as element(xbrli:measure)+\n" +
		"{\n" +
		"	if ($unit/xbrli:divide) then\n" +
		"		$unit/xbrli:divide/xbrli:unitNumerator/xbrli:measure\n" +
		"	else\n" +
		"		$unit/xbrli:measure\n" +
		"};\n" +
		"\n" +
		"(: Returns either the measure elements that occur as children of the unitDenominator descendant of the unit in the case where a divide element occurs; otherwise returns an empty list.\n" +
		":)\n" +
		"declare function xfi:unit-denominator($unit as element(xbrli:unit)) as element(xbrli:measure)*\n" +
		"{\n" +
		"	if ($unit/xbrli:divide) then\n" +
		"		$unit/xbrli:divide/xbrli:unitDenominator/xbrli:measure\n" +
		"	else\n" +
		"		()\n" +
		"};\n" +
		"\n" +
		"(: Returns the qualified name specified by the measure. :)\n" +
		"declare function xfi:measure-name($measure as element(xbrli:measure)) as xs:QName\n" +
		"{\n" +
		"	resolve-QName(string($measure),$measure)\n" +
		"};\n" +
		"\n" +
		"(: Return the period element of the context matching the supplied item\u00e2\u0080\u0099s contextRef attribute. :)\n" +
		"declare function xfi:period($item as schema-element(xbrli:item)) as element(xbrli:period)\n" +
		"{\n" +
		"	xfi:context-period(xfi:context($item))\n" +
		"};\n" +
		"\n" +
		"(: Return the period element of the supplied context. :)\n" +
		"declare function xfi:context-period($context as element(xbrli:context)) as element(xbrli:period)\n" +
		"{\n" +
		"	$context/xbrli:period\n" +
		"};\n" +
		"\n" +
		"(: Return true if the period contains a startDate and endDate style period and false otherwise. :)\n" +
		"declare function xfi:is-start-end-period($period as element(xbrli:period)) as xs:boolean\n" +
		"{\n" +
		"	if ($period/xbrli:startDate) then\n" +
		"		true()\n" +
		"	else\n" +
		"		false()\n" +
		"};\n" +
		"\n" +
		"(: Returns true if the period contains a forever element, and returns false otherwise. :)\n" +
		"declare function xfi:is-forever-period($period as element(xbrli:period)) as xs:boolean\n" +
		"{\n" +
		"	if ($period/xbrli:forever) then\n" +
		"		true()\n" +
		"	else\n" +
		"		false()\n" +
		"};\n" +
		"\n" +
		"(: Returns true if the period is a duration period (start/end or forever). :)\n" +
		"declare function xfi:is-duration-period($period as element(xbrli:period)) as xs:boolean\n" +
		"{\n" +
		"	xfi:is-start-end-period($period) or xfi:is-forever-period($period)\n" +
		"};\n" +
		"\n" +
		"(: Returns true if the period is an instant period. :)\n" +
		"declare function xfi:is-instant-period($period as element(xbrli:period)) as xs:boolean\n" +
		"{\n" +
		"	if ($period/xbrli:instant) then\n" +
		"		true()\n" +
		"	else\n" +
		"		false()\n" +
		"};\n" +
		"\n" +
		"(: \n" +
		"Return The period start dateTime for start-end periods (satisfying xfi:is-start-end-period($period) ), \n" +
		"the instant for instants (satisfying xfi:is-instant-period($period) ), \n" +
		"or xfie:PeriodIsForever is raised (if xfi:is-forever-period($period)). \n" +
		":)\n" +
		"declare function xfi:period-start($period as element(xbrli:period)) as xs:dateTime\n" +
		"{\n" +
		"	if (xfi:is-start-end-period($period)) then\n" +
		"		xs:dateTime(xs:date($period/xbrli:startDate))\n" +
		"	else if (xfi:is-instant-period($period)) then\n" +
		"		xs:dateTime(xs:date($period/xbrli:instant))\n" +
		"	else\n" +
		"		error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:PeriodIsForever\")," +
		"\"xfi:period-start: Period must not be forever.\",$period)\n" +
		"};\n" +
		"\n" +
		"(: Return the period end dateTime for start-end periods, the instant for instants" +
		", and the dynamic error xfie:PeriodIsForever for forever periods. :)\n" +
		"declare function xfi:period-end($period as element(xbrli:period)) as xs:dateTime\n" +
		"{\n" +
		"	if (xfi:is-start-end-period($period)) then\n" +
		"		typeswitch (data($period/xbrli:endDate))\n" +
		"		case $d as xs:dateTime return\n" +
		"			xs:dateTime($d)\n" +
		"		case $d as xs:date return\n" +
		"			xs:dateTime($d  + xs:dayTimeDuration(\"P1D\"))\n" +
		"		default return\n" +
		"			if (contains(string($period/xbrli:endDate),\"T\")) then\n" +
		"				xs:dateTime(string($period/xbrli:endDate))\n" +
		"			else\n" +
		"				xs:dateTime(xs:date($period/xbrli:endDate) + xs:dayTimeDuration(\"P1D\"))\n" +
		"(:		default return\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:LibraryError\")," +
		"\"xfi:period-end: XQuery engine problem type not recognized for period.\",$period)\n" +
		":)\n" +
		"	else if (xfi:is-instant-period($period)) then\n" +
		"		typeswitch (data($period/xbrli:instant))\n" +
		"		case $d as xs:dateTime return\n" +
		"			xs:dateTime($d)\n" +
		"		case $d as xs:date return\n" +
		"			xs:dateTime($d  + xs:dayTimeDuration(\"P1D\"))\n" +
		"		default return\n" +
		"			if (contains(string($period/xbrli:instant),\"T\")) then\n" +
		"				xs:dateTime(string($period/xbrli:instant))\n" +
		"			else\n" +
		"				xs:dateTime(xs:date($period/xbrli:instant) + xs:dayTimeDuration(\"P1D\"))\n" +
		"(:		default return\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:LibraryError\")," +
		"\"xfi:period-end: XQuery engine problem type not recognized for period.\",$period)\n" +
		":)\n" +
		"	else\n" +
		"		error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:PeriodIsForever\")," +
		"\"xfi:period-end: Period must not be forever.\",$period)\n" +
		"};\n" +
		"\n" +
		"(: Returns the period instant date-time. :)\n" +
		"declare function xfi:period-instant($period as element(xbrli:period)) as xs:dateTime\n" +
		"{\n" +
		"	if (xfi:is-instant-period($period)) then\n" +
		"		if (contains(string($period/xbrli:instant),\"T\")) then\n" +
		"			xs:dateTime(string($period/xbrli:instant))\n" +
		"		else\n" +
		"			xs:dateTime(xs:date($period/xbrli:instant))\n" +
		"	else\n" +
		"		error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:PeriodIsNotInstant\")," +
		"\"xfi:period-instant: Period must be instant.\",$period)\n" +
		"};\n" +
		"\n" +
		"(: Returns the entity of the context of the given item. :)\n" +
		"declare function xfi:entity($item as schema-element(xbrli:item)) as element(xbrli:entity)\n" +
		"{\n" +
		"	xfi:context-entity(xfi:context($item))\n" +
		"};\n" +
		"\n" +
		"(: Returns the entity of the context. :)\n" +
		"declare function xfi:context-entity($context as element(xbrli:context)) as element(xbrli:entity)\n" +
		"{\n" +
		"	$context/xbrli:entity\n" +
		"};\n" +
		"\n" +
		"(: Returns the identifier element associated with the given item. :)\n" +
		"declare function xfi:identifier($item as schema-element(xbrli:item)) as element(xbrli:identifier)\n" +
		"{\n" +
		"	xfi:context-identifier(xfi:context($item))\n" +
		"};\n" +
		"\n" +
		"(: Returns the identifier element associated with the given context. :)\n" +
		"declare function xfi:context-identifier($context as element(xbrli:context)) as element(xbrli:identifier)\n" +
		"{\n" +
		"	xfi:entity-identifier(xfi:context-entity($context))\n" +
		"};\n" +
		"\n" +
		"(: Returns the identifier element associated with the given entity. :)\n" +
		"declare function xfi:entity-identifier($entity as element(xbrli:entity)) as element(xbrli:identifier)\n" +
		"{\n" +
		"	$entity/xbrli:identifier\n" +
		"};\n" +
		"\n" +
		"(: Returns the value of the identifier token. :)\n" +
		"declare function xfi:identifier-value($identifier as element(xbrli:identifier)) as xs:token\n" +
		"{\n" +
		"	xs:token($identifier)\n" +
		"};\n" +
		"\n" +
		"(: Return the value of the scheme attribute of the identifier of the entity. :)\n" +
		"declare function xfi:identifier-scheme($identifier as element(xbrli:identifier)) as xs:anyURI\n" +
		"{\n" +
		"	$identifier/@scheme\n" +
		"};\n" +
		"\n" +
		"(: Return the segment of the given item if present and an empty sequence otherwise. :)\n" +
		"declare function xfi:segment($item as schema-element(xbrli:item)) as element(xbrli:segment)?\n" +
		"{\n" +
		"	xfi:context-segment(xfi:context($item))\n" +
		"};\n" +
		"\n" +
		"(: Return the segment content of the given entity if present and an empty sequence otherwise. :)\n" +
		"declare function xfi:entity-segment($entity as element(xbrli:entity)) as element(xbrli:segment)?\n" +
		"{\n" +
		"	$entity/xbrli:segment\n" +
		"};\n" +
		"\n" +
		"(: Return the segment content of the given context if present and an empty sequence otherwise. :)\n" +
		"declare function xfi:context-segment($context as element(xbrli:context)) as element(xbrli:segment)?\n" +
		"{\n" +
		"	xfi:entity-segment(xfi:context-entity($context))\n" +
		"};\n" +
		"\n" +
		"(: Return the scenario of the given item if present and an empty sequence otherwise. :)\n" +
		"declare function xfi:scenario($item as schema-element(xbrli:item)) as element(xbrli:scenario)?\n" +
		"{\n" +
		"	xfi:context-scenario(xfi:context($item))\n" +
		"};\n" +
		"\n" +
		"(: Return the scenario content of the given context if present and an empty sequence otherwise. :)\n" +
		"declare function xfi:context-scenario($context as element(xbrli:context)) as element(xbrli:scenario)?\n" +
		"{\n" +
		"	$context/xbrli:scenario\n" +
		"};\n" +
		"\n" +
		"(: Return a sequence of facts that are direct children of the main xbrli:xbrl element. :)\n" +
		"declare function xfi:items-in-instance($instance as element(xbrli:xbrl)) as schema-element(xbrli:item)*\n" +
		"{\n" +
		"	$instance/schema-element(xbrli:item)\n" +
		"};\n" +
		"\n" +
		"(: Return a sequence of tuples that are direct children of the main xbrli:xbrl element. :)\n" +
		"declare function xfi:tuples-in-instance($instance as element(xbrli:xbrl)) as schema-element(xbrli:tuple)*\n" +
		"{\n" +
		"	$instance/schema-element(xbrli:tuple)\n" +
		"};\n" +
		"\n" +
		"(: Return a sequence of facts that are direct children of the $tuple element. :)\n" +
		"declare function xfi:items-in-tuple($tuple as schema-element(xbrli:tuple)) as schema-element(xbrli:item)*\n" +
		"{\n" +
		"	$tuple/schema-element(xbrli:item)\n" +
		"};\n" +
		"\n" +
		"(: Return a sequence of tuples that are children of the $tuple parameter. :)\n" +
		"declare function xfi:tuples-in-tuple($tuple as schema-element(xbrli:tuple)) as schema-element(xbrli:tuple)*\n" +
		"{\n" +
		"	$tuple/schema-element(xbrli:tuple)\n" +
		"};\n" +
		"\n" +
		"declare function xfi:item-numeric-value($item as schema-element(xbrli:item)*) as xs:decimal*\n" +
		"{\n" +
		"	for $i in $item return xfi:item-numeric-value-single($i)\n" +
		"};\n" +
		"\n" +
		"(: Return the fact value as a number that can be used in mathematical operations :)\n" +
		"declare function xfi:item-numeric-value-single($item as schema-element(xbrli:item)) as xs:decimal\n" +
		"{\n" +
		"	if (not(xfi:is-numeric($item))) then\n" +
		"		error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:ItemIsNotNumeric\"),\"xfi:item-numeric-value: Item is not numeric.\",$item)\n" +
		"	else\n" +
		"	if (nilled($item)) then\n" +
		"		error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:ItemIsNilled\"),\"xfi:item-numeric-value: Item is nilled.\",$item)\n" +
		"	else\n" +
		"	if ($item/self::element(*,xbrli:fractionItemType)) then\n" +
		"		xs:decimal($item/numerator/text()) div xs:decimal($item/denominator/text())\n" +
		"	else\n" +
		"	if ($item/@precision) then\n" +
		"		if (xs:string($item/@precision) = \"INF\") then\n" +
		"			xs:decimal($item/text())\n" +
		"		else\n" +
		"			let $number :=  xfi:strip-zeroes($item/text())\n" +
		"			let $absNumber := xs:string(abs(xs:decimal($number)))\n" +
		"			let $precision := $item/@precision\n" +
		"			return\n" +
		"				xs:decimal(\n" +
		"					if (contains($number,\".\") or string-length($absNumber) >= $precision) then\n" +
		"						concat(\n" +
		"							(: round number :)\n" +
		"							substring( concat( $number,\"000000000000000\"), 1, if (xs:decimal($number) < 0) then $precision+1 else $precision ) ,\n" +
		"							string-join(for $x in 1 to string-length($absNumber) - $precision return \"0\",\"\")\n" +
		"						)\n" +
		"					else\n" +
		"						$number\n" +
		"				)\n" +
		"	else\n" +
		"	if ($item/@decimals) then\n" +
		"		if (xs:string($item/@decimals) = \"INF\") then\n" +
		"			xs:decimal($item/text())\n" +
		"		else\n" +
		"			let $number :=  xfi:strip-zeroes($item/text())\n" +
		"			let $absNumber := xs:string(abs(xs:decimal($number)))\n" +
		"			let $decimals := $item/@decimals\n" +
		"			return\n" +
		"				xs:decimal(\n" +
		"					if (contains($number,\".\")) then\n" +
		"						concat(\n" +
		"							substring-before(\n" +
		"								if ($decimals < 0) then\n" +
		"									substring(\n" +
		"										concat(\n" +
		"											substring($number,1,string-length($number)+$decimals),\n" +
		"											\"000000000000000\"\n" +
		"										)\n" +
		"										,1\n" +
		"										,string-length($number)\n" +
		"									)\n" +
		"								else\n" +
		"									$number\n" +
		"								,\".\"\n" +
		"							),\n" +
		"							\".\",\n" +
		"							substring(\n" +
		"								concat(\n" +
		"									substring-after($number,\".\"),\n" +
		"									\"000000000000000\"\n" +
		"								),\n" +
		"								1,\n" +
		"								$decimals\n" +
		"							)\n" +
		"						)\n" +
		"					else\n" +
		"						concat(\n" +
		"							if ($decimals < 0) then\n" +
		"								substring(\n" +
		"									concat(\n" +
		"										if (xs:decimal(substring($absNumber,string-length($absNumber)+$decimals+1,1)) >= 5) then\n" +
		"											let $str1 := xs:string(xs:decimal(substring($number,1,string-length($number)+$decimals+1))+5)\n" +
		"											return \n" +
		"												substring($str1,1,string-length($str1)-1)\n" +
		"										else\n" +
		"											substring($number,1,string-length($number)+$decimals)\n" +
		"										,\"000000000000000\"\n" +
		"									),\n" +
		"									1,\n" +
		"									string-length($number)\n" +
		"								)\n" +
		"							else\n" +
		"								$number\n" +
		"							,\n" +
		"							\".\",\n" +
		"							substring(\"000000000000000\",\n" +
		"								1,\n" +
		"								$decimals\n" +
		"							)\n" +
		"						)\n" +
		"			)\n" +
		"	else\n" +
		"		error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:ItemIsNotNumeric\")," +
		"\"xfi:item-numeric-value: Item is not numeric.\",$item)\n" +
		"};\n" +
		"\n" +
		"\n" +
		"\n" +
		"(: \n" +
		"   Return the taxonomy element definition from the fact element name in the instance." +
		"\n" +
		"   Dynamic error xfie:ElementIsNotDefinedInDTS can be raised if the element definitio" +
		"n is not found in the files received in the $taxonomies parameter.\n" +
		":)\n" +
		"declare function xfi:taxonomy-element-from-fact($el as schema-element(xbrli:item) ,$taxonomies as xs:anyURI*) as element()\n" +
		"{\n" +
		"	let $element := xfi:taxonomy-schema-from-fact($el,$taxonomies)/xs:element[@name = local-name($el)]\n" +
		"	return\n" +
		"		if ($element[1]) then\n" +
		"			$element[1]\n" +
		"		else\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"ElementIsNotDefinedInDTS\"))\n" +
		"};\n" +
		"\n" +
		"(: Return the taxonomy element definition from the tuple element name in the instance. Dynamic error xfie:ElementIsNotDefinedInDTS can be raised if the element definition is not found in the files received in the $dtsFiles parameter.\n" +
		":)\n" +
		"declare function xfi:taxonomy-element-from-tuple($el as schema-element(xbrli:tuple) ,$taxonomies as xs:anyURI*) as element()\n" +
		"{\n" +
		"	let $element := xfi:taxonomy-schema-from-tuple($el,$taxonomies)/xs:element[@name = local-name($el)]\n" +
		"	return\n" +
		"		if ($element[1]) then\n" +
		"			$element[1]\n" +
		"		else\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"ElementIsNotDefinedInDTS\"))\n" +
		"};\n" +
		"\n" +
		"(: Return the taxonomy element definition from the QName element . Dynamic error xfie:ElementIsNotDefinedInDTS can be raised if the element definition is not found in the files received in the $taxonomies parameter.\n" +
		":)\n" +
		"declare function xfi:schema-element-from-QName($qname as xs:QName, $taxonomies as xs:anyURI*) as element()\n" +
		"{\n" +
		"	let $element := xfi:schema-from-QName($qname,$taxonomies)/xs:element[@name = local-name-from-QName($qname)]\n" +
		"	return\n" +
		"		if ($element[1]) then\n" +
		"			$element[1]\n" +
		"		else\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"ElementIsNotDefinedInDTS\"))\n" +
		"};\n" +
		"\n" +
		"(: :)\n" +
		"declare function xfi:taxonomy-element-from-locator($loc as schema-element(xl:locator)) as element()\n" +
		"{\n" +
		"	xfi:document-from-locator($loc)/id(substring-after(xs:string($loc/@xlink:href),\"#\"))\n" +
		"};\n" +
		"\n" +
		"declare function xfi:schema-element-from-href($href as xs:anyURI) as element()\n" +
		"{\n" +
		"	doc($href)/id(substring-after(xs:string($href),\"#\"))\n" +
		"};\n" +
		"\n" +
		"declare function xfi:resolve-locator($loc as schema-element(xl:locator) (: element():) ) as element()*\n" +
		"{\n" +
		"	xfi:document-from-locator($loc)/id(substring(xfi:fragment-identifier(xs:string($loc/@xlink:href)),2))\n" +
		"};\n" +
		"\n" +
		"declare function xfi:document-from-locator($loc as schema-element(xl:locator) (: element()  :) ) as document-node( element(*) )\n" +
		"{\n" +
		"	let $docName := xfi:remove-fragment-identifier($loc/@xlink:href)\n" +
		"	return\n" +
		"		if (string-length($docName) = 0) then\n" +
		"			doc(base-uri($loc))\n" +
		"		else\n" +
		"			doc(resolve-uri($docName,base-uri($loc)))\n" +
		"};\n" +
		"\n" +
		"(:\n" +
		"	$el is the element tuple or item.\n" +
		"	$taxonomies is the sequence of taxonomies obtained from function getTaxonomies\n" +
		":)\n" +
		"declare function xfi:schema-from-QName($qname as xs:QName, $schemas as xs:anyURI*) as element()\n" +
		"{\n" +
		"	xfi:schema-for-namespace(namespace-uri-from-QName($qname),$schemas)\n" +
		"};\n" +
		"\n" +
		"(:\n" +
		"	$el is the element tuple or item.\n" +
		"	$taxonomies is the sequence of taxonomies obtained from function getTaxonomies\n" +
		":)\n" +
		"declare function xfi:taxonomy-schema-from-fact($fact as schema-element(xbrli:item), " +
		"$taxonomies as xs:anyURI*) as element( xs:schema )\n" +
		"{\n" +
		"	xfi:schema-for-namespace(namespace-uri($fact),$taxonomies)\n" +
		"};\n" +
		"\n" +
		"(:\n" +
		"	$el is the element tuple or item.\n" +
		"	$taxonomies is the sequence of taxonomies obtained from function getTaxonomies\n" +
		":)\n" +
		"declare function xfi:taxonomy-schema-from-tuple($tuple as schema-element(xbrli:tuple), " +
		"$taxonomies as xs:anyURI*) as element( xs:schema )\n" +
		"{\n" +
		"	xfi:schema-for-namespace(namespace-uri($tuple),$taxonomies)\n" +
		"};\n" +
		"\n" +
		"(:\n" +
		"	$el is the element tuple or item.\n" +
		"	$taxonomies is the sequence of files. Only taxonomies are considered (can be the output of getTaxonomies function)\n" +
		"	If the element is found in more than one file from the list only the first occurrence is returned\n" +
		":)\n" +
		"declare function xfi:schema-for-namespace($namespace as xs:anyURI, $schemas as xs:anyURI*) as element( xs:schema )\n" +
		"{\n" +
		"	(\n" +
		"		for $tx in $schemas \n" +
		"		where doc($tx)/xs:schema/@targetNamespace = $namespace\n" +
		"		return\n" +
		"			doc($tx)/xs:schema\n" +
		"	)[1]\n" +
		"};\n" +
		"\n" +
		"\n" +
		"\n" +
		"(: Equality functions :)\n" +
		"\n" +
		"declare function xfi:node-equal($a as node()*, $b as node()*) as xs:boolean\n" +
		"{\n" +
		"	if (count($a) != count($b)) then\n" +
		"		false()\n" +
		"	else\n" +
		"		if (count($a) > 1) then\n" +
		"			xfi:node-equal($a[1],$b[1]) and xfi:node-equal($a[position() > 1],$b[position() > 1])\n" +
		"		else\n" +
		"			if (empty($a) and empty($b)) then\n" +
		"				true()\n" +
		"			else\n" +
		"				if (empty($a) or empty($b)) then\n" +
		"					false()\n" +
		"				else\n" +
		"					local-name($a) = local-name($b) and\n" +
		"					namespace-uri($a) = namespace-uri($b) and\n" +
		"					(\n" +
		"						if (count($a/*) > 0 ) then\n" +
		"							xfi:node-equal($a/*, $b/*)\n" +
		"						else\n" +
		"							xfi:content-equal($a,$b)\n" +
		"					) and (\n" +
		"						if (count($a/@*) > 0) then\n" +
		"							xfi:same-attributes($a,$b)\n" +
		"						else\n" +
		"							true()\n" +
		"					)\n" +
		"};\n" +
		"\n" +
		"(: Node content comparison - not all are yet implemented :)\n" +
		"declare function xfi:content-equal($a as node(), $b as node()) \n" +
		"{\n" +
		"	if (empty($a/node()) and empty($b/node()) and not($a instance of attribute(*)) and not($b instance of attribute(*)) ) then\n" +
		"		true()\n" +
		"	else\n" +
		"		count(distinct-values(($a,$b))) = 1\n" +
		"};\n" +
		"\n" +
		"declare function xfi:same-attributes($a as node(),$b as node()) as xs:boolean\n" +
		"{\n" +
		"	if (count($a/@*) != count($b/@*) ) then\n" +
		"		false()\n" +
		"	else\n" +
		"		count(\n" +
		"			for $aattr in $a/@*,$battr in $b/@*\n" +
		"			where\n" +
		"				local-name($aattr) = local-name($battr) and\n" +
		"				namespace-uri($aattr) = namespace-uri($battr) and\n" +
		"				xfi:content-equal($aattr,$battr)\n" +
		"			return\n" +
		"				true()\n" +
		"		) = count($a/@*)\n" +
		"};\n" +
		"\n" +
		"\n" +
		"\n" +
		"declare function xfi:identical-nodes($left as node()*,$right as node()*) as xs:boolean\n" +
		"{\n" +
		"	if (count($left) != count($right)) then\n" +
		"		false()\n" +
		"	else\n" +
		"		if (count($left) = 0) then\n" +
		"			true()\n" +
		"		else if (count($left) = 1) then\n" +
		"			$left is $right\n" +
		"		else\n" +
		"			xfi:identical-nodes($left[1],$right[1]) and xfi:identical-nodes($left[position() > 1],$right[position() > 1])\n" +
		"};\n" +
		"\n" +
		"(: Return the value as an xs:boolean of evaluating the s-equal predicate on the list of node lists (or individual nodes). :)\n" +
		"declare function xfi:s-equal($left as node()*, $right as node()*) as xs:boolean\n" +
		"{\n" +
		"	if (count($left) != count($right)) then\n" +
		"		false()\n" +
		"	else\n" +
		"		if (count($left) = 0) then\n" +
		"			true()\n" +
		"		else if (count($left) = 1) then\n" +
		"			if ($left/self::schema-element(xbrli:item) and $right/self::schema-element(xbrli:item)) then\n" +
		"				xfi:c-equal($left,$right) and xfi:u-equal($left,$right) and \n" +
		"				xfi:s-equal($left/@precision,$right/@precision) and \n" +
		"				xfi:s-equal($left/@decimals,$right/@decimals) and\n" +
		"				(\n" +
		"					if (xfi:is-numeric($left) and xfi:is-numeric($right)) then	(: review later this part :)\n" +
		"						xs:decimal($left/text()) = xs:decimal($right/text())\n" +
		"					else\n" +
		"						$left/text() = $right/text()\n" +
		"				)\n" +
		"			else if ($left/self::schema-element(xbrli:tuple) and $right/self::schema-element(xbrli:tuple)) then\n" +
		"				xfi:s-equal-sets($left/*,$right/*)\n" +
		"			else if ($left/self::schema-element(xbrli:context) and $right/self::schema-element(xbrli:context)) then\n" +
		"				xfi:s-equal(xfi:context-period($left),xfi:context-period($right)) and\n" +
		"				xfi:s-equal(xfi:context-entity($left),xfi:context-entity($right)) and\n" +
		"				xfi:s-equal(xfi:context-scenario($left),xfi:context-scenario($right))\n" +
		"			else if ($left/self::schema-element(xbrli:measure) and $right/self::schema-element(xbrli:measure)) then\n" +
		"				QName(namespace-uri-for-prefix(substring-before($left/text(),\":\"),$left),$left/text()) eq\n" +
		"				QName(namespace-uri-for-prefix(substring-before($right/text(),\":\"),$right),$right/text())\n" +
		"			else if ($left/self::schema-element(xbrli:denominator) and $right/self::schema-element(xbrli:denominator)) then\n" +
		"				xfi:s-equal-sets($left/*,$right/*)\n" +
		"			else\n" +
		"				if ($left is $right) then\n" +
		"					true()\n" +
		"				else\n" +
		"					xfi:node-equal($left,$right)\n" +
		"		else\n" +
		"			xfi:s-equal($left[1],$right[1]) and xfi:s-equal($left[position() > 1],$right[position() > 1])\n" +
		"};\n" +
		"\n" +
		"declare function xfi:s-equal-sets($left as node()*,$right as node()*) as xs:boolean\n" +
		"{\n" +
		"	if (count($left) = 0 and count($right) = 0) then\n" +
		"		true()\n" +
		"	else if (count($left) = 1 and count($right) = 1) then\n" +
		"		xfi:s-equal($left,$right)\n" +
		"	else if (count($left) = 1 and count($right) > 1) then\n" +
		"		xfi:s-equal-sets($left,$right[1]) or xfi:s-equal-sets($left,$right[position() > 1])\n" +
		"	else if (count($left) > 1) then\n" +
		"		for $lNode in $left\n" +
		"		return\n" +
		"			xfi:s-equal-sets($lNode,$right)\n" +
		"	else\n" +
		"		false()\n" +
		"};\n" +
		"\n" +
		"(: Return the value as an xs:boolean of evaluating the s-equal predicate on the list of node lists (or individual nodes). :)\n" +
		"declare function xfi:v-equal($left as node()*, $right as node()*) as xs:boolean\n" +
		"{\n" +
		"	if (count($left) != count($right)) then\n" +
		"		false()\n" +
		"	else\n" +
		"		if (count($left) = 1) then\n" +
		"			if ($left/self::schema-element(xbrli:item) and $right/self::schema-element(xbrli:item)) then\n" +
		"				if (xfi:is-numeric($left) and xfi:is-numeric($right)) then\n" +
		"					if ($left/self::element(*,xbrli:fractionItemType) and $right/self::element(*,xbrli:fractionItemType)) then\n" +
		"						xfi:c-equal($left,$right) and xfi:u-equal($left,$right) and \n" +
		"						xfi:x-equal($left/xbrli:numerator,$right/xbrli:numerator) and \n" +
		"						xfi:x-equal($left/xbrli:denominator,$right/xbrli:denominator)\n" +
		"					else if (not($left/self::element(*,xbrli:fractionItemType)) and not($right/self::element(*,xbrli:fractionItemType))) then\n" +
		"						xfi:c-equal($left,$right) and xfi:u-equal($left,$right) and xfi:x-equal($left,$right) (: missing code to deal with precision :)\n" +
		"					else\n" +
		"						false()\n" +
		"				else if (not(xfi:is-numeric($left)) and not(xfi:is-numeric($right))) then\n" +
		"					xfi:c-equal($left,$right) and normalize-space($left/text()) = normalize-space($right/text())\n" +
		"				else\n" +
		"					false()\n" +
		"			else\n" +
		"				error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:NodeIsNotXbrlItem\")," +
		"\"xfi:v-equal: cannot compare two nodes that are not derived from xbrli:item\", ($left,$right) )			\n" +
		"		else\n" +
		"			xfi:v-equal($left[1],$right[1]) and xfi:v-equal($left[position() > 1],$right[position() > 1])\n" +
		"};\n" +
		"\n" +
		"declare function xfi:u-equal($left as node()*,$right as node()*) as xs:boolean\n" +
		"{\n" +
		"	if (count($left) != count($right)) then\n" +
		"		false()\n" +
		"	else\n" +
		"		if (count($left) = 1) then\n" +
		"			if ($left/self::schema-element(xbrli:item) and $right/self::schema-element(xbrli:item)) then\n" +
		"				if (xfi:is-numeric($left) and xfi:is-numeric($right)) then\n" +
		"						xfi:node-equal(xfi:unit($left),xfi:unit($right))\n" +
		"				else if (not(xfi:is-numeric($left)) and not(xfi:is-numeric($right))) then\n" +
		"					true()\n" +
		"				else\n" +
		"					false()\n" +
		"			else\n" +
		"				error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:NodeIsNotXbrlItem\")," +
		"\"xfi:u-equal: cannot compare two nodes that are not derived from xbrli:item\", ($left,$right) )\n" +
		"		else\n" +
		"			xfi:u-equal($left[1],$right[1]) and xfi:u-equal($left[position() > 1],$right[position() > 1])\n" +
		"};\n" +
		"\n" +
		"(: Returns the value as an xs:boolean of evaluating the c-equal predicate for the supplied items. :)\n" +
		"declare function xfi:c-equal($left as node()*,$right as node()*)\n" +
		"{\n" +
		"	if (count($left) != count($right)) then\n" +
		"		false()\n" +
		"	else\n" +
		"		if (count($left) = 1) then\n" +
		"			if ($left/self::schema-element(xbrli:item) and $right/self::schema-element(xbrli:item)) then\n" +
		"				let $cLeft := xfi:context($left) \n" +
		"				let $cRight := xfi:context($right)\n" +
		"				return\n" +
		"					$cLeft is $cRight or xfi:s-equal($cLeft,$cRight)\n" +
		"			else\n" +
		"				error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:NodeIsNotXbrlItem\")," +
		"\"xfi:c-equal: cannot compare two nodes that are not derived from xbrli:item\", ($left,$right) )\n" +
		"		else\n" +
		"			xfi:c-equal($left[1],$right[1]) and xfi:c-equal($left[position() > 1],$right[position() > 1])\n" +
		"};\n" +
		"\n" +
		"(: review this implementation at a later time, works for almost all the cases but it is not implemented as it is stated in the spec. :)\n" +
		"declare function xfi:x-equal($left as node(),$right as node())\n" +
		"{\n" +
		"	xfi:content-equal($left,$right) (: not properly implemented review later to deal with precision :)\n" +
		"};\n" +
		"\n" +
		"(: Returns true for items that are duplicates, return false otherwise. :)\n" +
		"declare function xfi:duplicate-item($left as schema-element(xbrli:item), $right as schema-element(xbrli:item)) as xs:boolean\n" +
		"{\n" +
		"	if ($left is $right) then\n" +
		"		false()\n" +
		"	else\n" +
		"		local-name($left) eq local-name($right) and\n" +
		"		namespace-uri($left) eq namespace-uri($right) and\n" +
		"		xfi:p-equal($left,$right) and xfi:c-equal($left,$right) and xfi:u-equal($left,$right)\n" +
		"};\n" +
		"\n" +
		"declare function xfi:duplicate-item-level2($left as schema-element(xbrli:item), $right as schema-element(xbrli:item)) as xs:boolean\n" +
		"{\n" +
		"	if ($left is $right) then\n" +
		"		false()\n" +
		"	else\n" +
		"		local-name($left) eq local-name($right) and\n" +
		"		namespace-uri($left) eq namespace-uri($right) and\n" +
		"		xfi:c-equal($left,$right) and xfi:u-equal($left,$right)\n" +
		"};\n" +
		"\n" +
		"(: Returns true for tuples that are duplicates, returns false otherwise. :)\n" +
		"declare function xfi:duplicate-tuple($left as schema-element(xbrli:tuple), $right as schema-element(xbrli:tuple)) as xs:boolean\n" +
		"{\n" +
		"	if ($left is $right) then\n" +
		"		false()\n" +
		"	else\n" +
		"		local-name($left) eq local-name($right) and\n" +
		"		namespace-uri($left) eq namespace-uri($right) and\n" +
		"		xfi:p-equal($left,$right) and \n" +
		"			(\n" +
		"				let $tuplesInLeft := xfi:tuples-in-tuple($left)\n" +
		"				let $tuplesInRight := xfi:tuples-in-tuple($right)\n" +
		"				let $itemsInLeft := xfi:items-in-tuple($left)\n" +
		"				let $itemsInRight := xfi:items-in-tuple($right)\n" +
		"				return\n" +
		"					count($tuplesInLeft) = count($tuplesInRight) and\n" +
		"					count($itemsInLeft) = count($itemsInRight) and\n" +
		"					count(\n" +
		"						for $tuple1 in $tuplesInLeft, $tuple2 in $tuplesInRight\n" +
		"						where xfi:duplicate-tuple-level2($tuple1,$tuple2)\n" +
		"						return\n" +
		"							true()\n" +
		"					) > 0 and\n" +
		"					count(\n" +
		"						for $item1 in $itemsInLeft, $item2 in $itemsInRight\n" +
		"						where xfi:duplicate-item-level2($item1,$item2)\n" +
		"						return\n" +
		"							true()\n" +
		"					) > 0\n" +
		"			)\n" +
		"};\n" +
		"\n" +
		"(: same as duplicate-tuple except for p-equal comparison :)\n" +
		"declare function xfi:duplicate-tuple-level2($left as schema-element(xbrli:tuple), $right as schema-element(xbrli:tuple)) as xs:boolean\n" +
		"{\n" +
		"	if ($left is $right) then\n" +
		"		false()\n" +
		"	else\n" +
		"		local-name($left) eq local-name($right) and\n" +
		"		namespace-uri($left) eq namespace-uri($right) and\n" +
		"			(\n" +
		"				let $tuplesInLeft := xfi:tuples-in-tuple($left)\n" +
		"				let $tuplesInRight := xfi:tuples-in-tuple($right)\n" +
		"				let $itemsInLeft := xfi:items-in-tuple($left)\n" +
		"				let $itemsInRight := xfi:items-in-tuple($right)\n" +
		"				return\n" +
		"					count($tuplesInLeft) = count($tuplesInRight) and\n" +
		"					count($itemsInLeft) = count($itemsInRight) and\n" +
		"					count(\n" +
		"						for $tuple1 in $tuplesInLeft, $tuple2 in $tuplesInRight\n" +
		"						where xfi:duplicate-tuple-level2($tuple1,$tuple2)\n" +
		"						return\n" +
		"							true()\n" +
		"					) > 0 and\n" +
		"					count(\n" +
		"						for $item1 in $itemsInLeft, $item2 in $itemsInRight\n" +
		"						where xfi:duplicate-item-level2($item1,$item2)\n" +
		"						return\n" +
		"							true()\n" +
		"					) > 0\n" +
		"			)\n" +
		"};\n" +
		"\n" +
		"(: Returns true for facts that are p-equal, returns false otherwise. :)\n" +
		"declare function xfi:p-equal($left as element(), $right as element()) as xs:boolean\n" +
		"{\n" +
		"	$left/.. is $right/..\n" +
		"};\n" +
		"\n" +
		"(: Returns true for facts that are both c-equal and u-equal, returns false otherwise. :)\n" +
		"declare function xfi:cu-equal($left as node()*, $right as node()*) as xs:boolean\n" +
		"{\n" +
		"	xfi:c-equal($left,$right) and xfi:u-equal($left,$right)\n" +
		"};\n" +
		"\n" +
		"(: Returns true for facts that are both c-equal and p-equal, returns false otherwise. :)\n" +
		"declare function xfi:pc-equal($left as node()*, $right as node()*) as xs:boolean\n" +
		"{\n" +
		"	xfi:p-equal($left,$right) and xfi:c-equal($left,$right)\n" +
		"};\n" +
		"\n" +
		"(: Returns true for facts that are both c-equal and u-equal and p-equal, returns false otherwise. :)\n" +
		"declare function xfi:pcu-equal($left as node()*, $right as node()*) as xs:boolean\n" +
		"{\n" +
		"	xfi:p-equal($left,$right) and xfi:c-equal($left,$right) and xfi:u-equal($left,$right)\n" +
		"};\n" +
		"\n" +
		"\n" +
		"\n" +
		"(: Footnote functions :)\n" +
		"\n" +
		"\n" +
		"\n" +
		"(: Returns sequence of link:footnoleLink elements with xlink:role equal to one of the values indicated in the $footnoteRoles parameter.  :)\n" +
		"declare function xfi:footnotes-linkbase($instance as element(xbrli:xbrl)) as schema-element(xl:extended)*\n" +
		"{\n" +
		"	$instance/link:footnoteLink\n" +
		"};\n" +
		"\n" +
		"(: \n" +
		"This creates a numeric item with the given name.  \n" +
		"The item has the specified precision. \n" +
		"If the name is not resolved to appropriate element which is substitutionGroup of xbrli:item and its type is numeric, dynamic error xfie:QNameIsNotNumericItem occur.\n" +
		"If value is not valid against the item type resolved from name, dynamic error xfie:InvalidValue occur.\n" +
		"If context does not match item\u00e2\u0080\u0099s period type, dynamic error xfie:MismatchingContextApplied occur.\n" +
		"If unit does not match item\u00e2\u0080\u0099s unit restriction, dynamic error xfie:MismatchingUnitApplied occur.\n" +
		":)\n" +
		"declare function xfi:create-numeric-item-precision($name as xs:QName, $taxonomies as xs:anyURI*, $value as xs:anyAtomicType, $context as element(xbrli:context), $unit as element(xbrli:unit), $precision as xs:string, $attrs as attribute()*) as schema-element(xbrli:item)\n" +
		"{\n" +
		"	let $tempItem := validate strict {\n" +
		"		element { $name } { \n" +
		"			( \n" +
		"				attribute contextRef { $context/@id },\n" +
		"				attribute unitRef { $unit/@id },\n" +
		"				attribute precision { $precision },\n" +
		"				$attrs,\n" +
		"				$value\n" +
		"			)\n" +
		"		}\n" +
		"	} \n" +
		"	let $el := xfi:schema-element-from-QName($name,$taxonomies)\n" +
		"	return\n" +
		"		if (count($tempItem) = 0) then\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:InvalidValue\")," +
		"\"xfi:create-numeric-item-precision: value is not of the type defined in taxonomy element.\",$el)\n" +
		"		else if (count($el) = 0 or not( $tempItem/self::schema-element(xbrli:item) ) or not(xfi:is-numeric($tempItem))  ) then\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:QNameIsNotNumericItem\")," +
		"\"xfi:create-numeric-item-precision: Item is not numeric.\",$name)\n" +
		"		else if ($el/@xbrli:periodType = \"instant\" and not(xfi:is-instant-period(xfi:context-period($context))) or $el/@xbrli:periodType = \"duration\" and not(xfi:is-duration-period(xfi:context-period($context)))) then\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:MismatchingContextApplied\")," +
		"\"xfi:create-numeric-item-precision: context is not of the required period type.\",$el)\n" +
		"		else (: unit restrictions? :)\n" +
		"			$tempItem\n" +
		"};\n" +
		"\n" +
		"declare function xfi:create-numeric-item-decimals($name as xs:QName, $taxonomies as xs:anyURI*, $value as xs:anyAtomicType, $context as element(xbrli:context), $unit as element(xbrli:unit), $decimals as xs:string, $attrs as attribute()*) as schema-element(xbrli:item)\n" +
		"{\n" +
		"	let $tempItem := validate strict {\n" +
		"		element { $name } { \n" +
		"			( \n" +
		"			attribute contextRef { $context/@id },\n" +
		"			attribute unitRef { $unit/@id },\n" +
		"			attribute decimals { $decimals },\n" +
		"			$attrs,\n" +
		"			$value\n" +
		"			)\n" +
		"		}\n" +
		"	}\n" +
		"	let $el := xfi:schema-element-from-QName($name,$taxonomies)\n" +
		"	return\n" +
		"		if (count($tempItem) = 0) then\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:InvalidValue\")," +
		"\"xfi:create-numeric-item-decimals: value is not of the type defined in taxonomy element.\",$el)\n" +
		"		else if (count($el) != 1 or not( $tempItem/self::schema-element(xbrli:item) ) or not(xfi:is-numeric($tempItem))  ) then\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:QNameIsNotNumericItem\")," +
		"\"xfi:create-numeric-item-decimals: Item is not numeric.\",$name)\n" +
		"		else if ($el/@xbrli:periodType = \"instant\" and not(xfi:is-instant-period(xfi:context-period($context))) or $el/@xbrli:periodType = \"duration\" and not(xfi:is-duration-period(xfi:context-period($context)))) then\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:MismatchingContextApplied\")," +
		"\"xfi:create-numeric-item-decimals: context is not of the required period type.\",$el)\n" +
		"		else (: unit restrictions? :)\n" +
		"			let $ns := namespace-uri($tempItem)\n" +
		"			return\n" +
		"				$tempItem\n" +
		"};\n" +
		"\n" +
		"declare function xfi:create-non-numeric-item($name as xs:QName, $taxonomies as xs:anyURI*, $value as xs:anyAtomicType, $context as element(xbrli:context), $attrs as attribute()*) as schema-element(xbrli:item)\n" +
		"{\n" +
		"	let $tempItem := validate strict {\n" +
		"		element { $name } { \n" +
		"			( \n" +
		"			attribute contextRef { $context/@id },\n" +
		"			$attrs,\n" +
		"			$value\n" +
		"			)\n" +
		"		}\n" +
		"	}\n" +
		"	let $el := xfi:schema-element-from-QName($name,$taxonomies)\n" +
		"	return\n" +
		"		if (count($tempItem) = 0) then\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:InvalidValue\")," +
		"\"xfi:create-non-numeric-item: value is not of the type defined in taxonomy element.\",$el)\n" +
		"		else if (count($el) != 1 or not( $tempItem/self::schema-element(xbrli:item) ) or xfi:is-numeric($tempItem)  ) then\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:QNameIsNotNonNumericItem\")," +
		"\"xfi:create-non-numeric-item: Item is numeric.\",$name)\n" +
		"		else if ($el/@xbrli:periodType = \"instant\" and not(xfi:is-instant-period(xfi:context-period($context))) or $el/@xbrli:periodType = \"duration\" and not(xfi:is-duration-period(xfi:context-period($context)))) then\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:MismatchingContextApplied\")," +
		"\"xfi:create-non-numeric-item: context is not of the required period type.\",$el)\n" +
		"		else\n" +
		"			$tempItem\n" +
		"};\n" +
		"\n" +
		"(:\n" +
		"xbrli:item is nillable=false by definition so this function cannot be checked to return an xbrli:item.\n" +
		" :)\n" +
		"declare function xfi:create-nil-item($name as xs:QName, $taxonomies as xs:anyURI*, $context as element(xbrli:context), $attrs as attribute()*) as element() (: schema-element(xbrli:item) :)\n" +
		"{\n" +
		"	let $tempItem := validate strict {\n" +
		"		element { $name } { \n" +
		"			( \n" +
		"			attribute contextRef { $context/@id },\n" +
		"			attribute xsi:nil { true() },\n" +
		"			$attrs\n" +
		"			)\n" +
		"		}\n" +
		"	}\n" +
		"	let $el := xfi:schema-element-from-QName($name,$taxonomies)\n" +
		"	return\n" +
		"		if (count($tempItem) = 0) then\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:InvalidValue\")," +
		"\"xfi:create-nil-item: value is not of the type defined in taxonomy element.\",$el)\n" +
		"		else if (count($el) != 1 or not($el/@nillable) or $el/@nillable != true() ) then\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:QNameIsNotItem\")," +
		"\"xfi:create-nil-item: Item is not nillable item.\",$name)\n" +
		"		else if ($el/@xbrli:periodType = \"instant\" and not(xfi:is-instant-period(xfi:context-period($context))) or $el/@xbrli:periodType = \"duration\" and not(xfi:is-duration-period(xfi:context-period($context)))) then\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:MismatchingContextApplied\")," +
		"\"xfi:create-nil-item: context is not of the required period type.\",$el)\n" +
		"		else (: unit restrictions? :)\n" +
		"			$tempItem\n" +
		"};\n" +
		"\n" +
		"declare function xfi:create-nil-item($name as xs:QName, $taxonomies as xs:anyURI*, $context as element(xbrli:context), $unit as element(xbrli:unit), $attrs as attribute()*) as element() (: schema-element(xbrli:item) :)\n" +
		"{\n" +
		"	let $tempItem := validate strict {\n" +
		"		element { $name } { \n" +
		"			( \n" +
		"			attribute contextRef { $context/@id },\n" +
		"			attribute unitRef { $unit/@id },\n" +
		"			attribute xsi:nil { true() },\n" +
		"			$attrs\n" +
		"			)\n" +
		"		}\n" +
		"	}\n" +
		"	let $el := xfi:schema-element-from-QName($name,$taxonomies)\n" +
		"	return\n" +
		"		if (count($tempItem) = 0) then\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:InvalidValue\")," +
		"\"xfi:create-nil-item: value is not of the type defined in taxonomy element.\",$el)\n" +
		"		else if (count($el) != 1 or not($el/@nillable) or $el/@nillable != true()  ) then\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:QNameIsNotItem\")," +
		"\"xfi:create-nil-item: Item is not an item.\",$name)\n" +
		"		else if ($el/@xbrli:periodType = \"instant\" and not(xfi:is-instant-period(xfi:context-period($context))) or $el/@xbrli:periodType = \"duration\" and not(xfi:is-duration-period(xfi:context-period($context)))) then\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:MismatchingContextApplied\")," +
		"\"xfi:create-nil-item: context is not of the required period type.\",$el)\n" +
		"		else (: unit restrictions? :)\n" +
		"			$tempItem\n" +
		"};\n" +
		"\n" +
		"declare function xfi:create-tuple($name as xs:QName, $taxonomies as xs:anyURI*, $facts as element()*, $attrs as attribute()*) as schema-element(xbrli:tuple)\n" +
		"{\n" +
		"	let $tempItem := validate strict {\n" +
		"		element { $name } { \n" +
		"			( \n" +
		"			$attrs,\n" +
		"			$facts\n" +
		"			)\n" +
		"		}\n" +
		"	}\n" +
		"	let $el := xfi:schema-element-from-QName($name,$taxonomies)\n" +
		"	return\n" +
		"		if (count($tempItem) = 0) then\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:InvalidContentType\")," +
		"\"xfi:create-tuple: Tuple content is not valid against the tuple content model.\",$el)\n" +
		"		else if (count($el) != 1 or not($tempItem/self::schema-element(xbrli:tuple))) then\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:QNameIsNotTuple\")," +
		"\"xfi:create-tuple: QName is not a tuple.\",$name)\n" +
		"		else \n" +
		"			$tempItem\n" +
		"};\n" +
		"\n" +
		"declare function xfi:create-period() as element(xbrli:period)\n" +
		"{\n" +
		"	element xbrli:period {\n" +
		"		element xbrli:forever {}\n" +
		"	}\n" +
		"};\n" +
		"\n" +
		"declare function xfi:create-period-date($instant as xs:date) as element(xbrli:period)\n" +
		"{\n" +
		"	element xbrli:period {\n" +
		"		element xbrli:instant { $instant }\n" +
		"	}\n" +
		"};\n" +
		"\n" +
		"declare function xfi:create-period-dateTime($instant as xs:dateTime) as element(xbrli:period)\n" +
		"{\n" +
		"	element xbrli:period {\n" +
		"		element xbrli:instant { $instant }\n" +
		"	}\n" +
		"};\n" +
		"\n" +
		"declare function xfi:create-period-date($start as xs:date, $end as xs:date) as element(xbrli:period)\n" +
		"{\n" +
		"	element xbrli:period {\n" +
		"		element xbrli:startDate { $start },\n" +
		"		element xbrli:endDate { $end }\n" +
		"	}\n" +
		"};\n" +
		"\n" +
		"declare function xfi:create-period-dateTime($start as xs:dateTime, $end as xs:dateTime) as element(xbrli:period)\n" +
		"{\n" +
		"	element xbrli:period {\n" +
		"		element xbrli:startDate { $start },\n" +
		"		element xbrli:endDate { $end }\n" +
		"	}\n" +
		"};\n" +
		"\n" +
		"declare function xfi:create-entity($identifier as xs:token, $scheme as xs:anyURI, $segment as node()*) as element(xbrli:entity)\n" +
		"{\n" +
		"	element xbrli:entity {\n" +
		"		element xbrli:identifier {\n" +
		"			(\n" +
		"				attribute scheme { $scheme },\n" +
		"				$identifier,\n" +
		"				$segment \n" +
		"			)\n" +
		"		}\n" +
		"	}\n" +
		"};\n" +
		"\n" +
		"declare function xfi:create-context($period as element(xbrli:period), $entity as element(xbrli:entity), $scenario as node()*, $id as xs:string) as element(xbrli:context)\n" +
		"{\n" +
		"	validate strict {\n" +
		"		element xbrli:context {\n" +
		"			(\n" +
		"				attribute id { $id },\n" +
		"				$entity,\n" +
		"				$period,\n" +
		"				$scenario \n" +
		"			)\n" +
		"		}\n" +
		"	}\n" +
		"};\n" +
		"\n" +
		"declare function xfi:create-start-instant-context($context as element(xbrli:context), $id as xs:string) as element(xbrli:context)\n" +
		"{\n" +
		"	let $period := xfi:context-period($context)\n" +
		"	return\n" +
		"		if (not(xfi:is-start-end-period($period))) then\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:PeriodIsNotStartEnd\")," +
		"\"xfi:create-start-instant-context: Period must be start-end period\",$context)\n" +
		"		else\n" +
		"			xfi:create-context(\n" +
		"				xfi:create-period-dateTime(xfi:period-start($period)),\n" +
		"				xfi:context-entity($context),\n" +
		"				xfi:context-scenario($context),\n" +
		"				$id \n" +
		"			)\n" +
		"};\n" +
		"\n" +
		"declare function xfi:create-end-instant-context($context as element(xbrli:context), $id as xs:string) as element(xbrli:context)\n" +
		"{\n" +
		"	let $period := xfi:context-period($context)\n" +
		"	return\n" +
		"		if (not(xfi:is-start-end-period($period))) then\n" +
		"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:PeriodIsNotStartEnd\")," +
		"\"xfi:create-start-instant-context: Period must be start-end period\",$context)\n" +
		"		else\n" +
		"			xfi:create-context(\n" +
		"				xfi:create-period-dateTime(xfi:period-end($period)),\n" +
		"				xfi:context-entity($context),\n" +
		"				xfi:context-scenario($context),\n" +
		"				$id \n" +
		"			)\n" +
		"};\n" +
		"\n" +
		"";
	/**
	 * Second half of the core module, joined after the first. xfi:simplest-units cancels measures:
	 * numerator (a,a,b) over denominator (a) leaves (a,b), and create-unit uses xbrli:pure when
	 * nothing is left. xfi:DTS-files follows schemaRef, linkbaseRef, import, include, loc, roleRef
	 * and arcroleRef references. It recurses with every file its caller already listed added to
	 * the exclude list, so a child call does not re-enter those files.
	 * filter-remove-prohibited-arcs groups equivalent arcs and sorts each group by priority,
	 * highest first. It keeps the first top-priority arc only when none at that priority is
	 * prohibited.
	 */
	private static String xf_2006_dot_xq_p2 = 
			"declare function xfi:create-context-from-instant-contexts($left as element(xbrli:context), $right as element(xbrli:context), $id as xs:string) as element(xbrli:context)\n" +
			"{\n" +
			"	let $start := xfi:period-instant(xfi:context-period($left))\n" +
			"	let $end := xfi:period-instant(xfi:context-period($right))\n" +
			"	return\n" +
			"		if ($end > $start) then\n" +
			"			if (xfi:s-equal(xfi:context-entity($left),xfi:context-entity($right)) and xfi:s-equal(xfi:context-scenario($left),xfi:context-scenario($right))) then\n" +
			"				xfi:create-context(\n" +
			"					xfi:create-period-dateTime($start,$end),\n" +
			"					xfi:context-entity($left),\n" +
			"					xfi:context-scenario($left),\n" +
			"					$id \n" +
			"				)\n" +
			"			else\n" +
			"				error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:InconsistentContexts\")," +
			"\"xfi:create-context-from-instant-contexts: context must have s-equal entity ans scenario elements\",($left,$right))\n" +
			"		else\n" +
			"			error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:StartDateNotPrecedingEndDate\")," +
			"\"xfi:create-context-from-instant-contexts: start date must preced end date\",($start,$end))\n" +
			"};\n" +
			"\n" +
			"declare function xfi:create-unit($numerator as xs:QName+, $denominator as xs:QName*, $id as xs:string) as element(xbrli:unit)\n" +
			"{\n" +
			"	let $simple-num := \n" +
			"		let $tmp-list := xfi:simplest-units($numerator,$denominator)\n" +
			"		return\n" +
			"			if (empty($tmp-list)) then\n" +
			"				$xfi:xbrli-pure\n" +
			"			else\n" +
			"				$tmp-list\n" +
			"	let $simple-den := xfi:simplest-units($denominator,$numerator)\n" +
			"	return\n" +
			"		validate strict { \n" +
			"			 element xbrli:unit {\n" +
			"				(\n" +
			"					attribute id { $id }\n" +
			"				,\n" +
			"					if (empty($simple-den) or $simple-den =  $xfi:xbrli-pure) then\n" +
			"						for $n in $simple-num\n" +
			"						return\n" +
			"							xfi:normalize-measure($n)\n" +
			"					else\n" +
			"						element xbrli:divide {\n" +
			"							(\n" +
			"								element xbrli:unitNumerator {\n" +
			"									for $n in $simple-num\n" +
			"									return\n" +
			"										xfi:normalize-measure($n)\n" +
			"								}\n" +
			"							,\n" +
			"								element xbrli:unitDenominator {\n" +
			"									for $n in $simple-den\n" +
			"									return\n" +
			"										xfi:normalize-measure($n)\n" +
			"								}\n" +
			"							)\n" +
			"						}\n" +
			"				)\n" +
			"			}\n" +
			"		}\n" +
			"};\n" +
			"\n" +
			"declare function xfi:simplest-units($numerator as xs:QName*,$denominator as xs:QName*) as xs:QName*\n" +
			"{\n" +
			"	for $u in distinct-values($numerator)\n" +
			"	let $numIndex := index-of($numerator,$u)\n" +
			"	let $denIndex := index-of($denominator,$u)\n" +
			"	where $u != $xfi:xbrli-pure\n" +
			"	return\n" +
			"		for $zu in (1 to (count($numIndex) - count($denIndex)))\n" +
			"		return\n" +
			"			$u\n" +
			"};\n" +
			"\n" +
			"declare function xfi:create-product-unit($units as element(xbrli:unit)*, $id as xs:string) as element(xbrli:unit)\n" +
			"{\n" +
			"	let $list-num := \n" +
			"		if (empty($units/xbrli:measure) and empty($units/xbrli:divide/xbrli:unitNumerator/xbrli:measure)) then\n" +
			"			$xfi:xbrli-pure\n" +
			"		else\n" +
			"			for $u in ($units/xbrli:measure,$units/xbrli:divide/xbrli:unitNumerator/xbrli:measure) \n" +
			"			return resolve-QName(string($u),$u)\n" +
			"	let $list-den :=\n" +
			"		for $u in $units/xbrli:divide/xbrli:unitDenominator/xbrli:measure\n" +
			"		return resolve-QName(string($u),$u)\n" +
			"	return\n" +
			"		xfi:create-unit($list-num,$list-den,$id)\n" +
			"};\n" +
			"\n" +
			"declare function xfi:create-inverse-unit($unit as element(xbrli:unit), $id as xs:string) as element(xbrli:unit) \n" +
			"{\n" +
			"	let $list-num := \n" +
			"		if (empty($unit/xbrli:divide/xbrli:unitDenominator/xbrli:measure)) then\n" +
			"			$xfi:xbrli-pure\n" +
			"		else\n" +
			"			for $u in $unit/xbrli:divide/xbrli:unitDenominator/xbrli:measure\n" +
			"			return resolve-QName(string($u),$u)\n" +
			"	let $list-den :=\n" +
			"		for $u in ($unit/xbrli:measure,$unit/xbrli:divide/xbrli:unitNumerator/xbrli:measure) \n" +
			"		return resolve-QName(string($u),$u)\n" +
			"	return\n" +
			"		xfi:create-unit($list-num,$list-den,$id)\n" +
			"};\n" +
			"\n" +
			"declare function xfi:normalize-measure($measure as xs:QName) as element(xbrli:measure)\n" +
			"{\n" +
			"	if (namespace-uri-from-QName($measure) = xs:anyURI(\"http://www.xbrl.org/2003/iso4217\")) then\n" +
			"		validate strict { \n" +
			"			<xbrli:measure xmlns:iso4217=\"http://www.xbrl.org/2003/iso4217\">{ concat(\"iso4217:\",local-name-from-QName($measure)) }</xbrli:measure>\n" +
			"		}		\n" +
			"	else if (namespace-uri-from-QName($measure) = xs:anyURI(\"http://www.xbrl.org/2003/instance\")) then\n" +
			"		validate strict { \n" +
			"			<xbrli:measure xmlns:xbrli=\"http://www.xbrl.org/2003/instance\">{ concat(\"xbrli:\",local-name-from-QName($measure)) }</xbrli:measure>\n" +
			"		}		\n" +
			"	else\n" +
			"		error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:NonStandardMeasure\")," +
			"\"xfi:normalize-measure: QName is not a measure defined in iso4217 or XBRL 2.1 specification\",($measure))\n" +
			"};\n" +
			"\n" +
			"declare function xfi:create-schemaRef($location as xs:anyURI) as element(link:schemaRef)\n" +
			"{\n" +
			"	validate strict {\n" +
			"		element link:schemaRef {\n" +
			"			(\n" +
			"				attribute xlink:type { \"simple\" },\n" +
			"				attribute xlink:href { $location }\n" +
			"			)\n" +
			"		}\n" +
			"	}\n" +
			"};\n" +
			"\n" +
			"declare function xfi:create-linkbaseRef($location as xs:anyURI, $role as xs:anyURI) as element(link:linkbaseRef)\n" +
			"{\n" +
			"	validate strict {\n" +
			"		element link:linkbaseRef {\n" +
			"			(\n" +
			"				attribute xlink:type { \"simple\" },\n" +
			"				attribute xlink:arcrole { xs:anyURI(\"http://www.w3.org/1999/xlink/properties/linkbase\") },\n" +
			"				attribute xlink:href { $location },\n" +
			"				if (string-length(string($role)) > 0) then attribute xlink:role { $role } else ()\n" +
			"			)\n" +
			"		}\n" +
			"	}\n" +
			"};\n" +
			"\n" +
			"declare function xfi:create-instance($refs as schema-element(xl:simple)+ (:element()+:), $contexts as element(xbrli:context)*, $units as element(xbrli:unit)* , $facts as element()*, $footnotes as element(link:footnoteLink)*) as document-node( element(xbrli:xbrl) )\n" +
			"{\n" +
			"	validate strict {\n" +
			"		document {\n" +
			"			element xbrli:xbrl {\n" +
			"				(\n" +
			"					$refs, (: covers schemaRef and linkbaseRef. need to create roleRef and arcroleRef elements automatically? :)\n" +
			"					$facts,\n" +
			"					$contexts,\n" +
			"					$units,\n" +
			"					$footnotes\n" +
			"				)\n" +
			"			}\n" +
			"		}\n" +
			"	}\n" +
			"};\n" +
			"\n" +
			"declare function xfi:DTS-files($startingDocument as xs:anyURI) as xs:anyURI*\n" +
			"{\n" +
			"	let $commonExcludes as xs:anyURI* := (\n" +
			"		xs:anyURI(\"http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd\"),\n" +
			"		xs:anyURI(\"http://www.xbrl.org/2003/xbrl-linkbase-2003-12-31.xsd\"),\n" +
			"		xs:anyURI(\"http://www.xbrl.org/2003/xl-2003-12-31.xsd\"),\n" +
			"		xs:anyURI(\"http://www.xbrl.org/2003/xlink-2003-12-31.xsd\"),\n" +
			"		xs:anyURI(\"http://www.xbrl.org/2005/xbrldt-2005.xsd\"),\n" +
			"		xs:anyURI(\"http://www.xbrl.org/2006/xbrldi-2006.xsd\")\n" +
			"	)\n" +
			"	return\n" +
			"		xfi:DTS-files($startingDocument,$commonExcludes)\n" +
			"};\n" +
			"\n" +
			"(: \n" +
			"Return a sequence of file names that compose the total DTS starting at the document indicated in the parameter\n" +
			":)\n" +
			"declare function xfi:DTS-files($startingDocument as xs:anyURI,$excludeList as xs:anyURI*) as xs:anyURI*\n" +
			"{\n" +
			"	let $document := doc($startingDocument)\n" +
			"	let $fileList := \n" +
			"		distinct-values(\n" +
			"			(\n" +
			"				$startingDocument\n" +
			"			,\n" +
			"				(: in case the document is a taxonomy, include all linkbases :)\n" +
			"				if ($document/xs:schema) then\n" +
			"					xfi:DTS-files-schema($document/xs:schema)\n" +
			"				else\n" +
			"					()\n" +
			"			,\n" +
			"				(: in calse the document is an instance :)\n" +
			"				if ($document/xbrli:xbrl) then\n" +
			"					xfi:DTS-files-instance($document/xbrli:xbrl)\n" +
			"				else\n" +
			"					()\n" +
			"			,\n" +
			"				(: in case the document is a linkbase :)\n" +
			"				if ($document/link:linkbase) then\n" +
			"					xfi:DTS-files-linkbase($document/link:linkbase)\n" +
			"				else\n" +
			"					()\n" +
			"			)\n" +
			"		)\n" +
			"	return\n" +
			"		for $u in\n" +
			"			distinct-values(\n" +
			"				(\n" +
			"					$startingDocument\n" +
			"				,\n" +
			"					for $file in $fileList \n" +
			"					where $file != xs:string($startingDocument) and not (xs:anyURI($file) = $excludeList)\n" +
			"					return\n" +
			"						let $newExcludeList := (for $x in $fileList return xs:anyURI($x), for $x in $excludeList return xs:anyURI($x))\n" +
			"						let $uniqList := distinct-values($newExcludeList)\n" +
			"						let $uriList := for $u in $uniqList return xs:anyURI($u)\n" +
			"						return\n" +
			"							xfi:DTS-files(xs:anyURI($file), $uriList )\n" +
			"				)\n" +
			"			)\n" +
			"		return\n" +
			"			xs:anyURI($u)\n" +
			"};\n" +
			"\n" +
			"declare function xfi:DTS-files-schema($doc as element(xs:schema)) as xs:anyURI*\n" +
			"{\n" +
			"	(\n" +
			"		for $l in $doc/xs:annotation/xs:appinfo/link:linkbaseRef/@xlink:href\n" +
			"		return\n" +
			"			resolve-uri(xs:string($l),base-uri($l))\n" +
			"	,\n" +
			"		for $tax2 in $doc/xs:import\n" +
			"		return \n" +
			"			resolve-uri(xs:string($tax2/@schemaLocation),base-uri($tax2))\n" +
			"	,\n" +
			"		for $tax2 in $doc/xs:include\n" +
			"		return\n" +
			"			resolve-uri(xs:string($tax2/@schemaLocation),base-uri($tax2))\n" +
			"	,\n" +
			"		for $l in $doc/xs:annotation/xs:appinfo/link:linkbase\n" +
			"		return\n" +
			"			xfi:DTS-files-linkbase($l)\n" +
			"	)\n" +
			"};\n" +
			"\n" +
			"declare function xfi:DTS-files-linkbase($doc as element(link:linkbase)) as xs:anyURI*\n" +
			"{\n" +
			"	(\n" +
			"		for $href in $doc/link:*/link:loc/@xlink:href\n" +
			"		return\n" +
			"			xfi:remove-fragment-identifier(resolve-uri(xs:string($href),base-uri($href)))\n" +
			"	,\n" +
			"		for $href in $doc/link:roleRef/@xlink:href\n" +
			"		return\n" +
			"			xfi:remove-fragment-identifier(resolve-uri(xs:string($href),base-uri($href)))\n" +
			"	,\n" +
			"		for $href in $doc/link:arcroleRef/@xlink:href\n" +
			"		return\n" +
			"			xfi:remove-fragment-identifier(resolve-uri(xs:string($href),base-uri($href)))\n" +
			"	)\n" +
			"};\n" +
			"\n" +
			"declare function xfi:DTS-files-instance($doc as element(xbrli:xbrl)) as xs:anyURI*\n" +
			"{\n" +
			"	(\n" +
			"		xfi:instance-taxonomies($doc)\n" +
			"	,\n" +
			"		xfi:instance-linkbases($doc)\n" +
			"	)\n" +
			"}; \n" +
			"\n" +
			"(:\n" +
			"	return a sequence with all the taxonomies (schema file names only) in the current instance document\n" +
			"	\n" +
			"	$inst is the instance document starting at the root node\n" +
			":)\n" +
			"declare function xfi:instance-taxonomies($inst as element(xbrli:xbrl)) as xs:anyURI*\n" +
			"{\n" +
			"	(\n" +
			"		for $xr in $inst/link:schemaRef\n" +
			"		return xs:anyURI(resolve-uri(xs:string($xr/@xlink:href),xs:string(base-uri($xr))))\n" +
			"	,\n" +
			"		for $xr in $inst/link:roleRef\n" +
			"		return xfi:remove-fragment-identifier(resolve-uri(xs:string($xr/@xlink:href),xs:string(base-uri($xr))))\n" +
			"	,\n" +
			"		for $xr in $inst/link:arcroleRef\n" +
			"		return xfi:remove-fragment-identifier(resolve-uri(xs:string($xr/@xlink:href),xs:string(base-uri($xr))))\n" +
			"	)\n" +
			"};\n" +
			"\n" +
			"declare function xfi:instance-linkbases($inst as element(xbrli:xbrl)) as xs:anyURI*\n" +
			"{\n" +
			"	for $xr in $inst/link:linkbaseRef\n" +
			"	return xs:anyURI(resolve-uri(string($xr/@xlink:href),xs:string(base-uri($xr))))\n" +
			"};\n" +
			"\n" +
			"declare function xfi:remove-fragment-identifier($uri as xs:anyURI) as xs:anyURI\n" +
			"{\n" +
			"	let $sUri := xs:string($uri)\n" +
			"	return\n" +
			"		if (contains($sUri,\"#\")) then\n" +
			"			let $frag := xfi:fragment-identifier($sUri)\n" +
			"			return\n" +
			"				xs:anyURI(substring($sUri,1,string-length($sUri) - string-length($frag)))\n" +
			"		else\n" +
			"			$uri\n" +
			"};\n" +
			"\n" +
			"declare function xfi:fragment-identifier($sUri as xs:string) as xs:string\n" +
			"{\n" +
			"	concat(\"#\",substring-after(xfi:remove-path($sUri),\"#\"))\n" +
			"};\n" +
			"\n" +
			"(:\n" +
			"	removed the path part from parameter\n" +
			"	\n" +
			"	$f uri with path\n" +
			":)\n" +
			"declare function xfi:remove-path($f as xs:string) as xs:string\n" +
			"{\n" +
			"	substring($f,string-length(xfi:path($f))+1)\n" +
			"};\n" +
			"\n" +
			"(:\n" +
			"	return the path part of the file name received\n" +
			"	\n" +
			"	$f must be a file name that may contain part of a path\n" +
			":)\n" +
			"declare function xfi:path($f as xs:string) as xs:string?\n" +
			"{\n" +
			"	substring($f,1,string-length($f) - string-length(xfi:strip-path(xs:anyURI($f))))\n" +
			"};\n" +
			"\n" +
			"(: recursivelly removes trailing path-separator characters :)\n" +
			"declare function xfi:strip-path($pathStr as xs:anyURI) as xs:anyURI\n" +
			"{\n" +
			"	if (contains($pathStr,\"/\")) then\n" +
			"		xfi:strip-path(xs:anyURI(substring-after($pathStr,\"/\")))\n" +
			"	else\n" +
			"		$pathStr \n" +
			"};\n" +
			"\n" +
			"(:	look for linkbases of one specific role.\n" +
			"	Search for linkbaseRef elements witch xlink:role = $role in instances and taxonomies\n" +
			"	return the linkbase content\n" +
			":)\n" +
			"declare function xfi:DTS-linkbases($dtsFiles as xs:anyURI*, $role as xs:anyURI) as schema-element(xl:extended)*\n" +
			"{\n" +
			"	(: \n" +
			"	link:linkbaseRef is an optional attribute so this should be changed to recognize the standard roles in \n" +
			"	section 4.3.4 of the spec and the child element of link:linkbase\n" +
			"	:)\n" +
			"	if (xs:anyURI(\"http://www.xbrl.org/2003/role/calculationLinkbaseRef\") = $role) then\n" +
			"		for $document in $dtsFiles\n" +
			"		return\n" +
			"			doc($document)/link:linkbase/link:calculationLink\n" +
			"	else\n" +
			"	if (xs:anyURI(\"http://www.xbrl.org/2003/role/definitionLinkbaseRef\") = $role) then\n" +
			"		for $document in $dtsFiles \n" +
			"		return\n" +
			"			doc($document)/link:linkbase/link:definitionLink\n" +
			"	else\n" +
			"	if (xs:anyURI(\"http://www.xbrl.org/2003/role/labelLinkbaseRef\") = $role) then\n" +
			"		for $document in $dtsFiles \n" +
			"		return\n" +
			"			doc($document)/link:linkbase/link:labelLink\n" +
			"	else\n" +
			"	if (xs:anyURI(\"http://www.xbrl.org/2003/role/presentationLinkbaseRef\") = $role) then\n" +
			"		for $document in $dtsFiles \n" +
			"		return\n" +
			"			doc($document)/link:linkbase/link:presentationLink\n" +
			"	else\n" +
			"	if (xs:anyURI(\"http://www.xbrl.org/2003/role/referenceLinkbaseRef\") = $role) then\n" +
			"		for $document in $dtsFiles \n" +
			"		return\n" +
			"			doc($document)/link:linkbase/link:referenceLink\n" +
			"	else\n" +
			"		()\n" +
			"};\n" +
			"\n" +
			"declare function xfi:DTS-instances($dtsFiles as xs:anyURI*) as element(xbrli:xbrl)*\n" +
			"{\n" +
			"	for $document in $dtsFiles \n" +
			"	return\n" +
			"		doc($document)/xbrli:xbrl\n" +
			"};\n" +
			"\n" +
			"declare function xfi:DTS-schemas($dtsFiles as xs:anyURI*) as element(xs:schema)*\n" +
			"{\n" +
			"	for $document in $dtsFiles \n" +
			"	return\n" +
			"		doc($document)/xs:schema\n" +
			"};\n" +
			"\n" +
			"declare function xfi:taxonomy-elements($taxonomies as element(xs:schema)*) as element(xs:element)*\n" +
			"{\n" +
			"	for $element in $taxonomies/xs:element\n" +
			"	where xfi:is-item($element) or xfi:is-tuple($element)\n" +
			"	return\n" +
			"		$element\n" +
			"};\n" +
			"\n" +
			"(:\n" +
			"	checks if the item is xbrli:item in his head return a boolean value\n" +
			"	\n" +
			"	$ item is the element to search\n" +
			":)\n" +
			"declare function xfi:is-item($item as element()) as xs:boolean\n" +
			"{\n" +
			"	xfi:is-in-substitutionGroup($item,QName(\"http://www.xbrl.org/2003/instance\",\"item\"))\n" +
			"};\n" +
			"\n" +
			"(:\n" +
			"	checks if the item is xbrli:item in his head return a boolean value\n" +
			"	\n" +
			"	$ item is the element to search\n" +
			":)\n" +
			"declare function xfi:is-hypercube($item as element()) as xs:boolean\n" +
			"{\n" +
			"	xfi:is-in-substitutionGroup($item,QName(\"http://xbrl.org/2005/xbrldt\",\"hypercubeItem\"))\n" +
			"};\n" +
			"\n" +
			"(:\n" +
			"	checks if the item is xbrli:item in his head return a boolean value\n" +
			"	\n" +
			"	$ item is the element to search\n" +
			":)\n" +
			"declare function xfi:is-dimension($item as element()) as xs:boolean\n" +
			"{\n" +
			"	xfi:is-in-substitutionGroup($item,QName(\"http://xbrl.org/2005/xbrldt\",\"dimensionItem\"))\n" +
			"};\n" +
			"\n" +
			"(:\n" +
			"	checks if the item is xbrli:tuple in his head return a boolean value\n" +
			"	\n" +
			"	$ item is the element to search\n" +
			":)\n" +
			"declare function xfi:is-tuple($item as element()) as xs:boolean\n" +
			"{\n" +
			"	xfi:is-in-substitutionGroup($item,QName(\"http://www.xbrl.org/2003/instance\",\"tuple\"))\n" +
			"};\n" +
			"\n" +
			"(:\n" +
			"	checks if the item is substitutionGroup of Whatever other in his head.\n" +
			"	Return a boolean value\n" +
			"	this function is recursive across the schema still not across not imported schemas\n" +
			"	\n" +
			"	$item is the element to search\n" +
			"	$what is a QName with the element declaration to search for\n" +
			":)\n" +
			"declare function xfi:is-in-substitutionGroup($item as element(), $what as xs:QName) as xs:boolean\n" +
			"{\n" +
			"	let $sg := xfi:substitutionGroup($item)\n" +
			"	return\n" +
			"		if (count($sg) > 0) then\n" +
			"			if ($sg = $what) then\n" +
			"				true()\n" +
			"			else\n" +
			"				let $parent := \n" +
			"					if (xs:anyURI(root($item)/xs:schema/@targetNamespace) = namespace-uri-from-QName($sg)) then\n" +
			"						(: same schema :)\n" +
			"						root($item)//xs:element[@name = local-name-from-QName($sg)]\n" +
			"					else\n" +
			"						(: find the root element in another schema :)\n" +
			"						doc(xfi:schema-location-from-QName($sg,$item))//xs:element[@name = local-name-from-QName($sg)]\n" +
			"				return\n" +
			"					if (count($parent) > 0) then\n" +
			"						xfi:is-in-substitutionGroup($parent,$what)\n" +
			"					else\n" +
			"						false()\n" +
			"		else\n" +
			"			false()\n" +
			"};\n" +
			"\n" +
			"(:\n" +
			"	This is a local function to obtain a QName with the content of the substitutionGroup attribute of an element\n" +
			"	\n" +
			"	Return a QName or nothing if the element does not have substitutionGroup attribute\n" +
			"	\n" +
			"	$item is the element to investigate\n" +
			":)\n" +
			"declare function xfi:substitutionGroup($item as element()) as xs:QName?\n" +
			"{\n" +
			"	if ($item/@substitutionGroup) then\n" +
			"		resolve-QName(string($item/@substitutionGroup),$item)\n" +
			"	else\n" +
			"		()\n" +
			"};\n" +
			"\n" +
			"(: \n" +
			"	Return the schemaLocation attribute from the QName URI\n" +
			":)\n" +
			"declare function xfi:schema-location-from-QName($target as xs:QName, $context as element()) as xs:anyURI\n" +
			"{\n" +
			"	resolve-uri(xs:string(root($context)/xs:schema/xs:import[@namespace = namespace-uri-from-QName($target)]/@schemaLocation),base-uri($context))\n" +
			"};\n" +
			"\n" +
			"(:\n" +
			"	return a sequence of all roles (value of the xlink:role) defined in the dtsNet\n" +
			"	\n" +
			" $net			must be all linkbases of one type as returned by dtsNet\n" +
			" :)\n" +
			"declare function xfi:base-roles($net as schema-element(xl:extended)*) as xs:anyURI*\n" +
			"{\n" +
			"	distinct-values(\n" +
			"		for $u in $net/@xlink:role\n" +
			"		return\n" +
			"			xs:anyURI($u)\n" +
			"	)\n" +
			"};\n" +
			"\n" +
			"(: \n" +
			"	return a set of arc elements that belongs to the base set\n" +
			"	deals with overriding and prohibition\n" +
			" \n" +
			" $net			must be all linkbases of one type as returned by dtsNet\n" +
			" $linkroles	must be URIs of the extended link roles to consider\n" +
			" $arcrole	must be the URI of the arc role to search\n" +
			":)\n" +
			"declare function xfi:arcs-in-base-set($net as schema-element(xl:extended)*, $linkrole as xs:anyURI, $arcrole as xs:anyURI) as schema-element(xl:arc)*\n" +
			"{\n" +
			"	xfi:filter-remove-prohibited-arcs(\n" +
			"			$net[xs:anyURI(@xlink:role) = $linkrole]/schema-element(xl:arc)[xs:anyURI(@xlink:arcrole) = $arcrole] \n" +
			"		)\n" +
			"};\n" +
			"\n" +
			"(: \n" +
			"	return a set of locator elements that belongs to the base set\n" +
			" \n" +
			" $net			must be all linkbases of one type as returned by dtsNet\n" +
			" $linkroles	must be URIs of the extended link roles to consider\n" +
			":)\n" +
			"declare function xfi:locators-in-base-set($net as schema-element(xl:extended)*, $linkrole as xs:anyURI) as schema-element(xl:locator)*\n" +
			"{\n" +
			"	$net[xs:anyURI(@xlink:role) = $linkrole]/schema-element(xl:locator)\n" +
			"};\n" +
			"\n" +
			"(: \n" +
			"	return a set of arc elements that belongs to the base set\n" +
			"	deals with overriding and prohibition\n" +
			" \n" +
			" $net			must be all linkbases of one type as returned by dtsNet\n" +
			" $linkroles	must be URIs of the extended link roles to consider\n" +
			" $resource	must be the URI of the resource role to search\n" +
			":)\n" +
			"declare function xfi:resources-in-base-set($net as schema-element(xl:extended)*, $linkrole as xs:anyURI, $resourcerole as xs:anyURI) as schema-element(xl:resource)*\n" +
			"{\n" +
			"	$net[xs:anyURI(@xlink:role) = $linkrole]/schema-element(xl:resource)[xs:anyURI(@xlink:role) = $resourcerole]\n" +
			"};\n" +
			"\n" +
			"declare function xfi:filter-remove-prohibited-arcs($arcsSet as schema-element(xl:arc)*) as schema-element(xl:arc)*\n" +
			"{\n" +
			"	if (count($arcsSet) = 0 or (count($arcsSet) = 1 and xfi:use($arcsSet) != xs:token(\"prohibited\"))) then\n" +
			"		$arcsSet\n" +
			"	else\n" +
			"		(: process possible removal of arcs :)\n" +
			"		for $arc1 at $pos in $arcsSet \n" +
			"		return\n" +
			"			let $identicalArcs := \n" +
			"				for $arc in ($arc1, for $arc2 in $arcsSet[position() != $pos] where xfi:are-identical-arcs($arc1,$arc2) return $arc2)\n" +
			"				order by xfi:priority($arc) descending\n" +
			"				return\n" +
			"					$arc\n" +
			"			return\n" +
			"				if (count($identicalArcs) = 1 and not(xfi:use($identicalArcs) = xs:token(\"prohibited\"))) then\n" +
			"					$identicalArcs \n" +
			"				else\n" +
			"					if (count($identicalArcs) = 1) then\n" +
			"						()\n" +
			"					else\n" +
			"						let $priorityArcs := $identicalArcs[xfi:priority(.) = xfi:priority($identicalArcs[1])]\n" +
			"						return\n" +
			"							if (count(for $arc in $priorityArcs where xfi:use($arc) = xs:token(\"prohibited\") return true() ) = 0) then\n" +
			"								$priorityArcs[1]\n" +
			"							else\n" +
			"								()\n" +
			"};\n" +
			"\n" +
			"declare function xfi:priority($arc as schema-element(xl:arc)) as xs:integer\n" +
			"{\n" +
			"	if ($arc/@priority) then\n" +
			"		xs:integer($arc/@priority)\n" +
			"	else\n" +
			"		0\n" +
			"};\n" +
			"\n" +
			"declare function xfi:use($arc as schema-element(xl:arc)) as xs:token\n" +
			"{\n" +
			"	if ($arc/@use) then\n" +
			"		xs:token($arc/@use)\n" +
			"	else\n" +
			"		xs:token(\"optional\")\n" +
			"};\n" +
			"\n" +
			"declare function xfi:are-identical-arcs($arc1 as schema-element(xl:arc), $arc2 as schema-element(xl:arc)) as xs:boolean\n" +
			"{\n" +
			"	let $test :=\n" +
			"		for $attribute in $arc1/@*\n" +
			"		return\n" +
			"			if (xfi:node-namespace($attribute,$arc1) = xs:anyURI(\"http://www.w3.org/1999/xlink\")) then\n" +
			"				false()\n" +
			"			else if (xfi:node-namespace($attribute,$arc1) = xs:anyURI(\"http://www.xbrl.org/2003/linkbase\") and (local-name($attribute) = \"use\" or local-name($attribute) = \"priority\")) then\n" +
			"				false()\n" +
			"			else if (xfi:contains($arc2/@*,$attribute) = 1\n" +
			"				and xfi:are-identical-locators(xfi:arc-locators-from($arc1),xfi:arc-locators-from($arc2))\n" +
			"				and xfi:are-identical-locators(xfi:arc-locators-to($arc1),xfi:arc-locators-to($arc2))\n" +
			"				) then\n" +
			"					true()\n" +
			"			else\n" +
			"				false()\n" +
			"	return\n" +
			"		if (count($test[. = true()]) != count($arc1/@*) - \n" +
			"			count( ($arc1/@xlink:*,$arc1/@use,$arc1/@priority) )\n" +
			"			) then\n" +
			"			false()\n" +
			"		else\n" +
			"			true()\n" +
			"};\n" +
			"\n" +
			"declare function xfi:contains($total as node()*, $n as node()*) as xs:integer\n" +
			"{\n" +
			"	if (count($n) > 1) then\n" +
			"		xfi:contains($total,$n[position() = 1]) + xfi:contains($total,$n[position() > 1])\n" +
			"	else\n" +
			"		let $eq := (\n" +
			"			for $i in $total \n" +
			"			return\n" +
			"				xfi:node-equal($i,$n)\n" +
			"		)\n" +
			"		return\n" +
			"			count($eq[. = true()])\n" +
			"};\n" +
			"\n" +
			"declare function xfi:are-identical-locators($locs1 as schema-element(xl:locator)*, $locs2 as schema-element( xl:locator )*) as xs:boolean\n" +
			"{\n" +
			"	let $elementsAt1 := for $e in $locs1 return xfi:taxonomy-element-from-locator($e)\n" +
			"	let $elementsAt2 := for $e in $locs2 return xfi:taxonomy-element-from-locator($e)\n" +
			"	return\n" +
			"		if (count($elementsAt1) = count($elementsAt2)) then\n" +
			"			if (\n" +
			"					count(\n" +
			"						(\n" +
			"						for $element1 in $elementsAt1, $element2 in $elementsAt2 \n" +
			"						return\n" +
			"							if ($element1 is $element2) then\n" +
			"								true()\n" +
			"							else\n" +
			"								()\n" +
			"						)[. = true()]\n" +
			"					) = count($elementsAt1) \n" +
			"				)\n" +
			"			then\n" +
			"				true()\n" +
			"			else\n" +
			"				false()\n" +
			"		else\n" +
			"			false()\n" +
			"};\n" +
			"\n" +
			"declare function xfi:node-namespace($node as node(),$el as element()) as xs:anyURI?\n" +
			"{\n" +
			"	if (namespace-uri($node) != xs:anyURI(\"\")) then\n" +
			"		namespace-uri($node)\n" +
			"	else\n" +
			"		if (contains(local-name($node),\":\")) then\n" +
			"			namespace-uri-for-prefix(substring-before(local-name($node),\":\"),$el)\n" +
			"		else\n" +
			"			namespace-uri-for-prefix(\"\",$el)\n" +
			"};\n" +
			"\n" +
			"(: return a link of locator elements that are the from elements of the arc :)\n" +
			"declare function xfi:arc-locators-from($arc as schema-element(xl:arc)) as schema-element(xl:locator)*\n" +
			"{\n" +
			"	xfi:arc-locators-from($arc,$arc/../schema-element(xl:locator))\n" +
			"};\n" +
			"\n" +
			"declare function xfi:arc-locators-from($arc as schema-element(xl:arc), $nodes as schema-element(xl:locator)*) as schema-element(xl:locator)*\n" +
			"{\n" +
			"	let $label := $arc/@xlink:from\n" +
			"	return $nodes[@xlink:label = $label]\n" +
			"};\n" +
			"\n" +
			"(: return a link of locator elements that are the from elements of the arc :)\n" +
			"declare function xfi:locator-arcs-from($loc as schema-element(xl:locator)) as schema-element(xl:arc)*\n" +
			"{\n" +
			"	xfi:locator-arcs-from($loc,$loc/../schema-element(xl:arc))\n" +
			"};\n" +
			"\n" +
			"declare function xfi:locator-arcs-from($loc as schema-element(xl:locator),$nodes as schema-element(xl:arc)*) as schema-element(xl:arc)*\n" +
			"{\n" +
			"	let $label := $loc/@xlink:label\n" +
			"	return $nodes[@xlink:from = $label]\n" +
			"};\n" +
			"\n" +
			"(: return a link of locator elements that are the to elements of the arc :)\n" +
			"declare function xfi:arc-locators-to($arc as schema-element(xl:arc)) as schema-element(xl:locator)*\n" +
			"{\n" +
			"	xfi:arc-locators-to($arc,$arc/../schema-element(xl:locator))\n" +
			"};\n" +
			"\n" +
			"declare function xfi:arc-locators-to($arc as schema-element(xl:arc),$nodes as schema-element(xl:locator)*) as schema-element(xl:locator)*\n" +
			"{\n" +
			"	let $label := $arc/@xlink:to\n" +
			"	return $nodes[@xlink:label = $label]\n" +
			"};\n" +
			"\n" +
			"(: return a link of locator elements that are the to elements of the arc :)\n" +
			"declare function xfi:locator-arcs-to($loc as schema-element(xl:locator)) as schema-element(xl:arc)*\n" +
			"{\n" +
			"	xfi:locator-arcs-to($loc,$loc/../schema-element(xl:arc))\n" +
			"};\n" +
			"\n" +
			"declare function xfi:locator-arcs-to($loc as schema-element(xl:locator),$nodes as schema-element(xl:arc)*) as schema-element(xl:arc)*\n" +
			"{\n" +
			"	let $label := $loc/@xlink:label\n" +
			"	return $nodes[@xlink:to = $label]\n" +
			"};\n" +
			"\n" +
			"(: Returns link:loc elements for the fact received in the first parameter. To search the arcs and footnote resources see the taxonomy functions to work with linkbases. :)\n" +
			"declare function xfi:element-locators($element as element(xs:element), $linkbase as  schema-element(xl:extended)*) as  schema-element(xl:locator)*\n" +
			"{\n" +
			"	$linkbase/schema-element(xl:locator)[xfi:resolve-locator(.) is $element]\n" +
			"};\n" +
			"\n" +
			"(: return a link of locator elements that are the to elements of the arc :)\n" +
			"declare function xfi:arc-resources-to($arc as schema-element(xl:arc)) as schema-element(xl:resource)*\n" +
			"{\n" +
			"	xfi:arc-resources-to($arc,$arc/../schema-element(xl:resource))\n" +
			"};\n" +
			"\n" +
			"declare function xfi:arc-resources-to($arc as schema-element(xl:arc),$nodes as schema-element(xl:resource)*) as schema-element(xl:resource)*\n" +
			"{\n" +
			"	let $label := $arc/@xlink:to\n" +
			"	return $nodes[@xlink:label = $label]\n" +
			"};\n" +
			"\n" +
			"(: return a link of locator elements that are the to elements of the arc :)\n" +
			"declare function xfi:resource-arcs-to($res as schema-element(xl:resource)) as schema-element(xl:arc)*\n" +
			"{\n" +
			"	xfi:resource-arcs-to($res,$res/../schema-element(xl:arc))\n" +
			"};\n" +
			"\n" +
			"declare function xfi:resource-arcs-to($res as schema-element(xl:resource),$nodes as schema-element(xl:arc)*) as schema-element(xl:arc)*\n" +
			"{\n" +
			"	let $label := $res/@xlink:label\n" +
			"	return $nodes[@xlink:to = $label]\n" +
			"};\n" +
			"\n" +
			"\n" +
			"(: end of file or EOF if you wish :)";
	
	/**
	 * Cache key of the extended xfi2 module. It equals the module namespace declared in its text,
	 * and the dimensions module imports the module under this same string.
	 */
	private static String xf_plus_2006_dot_xq_URI = "http://www.xbrl.org/2005/function-extended/instance";
	/**
	 * Source of the extended xfi2 module. It imports the core module by namespace with the hint
	 * "xf-2006.xq", so compiling it makes Saxon resolve the core namespace, which the cache
	 * answers. Its locator and arc helpers match an arc's xlink:from or xlink:to against
	 * xlink:label among siblings in the same extended link. t-equal holds for equal start and end,
	 * equal instants, or two forever periods. entity-equal and scenario-equal ignore children in
	 * the xbrldi namespace. Its c-equal and u-equal compare an item with a given context or unit,
	 * not with another item.
	 */
	private static String xf_plus_2006_dot_xq = 
		"(:\n" +
		" (c) 2006 XBRL International. All Rights Reserved. http://www.XBRL.org/legal/ \n" +
		" This document may be copied and furnished to others, and derivative works that \n" +
		" comment on or otherwise explain it or assist in its implementation may be \n" +
		" prepared, copied, published and distributed, in whole or in part, without \n" +
		" restriction of any kind, provided that the above copyright notice and this\n" +
		" paragraph are included on all such copies and derivative works.  XBRL is a\n" +
		" registered trademark of AICPA licensed exclusively to XBRL International.\n" +
		" \n" +
		"Circulation of this Internal Working Draft is restricted to members and participants\n" +
		"of XBRL International and is not appropriate to cite from other documents.\n" +
		"Recipients of this draft are invited to submit comments to the editors, and to submit\n" +
		"notification of any relevant patent rights of which they are aware and to provide\n" +
		"supporting documentation.\n" +
		"\n" +
		"XII is not responsible of the consequences of the usage of this software.\n" +
		"\n" +
		"Developed by: John Sample \n" +
		"email: john.sample@mail.example \n" +
		"May 2006\n" +
		"\n" +
		"This document implements the functions defined in the XF-IWD-2006-05-25.rtf document\n" +
		"\n" +
		":)\n" +
		"xquery version \"1.0\";\n" +
		"\n" +
		"module namespace xfi2 = \"http://www.xbrl.org/2005/function-extended/instance\";\n" +
		"\n" +
		"declare construction preserve;\n" +
		"declare copy-namespaces preserve, inherit;\n" +
		"\n" +
		"declare namespace xfl = \"http://www.xbrl.org/2005/function/linkbase\";\n" +
		"declare namespace xfie = \"http://www.xbrl.org/2005/function/instance/error\";\n" +
		"declare namespace iso4217 = \"http://www.xbrl.org/2003/iso4217\";\n" +
		"declare namespace xsi = \"http://www.w3.org/2001/XMLSchema-instance\";\n" +
		"\n" +
		"import schema namespace xlink = \"http://www.w3.org/1999/xlink\" at \"http://www.xbrl.org/2003/xlink-2003-12-31.xsd\";\n" +
		"import schema namespace xl = \"http://www.xbrl.org/2003/XLink\" at \"http://www.xbrl.org/2003/xl-2003-12-31.xsd\";\n" +
		"import schema namespace link = \"http://www.xbrl.org/2003/linkbase\" at \"http://www.xbrl.org/2003/xbrl-linkbase-2003-12-31.xsd\";\n" +
		"import schema namespace xbrli = \"http://www.xbrl.org/2003/instance\" at \"http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd\";\n" +
		"import schema namespace xs = \"http://www.w3.org/2001/XMLSchema\" at \"http://www.w3.org/2001/XMLSchema.xsd\";\n" +
		"\n" +
		"import module namespace xfi = \"http://www.xbrl.org/2005/function/instance\" at \"xf-2006.xq\";\n" +
		"\n" +
		"(: return a link of locator elements that are the from elements of the arc :)\n" +
		"declare function xfi2:arc-locators-from($arc as schema-element(xl:arc)) as schema-element(xl:locator)*\n" +
		"{\n" +
		"	xfi2:arc-locators-from($arc,$arc/../schema-element(xl:locator))\n" +
		"};\n" +
		"\n" +
		"declare function xfi2:arc-locators-from($arc as schema-element(xl:arc), $nodes as schema-element(xl:locator)*) as schema-element(xl:locator)*\n" +
		"{\n" +
		"	let $label := $arc/@xlink:from\n" +
		"	return $nodes[@xlink:label = $label]\n" +
		"};\n" +
		"\n" +
		"(: return a link of locator elements that are the from elements of the arc :)\n" +
		"declare function xfi2:locator-arcs-from($loc as schema-element(xl:locator)) as schema-element(xl:arc)*\n" +
		"{\n" +
		"	xfi2:locator-arcs-from($loc,$loc/../schema-element(xl:arc))\n" +
		"};\n" +
		"\n" +
		"declare function xfi2:locator-arcs-from($loc as schema-element(xl:locator),$nodes as schema-element(xl:arc)*) as schema-element(xl:arc)*\n" +
		"{\n" +
		"	let $label := $loc/@xlink:label\n" +
		"	return $nodes[@xlink:from = $label]\n" +
		"};\n" +
		"\n" +
		"(: return a link of locator elements that are the to elements of the arc :)\n" +
		"declare function xfi2:arc-locators-to($arc as schema-element(xl:arc)) as schema-element(xl:locator)*\n" +
		"{\n" +
		"	xfi2:arc-locators-to($arc,$arc/../schema-element(xl:locator))\n" +
		"};\n" +
		"\n" +
		"declare function xfi2:arc-locators-to($arc as schema-element(xl:arc),$nodes as schema-element(xl:locator)*) as schema-element(xl:locator)*\n" +
		"{\n" +
		"	let $label := $arc/@xlink:to\n" +
		"	return $nodes[@xlink:label = $label]\n" +
		"};\n" +
		"\n" +
		"(: return a link of locator elements that are the to elements of the arc :)\n" +
		"declare function xfi2:locator-arcs-to($loc as schema-element(xl:locator)) as schema-element(xl:arc)*\n" +
		"{\n" +
		"	xfi2:locator-arcs-to($loc,$loc/../schema-element(xl:arc))\n" +
		"};\n" +
		"\n" +
		"\n" +
		"declare function xfi2:locator-arcs-to($loc as schema-element(xl:locator),$nodes as schema-element(xl:arc)*) as schema-element(xl:arc)*\n" +
		"{\n" +
		"	let $label := $loc/@xlink:label\n" +
		"	return $nodes[@xlink:to = $label]\n" +
		"};\n" +
		"\n" +
		"(: Returns link:loc elements for the fact received in the first parameter. To search the arcs and footnote resources see the taxonomy functions to work with linkbases. :)\n" +
		"declare function xfi2:element-locators($element as element(xs:element), $linkbase as  schema-element(xl:extended)*) as  schema-element(xl:locator)*\n" +
		"{\n" +
		"	$linkbase/schema-element(xl:locator)[xfi:resolve-locator(.) is $element]\n" +
		"};\n" +
		"\n" +
		"(: return a link of locator elements that are the to elements of the arc :)\n" +
		"declare function xfi2:arc-resources-to($arc as schema-element(xl:arc)) as schema-element(xl:resource)*\n" +
		"{\n" +
		"	xfi2:arc-resources-to($arc,$arc/../schema-element(xl:resource))\n" +
		"};\n" +
		"\n" +
		"\n" +
		"declare function xfi2:arc-resources-to($arc as schema-element(xl:arc),$nodes as schema-element(xl:resource)*) as schema-element(xl:resource)*\n" +
		"{\n" +
		"	let $label := $arc/@xlink:to\n" +
		"	return $nodes[@xlink:label = $label]\n" +
		"};\n" +
		"\n" +
		"(: return a link of locator elements that are the to elements of the arc :)\n" +
		"declare function xfi2:resource-arcs-to($res as schema-element(xl:resource)) as schema-element(xl:arc)*\n" +
		"{\n" +
		"	xfi2:resource-arcs-to($res,$res/../schema-element(xl:arc))\n" +
		"};\n" +
		"\n" +
		"\n" +
		"declare function xfi2:resource-arcs-to($res as schema-element(xl:resource),$nodes as schema-element(xl:arc)*) as schema-element(xl:arc)*\n" +
		"{\n" +
		"	let $label := $res/@xlink:label\n" +
		"	return $nodes[@xlink:to = $label]\n" +
		"};\n" +
		"\n" +
		"(: ----------------------------------------------------------- :)\n" +
		"(:         Additional  Equality Functions               :)\n" +
		"(: ----------------------------------------------------------- :)\n" +
		"\n" +
		"declare function xfi2:t-equal($left as node()*,$right as node()*) as xs:boolean\n" +
		"{\n" +
		"	if (count($left) != count($right)) then\n" +
		"		false()\n" +
		"	else\n" +
		"		if (count($left) = 1) then\n" +
		"			if ($left/self::schema-element(xbrli:item) and $right/self::schema-element(xbrli:item)) then\n" +
		"				let $pf1 := xfi:period($left)\n" +
		"				let $pf2 := xfi:period($right)\n" +
		"				return\n" +
		"					if (xfi:is-start-end-period($pf1) and xfi:is-start-end-period($pf2)) then\n" +
		"						xfi:period-start($pf1) = xfi:period-start($pf2) and\n" +
		"						xfi:period-end($pf1) = xfi:period-end($pf2)\n" +
		"					else\n" +
		"						if (xfi:is-forever-period($pf1) and xfi:is-forever-period($pf2)) then\n" +
		"							true()\n" +
		"						else\n" +
		"							if (xfi:is-instant-period($pf1) and xfi:is-instant-period($pf2)) then\n" +
		"								xfi:period-instant($pf1) = xfi:period-instant($pf2)\n" +
		"							else\n" +
		"								false()\n" +
		"			else\n" +
		"				error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:NodeIsNotXbrlItem\")," +
		"\"xfi:u-equal: cannot compare two nodes that are not derived from xbrli:item\", ($left,$right) )\n" +
		"		else\n" +
		"			xfi2:t-equal($left[1],$right[1]) and xfi2:t-equal($left[position() > 1],$right[position() > 1])\n" +
		"};\n" +
		"\n" +
		"declare function xfi2:entity-equal($left as node()*,$right as node()*) as xs:boolean\n" +
		"{\n" +
		"	if (count($left) != count($right)) then\n" +
		"		false()\n" +
		"	else\n" +
		"		if (count($left) = 1) then\n" +
		"			if ($left/self::schema-element(xbrli:item) and $right/self::schema-element(xbrli:item)) then\n" +
		"				xfi:node-equal(xfi:identifier($left),xfi:identifier($right)) and \n" +
		"				xfi:node-equal(\n" +
		"					xfi:segment($left)/*[namespace-uri-from-QName(node-name(.)) != \"http://xbrl.org/2006/xbrldi\"],\n" +
		"					xfi:segment($right)/*[namespace-uri-from-QName(node-name(.)) != \"http://xbrl.org/2006/xbrldi\"]\n" +
		"				)\n" +
		"			else\n" +
		"				error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:NodeIsNotXbrlItem\")," +
		"\"xfi:u-equal: cannot compare two nodes that are not derived from xbrli:item\", ($left,$right) )\n" +
		"		else\n" +
		"			xfi2:entity-equal($left[1],$right[1]) and xfi2:entity-equal($left[position() > 1],$right[position() > 1])\n" +
		"};\n" +
		"\n" +
		"declare function xfi2:scenario-equal($left as node()*,$right as node()*) as xs:boolean\n" +
		"{\n" +
		"	if (count($left) != count($right)) then\n" +
		"		false()\n" +
		"	else\n" +
		"		if (count($left) = 1) then\n" +
		"			if ($left/self::schema-element(xbrli:item) and $right/self::schema-element(xbrli:item)) then\n" +
		"				xfi:node-equal(\n" +
		"					xfi:scenario($left)/*[namespace-uri-from-QName(node-name(.)) != \"http://xbrl.org/2006/xbrldi\"],\n" +
		"					xfi:scenario($right)/*[namespace-uri-from-QName(node-name(.)) != \"http://xbrl.org/2006/xbrldi\"]\n" +
		"				)\n" +
		"			else\n" +
		"				error(QName(\"http://www.xbrl.org/2005/function/instance/error\",\"xfie:NodeIsNotXbrlItem\")," +
		"\"xfi:u-equal: cannot compare two nodes that are not derived from xbrli:item\", ($left,$right) )\n" +
		"		else\n" +
		"			xfi2:scenario-equal($left[1],$right[1]) and xfi2:scenario-equal($left[position() > 1],$right[position() > 1])\n" +
		"};\n" +
		"\n" +
		"declare function xfi2:c-equal($left as schema-element(xbrli:item), $right as element(xbrli:context) ) as xs:boolean\n" +
		"{\n" +
		"	let $cLeft := xfi:context($left) \n" +
		"	return\n" +
		"		$cLeft is $right or xfi:s-equal($cLeft,$right)\n" +
		"};\n" +
		"\n" +
		"declare function xfi2:u-equal($left as schema-element(xbrli:item), $right as element(xbrli:unit) ) as xs:boolean\n" +
		"{\n" +
		"	let $cLeft := xfi:unit($left) \n" +
		"	return\n" +
		"		xfi:node-equal($cLeft,$right)\n" +
		"};\n" +
		"\n" +
		"declare function xfi2:cu-equal($left as schema-element(xbrli:item), $right-c as element(xbrli:context), $right-u as element(xbrli:unit)) as xs:boolean\n" +
		"{\n" +
		"	xfi2:c-equal($left,$right-c) and xfi2:u-equal($left,$right-u)\n" +
		"};\n" +
		"\n" +
		"" +
		"" +
		"(: end of file or EOF if you wish :)";

	/**
	 * Cache key of the xfid dimensions module. It equals the namespace declared in its text, so an
	 * import of that namespace is served from memory.
	 */
	private static String xf_dim_2006_dot_xq_URI = "http://www.xbrl.org/2005/function/instance/dimensions";
	/**
	 * Source of the xfid dimensions module. It imports both the core and the extended namespaces,
	 * so compiling it needs both resolved too. dimension-value rebuilds the DTS from the fact's
	 * document URI on every call and gathers the definition linkbases. From there it follows
	 * all/notAll arcs from the fact's concept and its domain-member ancestors to hypercubes, then
	 * hypercube-dimension arcs. It reads the member from the segment or scenario named by
	 * xbrldt:contextElement, or takes the dimension-default target when the context names none.
	 * d-equal-except is true unless some comparison yields false. It pairs the two facts'
	 * hypercubes, dimensions and locators by position.
	 */
	private static String xf_dim_2006_dot_xq = 
		"(:\n" +
		" (c) 2005 XBRL International. All Rights Reserved. http://www.XBRL.org/legal/ \n" +
		" This document may be copied and furnished to others, and derivative works that \n" +
		" comment on or otherwise explain it or assist in its implementation may be \n" +
		" prepared, copied, published and distributed, in whole or in part, without \n" +
		" restriction of any kind, provided that the above copyright notice and this\n" +
		" paragraph are included on all such copies and derivative works.  XBRL is a\n" +
		" registered trademark of AICPA licensed exclusively to XBRL International.\n" +
		" \n" +
		"Circulation of this Internal Working Draft is restricted to members and participants\n" +
		"of XBRL International and is not appropriate to cite from other documents.\n" +
		"Recipients of this draft are invited to submit comments to the editors, and to submit\n" +
		"notification of any relevant patent rights of which they are aware and to provide\n" +
		"supporting documentation.\n" +
		"\n" +
		"XII is not responsible of the consequences of the usage of this software.\n" +
		":)\n" +
		"xquery version \"1.0\";\n" +
		"\n" +
		"(: \n" +
		"Generic Dimensions functions\n" +
		":)\n" +
		"module namespace xfid = \"http://www.xbrl.org/2005/function/instance/dimensions\";\n" +
		"\n" +
		"declare construction preserve;\n" +
		"declare copy-namespaces preserve, inherit;\n" +
		"\n" +
		"declare namespace xbrldte = \"http://xbrl.org/2005/xbrldt/errors\";\n" +
		"declare namespace xbrldie = \"http://xbrl.org/2005/xbrldi/errors\";\n" +
		"declare namespace ref = \"http://www.xbrl.org/2004/ref\";\n" +
		"\n" +
		"import schema namespace xl = \"http://www.xbrl.org/2003/XLink\" at \"http://www.xbrl.org/2003/xl-2003-12-31.xsd\";\n" +
		"import schema namespace xlink = \"http://www.w3.org/1999/xlink\" at \"http://www.xbrl.org/2003/xlink-2003-12-31.xsd\";\n" +
		"import schema namespace link = \"http://www.xbrl.org/2003/linkbase\" at \"http://www.xbrl.org/2003/xbrl-linkbase-2003-12-31.xsd\";\n" +
		"import schema namespace xbrli = \"http://www.xbrl.org/2003/instance\" at \"http://www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd\";\n" +
		"import schema namespace xbrldt = \"http://xbrl.org/2005/xbrldt\" at \"http://www.xbrl.org/2005/xbrldt-2005.xsd\";\n" +
		"import schema namespace xbrldi = \"http://xbrl.org/2006/xbrldi\" at \"http://www.xbrl.org/2006/xbrldi-2006.xsd\";\n" +
		"\n" +
		"import module namespace xfi = \"http://www.xbrl.org/2005/function/instance\" at \"xf-2006.xq\";\n" +
		"import module namespace xfi2 = \"http://www.xbrl.org/2005/function-extended/instance\" at \"xf-plus-2006.xq\";\n" +
		"\n" +
		"(:\n" +
		"	return the \"all\" and \"notAll\" arcs with source in fact-tx-element and target in elements\n" +
		"	in the xbrldt:hypercubeItem substitution group in the specified $role.\n" +
		"	\n" +
		"	The parent elements following the inheritence hierarchy are also returned\n" +
		":)\n" +
		"declare function xfid:fact-hypercubes($fact-tx-element as element(), $role as xs:anyURI, $linkbases as element(link:definitionLink)*) as element(link:definitionArc)*\n" +
		"{\n" +
		"	let $base := (\n" +
		"		xfi:arcs-in-base-set($linkbases,$role,xs:anyURI(\"http://xbrl.org/int/dim/arcrole/all\")),\n" +
		"		xfi:arcs-in-base-set($linkbases,$role,xs:anyURI(\"http://xbrl.org/int/dim/arcrole/notAll\"))\n" +
		"	)\n" +
		"	return\n" +
		"		for $baseRole in xfi:base-roles($linkbases)\n" +
		"		let $parents := xfid:getParents($fact-tx-element,$baseRole,$linkbases)\n" +
		"		where count( for $parent in $parents where $parent/../@xlink:role = $role return true() ) > 0\n" +
		"		return\n" +
		"			for $loc in reverse($parents) , $arc in $base[@xlink:from = $loc/@xlink:label]\n" +
		"			return\n" +
		"				$arc\n" +
		"};\n" +
		"\n" +
		"(:\n" +
		"	return the dimension elements (in the xbrldt:dimensionItem substitution group) that are declared in the hypercube\n" +
		":)\n" +
		"declare function xfid:hypercube-dimensions($fact-hypercube as element(link:definitionArc), $linkbases as element(link:definitionLink)*) as element(link:definitionArc)*\n" +
		"{\n" +
		"	xfid:getNextArcInSequence($fact-hypercube, xs:anyURI(\"http://xbrl.org/int/dim/arcrole/hypercube-dimension\"), $linkbases)\n" +
		"};\n" +
		"\n" +
		"declare function xfid:dimension-domains($hypercube-dimension as element(link:definitionArc), $linkbases as element(link:definitionLink)*) as element(link:definitionArc)*\n" +
		"{\n" +
		"	xfid:getNextArcInSequence($hypercube-dimension, xs:anyURI(\"http://xbrl.org/int/dim/arcrole/dimension-domain\"),$linkbases)\n" +
		"};\n" +
		"\n" +
		"declare function xfid:domain-members($dimension-domain as element(link:definitionArc), $linkbases as element(link:definitionLink)*) as element(link:definitionArc)*\n" +
		"{\n" +
		"	xfid:getNextArcInSequence($dimension-domain, xs:anyURI(\"http://xbrl.org/int/dim/arcrole/domain-member\"),$linkbases)\n" +
		"};\n" +
		"\n" +
		"declare function xfid:is-explicit-dimension($dimension as element()) as xs:boolean\n" +
		"{\n" +
		"	if (empty($dimension/@xbrldt:typedDomainRef)) then\n" +
		"		true()\n" +
		"	else\n" +
		"		false()\n" +
		"};\n" +
		"\n" +
		"(:\n" +
		"	Obtains the value (as a QName) of the specified dimension for the specified fact\n" +
		"	If the dimension is not explicitly stated in the context, the default value of the dimension\n" +
		"	is returned\n" +
		":)\n" +
		"declare function xfid:dimension-value($fact as element(),$dimension as xs:QName) as xs:QName?\n" +
		"{\n" +
		"	(: Obtain the DTS files from the instance :)\n" +
		"	let $dts-files := xfi:DTS-files(document-uri(root( $fact)))\n" +
		"	(: Obtain all the definition linkbases :)\n" +
		"	let $dts-linkbases := xfi:DTS-linkbases($dts-files,xs:anyURI(\"http://www.xbrl.org/2003/role/definitionLinkbaseRef\"))\n" +
		"	(: Obtain the fact element definition from the taxonomies  :)\n" +
		"	let $fact-tx-element := xfi:taxonomy-element-from-fact($fact,$dts-files)\n" +
		"	(: iterate all roles in the definition linkbases :)\n" +
		"	for $role in xfi:base-roles($dts-linkbases)\n" +
		"	(: find hypercubes with source in the fact element definition :)\n" +
		"	let $hypercube-arcs := xfid:fact-hypercubes($fact-tx-element,$role,$dts-linkbases)\n" +
		"	return\n" +
		"		(: iterate all hypercubes found in this role :)\n" +
		"		for $harc in $hypercube-arcs\n" +
		"		(: find dimensions of this hypercube :)\n" +
		"		let $dimension-arcs := xfid:hypercube-dimensions($harc,$dts-linkbases)\n" +
		"		return\n" +
		"			(: iterate all dimensions in the hypercube :)\n" +
		"			for $darc in $dimension-arcs\n" +
		"			return\n" +
		"				(: iterate all locators in the xlink:to attribute :)\n" +
		"				for $loc in xfi2:arc-locators-to($darc) \n" +
		"				(: find locators to the dimension element definition :)\n" +
		"				where  xfid:getElementQName(xfi:taxonomy-element-from-locator($loc)) = $dimension\n" +
		"				return\n" +
		"					(: now obtain the dimension value :)\n" +
		"					xfid:fact-explicit-dimension-value($fact,$loc,$harc/@xbrldt:contextElement,$dts-linkbases)\n" +
		"};\n" +
		"\n" +
		"(:\n" +
		"	Obtains a sequence of QNames that are the children of the $dimension-value for a specified fact and dimension\n" +
		"	if $dimension-value is the empty sequence all the dimension members are returned\n" +
		":)\n" +
		"declare function xfid:dimension-value-children($fact as element(),$dimension as xs:QName,$dimension-value as xs:QName) as xs:QName*\n" +
		"{\n" +
		"	(: Obtain the DTS files from the instance :)\n" +
		"	let $dts-files := xfi:DTS-files(document-uri(root( $fact)))\n" +
		"	let $dts-linkbases := xfi:DTS-linkbases($dts-files,xs:anyURI(\"http://www.xbrl.org/2003/role/definitionLinkbaseRef\"))\t\n" +
		"	let $fact-tx-element := xfi:taxonomy-element-from-fact($fact,$dts-files)\n" +
		"	for $role in xfi:base-roles($dts-linkbases)\n" +
		"	let $hypercube-arcs := xfid:fact-hypercubes($fact-tx-element,$role,$dts-linkbases)\n" +
		"	return\n" +
		"		for $harc in $hypercube-arcs\n" +
		"		let $dimension-arcs := xfid:hypercube-dimensions($harc,$dts-linkbases)\n" +
		"		return\n" +
		"			for $darc in $dimension-arcs\n" +
		"			return\n" +
		"				for $loc in xfi2:arc-locators-to($darc) \n" +
		"				where  xfid:getElementQName(xfi:taxonomy-element-from-locator($loc)) = $dimension\n" +
		"				return\n" +
		"					for $domain-arc in xfid:dimension-domains($darc,$dts-linkbases)\n" +
		"					return\n" +
		"						xfid:recurse-return-member-QNames-starting-at-member($domain-arc,$dimension-value,empty($dimension-value),$dts-linkbases)\n" +
		"};\n" +
		"\n" +
		"(:\n" +
		"	$member-arc must be a dimension-domain arc or a domain-member arc.\n" +
		"	The elements pointed to by locators in the xlink:to attribute of the arc are domain members\n" +
		":)\n" +
		"declare function xfid:recurse-return-member-QNames-starting-at-member($member-arc as element(link:definitionArc), $dimension-value as xs:QName,$show-members as xs:boolean, $linkbases as element(link:definitionLink)*) as xs:QName*\n" +
		"{\n" +
		"	for $loc in xfi2:arc-locators-to($member-arc) \n" +
		"	let $member-def := xfid:getElementQName(xfi:taxonomy-element-from-locator($loc))\n" +
		"	return\n" +
		"		(\n" +
		"			if ($show-members) then\n" +
		"				$member-def\n" +
		"			else\n" +
		"				if ($member-def = $dimension-value) then\n" +
		"					for $member-arc in xfid:domain-members($member-arc,$linkbases)\n" +
		"					return\n" +
		"						xfid:recurse-return-member-QNames-starting-at-member($member-arc,$dimension-value,true(),$linkbases)\n" +
		"				else\n" +
		"					()\n" +
		"		,\n" +
		"			for $member-arc in xfid:domain-members($member-arc,$linkbases)\n" +
		"			return\n" +
		"				xfid:recurse-return-member-QNames-starting-at-member($member-arc,$dimension-value,$show-members,$linkbases)\n" +
		"		)\n" +
		"};\n" +
		"\n" +
		"declare function xfid:fact-explicit-dimension-value($fact as element(), $dimension-loc as schema-element(xl:locator),$contextelement as xs:string,$linkbases as element(link:definitionLink)* ) as xs:QName?\n" +
		"{\t\n" +
		"	let $dimension-tx := xfi:taxonomy-element-from-locator($dimension-loc)\n" +
		"	let $dimension := QName(root($dimension-tx)/xs:schema/@targetNamespace,$dimension-tx/@name)\n" +
		"	let $valFromInstance := \n" +
		"		for $x in xfid:fact-context-dimensions-data($fact/@contextRef, root($fact)/xbrli:xbrl,$contextelement)\n" +
		"		let $qd := resolve-QName(string($x/@dimension),$x)\n" +
		"		where $qd = $dimension \n" +
		"		return resolve-QName($x/text(),$x)\n" +
		"	let $valFromDefault := \n" +
		"		distinct-values(\n" +
		"			for $dimensionDefaultArc in \n" +
		"				xfid:getArcsWithLocInFrom(\n" +
		"					$dimension-loc,\n" +
		"					xs:anyURI(\"http://xbrl.org/int/dim/arcrole/dimension-default\"),\n" +
		"					xfi:base-roles($linkbases),\n" +
		"					$linkbases)\n" +
		"			return\n" +
		"				for $locToDefaultElement in xfi2:arc-locators-to($dimensionDefaultArc)\n" +
		"				let $elementDefault := xfi:taxonomy-element-from-locator($locToDefaultElement)\n" +
		"				let $namespace := $elementDefault/../@targetNamespace\n" +
		"				let $elementPrefix := for $p in in-scope-prefixes($elementDefault) where namespace-uri-for-prefix($p,$elementDefault) = $namespace return $p\n" +
		"				return\n" +
		"					QName(xs:string($namespace), string-join(($elementPrefix,$elementDefault/@name),\":\"))\n" +
		"		)\n" +
		"	return\n" +
		"		if (count($valFromInstance) = 0) then\n" +
		"			$valFromDefault\n" +
		"		else\n" +
		"			$valFromInstance \n" +
		"};\n" +
		"\n" +
		"declare function xfid:fact-implicit-dimension-value($fact as element(), $dimension as xs:QName,$contextelement as xs:string) as element()?\n" +
		"{\n" +
		"	for $x in xfid:fact-context-dimensions-data($fact/@contextRef, root($fact)/xbrli:xbrl,$contextelement)\n" +
		"	let $qd := resolve-QName(string($x/@dimension),$x)\n" +
		"	where $qd = $dimension \n" +
		"	return $x\n" +
		"};\n" +
		"\n" +
		"(: \n" +
		"	obtains the specific dimension elements from the segment or the scenario of the context ID of the instance document\n" +
		"	\n" +
		"	$id is the context id text\n" +
		"	$instace is the xbrl instance document\n" +
		"	$contextElement must be \"segment\" or \"scenario\", if not \"segment\" is in $contextElement then scenario content is returned\n" +
		":)\n" +
		"declare function xfid:fact-context-dimensions-data($id as xs:string, $instance as element (xbrli:xbrl) , $contextElement as xs:string) as element()*\n" +
		"{\n" +
		"	if ($contextElement = \"segment\") then\n" +
		"		$instance/xbrli:context[@id = $id]/xbrli:entity/xbrli:segment/*\n" +
		"	else\n" +
		"		$instance/xbrli:context[@id = $id]/xbrli:scenario/*\n" +
		"};\n" +
		"\n" +
		"(: ----------------------------------------------------------- :)\n" +
		"(:                  Dimension Equality                        :)\n" +
		"(: ----------------------------------------------------------- :)\n" +
		"\n" +
		"(:\n" +
		"compares the dimension equality of two fact elements (fact1 and fact2) except for the dimensions\n" +
		"specified\n" +
		"$fact1 and $fact2 MUST be in the same instance document.\n" +
		":)\n" +
		"declare function xfid:d-equal-except($fact1 as schema-element(xbrli:item), $fact2 as schema-element(xbrli:item), $except-dimensions as xs:QName*) as xs:boolean\n" +
		"{\n" +
		"	(: Obtain the DTS files from the instance :)\n" +
		"	let $dts-files := xfi:DTS-files(document-uri(root($fact1)))\n" +
		"	let $dts-linkbases := xfi:DTS-linkbases($dts-files,xs:anyURI(\"http://www.xbrl.org/2003/role/definitionLinkbaseRef\"))\t\n" +
		"	let $fact1-tx-element := xfi:taxonomy-element-from-fact($fact1,$dts-files)\n" +
		"	let $fact2-tx-element := xfi:taxonomy-element-from-fact($fact2,$dts-files)\n" +
		"	let $matches :=\n" +
		"	(\n" +
		"		(: concept :)\n" +
		"		if (QName(\"http://xbrl.org/2007/formula\",\"concept\") = $except-dimensions) then\n" +
		"			() (: concept is in the except dimensions :)\n" +
		"		else\n" +
		"			(: compare concept :)\n" +
		"			$fact1-tx-element is $fact2-tx-element\n" +
		"	,\n" +
		"		(: unit :)\n" +
		"		if (QName(\"http://xbrl.org/2007/formula\",\"unit\") = $except-dimensions) then\n" +
		"			() (: unit is in the except dimensions :)\n" +
		"		else\n" +
		"			(: compare units :)\n" +
		"			xfi:u-equal($fact1,$fact2)\n" +
		"	,\n" +
		"		(: time :)\n" +
		"		if (QName(\"http://xbrl.org/2007/formula\",\"time\") = $except-dimensions) then\n" +
		"			() (: unit is in the except dimensions :)\n" +
		"		else\n" +
		"			(: compare units :)\n" +
		"			xfi2:t-equal($fact1,$fact2)\n" +
		"	,\n" +
		"		(: entity except for dimensions in the xbrldi namespace :)\n" +
		"		if (QName(\"http://xbrl.org/2007/formula\",\"entity\") = $except-dimensions) then\n" +
		"			() (: unit is in the except dimensions :)\n" +
		"		else\n" +
		"			(: compare units :)\n" +
		"			xfi2:entity-equal($fact1,$fact2)\n" +
		"	,\n" +
		"		(: scenario except for dimensions in the xbrldi namespace :)\n" +
		"		if (QName(\"http://xbrl.org/2007/formula\",\"scenario\") = $except-dimensions) then\n" +
		"			() (: unit is in the except dimensions :)\n" +
		"		else\n" +
		"			(: compare units :)\n" +
		"			xfi2:scenario-equal($fact1,$fact2)\n" +
		"	,\n" +
		"		(: other dimensions :)\n" +
		"		(: REVISIT:)\n" +
		"		for $role in xfi:base-roles($dts-linkbases)\n" +
		"		let $hypercube-arcs-f1 := xfid:fact-hypercubes($fact1-tx-element,$role,$dts-linkbases)\n" +
		"		let $hypercube-arcs-f2 := xfid:fact-hypercubes($fact2-tx-element,$role,$dts-linkbases)\n" +
		"		return\n" +
		"			for $harc-f1 at $pos in $hypercube-arcs-f1\n" +
		"			let $harc-f2 := $hypercube-arcs-f2[$pos] (: this is wrong if fact1 and fact2 have different hypercube definitions, but I will fix this later :)\n" +
		"			let $dimension-arcs-f1 := xfid:hypercube-dimensions($harc-f1,$dts-linkbases)\n" +
		"			let $dimension-arcs-f2 := xfid:hypercube-dimensions($harc-f2,$dts-linkbases)\n" +
		"			return\n" +
		"				for $darc1 at $pos2 in $dimension-arcs-f1\n" +
		"				let $darc2 := $dimension-arcs-f2[$pos2] (: find the equivalent hypercube-dimension-arc. Not implemented :)\n" +
		"				return\n" +
		"					for $loc1 at $pos3 in xfi2:arc-locators-to($darc1) \n" +
		"					let $loc2 := xfi2:arc-locators-to($darc2)[$pos3] (: find the equivalent locator. Not implemented :)\n" +
		"					let $dim-element := xfi:taxonomy-element-from-locator($loc1)\n" +
		"					where not(xfid:getElementQName($dim-element) = $except-dimensions)\n" +
		"					return\n" +
		"						if ($dim-element/@xbrldt:typedDomainRef) then\n" +
		"							xfi:node-equal(\n" +
		"								xfid:fact-implicit-dimension-value($fact1,$loc1,$harc-f1/@xbrldt:contextElement),\n" +
		"								xfid:fact-implicit-dimension-value($fact2,$loc2,$harc-f2/@xbrldt:contextElement)\n" +
		"							)\n" +
		"						else\n" +
		"							xfid:fact-explicit-dimension-value($fact1,$loc1,$harc-f1/@xbrldt:contextElement,$dts-linkbases) =\n" +
		"							xfid:fact-explicit-dimension-value($fact2,$loc2,$harc-f2/@xbrldt:contextElement,$dts-linkbases)\n" +
		"	)\n" +
		"	return\n" +
		"		not($matches = false())\n" +
		"};\n" +
		"\n" +
		"(: ----------------------------------------------------------- :)\n" +
		"(:                  DRS related functions                   :)\n" +
		"(: ----------------------------------------------------------- :)\n" +
		"\n" +
		"declare function xfid:getDimMembers($dimensionDomainArc as element()*,$net as schema-element(xl:extended)*) as xs:QName*\n" +
		"{\n" +
		"	distinct-values(\n" +
		"		for $locToMemberElement in \n" +
		"			xfid:filterRemoveNotUsableMembers(\n" +
		"				for $arc in $dimensionDomainArc\n" +
		"				return\n" +
		"					xfid:getChildren($arc,xs:anyURI(\"http://xbrl.org/int/dim/arcrole/domain-member\"),$net)\n" +
		"			)\n" +
		"		let $el := xfi:taxonomy-element-from-locator($locToMemberElement)\n" +
		"		let $elNS := $el/../@targetNamespace\n" +
		"		let $pf := for $p in in-scope-prefixes($el) where namespace-uri-for-prefix($p,$el) = $elNS return $p\n" +
		"		return\n" +
		"			QName(xs:string($elNS),string-join(($pf,$el/@name),\":\"))\n" +
		"	)\n" +
		"};\n" +
		"\n" +
		"(: $element parameter must be the element definition in the schema :)\n" +
		"declare function xfid:getElementQName($element as element()) as xs:QName\n" +
		"{\n" +
		"	QName(root($element)/xs:schema/@targetNamespace,$element/@name)\n" +
		"};\n" +
		"\n" +
		"declare function xfid:getChildren($parentArc as schema-element(xl:arc),$arcrole as xs:anyURI,$net as schema-element(xl:extended)*) as element()*\n" +
		"{\n" +
		"	for $locToDomainElement in xfid:getLocsTo($parentArc,$net)\n" +
		"	return\n" +
		"		(\n" +
		"			if (not($parentArc/@xbrldt:usable) or (xs:boolean($parentArc/@xbrldt:usable) = true())) then\n" +
		"				$locToDomainElement\n" +
		"			else\n" +
		"				element removeLoc { attribute xlink:href { resolve-uri($locToDomainElement/@xlink:href,base-uri($locToDomainElement)) } } (: () :)\n" +
		"		,\n" +
		"			for $arc in xfid:getArcsWithLocInFrom($locToDomainElement,$arcrole,$locToDomainElement/../@xlink:role,$net)\n" +
		"			return\n" +
		"			(: return a sequence of this locator and, recursivelly, call this function to find more :)\n" +
		"				xfid:getChildren($arc,$arcrole,$net)\n" +
		"		)\n" +
		"		(: if there is no locators return the loc element :)\n" +
		"};\n" +
		"\n" +
		"(:\n" +
		"	Obtain the locators in the xlink:to of an arc\n" +
		"	This function traverses the DRS using the value of the targetRole attribute\n" +
		":)\n" +
		"declare function xfid:getLocsTo($arc as schema-element(xl:arc),$net as schema-element(xl:extended)*) as schema-element(xl:locator)*\n" +
		"{\n" +
		"	let $targetRole := xfid:getTargetRole($arc)\n" +
		"	let $locsToSame := xfi2:arc-locators-to($arc)\n" +
		"	return\n" +
		"		if ($targetRole != $arc/../@xlink:role) then\n" +
		"			(: if targetRole exist then $locsToSame contains a locator to the element to search for in targetRole base set :)\n" +
		"			let $locsToTarget :=\n" +
		"				for $loc1 in $locsToSame\n" +
		"				return\n" +
		"					xfid:getLocsToElementInBaseSet(xfi:taxonomy-element-from-locator($loc1),$targetRole,$net)\n" +
		"			return\n" +
		"			(: if the targetRole points somewhere that is not the current role \n" +
		"				then add the locator of the target of this role in the current role\n" +
		"			:)\n" +
		"				if (count($locsToTarget) = 0) then\n" +
		"					$locsToSame\n" +
		"				else\n" +
		"					$locsToTarget\n" +
		"		else\n" +
		"			$locsToSame\n" +
		"};\n" +
		"\n" +
		"(: return the value of the targetRole attribute if exist. If not, returns the value of the current xlink:role :)\n" +
		"declare function xfid:getTargetRole($element as element()) as xs:anyURI\n" +
		"{\n" +
		"	if ($element/@xbrldt:targetRole) then\n" +
		"		$element/@xbrldt:targetRole\n" +
		"	else\n" +
		"		$element/../@xlink:role\n" +
		"};\n" +
		"\n" +
		"declare function xfid:DRSgetArcsWithLocInTo($locToDomainElement as schema-element(xl:locator),$arcrole as xs:anyURI,$role as xs:anyURI,$net as schema-element(xl:extended)*) as schema-element(xl:arc)*\n" +
		"{\n" +
		"	xfi:filter-remove-prohibited-arcs(\n" +
		"		let $arcsInCurrentRole := xfid:getArcsWithLocInTo($locToDomainElement,$arcrole,$role,$net)\n" +
		"		return\n" +
		"			if (count($arcsInCurrentRole) = 0) then\n" +
		"				let $otherRoles := for $r in xfi:base-roles($net) where $r != $role return $r\n" +
		"				return\n" +
		"					for $arc in xfid:getArcsWithLocInTo($locToDomainElement,$arcrole,$otherRoles,$net)\n" +
		"					where $arc/@xbrldt:targetRole = $role \n" +
		"					return\n" +
		"						$arc\n" +
		"			else\n" +
		"				$arcsInCurrentRole\n" +
		"	)\n" +
		"};\n" +
		"\n" +
		"declare function xfid:getNextArcInSequence($parentArc as element(), $arcrole as xs:anyURI, $net as schema-element(xl:extended)*) as schema-element(xl:arc)*\n" +
		"{\n" +
		"	xfi:filter-remove-prohibited-arcs(\n" +
		"		for \n" +
		"			$loc in xfid:getLocsTo($parentArc,$net), \n" +
		"			$arc in xfid:getArcsWithLocInFrom($loc,$arcrole,$loc/../@xlink:role,$net)\n" +
		"		return\n" +
		"			$arc\n" +
		"	)\n" +
		"};\n" +
		"\n" +
		"declare function xfid:getArcsWithLocInFrom($locFromElement as schema-element(xl:locator), $arcrole as xs:anyURI, $roles as xs:anyURI*,$net as schema-element(xl:extended)*) as schema-element(xl:arc)*\n" +
		"{\n" +
		"	xfi:filter-remove-prohibited-arcs(\n" +
		"		for $loc in xfid:getLocsToElementInBaseSet(xfi:taxonomy-element-from-locator($locFromElement),$roles,$net)\n" +
		"		let $locLabel := $loc/@xlink:label\n" +
		"		return\n" +
		"			$loc/../schema-element(xl:arc)[@xlink:arcrole = $arcrole and @xlink:from = $locLabel]\n" +
		"	)\n" +
		"};\n" +
		"\n" +
		"declare function xfid:getArcsWithLocInTo($locToElement as schema-element(xl:locator), $arcrole as xs:anyURI, $roles as xs:anyURI*,$net as schema-element(xl:extended)*) as schema-element(xl:arc)*\n" +
		"{\n" +
		"	xfi:filter-remove-prohibited-arcs(\n" +
		"		for $loc in xfid:getLocsToElementInBaseSet(xfi:taxonomy-element-from-locator($locToElement),$roles,$net)\n" +
		"		let $locLabel := $loc/@xlink:label\n" +
		"		return\n" +
		"			$loc/../schema-element(xl:arc)[@xlink:arcrole = $arcrole and @xlink:to = $locLabel]\n" +
		"	)\n" +
		"};\n" +
		"\n" +
		"declare function xfid:getLocsToElementInBaseSet($txElement as element(),$roles as xs:anyURI*,$net as schema-element(xl:extended)*) as schema-element( xl:locator )*\n" +
		"{\n" +
		"	for $loc in xfid:getLocsInBaseSet($net, $roles)\n" +
		"	where xfi:taxonomy-element-from-locator($loc) is $txElement \n" +
		"		return $loc\n" +
		"};\n" +
		"\n" +
		"declare function xfid:getLocsInBaseSet($net as schema-element(xl:extended)*,$roles as xs:anyURI*) as schema-element(xl:locator)*\n" +
		"{\n" +
		"	$net[@xlink:role = $roles]/schema-element(xl:locator)\n" +
		"};\n" +
		"\n" +
		"declare function xfid:filterRemoveNotUsableMembers($locators as element()*) as schema-element(xl:locator)*\n" +
		"{\n" +
		"	let $elementsToRemoveSet := \n" +
		"		for $loc in $locators\n" +
		"		where local-name($loc) = \"removeLoc\"\n" +
		"		return\n" +
		"			xfi:schema-element-from-href($loc/@xlink:href)\n" +
		"	return\n" +
		"		if (count($elementsToRemoveSet) = 0) then\n" +
		"			$locators\n" +
		"		else\n" +
		"			for $loc in $locators\n" +
		"			where local-name($loc) != \"removeLoc\"\n" +
		"			return\n" +
		"				let $element2 := xfi:taxonomy-element-from-locator($loc)\n" +
		"				return\n" +
		"					if ( count((\n" +
		"								for $x in $elementsToRemoveSet\n" +
		"								return\n" +
		"									$x is $element2\n" +
		"								)[. = true()]) > 0)\n" +
		"					then\n" +
		"						()\n" +
		"					else\n" +
		"						$loc\n" +
		"};\n" +
		"\n" +
		"declare function xfid:getParents($txElement as element(),$role as xs:anyURI,$net as schema-element(xl:extended)* ) as element()*\n" +
		"{\n" +
		"	for $loc in xfid:getLocsToElementInBaseSet($txElement,$role,$net)\n" +
		"	return\n" +
		"		(\n" +
		"			$loc,\n" +
		"			for $arc in xfid:DRSgetArcsWithLocInTo($loc,xs:anyURI(\"http://xbrl.org/int/dim/arcrole/domain-member\"),$role,$net), \n" +
		"					$to in xfi2:arc-locators-from($arc), \n" +
		"					$tx in xfi:taxonomy-element-from-locator($to)\n" +
		"				return\n" +
		"					xfid:getParents($tx,$arc/../@xlink:role,$net)\n" +
		"		)\n" +
		"};\n" +
		"\n" +
		"(: ----------------------------------------------------------- :)\n" +
		"(:            Sequence related functions               :)\n" +
		"(: ----------------------------------------------------------- :)\n" +
		"\n" +
		"declare function xfid:no-duplicates($list as node()*) as node()*\n" +
		"{\n" +
		"	for $item at $pos in $list \n" +
		"	return\n" +
		"		if (xfid:contains($list[position() > $pos],$item) = 0) then\n" +
		"			$item \n" +
		"		else\n" +
		"			()\n" +
		"};\n" +
		"\n" +
		"declare function xfid:contains($total as node()*, $n as node()*) as xs:integer\n" +
		"{\n" +
		"	if (count($n) > 1) then\n" +
		"		xfid:contains($total,$n[position() = 1]) + xfid:contains($total,$n[position() > 1])\n" +
		"	else\n" +
		"		let $eq := (\n" +
		"			for $i in $total \n" +
		"			return\n" +
		"				xfi:node-equal($i,$n)\n" +
		"		)\n" +
		"		return\n" +
		"			count($eq[. = true()])\n" +
		"};\n" +
		"\n" +
		"(: ----------------------------------------------------------- :)\n" +
		"(:                Other related functions                   :)\n" +
		"(: ----------------------------------------------------------- :)\n";
			

	/**
	 * Shared map from module namespace URI to module source. It is filled during class
	 * initialization, which finishes before any resolve call can run, so callers on any thread see
	 * all three entries. Being a Hashtable, its methods are synchronized and it rejects null keys.
	 */
	private static ModuleCache cache;
	
	/**
	 * Pairs one module's XQuery text with the flag that decides how resolve answers requests for
	 * it.
	 */
	private static class ModuleFile {
		/**
		 * When true, resolve answers with a declaration of the namespace alone instead of
		 * queryText. The constructor starts it at false, so the full text is served until the flag
		 * is changed. It is public and mutable, so any code holding the entry can switch the
		 * answer.
		 */
		public boolean loaded;
		/**
		 * Complete module source. A new reader over it is handed to Saxon on each request. For the
		 * core module it is the concatenation of both halves.
		 */
		public String queryText;
		
		/**
		 * Wraps the given text as a module that starts out not loaded.
		 */
		public ModuleFile(String qTxt) {
			queryText = qTxt;
			// Starting at false makes the first request for this namespace return the real source
			// rather than the bare namespace declaration.
			loaded = false;
		}
	}

	/**
	 * Gives the cache its own named type. It adds only a serialization id and inherits Hashtable's
	 * synchronized access and its refusal of null keys and values.
	 */
	private static class ModuleCache extends Hashtable<String,ModuleFile> {

		/**
		 * Fixed serialization version, since Hashtable is Serializable. Changing it makes
		 * instances serialized under the old id unreadable.
		 */
		private static final long serialVersionUID = -1354858038901214109L;
	
	}

	static {
		// Runs once during class initialization, before any static field is read by resolve, so
		// the cache is never observed empty.
		cache = new ModuleCache();
		// Joins the core module in p1+p2 order. The first half holds the prolog with the version
		// declaration, module namespace and schema imports. Swapping the halves would place
		// function declarations ahead of that prolog, and the text would no longer parse as a
		// library module.
		cache.put(xf_2006_dot_xq_URI,new ModuleFile(xf_2006_dot_xq_p1+xf_2006_dot_xq_p2));
		// Its text imports the core namespace by name. The entry above lets that import be
		// answered from memory too.
		cache.put(xf_plus_2006_dot_xq_URI,new ModuleFile(xf_plus_2006_dot_xq));
		// Its text imports both namespaces registered above, so all three entries must be present
		// for it to compile from memory.
		cache.put(xf_dim_2006_dot_xq_URI,new ModuleFile(xf_dim_2006_dot_xq));
	}


	/**
	 * Returns the sources Saxon compiles for moduleURI. A cached namespace yields exactly one
	 * in-memory source, and its location hints serve only as the system id. Any other namespace
	 * yields one source per location that could be opened, possibly none. baseURI may be null, but
	 * then each location must already be absolute. locations must be non-null because its length
	 * sizes the result list. A malformed baseURI aborts the call with a printed stack trace and a
	 * null result.
	 */
	public StreamSource[] resolve(String moduleURI, String baseURI, String[] locations)
			throws XPathException {
		// Only URISyntaxException is caught here. It comes from parsing baseURI, or a location
		// when baseURI is null. An IllegalArgumentException from URI.resolve or from toURL on a
		// relative URI passes out of the method uncaught.
		try {
			// Holds the cached module's source first; the location loop below reuses the same
			// variable for each opened stream.
			StreamSource source = null;
			// A capacity of locations.length+1 covers both outcomes: one cached source, or one
			// entry per location. The anonymous subclass only adds a serialization id and
			// otherwise behaves as a plain ArrayList. Reading locations.length throws
			// NullPointerException if locations is null.
			ArrayList<Source> myarray = new ArrayList<Source>(locations.length+1) { private static final long serialVersionUID = 1656620203900231428L; };
			// Exact match on the namespace string, so a URI differing only by a trailing slash
			// misses and falls to the location loop. A null moduleURI makes Hashtable.containsKey
			// throw NullPointerException before anything else happens.
			if (cache.containsKey(moduleURI)) {
				ModuleFile mf = cache.get(moduleURI);
				// The bare answer still declares moduleURI as its namespace, which the importing
				// query requires, but it brings no functions. Its prefix xxx is local to that text
				// and need not match the importer's prefix.
				if (mf.loaded) {
					// an already loaded module is answered with an empty module declaration
					source = new StreamSource(new StringReader("module namespace xxx=\""+moduleURI+"\";"));
				} else {
					// A fresh StringReader is created on each call because a reader is used up
					// once Saxon reads it. The underlying queryText string is shared by every
					// request.
					source = new StreamSource(new StringReader(mf.queryText));
				}
				// Only locations[0] is used, as the system id that gives the module text its base
				// URI, for example for its own "xf-2006.xq" import hints. Any further hints are
				// ignored for cached modules, and with no hint the system id is set to an empty
				// string.
				if (locations.length > 0)
					source.setSystemId(locations[0]);
				else 
					source.setSystemId(new String(""));
				// After this the list holds exactly one entry, which makes the size check below
				// skip the location loop for any cached namespace.
				myarray.add(source);
			}
			// Zero entries means moduleURI was not cached, so each location is tried in order. For
			// example, a base ending in ".../main.xq" with location "lib/m.xq" resolves to
			// ".../lib/m.xq". The order of the returned sources follows the order of locations.
			if (myarray.size() == 0)
				for (int i=0; i < locations.length; i++) {
					// Cleared on each pass so a location that fails to open stays null and is
					// skipped. Without this, the previous location's source would be added a
					// second time.
					source = null;
					URI url = null;
					// With a base, the location is resolved relative to baseURI, and a malformed
					// location throws IllegalArgumentException. Without a base, the location is
					// parsed as given, and a relative one makes toURL below throw
					// IllegalArgumentException.
					if (baseURI != null)
						url = new URI(baseURI).resolve(locations[i]);
					else
						url = new URI(locations[i]);
					// Only IOException is caught here. It covers MalformedURLException from toURL
					// when no URL handler exists for the scheme, and any failure to open the
					// stream. Such a location contributes nothing to the result.
					try {
						// The stream is opened now and passed to Saxon unread. This method keeps
						// no reference to it and does not close it.
						source = new StreamSource(url.toURL().openStream());
						// The system id is the resolved absolute URI, so relative imports inside
						// the fetched module resolve against its own location rather than the
						// importer's.
						source.setSystemId(url.toString());
					} catch (IOException e) {
						// Ignore resolving error
					}
					// Only locations whose stream actually opened reach the result; a failed one
					// leaves source null from the reset above.
					if (source != null)
						myarray.add(source);
				}
			// Copies into a typed array of exact size. It holds one element for a cached namespace
			// and may be empty when no location could be opened.
			return myarray.toArray(new StreamSource[myarray.size()]);
		} catch (URISyntaxException e) {
			// Prints the parse failure to standard error, then leaves the try so the method
			// returns null.
			e.printStackTrace();
		}
		// Reached only after a URISyntaxException; every successful path returns from inside the
		// try block.
		return null;
	}

}
