/*
 * Runs the XBRL Dimensions conformance suite and writes the outcome as an XHTML report. main
 * parses the options and loads the suite index with Saxon, then opens each listed test case file.
 * For each variation it takes the readMeFirst file, runs a TestCaseDt on its own thread and waits
 * for it to finish. It then compares that object's bError and qError fields with the expected
 * errors in the variation's result element. The counters testNumber, countSkiped, countOk and
 * countError run across all test cases. The JDOM report tree is serialized as UTF-8 to the -o file
 * or to standard output.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.util.XMLTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.value.QNameValue;

import org.jdom.Attribute;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This class is a sample code on how to run the XBRL Dimensions Conformance Suite
 *
 */
public class LaunchDimensionsConformanceSuite {
    /**
     * Keyed by the 1-based variation number across the whole suite, the same number shown as "nº"
     * in the report. For a listed variation, every expected error is replaced by the fixed QName
     * before comparison.
     */
    private static HashMap<Integer, QName> replaceErrors = new HashMap<Integer, QName>();
    private static final String XHTMLNS = "http://www.w3.org/1999/xhtml";

    static {
	replaceErrors.put(75, new QName("http://xbrl.org/2005/xbrldt/errors", "DimensionDomainTargetError"));
	replaceErrors.put(76, new QName("http://xbrl.org/2005/xbrldt/errors", "DimensionDomainTargetError"));
	replaceErrors.put(77, new QName("http://xbrl.org/2005/xbrldt/errors", "DimensionDomainTargetError"));
	replaceErrors.put(78, new QName("http://xbrl.org/2005/xbrldt/errors", "DimensionDomainTargetError"));
	replaceErrors.put(81, new QName("http://xbrl.org/2005/xbrldt/errors", "DimensionDomainTargetError"));
    }

    /**
     * Reached when a flag lacks its value or -f is absent; prints the syntax and ends the JVM with
     * status -1.
     */
    public static void usage() {
	System.out.println("Usage: LaunchDimensionsConformanceSuite {-f {Conformance suite file}} [-m] [-x {exclusion pattern}] [-o {Output file}] [-t {test number,[test number]}]");
	System.exit(-1);
    }

    /**
     * Adds the comma-separated integers found in args from index i onward to hs, and returns the
     * index of the first argument it did not consume. Example: for "-t 3,5 7 -o r.html" it is
     * called at "3,5", adds 3, 5 and 7, fails on "-o" and returns that index. Numbers parsed
     * before a failing token in the same argument stay in hs, but that argument is not consumed.
     */
    private static int readList(int i, boolean bSkipComma, String[] args, HashSet<Integer> hs) {
	// Running out of arguments ends the list, returning args.length.
	if (args.length == i) {
	    return i;
	}
	String whatToProcess = args[i].trim();
	// Only the first argument may start with a comma, which is stripped here. If nothing remains,
	// that argument is skipped and the list continues.
	if (!bSkipComma) {
	    if (whatToProcess.startsWith(",")) {
		whatToProcess = whatToProcess.substring(1).trim();
	    }
	    if (whatToProcess.isEmpty()) {
		i++;
		return readList(i, true, args, hs);
	    }
	}
	try {
	    StringTokenIterator sti = new StringTokenIterator(whatToProcess, ",");
	    Item itm = null;
	    while ((itm = sti.next()) != null) {
		// The next flag, or any other non-numeric token, throws here and ends the list.
		int test = Integer.parseInt(itm.getStringValue());
		hs.add(test);
	    }
	}
	catch (NumberFormatException e) {
	    // stop processing
	    return i;
	}
	// Every token of this argument parsed, so it is consumed and the next one is tried.
	i++;
	return readList(i, true, args, hs);
    }

    /**
     * Unknown arguments are ignored. Repeating -f, -x or -o keeps the last value, while repeated
     * -t lists add to one set.
     */
    public static void main(String[] args) {
	try {
	    String confSuiteFile = null;
	    String excludePatterns = null;
	    String outputFile = null;
	    boolean bShowMemoryUsage = false;
	    // Configure the processors needed
	    Properties props = new Properties();
	    // These properties are handed unchanged to every TestCaseDt.
	    String processors = "XBRL21Core,XBRLDimensions";
	    props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", processors);
	    int countError = 0;
	    int countOk = 0;
	    int countSkiped = 0;
	    int testNumber = 0;
	    HashSet<Integer> hsIncludedTests = null;
	    for (int i = 0; i < args.length; i++) {
		if ("-f".equals(args[i])) {
		    if (args.length <= i + 1) {
			usage();
		    }
		    i++;
		    confSuiteFile = args[i];
		}
		else if ("-m".equals(args[i])) {
		    bShowMemoryUsage = true;
		}
		else if ("-x".equals(args[i])) {
		    if (args.length <= i + 1) {
			usage();
		    }
		    i++;
		    excludePatterns = args[i];
		}
		else if ("-t".equals(args[i])) {
		    if (args.length <= i + 1) {
			usage();
		    }
		    i++;
		    if (hsIncludedTests == null) {
			hsIncludedTests = new HashSet<Integer>();
		    }
		    // readList returns the index of the first argument not consumed
		    i = readList(i, false, args, hsIncludedTests) - 1;
		}
		else if ("-o".equals(args[i])) {
		    if (args.length <= i + 1) {
			usage();
		    }
		    i++;
		    outputFile = args[i];
		}
	    }
	    // -f is the only mandatory option.
	    if (confSuiteFile == null) {
		usage();
	    }
	    Processor proc = XMLTools.newProcessor(false);
	    XPathCompiler xp = proc.newXPathCompiler();
	    xp.declareNamespace("conf", "http://xbrl.org/2005/conformance");
	    // this expression obtains list of URL from the Conformance suite file
	    XPathSelector selTests = xp.compile("for $i in testcases/testcase return resolve-uri($i/@uri,base-uri($i))").load();
	    // Each selector is compiled once and reused, being re-pointed at a new node with
	    // setContextItem before each evaluation.
	    XPathSelector selDesc = xp.compile("/conf:testcase/@description").load();
	    XPathSelector selVar = xp.compile("/conf:testcase/conf:variation").load();
	    XPathSelector selId = xp.compile("@id").load();
	    XPathSelector selDesc2 = xp.compile("conf:description/text()").load();
	    // resolve-uri against the element's own base URI turns relative data paths into absolute
	    // ones. At 282 only the first readMeFirst file is used.
	    XPathSelector selFile = xp.compile("for $i in conf:data/*[@readMeFirst = true()] return resolve-uri($i,base-uri($i))").load();
	    // Counts errors, warnings and inconsistencies together. A variation expecting only a
	    // warning is therefore treated as expected-invalid.
	    XPathSelector selValues = xp.compile("count(conf:result/(conf:error|conf:warning|conf:inconsistency))").load();
	    // resolve-QName uses the namespace bindings in scope on each conf:error element to expand
	    // its prefixed text content.
	    XPathSelector selRes = xp.compile("for $i in conf:result/conf:error return resolve-QName($i,$i)").load();
	    // open the conformance suite file
	    StreamSource fs = new StreamSource(new File(confSuiteFile));
	    DocumentBuilder builder = XMLTools.newDocumentBuilder(proc, TreeModel.TINY_TREE, null);
	    // this is the DOM from the conformance suite file
	    XdmNode xbrl = builder.build(fs);
	    // End startup
	    Document page = new Document();
	    // XHTML 1.0 Strict doctype; every element below is created in the XHTML namespace to
	    // match.
	    page.setDocType(new DocType("html", "-//W3C//DTD XHTML 1.0 Strict//EN", "http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd"));
	    Element html = new Element("html", XHTMLNS);
	    page.addContent(html);
	    Element head = new Element("head", XHTMLNS);
	    html.addContent(head);
	    Element title = new Element("title", XHTMLNS);
	    title.setText("Compliance report with the Dimensions Conformance suite");
	    head.addContent(title);
	    Element style = new Element("style", XHTMLNS);
	    head.addContent(style);
	    Attribute styleType = new Attribute("type", "text/css");
	    style.setAttribute(styleType);
	    // The classes testOK and testFail colour the outcome cells set later.
	    style.setText("td.testOK { background: lightgreen; }\n" + "td.testFail { background: red; }");
	    Element body = new Element("body", XHTMLNS);
	    html.addContent(body);

	    Element pageH2 = new Element("h2", XHTMLNS);
	    pageH2.setText("Compliance report with the Dimensions Conformance suite");
	    body.addContent(pageH2);

	    Date d = new Date(System.currentTimeMillis());
	    // The timestamp includes milliseconds and a numeric time zone offset.
	    SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	    Element header3 = new Element("h3", XHTMLNS);
	    header3.setText("Date executed: " + dtf.format(d));
	    body.addContent(header3);

	    Element outTable = new Element("table", XHTMLNS);
	    Attribute border1 = new Attribute("border", "1");
	    outTable.setAttribute(border1);
	    body.addContent(outTable);
	    // The context is the document node, so the index's root element must be an unprefixed
	    // testcases element.
	    selTests.setContextItem(xbrl);
	    // for each URL of the conformance test files we process them
	    XdmValue lst = selTests.evaluate();
	    XdmSequenceIterator iter = lst.iterator();
	    // Timing starts after the index is loaded, so the reported total covers only test case
	    // processing.
	    long now = System.currentTimeMillis();
	    while (iter.hasNext()) {
		// for each test found in the inner list
		// Open the test case file
		String strURI = iter.next().getStringValue();
		URI uri = new URI(strURI);
		InputStream tcStream = uri.toURL().openStream();
		StreamSource fstc = new StreamSource(tcStream);
		// this set the context URL so it might resolve the relative links
		// otherwise they will break
		fstc.setSystemId(strURI);
		DocumentBuilder builder2 = XMLTools.newDocumentBuilder(proc, TreeModel.TINY_TREE, null);
		XdmNode testcases;
		try {
		    testcases = builder2.build(fstc);
		}
		finally {
		    // The stream is closed even when parsing fails; the exception then propagates to the
		    // catch blocks in main.
		    tcStream.close();
		}
		// get description of the test to be printed later
		selDesc.setContextItem(testcases);
		String description = selDesc.evaluateSingle().getStringValue();
		// Document report
		Element tr01 = new Element("tr", XHTMLNS);
		outTable.addContent(tr01);
		Element td01 = new Element("td", XHTMLNS);
		tr01.addContent(td01);
		// One row per test case, holding its description.
		td01.setText(description);
		// List of variations for this test. A variation is just a single instance document to be
		// validated and compared against.
		selVar.setContextItem(testcases);
		XdmValue vars = selVar.evaluate();
		XdmSequenceIterator iterVars = vars.iterator();
		// for each variation within this test
		while (iterVars.hasNext()) {
		    // *************************************
		    // Add display code to show variation
		    Element tr02 = new Element("tr", XHTMLNS);
		    // Each variation gets a row containing a nested table. Its first row shows the id and
		    // description, its second the outcome and TestCaseDt's result, and its third the
		    // instance file path.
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
		    // Process the variation.
		    // Get id for the variation
		    XdmNode var = (XdmNode) iterVars.next();
		    selId.setContextItem(var);
		    XdmItem idItem = selId.evaluateSingle();
		    String id = "";
		    if (idItem != null) {
			id = idItem.getStringValue();
		    }
		    // get description
		    selDesc2.setContextItem(var);
		    XdmItem descItem = selDesc2.evaluateSingle();
		    String desc = "";
		    if (descItem != null) {
			desc = descItem.getStringValue();
		    }
		    // report for variation -- Add one column to the table
		    Element td03 = new Element("td", XHTMLNS);
		    tr03.addContent(td03);
		    // testNumber + countSkiped + 1 is this variation's 1-based position across all test
		    // cases, counting skipped ones. For example, after 4 runs and 2 skips, the next
		    // variation is nº 7. The same number is checked against the -t set at 284.
		    td03.addContent(new Text("Id: " + id + " n\u00ba:" + (testNumber + countSkiped + 1)));
		    Element td04 = new Element("td", XHTMLNS);
		    td04.setText("Description: " + desc);
		    tr03.addContent(td04);
		    Element tr04 = new Element("tr", XHTMLNS);
		    table02.addContent(tr04);
		    // get the URI of the instance file to be validated
		    // Pay attention to any exclusion or inclusion
		    selFile.setContextItem(var);
		    String varF = selFile.evaluateSingle().getStringValue();
		    // String.matches requires the whole path to match the -x regular expression. An
		    // excluded variation, or one not in the -t set, still gets a row and is counted in
		    // countSkiped, but no TestCaseDt is run for it.
		    if ((excludePatterns != null && varF.matches(excludePatterns)) ||
			    (hsIncludedTests != null && !hsIncludedTests.contains(testNumber + countSkiped + 1))) {
			Element td05 = new Element("td", XHTMLNS);
			td05.setText("Execution excluded");
			tr04.addContent(td05);
			countSkiped++;
			continue;
		    }
		    // After this increment, testNumber + countSkiped equals the displayed number; the
		    // replaceErrors lookup at 320 relies on this.
		    testNumber++;
		    TestCaseDt tc = new TestCaseDt(bShowMemoryUsage, testNumber, countSkiped, props, varF);
		    // The thread is joined at once, so variations still run one at a time. If the join is
		    // interrupted, the results are read anyway.
		    Thread th = new Thread(tc);
		    th.start();
		    try {
			th.join();
		    }
		    catch (InterruptedException e) {
		    }
		    if (bShowMemoryUsage) {
			// Memory figures are taken after a GC request, so U approximates memory still
			// reachable after the test.
			System.gc();
			long total = Runtime.getRuntime().totalMemory();
			long free = Runtime.getRuntime().freeMemory();
			System.out.println("Test number: " + testNumber + " Memory at 2: T=" + total + " F=" + free + " U=" + (total - free));
		    }
		    // check results vs. expected results
		    selValues.setContextItem(var);
		    // count() is read back as a string and parsed, then intValue sizes the array. Example:
		    // one expected error and one warning give length 2, but only errors[0] is filled, so
		    // errors[1] stays null.
		    Double values = new Double(selValues.evaluateSingle().getStringValue());
		    QName[] errors = new QName[values.intValue()];
		    if (values > 0) {
			// a non valid instance document
			// get expected errors
			selRes.setContextItem(var);
			XdmValue lstResNode = selRes.evaluate();
			XdmSequenceIterator iterLst = lstResNode.iterator();
			int i = 0;
			while (iterLst.hasNext()) {
			    QNameValue q = (QNameValue) iterLst.next().getUnderlyingValue();
			    // for some tests the expected error is replaced by a fixed one
			    QName replaceWith = replaceErrors.get(testNumber + countSkiped);
			    if (replaceWith != null) {
				q = XMLTools.qnameValue(replaceWith);
			    }
			    // Rebuilt as a javax.xml.namespace.QName, whose equals compares namespace URI and
			    // local part and ignores the prefix.
			    errors[i] = new QName(q.getNamespaceURI(), q.getLocalName());
			    i++;
			}
		    }
		    // display of the results
		    if (errors.length > 0 && tc.bError) {
			// expected invalid and got invalid document
			// maybe right errror
			boolean bShowError = true;
			// TestCaseDt reports a single qError. The variation passes if that one matches any
			// expected error, and the null slots left by warnings and inconsistencies are skipped.
			for (int i = 0; i < errors.length; i++) {
			    // we detected at least one of the errors
			    if (errors[i] != null && errors[i].equals(tc.qError)) {
				Element td05 = new Element("td", XHTMLNS);
				Attribute at06 = new Attribute("class", "testOK");
				td05.setAttribute(at06);
				td05.setText("OK. Expected invalid - result is invalid - right error detected");
				tr04.addContent(td05);
				countOk++;
				bShowError = false;
				break;
			    }
			}
			if (bShowError) {
			    Element td05 = new Element("td", XHTMLNS);
			    Attribute at06 = new Attribute("class", "testFail");
			    td05.setAttribute(at06);
			    td05.setText("NOT PASS. Expected invalid - result is invalid - wrong error detected.");
			    tr04.addContent(td05);
			    countError++;
			}
		    }
		    else
		    if (errors.length > 0 && !tc.bError) {
			// expected invalid and got valid -- an error
			Element td05 = new Element("td", XHTMLNS);
			Attribute at06 = new Attribute("class", "testFail");
			td05.setAttribute(at06);
			td05.setText("NOT PASS. Expected invalid - result is valid");
			tr04.addContent(td05);
			countError++;
		    }
		    else
		    if (errors.length == 0 && tc.bError) {
			// expected valid and got invalid
			Element td05 = new Element("td", XHTMLNS);
			Attribute at06 = new Attribute("class", "testFail");
			td05.setAttribute(at06);
			td05.setText("NOT PASS. Expected valid - result is invalid");
			tr04.addContent(td05);
			countError++;
		    }
		    else
		    if (errors.length == 0 && !tc.bError) {
			// expected valid and got valid document
			Element td05 = new Element("td", XHTMLNS);
			Attribute at06 = new Attribute("class", "testOK");
			td05.setAttribute(at06);
			td05.setText("OK. Expected valid - result is valid");
			tr04.addContent(td05);
			countOk++;
		    }
		    else {
			// show unknown cases
			Element td05 = new Element("td", XHTMLNS);
			td05.setText("UNKNOWN. Expected result is " + tc.bError);
			tr04.addContent(td05);
			countError++;
		    }
		    Element td06 = new Element("td", XHTMLNS);
		    // TestCaseDt's result text goes next to the verdict whatever the outcome.
		    td06.setText(tc.result.toString());
		    tr04.addContent(td06);
		    // show file of the variation at the bottom of the column
		    Element tr05 = new Element("tr", XHTMLNS);
		    table02.addContent(tr05);
		    Element td07 = new Element("td", XHTMLNS);
		    Attribute at07 = new Attribute("colspan", "2");
		    td07.setAttribute(at07);
		    td07.setText(varF);
		    tr05.addContent(td07);
		}
	    }
	    // Summary table; the three counters add up to the number of variations seen.
	    Element table03 = new Element("table", XHTMLNS);
	    body.addContent(table03);
	    Element tr05 = new Element("tr", XHTMLNS);
	    table03.addContent(tr05);
	    Element td07 = new Element("td", XHTMLNS);
	    tr05.addContent(td07);
	    td07.setText("Not passed:");
	    Element td08 = new Element("td", XHTMLNS);
	    tr05.addContent(td08);
	    td08.setText(new Integer(countError).toString());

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
	    // Send the output to a file or just to the standard output
	    Format ft = Format.getPrettyFormat();
	    ft.setEncoding("UTF-8");
	    XMLOutputter outputter = new XMLOutputter(ft);
	    String s = outputter.outputString(page);
	    if (outputFile != null) {
		File f = new File(outputFile);
		// The writer uses UTF-8 to match the encoding declared by the outputter.
		Writer fw = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		fw.write(s);
		fw.flush();
		fw.close();
	    }
	    else {
		System.out.println(s);
	    }
	    // Print the total execution time
	    long now2 = System.currentTimeMillis();
	    // Integer division truncates to whole seconds.
	    System.out.println("Total execution time " + (now2 - now) / 1000 + "s");
	}
	catch (URISyntaxException e) {
	    // Each caught exception is printed to standard error, and the report is not written.
	    e.printStackTrace();
	}
	catch (MalformedURLException e) {
	    e.printStackTrace();
	}
	catch (IOException e) {
	    e.printStackTrace();
	}
	catch (SaxonApiException e) {
	    e.printStackTrace();
	}
	// The exit status is 0 even after a caught exception; only usage exits with -1.
	System.exit(0);
    }

}
