/*
 * Loads each ".html" file in "ixbrl-tests" into its own DTSContainer, validates it, and prints
 * every validation exception and inconsistency in the report. processDirectory numbers the
 * matching files and passes each one to processIXbrlFile. It catches and prints anything thrown,
 * so one bad file does not stop the rest.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.LogUtils;

import java.io.File;

import org.apache.logging.log4j.Level;

public class SampleReadiXbrl2 {

	private static final String fExtension = ".html";

	public static void main(final String[] args) throws Throwable {
		
		File d = new File("ixbrl-tests");	
		processDirectory(d);
	}
	
	private static void processDirectory(File d){
		int i = 1;
		File[] dirFiles = d.listFiles();
		if (dirFiles != null) {
			for (final File fd : dirFiles) {
				// Subdirectories are skipped, not visited; numbering starts at 1 and advances only
				// for matching files.
				if (!fd.isDirectory()&&fd.getName().endsWith(fExtension)){
					try {
						processIXbrlFile(fd, i++);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private static void processIXbrlFile(final File fd, int i) throws Throwable {
		System.out.println(i+" processIXbrlFile: "+fd.getAbsolutePath());
		DTSContainer dts = DTSContainer.newEmptyContainer(null);
		// Sets the container's log to INFO before loading, so messages from load and validate are
		// logged at that level.
		LogUtils.setLevel(dts.log, Level.INFO);
		XBRLInstance instance = (XBRLInstance) dts.load(fd.toURI());
		XBRLValidationReport rep = dts.validate(instance);
		if(rep.getExceptionsCount() > 0){
			for(XBRLValidationException ex:GeneralIterable.asIterator(rep.getExceptions())){				
				System.out.println("Excepci\u00c3\u00b3n de validaci\u00c3\u00b3n: \n "+ex.getMessage()+" \n");
			}			
		}
		if(rep.getInconsistenciesCount() > 0){
			for(XBRLInconsistency inconsistency:GeneralIterable.asIterator(rep.getInconsistencies()) ){
				System.out.println("Mensaje inconsistencia:  "+inconsistency.getLocalizedMessage());
			}
		}
		System.out.println(i+" processIXbrlFile: "+fd.getAbsolutePath()+" END");
	}
}
