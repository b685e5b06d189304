package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLInstance;

import java.net.URI;

/**
 * This sample loads a instance and removes the first fact, then saves the
 * results.
 */
public class SampleRemoveFact {

    /**
     * This loads instance.xbrl, drops the fact at index 0 and writes the instance back with
     * save(true).
     */
    public static void main(String[] args) throws Exception {

	// Create an empty container. A container is the anchor point
	// for the resources loaded to conform the DTS, and will provide
	// us the seed to load all the XBRL components.
	DTSContainer dts = DTSContainer.newEmptyContainer();

	// Request the container to load the instance, and tell it we
	// expect as result a XBRLInstance object.
	XBRLInstance i = (XBRLInstance) dts.load(new URI("instance.xbrl"));

	// Remove the first fact: detached from its list, it loses its relationships (footnotes) too
	i.getInstanceRootNode().get(0).setParent(null);

	// Save the results to the same file
	i.save();

	// System.exit ends the process with status 0 regardless of any threads still running.
	System.exit(0);
    }
}
