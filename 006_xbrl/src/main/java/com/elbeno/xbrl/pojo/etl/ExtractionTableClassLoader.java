/*
 * Class loader that answers each name the engine's containsClass accepts with a dynamic proxy
 * class implementing ExtractionTableInterface, and passes every other name to the normal lookup.
 * loadClass and findClass apply the same test, so both paths return a proxy class for table names.
 */
package com.elbeno.xbrl.pojo.etl;

import java.lang.reflect.Proxy;

/**
 * A class loader that creates classes for all extraction objects.
 */
public class ExtractionTableClassLoader extends ClassLoader {
    /**
     * Engine asked for the current table names on every lookup.
     */
    private ExtractionEngine extractionEngine;

    public ExtractionTableClassLoader(ClassLoader cl, ExtractionEngine extractionEngine) {
        super(cl);
        this.extractionEngine = extractionEngine;
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {

        if (extractionEngine.containsClass(name)) {

            Handler ih = new Handler();

            // A proxy instance is made only to obtain its class, which is defined in the parent
            // loader; the handler is not kept.
            ExtractionTableInterface aa = (ExtractionTableInterface) Proxy.newProxyInstance(this.getParent(), new Class<?>[]{
                ExtractionTableInterface.class},
                ih);

            Class<?> c = aa.getClass();
            return (c);
        }
        return (super.loadClass(name));
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        if (extractionEngine.containsClass(name)) {

            Handler ih = new Handler();

            ExtractionTableInterface aa = (ExtractionTableInterface) Proxy.newProxyInstance(this.getParent(), new Class<?>[]{
                ExtractionTableInterface.class},
                ih);
            Class<?> c = aa.getClass();
            return (c);
        }
        return (super.findClass(name));
    }
}
