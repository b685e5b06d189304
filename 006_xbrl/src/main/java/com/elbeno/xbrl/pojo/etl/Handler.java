/*
 * Forwards every call made on a dynamic proxy, with its arguments unchanged, to the one
 * ExtractionTableImpl this handler creates.
 */
package com.elbeno.xbrl.pojo.etl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class Handler implements InvocationHandler {

	private ExtractionTableImpl implementation = new ExtractionTableImpl();

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		return method.invoke(implementation, args);
	}

}
