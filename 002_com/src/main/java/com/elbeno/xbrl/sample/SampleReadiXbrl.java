/*
 * Times how long each ".html" file directly inside "ixbrl-tests" takes to be discovered, loaded,
 * validated and converted, and builds pipe-separated result rows. main records machine details and
 * header rows in resultLines, creates a thread pool, and then calls processDirectory.
 * processDirectory hands each matching file to processIXbrlFile, either directly or through the
 * pool when bMultithreadMode is set. processIXbrlFile gives each file a fresh DTSContainer with a
 * ChronometerListener attached, and ChronometerListener.println turns the stamped times into a
 * row. resultLines and processedFiles are static state shared by all of these, and main waits for
 * the pool before it prints averages.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.DTSContainer.Status;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.sun.management.OperatingSystemMXBean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SampleReadiXbrl {

	/**
	 * When false, files are processed one after another on the main thread, and the pool created
	 * in main receives no tasks.
	 */
	private static boolean bMultithreadMode = false;
	
	private static final String fileExtension = ".html";
	private static File directory = new File("ixbrl-tests");

	
	private static final String sSep = "|";
	
	/**
	 * Holds the header rows from main and one row for each fully timed file from
	 * ChronometerListener.println, so main must create it before any file is processed.
	 */
	private static List<String> resultLines;
	
	private static ExecutorService exs;
	
	/**
	 * Counts every matching file that is handed off, including ones whose processing threw,
	 * because it is incremented in a finally block.
	 */
	private static int processedFiles = 0;
	
	/**
	 * Stamps the wall-clock time of each stage for one file as container events arrive; a field
	 * left at zero means that stage was never seen.
	 */
	private static class ChronometerListener implements PropertyChangeListener {
		long t1_DISCOVERY=0, t2_IXBRL_START=0, t3_IXBRL_END=0, t4_DISCOVERED=0, t5_SCHEMA_VALIDATION=0, t6_INFOSET=0, t7_LOADED=0, t8_VALIDATION=0, t9_LOADED=0;
		File fd;
		int i;
		public ChronometerListener(File fd, int i) {
			this.fd = fd;
			this.i = i;
		}
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals("STATUS_CHANGED")) {
				Status st = (Status) evt.getNewValue();
				if (st.equals(Status.ERROR)) {
					// Zeroing the discovery stamp makes println skip this file, so a file that
					// reaches ERROR produces no result row.
					t1_DISCOVERY=0;
				}
				else if (st.equals(Status.DISCOVERY)) {
					t1_DISCOVERY=System.currentTimeMillis();
				}
				else if (st.equals(Status.DISCOVERED)) {
					t4_DISCOVERED=System.currentTimeMillis();
				}
				else if (st.equals(Status.SCHEMAVALIDATION)) {
					t5_SCHEMA_VALIDATION=System.currentTimeMillis();
				}
				else if (st.equals(Status.INFOSET)) {
					t6_INFOSET=System.currentTimeMillis();
				}
				else if (st.equals(Status.LOADED)) {
					// The first LOADED event fills t7 and any later one fills t9, which println
					// uses as the end point for the total and validation times.
					if (t7_LOADED==0)
						t7_LOADED=System.currentTimeMillis();
					else 
						t9_LOADED=System.currentTimeMillis();
				}
				else if (st.equals(Status.VALIDATION)) {
					t8_VALIDATION=System.currentTimeMillis();
				}
			}
			else if (evt.getPropertyName().equals("IxbrlStart")) {
				t2_IXBRL_START=System.currentTimeMillis();
			}
			else if (evt.getPropertyName().equals("IxbrlEnd")) {
				t3_IXBRL_END=System.currentTimeMillis();
			}
		}
		void println() {
			// A row is written only when every stage was seen, apart from the two ixbrl stamps,
			// which are not checked.
			if (t1_DISCOVERY==0||t4_DISCOVERED==0||t5_SCHEMA_VALIDATION==0||t6_INFOSET==0||t7_LOADED==0||t8_VALIDATION==0||t9_LOADED==0)
				return;
			StringBuffer sbResultLine = new StringBuffer();
			sbResultLine.append(String.valueOf(i));
			sbResultLine.append(sSep);
			sbResultLine.append(fd.getName());
			sbResultLine.append(sSep);
			sbResultLine.append(fd.length());
			sbResultLine.append(sSep);
			// Example: t1=1000, t4=1300, t7=1800, t8=1900 and t9=2100 give a total of 1100,
			// discovery 300, load 500 and validation 200.
			sbResultLine.append(t9_LOADED-t1_DISCOVERY);
			sbResultLine.append(sSep);
			sbResultLine.append(t4_DISCOVERED-t1_DISCOVERY);
			sbResultLine.append(sSep);
			sbResultLine.append(t7_LOADED-t4_DISCOVERED);
			sbResultLine.append(sSep);
			sbResultLine.append(t9_LOADED-t8_VALIDATION);
			sbResultLine.append(sSep);
			// When neither ixbrl event fires, both stamps stay 0, so the conversion time is 0.
			sbResultLine.append(t3_IXBRL_END-t2_IXBRL_START);
			sbResultLine.append(" Thread ID: "+ Thread.currentThread().getId());
			System.out.println(sbResultLine.toString());
			resultLines.add(sbResultLine.toString());
		}
	}
	
	public static void main(final String[] args) throws Throwable {
		
		resultLines=new ArrayList<String>();
		com.sun.management.OperatingSystemMXBean osxb = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long memorySize=osxb.getTotalPhysicalMemorySize();
		// Three divisions by 1000 turn bytes into decimal gigabytes and drop the remainder, so
		// 16,000,000,000 bytes becomes 16.
		memorySize = memorySize/1000;
		memorySize = memorySize/1000;
		memorySize= memorySize/1000;
		long tStart=0, tEnd=0; // timer for the entire process
		tStart=System.currentTimeMillis();
		StringBuffer sbExtraInfo = new StringBuffer("#");
		sbExtraInfo.append("JAVA_VERSION=");
		sbExtraInfo.append(Runtime.class.getPackage().getImplementationVersion());
		sbExtraInfo.append(", ");
		sbExtraInfo.append("PROCESSOR_IDENTIFIER=");
		sbExtraInfo.append(System.getenv("PROCESSOR_IDENTIFIER"));
		sbExtraInfo.append(", ");
		sbExtraInfo.append("PROCESSOR_ARCHITECTURE=");
		sbExtraInfo.append(System.getenv("PROCESSOR_ARCHITECTURE"));
		sbExtraInfo.append(", ");
		sbExtraInfo.append("NUMBER_OF_PROCESSORS=");
		int maxThreads =  Runtime.getRuntime().availableProcessors();
		maxThreads = 10;
		// The thread count is capped at the processor count: the fixed 10 gives 8 threads on an
		// 8-processor machine and 10 threads on a 16-processor one.
		if(maxThreads > Runtime.getRuntime().availableProcessors()||maxThreads < 1){
			maxThreads =  Runtime.getRuntime().availableProcessors();

		}
		System.out.println("# of Threads used:"+maxThreads);
		exs = Executors.newFixedThreadPool(maxThreads);
		sbExtraInfo.append(maxThreads);
		sbExtraInfo.append(", ");
		sbExtraInfo.append("TOTAL_PHYSICAL_MEMORY=");
		sbExtraInfo.append(memorySize);
		sbExtraInfo.append(" GB");
		resultLines.add(sbExtraInfo.toString());
		resultLines.add("#All times in milliseconds and file length in bytes");
		StringBuffer sbResultLine = new StringBuffer("#");
		sbResultLine.append("Number");
		sbResultLine.append(sSep);
		sbResultLine.append("Filename");
		sbResultLine.append(sSep);
		sbResultLine.append("Length");
		sbResultLine.append(sSep);
		sbResultLine.append("Total time");
		sbResultLine.append(sSep);
		sbResultLine.append("Discovery time");
		sbResultLine.append(sSep);
		sbResultLine.append("Load time");
		sbResultLine.append(sSep);
		sbResultLine.append("Validation time");
		sbResultLine.append(sSep);
		sbResultLine.append("Conversion time");
		resultLines.add(sbResultLine.toString());
		// i is passed by value, so the numbering done inside processDirectory does not change it
		// here.
		int i=1; processDirectory(directory, i);
		
		exs.shutdown();
		// Blocks until every submitted task has finished, so the elapsed time below includes work
		// done on pool threads.
		exs.awaitTermination(Long.MAX_VALUE,TimeUnit.DAYS);
		tEnd = System.currentTimeMillis();
		System.out.println("Overall process time: "+(tEnd-tStart));
		if (processedFiles > 0)
			System.out.println("AVG time per file: "+((tEnd-tStart)/processedFiles));
		System.out.println("AVG time per Thread: "+((tEnd-tStart)/maxThreads));
	}
	
	/**
	 * Only files directly in the given directory are scanned, and subdirectories are not visited;
	 * listFiles returns null for a missing path or a non-directory, and then nothing is processed.
	 */
	private static void processDirectory(File directory, int i){
		File[] dirFiles = directory.listFiles();
		if (dirFiles != null) {
			for (final File fd : dirFiles) {
				if (fd.getName().endsWith(fileExtension)){
					try {
						if(bMultithreadMode == true){
							// The counter is copied into a final local because the anonymous
							// Runnable cannot capture i, which keeps changing.
							final int thisTestNumner = i;
							exs.execute(new Runnable() {
								public void run() {
									try {
										processIXbrlFile(fd, thisTestNumner);
									} catch (Throwable e) {
										e.printStackTrace();
									}
								}
							});
						}						
						else{
							processIXbrlFile(fd, i);
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}finally{
						// The number and the count advance even when processing throws, so a
						// failed file still uses up its number.
						i++;
						processedFiles++;
					}
				}
			}
		}
	}
	
	private static void processIXbrlFile(final File fd, int i) throws Throwable {
		ChronometerListener chrono = new ChronometerListener(fd, i);
		// A new container for each file means no loaded documents or listener stamps carry over
		// between files.
		DTSContainer dts = DTSContainer.newEmptyContainer(null);
		// Listeners are registered before load, so status events fired during load and validate
		// are stamped.
		dts.addPropertyChangeListener("STATUS_CHANGED",chrono);
		dts.addPropertyChangeListener("IxbrlStart",chrono);
		dts.addPropertyChangeListener("IxbrlEnd",chrono);
		XBRLInstance instance = (XBRLInstance) dts.load(fd.toURI());
		dts.validate(instance);
		chrono.println();
		if(fd.getName().endsWith(fileExtension))
			instance.save();		
	}
}
