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

	/**
	 * @return true when the log4j 2 logger logs messages of the given level
	 */
	public static boolean isEnabledFor(org.apache.logging.log4j.Logger logger, org.apache.logging.log4j.Level level) {
		return logger.isEnabled(level);
	}

	/**
	 * Sets the level of a log4j 2 logger (and of the loggers below it that have no level of their own)
	 */
	public static void setLevel(org.apache.logging.log4j.Logger logger, org.apache.logging.log4j.Level level) {
		org.apache.logging.log4j.core.config.Configurator.setLevel(logger.getName(), level);
	}

	/**
	 * Adds an appender to a log4j 2 logger of the core implementation
	 */
	public static void addAppender(org.apache.logging.log4j.Logger logger, org.apache.logging.log4j.core.Appender appender) {
		((org.apache.logging.log4j.core.Logger) logger).addAppender(appender);
	}

	/**
	 * Removes an appender added with addAppender
	 */
	public static void removeAppender(org.apache.logging.log4j.Logger logger, org.apache.logging.log4j.core.Appender appender) {
		((org.apache.logging.log4j.core.Logger) logger).removeAppender(appender);
	}

}
