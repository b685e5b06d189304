package com.elbeno.xbrl.gui.common.userdatamodel;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.gui.interfaces.HasProperties;
import com.elbeno.xbrl.manage.RegisterExtraClasses;
import com.elbeno.xbrl.util.AppClassLoader;
import com.elbeno.xbrl.util.JarAndClasses;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Vector;

/**
 * User data model used to handle the loading of external modules
 */
public class UserDataModelApp {
    /**
     * Jar entries are keyed as this prefix plus an integer index, e.g. prefix + "0" holds the jar
     * URL.
     */
    public static String EXTRACTOR_JAR_PREFIX = "http://www.reportingstandard.com/extractor/2013/jar/"; //$NON-NLS-1$
    /**
     * Class entries are keyed as this prefix plus jarIndex "/" classIndex, e.g. prefix + "0/1" is
     * the second class of jar 0.
     */
    public static String EXTRACTOR_CLASS_PREFIX = "http://www.reportingstandard.com/extractor/2013/class/"; //$NON-NLS-1$
    protected PropertyChangeSupport changeSupport = null;
    private HasProperties app = null;
	private Hashtable<String, JarAndClasses> externalJarsAndClasses = new Hashtable<String, JarAndClasses>();	
    private RegisterExtraClasses[] extraClasses = null;
    private transient Object objectLock = new Object();

    
    public UserDataModelApp(HasProperties app) {
		this.app = app;
	}
    
    /**
     * Get the user extra classes that are in use 
     * 
     * @return classes of custom classes
     */
    public RegisterExtraClasses[] getUserClasses() {
    	// Null until the first successful registration. This returns the internal array itself.
    	return extraClasses;
    }
    
	/**
	 * @return the externalJarsAndClasses
	 */
	public Hashtable<String, JarAndClasses> getExternalJarAndClasses() {
		return externalJarsAndClasses;
	}
	
	/**
	 * @param jarAndClasses the externalJarsAndClasses to set
	 */
	public void setExternalJarAndClasses(
			Hashtable<String, JarAndClasses> jarAndClasses) {
		externalJarsAndClasses = jarAndClasses;
	}
	
    /**
     * Get object used for locking
     * 
     * @return object for locking
     */
    Object getObjectLock() {
        return objectLock;
    }
    
    /**
     * Add new class for listening to property changes
     * 
     * @param pcl property class to use for listening to property changes
     */
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        // The support object is created lazily under the lock, so two first listeners cannot each
        // create one. Null listeners are ignored.
        synchronized (getObjectLock()) {
            if (pcl == null) {
                return;
            }
            if (changeSupport == null) {
                changeSupport = new PropertyChangeSupport(this);
            }
            changeSupport.addPropertyChangeListener(pcl);
        }
    }

    /**
     * Add new class for listening to property changes
     * 
     * @param propertyName name of the property to listen on
     * @param pcl property class to use for listening to property changes
     */
    public void addPropertyChangeListener(String propertyName,
    		PropertyChangeListener pcl) {
        synchronized (getObjectLock()) {
            if (pcl == null) {
                return;
            }
            if (changeSupport == null) {
                changeSupport = new PropertyChangeSupport(this);
            }
            changeSupport.addPropertyChangeListener(propertyName, pcl);
        }
    }

    /**
     * Set external jars and classes from the properties
     */
    public void propertiesToExternalJarAndClasses() {
    	try {
	    	Integer index;
			Hashtable<Integer, String> myTempHashtable1 	= new Hashtable<Integer, String>();
			Iterator<Entry<Object, Object>> 
								iterator 				= app.getProperties().entrySet().iterator();
			Entry<Object, Object> entry;
			String 				key1; 
			String 				values;
			URL	 				aUrl;
			while (iterator.hasNext()) {
				entry = iterator.next();
				key1 = entry.getKey().toString();
				if (key1.startsWith(EXTRACTOR_JAR_PREFIX)) {
					// A non-numeric suffix throws NumberFormatException. It is caught below, which
					// abandons the rest of the read and the class loading.
					index = Integer.parseInt(key1.substring(EXTRACTOR_JAR_PREFIX.length()));
					values = entry.getValue().toString();
					try {
						aUrl = new URL(values);
						// The map is keyed by the URL text. Two indices naming the same jar share
						// one entry, and the later put replaces the earlier one.
						externalJarsAndClasses.put(values, new JarAndClasses(aUrl));
						myTempHashtable1.put(index, values);
					}
					catch (MalformedURLException e) {
						ExceptionDialog.showMessage(e);
					}
				}
			}
			// This second pass is needed because property iteration order is unspecified. Every
			// jar index must be known before any class entry can be attached to it.
			iterator = app.getProperties().entrySet().iterator();
			String 				key2; 
			int 				indexOfSlash;
			while (iterator.hasNext()) {
				entry = iterator.next();
				key2 = entry.getKey().toString();
				if (key2.startsWith(EXTRACTOR_CLASS_PREFIX)) {
					key2 = key2.substring(EXTRACTOR_CLASS_PREFIX.length());
					indexOfSlash = key2.indexOf('/');
					if (indexOfSlash < 0) continue;
					// The text before the '/' is the jar index. It must refer to a jar read in the
					// first pass.
					values = myTempHashtable1.get(Integer.parseInt(key2.substring(0, indexOfSlash)));
					if (values == null) continue;
					externalJarsAndClasses.get(values).add(entry.getValue().toString());
				}
			}
			loadRegisteredClassesToApplication();
		} catch (NumberFormatException e) {
			ExceptionDialog.showMessage(e);
		}
	}

    /**
     * Load the registered classes and register them in the application
     */
    public void loadRegisteredClassesToApplication() {
    	//  Generate an ArrayList with all the URL from the attributes of this
    	//      object
    	ArrayList<URL> 	myArrayList  	= new ArrayList<URL>();
    	// The total number of class names across all jars sizes the instance array. Classes that
    	// fail to load leave null slots, which are removed later.
    	int 			classesFound 	= 0;
		Entry<String, JarAndClasses> 
											entry;
		Iterator<Entry<String, JarAndClasses>> 
								iterator 	= externalJarsAndClasses.entrySet().iterator();
		while (iterator.hasNext()) {
			entry = iterator.next();
			myArrayList.add(entry.getValue().getJarUrl());
			classesFound += entry.getValue().size();
		}
    	URL[] 			urls  	= myArrayList.toArray(new URL[myArrayList.size()]);

		// Every live thread in the current group gets the jar URLs, so classes from them can be
		// resolved through any of those threads' context loaders.
		Thread[] 		list 	= new Thread[Thread.activeCount()];
		Thread.enumerate(list);
		ClassLoader 	aClassLoader;
		for (Thread iThread : list) {
			if (iThread == null) continue;
			aClassLoader = iThread.getContextClassLoader();
			// A thread is wrapped only once. Later calls reuse its AppClassLoader and only add
			// URLs.
			if (!(aClassLoader instanceof AppClassLoader)) {
				iThread.setContextClassLoader(new AppClassLoader(aClassLoader));
			}
			for (URL iUrl : urls) {
				((AppClassLoader)iThread.getContextClassLoader()).addUrl(iUrl);
			}
		}
		//  Use a try catch block because we are working with reflection which 
		//      requires a lot of exception handling.  The basic logic would be 
		//      [ LOAD EACH CLASS ]
    	RegisterExtraClasses[] 
		                myClassArray = new RegisterExtraClasses[classesFound];
        int             index = 0;
        Vector<String> 
        				aListStrings;

		Iterator<Entry<String, JarAndClasses>> 
								iterator1 = externalJarsAndClasses.entrySet().iterator();
		while (iterator1.hasNext()) {
			entry = iterator1.next();
			aListStrings = entry.getValue();
			for (String aName : aListStrings) {
				try {
					// This loads through the current thread's context loader, which was just given
					// the URLs above. Each class needs an accessible no-argument constructor.
					myClassArray[index] = (RegisterExtraClasses)Thread.currentThread().getContextClassLoader().
		    						loadClass(aName).newInstance();
					// The index advances only on success, so failures leave trailing null slots.
					index++;
				}
				catch(ClassNotFoundException e) {
					ExceptionDialog.showMessage(e);
				}
				catch(InstantiationException e) {
					ExceptionDialog.showMessage(e);
				}
				catch(IllegalAccessException e) {
					ExceptionDialog.showMessage(e);
				}
			}
		}
		// Example: [A, B, null] becomes [A, B].
		RegisterExtraClasses[] aClassArray = removeNulls(myClassArray);
		if (aClassArray.length > 0) {
			//  Register all the extra class objects loaded
			setAppRegisterClasses(aClassArray);
		}
        // The old value is null, so the event always fires, even when nothing new was registered.
        if (changeSupport != null) changeSupport.firePropertyChange("NewDataAvailable", null, this);
	}
   	
    /**
     * Remove the null elements from the array of RegisterExtraClasses 
     * instances
     * 
     * @param originalArray original array with possible null
     * @return purged array with the nulls removed
     */
   	private RegisterExtraClasses[] removeNulls(RegisterExtraClasses[] originalArray ) {
   		// This counts the non-null entries, which sets the size of the result.
   		int nullcount = 0;
   		for (int index = 0; index < originalArray.length; ++index) {
   			if (originalArray[index] != null) ++nullcount;
   		}
   		int index2 = 0;
   		RegisterExtraClasses[] aNewArray = new RegisterExtraClasses[nullcount];
   		for (int index = 0; index < originalArray.length; ++index) {
   			while ((originalArray.length > index2) && (originalArray[index2] == null)) ++index2;
   			if (index2 < originalArray.length) {
   				aNewArray[index] = originalArray[index2];
   				++index2;
   			}
   		}
   		return aNewArray;
   	}

  	/**
   	 * Set all the external jars and classes into the properties
   	 */
   	public void externalJarAndClassesToProperties() {
   		//  Not the fastest but probably easier to understand
   		//  Get rid of all the external module properties through removal
   		Vector<String> toBeRemoved = new Vector<String>();
 		Entry<Object, Object> 
								entry;
		Iterator<Entry<Object, Object>> 
								iterator 		= app.getProperties().entrySet().iterator();
		String 					key1;
		while (iterator.hasNext()) {
			entry = iterator.next();
			key1 = entry.getKey().toString();
			// Keys are collected first and removed afterwards, because removing entries while
			// iterating the properties would break the fail-fast iterator.
			if (key1.startsWith(EXTRACTOR_CLASS_PREFIX)) toBeRemoved.add(key1);
			if (key1.startsWith(EXTRACTOR_JAR_PREFIX)) toBeRemoved.add(key1);
		}
		//  Delete all the properties that are marked
		int 					index 			= 0;
		for (String aKey : toBeRemoved) {
			app.getProperties().remove(aKey);
		}
   		Entry<String, JarAndClasses> 
			aStringEntry;
		String 	key;
		String 	tempString;
		Iterator<Entry<String, JarAndClasses>> 
								iterator1		= externalJarsAndClasses.entrySet().iterator();
   		while (iterator1.hasNext()) {
   			aStringEntry = iterator1.next();
   			// Indices are renumbered from 0 in map iteration order, so they need not match the
   			// indices that were read in.
   			key = EXTRACTOR_JAR_PREFIX + Integer.toString(index);
   			app.getProperties().setProperty(key, aStringEntry.getValue().getJarUrl().toString());
   			Iterator<String> iterator2 = aStringEntry.getValue().iterator();
   			int 			indexValues 	= 0;
   			while (iterator2.hasNext()) {
   				tempString = iterator2.next();
   				// Example: the third class of the second jar is written as prefix + "1/2".
   				key = EXTRACTOR_CLASS_PREFIX + Integer.toString(index) + "/" + Integer.toString(indexValues); //$NON-NLS-1$
   				app.getProperties().setProperty(key, tempString);
   				++indexValues;
   			}
   			++index;
   		}
   	}

   	/**
   	 * Register new extra classes, skipping the ones already registered
   	 * 
   	 * @param aRegsteredClasses array of new data to register 
   	 */
	public void setAppRegisterClasses(RegisterExtraClasses[] aRegsteredClasses) {
		// A null or empty array leaves the registered classes unchanged.
		if (aRegsteredClasses == null) {
			return;
		}
		if (aRegsteredClasses.length == 0) {
			return;
		}
		int destPos = 0;
		int sourceLen = 0;
		//  Make sure the current array of registered classes exists
		if (extraClasses == null) {
			extraClasses = new RegisterExtraClasses[] {};
		}
		sourceLen = extraClasses.length;
		//  exclude the class that is already registered and then proceed
		//      to add the new ones
        HashSet<String> existingSet = new HashSet<String>();
        for (RegisterExtraClasses existingClass : extraClasses) {
        	existingSet.add(existingClass.getClass().getCanonicalName());
        }
        ArrayList<RegisterExtraClasses> newlyContructedClassArrayList = new ArrayList<RegisterExtraClasses>();
        for (RegisterExtraClasses newClass : aRegsteredClasses) {
        	if (!existingSet.contains(newClass.getClass().getCanonicalName())) {
        		newlyContructedClassArrayList.add(newClass);
        	}
        }
        if (newlyContructedClassArrayList.size() == 0) return;
		RegisterExtraClasses[] destArray = new 
						RegisterExtraClasses[extraClasses.length + newlyContructedClassArrayList.size()];
		// New classes go in front of the existing ones. Example: existing [A, B] plus new [C, A]
		// gives [C, A, B].
		System.arraycopy(
				newlyContructedClassArrayList.toArray(
								new RegisterExtraClasses[newlyContructedClassArrayList.size()]), 
				0, destArray, destPos, newlyContructedClassArrayList.size());
		destPos = newlyContructedClassArrayList.size();
		System.arraycopy(extraClasses, 0, destArray, destPos, sourceLen);
		extraClasses = destArray;
	}


}
