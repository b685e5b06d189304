/*
 * Runs the inline XBRL transformer over every ".html" file under "inline-1.1-conformance",
 * subdirectories included. Each result is written to the same relative path under
 * "xbrl-temp-xslt-1.1" with a ".xbrl" extension. A file whose name starts with "FAIL" is expected
 * to make the transform throw, any other file is expected to succeed, and each outcome is printed
 * as OK or ERROR. main prints machine details, builds a thread pool and walks the tree with
 * processDirectory, then waits for the pool and prints timing figures.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.ixbrl.IXBRLTransformerFactory;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class SampleReadiXbrl3 {

	private static boolean bMultithreadMode = false;
	
	private static final String fileExtension = ".html";
	private static String inDirectory = "inline-1.1-conformance";
	private static File directory = new File(inDirectory);
	/**
	 * Output paths are formed by swapping inDirectory for this name inside each input URI, so the
	 * input folder name must appear in the URI exactly as written.
	 */
	private static String outDirectory = "xbrl-temp-xslt-1.1";
	
	private static final String sSep = "|";
	
	private static List<String> resultLines;
	
	private static ExecutorService exs;
	
	
	
	
	public static void main(final String[] args) throws Throwable {
		
		resultLines=new ArrayList<String>();
		com.sun.management.OperatingSystemMXBean osxb = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long memorySize=osxb.getTotalPhysicalMemorySize();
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
		int i=1;
		// processDirectory returns the next unused number, so i-1 below is the count of matching
		// files handed off.
		i = processDirectory(directory, i);
		
		exs.shutdown();
		exs.awaitTermination(Long.MAX_VALUE,TimeUnit.DAYS);
		tEnd = System.currentTimeMillis();
		System.out.println("Overall process time: "+(tEnd-tStart));
		// Math.max keeps the divisor at least 1 when no file matched: i=1 gives i-1=0, and the
		// division then uses 1.
		System.out.println("AVG time per file: "+((tEnd-tStart)/Math.max(1, i-1)));
		System.out.println("AVG time per Thread: "+((tEnd-tStart)/maxThreads));
	}
	
	/**
	 * Walks the tree depth-first, entering each subdirectory as it appears in the listing; the
	 * number it returns continues the sequence, so numbers are unique across the whole tree.
	 */
	private static int processDirectory(File directory, int i){
		File[] dirFiles = directory.listFiles();
		if (dirFiles != null) {
			for (final File fd : dirFiles) {
				if (fd.isDirectory()){
					i = processDirectory(fd, i);
				} else if (fd.getName().endsWith(fileExtension)){
					try {
						if(bMultithreadMode == true){
							final int thisTestNumner = i;
							exs.execute(new Runnable() {
								public void run() {
									try {
										processIXbrlFile(fd, thisTestNumner);
									} catch (Throwable e) {
										System.out.println("ERROR - " + fd.getName() + " : " + e);
									}
								}
							});
						}						
						else{
							processIXbrlFile(fd, i);
						}
					} catch (Throwable e) {
						System.out.println("ERROR - " + fd.getName() + " : " + e);
					}finally{
						// Advances even when processing throws; every throwable is reported
						// here.
						i++;
					}
				}
			}
		}
		return i;
	}
	
	private static void processIXbrlFile(final File file, int i) throws Throwable {
		
		System.out.println("Processing: " + file.getName());
		
		//Check if it is an error file
		boolean isError = file.getName().startsWith("FAIL");
		
		// A fresh transformer is made for each file, so no transformer is shared between calls.
		Transformer tr = new IXBRLTransformerFactory().newTransformer();
		FileInputStream fr = new FileInputStream(file);
		Source ss = new StreamSource(fr);
		//Base URI of the source document
		ss.setSystemId(file.toURI().toString());
		// Example: .../inline-1.1-conformance/x/a.html becomes .../xbrl-temp-xslt-1.1/x/a.xbrl;
		// String.replace changes every occurrence, so either name appearing elsewhere in the path
		// is replaced there too.
		Path outPath = Paths.get(URI.create(file.toURI().toString().replace(inDirectory, outDirectory).replace(fileExtension, ".xbrl")));
		// Creates any missing output folders so the FileOutputStream below can open the file; the
		// result of mkdirs is not checked.
		outPath.toFile().getParentFile().mkdirs();
		FileOutputStream fout = new FileOutputStream(outPath.toFile());
		Result rr = new StreamResult(fout);
		// There are four outcomes: success on a non-FAIL file is OK, success on a FAIL file means
		// the error was missed, a TransformerException on a FAIL file is OK, and one on a non-FAIL
		// file is an ERROR. Other throwables propagate to processDirectory, which prints them.
		try {
			tr.transform(ss, rr);
			if (!isError) {
				System.out.println("OK - Check output file!");
			} else {
				System.out.println("ERROR - Error not detected");
			}
		} catch (TransformerException e) {
			if (isError) {
				System.out.println("OK - Error detected : " + e.getMessage());
			} else {
				System.out.println("ERROR - Should be OK : " + e.getMessage());
			}
		} finally {
			// The nested finally closes the output stream even when closing the input stream
			// throws.
			try {
				fr.close();
			} finally {
				fout.close();
			}
		}
	}
}
