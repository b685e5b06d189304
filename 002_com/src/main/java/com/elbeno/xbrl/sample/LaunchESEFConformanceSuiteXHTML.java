/*
 * Runs an XBRL conformance suite and writes an XHTML report of the outcome. main parses the
 * options and loads the suite index with Saxon. For each test-case file listed there, and each
 * variation in that file, it picks the entry file and reads the expected result and error codes.
 * It then runs a TestCaseESEF with them and compares that run's bError flag with the expectation.
 * Every step appends rows to a JDOM page built before the loop, and a summary of failed, passed
 * and excluded counts ends the page, which is then printed or written to a file. readProperties
 * and readList consume option values and return the index where main's parsing loop resumes.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.XMLTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.StringTokenIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;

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

/**
 * XBRL conformance suite runner
 * 
 */
public class LaunchESEFConformanceSuiteXHTML {
	/**
	 * Namespace given to every JDOM element created here, so the serialized page is XHTML.
	 */
	private static final String XHTMLNS = "http://www.w3.org/1999/xhtml";

	/**
	 * Bound to the prefix c for all the XPath expressions that read test-case files.
	 */
	private static final String CONFORMANCE_NAMESPACE = "http://xbrl.org/2008/conformance";
	private static final Logger log = LogManager.getLogger(LaunchESEFConformanceSuiteXHTML.class);

	/**
	 * Namespace of the error-code QNames stored in conformanceInconsistencies below.
	 */
	static final String thisYearErrorsNS = "https://www.esma.europa.eu/esma32-60-254_esef_reporting_manual/2023/errorcodes";
	
	/**
	 * Prints the option syntax and ends the process with status -1, so code after any call to it
	 * never runs.
	 */
	public static void usage() {
		System.out
				.println("Usage: LaunchConformanceSuite {-f {Conformance suite file}} [-m] [-z] [-x {exclusion pattern}] [-r {starting test case number} {end test case number}] [-o {Output file}] [-t {test number,[test number]}] [-p {propname=propvalue[,propname=propvalue]}] [-d {DEBUG_LEVEL}]\nDEBUG LEVEL can be OFF,TRACE,DEBUG,INFO,WARN,ERROR,... and applies for com.elbeno.xbrl");
		System.exit(-1);
	}
	
	/**
	 * Package-visible sets of test numbers; ignoreFormulas gets its entries in the static block
	 * below, while ignoreWarnings starts empty.
	 */
	static HashSet<Integer> ignoreWarnings = new HashSet<Integer>();
	static HashSet<Integer> ignoreFormulas = new HashSet<Integer>();
	/**
	 * Key= test number, Value= Array of error codes
	 */
	static HashMap<Integer,QName[]> conformanceInconsistencies = new HashMap<>();
	
	static {
		ignoreFormulas.add(40);
		ignoreFormulas.add(161);
		
		//conformance inconsistencies
		conformanceInconsistencies.put(174, new QName[]{new QName(thisYearErrorsNS,"taxonomyElementDuplicateLabels")});
		// Each entry maps one test number to a one-element array of error-code QNames in the
		// namespace above.
		conformanceInconsistencies.put(105, new QName[]{new QName(thisYearErrorsNS,"notAllArcroleUsedInDefinitionLinkbase")});
	}
	
	/**
	 * Reads the options, runs every selected variation and emits the report; the four caught
	 * exception types are printed, and the process still exits with status 0.
	 */
	public static void main(String[] args) {
		try {
			// Collects the one-based numbers of failed variations, which become the links in the
			// summary.
			LinkedList<Integer> errors = new LinkedList<Integer>();
			String confSuiteFile = null;
			String excludePatterns = null;

			String debugLevel = "OFF";
			String outputFile = null;
			boolean bShowMemoryUsage = false;
			Properties dtsProps = new Properties();
			// countOk and countError feed the summary, and countError grows once for every entry
			// added to errors.
			int countError = 0;
			int countOk = 0;
			int countSkiped = 0;
			// testNumber counts executed variations and countSkiped counts excluded ones, so their
			// sum before a variation is handled is its zero-based position across the whole suite.
			int testNumber = 0;
			/** testcases between indexes: startAt and endsAt will be executed */  
			int startAt = 0;
			// The default range covers every position, so without -r no variation is excluded by
			// range.
			int endsAt = Integer.MAX_VALUE;
			// Stays null unless -t is given, and null means no filtering by test number.
			HashSet<Integer> hsIncludedTests = null;
			// Set by -z so that each test case runs on its own thread.
			boolean inThread = false;
			for (int i = 0; i < args.length; i++) {
				// Conformance suite file
				if ("-f".equals(args[i])) {
					// Option values come from the next argument, so a flag given last prints usage
					// and exits.
					if (args.length <= i + 1)
						usage();
					confSuiteFile = args[++i];
				}
				
				else if ("-m".equals(args[i])) {
					bShowMemoryUsage = true;
				}
				// Name of exclude files matching this patter
				else if ("-x".equals(args[i])) {
					if (args.length <= i + 1)
						usage();
					excludePatterns = args[++i];
				}

				// File where we will put output xhtml
				else if ("-o".equals(args[i])) {
					if (args.length <= i + 1)
						usage();
					outputFile = args[++i];
				}
				// Start at
				// -r 2 7
				else if ("-r".equals(args[i])) {
					if (args.length <= i + 2)
						usage();
					// -r takes one-based inclusive bounds and stores them zero-based: -r 2 7 gives
					// startAt 1 and endsAt 6, which selects positions 1 to 6, that is tests 2 to
					// 7.
					startAt = Integer.parseInt(args[++i]) - 1;
					endsAt = Integer.parseInt(args[++i]) - 1;
				}
				// Arguments to be sent to dts loader
				// propname=propvalue,another=one
				else if ("-p".equals(args[i])) {
					if (args.length < i)
						usage();
					// readProperties returns the index of the last value it used, so the loop's
					// own increment moves on to the next option.
					i = readProperties(++i, args, dtsProps);
				}
				// -t[,\s]
				else if ("-t".equals(args[i])) {
					if (args.length < i)
						usage();
					if (hsIncludedTests == null)
						hsIncludedTests = new HashSet<Integer>();
					// readList returns the first index it did not use, and subtracting one lets
					// the loop increment land on that argument; for -t 3,5 7 -d INFO the set holds
					// 3, 5 and 7, and parsing resumes at -d.
					i = readList(++i, false, args, hsIncludedTests) - 1;
				}
				else if ("-z".equals(args[i])) {
					if (args.length < i)
						usage();
					inThread=true;
				}
				//  -d DEBUG LEVEL
				else if ("-d".equals(args[i])) {
					if (args.length <= i + 1)
						usage();
					debugLevel = args[++i];
				} else {
					// Any unrecognised argument, including a stray value, stops the program
					// through usage.
					System.err.println(args[i] + " Unknown argument!");
					usage();
				}
			}

			// -f is the only option that must be given.
			if (confSuiteFile == null) {
				usage();
			}
		
			{
				//Log related
				org.apache.logging.log4j.Logger rootLogger = LogManager.getRootLogger();
				// The same level is applied to the root logger and to this class's logger.
				LogUtils.setLevel(rootLogger, Level.toLevel(debugLevel));
				LogUtils.setLevel(log, Level.toLevel(debugLevel));
				// The level is also put in the loader properties, which every test case receives a
				// copy of.
				dtsProps.setProperty("http://www.reportingstandard.com/properties/log-level", debugLevel);	
			}
			
			
			// One processor and one compiler serve the whole run, and the expressions compiled
			// below are reused for every test case and variation.
			Processor xproc = XMLTools.newProcessor(false);
			XPathCompiler xpc = xproc.newXPathCompiler();
			xpc.declareNamespace("c", CONFORMANCE_NAMESPACE);
			DocumentBuilder builder = XMLTools.newDocumentBuilder(xproc, TreeModel.TINY_TREE, null);
			// The suite index document is the context for the expression that lists the test-case
			// files.
			XdmNode xbrl = builder.build(new File(confSuiteFile));

			// Assigned just before the test-case loop, so the logged total covers running the
			// tests and writing the report but not loading the suite index.
			long startTime;
			// The whole report is kept in memory and serialized only after every test has run.
			Document page = new Document();
			{
				page.setDocType(new DocType("html", "-//W3C//DTD XHTML 1.0 Strict//EN", "http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd"));
				Element html = new Element("html", XHTMLNS);
				page.addContent(html);
				Element head = new Element("head", XHTMLNS);
				html.addContent(head);
				Element title = new Element("title", XHTMLNS);
				title.setText("Compliance report with the XBRL Conformance suite");
				head.addContent(title);
				Element style = new Element("style", XHTMLNS);
				head.addContent(style);
				Attribute styleType = new Attribute("type", "text/css");
				style.setAttribute(styleType);
				// Result cells use these two class names to show pass and fail.
				style.setText("td.testOK { background: lightgreen; }\n" + "td.testFail { background: red; }");

				Element body = new Element("body", XHTMLNS);
				html.addContent(body);
				Element pageH2 = new Element("h2", XHTMLNS);
				pageH2.setText("Compliance report with the XBRL Conformance suite");
				body.addContent(pageH2);

				Date d = new Date(System.currentTimeMillis());
				// Timestamp pattern with milliseconds and the zone offset.
				SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				Element header3 = new Element("h3", XHTMLNS);
				header3.setText("Date executed: " + dtf.format(d));
				body.addContent(header3);

				// Outer table: one orange row per test-case file, then one row per variation, each
				// holding its own nested table.
				Element outTable = new Element("table", XHTMLNS);
				{
					Attribute tableBorder = new Attribute("border", "1");
					outTable.setAttribute(tableBorder);
				}

				body.addContent(outTable);

				// Yields one absolute URI per testcase by joining testcases/@root and
				// testcase/@uri with a slash and resolving the result against the testcase
				// element's base URI; root "a" and uri "b/index.xml" give a/b/index.xml relative
				// to the suite file.
				XPathSelector xps = xpc.compile("for $i in documentation/testcases/testcase " + "return resolve-uri(concat(documentation/testcases/@root,'/',$i/@uri),base-uri($i))")
						.load();
				xps.setContextItem(xbrl);

				// Compiled XPathSelectors for inner loops
				XPathExecutable execSelExecName = xpc.compile("/c:testcase/c:name");
				XPathExecutable execSelExecDescription = xpc.compile("/c:testcase/c:description");
				XPathExecutable execSelVariation = xpc.compile("/c:testcase/c:variation");

				XPathExecutable execSelId = xpc.compile("@id");
				XPathExecutable execSelDescText = xpc.compile("c:description/text()");
				//File marked as readMeFirst is the one to consider
				XPathExecutable execSelFirstFile = xpc.compile("for $i in c:data/*[@readMeFirst = true()] return resolve-uri($i,base-uri($i))");
				//In case if test cases doesn't have one well defined
				XPathExecutable execSelFirstFileAlt = xpc.compile("for $i in c:data/* return resolve-uri($i,base-uri($i))");
				// How to decide if the test case is valid or not
				XPathExecutable execSelResult = xpc.compile("c:result/@expected");
				XPathExecutable execSelResultError = xpc.compile("c:result/c:error/text()");
				//test cases where errors should be ignored
				XPathExecutable execSelResultIgnoreError = xpc.compile("c:result/c:ignore-error/text()");				

				Iterator<XdmItem> iter = xps.iterator();
				startTime = System.currentTimeMillis();
				while (iter.hasNext()) {
					XdmItem item = iter.next();
					// Item is a file containing information about one testcase
					String strURI = item.getStringValue();
					URI uri = new URI(strURI);
					// The file is opened through a URL stream, so the system id is set to let
					// relative references inside it resolve against its own location.
					StreamSource fstc = new StreamSource(uri.toURL().openStream());
					fstc.setSystemId(strURI);

					// Each test-case file gets a fresh document builder.
					DocumentBuilder testcaseBuilder = XMLTools.newDocumentBuilder(xproc, TreeModel.TINY_TREE, null);
					XdmNode testcases = testcaseBuilder.build(fstc);
					XPathSelector selExecDescription = execSelExecDescription.load();
					selExecDescription.setContextItem(testcases);

					XdmItem descNode = selExecDescription.evaluateSingle();
					// A missing name or description is replaced by a placeholder rather than
					// causing a failure.
					String description = "No description";
					if (descNode != null)
						description = descNode.getStringValue();

					XPathSelector selExecName = execSelExecName.load();
					selExecName.setContextItem(testcases);
					XdmItem nameNode = selExecName.evaluateSingle();
					String name = "No name";
					if (nameNode != null)
						name = nameNode.getStringValue();

					Element nameRow = new Element("tr", XHTMLNS);
					outTable.addContent(nameRow);
					Element nameCell = new Element("td", XHTMLNS);
					nameRow.addContent(nameCell);
					nameCell.setAttribute("style", "background: orange");

					Element link = new Element("a", XHTMLNS);
					link.setText(name + " - " + description);
					link.setAttribute("href", uri.toURL().toString());
					nameCell.addContent(link);

					XPathSelector selVariation = execSelVariation.load();
					selVariation.setContextItem(testcases);

					// Every variation gets its row and nested table before the exclusion check, so
					// excluded variations still appear in the report.
					Iterator<XdmItem> iterVars = selVariation.iterator();
					while (iterVars.hasNext()) {
						Element variationRow = new Element("tr", XHTMLNS);
						outTable.addContent(variationRow);

						Element variationCell = new Element("td", XHTMLNS);
						variationRow.addContent(variationCell);

						Element variationTable = new Element("table", XHTMLNS);
						variationCell.addContent(variationTable);
						{
							Attribute variationBorderAttr = new Attribute("border", "1");
							variationTable.setAttribute(variationBorderAttr);
							Attribute variationWidthAttr = new Attribute("width", "100%");
							variationTable.setAttribute(variationWidthAttr);
						}

						Element idRow = new Element("tr", XHTMLNS);
						variationTable.addContent(idRow);

						XdmItem var = iterVars.next();
						XPathSelector selId = execSelId.load();
						selId.setContextItem(var);
						// A variation without @id shows an empty id.
						String id = "";
						XdmItem idItem = selId.evaluateSingle();
						if (idItem != null)
							id = idItem.getStringValue();

						XPathSelector selDescText = execSelDescText.load();
						selDescText.setContextItem(var);
						XdmItem descNodeItem = selDescText.evaluateSingle();
						String desc = "No testcase description given";
						if (descNodeItem != null)
							desc = descNodeItem.getStringValue();
						Element idCell = new Element("td", XHTMLNS);
						idRow.addContent(idCell);
						// Id: NUMBER
						Element anchor = new Element("a", XHTMLNS);
						// The anchor name is the one-based position, testNumber + countSkiped + 1;
						// after 3 executed and 2 excluded variations the current one is named 6,
						// which is the target of the summary link "#6".
						anchor.setAttribute("name", "" + (testNumber + countSkiped + 1));
						idCell.addContent(anchor);
						idCell.addContent(new Text("Id: " + id + " n\u00ba:" + (testNumber + countSkiped + 1)));

						Element hrefDown = new Element("a", XHTMLNS);
						// Jumps to the "down" anchor placed in the summary table.
						hrefDown.setAttribute("href", "#down");
						hrefDown.setText("(dn)");
						idCell.addContent(hrefDown);

						Element descriptionCell = new Element("td", XHTMLNS);
						descriptionCell.setText("Description: " + desc);
						idRow.addContent(descriptionCell);
						// OK or error
						Element resultRow = new Element("tr", XHTMLNS);
						variationTable.addContent(resultRow);

						// Extract from <data> where to load the testcase identifier for Kernel library
						XPathSelector selFirstFile = execSelFirstFile.load();
						selFirstFile.setContextItem(var);
						XdmItem selFirstFileResult = selFirstFile.evaluateSingle();
						String varF = null;
						if (selFirstFileResult != null)
							varF = selFirstFileResult.getStringValue();
						
						// An absent or blank readMeFirst result triggers the fallback over all
						// data children.
						if (varF == null || varF.trim().isEmpty()) {
							//Checking if multiple files are in the dts and there is no file marked as first to read
							XPathSelector selFirstFileAlt = execSelFirstFileAlt.load();
							selFirstFileAlt.setContextItem(var);
							XdmValue lstX = selFirstFileAlt.evaluate();
							// Exactly one data child is taken as the entry point; zero or several
							// are logged, and varF is set to an empty string so the variation
							// continues with an empty entry point.
							if (lstX.size()!=1) {
								log.error("Test number: "+testNumber+" conformance suite error. Multiple files exist in the test case and none of them are marked as readMeFirst=true()");
								varF="";
							}
							else {
								varF = lstX.itemAt(0).getStringValue();
							}
						}

						// Exclude list or the test case is not requested to be executed
						if (
								(excludePatterns != null && varF.matches(excludePatterns)) ||
								testNumber + countSkiped < startAt ||
								testNumber + countSkiped > endsAt ||
								(hsIncludedTests != null && !hsIncludedTests.contains(testNumber + countSkiped + 1))
								) {
							// A variation is excluded when its entry path fully matches the -x
							// regular expression, when its zero-based position lies outside
							// startAt..endsAt, or when its one-based number is missing from the -t
							// set; excluded variations keep only the id row and this note.
							Element resultCell = new Element("td", XHTMLNS);
							resultCell.setText("Execution excluded");
							resultRow.addContent(resultCell);
							// Counting the variation as skipped keeps later position numbers
							// stable, because a position is always testNumber + countSkiped.
							countSkiped++;
							continue;
						}

						// Test case executed now
						testNumber++;

						// Properties for the test case
						Properties properties = new Properties();
						// Each test gets its own Properties copy of the shared options, so changes
						// made to it reach neither dtsProps nor later tests.
						properties.putAll(dtsProps);

						String error = null;
						String ignoreError = null;

						// Read result. 
						String strRes = null;

						//If result is not defined take the result as valid only if it does not exist any child error
						XPathSelector selResult = execSelResult.load();
						selResult.setContextItem(var);
						XdmItem resultAttribute = selResult.evaluateSingle();
						{
							XPathSelector selErrorString = execSelResultError.load();
							selErrorString.setContextItem(var);

							XdmValue resultErrors = selErrorString.evaluate();
							
							//ignore error
							XPathSelector selResultIgnoreError = execSelResultIgnoreError.load();
							selResultIgnoreError.setContextItem(var);
							XdmValue ignoreErrorValue = selResultIgnoreError.evaluate();
							
							StringBuilder sbIgnoreErrors = new StringBuilder();
							XdmSequenceIterator iterIgnoreErrors = ignoreErrorValue.iterator();
							boolean addComma=false;
							// Ignore-error codes are joined with commas, so entries A and B give
							// "A,B"; with none the string is empty but never null.
							if (iterIgnoreErrors.hasNext()) {
								while (iterIgnoreErrors.hasNext()) {
									if (addComma)
										sbIgnoreErrors.append(',');
									addComma=true;
									sbIgnoreErrors.append(iterIgnoreErrors.next().getStringValue());
								}
							}
							ignoreError = sbIgnoreErrors.toString();
							
							//Check expected result
							if (resultAttribute != null)
								strRes = resultAttribute.getStringValue();
							else
								strRes = (resultErrors.size() == 0) ? "valid" : "invalid";
							// Only an invalid expectation builds an error string, so for a valid
							// expectation error stays null.
							if ("invalid".equalsIgnoreCase(strRes)) {
								StringBuilder sb = new StringBuilder();
								XdmSequenceIterator iterErrors = resultErrors.iterator();
								addComma=false;
								if (iterErrors.hasNext()) {
									while (iterErrors.hasNext()) {
										if (addComma)
											sb.append(',');
										addComma=true;
										sb.append(iterErrors.next().getStringValue());
									}
								}
								// Expected error codes are joined with commas in document order,
								// the same way as the ignore list.
								error = sb.toString();
							}
						}

						// The run receives the per-test properties, the entry point and the
						// expected and ignored error lists; its bError and result fields are read
						// below, after it finishes.
						TestCaseESEF tc = new TestCaseESEF(bShowMemoryUsage, testNumber, countSkiped, properties, varF, error, ignoreError,log);
						// With -z the test runs on a new thread, but join makes main wait, so runs
						// stay sequential; an interruption while waiting is swallowed and the
						// fields are read anyway.
						if(inThread) {
							Thread th = new Thread(tc);
							th.start();
							try {
								th.join();
							} catch (InterruptedException e) {
							}						
						}
						else
							tc.run();

						// Four branches match the expected valid or invalid value, ignoring case,
						// against bError; any other @expected value falls through to UNKNOWN and
						// counts as a failure.
						if ("invalid".equalsIgnoreCase(strRes) && tc.bError == true) {
							// OK Expected invalid and result is invalid
							Element resultCell = new Element("td", XHTMLNS);
							Attribute classAttr = new Attribute("class", "testOK");
							resultCell.setAttribute(classAttr);
							resultCell.setText("OK. Expected invalid - result is invalid");
							resultRow.addContent(resultCell);
							countOk++;
						} else if ("invalid".equalsIgnoreCase(strRes) && tc.bError == false) {
							// NOT OK Expected invalid and result is valid
							Element resultCell = new Element("td", XHTMLNS);
							Attribute classAttr = new Attribute("class", "testFail");
							resultCell.setAttribute(classAttr);
							resultCell.setText("NOT PASS. Expected invalid - result is valid");
							resultRow.addContent(resultCell);
							countError++;
							// After testNumber was incremented, testNumber + countSkiped equals
							// the one-based number used in this variation's anchor, so the summary
							// link targets it.
							errors.add(Integer.valueOf(testNumber + countSkiped));
						} else if ("valid".equalsIgnoreCase(strRes) && tc.bError == true) {
							// NOT OK Expected "valid" there was exception or is invalid
							Element resultCell = new Element("td", XHTMLNS);
							Attribute classAttr = new Attribute("class", "testFail");
							resultCell.setAttribute(classAttr);
							resultCell.setText("NOT PASS. Expected valid - result is invalid");
							resultRow.addContent(resultCell);
							countError++;
							errors.add(Integer.valueOf(testNumber + countSkiped));
						} else if ("valid".equalsIgnoreCase(strRes) && tc.bError == false) {
							// OK Expected "valid" there was NO... exception
							Element resultCell = new Element("td", XHTMLNS);
							Attribute classAttr = new Attribute("class", "testOK");
							resultCell.setAttribute(classAttr);
							resultCell.setText("OK. Expected valid - result is valid");
							resultRow.addContent(resultCell);
							countOk++;
						} else {
							// Some other, normally not expected by execution result (there is no rule for it)
							Element resultCell = new Element("td", XHTMLNS);
							resultCell.setText("UNKNOWN. Expected " + strRes + " result is " + tc.bError);
							resultRow.addContent(resultCell);
							countError++;
							errors.add(Integer.valueOf(testNumber + countSkiped));
						}

						// Result details (errors, warnings, infos, ...)
						Element resultDetailCell = new Element("td", XHTMLNS);
						// The detail cell shows the run's result through its toString.
						resultDetailCell.setText(tc.result.toString());
						resultRow.addContent(resultDetailCell);

						// Entry point
						Element fileRow = new Element("tr", XHTMLNS);
						variationTable.addContent(fileRow);
						Element fileCell = new Element("td", XHTMLNS);
						Attribute fileColspanAttr = new Attribute("colspan", "2");
						fileCell.setAttribute(fileColspanAttr);
						// The entry-point link uses the path as both href and text, which is empty
						// when no data file was chosen.
						fileCell.addContent(createLinkTo(varF));
						fileRow.addContent(fileCell);

						// Error
						Element errorRow = new Element("tr", XHTMLNS);
						variationTable.addContent(errorRow);
						Element errorCell = new Element("td", XHTMLNS);
						Attribute errorColspanAttr = new Attribute("colspan", "2");
						errorCell.setAttribute(errorColspanAttr);
						// Row for the expected error codes of an invalid expectation.
						errorCell.addContent(error);
						errorRow.addContent(errorCell);
					}
				}

				// NOT PASSED Each having error.
				Element summaryTable = new Element("table", XHTMLNS);
				body.addContent(summaryTable);
				{
					Element notPassedRow = new Element("tr", XHTMLNS);
					summaryTable.addContent(notPassedRow);
					Element notPassedLabel = new Element("td", XHTMLNS);
					notPassedRow.addContent(notPassedLabel);
					notPassedLabel.setText("Not passed:");
					Element notPassedCell = new Element("td", XHTMLNS);
					notPassedRow.addContent(notPassedCell);
					Element linkDownPair = new Element("a", XHTMLNS);
					// Target of every "(dn)" link in the variation tables.
					linkDownPair.setAttribute("name", "down");
					notPassedCell.addContent(linkDownPair);
					notPassedCell.addContent(new Text(Integer.toString(countError)));
					// The failed count is followed by one link per failed variation number.
					notPassedCell.addContent(getErrorsCollection(errors));
				}
				// PASSED
				{
					Element passedRow = new Element("tr", XHTMLNS);
					summaryTable.addContent(passedRow);
					Element passedLabel = new Element("td", XHTMLNS);
					passedRow.addContent(passedLabel);
					passedLabel.setText("Passed:");
					Element passedCell = new Element("td", XHTMLNS);
					passedRow.addContent(passedCell);
					passedCell.setText(Integer.toString(countOk));
				}
				// NOT EXECUTED
				{
					Element notExecutedRow = new Element("tr", XHTMLNS);
					summaryTable.addContent(notExecutedRow);
					Element notExecutedLabel = new Element("td", XHTMLNS);
					notExecutedRow.addContent(notExecutedLabel);
					notExecutedLabel.setText("Not executed:");
					Element notExecutedCell = new Element("td", XHTMLNS);
					notExecutedRow.addContent(notExecutedCell);
					// Not executed equals the number of excluded variations.
					notExecutedCell.setText(Integer.toString(countSkiped));
				}
			}

			// Pretty-printed output with UTF-8 declared in the XML header.
			Format ft = Format.getPrettyFormat();
			ft.setEncoding("UTF-8");
			XMLOutputter outputter = new XMLOutputter(ft);

			String s = outputter.outputString(page);
			if (outputFile != null) {
				File f = new File(outputFile);
				// The writer encodes as UTF-8 explicitly, matching the declared encoding whatever
				// the platform default is.
				Writer fw = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
				fw.write(s);
				fw.flush();
				fw.close();
			} else
				System.out.println(s);

			long endTime = System.currentTimeMillis();
			// Integer division truncates to whole seconds, so 2999 ms is logged as 2s.
			log.info(("Total execution time " + (endTime - startTime) / 1000) + "s");
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SaxonApiException e) {
			e.printStackTrace();
		}
		// Reached both after normal completion and after any of the caught exceptions.
		System.exit(0);
	}

	/**
	 * Each failed number n contributes a space text node and an anchor with href "#n" and text n,
	 * so [4, 9] renders as " 4 9" with links to those variations; an empty list gives an empty
	 * collection.
	 */
	private static Collection<Content> getErrorsCollection(LinkedList<Integer> errors) {
		ArrayList<Content> al = new ArrayList<Content>(errors.size());

		for (Integer error : errors) {
			al.add(new Text(" "));
			Element link = new Element("a", XHTMLNS);
			link.setAttribute("href", "#" + error);
			link.setText("" + error);
			al.add(link);
		}
		return al;
	}

	/**
	 * Builds an anchor whose href and text are both the given path.
	 */
	private static Element createLinkTo(String varF) {
		Element link = new Element("a", XHTMLNS);
		Attribute at = new Attribute("href", varF);
		link.setAttribute(at);
		link.setText(varF);
		return link;
	}

	/**
	 * Reads comma separated propname=propvalue pairs starting at index i
	 * until the next option or the end of the arguments.
	 * 
	 * @return index of the last argument consumed
	 */
	private static int readProperties(int i, String[] args, Properties dtsProps) {
		// When -p is the last argument the index equals the length and is returned unchanged, so
		// main's loop ends without reading any properties.
		if (args.length == i)
			return i;
		StringBuilder sb = new StringBuilder();
		int j;
		// All consecutive arguments up to the next one starting with "-" are joined without a
		// separator, so "a=1," followed by "b=2" becomes "a=1,b=2"; the comma is the only
		// delimiter.
		for (j = i; j < args.length; j++) {
			String argument = args[j].trim();
			if (argument.startsWith("-"))
				break;
			sb.append(argument);
		}
		// Index of the last argument used, which main's loop then steps past.
		i = j - 1;
		// -p followed directly by another option exits through usage.
		if (sb.length() == 0)
			usage();
		StringTokenIterator sti = new StringTokenIterator(sb.toString(), ",");
		Item itm = null;
		while ((itm = sti.next()) != null) {
			String token = itm.getStringValue();
			// A token is split at its first '=', so "k=a=b" stores key k with value a=b; a token
			// without '=' exits through usage.
			int idx = token.indexOf("=");
			if (idx < 0)
				usage();
			String propName = token.substring(0, idx);
			String propValue = token.substring(idx + 1);
			dtsProps.setProperty(propName, propValue);
		}
		return i;
	}

	/**
	 * Reads a list of test numbers starting at index i into hs.
	 * 
	 * @return index of the first argument not consumed
	 */
	private static int readList(int i, boolean bSkipComma, String[] args, HashSet<Integer> hs) {
		// List is ended by creating new option in a
		// list which starts with - or no more elements.
		if (args.length == i)
			return i;
		// Only the first argument after -t has a leading comma stripped, and if that argument is
		// nothing but "," the next one is read instead.
		String whatToProcess = args[i].trim();
		if (!bSkipComma) {
			// We might reach list of arguments -n on if we are on comma
			if (whatToProcess.startsWith(",")) {
				whatToProcess = whatToProcess.substring(1).trim();
			}
			if (whatToProcess.isEmpty()) {
				return readList(++i, true, args, hs);
			}
		}

		// Is number, might be arg.
		try {
			// We only mind if this is a number, other inner parts of a string are irrelevant
			// but if this is a previous argument parse will break
			StringTokenIterator sti = new StringTokenIterator(whatToProcess, ",");
			Item itm = null;
			while ((itm = sti.next()) != null) {
				// Each comma-separated token must parse as an int; the first argument that does
				// not, such as a following "-d", ends the list and its index is returned, though
				// numbers parsed earlier from that same argument stay in hs.
				int test = Integer.parseInt(itm.getStringValue());
				hs.add(test);
			}

		} catch (NumberFormatException e) {
			// This is not a number
			return i;
		}
		// Recurses once per argument, so the list ends at the first non-numeric argument or at the
		// end of args.
		return readList(++i, true, args, hs);
	}
}
