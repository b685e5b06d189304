/*
 * Key names to look up in the collected application properties table.
 */
package com.elbeno.xbrl.om.approps;

public class XBRLAppPropsProperties {
/**
 * Naming constants
 */
    public final static String InstanceFileNamePattern = "InstanceFileNamePattern";
    public final static String ActiveRolAfterNewInstance = "ActiveRolAfterNewInstance";
}
