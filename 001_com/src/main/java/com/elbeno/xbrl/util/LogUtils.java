package com.elbeno.xbrl.util;

/**
 * Only ERROR/SEVERE, WARN/WARNING, INFO and OFF have counterparts. Every other level, including
 * null, maps to OFF, so DEBUG or FINE turns logging off.
 */
public class LogUtils {
	/**
	 * Convert from org.apache.log4j.Level to java.util.logging.Level
	 * @param level The level to convert
	 * @return The converted level
	 */
	public static java.util.logging.Level getLevel(org.apache.log4j.Level level) {
		// Convert the level
		if (org.apache.log4j.Level.ERROR == level) {
			return java.util.logging.Level.SEVERE;
		} else if (org.apache.log4j.Level.WARN == level) {
			return java.util.logging.Level.WARNING;
		} else if (org.apache.log4j.Level.INFO == level) {
			return java.util.logging.Level.INFO;
		} else if (org.apache.log4j.Level.OFF == level) {
			return java.util.logging.Level.OFF;
		}
		// Off as default
		return java.util.logging.Level.OFF;
	}

	/**
	 * Convert from java.util.logging.Level to org.apache.log4j.Level
	 * @param level The level to convert
	 * @return The converted level
	 */
	public static org.apache.log4j.Level toLog4j(java.util.logging.Level level) {
		// Convert the level
		if (java.util.logging.Level.SEVERE == level) {
			return org.apache.log4j.Level.ERROR;
		} else if (java.util.logging.Level.WARNING == level) {
			return org.apache.log4j.Level.WARN;
		} else if (java.util.logging.Level.INFO == level) {
			return org.apache.log4j.Level.INFO;
		} else if (java.util.logging.Level.OFF == level) {
			return org.apache.log4j.Level.OFF;
		}
		// Off as default
		return org.apache.log4j.Level.OFF;
	}


}
