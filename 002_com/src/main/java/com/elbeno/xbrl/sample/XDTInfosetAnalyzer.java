/*
 * Loads the DTS at the URI given as the first argument, builds an XDT processor and an infoset
 * consumer over it, and prints each primary item's description. A blank line separates items but
 * does not follow the last one, and the program then exits with status 0.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.xdt.XDTDimensionalPrimaryItem;
import com.elbeno.xbrl.om.xdt.XDTInfosetConsumer;
import com.elbeno.xbrl.om.xdt.XDTProcessor;

import java.net.URI;
import java.util.Iterator;

import javax.xml.namespace.QName;

public class XDTInfosetAnalyzer {

	public static void main(String[] args) throws Exception {

		DTSContainer dts = DTSContainer.newEmptyContainer();

		// With no argument given, args[0] throws before anything is loaded.
		URI dtsURI = new URI(args[0]);
		dts.load(dtsURI);

		XDTProcessor xdt = XDTProcessor.create(dts);

    XDTInfosetConsumer xdti 
      = new XDTInfosetConsumer(xdt);

    Iterator<QName> iterP = xdti.getPrimaryItems();

    while (iterP.hasNext()) {
      QName q = iterP.next();

      XDTDimensionalPrimaryItem dpi 
        = xdti.getPrimaryItem(q);

      System.out.println(dpi.toString());

      if (iterP.hasNext())
        System.out.print("\n");
    }
		System.exit(0);
	}
}
