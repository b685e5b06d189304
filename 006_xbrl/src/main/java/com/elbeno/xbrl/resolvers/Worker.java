/*
 * A pluggable resolver that ResolversPool registers under its roles and calls in priority order.
 */
package com.elbeno.xbrl.resolvers;

public interface Worker {

	public float getPriority();

	public String[] getRoles();

	public boolean canDoTheWork(Object o);

	public Object doTheWork(Object o);

}
