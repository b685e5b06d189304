/*
 * Subclasses list mapped classes in getClasses, and addClasses passes each one to DbUtil.addClass
 * for a Hibernate configuration.
 */
package com.elbeno.xbrl.manage;

import org.hibernate.cfg.Configuration;

public abstract class AbstractRegisterExtraClasses implements RegisterExtraClasses {

    @Override
    public void addClasses(final Configuration configuration, final DbUtil dbUtil) {
        final Class<?>[] classes = getClasses();
        for (final Class<?> clazz: classes) {
            dbUtil.addClass(configuration, clazz);
        }
    }

    public abstract Class<?>[] getClasses();
}
