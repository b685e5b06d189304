/*
 * Callback that receives a Hibernate Configuration together with a DbUtil instance.
 */
package com.elbeno.xbrl.manage;

import org.hibernate.cfg.Configuration;

public interface RegisterExtraClasses {
	public void addClasses(Configuration config, DbUtil dbu);
}
