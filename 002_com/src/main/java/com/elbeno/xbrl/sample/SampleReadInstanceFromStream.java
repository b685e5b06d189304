/*
 * Loads an instance from an InputStream wrapped in a StreamSource and prints the id of each of its
 * contexts. The stream is closed in the finally block even if loading or iteration throws.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLInstance;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.transform.stream.StreamSource;

/**
 * Reads an instance that comes from a stream and prints out the ids of its contexts
 *
 */
public class SampleReadInstanceFromStream
{
	public static void main(String[] args) throws Exception
	{
		System.setProperty("user.language", "en");
		Properties pros = new Properties();
		
		DTSContainer dts = DTSContainer.newEmptyContainer(pros);
		InputStream  is = new FileInputStream(new File("aui6519156767923156607temp.html"));
		try
		{
		StreamSource ss = new StreamSource(is);
		ss.setSystemId("");
		// The cast assumes the stream holds an instance document, so any other document type fails
		// with ClassCastException.
		XBRLInstance instance = (XBRLInstance) dts.load(ss);
		Iterator<XBRLContext> iterC = instance.getInstanceRootNode().getContexts();
		while (iterC.hasNext())
		{
			System.out.println("Context Id:" + iterC.next().getId());
		}
		}
		finally
		{
			is.close();
		}
	}
}
