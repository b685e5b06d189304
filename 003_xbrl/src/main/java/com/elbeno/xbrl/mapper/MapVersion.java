/*
 * Enumerates two version constants for the mapper, V2011 and V2021.
 */
package com.elbeno.xbrl.mapper;

public enum MapVersion {
	V2011,
	V2021
}
