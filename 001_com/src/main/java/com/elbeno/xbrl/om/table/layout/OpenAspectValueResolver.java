/*
 * Resolver that picks and filters values of an open aspect, identified by an int aspect code plus
 * a key.
 */
package com.elbeno.xbrl.om.table.layout;

import java.util.Set;

public interface OpenAspectValueResolver {
	
  Object getSelectedAspectValue(int aspect, Object key);
  void eliminateMarked(int aspect, Object key, Set<?> s);
}
