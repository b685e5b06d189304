package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLInstance;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Captures the messages sent to the com.elbeno.xbrl logger and prints them.
 * This sample performs similarly to SampleReadInstance but uses a log
 * appender to show the log messages.
 * 
 */
public class SampleReadInstanceShowLog {

	/**
	 * Only the message is printed to stderr. Level, logger name and layout are ignored.
	 */
	static class LocalAppender extends WriterAppender {
		@Override
		public void append(LoggingEvent event) {
			System.err.println(event.getMessage().toString());
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			args = new String[] { "instance.xbrl" };
		}

		Properties props = new Properties();
		// Log level ALL makes every message reach the appender.
		props.setProperty("http://www.reportingstandard.com/properties/log-level", "ALL");
		
		DTSContainer dtsEmpty = DTSContainer.newEmptyContainer(props);
		Logger log = Logger.getLogger("com.elbeno.xbrl");
		// The appender is attached before load, so messages produced while loading are printed.
		log.addAppender(new LocalAppender());

		File taxonomyFile = new File(args[0]);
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
