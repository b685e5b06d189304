package com.elbeno.xbrl.gui.basic;

import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;

import java.util.Properties;

/**
 * Context of the application
 * 
 */
public final class AppContext {
	/**
	 * These static holders are shared by the whole JVM and stay null until the application sets
	 * them.
	 */
	private static Object app = null;
	private static DTSLoadingBarInterface bar = null;
	
    /**
     * Global properties store, should be used
     * with care, but not for applications
     * that can run with multiple independent
     * instances within single JVM
     */
    private static Properties appRuntimeProperties  = new Properties();
    
	private AppContext () {
		super();  		
	}
	
	public static void setApplication(Object _app) {
		app = _app;
	}
	
	/**
	 * Get main application object, as
	 * this is static library, can be
	 * used system wide
	 */
	public static Object getApplication() {
		return app;
	}
	
	/**
	 * Return true if it is express mode 
	 */
	public static boolean isExpress() {
		if (app != null) { 
			// The mode is read from the last name segment of the application's canonical class
			// name. With no application set, both isExpress and isViewer return false.
			return app.getClass().getCanonicalName().endsWith(".InstanceExpress");
		} else {
			return false;
		}
	}

	/**
	 * Return true if it is viewer mode
	 */
	public static boolean isViewer() {
		if (app != null) { 
			return app.getClass().getCanonicalName().endsWith(".InstanceViewer");
		} else {
			return false;
		}
	}
	
	/**
	 * Set bar
	 * 
	 * @param _bar
	 */
	public static void setBar(DTSLoadingBarInterface _bar) {
		bar = _bar;
	}
	
	/**
	 * Get bar
	 * 
	 * @return DTSLoadingBarInterface
	 */
	public static DTSLoadingBarInterface getBar() {
		return bar;
	}
	
	/**
     * Helper function that formats property key as thread specific key 
     * 
     * @param property - property key
     * @return property key with added thread indicator
     */
    public static String getThreadLocalRuntimePropertyKey(String property) {
        // For property "x" on thread id 12 this gives "x_12". This lets threads share the single
        // store without colliding keys.
        return String.format("%1$s_%2$s", property, Thread.currentThread().getId());
    }
    
    /**
     * Return value of runtime property
     * 
     * @param property - key of the property
     * @return value of the property 
     */
    public static Object getAppRuntimeProperty(String property) {
        // A raw get returns non-String values as stored. getProperty would return null for them.
        return appRuntimeProperties.get(property);
    }
    
    /**
     * Store property
     * 
     * @param property - key of the property
     * @param value - value of the property
     */
    public static void putAppRuntimeProperty(String property, Object value) {
    	// A null value removes the key, because Properties, being a Hashtable, rejects null
    	// values.
    	if (value == null) {
    		appRuntimeProperties.remove(property);
    	}
    	else {
	        appRuntimeProperties.put(property, value);
    	}
    }

}
