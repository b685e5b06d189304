/*
 * Runs the variations of an XBRL formula conformance suite and writes a pass/fail report as an
 * XHTML page, either to a file or to standard output. main reads the options and loads the suite
 * index with Saxon. It then follows each listed testcase file and, for each variation, reads the
 * expected outcome into bit flags, loads the input files into a fresh DTSContainer, validates
 * them, and compares the results or raised error codes with what was expected. The running
 * counters testNumber and countSkiped number the variations. That number drives the -r and -n
 * filters, the per-variation lookup tables, the row anchors and the failure links in the closing
 * summary.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.HasCreateFormulaParameterResolver;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLAssertionResult;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.functions.errors.XFException;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.om.xdt.errors.XDTValidationException;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.StringTokenIterator;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Content;

/**
 * Holds only static members, and main drives everything. The three tables below are looked up by a
 * variation's position in the suite, counted from the first variation and including skipped ones,
 * so their keys must follow that numbering.
 */
public class LaunchFormulaConformanceSuiteXHTML {

	/**
	 * Expected-error overrides. When a variation's 1-based number, computed before the run counter
	 * is incremented, has an entry here, that QName replaces the code read from the c:error
	 * element and becomes what any raised error is compared against.
	 */
	private static HashMap<Integer, javax.xml.namespace.QName> replaceErrors = new HashMap<Integer, javax.xml.namespace.QName>();
	/**
	 * Variation numbers for which the report's inconsistencies are not turned into exceptions; the
	 * lookup uses testNumber + countSkiped after testNumber has been incremented, which is the
	 * 1-based position.
	 */
	private static HashSet<Integer> allowInconsistencies = new HashSet<Integer>();
	/**
	 * Extra processor properties per variation, merged after the built-in defaults; the lookup key
	 * is testNumber + countSkiped + 1, taken after the increment.
	 */
	private static HashMap<Integer, Properties> testcaseProcessorProperties = new HashMap<Integer, Properties>();
	private static final String XHTMLNS = "http://www.w3.org/1999/xhtml";
	private static final String CONFORMANCE_NAMESPACE = "http://xbrl.org/2008/conformance";
	
	static {
		// Matched against the same 1-based variation numbers that the report rows show after
		// "nº:".
		allowInconsistencies.add(676);
		allowInconsistencies.add(677);
		allowInconsistencies.add(679);
	}

	/**
	 * Deferred creator of the formula parameter resolver. main puts one into each variation's
	 * processor properties under the ParameterResolver key, holding that variation's c:parameter
	 * elements, and the method receives the container to install the resolver into.
	 */
	public static class ConformanceParametersFactory implements HasCreateFormulaParameterResolver {
		/**
		 * The c:parameter elements of one variation; this is an empty sequence when the variation
		 * declares none.
		 */
		private XdmValue value;
		
		public ConformanceParametersFactory( XdmValue value ) {
			this.value = value;
		}

		@Override
		public void createAndRegisterFormulaParameterResolver( DTSContainer dts ) {
			// Wraps the stored parameter nodes in a ConformanceParameters resolver and installs it
			// in the given container.
			ConformanceParameters ccf = new ConformanceParameters( value );
			dts.installFormulaParameterResolver( ccf );
			// Releases the parameter nodes once the resolver owns them, so the factory serves a
			// single registration.
			value = null;
		}
		
	}

	/**
	 * Names of the c:result children that select how a variation is checked: an expected error
	 * code, expected assertion counts, or an expected output instance. They are compared through
	 * getNodeName, which matches on namespace and local name, not on prefix.
	 */
	private final static QName errorQName = new QName(CONFORMANCE_NAMESPACE, "c:error");
	private final static QName assertionTestQName = new QName(
			CONFORMANCE_NAMESPACE, "c:assertionTests");
	private final static QName instanceTestQName = new QName(
			CONFORMANCE_NAMESPACE, "c:instance");

	/**
	 * Its level is set from -d together with the formula and assertions loggers.
	 */
	private static final Logger log = LogManager.getLogger( LaunchConformanceSuiteXHTML.class );

	private static boolean debug = false;

	/**
	 * Prints the option summary and ends the process with status -1. Every argument check relies
	 * on this call not returning.
	 */
	public static void usage() {
		System.out
				.println("Usage: LaunchFormulaConformanceSuiteXHTML {-f {Conformance suite file}} [-m] [-x {exclusion pattern}] [-r {starting test case number} {end test case number}] [-n {test case number}] [-o {Output file}] [-d DEBUG_LEVEL]\n"
						+ "DEBUG LEVEL can be OFF,TRACE,... and applies to com.elbeno.xbrl.om.formula");
		System.exit(-1);
	}

	/**
	 * Reads the value of -p starting at args[i]. Every following argument up to the next one
	 * starting with '-' is concatenated without separators, the result is split on commas, and
	 * each key=value pair is stored, split at its first '='. Example: args -p, "a=1,", "b=2", -d
	 * with i=1 concatenates "a=1,b=2", stores a=1 and b=2, and returns 2, so the caller's i++
	 * lands on -d.
	 */
	private static int readProperties( int i, String[] args, Properties dtsProps ) {
		// With nothing after -p the index is returned unchanged; the caller has already moved past
		// -p, so this equals args.length and the option loop ends.
		if( args.length == i )
			return i;
		
		StringBuilder sb = new StringBuilder();
		int j;
		
		for( j = i; j < args.length; j++ ) {
			String argument = args[ j ].trim();
			if( argument.startsWith( "-" ) )
				break;
			else
				sb.append( argument );
		}
		
		// Points at the last argument consumed rather than at the option that stopped the scan,
		// because the caller's for loop adds one.
		i = j - 1;
		
		// Also reached when -p is directly followed by another option; usage ends the process.
		if( sb.length() == 0)
			usage();
		
		// Yields the pieces between commas as items and returns null when exhausted, which ends
		// the loop below.
		StringTokenIterator sti = new StringTokenIterator( sb.toString(), "," );
		Item itm = null;
		
		while( (itm = sti.next() ) != null ) {
			String token = itm.getStringValue();
			int idx = token.indexOf( "=" );
			
			// A piece without '=' is rejected through usage.
			if( idx < 0 )
				usage();
			
			String propName = token.substring( 0, idx );
			String propValue = token.substring( idx + 1 );
			
			dtsProps.setProperty( propName, propValue );
		}
		
		return i;
	}
	
	/**
	 * Everything runs inside one try, so a URI, I/O or Saxon failure outside a variation's own
	 * handlers ends the run without a report. testNumber counts variations that ran and
	 * countSkiped those that were excluded, so their sum is the number of variations seen so far
	 * and serves as the variation number.
	 */
	public static void main(String[] args) {
		try {
			// Start the main page.

			LinkedList<Integer> errors = new LinkedList<Integer>();

			// Create the required objects to do the work.

			String confSuiteFile = null;
			// Java regular expression from -x, matched against the whole readMeFirst URI of each
			// variation.
			String excludePatterns = null;
			String outputFile = null;
			// Level name applied to three loggers and also copied into each container's log-level
			// property; the default OFF keeps them silent.
			String debugLevel = "OFF";
			boolean bShowMemoryUsage = false;
			// countOk and countError record the outcomes of variations that ran; countSkiped
			// records the excluded ones and is shown as "Not executed".
			int countError = 0;
			int countOk = 0;
			int countSkiped = 0;
			int testNumber = 0;
			int startAt = 0;
			// Inclusive bounds set by -r, stored 0-based; the default covers every variation.
			int endsAt = Integer.MAX_VALUE;
			int testType = UNKNOWN;
			// 0-based numbers given by -n. When the list is non-empty, only these variations run,
			// and repeated -n options accumulate.
			ArrayList<Integer> testsToRun = new ArrayList<Integer>();
			// Properties given by -p. Each -p clears the earlier ones, so only the last -p takes
			// effect.
			Properties dtsProps = new Properties();

			for (int i = 0; i < args.length; i++) {
				if ("-f".equals(args[i])) {
					if (args.length <= i + 1)
						usage();

					confSuiteFile = args[++i];
				} else if ("-m".equals(args[i]))
					bShowMemoryUsage = true;
				else if ("-x".equals(args[i])) {
					if (args.length <= i + 1)
						usage();
					excludePatterns = args[++i];
				} else if ("-o".equals(args[i])) {
					if (args.length <= i + 1)
						usage();
					outputFile = args[++i];
				} else if ("-r".equals(args[i])) {
					if (args.length <= i + 2)
						usage();
					// -r takes 1-based numbers and stores them 0-based, because the exclusion test
					// compares them with testNumber + countSkiped before the increment. Example:
					// -r 5 7 runs the fifth to seventh variations, positions 4 to 6.
					startAt = Integer.parseInt(args[++i]) - 1;
					endsAt = Integer.parseInt(args[++i]) - 1;
				} else if ("-p".equals(args[i])) {
					if (args.length < i)
						usage();
					
					dtsProps.clear();
					// readProperties returns the last argument it consumed, and the loop's i++
					// then moves on to the next option.
					i = readProperties( ++i, args, dtsProps);
				} else if ("-d".equals(args[i])) {
					if (args.length <= i + 1)
						usage();
					debugLevel = args[++i];
				} else if ("-n".equals(args[i])) {
					if (args.length <= i + 1)
						usage();
					// -n 3 stores 2, which selects the third variation.
					testsToRun.add(Integer.parseInt(args[++i]) - 1);
				}
			}

			// -f is the only required option.
			if ( confSuiteFile == null )
				usage();

			// One -d value sets the formula logger, the assertions logger and this class's logger
			// alike.
			org.apache.logging.log4j.Logger formulaLog = LogManager.getLogger("com.elbeno.xbrl.om.formula");
			org.apache.logging.log4j.Logger assertionsLog = LogManager.getLogger("com.elbeno.xbrl.om.assertions");
			LogUtils.setLevel(formulaLog, Level.toLevel(debugLevel));
			LogUtils.setLevel(assertionsLog, Level.toLevel(debugLevel));
			LogUtils.setLevel( log, Level.toLevel( debugLevel ) );

			// One Saxon processor builds the index and every testcase document and compiles all
			// the XPath expressions below.
			Processor xproc = XMLTools.newProcessor( true );

			XPathCompiler xpc = xproc.newXPathCompiler();
			// Every expression compiled from xpc relies on the prefix c being bound to the
			// conformance vocabulary.
			xpc.declareNamespace("c", "http://xbrl.org/2008/conformance");

			// Load the conformance suite.

			DocumentBuilder db = XMLTools.newDocumentBuilder( xproc,
					TreeModel.TINY_TREE, null);

			// The suite index, whose documentation/testcases/testcase entries list the testcase
			// files.
			XdmNode xbrl = db.build(new File(confSuiteFile));

			// Generate a Html document to store the results.

			org.jdom.Document page = new org.jdom.Document();
			// Builds the report skeleton with JDOM as an XHTML Strict page. Its style block
			// colours result cells by class testOK or testFail. Rows are added to outTable as
			// variations run, and the summary table is appended after the loop.
			page.setDocType(new org.jdom.DocType("html",
					"-//W3C//DTD XHTML 1.0 Strict//EN",
					"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd"));
			org.jdom.Element html = new org.jdom.Element("html", XHTMLNS);
			page.addContent(html);
			org.jdom.Element head = new org.jdom.Element("head", XHTMLNS);
			html.addContent(head);
			org.jdom.Element title = new org.jdom.Element("title", XHTMLNS);
			title.setText("Compliance report with the XBRL Formula Conformance Suite");
			head.addContent(title);
			org.jdom.Element style = new org.jdom.Element("style", XHTMLNS);
			head.addContent(style);
			org.jdom.Attribute styleType = new org.jdom.Attribute("type",
					"text/css");
			style.setAttribute(styleType);
			style.setText("td.testOK { background: lightgreen; }\n"
					+ "td.testFail { background: red; }");

			org.jdom.Element body = new org.jdom.Element("body", XHTMLNS);
			html.addContent(body);

			org.jdom.Element pageH2 = new org.jdom.Element("h2", XHTMLNS);
			pageH2.setText("Compliance report with the XBRL Formula Conformance suite");
			body.addContent(pageH2);

			// Run timestamp with milliseconds and a numeric zone offset, shown in the page
			// heading.
			Date d = new Date(System.currentTimeMillis());
			SimpleDateFormat dtf = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSSZ");

			org.jdom.Element header3 = new org.jdom.Element("h3", XHTMLNS);
			header3.setText("Date executed: " + dtf.format(d));
			body.addContent(header3);

			// For each testcase file this table receives one orange header row, followed by one
			// row per variation, each wrapping a nested bordered table.
			org.jdom.Element outTable = new org.jdom.Element("table", XHTMLNS);
			org.jdom.Attribute border1 = new org.jdom.Attribute("border", "0");
			outTable.setAttribute(border1);
			body.addContent(outTable);

			// Executable objects to get data.

			// Get all the links to the testcase resources.

			XPathSelector xps = xpc
					.compile(
							"for $i in documentation/testcases/testcase return resolve-uri(concat($i/../@root,'/',$i/@uri),base-uri($i))")
					.load();
			// Each result is an absolute testcase URI: the testcase's uri attribute is appended to
			// its parent's root attribute with a '/' and resolved against the index's base URI.
			// Example: root "a" and uri "b.xml" give a/b.xml relative to the index file.
			xps.setContextItem(xbrl);

			// Compiled once and loaded once per use; each load gives a fresh selector, so a
			// context item set for one evaluation never carries over to another.
			XPathExecutable execSelExecDescription = xpc
					.compile("/c:testcase/c:description");
			XPathExecutable execSelVariation = xpc
					.compile("/c:testcase/c:variation");
			XPathExecutable execSelId = xpc.compile("@id");
			XPathExecutable execSelDescText = xpc.compile("c:description/text()");
			XPathExecutable execSelExecVariationName = xpc
					.compile("c:name/text()");
			// Absolute URI of the data child whose readMeFirst attribute is true.
			XPathExecutable execSelFirstFile = xpc
					.compile("for $i in c:data/*[xs:boolean(@readMeFirst) eq true()] return resolve-uri($i,base-uri($i))");
			// Every other data child except c:parameter, with readMeFirst absent or false, as
			// absolute URIs in document order.
			XPathExecutable execSelOtherFile = xpc
					.compile("for $i in c:data/*[(not(@readMeFirst) or false() eq xs:boolean(@readMeFirst)) and not( local-name-from-QName(node-name(.)) eq 'parameter')] return resolve-uri($i,base-uri($i))");
			// Parameter elements go to the formula parameter resolver, not to the file list.
			XPathExecutable execSelParamData = xpc
					.compile("c:data/c:parameter");

			XPathExecutable execSelResult = xpc.compile("c:result/*");
			// Valid or invalid is decided in two steps: first whether c:result has an expected
			// attribute at all, then whether it equals 'valid'. Without the attribute neither
			// VALID nor INVALID is set.
			XPathExecutable execSelResult2 = xpc
					.compile("if (exists(c:result/@expected)) then true() else false()");
			XPathExecutable execSelResult3 = xpc
					.compile("if (c:result/@expected eq 'valid') then true() else false()");

			// Loads the expected output instance named by the c:instance text, resolved against
			// that element's base URI.
			XPathExecutable execSelInstance = xpc
					.compile("doc(resolve-uri(.,base-uri(.)))");
			XPathExecutable execSelCountSatisfied = xpc
					.compile("string(./@countSatisfied)");
			XPathExecutable execSelCountNotSatisfied = xpc
					.compile("string(./@countNotSatisfied)");
			XPathExecutable execSelAssertionId = xpc
					.compile("string(./@assertionID)");

			// Execute it on the test cases.

			Iterator<XdmItem> iter = xps.iterator();
			// Timing starts after setup and index parsing, so the final figure covers only the
			// testcase loop and the writing of the report.
			long now = System.currentTimeMillis();

			// One pass per testcase file listed in the index.
			while (iter.hasNext()) {
				XdmItem item = iter.next();
				String strURI = item.getStringValue();

				URI uri = new URI(strURI);

				StreamSource fstc = null;

				try {
					// A testcase file that cannot be opened is logged and skipped. It gets no
					// report row, and its variations are counted neither as run nor as skipped.
					fstc = new StreamSource(uri.toURL().openStream());
				} catch (FileNotFoundException e) {
					log.warn("File: " + uri.toURL().toString()
							+ " cannot be oppened!\nSource document: "
							+ xbrl.getDocumentURI().toString());
					continue;
				}

				// The system id gives the built document its base URI, which the resolve-uri(...,
				// base-uri(...)) expressions need in order to resolve data file paths relative to
				// the testcase file.
				fstc.setSystemId(strURI);

				db = XMLTools
						.newDocumentBuilder(xproc, TreeModel.TINY_TREE, null);
				XdmNode testcases = db.build(fstc);

				XPathSelector selExecDescription = execSelExecDescription.load();
				selExecDescription.setContextItem( testcases );
				String description = selExecDescription.evaluateSingle()
						.getStringValue();

				// Header row for the testcase file: an orange cell whose text is the description,
				// linking to the file.
				org.jdom.Element tr01 = new org.jdom.Element("tr", XHTMLNS);
				outTable.addContent(tr01);
				org.jdom.Element td01 = new org.jdom.Element("td", XHTMLNS);
				tr01.addContent(td01);
				td01.setAttribute("style", "background: orange");
				org.jdom.Element link = new org.jdom.Element("a", XHTMLNS);
				link.setText(description);
				link.setAttribute("href", uri.toURL().toString());

				td01.addContent(link);

				XPathSelector selVariation = execSelVariation.load();
				selVariation.setContextItem( testcases );
				Iterator<XdmItem> iterVars = selVariation.iterator();
				
				// The label lets the exclusion check move to the next variation once it has
				// written its "Execution excluded" cell.
				variationLoop: while (iterVars.hasNext()) {
					// Each variation gets a row holding a nested table. Its first row carries the
					// anchor, id and description, the second the result and details, and the third
					// links to the input files.
					org.jdom.Element tr02 = new org.jdom.Element("tr", XHTMLNS);
					outTable.addContent(tr02);
					org.jdom.Element td02 = new org.jdom.Element("td", XHTMLNS);
					tr02.addContent(td02);
					org.jdom.Element table02 = new org.jdom.Element("table",
							XHTMLNS);
					td02.addContent(table02);
					org.jdom.Attribute at02 = new org.jdom.Attribute("border",
							"1");
					table02.setAttribute(at02);
					org.jdom.Attribute at03 = new org.jdom.Attribute("width",
							"100%");
					table02.setAttribute(at03);

					org.jdom.Element tr03 = new org.jdom.Element("tr", XHTMLNS);
					table02.addContent(tr03);

					XdmItem var = iterVars.next();

					XPathSelector selId = execSelId.load();

					selId.setContextItem( var );
					// A variation without an id attribute shows an empty id.
					String id = "";
					XdmItem idItem = selId.evaluateSingle();
					
					if ( idItem != null)
						id = idItem.getStringValue();

					XPathSelector selDescText = execSelDescText.load();
					selDescText.setContextItem( var );
					String desc = selDescText.evaluateSingle().getStringValue();
					XPathSelector selVarNameText = execSelExecVariationName.load();
					selVarNameText.setContextItem( var );
					
					XdmItem nameNode = selVarNameText.evaluateSingle();

					String name = null;
					
					if ( nameNode != null )
						name = nameNode.getStringValue();
					
					org.jdom.Element td03 = new org.jdom.Element("td", XHTMLNS);
					tr03.addContent(td03);
					org.jdom.Element href = new org.jdom.Element("a", XHTMLNS);
					// Anchor named with the 1-based variation number, counting skipped ones; the
					// errors list stores the same number, so the summary's failure links land
					// here.
					href.setAttribute("name", "" + (testNumber + countSkiped + 1));
					td03.addContent(href);

					td03.addContent(new org.jdom.Text("Id: " + id
							+ " nº:" + (testNumber + countSkiped + 1)
							+ (name != null ? " Name:" + name : "")));

					// "(dn)" jumps to the anchor named down, which sits in the summary's "Not
					// passed" cell.
					org.jdom.Element hrefDown = new org.jdom.Element("a", XHTMLNS);
					hrefDown.setAttribute("href", "#down");
					hrefDown.setText("(dn)");
					td03.addContent(hrefDown);

					org.jdom.Element td04 = new org.jdom.Element("td", XHTMLNS);
					td04.setText("Description: " + desc);
					tr03.addContent(td04);

					org.jdom.Element tr04 = new org.jdom.Element("tr", XHTMLNS);
					table02.addContent(tr04);

					// Outcome flags read when the result cell is built after the try. assertionOk
					// serves the assertion kinds, bValidInvalidOk the VALID and INVALID kinds, and
					// instanceEquals the formula kinds; error-code variations are judged by
					// comparing qE with errorCode.
					boolean assertionOk = false;
					boolean bValidInvalidOk = false;
					javax.xml.namespace.QName errorCode = null;

					XPathSelector selResult = execSelResult.load();
					selResult.setContextItem( var );

					XdmValue resultNode = selResult.evaluate();

					// Reset for each variation. Flags are then OR-ed in from the expected
					// attribute and from each c:result child.
					testType = UNKNOWN;

					XdmNode rNode = null;
					XdmNode errorNode = null;
					XdmNode instanceNode = null;

					// One expectation from a c:assertionTests element: the counts the suite
					// expects and, after the run, the counts the report gives. The message shows
					// both side by side.
					class ClsAssertionInfo {
						long assertionCountSatisfied = 0;
						long assertionCountNotSatisfied = 0;
						long assertionCountSatisfiedReport = 0;
						long assertionCountNotSatisfiedReport = 0;
						String assertionId = "";
					}
					Vector<ClsAssertionInfo> htAssertions = new Vector<ClsAssertionInfo>();

					XPathSelector selResult2 = execSelResult2.load();
					selResult2.setContextItem( var );

					// Example: expected='valid' with a c:instance child gives VALID | FORMULA =
					// 10, and expected='invalid' with a c:error child gives INVALID | ERROR_CODE =
					// 17.
					if (selResult2.effectiveBooleanValue()) {
						XPathSelector selResult3 = execSelResult3.load();
						selResult3.setContextItem( var );
						testType |= selResult3.effectiveBooleanValue() ? VALID : INVALID;
					}

					// A c:result may hold several children, and each adds its flag, so
					// c:assertionTests together with c:instance gives ASSERTION_PLUS_INSTANCE.
					for (XdmSequenceIterator iterator = resultNode.iterator(); iterator
							.hasNext();) {
						XdmItem itemR = iterator.next();
						rNode = (XdmNode) itemR;

						if (rNode.getNodeName().equals(errorQName)) {
							testType |= ERROR_CODE;

							errorNode = rNode;
							// The element's value is read as prefix:local, and the prefix is
							// resolved against the namespaces in scope on the c:error element. The
							// expected code is therefore a namespace-qualified QName, and the
							// prefix plays no part in QName equality.
							AtomicSequence qError = errorNode
									.getUnderlyingNode().atomize();
							String sVal = qError.getStringValue();

							int idx = sVal.indexOf(':');
							String pfx = sVal.substring(0, idx).trim();
							String local = sVal.substring(idx + 1).trim();

							String ns = XMLTools.getNamespaceURIforPrefix(pfx,
									errorNode);

							errorCode = new javax.xml.namespace.QName(ns, local, pfx);

							// The number here is testNumber + countSkiped + 1 before the
							// increment, which is this variation's 1-based position.
							javax.xml.namespace.QName replaceWith = replaceErrors.get(testNumber + countSkiped + 1);
							if (replaceWith != null) {
								errorCode = replaceWith;
							}

						} else if (rNode.getNodeName().equals(assertionTestQName)) {
							testType |= ASSERTION;
							XPathSelector selCountSatisfied = execSelCountSatisfied
									.load();
							XPathSelector selCountNotSatisfied = execSelCountNotSatisfied
									.load();
							XPathSelector selAssertionId = execSelAssertionId
									.load();

							selCountSatisfied.setContextItem( rNode );
							selCountNotSatisfied.setContextItem( rNode );
							selAssertionId.setContextItem( rNode );

							ClsAssertionInfo as = new ClsAssertionInfo();
							// Expected counts come from the countSatisfied and countNotSatisfied
							// attributes, and one entry is added per c:assertionTests element.
							as.assertionCountSatisfied = Integer.parseInt(selCountSatisfied.evaluateSingle()
											.getStringValue());
							as.assertionCountNotSatisfied = Integer.parseInt(selCountNotSatisfied
									.evaluateSingle().getStringValue());
							as.assertionId = selAssertionId.evaluateSingle()
									.getStringValue();
							
							htAssertions.add(as);
						} else if (rNode.getNodeName().equals(instanceTestQName)) {
							testType |= FORMULA;
							XPathSelector selInstance = execSelInstance.load();
							selInstance.setContextItem( rNode );
							// When several c:instance children exist, the last one read is kept.
							instanceNode = (XdmNode) selInstance
									.evaluateSingle();
						}
					}

					XPathSelector selFirstFile = execSelFirstFile.load();
					selFirstFile.setContextItem( var );
					XdmItem selFirstFileResult = selFirstFile.evaluateSingle();
					
					String varF = null;
					if (selFirstFileResult != null)
						varF = selFirstFileResult.getStringValue();
					
					XPathSelector selOtherFile = execSelOtherFile.load();
					selOtherFile.setContextItem( var );
					XdmValue selOtherFileResult = selOtherFile.evaluate();
					
					// Input file list for dts.load: the readMeFirst file first when it is present
					// and non-empty, then the other data files in document order. The capacity is
					// their exact count, for example 3 for one readMeFirst file and two others.
					ArrayList<String> varFs = new ArrayList<String>( ( (( varF != null ) && !varF.isEmpty() ) ? 1 : 0 ) + selOtherFileResult.size() ); 
					int varFidx = 0;
					
					if ( varF != null && !varF.isEmpty() )
						varFs.add( varFidx++, varF );
					
					for( int idx = 0; idx < selOtherFileResult.size(); idx++) {
						varFs.add( varFidx++, selOtherFileResult.itemAt(idx).getStringValue() );
					}

					javax.xml.namespace.QName qE = null;

					// A variation is skipped when its readMeFirst URI matches the -x expression as
					// a whole string, when its 0-based position lies outside the -r range, or when
					// -n was given and does not list it. A skipped variation gets only "Execution
					// excluded" and advances countSkiped, so numbering continues across it.
					if ((excludePatterns != null && varF != null && varF.matches(excludePatterns))
							|| (testNumber + countSkiped < startAt || testNumber + countSkiped > endsAt)
							|| (testsToRun.size() > 0 && !testsToRun.contains(testNumber + countSkiped))) {
						org.jdom.Element td05 = new org.jdom.Element("td", XHTMLNS);
						td05.setText("Execution excluded");
						tr04.addContent(td05);
						countSkiped++;
						continue variationLoop;
					}

					// Here we generate the real DTS with the validations.

					++testNumber;
					debug = testNumber == 239;

					// From here on, testNumber + countSkiped is this variation's 1-based number,
					// as used by the errors list, allowInconsistencies and the log lines.
					// resultText gathers diagnostics for the details cell; result holds the raised
					// code as prefix:local.
					StringBuilder resultText = new StringBuilder();
					StringBuilder result = new StringBuilder();

					boolean instanceEquals = false;

					try {
						// -m logs heap figures before the run and again after it, the second time
						// after a forced garbage collection, with used = total - free.
						if (bShowMemoryUsage) {
							long total = Runtime.getRuntime().totalMemory();
							long free = Runtime.getRuntime().freeMemory();

							log.info("Test number: " + (testNumber + countSkiped)
							+ " Memory at 1: " + "T=" + total + " F=" + free
							+ " U=" + (total - free) + " L=\"" + varF + "\"");
						}

						// Retrieve the parameters loaded in the test case.

						XPathSelector selParameters = execSelParamData.load();
						selParameters.setContextItem( var );

						Properties props = new Properties();
						
						// Fresh properties for each variation. The parameter factory is stored as
						// an object value, which Properties accepts through put but not through
						// setProperty.
						props.setProperty( "http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core,XBRLDimensions,XBRLFormula" );
						props.put( "http://www.reportingstandard.com/FormulaProcessor/ParameterResolver", new ConformanceParametersFactory( selParameters.evaluate() ) );
						props.setProperty( "http://www.reportingstandard.com/properties/dts-discovery-trust-namespaces-only-for-official-files", "true" );
						props.setProperty( "http://www.reportingstandard.com/properties/dts-discovery-on-different-file-names", "ignore" );
						props.setProperty( "http://www.reportingstandard.com/properties/xbrl-version", "XBRL_2_JUL_2008" );
						props.setProperty( "http://www.reportingstandard.com/properties/log-level", debugLevel );
						props.setProperty( "http://www.reportingstandard.com/FormulaProcessor/RetainAfterFormulaInstanceOnAssertionResults", "true" );

						Properties customProperties = testcaseProcessorProperties
								.get(testNumber + countSkiped + 1);

						if (customProperties != null) {
							props.putAll(customProperties);
						}
						
						// Added last, so command-line values override both the defaults above and
						// the per-variation extras on any shared key.
						props.putAll( dtsProps );						

						// Each variation gets its own container, which the finally below clears
						// whatever the outcome.
						DTSContainer dts = DTSContainer.newEmptyContainer(props);

						try {

							// The formula processor is created on the container, with the suite's
							// custom function library added, before dts.load and dts.validate are
							// called.
							ConformanceFormulasCustomFunctions cff = new ConformanceFormulasCustomFunctions();

							XBRLFormulaProcessor fp = XBRLFormulaProcessor.create( dts );
							fp.addCustomFunctionLibrary( cff );

							// A malformed data URI throws URISyntaxException here; inside the
							// variation only the Throwable handler catches it, so the variation
							// counts as failed.
							URI[] uriF = new URI[ varFs.size() ];
							int i = 0;
							for( String varFu : varFs ) {
								uriF[ i++ ] = new URI( varFu );
							}

							dts.load(uriF);

							// The container's own logger receives the -d level after loading.
							LogUtils.setLevel( dts.log, Level.toLevel( debugLevel ) );
							XBRLValidationReport report = dts.validate();
							
							// When an error code is expected, the report is searched for it first,
							// so that the error thrown is the one that matches, wherever it sits
							// among the report's exceptions. Entries with code 530 carry a
							// formula-function exception as their cause; a matching cause is
							// thrown itself, so the XFException or XFValidationException handler
							// records its code.
							if ( errorCode != null ) {
								for( XBRLValidationException ex : GeneralIterable.asIterator ( report.getExceptions() ) ) {
									if ( ex.getCode() == 530 ) {
										Throwable ex2 = ex.getCause();
										if ( ex2 instanceof XFException ) {
											XFException xfe = (XFException) ex2;
											if ( errorCode.equals( xfe.getQNameError() ) )
												throw xfe;
										}
										if ( ex2 instanceof XFValidationException ) {
											XFValidationException xfe = (XFValidationException) ex2;
											if ( errorCode.equals( xfe.getQNameError() ) )
												throw xfe;
										}
									}
									if ( errorCode.equals( ex.getQNameError() ) ) {
										throw ex; 
									}
								}
							}


							// Any remaining error in the report is thrown here and classified by
							// the handlers below. Inconsistencies also become exceptions unless
							// the variation number is in allowInconsistencies.
							report.throwExceptions();
							if ( !allowInconsistencies.contains(testNumber + countSkiped))
								report.inconsistenciesAsExceptions();

							// proc and xdt revalidate the instance the formula processor produced,
							// merging dimensional results into the core report; an error found
							// there is thrown just as for the input.
							XBRLValidationReport report2 = null;

							XBRLCoreProcessor proc = XBRLCoreProcessor.create( dts );
							XDTProcessor xdt = XDTProcessor.create( dts );

							// Masking out VALID makes an expected-valid flag irrelevant here.
							// Example: 14 (VALID | ASSERTION | FORMULA) & ~8 gives 6 and takes
							// this branch, while a set INVALID or ERROR_CODE bit leads elsewhere.
							if ((testType & ~VALID) == ASSERTION_PLUS_INSTANCE) {
								// With assertion results, the first result ID whose first result
								// retained an after-formula instance supplies the instance to
								// check, and the loop stops there; retention is requested by the
								// RetainAfterFormulaInstance property set above. Without assertion
								// results, the processor's generated instance is used.
								if ( report.assertionResultsAvailable() ) {
									// Compare the first assertion result that retained an after-formula instance.
									
									for( String asId : report.getAssertionResultIDs()) {
										XBRLAssertionResult[] asr = report.getAssertionResult( asId );
										
										if ( asr.length > 0 ) {
											XBRLInstance instance = asr[0].getAfterFormulaInstance();
											
											if ( instance != null ) {
												report2 = proc.validate( asr[0].getAfterFormulaInstance() );
												report2.throwExceptions();
												report2.inconsistenciesAsExceptions();
												
												report2.merge(xdt.validate( asr[0].getAfterFormulaInstance() ) );

												report2.throwExceptions();
												report2.inconsistenciesAsExceptions();

												// compareInstances appends its findings to
												// resultText, which ends up in the details cell.
												instanceEquals = CompareInstancesSemantically.compareInstances( asr[0].getAfterFormulaInstance(), instanceNode, resultText);
												break;
											}
										}
									}
								}
								else {
									report2 = proc.validate( report.getFormulaProcessorGeneratedInstance() );
									report2.throwExceptions();
									report2.inconsistenciesAsExceptions();

									report2.merge(xdt.validate( report.getFormulaProcessorGeneratedInstance() ) );
									report2.throwExceptions();
									report2.inconsistenciesAsExceptions();

									instanceEquals = CompareInstancesSemantically.compareInstances( report.getFormulaProcessorGeneratedInstance(), instanceNode, resultText);
								}

								boolean bAllOk = true;

								// Compares expected with reported counts for each assertion ID.
								// The first mismatch stops the loop, so later entries keep report
								// counts of 0 in the message.
								for( ClsAssertionInfo as : htAssertions ) {
									as.assertionCountNotSatisfiedReport = report
											.getCountAssertionsNotSatisfied(as.assertionId);
									as.assertionCountSatisfiedReport = report
											.getCountAssertionsSatisfied(as.assertionId);

									if (as.assertionCountSatisfiedReport != as.assertionCountSatisfied
											|| as.assertionCountNotSatisfiedReport != as.assertionCountNotSatisfied) {

										bAllOk = false;
										break;
									}
								}

								// The variation fails only when both the assertion counts and the
								// instance comparison fail; either one matching counts as a pass.
								if (!bAllOk && !instanceEquals) {
									assertionOk = false;
									++countError;
									errors.add(testNumber + countSkiped);
								} else {
									++countOk;
									assertionOk = true;
								}
							} else if ( (testType & ~VALID) == FORMULA ) {
								if ( report.assertionResultsAvailable() ) {
									String asId = report.getAssertionResultIDs().iterator().next();
									XBRLAssertionResult[] asr = report.getAssertionResult( asId );
									
									if ( asr.length > 0 ) {
										report2 = proc.validate( asr[0].getAfterFormulaInstance() );
										report2.throwExceptions();
										report2.inconsistenciesAsExceptions();
										
										report2.merge(xdt.validate( asr[0].getAfterFormulaInstance() ) );

										report2.throwExceptions();
										report2.inconsistenciesAsExceptions();

										instanceEquals = CompareInstancesSemantically.compareInstances( asr[0].getAfterFormulaInstance(), instanceNode, resultText);
										
										if ( instanceEquals )
											++countOk;
										else {
											++countError; errors.add(testNumber + countSkiped);										
										}																				
									}
									else {
										++countError; errors.add(testNumber + countSkiped);										
									}
								}
								else {
									report2 = proc.validate( report.getFormulaProcessorGeneratedInstance() );
									report2.throwExceptions();
									report2.inconsistenciesAsExceptions();

									report2.merge(xdt.validate( report.getFormulaProcessorGeneratedInstance() ) );
									report2.throwExceptions();
									report2.inconsistenciesAsExceptions();

									instanceEquals = CompareInstancesSemantically.compareInstances( report.getFormulaProcessorGeneratedInstance(), instanceNode, resultText);
									if ( instanceEquals )
										++countOk;
									else {
										++countError; errors.add(testNumber + countSkiped);										
									}																		
								}
							} else if ((testType & ERROR_CODE) == ERROR_CODE) {
								if ( report.getFormulaProcessorGeneratedInstance() != null ) {
									report2 = proc.validate( report.getFormulaProcessorGeneratedInstance() );
									report2.throwExceptions();
									report2.inconsistenciesAsExceptions();
	
									report2.merge(xdt.validate( report.getFormulaProcessorGeneratedInstance() ) );
									report2.throwExceptions();
									report2.inconsistenciesAsExceptions();

									log.trace( "Instance document generated when error code was expected" );
									
									XBRLInstance cpInstance  = null;
									
									try {
										if ( instanceNode != null ) {
											// A parse failure of the expected instance, or a
											// missing expected node, is noted in resultText
											// instead of ending the variation.
											cpInstance = new XBRLInstance(report.getFormulaProcessorGeneratedInstance().getContainer(), instanceNode.asSource(), true);
											if (log.isTraceEnabled()) {
												log.trace( "Comparing instances:" );
												log.trace( "conformance suite instance:" );
												log.trace( (new String( com.elbeno.xbrl.util.XmlFormater.format( cpInstance.generateDocNode()), "UTF-8")).toString());
											}
										}
										else {
											resultText.append("instance node is null maybe this is an aspect test that did not generate an XBRL report");
										}
									} catch (SaxonApiException e) {
										resultText.append("There is an error in the instance document in the conformance suite.\n" + instanceNode.getDocumentURI() + "\n"  + e.getMessage());
									} catch (XBRLSerializationException e) {
										resultText.append("There is an error in the instance document in the conformance suite.\n" + instanceNode.getDocumentURI() + "\n"  + e.getMessage());
									} catch ( NullPointerException e ) {
										resultText.append("There is an error in the instance document in the conformance suite.\n" + e.getMessage() );
									}
									
								}
								else {
									log.trace( "No instance document generated. May occur if the processor has validated a taxonomy" );
								}

								++countError;
								errors.add( testNumber + countSkiped );
							} else if ((testType & ~VALID) == ASSERTION ) {
								boolean bAllOk = true;

								for( ClsAssertionInfo as : htAssertions ) {
									as.assertionCountNotSatisfiedReport = report
											.getCountAssertionsNotSatisfied(as.assertionId);
									as.assertionCountSatisfiedReport = report
											.getCountAssertionsSatisfied(as.assertionId);

									if (as.assertionCountSatisfiedReport != as.assertionCountSatisfied
											|| as.assertionCountNotSatisfiedReport != as.assertionCountNotSatisfied) {
										bAllOk = false;
										break;
									}
								}

								if (bAllOk) {
									++countOk;
									assertionOk = true;
								} else {
									assertionOk = false;
									++countError;
									errors.add(testNumber + countSkiped);
								}
							} else if (testType == VALID ) {
								++countOk;
								bValidInvalidOk = true;
							} else if (testType == INVALID ) {
								if ( report.getFormulaProcessorGeneratedInstance() != null ) {
									report2 = proc.validate( report.getFormulaProcessorGeneratedInstance() );
									report2.throwExceptions();
									report2.inconsistenciesAsExceptions();					
	
									report2.merge(xdt.validate( report.getFormulaProcessorGeneratedInstance() ) );
									report2.throwExceptions();
									report2.inconsistenciesAsExceptions();
								}

								++countError;
								errors.add(testNumber + countSkiped);
								bValidInvalidOk = false;
							} else if ( testType == UNKNOWN ) {
								// No expected attribute and no recognised c:result child.
								log.error( "Unknown test case type: " + (testNumber + countSkiped) );
								instanceEquals = false;
								++countError;
								errors.add(testNumber + countSkiped);
							} else {
								// Any other combination, such as INVALID together with ASSERTION
								// (20), counts as failed.
								++countError;
								errors.add(testNumber + countSkiped);
								bValidInvalidOk = false;
							}
						}
						finally {
							// Releases the container's content for every variation, including when
							// validation throws.
							dts.clear();
						}
					} catch (XFValidationException e) {
						// Passes when the code equals the expected one, or when the expectation is
						// exactly INVALID; qE and result keep the code for the message and for the
						// later error-code check.
						qE = e.getQNameError();
						if (errorCode != null && qE.equals(errorCode)) {
							++countOk;
							bValidInvalidOk = true;
						} else if (testType == INVALID ) {
							++countOk;
							bValidInvalidOk = true;
						} else {
							++countError;
							errors.add(testNumber + countSkiped);
						}
						
						resultText.append(" ");
						resultText.append( XBRLValidationException.documentException( e ));
						resultText.append("\n");
						
						result.append(qE.getPrefix());
						result.append(":");
						result.append(qE.getLocalPart());
						
					} catch (XDTValidationException e) {
						// Dimensional errors pass only on an exact code match; an expected-invalid
						// flag alone is not enough here.
						qE = e.getQNameError();

						if (errorCode != null && qE.equals(errorCode)) {
							++countOk;
							bValidInvalidOk = true;
						} else {
							if ( log.isTraceEnabled() )
								e.printStackTrace();
							
							++countError;
							errors.add(testNumber + countSkiped);
						}

						resultText.append(" ");
						resultText.append( XBRLValidationException.documentException( e ));
						resultText.append("\n");
						result.append(qE.getPrefix());
						result.append(":");
						result.append(qE.getLocalPart());

					} catch (XBRLValidationException e) {
						// Passes on a code match, or whenever the INVALID bit is set, even
						// combined with other flags; qE may be null, so it is checked before use.
						qE = e.getQNameError();

						if (errorCode != null && qE != null && qE.equals(errorCode)) {
							++countOk;
							bValidInvalidOk = true;
						} else if ((testType & INVALID) == INVALID ) {
							++countOk;
							bValidInvalidOk = true;
						} else {
							++countError;
							errors.add(testNumber + countSkiped);
							bValidInvalidOk = false;
						}

						resultText.append(" ");
						resultText.append( XBRLValidationException.documentException( e ));
						resultText.append("\n");
						
						if (qE != null) {
							result.append(qE.getPrefix());
							result.append(":");
							result.append(qE.getLocalPart());
						}
					} catch (XFException e) {
						// Classified the same way as the generic validation errors above: a code
						// match or a set INVALID bit counts as a pass.
						qE = e.getQNameError();

						if (errorCode != null && qE != null && qE.equals(errorCode)) {
							++countOk;
							bValidInvalidOk = true;
						} else if ((testType & INVALID) == INVALID ) {
							++countOk;
							bValidInvalidOk = true;
						} else {
							++countError;
							errors.add(testNumber + countSkiped);
							bValidInvalidOk = false;
						}

						resultText.append(" ");
						resultText.append( XBRLValidationException.documentException( e ));
						resultText.append("\n");
						
						if (qE != null) {
							result.append(qE.getPrefix());
							result.append(":");
							result.append(qE.getLocalPart());
						}
						
					} catch (XBRLRuntimeException e) {

						// Always fails the variation. qE is still null here because only the other
						// handlers assign it, so result receives ':' followed by the exception's
						// description.
						++countError;
						errors.add(testNumber + countSkiped);

						resultText.append(" ");
						resultText.append( XBRLValidationException.documentException( e ));
						resultText.append("\n");
						
						result.append( (qE == null) ? "" : qE.getPrefix());
						result.append(":");
						result.append( (qE == null) ? XBRLValidationException.documentException( e ) : qE.getLocalPart());
						
					} catch (DTSDiscoveryException e) {
						// A discovery failure gives no error code to compare, so a variation that
						// expected an error code fails. Without an expected code it passes only
						// when INVALID is set.
						if (errorCode == null) {
							if ((testType & INVALID) == INVALID ) {
								++countOk;
								bValidInvalidOk = true;
							} else {
								++countError;
								errors.add(testNumber + countSkiped);
								bValidInvalidOk = false;
							}
						} else {
							++countError;
							errors.add(testNumber + countSkiped);
							bValidInvalidOk = false;
						}

						resultText.append(" ");
						resultText.append( XBRLValidationException.documentException( e ));
						resultText.append("\n");

						result.append(resultText.toString());
					} catch (LicenseVerificationException e) {
						// License and initialization failures end the whole run with status -1 and
						// write no report.
						e.printStackTrace();
						System.exit( -1 );
					} catch (XBRLInitializationException e) {
						e.printStackTrace();
						System.exit( -1 );
					} catch (NullPointerException e) {
						// Must come before the RuntimeException handler, since Java rejects a
						// subclass handler placed after its superclass's.
						if ( log.isTraceEnabled() )
							e.printStackTrace();
						
						resultText.append("NullPointerException received.");

						result.append(resultText.toString());
						++countError;
						errors.add(testNumber + countSkiped);
					} catch (RuntimeException e) {
						if ( log.isTraceEnabled() )
							e.printStackTrace();

						resultText.append("RuntimeException received.");
						resultText.append( XBRLValidationException.documentException( e ));

						result.append(resultText.toString());
						++countError;
						errors.add(testNumber + countSkiped);
					} catch (Throwable e) {
						// Catches everything else, checked exceptions included, and counts the
						// variation as failed.
						if ( log.isTraceEnabled() )
							e.printStackTrace();
						
						resultText.append("Throwable received.");
						resultText.append( XBRLValidationException.documentException( e ));

						result.append(resultText.toString());
						++countError;
						errors.add(testNumber + countSkiped);
					}

					if (bShowMemoryUsage) {
						System.gc();
						long total = Runtime.getRuntime().totalMemory();
						long free = Runtime.getRuntime().freeMemory();

						log.info("Test number: " + (testNumber + countSkiped) + " Memory at 2: "
								+ "T=" + total + " F=" + free + " U="
								+ (total - free));
					}

					// Builds the result cell. The blocks below run in order and each matching one
					// overwrites bTestOk and message, so the last match decides. Example: testType
					// 6 sets both the FORMULA and ASSERTION bits, so the assertion block's outcome
					// replaces the formula one.
					org.jdom.Element td05 = new org.jdom.Element("td", XHTMLNS);

					boolean bTestOk = false;
					String message = null;
					if ((testType & ASSERTION_PLUS_INSTANCE) == ASSERTION_PLUS_INSTANCE ) {
						bTestOk = assertionOk;
						message = "";

						for ( ClsAssertionInfo as : htAssertions ) {
							// One sentence per expected assertion, each followed by the whole of
							// resultText.
							message += bTestOk ? ("Assertion OK. Expected "
									+ as.assertionId
									+ " Count satisfied="
									+ as.assertionCountSatisfied
									+ " Count not satisfied="
									+ as.assertionCountNotSatisfied
									+ " - result is " + as.assertionId
									+ " Count satisfied="
									+ as.assertionCountSatisfiedReport
									+ " Count not satisfied="
									+ as.assertionCountNotSatisfiedReport
									+ ". " + resultText.toString()) : ("Assertion NOT PASS. Expected "
									+ as.assertionId
									+ " Count satisfied="
									+ as.assertionCountSatisfied
									+ " Count not satisfied="
									+ as.assertionCountNotSatisfied
									+ " - result is " + as.assertionId
									+ " Count satisfied="
									+ as.assertionCountSatisfiedReport
									+ " Count not satisfied="
									+ as.assertionCountNotSatisfiedReport
									+ ". " + resultText.toString());
						}
					}

					if ((testType & FORMULA ) == FORMULA) {
						bTestOk = instanceEquals;
						// The expected text is the error code if one was read, else "instance"
						// when an expected instance exists, else "valid". The result text is the
						// raised code when there was one, otherwise the comparison outcome.
						message = bTestOk ? ("Formula OK. Expected " + 
								                ((errorCode == null) ? ((instanceNode == null) ? "valid" : "instance") : (errorCode.getPrefix() + ":" + errorCode.getLocalPart())) +
								                " - result is " + ((result.length() == 0) ? (instanceEquals ? "comparison OK" : "valid") : result.toString()) + 
								                ". " + resultText.toString()) : ("Formula NOT PASS. Expected " + 
								                ((errorCode == null) ? ((instanceNode == null) ? "valid" : "instance") : (errorCode.getPrefix() + ":" + errorCode.getLocalPart())) +
								                " - result is " + ((result.length() == 0) ? (instanceEquals ? "comparison OK" : "comparison Fail") : result.toString()) + 
								                ". " + resultText.toString());
					}
					
					if ((testType & ERROR_CODE ) == ERROR_CODE) {
						// Passes when the raised code equals the expected one by namespace and
						// local part. An expected code equal to a QName with local part "null" and
						// no namespace passes when nothing was raised.
						bTestOk = (errorCode.equals(new javax.xml.namespace.QName("null")) && (qE == null)) ? true : errorCode.equals(qE);
						
						message = bTestOk ? ("Error code OK. Expected " + 
									((errorCode == null) ? ((instanceNode == null) ? "valid" : "instance") : (errorCode.getPrefix() + ":" + errorCode.getLocalPart())) +
									" - result is " + ((result.length() == 0) ? (instanceEquals ? "comparison OK" : "valid") : result.toString()) + 
									". " + resultText.toString()) : ("Error code NOT PASS. Expected " + 
								    ((errorCode == null) ? ((instanceNode == null) ? "valid" : "instance") : (errorCode.getPrefix() + ":" + errorCode.getLocalPart())) +
								    " - result is " + ((result.length() == 0) ? (instanceEquals ? "comparison OK" : "instance generated, no error code detected.") : result.toString()) + 
								    ". " + resultText.toString());
					}					
					
					if ((testType & ASSERTION ) == ASSERTION) {
						bTestOk = assertionOk;
						message = "";

						for ( ClsAssertionInfo as : htAssertions ) {
							message += bTestOk ? ("Assertion OK. Expected "
								+ as.assertionId
								+ " Count satisfied="
								+ as.assertionCountSatisfied
								+ " Count not satisfied="
								+ as.assertionCountNotSatisfied + " - result is "
								+ as.assertionId + " Count satisfied="
								+ as.assertionCountSatisfiedReport
								+ " Count not satisfied="
								+ as.assertionCountNotSatisfiedReport + ". "
								+ resultText.toString()) : ("Assertion NOT PASS. Expected "
								+ as.assertionId
								+ " Count satisfied="
								+ as.assertionCountSatisfied
								+ " Count not satisfied="
								+ as.assertionCountNotSatisfied + " - result is "
								+ as.assertionId + " Count satisfied="
								+ as.assertionCountSatisfiedReport
								+ " Count not satisfied="
								+ as.assertionCountNotSatisfiedReport + ". "
								+ resultText.toString());
						}
					}
					
					// Covers variations whose c:result gave no flag.
					if ( testType == UNKNOWN ) {
						bTestOk = false;
						message = "UNKNOWN test type.";
					}

					// INVALID, and VALID on its own, set bTestOk from bValidInvalidOk after every other block,
					// but supply a message only when none was set.
					if ((testType & INVALID ) == INVALID) {
						bTestOk = bValidInvalidOk;
						
						if ( message == null ) {
							message = resultText.length() > 0 ? resultText.toString() : "Test case detected invalid";
						}
					}

					if (testType == VALID) {
						bTestOk = bValidInvalidOk;
						
						if ( message == null ) {
							message = resultText.length() > 0 ? resultText.toString() : "Test case is valid";
						}
					}
					
					// The class attribute selects the green or red background from the page style.
					org.jdom.Attribute at06 = new org.jdom.Attribute(
							"class", bTestOk ? "testOK" : "testFail");
					td05.setAttribute(at06);
					td05.setText(message);
					tr04.addContent(td05);

					org.jdom.Element td06 = new org.jdom.Element("td", XHTMLNS);
					td06.setText(resultText.toString());
					tr04.addContent(td06);

					org.jdom.Element tr05 = new org.jdom.Element("tr", XHTMLNS);
					table02.addContent(tr05);
					org.jdom.Element td07 = new org.jdom.Element("td", XHTMLNS);
					org.jdom.Attribute at07 = new org.jdom.Attribute(
							"colspan", "2");
					td07.setAttribute(at07);
					tr05.addContent(td07);
					
					// Lists every input file, separated by line breaks. The link drops everything
					// up to the first colon while the text keeps the full URI; for example
					// file:/suite/a.xml links to /suite/a.xml.
					for( int idx = 0; idx < varFs.size(); idx++ ) {
						if ( idx > 0 ) {
							org.jdom.Element br0 = new org.jdom.Element			( "br", XHTMLNS);
							td07.addContent(br0);
						}
						
						String fileUri = varFs.get( idx );
						
						org.jdom.Element link03 = new org.jdom.Element("a",
								XHTMLNS);
						link03.setText( fileUri );
						link03.setAttribute("href", fileUri.substring( fileUri.indexOf( ':' ) + 1 ));
						
						td07.addContent(link03);
					}
				}
			}

			// Now write the table with summary.

			org.jdom.Element table03 = new org.jdom.Element("table", XHTMLNS);
			// Summary table: the failure count with a link per failed variation, then the passed
			// and skipped counts. The down anchor here is the target of every row's "(dn)" link.
			body.addContent(table03);

			org.jdom.Element tr05 = new org.jdom.Element("tr", XHTMLNS);
			table03.addContent(tr05);
			org.jdom.Element td07 = new org.jdom.Element("td", XHTMLNS);
			tr05.addContent(td07);
			td07.setText("Not passed:");
			org.jdom.Element td08 = new org.jdom.Element("td", XHTMLNS);
			tr05.addContent(td08);

			org.jdom.Element linkDownPair = new org.jdom.Element("a", XHTMLNS);
			linkDownPair.setAttribute("name", "down");
			td08.addContent(linkDownPair);

			// The number of failures, followed by links to each failed variation's anchor in the
			// order the failures occurred.
			td08.addContent(new org.jdom.Text(new Integer(countError).toString()));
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

			// Serialize to string.

			org.jdom.output.Format ft = org.jdom.output.Format
					.getPrettyFormat();
			// Pretty-printed output declared as UTF-8, matching the writer's encoding below so
			// that the declared and actual encodings agree.
			ft.setEncoding("UTF-8");
			org.jdom.output.XMLOutputter outputter = new org.jdom.output.XMLOutputter(
					ft);

			String s = outputter.outputString(page);

			// Save.

			if (outputFile != null) {

				File f = new File(outputFile);
				// Closed in finally, so the file handle is released even if writing fails; the
				// IOException then reaches main's handler.
				Writer fw = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
				try {
					fw.write(s);
					fw.flush();
				} finally {
					fw.close();
				}
			} else {
				// Without -o the page goes to standard output.
				System.out.println(s);
			}

			long now2 = System.currentTimeMillis();

			// Whole seconds by integer division; for example 2500 ms prints 2s.
			log.info("Total execution time " + (((now2 - now) / (1000))) + "s");

		} catch (URISyntaxException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (SaxonApiException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (XPathException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		// The URI, I/O and XPath errors caught above print a stack trace, write no report and
		// exit with status -1.
		System.exit(0);
	}

	/**
	 * Builds the content of the "Not passed" cell: for each failed number, a space and a link to
	 * '#' followed by the number, which is the anchor of that variation's row. Example: errors [3,
	 * 7] give " 3 7", linking to #3 and #7.
	 */
	private static Collection<Content> getErrorsCollection( LinkedList<Integer> errors) {
		ArrayList<Content> al = new ArrayList<Content>( errors.size() );
	
		for( Integer error : errors ) {
			( al ).add( new org.jdom.Text( " " ) );
			
			org.jdom.Element link = new org.jdom.Element( "a", XHTMLNS );
			link.setAttribute( "href", "#" + error );
			link.setText( "" + error );
			
			al.add( link );
		}

		return al;
	}

	// Test type flags, combined with bitwise OR.
	private static int ERROR_CODE = 1;
	/**
	 * Each kind is its own bit so kinds can combine, while UNKNOWN, 0, means no bit was set.
	 */
	private static int FORMULA = 2;
	private static int ASSERTION = 4;
	/**
	 * Must stay after FORMULA and ASSERTION, whose values it combines into 6.
	 */
	private static int ASSERTION_PLUS_INSTANCE = FORMULA | ASSERTION;
	/**
	 * VALID and INVALID come from the expected attribute; the branch checks either mask them out
	 * or test them on their own.
	 */
	private static int VALID = 8;
	private static int INVALID = 16;
	private static int UNKNOWN = 0;

}
