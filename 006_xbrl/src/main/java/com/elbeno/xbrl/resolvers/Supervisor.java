/*
 * Lets a caller of ResolversPool.doWork accept or reject a worker's result.
 */
package com.elbeno.xbrl.resolvers;

public interface Supervisor {

	public boolean isOK(Object o);
}
