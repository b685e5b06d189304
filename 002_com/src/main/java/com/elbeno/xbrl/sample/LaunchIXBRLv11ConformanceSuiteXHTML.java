/*
 * Runs every PASS-/FAIL- .html test case found under a conformance directory through an inline
 * XBRL transformer and records each outcome in an HTML report built with JDOM. main parses the
 * options into static fields, then processDirectory walks the tree depth-first and calls
 * processFile for each case. processFile decides from the running index testNumber+countSkiped
 * whether to run the case, runs it through IXBRL11TestCase and updates the shared counters and
 * error list. A PASS case passes only when its generated .xbrl has no differences from the
 * matching .predictedOutput under makeXBRLDiff, whose XMLUnit selectors pair facts by resolved
 * context, unit, parent chain, nil state and footnotes rather than by ids; a FAIL case passes only
 * when the transformation throws. The summary table is appended after the traversal, so it reads
 * the counters only once every case is done.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.FootnoteLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLArcroleRef;
import com.elbeno.xbrl.om.exLinks.XBRLLocator;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.exLinks.XBRLRoleRef;
import com.elbeno.xbrl.om.exLinks.XLinkElement;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLSchemaRef;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.ixbrl.IXBRLProcessorBase;
import com.elbeno.xbrl.om.ixbrl.IXBRLTransformerFactory;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.TextTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;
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
import org.jdom.Text;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlunit.XMLUnitException;
import org.xmlunit.builder.DiffBuilder;
import org.xmlunit.diff.Comparison;
import org.xmlunit.diff.ComparisonController;
import org.xmlunit.diff.ComparisonResult;
import org.xmlunit.diff.ComparisonType;
import org.xmlunit.diff.DefaultNodeMatcher;
import org.xmlunit.diff.Diff;
import org.xmlunit.diff.Difference;
import org.xmlunit.diff.DifferenceEvaluator;
import org.xmlunit.diff.DifferenceEvaluators;
import org.xmlunit.diff.ElementSelector;
import org.xmlunit.diff.ElementSelectors;
import org.xmlunit.util.Nodes;
import org.xmlunit.util.Predicate;
import org.xmlunit.xpath.JAXPXPathEngine;
import org.xmlunit.xpath.XPathEngine;

/**
 * Runs the Inline XBRL 1.1 conformance suite and writes an HTML compliance
 * report.
 */
public class LaunchIXBRLv11ConformanceSuiteXHTML {
	/**
	 * Root scanned by processDirectory, overridable with -f; the same text is also replaced by
	 * outDirectory inside each input file URI to derive the output path, and replace hits every
	 * occurrence in that URI.
	 */
	static String confSuiteDirectory = "inline-1.1-conformance";

	/**
	 * Output root that mirrors the layout under confSuiteDirectory, so each generated .xbrl sits
	 * at the same relative path as its source .html.
	 */
	final static String outDirectory = "xbrl-temp-xslt-1.1";

	/**
	 * Number of cases actually run so far; testNumber+countSkiped is the 0-based traversal index
	 * of the file being processed.
	 */
	static int testNumber = 0;

	/**
	 * Number of cases excluded by -r or -n; it advances the traversal index just like testNumber,
	 * so numbering stays stable whichever cases are selected.
	 */
	static int countSkiped = 0;

	/**
	 * Inclusive 0-based lower bound from -r; for "-r 5 7" this is 4.
	 */
	static int startAt = 0;

	/**
	 * Inclusive 0-based upper bound from -r; for "-r 5 7" this is 6, so the cases shown as Nº 5, 6
	 * and 7 run.
	 */
	static int endsAt = Integer.MAX_VALUE;

	static int countError = 0;

	static int countOk = 0;

	static Object[][] ignoreErrors = new Object[0][];

	/**
	 * 0-based indices collected from repeated -n options; while it is empty, only the -r range
	 * limits which cases run.
	 */
	static ArrayList<Integer> testsToRun = new ArrayList<Integer>();

	/**
	 * 1-based numbers of failed cases in traversal order, equal to the anchor names written by
	 * processFile, so the summary can link to each failure.
	 */
	static LinkedList<Integer> errors = new LinkedList<Integer>();
	
	/**
	 * Set by -m; makes runTest print total, free and used heap before and after each case.
	 */
	static boolean bShowMemoryUsage = false;

	private static final String XHTMLNS = "";

	/**
	 * A single conformance suite test case
	 */
	private static class IXBRL11TestCase {

		/**
		 * The .html case file; a name starting with FAIL marks a case whose transformation is
		 * expected to throw.
		 */
		File fd;

		/**
		 * Buffer owned by processFile; runTest appends one outcome message and processFile copies
		 * it into the report cell afterwards.
		 */
		StringBuilder log;

		IXBRL11TestCase(File fd, StringBuilder log) {
			this.fd = fd;
			this.log = log;
		}

		// Outputs
		Path confPredictedPath = null;

		/**
		 * Both paths stay null until runTest computes them, which is why processFile checks them
		 * before adding links.
		 */
		Path outPath = null;

		boolean isError;

		/**
		 * Returns true if the test case passes.
		 */
		public boolean runTest() {
			// Stays false unless one of the two passing branches below sets it.
			boolean bIsOK = false;
			try {
				if (bShowMemoryUsage) {
					long total = Runtime.getRuntime().totalMemory();
					long free = Runtime.getRuntime().freeMemory();
					System.out.println("Test number: " + (testNumber+countSkiped) + " " + fd.getName() + " Memory at 1: T=" + total + " F=" + free + " U=" + (total - free));
				}
				// Replaces ".html" throughout the file URI, so a case at .../PASS-a.html is
				// compared against .../PASS-a.predictedOutput in the same directory.
				confPredictedPath = Paths.get(URI.create(fd.toURI().toString().replace(".html", ".predictedOutput")));

				isError = fd.getName().startsWith("FAIL");

				IXBRLTransformerFactory factory = new IXBRLTransformerFactory();
                // The version attribute is set on the factory before newTransformer, so the
                // created transformer is the 1.1 processor.
                factory.setAttribute("http://reportingstandard.com/ixbrlprocessor/version","1.1");
				Transformer tr = factory.newTransformer();
				FileInputStream fr = new FileInputStream(fd);
				Source ss = new StreamSource(fr);
				// The system id lets references inside the document be resolved relative to the
				// case file's own location.
				ss.setSystemId(fd.toURI().toString());

				// For example, inline-1.1-conformance/x/PASS-a.html becomes
				// xbrl-temp-xslt-1.1/x/PASS-a.xbrl.
				outPath = Paths
						.get(URI
								.create(fd.toURI().toString().replace(confSuiteDirectory, outDirectory).replace(".html", ".xbrl")));
				// Creates the mirrored directories first, otherwise FileOutputStream fails when
				// the output folder does not exist yet.
				outPath.toFile().getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(outPath.toFile());
				Result rr = new StreamResult(fout);
				try {
					tr.transform(ss, rr);
					// Make sure the streams are closed before comparing
					fout.close();
					// Nulling the closed streams keeps the error path below from closing them a
					// second time.
					fout = null;

					fr.close();
					fr = null;

					// Only PASS cases are compared; a FAIL case that transforms without an
					// exception is itself a failure.
					if (!isError) {
						StringBuffer sbLog = new StringBuffer();
						boolean bEquals = comparePathInstances(confPredictedPath, outPath, sbLog);
						if (bEquals) {
							bIsOK = true;
							log.append("OK - Comparison OK");
						} else {
							log.append("ERROR - Not equals to predicted output: " + sbLog.toString());
						}
					} else {
						log.append("ERROR - Error not detected");
					}

				} catch (TransformerException e) {
					// A TransformerException is the expected result for a FAIL case, and its
					// message becomes the logged outcome.
					if (isError) {
						bIsOK = true;
						log.append(e.getMessage());
					} else {
						log.append("ERROR - Should be OK: " + e.getMessage());
					}
					if (fout != null)
						fout.close();
					if (fr != null)
						fr.close();
				}
				if (bShowMemoryUsage) {
					// Collecting garbage first makes the second reading reflect memory still held
					// after the case rather than leftover garbage.
					System.gc();
					long total = Runtime.getRuntime().totalMemory();
					long free = Runtime.getRuntime().freeMemory();
					System.out.println("Test number: " + (testNumber+countSkiped) + " " + fd.getName() + " Memory at 2: T=" + total + " F=" + free + " U=" + (total - free));
				}
			} catch (Throwable e) {
				e.printStackTrace();
				System.exit(-1);
			}
			return bIsOK;
		}

		public Path getConfPredictedPath() {
			return confPredictedPath;
		}

		public Path getOutPath() {
			return outPath;
		}

		public boolean isError() {
			return isError;
		}
	}

	private static final Logger log = LogManager.getLogger(LaunchIXBRLv11ConformanceSuiteXHTML.class);

	public static void usage() {
		System.out.println("Usage: LaunchIXBRLv1ConformanceSuiteXHTML [-m] [-r {starting test case number} {end test case number}] [-n {test case number}] [-o {Output file}] [-d {DEBUG_LEVEL}]\n"
				+ "DEBUG LEVEL can be OFF,TRACE,...");
		// Called during argument parsing whenever an option lacks its value, and from
		// readProperties on a malformed list.
		System.exit(-1);
	}

	private static boolean debug = false;

	public static void main(String[] args) {
		try {
			String outputFile = null;
			String debugLevel = "OFF";
			Properties dtsProps = new Properties();
			// Unrecognised arguments are passed over silently; each option that takes values first
			// checks that enough arguments remain after it.
			for (int i = 0; i < args.length; i++) {
				if ("-f".equals(args[i])) {
					if (args.length <= i + 1)
						usage();
					i++;
					confSuiteDirectory = args[i];
				} else if ("-m".equals(args[i])) {
					bShowMemoryUsage = true;
				} else if ("-o".equals(args[i])) {
					if (args.length <= i + 1)
						usage();
					i++;
					outputFile = args[i];
				} else if ("-r".equals(args[i])) {
					// -r consumes two values, so at least two arguments must follow it.
					if (args.length <= i + 2)
						usage();
					i++;
					// Options take 1-based numbers as shown in the report and store them 0-based
					// to match the traversal index.
					startAt = Integer.parseInt(args[i]) - 1;
					i++;
					endsAt = Integer.parseInt(args[i]) - 1;
				} else if ("-p".equals(args[i])) {
					if (args.length <= i + 1)
						usage();
					i++;
					// readProperties returns the index of the last argument it consumed, so the
					// loop's own increment lands on the next option.
					i = readProperties(i, args, dtsProps);
				} else if ("-d".equals(args[i])) {
					if (args.length <= i + 1)
						usage();
					i++;
					debugLevel = args[i];
				} else if ("-n".equals(args[i])) {
					if (args.length <= i + 1)
						usage();
					i++;
					testsToRun.add(Integer.parseInt(args[i]) - 1);
				}
			}
			// The object-model package logger and this class's logger both get the requested
			// level; Level.toLevel maps an unknown name to its default level.
			Logger log1 = LogManager.getLogger("com.elbeno.xbrl.om");
			LogUtils.setLevel(log1, Level.toLevel(debugLevel));
			LogUtils.setLevel(LaunchIXBRLv11ConformanceSuiteXHTML.log, Level.toLevel(debugLevel));
			dtsProps.setProperty("http://www.reportingstandard.com/properties/log-level", debugLevel);
			// Write HTML document
			String sTitle = "Compliance report with the Inline XBRL Processor 1.1 Conformance Suite";
			// The whole report is built in memory; processDirectory appends one block of rows per
			// case to outTable before the summary table is added.
			org.jdom.Document page = new org.jdom.Document();
			page.setDocType(new DocType("html"));
			org.jdom.Element html = new org.jdom.Element("html", XHTMLNS);
			page.addContent(html);
			org.jdom.Element head = new org.jdom.Element("head", XHTMLNS);
			html.addContent(head);
			org.jdom.Element title = new org.jdom.Element("title", XHTMLNS);
			title.setText("Compliance report with the Inline XBRL Processor 1.1 Conformance Suite");
			head.addContent(title);
			org.jdom.Element style = new org.jdom.Element("style", XHTMLNS);
			head.addContent(style);
			Attribute styleType = new Attribute("type", "text/css");
			style.setAttribute(styleType);
			style.setText("td.testOK { background: lightgreen; }\n" + "td.testFail { background: red; }");
			org.jdom.Element body = new org.jdom.Element("body", XHTMLNS);
			html.addContent(body);
			org.jdom.Element pageH2 = new org.jdom.Element("h2", XHTMLNS);
			pageH2.setText("Compliance report with the Inline XBRL Processor 1.1 Conformance Suite");
			body.addContent(pageH2);
			Date d = new Date(System.currentTimeMillis());
			// Timestamp with milliseconds and a numeric time-zone offset.
			SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			org.jdom.Element header3 = new org.jdom.Element("h3", XHTMLNS);
			header3.setText("Date executed: " + dtf.format(d));
			body.addContent(header3);

			// Table 01: Header of output: List of files
			org.jdom.Element outTable = new org.jdom.Element("table", XHTMLNS);
			Attribute border = new Attribute("border", "0");
			outTable.setAttribute(border);
			body.addContent(outTable);
			// Timing starts just before the traversal, so the logged total covers running all
			// cases and writing the report.
			long now = System.currentTimeMillis();
			
			File directory = new File(confSuiteDirectory);
			// All test execution happens inside this call, through processFile; the counters read
			// below are final only after it returns.
			processDirectory(directory, outTable);

			// Compliance summary
			org.jdom.Element table03 = new org.jdom.Element("table", XHTMLNS);
			body.addContent(table03);

			org.jdom.Element tr05 = new org.jdom.Element("tr", XHTMLNS);
			table03.addContent(tr05);

			org.jdom.Element td07 = new org.jdom.Element("td", XHTMLNS);
			tr05.addContent(td07);
			td07.setText("Not passed:");

			org.jdom.Element td08 = new org.jdom.Element("td", XHTMLNS);
			tr05.addContent(td08);
			// Add ref to down
			org.jdom.Element linkDownPair = new org.jdom.Element("a", XHTMLNS);
			// Target of the "(dn)" link that every case header carries, so each case can jump to
			// the summary.
			linkDownPair.setAttribute("name", "down");
			td08.addContent(linkDownPair);

			// Error count
			td08.addContent(new Text(new Integer(countError).toString()));

			// Txt list of errors
			td08.addContent(getErrorsCollection(errors));

			org.jdom.Element tr06 = new org.jdom.Element("tr", XHTMLNS);
			table03.addContent(tr06);
			org.jdom.Element td09 = new org.jdom.Element("td", XHTMLNS);
			tr06.addContent(td09);
			td09.setText("Passed:");
			org.jdom.Element td10 = new org.jdom.Element("td", XHTMLNS);
			tr06.addContent(td10);
			td10.setText(new Integer(countOk).toString());

			org.jdom.Element tr07 = new org.jdom.Element("tr", XHTMLNS);
			table03.addContent(tr07);
			org.jdom.Element td11 = new org.jdom.Element("td", XHTMLNS);
			tr07.addContent(td11);
			td11.setText("Not executed:");
			org.jdom.Element td12 = new org.jdom.Element("td", XHTMLNS);
			tr07.addContent(td12);
			td12.setText(new Integer(countSkiped).toString());

			// Output to console or file
			Format ft = Format.getPrettyFormat();
			// The declared encoding matches the UTF-8 writer used below.
			ft.setEncoding("UTF-8");
			XMLOutputter outputter = new XMLOutputter(ft);
			String s = outputter.outputString(page);
			if (outputFile != null) {
				File f = new File(outputFile);
				// The writer is given UTF-8 explicitly so the bytes agree with the encoding
				// declared by the outputter.
				Writer fw = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
				fw.write(s);
				fw.flush();
				fw.close();
			} else {
				System.out.println(s);
			}
			long now2 = System.currentTimeMillis();
			// Integer division truncates, so 2999 ms is logged as 2s.
			log.info("Total execution time "+((now2-now)/1000)+"s");
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		System.exit(0);
	}

	private static Collection<Content> getErrorsCollection(LinkedList<Integer> errors) {
		// For each failed number adds a space and a link to "#n"; an empty list yields an empty
		// collection, leaving just the count in the cell.
		ArrayList<Content> al = new ArrayList<Content>(errors.size());
		for (Integer error : errors) {
			al.add(new Text(" "));
			org.jdom.Element link = new org.jdom.Element("a", XHTMLNS);
			link.setAttribute("href", "#" + error);
			link.setText(error + "");
			al.add(link);
		}
		return al;
	}

	private static int readProperties(int i, String[] args, Properties dtsProps) {
		// With no argument left, nothing is consumed and i is returned unchanged.
		if (args.length == i) {
			return i;
		}
		StringBuffer sb = new StringBuffer();
		int j;
		// Joins consecutive arguments with no separator until one starts with '-', so "a=1," "b=2"
		// becomes "a=1,b=2"; pairs must be comma-separated even when split across arguments.
		for (j = i; j < args.length; j++) {
			String argument = args[j].trim();
			if (argument.startsWith("-")) {
				break;
			}
			sb.append(argument);
		}
		i = j;
		// Points i at the last consumed argument; for "-p a=1,b=2 -d INFO" it returns the index of
		// "a=1,b=2" and main then moves on to "-d".
		i = i - 1;
		if (sb.length() == 0)
			usage();
		// Analyze the comma separated name=value list.
		StringTokenIterator sti = new StringTokenIterator(sb.toString(), ",");
		Item itm = null;
		while ((itm = sti.next()) != null) {
			String token = itm.getStringValue();
			// Splits at the first '=', so "a=b=c" gives name "a" and value "b=c"; a token with no
			// '=' ends the program via usage.
			int idx = token.indexOf("=");
			if (idx < 0)
				usage();
			String propName = token.substring(0, idx);
			String propValue = token.substring(idx + 1);
			dtsProps.setProperty(propName, propValue);
		}
		return i;
	}

	private static void processFile(File fd, org.jdom.Element outTable) {
		String description = fd.getAbsolutePath();

		// First row of result file: Path (row 1 level 1);
		org.jdom.Element tr01 = new org.jdom.Element("tr", XHTMLNS);
		// Each case adds two rows to outTable: one with the file name on an orange cell, and one
		// holding a nested table with the header and the result.
		outTable.addContent(tr01);
		org.jdom.Element td01 = new org.jdom.Element("td", XHTMLNS);
		tr01.addContent(td01);
		td01.setAttribute("style", "background: orange");

		org.jdom.Element link = new org.jdom.Element("a", XHTMLNS);
		link.setText(fd.getName());
		td01.addContent(link);

		org.jdom.Element tr02 = new org.jdom.Element("tr", XHTMLNS);
		outTable.addContent(tr02);
		org.jdom.Element td02 = new org.jdom.Element("td", XHTMLNS);
		tr02.addContent(td02);

		// Table for testing
		org.jdom.Element table02 = new org.jdom.Element("table", XHTMLNS);
		td02.addContent(table02);
		Attribute at02 = new Attribute("border", "1");
		table02.setAttribute(at02);
		Attribute at03 = new Attribute("width", "100%");
		table02.setAttribute(at03);

		// Header with (source), testNumber
		org.jdom.Element tr03 = new org.jdom.Element("tr", XHTMLNS);
		table02.addContent(tr03);
		org.jdom.Element td03 = new org.jdom.Element("td", XHTMLNS);
		tr03.addContent(td03);
		// The first column of header (for testing):Ref and Description
		org.jdom.Element href = new org.jdom.Element("a", XHTMLNS);
		// Anchor named with the 1-based traversal number, which the links in the summary's error
		// list point to.
		href.setAttribute("name", (testNumber + countSkiped + 1) + "");
		td03.addContent(href);
		td03.addContent(new Text("Nº: " + (testNumber + countSkiped + 1)));

		org.jdom.Element hrefDown = new org.jdom.Element("a", XHTMLNS);
		hrefDown.setAttribute("href", "#down");
		hrefDown.setText("(dn)");
		td03.addContent(hrefDown);

		// Add second column of the header (Description)
		org.jdom.Element td04 = new org.jdom.Element("td", XHTMLNS);
		td04.addContent("Source: ");
		org.jdom.Element href2 = new org.jdom.Element("a", XHTMLNS);
		href2.setAttribute("href", "file:///" + description);
		href2.addContent(description);
		td04.addContent(href2);
		tr03.addContent(td04);

		// Other header level
		org.jdom.Element tr04 = new org.jdom.Element("tr", XHTMLNS);
		table02.addContent(tr04);

		// End header
		// Run test or determining the reason why not
		if (!((testNumber + countSkiped) >= startAt && (testNumber + countSkiped) <= endsAt
				&& (testsToRun.size() <= 0 || testsToRun.contains(testNumber + countSkiped)))) {
			org.jdom.Element td05 = new org.jdom.Element("td", XHTMLNS);
			td05.setText("Execution excluded");
			tr04.addContent(td05);
			// Counting skips advances the traversal index so later cases keep their numbers.
			countSkiped++;
		} else {
			// Incremented before recording the error, so testNumber+countSkiped now equals the
			// 1-based number used in this case's anchor.
			testNumber++;
			// Now build a StringBuilder that log returned information
			StringBuilder log = new StringBuilder();
			// Run the test.
			IXBRL11TestCase tc = new IXBRL11TestCase(fd, log);
			boolean pass = tc.runTest();

			org.jdom.Element td05 = new org.jdom.Element("td", XHTMLNS);
			String message = "unknown";
			if (!pass) {
				message = "NOT PASS.";
				countError++;
				// Adds the same 1-based number the anchor above was given, so the summary link
				// resolves to this case.
				errors.add(testNumber + countSkiped);
			} else {
				message = "OK.";
				countOk++;
			}
			// The class selects one of the two CSS rules defined in the page head, green for a
			// pass and red for a failure.
			Attribute at06 = new Attribute("class", pass ? "testOK" : "testFail");
			td05.setAttribute(at06);
			td05.setText(message);
			tr04.addContent(td05);
			org.jdom.Element td06 = new org.jdom.Element("td", XHTMLNS);
			td06.setText(log.toString());
			tr04.addContent(td06);
			// Reference and generated links are shown only for PASS cases; they go into td04,
			// which already sits in the header row, so they appear under the source link.
			if (!tc.isError()) {
				Path predicted = tc.getConfPredictedPath();
				if (predicted != null) {
					org.jdom.Element br = new org.jdom.Element("br", XHTMLNS);
					td04.addContent(br);
					td04.addContent("Reference: ");
					org.jdom.Element href3 = new org.jdom.Element("a", XHTMLNS);
					href3.setAttribute("href", "file:///" + predicted.toString());
					href3.addContent(predicted.toString());
					td04.addContent(href3);
				}
				Path outPath = tc.getOutPath();
				if (outPath != null) {
					org.jdom.Element br = new org.jdom.Element("br", XHTMLNS);
					td04.addContent(br);
					td04.addContent("Generated: ");
					org.jdom.Element href4 = new org.jdom.Element("a", XHTMLNS);
					href4.setAttribute("href", "file:///" + outPath.toString());
					href4.addContent(outPath.toString());
					td04.addContent(href4);
				}
			}
		}
	}

	/**
	 * Recurse directory structure and process files
	 * 
	 * @param directory
	 * @param outTable
	 */
	static void processDirectory(File directory, org.jdom.Element outTable) {
		// The order listFiles returns is not defined by File, so case numbers follow whatever
		// order the file system gives; a null result means nothing is processed.
		File[] dirFiles = directory.listFiles();
		if (dirFiles != null) {
			for (File fd : dirFiles) {
				// Depth-first: a subdirectory's cases are all numbered before the entries that
				// follow it.
				if (fd.isDirectory()) {
					processDirectory(fd, outTable);
				} else {
					// Only PASS-/FAIL- .html files are cases; the .predictedOutput files and
					// everything else are passed over.
					if ((fd.getName().startsWith("FAIL-") || fd.getName().startsWith("PASS-"))
							&& fd.getName().endsWith(".html")) {
						processFile(fd, outTable);
					}
				}
			}
		}
	}

	private static boolean comparePathInstances(Path confPredictedPath, Path generatedPath, StringBuffer sbLog)
			throws MalformedURLException {
		// A MalformedURLException from toURL is not caught here and propagates to runTest.
		URL url1 = confPredictedPath.toUri().toURL();
		URL url2 = generatedPath.toUri().toURL();
		try {
			// Comparison
			Diff d1 = makeXBRLDiff(url1, url2);
			// makeXBRLDiff is built with checkForSimilar, so only DIFFERENT outcomes count here
			// and similar numeric text does not fail the case.
			if (!d1.hasDifferences()) {
				return true;
			}
			sbLog.append(d1.toString());
			return false;
		} catch (XMLUnitException | IOException e) {
			// Parsing or reading failures count as a mismatch and are described in the log instead
			// of propagating.
			sbLog.append("Unexpected " + e.getClass().getSimpleName() + ": " + e.getMessage());
			return false;
		}
	}

	private static Predicate<Element> isNumericFactItem = new Predicate<Element>() {
		public boolean test(Element toTest) {
			// Any element carrying unitRef qualifies, whatever its namespace; base tests this
			// before isFactItem because numeric facts also carry contextRef.
			return toTest.hasAttribute("unitRef");
		}
	};

	private static Predicate<Element> isFactItem = new Predicate<Element>() {
		public boolean test(Element toTest) {
			// Any element with contextRef is treated as a fact item; numeric ones are caught
			// earlier by isNumericFactItem.
			return toTest.hasAttribute("contextRef");
		}
	};

	/**
	 * Returns true if <code>toTest</code> is a tuple: an element outside the
	 * XBRL instance and linkbase namespaces, whose parent is the XBRL root or
	 * another tuple, and that does not contain attribute contextRef
	 */
	private static Predicate<Element> isFactTuple = new Predicate<Element>() {
		public boolean test(Element toTest) {
			// Elements in the XBRL instance or linkbase namespaces, such as contexts, units and
			// links, are never tuples.
			if (!((toTest.getNamespaceURI().equals("http://www.xbrl.org/2003/instance"))
					|| (toTest.getNamespaceURI().equals("http://www.xbrl.org/2003/linkbase")))) {
				return parentIsXBRLorTuple(toTest) && !toTest.hasAttribute("contextRef");
			}
			return false;
		}

		private boolean parentIsXBRLorTuple(Element toTest) {
			// Climbs one level at a time through isFactTuple, so an element is a tuple only if
			// every ancestor up to the XBRL root is itself a tuple; reaching the document node
			// without the root returns false.
			Node pNode = toTest.getParentNode();
			if (pNode instanceof Element) {
				if (Nodes.getQName(pNode).equals(XBRLInstance.docNodeName)) {
					return true;
				}
				return isFactTuple.test((Element) pNode);
			}
			return false;
		}
	};

	/**
	 * Searches the children of the enclosing XBRL root element for the one
	 * with the given id.
	 */
	private final static Element findNodeById(Element el, String id) {
		// Only direct children of the enclosing XBRL root are searched, so a context or unit is
		// found only at that level; the first element whose id matches is returned, and null when
		// none does.
		Element parentForLoop = upTo(el, XBRLInstance.docNodeName);
		NodeList nl = parentForLoop.getChildNodes();
		int size = nl.getLength();
		for (int i = 0; i < size; i++) {
			Node ni = nl.item(i);
			if (ni instanceof Element) {
				Element elni = (Element) ni;
				String idVal = elni.getAttribute("id");
				if (id.equals(idVal))
					return elni;
			}
		}
		return null;
	}

	/**
	 * Returns the nearest ancestor named <code>stopNodeName</code>, or null.
	 */
	private static Element upTo(Element el, QName stopNodeName) {
		// Starts at the parent, so el itself is never returned; QName.equals compares namespace
		// URI and local part only, so the prefix in use does not matter.
		Node parent = el.getParentNode();
		if (parent instanceof Element) {
			QName nodeName = new QName(parent.getNamespaceURI(), parent.getLocalName(), parent.getPrefix());
			if (stopNodeName.equals(nodeName)) {
				return (Element) parent;
			}
			return upTo((Element) parent, stopNodeName);
		}
		return null;
	}

	private final static ElementSelector byNumericValue = new ElementSelector() {

		@Override
		public boolean canBeCompared(Element controlElement, Element testElement) {
			// The merged text of each side is trimmed; two empty values match, and one empty
			// against one non-empty does not.
			String v1 = Nodes.getMergedNestedText(controlElement);
			if (!v1.isEmpty()) {
				v1 = v1.trim();
			}
			String v2 = Nodes.getMergedNestedText(testElement);
			if (!v2.isEmpty()) {
				v2 = v2.trim();
			}
			try {
				if (v1.isEmpty()) {
					return v2.isEmpty();
				}
				if (v2.isEmpty()) {
					return false;
				}
				// compareTo ignores scale, so "1.50" and "1.5" match, while text such as "1,000"
				// throws NumberFormatException and makes the pair not comparable.
				BigDecimal bd1 = new BigDecimal(v1);
				BigDecimal bd2 = new BigDecimal(v2);
				return bd1.compareTo(bd2) == 0;
			} catch (NumberFormatException e) {
				// Returns false if any value is not comparable
				return false;
			}
		}
	};

	/**
	 * An element selector recursive for child elements. (Used for XBRL context
	 * and XBRL unit)
	 */
	private final static ElementSelector bySEqualChildren = new ElementSelector() {

		@Override
		public boolean canBeCompared(Element controlElement, Element testElement) {
			// byNameAndText checks the element itself, so its own attributes, such as a context's
			// id, are ignored; byXPath("*") then requires the child elements to pair up under
			// bySEqualChildren2, which does compare attributes.
			return ElementSelectors
					.and(ElementSelectors.byNameAndText,
							ElementSelectors.byXPath("*", bySEqualChildren2))
					.canBeCompared(controlElement, testElement);
		}
	};

	private final static ElementSelector byAttributesExceptNamespaceDeclarations = new ElementSelector() {

		@Override
		public boolean canBeCompared(Element controlElement, Element testElement) {
			// Namespace declarations are removed from both maps so that different prefix
			// declarations in the two documents do not block a match.
			Map<QName, String> cAttrs = Nodes.getAttributes(controlElement);
			cAttrs =removeNSDeclarations(cAttrs);

			Map<QName, String> tAttrs = Nodes.getAttributes(testElement);
			tAttrs =removeNSDeclarations(tAttrs);
			
			// The size check is needed because mapsEqualForKeys walks only the control keys;
			// without it a test element with extra attributes would still match.
			if (cAttrs.size() != tAttrs.size()) {
				return false;
			}
			// For control {a=1, b=2} against test {a=1, c=2}, sizes are equal but b maps to "2"
			// versus null, so the elements do not match.
			return mapsEqualForKeys(cAttrs, tAttrs, cAttrs.keySet());
		}

	};

	private final static ElementSelector byTargetOrDefault = new ElementSelector() {
		@Override
		public boolean canBeCompared(Element controlElement, Element testElement) {
			// A control output with default="yes" matches only a test output that also has
			// default="yes", whatever its target; otherwise the target attributes must be equal.
			String defaultStr = controlElement.getAttribute("default");
			if ("yes".equals(defaultStr)) {
				return "yes".equals(testElement.getAttribute("default"));
			}
			String controlTarget = controlElement.getAttribute("target");
			String testTarget = testElement.getAttribute("target");
			return TextTools.equalsNullSafe(controlTarget, testTarget);
		}
	};

	private static boolean mapsEqualForKeys(Map<QName, String> control, Map<QName, String> test, Iterable<QName> keys) {
		// A key absent from a map yields null, and the null-safe equality makes absent on both
		// sides count as equal.
		for (QName q : keys) {
			
			if (!TextTools.equalsNullSafe(control.get(q), test.get(q))) {
				return false;
			}
		}
		return true;
	}

	private static Map<QName, String> removeNSDeclarations(Map<QName, String> attributes) {
		// Keys are collected first and removed afterwards, because removing entries while
		// iterating the key set would raise ConcurrentModificationException.
		LinkedList<QName> toRemove = new LinkedList<QName>();
		for (QName key:attributes.keySet()) {
			// The xmlns namespace covers both default declarations and prefixed ones such as
			// xmlns:p.
			if (key.getNamespaceURI().equals("http://www.w3.org/2000/xmlns/")) {
				toRemove.add(key);
			}
		}
		for (QName key:toRemove) {
			attributes.remove(key);
		}		
		return attributes;
	}

	/**
	 * An element selector recursive for child elements. The difference with
	 * bySEqualChildren is that the attributes, except namespace declarations,
	 * are compared too.
	 */
	private final static ElementSelector bySEqualChildren2 = new ElementSelector() {

		@Override
		public boolean canBeCompared(Element controlElement, Element testElement) {
			// Refers to itself, so attribute, name and text equality is required at every level
			// below the starting element.
			return ElementSelectors
					.and(byAttributesExceptNamespaceDeclarations, ElementSelectors.byNameAndText,
							ElementSelectors.byXPath("*", bySEqualChildren2))
					.canBeCompared(controlElement, testElement);
		}
	};

	/**
	 * Returns true if test and control are equal. The element {@code el}
	 * contains an attribute {@code contextRef} that points to a
	 * {@code xbrli:context} element. Must be equals the context
	 */
	private static final ElementSelector byCEqual = new ElementSelector() {

		@Override
		public boolean canBeCompared(Element controlElement, Element testElement) {
			// Each side's contextRef is resolved within its own document and the contexts are
			// compared by content, so control "c1" and test "ctx_5" match when both contexts have
			// the same entity and period.
			Element controlContext = getContext(controlElement);
			Element testContext = getContext(testElement);
			return bySEqualChildren.canBeCompared(controlContext, testContext);
		}

		private Element getContext(Element el) {
			// The reference is trimmed before lookup, so surrounding whitespace in contextRef does
			// not prevent the context from being found.
			String contextRef = el.getAttribute("contextRef").trim();
			Element controlContext = findNodeById(el, contextRef);
			return controlContext;
		}

	};

	/**
	 * Returns true if the xsi:nil values of test and control are equal.
	 */
	private static final ElementSelector byNil = new ElementSelector() {

		@Override
		public boolean canBeCompared(Element controlElement, Element testElement) {
			// After trimming, only "1" or "true" count as nil; "false", "0" or a missing attribute
			// count as not nil, so "true" on one side and "1" on the other match.
			String controlNil = controlElement.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance","nil");
			boolean controlIsNil = (controlNil != null && !controlNil.isEmpty()) ?("1".equals(controlNil.trim())||"true".equals(controlNil.trim())):false;
			String testNil = testElement.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance","nil");
			boolean testIsNil = (testNil != null && !testNil.isEmpty()) ?("1".equals(testNil.trim())||"true".equals(testNil.trim())):false;;
			return controlIsNil==testIsNil;
		}

	};

	/**
	 * Returns true if test and control are equal. The element {@code el}
	 * contains an attribute {@code unitRef} that points to a
	 * {@code xbrli:unit} element. Must be equals the unit
	 */
	private static final ElementSelector byUEqual = new ElementSelector() {

		@Override
		public boolean canBeCompared(Element controlElement, Element testElement) {
			// Units are resolved and compared by content in the same way as contexts, so their ids
			// may differ between the documents.
			Element controlUnit = getUnit(controlElement);
			Element testUnit = getUnit(testElement);
			return bySEqualChildren.canBeCompared(controlUnit, testUnit);
		}

		private Element getUnit(Element el) {
			String unitRef = el.getAttribute("unitRef").trim();
			Element u = findNodeById(el, unitRef);
			return u;
		}

	};

	/**
	 * Returns true if test and control are equal. The element {@code el}
	 * contains an attribute xml:lang but if it is not found the parents are
	 * searched.
	 */
	private static final ElementSelector byLangEqual = new ElementSelector() {

		@Override
		public boolean canBeCompared(Element controlElement, Element testElement) {
			// Two elements with no xml:lang anywhere up their ancestors both give null and
			// therefore match.
			String controlLang = getLang(controlElement);
			String testLang = getLang(testElement);
			return TextTools.equalsNullSafe(controlLang, testLang);
		}

		private String getLang(Element el) {
			// An empty or missing value defers to the parent, so the language comes from the
			// nearest ancestor that declares one.
			String lang = el.getAttributeNS("http://www.w3.org/XML/1998/namespace", "lang");
			if (lang == null || lang.isEmpty()) {
				Node parent = el.getParentNode();
				if (parent instanceof Element) {
					return getLang((Element) parent);
				}
				return null;
			}
			return lang;
		}
	};

	private static class CollectedFootnoteInfo {
		/**
		 * One footnote relationship of a fact: the role of the extended link, the arcrole of the
		 * arc and the element the arc points to.
		 */
		String footnoteLinkRole = null;

		String arcArcrole = null;

		Element target = null;

		@Override
		public int hashCode() {
			// The hash leaves out target while equals compares it, which stays consistent because
			// equal instances always share role and arcrole; entries with the same pair share a
			// bucket and the target comparison decides.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((arcArcrole == null) ? 0 : arcArcrole.hashCode());
			result = prime * result + ((footnoteLinkRole == null) ? 0 : footnoteLinkRole.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof CollectedFootnoteInfo))
				return false;
			CollectedFootnoteInfo other = (CollectedFootnoteInfo) obj;
			if (arcArcrole == null) {
				if (other.arcArcrole != null)
					return false;
			} else if (!arcArcrole.equals(other.arcArcrole))
				return false;
			if (footnoteLinkRole == null) {
				if (other.footnoteLinkRole != null)
					return false;
			} else if (!footnoteLinkRole.equals(other.footnoteLinkRole))
				return false;
			if (target == null) {
				if (other.target != null)
					return false;
			} else if (!ElementSelectors
					.and(ElementSelectors.byNameAndText,
							ElementSelectors.byNameAndAttributes(XLinkElement.role), byLangEqual)
					.canBeCompared(target, other.target)) {
				return false;
			}
			return true;
		}
	}
	/**
	 * Returns true if test and control are equal considering the footnotes
	 * linked to them.
	 */
	private static final ElementSelector bySameFootnotes = new ElementSelector() {

		@Override
		public boolean canBeCompared(Element controlElement, Element testElement) {
			// HashSet equality requires equal sizes and every control entry to have an equal entry
			// in the test set, so a fact matches only when its footnotes match one to one.
			Set<CollectedFootnoteInfo> controlFootnoteInfo = getFootnoteInfo(controlElement);
			Set<CollectedFootnoteInfo> testFootnoteInfo = getFootnoteInfo(testElement);
			return controlFootnoteInfo.equals(testFootnoteInfo);
		}

		/**
		 * Collects, for each locator pointing to the id of the fact, the link
		 * role, the arcrole of the arcs starting at the locator and the
		 * elements those arcs point to.
		 * 
		 * @param el
		 * @return
		 */
		private Set<CollectedFootnoteInfo> getFootnoteInfo(Element el) {
			HashSet<CollectedFootnoteInfo> retValue = new HashSet<CollectedFootnoteInfo>();
			// The id ties the fact to locators by their xlink:href of the form "#id".
			String id = el.getAttribute("id").trim();
			if (id != null) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("xlink", "http://www.w3.org/1999/xlink");
				XPathEngine engine = new JAXPXPathEngine();
				engine.setNamespaceContext(map);
				// The leading "//" makes the search cover the whole document, not just el's
				// subtree; an id of f1 selects every element with xlink:href='#f1'.
				Iterable<Node> locators = engine.selectNodes("//*[@xlink:href='#" + id + "']", el);
				for (Node locator : locators) {
					// A locator's parent is its extended link, whose xlink:role becomes the link
					// role of every relationship found through this locator.
					Node extendedLink = locator.getParentNode();
					String footnoteLinkRole = extendedLink.getAttributes()
							.getNamedItemNS("http://www.w3.org/1999/xlink", "role").getNodeValue();
					String labelFrom = locator.getAttributes().getNamedItemNS("http://www.w3.org/1999/xlink", "label").getNodeValue();
					// Collect all arcs with from attribute equal to the value
					// of @label of the locator.
					Iterable<Node> arcsFrom = engine.selectNodes(
							"*[@xlink:from='" + labelFrom + "']", extendedLink);
					for (Node arc : arcsFrom) {
						String toLabel = arc.getAttributes().getNamedItemNS(
								"http://www.w3.org/1999/xlink", "to").getNodeValue();
						// Get all elements with @xlink:label equal to the value
						// of @to of the arc
						Iterable<Node> arcsTo = engine.selectNodes(
								"*[@xlink:label='" + toLabel + "']", extendedLink);
						// Each child of the extended link whose xlink:label equals the arc's to label
						// becomes a target.
						for (Node target : arcsTo) {
							CollectedFootnoteInfo ci = new CollectedFootnoteInfo();
							ci.footnoteLinkRole = footnoteLinkRole;
							ci.arcArcrole = arc.getAttributes().getNamedItemNS(
									"http://www.w3.org/1999/xlink", "arcrole")
									.getNodeValue();
							ci.target = (Element) target;
							// Identical relationships reached through several locators or arcs
							// collapse into one entry in the set.
							retValue.add(ci);
						}
					}
				}
			}
			return retValue;
		}
	};

	/**
	 * Returns true if test and control are equal. The parent node of both
	 * objects must be equal recursively
	 */
	private static final ElementSelector byPEqual = new ElementSelector() {

		@Override
		public boolean canBeCompared(Element controlElement, Element testElement) {
			// Compares ancestor chains by element name up to the document, so a fact inside tuple
			// A in the control does not match the same fact placed directly under the root in the
			// test.
			Node controlPNode = controlElement.getParentNode();
			Node testPNode = testElement.getParentNode();
			if (controlPNode == null) {
				return testPNode == null;
			}
			if (testPNode == null) {
				return false;
			}
			if ((controlPNode instanceof Element) && (testPNode instanceof Element)) {
				return ElementSelectors
						.and(ElementSelectors.byName, byPEqual)
						.canBeCompared((Element) controlPNode, (Element) testPNode);
			} else {
				// Both chains reaching a document node at the same depth means the whole paths
				// matched; an element facing a document node does not match.
				if ((controlPNode instanceof Document) && (testPNode instanceof Document)) {
					return true;
				}
			}
			return false;
		}
	};

	/**
	 * Compares the child elements of control and test pairwise using the base
	 * selector. Both must have the same number of children.
	 */
	private static final ElementSelector byBaseElementSelectorChildren = new ElementSelector() {

		@Override
		public boolean canBeCompared(Element controlElement, Element testElement) {
			// Walks the child nodes of both sides in lockstep, text nodes included; base is
			// applied only where both positions hold elements, so nested facts are judged by their
			// own rules.
			Node controlChild = controlElement.getFirstChild();
			Node testChild = testElement.getFirstChild();
			if (controlChild == null && testChild == null) {
				return true;
			}
			while (controlChild != null && testChild != null) {
				if ((controlChild instanceof Element) && (testChild instanceof Element)) {
					if (!base.canBeCompared((Element)controlChild, (Element)testChild)) {
						return false;
					}
				}
				controlChild = controlChild.getNextSibling();
				testChild = testChild.getNextSibling();
			}
			// Both lists must run out together, so any difference in the number of child nodes
			// rejects the pair.
			if (controlChild == null && testChild == null) {
				return true;
			}
			return false;
		}
	};

	/**
	 * The wrapper name passed to WrapStreamSource in makeXBRLDiff; base matches elements with this
	 * name by name alone.
	 */
	private static final QName multipleOutputQName = new QName("", "MultipleOutputWrapper");
	/**
	 * Elements named output are paired by byTargetOrDefault.
	 */
	private static final QName singleOutputQName = new QName("", "output");

	/**
	 * Used by the DefaultNodeMatcher in makeXBRLDiff to pair control and test children regardless
	 * of order; conditions are checked in the order added, so numeric facts must come before the
	 * general fact item rule.
	 */
	private static ElementSelector base = ElementSelectors.conditionalBuilder()
			// Output selectors
			.whenElementIsNamed(multipleOutputQName).thenUse(ElementSelectors.byName)
			.whenElementIsNamed(singleOutputQName).thenUse(byTargetOrDefault)

			// XBRL instance document (XBRL instance)
			.whenElementIsNamed(XBRLInstance.docNodeName).thenUse(ElementSelectors.byName)
			// Instance schemaRefs
			.whenElementIsNamed(XBRLSchemaRef.standardSchemaRefQName).thenUse(byAttributesExceptNamespaceDeclarations)
			// Arcrole refs
			.whenElementIsNamed(XBRLArcroleRef.standardArcroleRefQName)
			.thenUse(ElementSelectors.byNameAndAttributes(XBRLArcroleRef.arcroleURI))

			// Role refs
			.whenElementIsNamed(XBRLRoleRef.standardRoleRefQName)
			.thenUse(ElementSelectors.byNameAndAttributes(XBRLRoleRef.roleURI))

			// Numeric fact items
			.when(isNumericFactItem)
			.thenUse(ElementSelectors.and(ElementSelectors.byName, byCEqual, byUEqual, byPEqual,
					byNumericValue, byNil, bySameFootnotes))
			// Non numeric fact items.
			.when(isFactItem)
			.thenUse(ElementSelectors.and(ElementSelectors.byNameAndText, byCEqual, byPEqual,
					byNil, 
					bySameFootnotes))
			// Tuples
			.when(isFactTuple)
			.thenUse(ElementSelectors.and(ElementSelectors.byName,
					byBaseElementSelectorChildren, byPEqual, byNil, bySameFootnotes))
			// Check context, id is excluded
			.whenElementIsNamed(XBRLContext.contextNode).thenUse(bySEqualChildren)
			// Check units, id is excluded
			.whenElementIsNamed(XBRLUnit.unitQNameNode).thenUse(bySEqualChildren)

			// Footnote linkbase locators
			.whenElementIsNamed(XBRLLocator.standardLocQName)
			.thenUse(ElementSelectors.byNameAndAttributes(XLinkElement.href, XLinkElement.type))

			// Arcs
			.whenElementIsNamed(FootnoteLinkbase.standard_arc)
			.thenUse(ElementSelectors.byNameAndAttributes(XLinkElement.arcrole, XLinkElement.type))

			// Resources
			.whenElementIsNamed(FootnoteLinkbase.lbResource)
			.thenUse(ElementSelectors.and(ElementSelectors.byNameAndText,
					ElementSelectors.byNameAndAttributes(XLinkElement.type, XLinkElement.role)))

			// Else: Compare other elements

			.elseUse(ElementSelectors.byNameAndAttributes(XLinkElement.from, XLinkElement.to,
					XLinkElement.arcrole, XLinkElement.role, XLinkElement.label,
					XMLElementDefinition.name, XBRLRelationship.orderQName,
					XBRLFactItem.contextRef, XBRLFactNumeric.unitRef, XBRLFactNumeric.decimals,
					XBRLFactNumeric.precision))

			.build();

	public static Diff makeXBRLDiff(URL controlURL, URL testURL) throws IOException {
		// The control stream is opened outside the try, so if opening it fails there is nothing to
		// close; if opening the test stream fails, the finally block still closes the control
		// stream.
		InputStream controlIn = controlURL.openStream();
		InputStream testIn = null;
		Diff diff;
		try {
		StreamSource controlStreamSource = new StreamSource(controlIn);
		// Each side is wrapped with the same wrapper name, so both documents are compared under a
		// common root element.
		IXBRLProcessorBase.WrapStreamSource controlSource = new IXBRLProcessorBase.WrapStreamSource(
				controlStreamSource, multipleOutputQName);

		testIn = testURL.openStream();
		StreamSource testStreamSource = new StreamSource(testIn);
		IXBRLProcessorBase.WrapStreamSource testSource = new IXBRLProcessorBase.WrapStreamSource(
				testStreamSource, multipleOutputQName);

		HashMap<String, String> nsMap = new HashMap<String, String>();
		nsMap.put("xbrli", "http://www.xbrl.org/2003/instance");

		// build() runs the whole comparison, so the streams can be closed in the finally block
		// before the Diff is returned.
		diff = DiffBuilder
				.compare(controlSource).withTest(testSource).ignoreWhitespace()
				.withNodeMatcher(new DefaultNodeMatcher(base))
				.withAttributeFilter(new Predicate<Attr>() {
					public boolean test(Attr toTest) {
						// References and labels such as href, from, to, contextRef and unitRef
						// differ between documents and are checked through the selectors instead;
						// xml:lang and xsi:nil are covered by byLangEqual and byNil.
						if (XLinkElement.href.equals(Nodes.getQName(toTest))) {
							return false;
						}
						if (XMLFragment.baseQName.equals(Nodes.getQName(toTest))) {
							return false;
						}
						if (XLinkElement.label.equals(Nodes.getQName(toTest))) {
							return false;
						}
						if (XLinkElement.from.equals(Nodes.getQName(toTest))) {
							return false;
						}
						if (XLinkElement.to.equals(Nodes.getQName(toTest))) {
							return false;
						}
						if (XMLFragment.langQName.equals(Nodes.getQName(toTest))) {
							return false;
						}
						if (XBRLFactItem.contextRef.equals(Nodes.getQName(toTest))) {
							return false;
						}
						if (XBRLFactNumeric.unitRef.equals(Nodes.getQName(toTest))) {
							return false;
						}
						if (XMLFragment.nil.equals(Nodes.getQName(toTest))) {
							return false;
						}
						return true;
					}
				})
				.withNodeFilter(new Predicate<Node>() {
					public boolean test(Node toTest) {
						// Comments never count as differences.
						if (toTest.getNodeType() == Node.COMMENT_NODE) {
							return false;
						}
						if (toTest.getNodeType() == Node.ELEMENT_NODE) {
							// Contexts, units, footnote links, resources and arcs are removed from
							// the tree diff because the fact selectors already compare them
							// through byCEqual, byUEqual and bySameFootnotes.
							if (XBRLContext.contextNode.equals(Nodes.getQName(toTest))) {
								return false;
							}
							if (XBRLUnit.unitQNameNode.equals(Nodes.getQName(toTest))) {
								return false;
							} else if (FootnoteLinkbase.lbType.equals(Nodes.getQName(toTest))) {
								return false;
							} else if (FootnoteLinkbase.lbResource.equals(Nodes.getQName(toTest))) {
								return false;
							} else if (FootnoteLinkbase.standard_arc
									.equals(Nodes.getQName(toTest))) {
								return false;
							}

						}
						return true;
					}
				}).withComparisonController(new ComparisonController() {
					// Returning true ends the comparison. CHILD_NODELIST_SEQUENCE and similar
					// outcomes (which checkForSimilar does not count) let diffing go on, so the
					// log describes the first other mismatch found rather than every difference.
					public boolean stopDiffing(Difference difference) {
						Comparison comp = difference.getComparison();
						ComparisonType cType = comp.getType();
						if (cType == ComparisonType.CHILD_NODELIST_SEQUENCE || difference.getResult() != ComparisonResult.DIFFERENT) {
							return false;
						}
						return true;
					}
				})
				.withDifferenceEvaluator(DifferenceEvaluators.chain(DifferenceEvaluators.Default,

						new DifferenceEvaluator() {

							public ComparisonResult evaluate(Comparison comparison,
									ComparisonResult outcome) {
								if (outcome == ComparisonResult.DIFFERENT) {
									switch (comparison.getType()) {
									case TEXT_VALUE:
										// Compare decimals.
										Comparison.Detail controlDetail = comparison
												.getControlDetails();
										Comparison.Detail testDetail = comparison.getTestDetails();
										String controlValue = controlDetail.getValue().toString();
										String testValue = testDetail.getValue().toString();
										try {
											// Numerically equal text such as "1000" and "1000.00"
											// is downgraded to SIMILAR, which checkForSimilar does
											// not report.
											BigDecimal controlBd = new BigDecimal(controlValue);
											BigDecimal testBd = new BigDecimal(testValue);
											if (controlBd.compareTo(testBd) == 0) {
												outcome = ComparisonResult.SIMILAR;
											}
										} catch (NumberFormatException e) {
											// Not numeric, keep the outcome
										}
										break;
									// Child order and count are treated as equal because facts are
									// paired by the node matcher; tuple child counts are already
									// enforced while matching.
									case CHILD_NODELIST_SEQUENCE:
									case CHILD_NODELIST_LENGTH:
										// Useful to compare facts and tuples.
										return ComparisonResult.EQUAL;
									}
								}
								return outcome;
							}

						}))
				.checkForSimilar().build();
		} finally {
		if (testIn != null)
			testIn.close();
		controlIn.close();
		}
		return diff;
	}
}
