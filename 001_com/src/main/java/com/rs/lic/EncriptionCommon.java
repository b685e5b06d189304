/*
 * Supplies password characters and salt bytes as protected constants for subclasses.
 */
package com.rs.lic;

abstract class EncriptionCommon {
    protected final static char[] PASSWORD = "PASSWORD_PLACEHOLDER".toCharArray();
    protected final static byte[] SALT = { 0, 0, 0, 0, 0, 0, 0, 0 };

}
