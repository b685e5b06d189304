/*
 * Sequence of branches that getHierarchicalMessage renders in iteration order.
 */
package com.elbeno.xbrl.om.errors;

public interface MessageTree extends Iterable<Branch> {

}
