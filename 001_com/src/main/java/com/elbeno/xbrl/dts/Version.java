/*
 * Holds the library's version and build strings as constants. compilationDate comes from
 * getLastModified, which ignores its class argument and, because ret starts null, always parses
 * compilationDateLastResort with DatatypeConverter's XML Schema dateTime parser during class
 * initialization.
 */
package com.elbeno.xbrl.dts;

import java.util.Date;

import javax.xml.bind.DatatypeConverter;

public class Version {

	public static final String APP_VERSION_SMALL = "3.9.1";

	public static final String APP_VERSION = APP_VERSION_SMALL + ".1400";

	public static final String APP_VERSION_STRING = "XBRL API Version " + APP_VERSION_SMALL;

	public static final String BUILD_NUMBER = "1400";

	public static final String compilationDateLastResort = "2022-04-04T21:31:18.001";

	public static final Date compilationDate = getLastModified(Version.class);

	private static Date getLastModified(Class<?> classOfMyJarFile) {
		Date ret = null;
		if (ret == null) {
			ret = DatatypeConverter.parseDate(compilationDateLastResort).getTime();
		}
		return ret;
	}

}
