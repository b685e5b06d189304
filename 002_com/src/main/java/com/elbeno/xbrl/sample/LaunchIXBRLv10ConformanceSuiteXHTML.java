/*
 * Runs every PASS-/FAIL- .html file in the conformance directory through an inline XBRL
 * transformer and builds an XHTML report of the results with JDOM. main parses the options, builds
 * the page skeleton, and walks the directory listing, giving each matching file a sequential
 * number. Files outside the selected numbers get an "Execution excluded" row; the others are run
 * by IXBRL10TestCase.runTest, whose pass/fail result updates the counters and the error list.
 * Those counters fill a closing summary table whose links jump back to each failed test's anchor.
 * The page is written to the -o file, or to standard output when no -o file is given.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.ixbrl.IXBRLTransformerFactory;
import com.elbeno.xbrl.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.StringTokenIterator;
import net.sf.saxon.om.Item;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class LaunchIXBRLv10ConformanceSuiteXHTML {

	static Object[][] ignoreErrors = new Object[][] {
	};
	final static String confSuiteDirectory = "inline-1.0-conformance";
	final static String outDirectory = "xbrl-temp-xslt-1.0";
	private static final String XHTMLNS=""; 
	
	/**
	 * Holds one test's state; testNumber arrives already incremented, so testNumber + countSkiped
	 * is the file's 1-based number in the listing.
	 */
	private static class IXBRL10TestCase {
		boolean bShowMemoryUsage;
		int testNumber;
		int countSkiped;
		File fd;
		StringBuilder log;

		IXBRL10TestCase(boolean bShowMemoryUsage, int testNumber, int countSkiped, File fd, StringBuilder log) {
			this.bShowMemoryUsage = bShowMemoryUsage;
			this.testNumber = testNumber;
			this.countSkiped = countSkiped;
			this.fd = fd;
			this.log = log;
		}
		
		/**
		 * A PASS- file passes when the transform finishes without a TransformerException, and a
		 * FAIL- file passes only when one is thrown. Any other Throwable prints a stack trace and
		 * ends the JVM with -1, so the whole suite stops and no report is written.
		 */
		public boolean runTest() {
			boolean bIsOK = false;
			try {			
				if (bShowMemoryUsage) {
					long total = Runtime.getRuntime().totalMemory();
					long free = Runtime.getRuntime().freeMemory();
					System.out.println("Test number: " + (testNumber + countSkiped) + " " + fd.getName()	+ " Memory at 1: T=" + total + " F=" + free
							+ " U=" + (total - free));
				}
				boolean isError = fd.getName().startsWith("FAIL"); 
				
				IXBRLTransformerFactory factory = new IXBRLTransformerFactory();

				factory.setAttribute("http://reportingstandard.com/ixbrlprocessor/version", "1.0");
				
				Transformer tr = factory.newTransformer();
				FileReader fr = new FileReader(fd);
				Source ss = new StreamSource(fr);
				ss.setSystemId(fd.toURI().toString());

				// Maps the input URI to the output URI by string replacement, e.g.
				// .../inline-1.0-conformance/PASS-a.html becomes
				// .../xbrl-temp-xslt-1.0/PASS-a.xbrl; String.replace changes every occurrence of
				// either text.
				Path outPath = Paths.get(URI.create(fd.toURI().toString().replace(confSuiteDirectory, outDirectory).replace(".html", ".xbrl")));

				// create the output directory
				outPath.toFile().getParentFile().mkdirs();

				FileOutputStream fout = new FileOutputStream(outPath.toFile());
				
				Result rr = new StreamResult(fout);
				
				try {
				    // perform the transformation
					tr.transform(ss, rr);
					
					// close the output stream 
					fout.close();
					// Nulling the closed streams keeps the catch block below from closing them a
					// second time.
					fout = null;

					// close the input stream
					fr.close();
					fr=null;
					if (!isError) {
						bIsOK = true;
						log.append("OK - Check output file!");
					} else {
						log.append("ERROR - Error not detected");
					}
				}
				catch(TransformerException e) {	
				    	if (isError) {
						bIsOK = true;
						log.append(e.getMessage());
					} 
				    	else {
				    		log.append(e.getMessage());
				    	}
					// A failed transform leaves both streams open, so they are closed here before
					// the memory report.
					if(fout!=null) {
						fout.close();
					}
					if(fr!=null) {
						fr.close();
					}
				}
				if (bShowMemoryUsage) {
					// Requesting collection first makes the second memory figure reflect retained
					// memory rather than garbage.
					System.gc();
					long total = Runtime.getRuntime().totalMemory();
					long free = Runtime.getRuntime().freeMemory();
					System.out.println("Test number: " + (testNumber + countSkiped) + " " + fd.getName() + " Memory at 2: T=" + total + " F=" + free + " U="
							+ (total - free));
				}
			} catch (Throwable e) {
				e.printStackTrace();
				System.exit(-1);
			}
			return bIsOK;
		}
	}
	

	private final static Logger log = LogManager
			.getLogger(LaunchIXBRLv10ConformanceSuiteXHTML.class);

	public static void usage() {
		// usage() always exits, so option checks that call it never fall through to read past the
		// end of args.
		System.out.println("Usage: LaunchIXBRLv1ConformanceSuiteXHTML [-m] [-r {starting test case number} {end test case number}] [-n {test case number}] [-o {Output file}] [-d {DEBUG_LEVEL}]\nDEBUG LEVEL can be OFF,TRACE,...");
		System.exit(-1);
	}

	private static boolean debug = false;

	public static void main(String[] args) {
		try {
			LinkedList<Integer> errors = new LinkedList<Integer>();
			String outputFile = null;
			String debugLevel = "OFF";
			boolean bShowMemoryUsage = false;
			Properties dtsProps = new Properties();
			int countError = 0;
			int countOk = 0;
			int countSkiped = 0;
			int testNumber = 0;
			int startAt = 0;
			int endsAt = Integer.MAX_VALUE;

			ArrayList<Integer> testsToRun = new ArrayList<Integer>();

			for (int i = 0; i < args.length; i++) {
				if ("-m".equals(args[i])) {
					bShowMemoryUsage = true;
				} else if ("-o".equals(args[i])) {
					if (args.length <= i + 1) {
						usage();
					}
					i++;
					outputFile = args[i];
				} else if ("-r".equals(args[i])) {
					if (args.length <= i + 2) {
						usage();
					}
					i++;
					// Range bounds are stored zero-based and inclusive: "-r 3 5" gives startAt=2
					// and endsAt=4, which runs tests numbered 3 to 5. A non-numeric value throws
					// NumberFormatException, which main does not catch.
					startAt = Integer.parseInt(args[i]) - 1;
					i++;
					endsAt = Integer.parseInt(args[i]) - 1;
				} else if ("-p".equals(args[i])) {
					if (args.length < i) {
						usage();
					}
					i++;
					// readProperties returns the index of the last value it consumed, so the
					// loop's i++ lands on the next option.
					i = readProperties(i, args, dtsProps);
				} else if ("-d".equals(args[i])) {
					if (args.length <= i + 1) {
						usage();
					}
					i++;
					debugLevel = args[i];
				} else if ("-n".equals(args[i])) {
					if (args.length <= i + 1) {
						usage();
					}
					i++;
					// Each -n adds one zero-based number; when any are given, a test must also lie
					// inside the -r range to run.
					testsToRun.add(Integer.parseInt(args[i]) - 1);
				}
			}
			// fix the open xbrl log level.
			Logger log1 = LogManager.getLogger("com.elbeno.xbrl.om");
			// Log4j's Level.toLevel falls back to DEBUG for a name it does not recognise.
			LogUtils.setLevel(log1, Level.toLevel(debugLevel));
			LogUtils.setLevel(log, Level.toLevel(debugLevel));

			// pass the log level to the DTS properties
			dtsProps.setProperty("http://www.reportingstandard.com/properties/log-level", debugLevel);
			
			// create the page title
			String sTitle = "Compliance report with the Inline XBRL Processor 1.0 Conformance Suite";

			// create the html document
			Document page = new Document();

			// create the DOCTYPE statement
			page.setDocType(new DocType("html"));

			// add the html element
			Element html = new Element("html", XHTMLNS);
			page.addContent(html);

			// add the head element
			Element head = new Element("head", XHTMLNS);
			html.addContent(head);

			// add the title element
			Element title = new Element("title", XHTMLNS);
			title.setText(sTitle);
			head.addContent(title);

			// add the style element with an attribute for style type and add the
			// CSS to it
			Element style = new Element("style", XHTMLNS);
			head.addContent(style);
			// create the type attribute
			Attribute styleType = new Attribute("type", "text/css");
			style.setAttribute(styleType);
			// set the style data
			style
					.setText("td.testOK { background: lightgreen; }\ntd.testFail { background: red; }");
			
			// add the body element
			Element body = new Element("body", XHTMLNS);
			html.addContent(body);

			Element pageH2 = new Element("h2", XHTMLNS);
			pageH2.setText(sTitle);
			body.addContent(pageH2);

			// add the date execute info
			Date d = new Date(System.currentTimeMillis());
			// Produces an ISO-like timestamp with milliseconds and a numeric zone offset.
			SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			Element header3 = new Element("h3", XHTMLNS);
			header3.setText("Date executed: "+ dtf.format(d));
			body.addContent(header3);
			
			
			
			// output the table
			Element outTable = new Element("table", XHTMLNS);
			Attribute border1 = new Attribute("border", "0");
			outTable.setAttribute(border1);
			body.addContent(outTable);

			long now = System.currentTimeMillis();

			// read the conformance suit directory and iterate through the files
			File directory = new File(confSuiteDirectory);
			File fd = null;
			File[] dirFiles = directory.listFiles();
			// listFiles returns null when the directory is missing or is not a directory, which
			// yields a report with all counts at zero. File gives no ordering guarantee for the
			// listing, so test numbers follow whatever order it returns.
			if (dirFiles != null) {
				for (int fileIndex = 0; fileIndex < dirFiles.length; fileIndex++) {
					fd = dirFiles[fileIndex];

					// Only files with both a PASS- or FAIL- prefix and an .html suffix are
					// counted; others get no number and no row.
					if ((fd.getName().startsWith("FAIL-") || fd.getName()
							.startsWith("PASS-"))
							&& fd.getName().endsWith(".html")) {
						String description = fd.getAbsolutePath();
						
						Element tr01 = new Element("tr", XHTMLNS);
						outTable.addContent(tr01);
						Element td01 = new Element("td", XHTMLNS);
						tr01.addContent(td01);
						td01.setAttribute("style","background: orange");
						Element link = new Element("a", XHTMLNS);
						link.setText(fd.getName());
						td01.addContent(link);
						
						Element tr02 = new Element("tr", XHTMLNS);
						outTable.addContent(tr02);
						Element td02 = new Element("td", XHTMLNS);
						tr02.addContent(td02);
						
						Element table02 = new Element("table", XHTMLNS);
						td02.addContent(table02);
						Attribute at02 = new Attribute("border", "1");
						table02.setAttribute(at02);
						Attribute at03 = new Attribute("width", "100%");
						table02.setAttribute(at03);
						
						Element tr03 = new Element("tr", XHTMLNS);
						table02.addContent(tr03);
						Element td03 = new Element("td", XHTMLNS);
						tr03.addContent(td03);
						Element href = new Element("a", XHTMLNS);
						// Named anchor that the summary's failure links point to; before the
						// increment below, testNumber + countSkiped is zero-based, so +1 gives the
						// displayed number.
						href.setAttribute("name",""+(testNumber + countSkiped + 1));
						td03.addContent(href);
						td03.addContent(new Text("N\u00ba: " + (testNumber + countSkiped + 1)));
						Element hrefDown = new Element("a", XHTMLNS);
						// Jumps to the "down" anchor placed in the summary table.
						hrefDown.setAttribute("href","#down");
						hrefDown.setText("(dn)");
						td03.addContent(hrefDown);
						Element td04 = new Element("td", XHTMLNS);
						
						Element href2 = new Element("a", XHTMLNS);
						href2.setAttribute("href","file:///"+description);
						href2.addContent(description);
						td04.addContent(href2);
						
						tr03.addContent(td04);

						Element tr04 = new Element("tr", XHTMLNS);
						table02.addContent(tr04);

						
						// Example: with "-r 3 5" and no -n, the fifth file (index 4) runs, and the
						// sixth (index 5 > endsAt) is skipped and counted in countSkiped.
						if ((testNumber + countSkiped < startAt)
								|| ((testNumber + countSkiped) > endsAt)
								|| (testsToRun.size() > 0 && !testsToRun
										.contains(testNumber + countSkiped))) {
							Element td05 = new Element("td", XHTMLNS);
							td05.setText("Execution excluded");
							tr04.addContent(td05);
							countSkiped++;
							continue;
						}

						// Incremented before the run, so both the test case and the errors entry
						// use the same 1-based number as the anchor above.
						testNumber++;
						
						StringBuilder log = new StringBuilder();
						IXBRL10TestCase tc = new IXBRL10TestCase(bShowMemoryUsage, testNumber, countSkiped, fd, log);
						boolean pass = tc.runTest();
						Element td05 = new Element("td", XHTMLNS);
						String message = "unknown";
						if (!pass) {
							message = "NOT PASS.";
							countError++;
							errors.add(testNumber + countSkiped);
						} else {
							message = "OK.";
							countOk++;
						}
						// create the type attribute
						Attribute at06 = new Attribute("class", pass ? "testOK" : "testFail");
						td05.setAttribute(at06);
						td05.setText(message);
						tr04.addContent(td05);
						
						Element td06 = new Element("td", XHTMLNS);
						td06.setText(log.toString());
						tr04.addContent(td06);
						
					}
				}
			}

			// put the bottom table
			Element table03 = new Element("table", XHTMLNS);
			body.addContent(table03);

			Element tr05 = new Element("tr", XHTMLNS);
			table03.addContent(tr05);
			Element td07 = new Element("td", XHTMLNS);
			tr05.addContent(td07);
			td07.setText("Not passed:");

			Element td08 = new Element("td", XHTMLNS);
			tr05.addContent(td08);
			
			Element linkDownPair = new Element("a", XHTMLNS);
			linkDownPair.setAttribute("name","down");
			td08.addContent(linkDownPair);
			// The failure count is followed by links to each failed test, e.g. errors [2, 5]
			// render as "2 2 5".
			td08.addContent(new Text(new Integer(countError).toString()));
			td08.addContent(getErrorsCollection(errors));

			Element tr06 = new Element("tr", XHTMLNS);
			table03.addContent(tr06);
			Element td09 = new Element("td", XHTMLNS);
			tr06.addContent(td09);
			td09.setText("Passed:");

			Element td10 = new Element("td", XHTMLNS);
			tr06.addContent(td10);
			td10.setText(new Integer(countOk).toString());

			Element tr07 = new Element("tr", XHTMLNS);
			table03.addContent(tr07);
			Element td11 = new Element("td", XHTMLNS);
			tr07.addContent(td11);
			td11.setText("Not executed:");

			Element td12 = new Element("td", XHTMLNS);
			tr07.addContent(td12);
			td12.setText(new Integer(countSkiped).toString());

			Format ft = Format.getPrettyFormat();
			// The same UTF-8 encoding is used in the XML declaration and in the file writer below,
			// so the two agree.
			ft.setEncoding("UTF-8");
			XMLOutputter outputter = new XMLOutputter(ft);

			// convert the XHTML page to a string
			String s = outputter.outputString(page);
			// write the page to the output file or to the standard output
			if (outputFile != null) {
				File f = new File(outputFile);
				OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
				fw.write(s);
				fw.flush();
				fw.close();
			} else {
				System.out.println(s);
			}
			long now2 = System.currentTimeMillis();
			// Integer division truncates, so 2500 ms is reported as 2s.
			log.info("Total execution time " + ((now2 - now)/1000) + "s");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Exits with 0 even when an IOException was caught and printed above.
		System.exit(0);
	}
	
	/**
	 * Builds a space followed by a "#n" link for each failed test number; an empty list yields an
	 * empty collection.
	 */
	private static Collection<Content> getErrorsCollection(LinkedList<Integer> errors) {
		ArrayList<Content> al = new ArrayList<Content>(errors.size());
		for (Integer error : errors) {
			al.add(new Text(" "));
			Element link = new Element("a", XHTMLNS);
			link.setAttribute("href","#"+error);
			link.setText(""+error);
			al.add(link);
		}
		return al;
	}

	/**
	 * Joins the following arguments up to the next one starting with "-", with no separator, then
	 * splits the joined text on commas into name=value pairs. Example: "-p a=1, b=2 -d INFO" joins
	 * to "a=1,b=2" and sets two properties, then returns the index of "b=2". Any pair without "=",
	 * or no values at all, calls usage() and exits.
	 */
	private static int readProperties(int i, String[] args, Properties dtsProps) {
		// When -p is the last argument there is nothing to read, so the index is returned
		// unchanged.
		if (args.length == i) {
			return i;
		}
		StringBuffer sb = new StringBuffer();
		// read all argument until one begins with a -
		int j = i;
		for (; j < args.length; j++) {
			String argument = args[j].trim();
			if (argument.startsWith("-")) {
				break;
			}
			sb.append(argument);
		}
		i = j - 1;
		if (sb.length() == 0) {
			usage();
		}
		// try to read properties from the command line
		// iterate over all properties
		StringTokenIterator sti = new StringTokenIterator(sb.toString(), ",");
		Item itm = null;
		while ((itm = sti.next()) != null) {
			// iterate over properties individually
			String token = itm.getStringValue();
			// decompose the property expression into property name and property
			// value
			int idx = token.indexOf("=");
			if (idx < 0) {
				usage();
			}
			String propName = token.substring(0, idx);
			String propValue = token.substring(idx + 1);
			dtsProps.setProperty(propName, propValue);
		}
		return i;
	}
}
