/*
 * Data source contract combined with addMap for column-to-identifier mapping.
 */
package com.elbeno.xbrl.mapper.source;

public interface MapeableDataSource extends XBRLDataSource, HasAddMap {
}
