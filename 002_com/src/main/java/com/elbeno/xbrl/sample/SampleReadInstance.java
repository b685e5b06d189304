package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;

import java.io.File;
import java.util.Iterator;

public class SampleReadInstance {

	public static void main(String[] args) throws Exception {
		// With no argument, instance.xbrl is read from the working directory.
		if (args.length == 0) {
			args = new String[] { "instance.xbrl" };
		}
		DTSContainer dtsEmpty = DTSContainer.newEmptyContainer();
		File taxonomyFile = new File(args[0]);
		// The cast assumes the file is an instance; a taxonomy here fails with ClassCastException.
		XBRLInstance instance = (XBRLInstance) dtsEmpty.load(taxonomyFile.toURI());
		Iterator iter = instance.getInstanceRootNode().getContexts();
		while (iter.hasNext()) {
			XBRLContext context = (XBRLContext) iter.next();
			System.out.println("Context Id:" + context.getId());
		}
		iter = instance.getInstanceRootNode().iterator();
		while (iter.hasNext()) {
			XBRLFact fact = (XBRLFact) iter.next();
		}
	}
}
