/*
 * Runs an XBRL table-rendering conformance suite and writes the outcome as an XHTML compliance
 * report. main reads an index document listing test-case files and evaluates each variation's
 * expected result with precompiled XPath expressions, encoding it as a bit mask in testType. It
 * then loads the variation's entry file into a fresh DTSContainer configured with fixed and
 * per-test properties, validates it and lays out its tables. Thrown exceptions or the comparison
 * helpers decide pass or fail. compareTableModel and its helpers walk expected and produced
 * table-model trees level by level, prepending reasons to a shared StringBuilder, while
 * compareInstances matches formula output fact by fact. Pass and fail counters and the list of
 * failed test numbers feed a summary table written to a file or standard output.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.HasCreateFormulaParameterResolver;
import com.elbeno.xbrl.om.XBRLCoreProcessor;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.XMLDocumentImpl;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLAssertionResult;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLSerializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.formula.XBRLFormulaProcessor;
import com.elbeno.xbrl.om.formula.errors.XFValidationException;
import com.elbeno.xbrl.om.formula.functions.errors.XFException;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLDimensionsContainer;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLFact;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLFactNonNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactNumeric;
import com.elbeno.xbrl.om.instance.XBRLFactTuple;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.instance.XBRLNumber;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.instance.XBRLScenario;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.table.XBRLTableProcessor;
import com.elbeno.xbrl.om.table.definition.XBRLTable;
import com.elbeno.xbrl.om.table.layout.XBRLTableLayout;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.om.xdt.errors.XDTValidationException;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.XMLTools;
import com.elbeno.xbrl.util.XmlFormater;
import com.rs.lic.LicenseVerificationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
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

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.StringTokenIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Holds only static state and static methods; main is the entry point and ends every run through
 * System.exit.
 */
public class LaunchTableConformanceSuiteXHTML {

	/**
	 * Keys are the one-based test number shown as "nº" in the report, because main looks them up
	 * after incrementing testNumber. Each value is merged over the DTS properties for that test
	 * only. One Properties object is shared by many keys, so changing an entry in it changes every
	 * test mapped to it.
	 */
	private static HashMap<Integer,Properties> specialPropertiesByTestCase = new HashMap<Integer, Properties>();

	private static final String XHTMLNS = "";
	/**
	 * Each QName below is compared by namespace and local name against the children of c:result,
	 * and each match sets one bit of testType in main.
	 */
	private static final String CONFORMANCE_NAMESPACE = "http://xbrl.org/2008/conformance";
	private static final QName errorQName = new QName(CONFORMANCE_NAMESPACE,"c:error"); 
	private static final QName assetionTestQName = new QName(CONFORMANCE_NAMESPACE,"c:assertionTests");
	private static final QName instanceTestQName = new QName(CONFORMANCE_NAMESPACE,"c:instance");
	private static final QName tableTestQName = new QName(CONFORMANCE_NAMESPACE,"t:table");
	private static final Logger log = LogManager.getLogger(LaunchTableConformanceSuiteXHTML.class);
	private static boolean debug = false;
	/**
	 * Namespace of the table-model documents; every element lookup in the table comparison helpers
	 * builds its QNames with it.
	 */
	private static final String TableModelNS = "http://xbrl.org/2014/table/model";
	// Layout properties overriding the defaults for specific test case numbers
	static{
		// A single Properties instance carrying only the layout date format, registered under many
		// test numbers below.
		Properties specialDateFormat = new Properties();
		specialDateFormat.setProperty("com.elbeno.xbrl.om.table.layout.dateConstraintFormat", "yyyy-MM-dd'T'HH:mm:ss'Z'");
		specialPropertiesByTestCase.put(91, specialDateFormat);
		specialPropertiesByTestCase.put(92, specialDateFormat);
		specialPropertiesByTestCase.put(93, specialDateFormat);
		specialPropertiesByTestCase.put(94, specialDateFormat);
		specialPropertiesByTestCase.put(95, specialDateFormat);
		specialPropertiesByTestCase.put(96, specialDateFormat);

		specialPropertiesByTestCase.put(135, specialDateFormat);
		specialPropertiesByTestCase.put(136, specialDateFormat);

		specialPropertiesByTestCase.put(138, specialDateFormat);
		specialPropertiesByTestCase.put(141, specialDateFormat);
		specialPropertiesByTestCase.put(143, specialDateFormat);
		specialPropertiesByTestCase.put(142, specialDateFormat);
		specialPropertiesByTestCase.put(144, specialDateFormat);

		specialPropertiesByTestCase.put(148, specialDateFormat);
		specialPropertiesByTestCase.put(149, specialDateFormat);
		specialPropertiesByTestCase.put(150, specialDateFormat);
		specialPropertiesByTestCase.put(151, specialDateFormat);
		specialPropertiesByTestCase.put(152, specialDateFormat);
		specialPropertiesByTestCase.put(153, specialDateFormat);
		
		specialPropertiesByTestCase.put(337, specialDateFormat);
		specialPropertiesByTestCase.put(338, specialDateFormat);
		specialPropertiesByTestCase.put(339, specialDateFormat);
		specialPropertiesByTestCase.put(340, specialDateFormat);
		specialPropertiesByTestCase.put(341, specialDateFormat);
		specialPropertiesByTestCase.put(342, specialDateFormat);
		
		// Date-only format combined with the raw-date flag; used by its own pair of tests.
		Properties specialDateFormat2 = new Properties();
		specialDateFormat2.setProperty("com.elbeno.xbrl.om.table.layout.dateConstraintFormat", "yyyy-MM-dd");
		specialDateFormat2.setProperty("com.elbeno.xbrl.om.table.layout.useRawDateAndDoNotSubstract24H", "true");
		specialPropertiesByTestCase.put(224, specialDateFormat2);
		specialPropertiesByTestCase.put(225, specialDateFormat2);
		
		// Turns off empty row cells in the layout for the tests listed after it.
		Properties produceEmptyCellsForEmptyRows = new Properties();
		produceEmptyCellsForEmptyRows.setProperty("com.elbeno.xbrl.om.table.layout.produceEmptyRowCells", "false");
		specialPropertiesByTestCase.put(18, produceEmptyCellsForEmptyRows);
		specialPropertiesByTestCase.put(26, produceEmptyCellsForEmptyRows);
		specialPropertiesByTestCase.put(27, produceEmptyCellsForEmptyRows);
		specialPropertiesByTestCase.put(28, produceEmptyCellsForEmptyRows);
		specialPropertiesByTestCase.put(29, produceEmptyCellsForEmptyRows);
		specialPropertiesByTestCase.put(126, produceEmptyCellsForEmptyRows);

		specialPropertiesByTestCase.put(326, produceEmptyCellsForEmptyRows);
		
		// HashMap.put replaces any earlier value for a key, so a test that needs two settings from
		// different groups gets its own Properties object holding both, as here for 137.
		Properties specialTestCase137 = new Properties();
		specialTestCase137.setProperty("com.elbeno.xbrl.om.table.layout.dateConstraintFormat", "yyyy-MM-dd'T'HH:mm:ss'Z'");
		specialTestCase137.setProperty("com.elbeno.xbrl.om.table.layout.produceEmptyRowCells", "false");
		specialPropertiesByTestCase.put(137, specialTestCase137);

		// Enables open cells in layout for the tests registered below; several later combined
		// objects repeat this setting for the same reason as test 137.
		Properties produceOpenCells = new Properties();
		produceOpenCells.setProperty("com.elbeno.xbrl.om.table.layout.produceOpenCells", "true");
		specialPropertiesByTestCase.put(127, produceOpenCells);
		specialPropertiesByTestCase.put(320, produceOpenCells);
		specialPropertiesByTestCase.put(322, produceOpenCells);
		specialPropertiesByTestCase.put(323, produceOpenCells);
		specialPropertiesByTestCase.put(324, produceOpenCells);
		specialPropertiesByTestCase.put(325, produceOpenCells);
		specialPropertiesByTestCase.put(328, produceOpenCells);
		specialPropertiesByTestCase.put(329, produceOpenCells);
		specialPropertiesByTestCase.put(331, produceOpenCells);
		specialPropertiesByTestCase.put(334, produceOpenCells);
		specialPropertiesByTestCase.put(350, produceOpenCells);
		specialPropertiesByTestCase.put(355, produceOpenCells);

		Properties produceOnlyOneTable = new Properties();
		produceOnlyOneTable.setProperty("com.elbeno.xbrl.om.table.layout.produceOnlyOneTable", "1");
		specialPropertiesByTestCase.put(285, produceOnlyOneTable);

		// Combined settings for 318: axis order, open cells and the empty-fact-cell flag together.
		Properties specialTestCase318 = new Properties();
		specialTestCase318.setProperty("com.elbeno.xbrl.om.table.layout.axisOrder", "x,y");
		specialTestCase318.setProperty("com.elbeno.xbrl.om.table.layout.produceOpenCells", "true");
		specialTestCase318.setProperty("com.elbeno.xbrl.om.table.layout.procuceEmptyFactCell", "false");
		specialPropertiesByTestCase.put(318, specialTestCase318);

		Properties specialTestCase321 = new Properties();
		specialTestCase321.setProperty("com.elbeno.xbrl.om.table.layout.dateConstraintFormat", "yyyy-MM-dd'T'HH:mm:ss'Z'");
		specialTestCase321.setProperty("com.elbeno.xbrl.om.table.layout.produceOpenCells", "true");
		specialPropertiesByTestCase.put(321, specialTestCase321);

		Properties specialTestCase330 = new Properties();
		specialTestCase330.setProperty("com.elbeno.xbrl.om.table.layout.ignoreGroupsWithTypedDimensionAndValue", "true");
		specialTestCase330.setProperty("com.elbeno.xbrl.om.table.layout.produceOpenCells", "true");
		specialPropertiesByTestCase.put(330, specialTestCase330);

		// Tests 16 and 17 share an object that sets the axis order to "y" and enables open cells.
		Properties axisOrder16and17 = new Properties();
		axisOrder16and17.setProperty("com.elbeno.xbrl.om.table.layout.axisOrder", "y");
		axisOrder16and17.setProperty("com.elbeno.xbrl.om.table.layout.produceOpenCells", "true");
		specialPropertiesByTestCase.put(16, axisOrder16and17);
		specialPropertiesByTestCase.put(17, axisOrder16and17);
	}
	/**
	 * Bit flags OR-ed into testType for each variation. Example: expected="invalid" with a c:error
	 * child gives INVALID|ERROR_CODE = 16|1 = 17, and a variation with both c:assertionTests and
	 * c:instance gives 4|2 = 6, which equals ASSERTION_PLUS_INSTANCE.
	 */
	private static int ERROR_CODE = 1;
	private static int FORMULA = 2;
	private static int ASSERTION = 4;
	private static int ASSERTION_PLUS_INSTANCE = FORMULA | ASSERTION;
	private static int VALID = 8;
	private static int INVALID = 16;
	private static int TABLE = 32;
	/**
	 * UNKNOWN is 0, so masked checks of the form (testType & X) == X never select it; main tests
	 * it only with ==.
	 */
	private static int UNKNOWN = 0;

	/**
	 * Carries one variation's c:parameter nodes into the container. main stores an instance in the
	 * DTS properties, and createAndRegisterFormulaParameterResolver wraps the captured nodes in a
	 * ConformanceParameters and installs it on the given container.
	 */
	public static class ConformanceParametersFactory implements HasCreateFormulaParameterResolver{
		private XdmValue value;

		public ConformanceParametersFactory(XdmValue value) {
			super();
			this.value = value;
		}

		/* (non-Javadoc)
		 * @see com.elbeno.xbrl.om.HasCreateFormulaParameterResolver#createAndRegisterFormulaParameterResolver(com.elbeno.xbrl.om.DTSContainer)
		 */
		@Override
		public void createAndRegisterFormulaParameterResolver(DTSContainer dts) {
			// After installation the field is cleared, so the factory no longer holds the
			// parameter nodes; a second call would hand null to ConformanceParameters.
			ConformanceParameters ccf = new ConformanceParameters(value);
			dts.installFormulaParameterResolver(ccf);
			value = null;
		}

	}

	/**
	 * Prints the command syntax and ends the process with status -1. The option parser relies on
	 * it never returning, so it does not read a missing option value after calling it.
	 */
	public static void usage(){
		System.out.println("Usage: LaunchTableConformanceSuiteXHTML {-f {Conformance suite file}} [-m] [-x {exclusion pattern}] [-r {starting test case number} {end test case number}] [-n {test case number}] [-o {Output file}] [-d {DEBUG_LEVEL}]\n" +
				"DEBUG LEVEL can be OFF,TRACE,... and applies to com.elbeno.xbrl.om.table");
		System.exit(-1);
	}

	/**
	 * Options: -f index file (required), -m memory logging, -x regex that skips variations whose
	 * entry-file URI matches, -r first and last test number (inclusive), -n one test number
	 * (repeatable), -o output file, -d log level, and -p comma-separated name=value DTS
	 * properties. Unrecognised arguments are ignored.
	 */
	public static void main(String[] args) {
		try {
			// One-based numbers of failed tests, in run order; they become links in the summary
			// row.
			LinkedList<Integer> errors = new LinkedList<Integer>();
			String confSuiteFile = null;
			String excludePatterns = null;
			String outputFile = null;
			String debugLevel = "OFF";
			boolean bShowMemoryUsage = false;
			Properties dtsProps = new Properties();
			// testNumber counts executed variations and countSkiped counts excluded ones, so their
			// sum is the position of the current variation across the whole suite.
			int countError = 0;
			int countOk = 0;
			int countSkiped = 0;
			int testNumber = 0;
			int startAt = 0;
			// Integer.MAX_VALUE as the default end means that with no -r switch no variation is
			// excluded by position.
			int endsAt = Integer.MAX_VALUE;
			int testType = UNKNOWN;
			ArrayList<Integer> testsToRun = new ArrayList<Integer>();
			for(int i = 0; i < args.length; i++){
				if("-f".equals(args[i])){
					if(args.length <= i + 1){
						usage();
					}
					i++;
					confSuiteFile = args[i];
				}else if("-m".equals(args[i])){
					bShowMemoryUsage = true;
				}else if("-x".equals(args[i])){
					if(args.length <= i + 1){
						usage();
					}
					i++;
					excludePatterns = args[i];
				}else if("-o".equals(args[i])){
					if(args.length <= i + 1){
						usage();
					}
					i++;
					outputFile = args[i];
				}else if("-r".equals(args[i])){
					if(args.length <= (i + 2)){
						usage();
					}
					i++;
					// Stored zero-based: "-r 5 10" keeps 4 and 9, which the exclusion test
					// compares against testNumber+countSkiped before it is incremented, so
					// variations nº5 to nº10 run.
					startAt = Integer.parseInt(args[i]) - 1;
					i++;
					endsAt = Integer.parseInt(args[i]) - 1;					
				}else if("-p".equals(args[i])){
					if(args.length < i){
						usage();
					}
					i++;
					// A later -p replaces the properties of an earlier one. readProperties returns
					// the index of the last token it consumed, so this loop's own i++ lands on the
					// next option.
					dtsProps.clear();
					i = readProperties(i,args,dtsProps);
				}else if("-d".equals(args[i])){
					if(args.length <= i + 1){
						usage();
					}
					i++;
					debugLevel = args[i];
				}else if("-n".equals(args[i])){
					if(args.length <= i + 1){
						usage();
					}
					i++;
					// Zero-based like -r; a non-empty list restricts the run to exactly these
					// variations.
					testsToRun.add(Integer.parseInt(args[i]) - 1);
				}
			}
			if(confSuiteFile == null){
				usage();
			}
			// The table package logger and this class's logger share the -d level; log4j's
			// Level.toLevel returns DEBUG for a name it does not recognise.
			Logger log1 = LogManager.getLogger("com.elbeno.xbrl.om.table");
			LogUtils.setLevel(log1, Level.toLevel(debugLevel));
			LogUtils.setLevel(log, Level.toLevel(debugLevel));
			Processor xproc = XMLTools.newProcessor(false);
			XPathCompiler xpc = xproc.newXPathCompiler();
			// Only the prefix c is declared, so the per-variation expressions address conformance
			// elements through it, while the index query uses unprefixed names and therefore
			// matches elements in no namespace.
			xpc.declareNamespace("c", CONFORMANCE_NAMESPACE);
			DocumentBuilder db = XMLTools.newDocumentBuilder(xproc, TreeModel.TINY_TREE, null);
			XdmNode xbrl = db.build(new File(confSuiteFile));
			// Report skeleton: html, head with title and CSS, and body holding outTable, to which
			// each test case and each variation appends rows.
			Document page = new Document();
			page.setDocType(new DocType("html"));
			Element html = new Element("html",XHTMLNS);
			page.addContent(html);
			Element head = new Element("head",XHTMLNS);
			html.addContent(head);
			Element title = new Element("title",XHTMLNS);
			title.setText("Compliance report with the XBRL Table Rendering Conformance Suite");
			head.addContent(title);
			Element style = new Element("style",XHTMLNS);
			head.addContent(style);
			Attribute styleType = new Attribute("type", "text/css");
			style.setAttribute(styleType);
			// The testOK and testFail classes are chosen for each variation's verdict cell from
			// bTestOk.
			style.setText("td.testOK { background: lightgreen; }\n" +
					"td.testFail { background: red; }");
			Element body = new Element("body",XHTMLNS);
			html.addContent(body);
			Element pageH2 = new Element("h2",XHTMLNS);
			pageH2.setText("Compliance report with the XBRL Table Rendering Conformance suite");
			body.addContent(pageH2);
			Date d = new Date(System.currentTimeMillis());
			SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			Element header3 = new Element("h3",XHTMLNS);
			header3.setText("Date executed: " + dtf.format(d));
			body.addContent(header3);
			Element outTable = new Element("table",XHTMLNS);
			Attribute border = new Attribute("border", "0");
			outTable.setAttribute(border);
			body.addContent(outTable);
			// Each testcase/@uri is resolved against its own element's base URI, giving one
			// absolute URI string per test-case file in index order.
			XPathSelector xps = xpc.compile("for $i in testcases/testcase return resolve-uri($i/@uri,base-uri($i))").load();
			xps.setContextItem(xbrl);	
			// Expressions are compiled once here and loaded into a fresh XPathSelector at each
			// use, since a selector carries its own context item while an executable can be
			// reused.
			XPathExecutable execSelExecDescription = xpc.compile("/c:testcase/c:description");
			XPathExecutable execSelVariation = xpc.compile("/c:testcase/c:variation");
			XPathExecutable execSelId = xpc.compile("@id");
			XPathExecutable execSelDescText = xpc.compile("c:description/text()");
			XPathExecutable execSelExecVariationName = xpc.compile("c:name/text()");
			// Entry file marked readMeFirst; execSelFirstFileAlt is the fallback that lists every
			// data child when none is marked.
			XPathExecutable execSelFirstFile = xpc.compile("for $i in c:data/*[@readMeFirst = true()] return resolve-uri($i,base-uri($i))");
			XPathExecutable execSelParamData = xpc.compile("c:data/c:parameter");
			XPathExecutable execSelFirstFileAlt = xpc.compile("for $i in c:data/* return resolve-uri($i,base-uri($i))");
			XPathExecutable execSelResult = xpc.compile("c:result/*");
			// Reports whether c:result has an expected attribute at all; execSelResult3 then
			// separates "valid" from any other value, which main treats as invalid.
			XPathExecutable execSelResult2 = xpc.compile("if (exists(c:result/@expected)) then true() else false()");
			XPathExecutable execSelResult3 = xpc.compile("if (c:result/@expected eq 'valid') then true() else false()");
			// Dereferences the document whose location is the text of the c:instance or t:table
			// element, resolved against that element's base URI.
			XPathExecutable execSelInstance = xpc.compile("doc(resolve-uri(.,base-uri(.)))");
			XPathExecutable execSelTable = xpc.compile("doc(resolve-uri(.,base-uri(.)))");
			// string() of an absent attribute is the empty string; the result is parsed as an
			// integer in main.
			XPathExecutable execSelCountSatisfied = xpc.compile("string(./@countSatisfied)");
			XPathExecutable execSelCountNotSatisfied = xpc.compile("string(./@countNotSatisfied)");
			XPathExecutable execSelAssertionId = xpc.compile("string(./@assertionID)");

			Iterator<XdmItem> iter = xps.iterator();
			// Start time for the total execution time logged at the end.
			long now = System.currentTimeMillis();
			while(iter.hasNext()){
				XdmItem item = iter.next();
				String strURI = item.getStringValue();
				URI uri = new URI(strURI);
				StreamSource fstc = null;
				try{
					// A test-case file that cannot be opened is logged and skipped without a
					// report row and without changing any counter.
					fstc = new StreamSource(uri.toURL().openStream());
				}catch (FileNotFoundException e) {
					log.warn("File: " + uri.toURL().toString() + " cannot be oppened!\nSource document: " + xbrl.getDocumentURI().toString());
					continue;
				}

				// Setting the system id gives the test-case document a base URI, which base-uri()
				// in the data and result expressions needs to resolve relative paths against the
				// test-case location.
				fstc.setSystemId(strURI);
				DocumentBuilder db2 = XMLTools.newDocumentBuilder(xproc, TreeModel.TINY_TREE, null);
				XdmNode testcases = db2.build(fstc);
				XPathSelector selExecDescription = execSelExecDescription.load();
				selExecDescription.setContextItem(testcases);

				String description = selExecDescription.evaluateSingle().getStringValue();
				// Orange header row per test-case file, linking its description to the file.
				Element tr01 = new Element("tr",XHTMLNS);
				outTable.addContent(tr01);
				Element td01 = new Element("td",XHTMLNS);
				tr01.addContent(td01);
				td01.setAttribute("style","background: orange");
				Element link = new Element("a",XHTMLNS);
				link.setText(description);
				link.setAttribute("href",uri.toURL().toString());
				td01.addContent(link);

				XPathSelector selVariation = execSelVariation.load();
				selVariation.setContextItem(testcases);

				Iterator<XdmItem> iterVars = selVariation.iterator();
				// Each variation gets a nested bordered table with three rows: id and description,
				// verdict and diagnostics, and a link to the entry file.
				while(iterVars.hasNext()){
					Element tr02 = new Element("tr",XHTMLNS);
					outTable.addContent(tr02);
					Element td02 = new Element("td",XHTMLNS);
					tr02.addContent(td02);
					Element table02 = new Element("table",XHTMLNS);
					td02.addContent(table02);
					Attribute at02 = new Attribute("border","1");
					table02.setAttribute(at02);
					Attribute at03 = new Attribute("width","100%");
					table02.setAttribute(at03);
					Element tr03 = new Element("tr",XHTMLNS);
					table02.addContent(tr03);
					XdmItem var = iterVars.next();

					XPathSelector selId = execSelId.load();
					selId.setContextItem(var);
					String id = "";
					XdmItem idItem = selId.evaluateSingle();
					if(idItem != null){
						id = idItem.getStringValue();
					}

					XPathSelector selDescText = execSelDescText.load();
					selDescText.setContextItem(var);
					String desc = selDescText.evaluateSingle().getStringValue();

					XPathSelector selVarNameText = execSelExecVariationName.load();
					selVarNameText.setContextItem(var);
					XdmItem nameNode = selVarNameText.evaluateSingle();
					String name = null;
					if(nameNode != null){
						name = nameNode.getStringValue();
					}

					XPathSelector selFirstFile = execSelFirstFile.load();
					selFirstFile.setContextItem(var);
					XdmItem selFirstFileResult = selFirstFile.evaluateSingle();
					Element td03 = new Element("td",XHTMLNS);
					tr03.addContent(td03);
					Element href = new Element("a",XHTMLNS);
					// The anchor name is the one-based position across the suite, skipped
					// variations included, which is the same number later stored in errors, so
					// summary links "#n" jump here; the "(dn)" link jumps to the summary's "down"
					// anchor.
					href.setAttribute("name",""+(testNumber+countSkiped + 1));
					td03.addContent(href);
					td03.addContent(new Text("Id: " + id + " nº:" + (testNumber+countSkiped + 1) + ((name != null) ? " Name:" + name : "")));
					Element hrefDown = new Element("a",XHTMLNS);
					hrefDown.setAttribute("href","#down");
					hrefDown.setText("(dn)");
					td03.addContent(hrefDown);
					Element td04 = new Element("td",XHTMLNS);
					td04.setText("Description: " + desc);
					tr03.addContent(td04);

					Element tr04 = new Element("tr",XHTMLNS);
					table02.addContent(tr04);

					// Per-variation outcome flags, recreated for every variation and read when the
					// verdict cell is built.
					boolean assertionOk = false;
					boolean bValidInvalidOk = false;
					javax.xml.namespace.QName errorCode = null;
					XPathSelector selResult = execSelResult.load();
					selResult.setContextItem(var);
					XdmValue resultNode = selResult.evaluate();
					// Reset so bits from the previous variation do not carry over.
					testType = UNKNOWN;
					XdmNode rNode = null;
					XdmNode instanceNode = null;
					XdmNode tableNode = null;
					// Expected satisfied and not-satisfied counts for one assertion id from the
					// suite, plus the counts the validation report returns for that id; the two
					// pairs are compared field by field.
					class ClsAssertionInfo{
						long assertionCountSatisfied = 0;
						long assertionCountNotSatisfied = 0;
						long assertionCountSatisfiedReport = 0;
						long assertionCountNotSatisfiedReport = 0;
						String assertionId = "";
					}

					Vector<ClsAssertionInfo> htAssertions = new Vector<ClsAssertionInfo>();

					XPathSelector selResult2 = execSelResult2.load();
					selResult2.setContextItem(var);
					// With no expected attribute neither VALID nor INVALID is set, so the type
					// comes only from the children of c:result.
					if(selResult2.effectiveBooleanValue()){
						XPathSelector selResult3 = execSelResult3.load();
						selResult3.setContextItem(var);
						testType |= (selResult3.effectiveBooleanValue() ? VALID : INVALID);
					}

					// Each child of c:result adds its bit. Several c:assertionTests accumulate in
					// htAssertions, while a repeated c:error, c:instance or t:table keeps only the
					// last one seen.
					XdmSequenceIterator iterator = resultNode.iterator();
					while(iterator.hasNext()){
						XdmItem itemR = iterator.next();
						rNode = (XdmNode)itemR;
						if(rNode.getNodeName().equals(errorQName)){
							testType |= ERROR_CODE;
							XdmNode errorNode = rNode;
							// The error text is split at its first colon, e.g. "p:local" gives
							// prefix "p" and local part "local", and the prefix is resolved
							// against the namespaces in scope on c:error. javax QName equality
							// ignores the prefix, so later matches compare namespace and local
							// part only.
							net.sf.saxon.om.AtomicSequence qError = errorNode.getUnderlyingNode().atomize();
							String sVal = qError.getStringValue();
							int idx = sVal.indexOf(':');
							String pfx = sVal.substring(0,idx).trim();
							String local = sVal.substring(idx + 1).trim();
							String ns = XMLTools.getNamespaceURIforPrefix(pfx, errorNode);
							errorCode = new javax.xml.namespace.QName(ns,local,pfx);
						}else if(rNode.getNodeName().equals(assetionTestQName)){
							testType |= ASSERTION;
							XPathSelector selCountSatisfied = execSelCountSatisfied.load();
							XPathSelector selCountNotSatisfied = execSelCountNotSatisfied.load();
							XPathSelector selAssertionId = execSelAssertionId.load();
							selCountSatisfied.setContextItem(rNode);
							selCountNotSatisfied.setContextItem(rNode);
							selAssertionId.setContextItem(rNode);
							ClsAssertionInfo asi = new ClsAssertionInfo();
							asi.assertionCountSatisfied = Integer.parseInt(selCountSatisfied.evaluateSingle().getStringValue());
							asi.assertionCountNotSatisfied = Integer.parseInt(selCountNotSatisfied.evaluateSingle().getStringValue());
							asi.assertionId = selAssertionId.evaluateSingle().getStringValue();
							htAssertions.add(asi);
						}else if(rNode.getNodeName().equals(instanceTestQName)){
							testType |= FORMULA;
							XPathSelector selInstance = execSelInstance.load();
							selInstance.setContextItem(rNode);
							// The expected instance document that formula output is compared
							// against.
							instanceNode = (XdmNode) selInstance.evaluateSingle();
						}else if(rNode.getNodeName().equals(tableTestQName)){
							testType |= TABLE;
							XPathSelector selTable = execSelTable.load();
							selTable.setContextItem(rNode);
							tableNode = (XdmNode) selTable.evaluateSingle();
						}
					}
					String varF = null;

					if(selFirstFileResult != null){
						varF = selFirstFileResult.getStringValue();
					}
					if(varF == null || varF.trim().isEmpty()){
						XPathSelector selFirstFileAlt = execSelFirstFileAlt.load();
						selFirstFileAlt.setContextItem(var);
						XdmValue lstX = selFirstFileAlt.evaluate();
						// With zero or several unmarked data files the variation has no single
						// entry file; the error is logged with the zero-based position and varF
						// becomes the empty string.
						if(lstX.size() != 1){
							log.error("Test number: " + (testNumber + countSkiped) + " conformance suite error. Multiple files exist in the test case and none of them are marked as readMeFirst=true()");
							varF = "";
						}else{
							varF = lstX.itemAt(0).getStringValue();
						}
					}

					javax.xml.namespace.QName qE = null;
					// Exclusion uses the zero-based position before testNumber is incremented. A
					// variation is skipped when its entry file matches -x, lies outside the -r
					// range, or is missing from a non-empty -n list. Example: with "-n 3" only the
					// variation at position 2 runs, and it is reported as nº3.
					if( ((excludePatterns != null) && 
							varF.matches(excludePatterns)) 
							|| (testNumber + countSkiped) < startAt 
							|| (testNumber + countSkiped) > endsAt
							|| ((testsToRun.size() > 0) 					/** use -n switches to run specific tests */
									&&  (testsToRun.contains(testNumber + countSkiped) == false) )) {/** use -n switches to run specific tests */
						Element td05 = new Element("td",XHTMLNS);
						td05.setText("Execution excluded");
						tr04.addContent(td05);
						countSkiped++;
					}else{
						// From here testNumber+countSkiped equals the one-based number shown in
						// the report, and that value is what errors receives.
						testNumber++;								
						debug = (testNumber == 41);
						// resultText collects free-form diagnostics for the second cell; result
						// holds the error code actually raised, as "prefix:local", or a diagnostic
						// when there is no code.
						StringBuilder resultText = new StringBuilder();
						StringBuilder result = new StringBuilder();
						boolean instanceEquals = false;
						boolean tableEquals = false;
						try{
							if(bShowMemoryUsage){
								long total = Runtime.getRuntime().totalMemory();
								long free = Runtime.getRuntime().freeMemory();
								log.info("Test number: " + (testNumber + countSkiped) + " Memory at 1: T=" + total + " F=" + free + " U=" + (total - free) + " L=\"" + varF + "\"");
							}

							XPathSelector selParameters = execSelParamData.load();
							selParameters.setContextItem(var);

							// Order matters: command-line -p properties go in first, the fixed
							// settings below override them, and the per-test special properties
							// override both.
							Properties props = new Properties();
							props.putAll(dtsProps);
							props.setProperty("http://www.reportingstandard.com/properties/processors-sequence","XBRL21Core,XBRLDimensions,XBRLFormula,XBRLTable");
							// The factory receives this variation's c:parameter nodes and installs
							// them on the container created just below.
							props.put("http://www.reportingstandard.com/FormulaProcessor/ParameterResolver", new ConformanceParametersFactory(selParameters.evaluate()));
							props.setProperty("http://www.reportingstandard.com/properties/dts-discovery-trust-namespaces-only","true");
							props.setProperty("http://www.reportingstandard.com/properties/dts-discovery-on-different-file-names","ignore");
							props.setProperty("http://www.reportingstandard.com/properties/xbrl-version","XBRL_2_JUL_2008");
							props.setProperty("http://www.reportingstandard.com/FormulaProcessor/RetainAfterFormulaInstanceOnAssertionResults","true");

							Properties special = specialPropertiesByTestCase.get(testNumber + countSkiped);
							if(special != null){
								props.putAll(special);
							}

							// A new container is created for each variation, so no loaded
							// documents or results are shared between tests.
							DTSContainer dts = DTSContainer.newEmptyContainer(props); 
							XBRLInstance loadedInstance = null;
							ConformanceFormulasCustomFunctions cff = new ConformanceFormulasCustomFunctions();

							// The formula processor and the custom function library are attached
							// to the container before the entry file is loaded.
							XBRLFormulaProcessor fp = XBRLFormulaProcessor.create(dts);
							fp.addCustomFunctionLibrary(cff);
							URI uriF = new URI(varF);
							XBRLDocument loadedDocument = dts.load(uriF);
							// When the entry file is not an instance, for example a taxonomy,
							// loadedInstance stays null and table layout below receives a null
							// root.
							if(loadedDocument instanceof XBRLInstance){
								loadedInstance = (XBRLInstance) loadedDocument;
							}
							XBRLValidationReport report = dts.validate();
							// With an expected error code, the report's exceptions are scanned and
							// the first one carrying that code is thrown, so the catch blocks
							// below count it as a pass. For exceptions whose code is 530, the
							// cause is also inspected, because an XFException or
							// XFValidationException there carries its own QName.
							if(errorCode != null){
								for (XBRLValidationException ex : GeneralIterable.asIterator(report.getExceptions())) {
									if(ex.getCode() == 530){
										Throwable ex2 = ex.getCause();
										if(ex2 instanceof XFException){
											XFException xfe = (XFException) ex2;
											if(errorCode.equals(xfe.getQNameError())){
												throw xfe;
											}
										}
										if(ex2 instanceof XFValidationException){
											XFValidationException xfe = (XFValidationException) ex2;
											if(errorCode.equals(xfe.getQNameError())){
												throw xfe;
											}
										}

									}
									if(errorCode.equals(ex.getQNameError()) ){
										throw ex;
									}
								}
							}
							// Every structural table of every table is laid out against the loaded
							// instance so that layout errors surface as exceptions. resetLayout
							// runs in finally so no layout state stays on a table even when layout
							// throws.
							XBRLTableProcessor tProc = XBRLTableProcessor.create(dts);
							// The instance under evaluation is set only for the layout loop and
							// cleared in finally, whether or not layout succeeds.
							dts.setUnderEvaluationInstance(loadedInstance);
							try{
								Iterator<XBRLTable> tables = tProc.getTables();
								for (XBRLTable table : GeneralIterable.asIterator(tables)) {
									for (XBRLStructuralTable stTable : table.getTableSet()) {
										XBRLTableLayout tl = stTable.getLayoutTable();
										try{
											tl.layout((loadedInstance == null) ? null : loadedInstance.getInstanceRootNode(),  null, null);
										}finally{
											stTable.resetLayout();
										}
									}
								}
							}finally{
								dts.setUnderEvaluationInstance(null);
							}
							// Validation errors not thrown by the scan above are raised now, after
							// layout, and then inconsistencies are raised as exceptions; either
							// way control passes to the catch blocks.
							report.throwExceptions();
							report.inconsistenciesAsExceptions();
							XBRLValidationReport report2 = null;
							XBRLCoreProcessor proc = XBRLCoreProcessor.create(dts);
							XDTProcessor xdt = XDTProcessor.create(dts);
							// Branches compare testType with ==, so each one handles exactly one
							// combination of bits; any other combination reaches the final else
							// and counts as a failure.
							if(testType == ASSERTION_PLUS_INSTANCE){
								if(report.assertionResultsAvailable()){
									// The generated instance of the first assertion result id
									// whose first result has one is validated with the core and
									// dimension processors, compared with the expected instance,
									// and then the loop stops.
									for (String asId : report.getAssertionResultIDs()) {
										XBRLAssertionResult[] asr = report.getAssertionResult(asId);
										if(asr.length > 0){
											XBRLInstance instance1 = asr[0].getAfterFormulaInstance();
											if(instance1 != null){
												report2 = proc.validate(asr[0].getAfterFormulaInstance());
												report2.throwExceptions();
												report2.inconsistenciesAsExceptions();
												report2.merge(xdt.validate(asr[0].getAfterFormulaInstance()));
												report2.throwExceptions();
												report2.inconsistenciesAsExceptions();
												instanceEquals = compareInstances(asr[0].getAfterFormulaInstance(),instanceNode,resultText);
												break;
											}
										}
									}
								}else{
									report2 = proc.validate(report.getFormulaProcessorGeneratedInstance());
									report2.throwExceptions();
									report2.inconsistenciesAsExceptions();
									report2.merge(xdt.validate(report.getFormulaProcessorGeneratedInstance()));
									report2.throwExceptions();
									report2.inconsistenciesAsExceptions();
									instanceEquals = compareInstances(report.getFormulaProcessorGeneratedInstance(),instanceNode,resultText);
								}

								// The test fails only when both checks fail: an assertion count
								// mismatch with an equal instance, or matching counts with a
								// differing instance, still counts as passed.
								boolean bAllOk = true;
								for (ClsAssertionInfo as : htAssertions) {
									as.assertionCountNotSatisfiedReport = report.getCountAssertionsNotSatisfied(as.assertionId);
									as.assertionCountSatisfiedReport = report.getCountAssertionsSatisfied(as.assertionId);
									if(as.assertionCountSatisfiedReport != as.assertionCountSatisfied || as.assertionCountNotSatisfiedReport != as.assertionCountNotSatisfied){
										bAllOk = false;
										break;
									}
								}
								if((bAllOk == false) && (instanceEquals == false)){
									assertionOk = false;
									countError++;
									errors.add(testNumber + countSkiped);
								}else{
									countOk++;
									assertionOk = true;
								}
							}else if(testType == FORMULA){
								if(report.assertionResultsAvailable()){
									// Only the first assertion result id is examined when
									// assertion results exist.
									String asId = report.getAssertionResultIDs().iterator().next();
									XBRLAssertionResult[] asr = report.getAssertionResult(asId);
									if(asr.length > 0){
										report2 = proc.validate(asr[0].getAfterFormulaInstance());
										report2.throwExceptions();
										report2.inconsistenciesAsExceptions();
										report2.merge(xdt.validate(asr[0].getAfterFormulaInstance()));
										report2.throwExceptions();
										report2.inconsistenciesAsExceptions();
										instanceEquals = compareInstances(asr[0].getAfterFormulaInstance(),instanceNode,resultText);
										if(instanceEquals){
											countOk++;
										}else{
											countError++;
											errors.add(testNumber + countSkiped);
										}
									}else{
										countError++;
										errors.add(testNumber + countSkiped);
									}
								}else{
									report2 = proc.validate(report.getFormulaProcessorGeneratedInstance());
									report2.throwExceptions();
									report2.inconsistenciesAsExceptions();
									report2.merge(xdt.validate(report.getFormulaProcessorGeneratedInstance()));
									report2.throwExceptions();
									report2.inconsistenciesAsExceptions();
									instanceEquals = compareInstances(report.getFormulaProcessorGeneratedInstance(),instanceNode,resultText);
									if(instanceEquals){
										countOk++;
									}else{
										countError++;
										errors.add(testNumber + countSkiped);
									}
								}
							}else if(testType == TABLE){
								// The table model built from the container is compared with the
								// expected t:table document.
								tableEquals = compareTableModel(tableNode,dts,loadedInstance,resultText);
								if(tableEquals){
									countOk++;
								}else{
									countError++;
									errors.add(testNumber + countSkiped);
								}
							}else if((testType & ERROR_CODE) == ERROR_CODE){
								if(report.getFormulaProcessorGeneratedInstance() != null){
									report2 = proc.validate(report.getFormulaProcessorGeneratedInstance());
									report2.throwExceptions();
									report2.inconsistenciesAsExceptions();
									report2.merge(xdt.validate(report.getFormulaProcessorGeneratedInstance()));
									report2.throwExceptions();
									report2.inconsistenciesAsExceptions();
									log.trace("Instance document generated when error code was expected");
									XBRLInstance cpInstance = null;
									try {
										if(instanceNode != null){
											cpInstance = new XBRLInstance(report.getFormulaProcessorGeneratedInstance().getContainer(), instanceNode.asSource(), true);
											if(log.isTraceEnabled()){
												log.trace("Comparing instances:");
												log.trace("conformance suite instance:");
												log.trace(new String(XmlFormater.format(cpInstance.generateDocNode()), "UTF-8").toString());
											}	
										}else{
											resultText.append("instance node is null maybe this is an aspect test that did not generate an XBRL report");
										}
									} catch (SaxonApiException e ) {
										resultText.append("There is an error in the instance document in the conformance suite.\n" + 
												instanceNode.getDocumentURI() + "\n" + e.getMessage());
									} catch (XBRLSerializationException e) {
										resultText.append("There is an error in the instance document in the conformance suite.\n" + 
												instanceNode.getDocumentURI() + "\n" + e.getMessage());
									} catch(NullPointerException e){
										resultText.append("There is an error in the instance document in the conformance suite.\n" + e.getMessage());
									}									
								}else{
									log.trace("No instance document generated. May occur if the processor has validated a taxonomy");
								}
								countError++;
								errors.add(testNumber + countSkiped);
							}else if(testType == ASSERTION){
								boolean bAllOk = true;
								for (ClsAssertionInfo as : htAssertions) {
									as.assertionCountNotSatisfiedReport = report.getCountAssertionsNotSatisfied(as.assertionId);
									as.assertionCountSatisfiedReport = report.getCountAssertionsSatisfied(as.assertionId);
									if(as.assertionCountSatisfiedReport != as.assertionCountSatisfied || as.assertionCountNotSatisfiedReport != as.assertionCountNotSatisfied){
										bAllOk = false;
										break;
									}
								}
								if(bAllOk){
									countOk++;
									assertionOk = true;
								}else{
									assertionOk = false;
									countError++;
									errors.add(testNumber + countSkiped);
								}
							}else if(testType == VALID){
								countOk++;
								bValidInvalidOk = true;
							}else if(testType == INVALID){
								resultText.append("Invalidity not detected.");
								countError++;
								errors.add(testNumber + countSkiped);
								bValidInvalidOk = false;
							}else if(testType == UNKNOWN){
								log.error("Unknown test case type: " + (testNumber + countSkiped));
								instanceEquals = false;
								countError++;
								errors.add(testNumber + countSkiped);
							}else {
								countError++;
								errors.add(testNumber + countSkiped);
								bValidInvalidOk = false;
							}
							dts.clear();
						}catch(XFValidationException e){
							qE = e.getQNameError();
							if((errorCode != null) && 
									qE.equals(errorCode)) {
								countOk++;
							}else{
								countError++;
								errors.add(testNumber + countSkiped);
							}
							resultText.append(" ");
							resultText.append(XBRLValidationException.documentException(e));
							resultText.append("\n");
							result.append(qE.getPrefix());
							result.append(":");
							result.append(qE.getLocalPart());
						}catch(XDTValidationException e){
							qE = e.getQNameError();
							if((errorCode != null) && 
									qE.equals(errorCode)) {
								countOk++;
							}else{
								countError++;
								errors.add(testNumber + countSkiped);
							}
							resultText.append(" ");
							resultText.append(XBRLValidationException.documentException(e));
							resultText.append("\n");
							result.append(qE.getPrefix());
							result.append(":");
							result.append(qE.getLocalPart());
						}catch(XBRLValidationException e){
							qE = e.getQNameError();
							if((errorCode != null) && (qE != null) &&
									qE.equals(errorCode)) {
								countOk++;
								bValidInvalidOk = true;
							}else if((testType & INVALID) == INVALID){
								countOk++;
								bValidInvalidOk = true;
							}else{
								countError++;
								errors.add(testNumber + countSkiped);
								bValidInvalidOk = false;
							}
							resultText.append(" ");
							resultText.append(XBRLValidationException.documentException(e));
							resultText.append("\n");
							if(qE != null){
								result.append(qE.getPrefix());
								result.append(":");
								result.append(qE.getLocalPart());								
							}
						}catch(XFException e){
							qE = e.getQNameError();
							if((errorCode != null) && (qE != null) &&
									qE.equals(errorCode)) {
								countOk++;
								bValidInvalidOk = true;
							}else if((testType & INVALID) == INVALID){
								countOk++;
								bValidInvalidOk = true;
							}else{
								countError++;
								errors.add(testNumber + countSkiped);
								bValidInvalidOk = false;
							}
							resultText.append(" ");
							resultText.append(XBRLValidationException.documentException(e));
							resultText.append("\n");
							if(qE != null){
								result.append(qE.getPrefix());
								result.append(":");
								result.append(qE.getLocalPart());								
							}
						}catch (XBRLRuntimeException e) {
							// With an expected error code, the runtime exception passes only if its
							// wrapped validation error carries that code. Without one, only an
							// expected="invalid" variation passes. Without a wrapped code qE is null,
							// so the result reads ":" followed by the exception text.
							if(errorCode == null){
								if((testType & INVALID) == INVALID) {
									countOk++;
									bValidInvalidOk = true;
								}else{
									countError++;
									errors.add(testNumber + countSkiped);
									bValidInvalidOk = false;
								}								
							}else{
								qE = (e.getValidationException() == null) ? null : e.getValidationException().getQNameError();
								if(errorCode.equals(qE)){
									countOk++;
									bValidInvalidOk = true;
								}else{
									countError++;
									errors.add(testNumber + countSkiped);
									bValidInvalidOk = false;
								}
							}
							resultText.append(" ");
							resultText.append(XBRLValidationException.documentException(e));
							resultText.append("\n");
							result.append((qE == null) ? "" : qE.getPrefix());
							result.append(":");
							result.append((qE == null) ? XBRLValidationException.documentException(e) : qE.getLocalPart());
						}catch(DTSDiscoveryException e){
							if(errorCode == null){
								if((testType & INVALID) == INVALID) {
									countOk++;
									bValidInvalidOk = true;
								}else{
									countError++;
									errors.add(testNumber + countSkiped);
									bValidInvalidOk = false;
								}
							}else{
								countError++;
								errors.add(testNumber + countSkiped);
								bValidInvalidOk = false;
							}
							resultText.append(" ");
							resultText.append(XBRLValidationException.documentException(e));
							resultText.append("\n");
							result.append(resultText.toString());
						}catch (LicenseVerificationException e) {
							e.printStackTrace();
							System.exit(-1);
						} catch (XBRLInitializationException e) {
							e.printStackTrace();
							System.exit(-1);
						}catch(NullPointerException e){
							resultText.append("NullPointerException received.");
							result.append(resultText.toString());
							countError++;
							errors.add(testNumber + countSkiped);
							if(log.isTraceEnabled()){
								e.printStackTrace();
							}
						}catch(RuntimeException e){
							resultText.append("RuntimeException received.");
							resultText.append(XBRLValidationException.documentException(e));
							result.append(resultText.toString());
							countError++;
							errors.add(testNumber + countSkiped);
							if(log.isTraceEnabled()){
								e.printStackTrace();
							}
						}catch(Throwable e){
							resultText.append("Throwable received.");
							resultText.append(XBRLValidationException.documentException(e));
							result.append(resultText.toString());
							countError++;
							errors.add(testNumber + countSkiped);
							if(log.isTraceEnabled()){
								e.printStackTrace();
							}
						}
						// The second memory reading is taken after a GC request, so it reflects
						// what the test left reachable.
						if(bShowMemoryUsage){
							System.gc();
							long total = Runtime.getRuntime().totalMemory();
							long free = Runtime.getRuntime().freeMemory();
							log.info("Test number: " + (testNumber + countSkiped) + " Memory at 2: T=" + total + " F=" + free + " U=" + (total - free));
						}

						// The checks below run in sequence and each matching one overwrites
						// bTestOk and message, so the last match decides the verdict. The VALID
						// and INVALID checks come last: they replace bTestOk but keep an existing
						// message. Example: type 17 takes its message from the error-code check
						// and its colour from bValidInvalidOk.
						Element td05 = new Element("td",XHTMLNS);
						boolean bTestOk = false;
						String message = null;
						// For type 6 this block, the FORMULA block and the ASSERTION block all
						// match, so the final message and verdict come from the ASSERTION block.
						if((testType & ASSERTION_PLUS_INSTANCE)  == ASSERTION_PLUS_INSTANCE){
							bTestOk = assertionOk;
							message = "";
							for (ClsAssertionInfo as : htAssertions){
								message += ((bTestOk) ? "Assertion OK. Expected " + as.assertionId + " Count satisfied=" + as.assertionCountSatisfied + " Count not satisfied=" + as.assertionCountNotSatisfied + " - result is " + as.assertionId + " Count satisfied=" + as.assertionCountSatisfiedReport + " Count not satisfied=" + as.assertionCountNotSatisfiedReport + ". " + resultText.toString() : "Assertion NOT PASS. Expected " + as.assertionId + " Count satisfied=" + as.assertionCountSatisfied + " Count not satisfied=" + as.assertionCountNotSatisfied + " - result is " + as.assertionId + " Count satisfied=" + as.assertionCountSatisfiedReport + " Count not satisfied=" + as.assertionCountNotSatisfiedReport + ". " + resultText.toString());
							}
						}
						if((testType & FORMULA)  == FORMULA){
							bTestOk = instanceEquals;
							message = ((bTestOk) ? "Formula OK. Expected " + (errorCode == null ? ((instanceNode == null) ? "valid" : "instance") : errorCode.getPrefix() + ":" + errorCode.getLocalPart()) + " - result is " + ((result.length() == 0) ? ((instanceEquals) ? "comparison OK" : "valid") : result.toString()) + ". " + resultText.toString().trim() : "Formula NOT PASS. Expected " + (errorCode == null ? ((instanceNode == null) ? "valid" : "instance") : errorCode.getPrefix() + ":" + errorCode.getLocalPart()) + " - result is " + ((result.length() == 0) ? ((instanceEquals) ? "comparison OK" : "comparison Fail") : result.toString()) + ". " + resultText.toString().trim());
						}
						if((testType & ERROR_CODE) == ERROR_CODE){
							// ERROR_CODE is set only together with errorCode, so errorCode is not
							// null here; qE is null when nothing was thrown, giving false.
							bTestOk = errorCode.equals(qE);
							message = ((bTestOk) ? "Error code OK. Expected " + (errorCode == null ? ((instanceNode == null) ? "valid" : "instance") : errorCode.getPrefix() + ":" + errorCode.getLocalPart()) + " - result is " + ((result.length() == 0) ? ((instanceEquals) ? "comparison OK" : "valid") : result.toString()) + ". " + resultText.toString().trim() : "Error code NOT PASS. Expected " + (errorCode == null ? ((instanceNode == null) ? "valid" : "instance") : errorCode.getPrefix() + ":" + errorCode.getLocalPart()) + " - result is " + ((result.length() == 0) ? ((instanceEquals) ? "comparison OK" : "No error code detected.") : result.toString()) + ". " + resultText.toString().trim());
						}
						if((testType & ASSERTION)  == ASSERTION){
							bTestOk = assertionOk;
							message = "";
							for (ClsAssertionInfo as : htAssertions){
								message += ((bTestOk) ? "Assertion OK. Expected " + as.assertionId + " Count satisfied=" + as.assertionCountSatisfied + " Count not satisfied=" + as.assertionCountNotSatisfied + " - result is " + as.assertionId + " Count satisfied=" + as.assertionCountSatisfiedReport + " Count not satisfied=" + as.assertionCountNotSatisfiedReport + ". " + resultText.toString().trim() : "Assertion NOT PASS. Expected " + as.assertionId + " Count satisfied=" + as.assertionCountSatisfied + " Count not satisfied=" + as.assertionCountNotSatisfied + " - result is " + as.assertionId + " Count satisfied=" + as.assertionCountSatisfiedReport + " Count not satisfied=" + as.assertionCountNotSatisfiedReport + ". " + resultText.toString().trim());
							}
						}
						if((testType & TABLE)  == TABLE){
							bTestOk = tableEquals;
							message = ((bTestOk) ? "Table OK. Expected model and produced model matches" : "Table NOT PASS. Expected model and produced model mistmatch");
						}
						if(testType == UNKNOWN){
							bTestOk = false;
							message = "UNKNOWN test type.";
						}
						if((testType & INVALID) == INVALID){
							bTestOk = bValidInvalidOk;
							if(message == null){
								message = ((resultText.length() > 0) ? resultText.toString() : "Test case detected invalid");
							}
						}
						if((testType & VALID) == VALID){
							bTestOk = bValidInvalidOk;
							if(message == null){
								message = ((resultText.length() > 0) ? resultText.toString() : "Test case is valid");
							}
						}
						Attribute at06 = new Attribute("class",bTestOk ? "testOK" : "testFail");
						td05.setAttribute(at06);
						td05.setText(message);
						tr04.addContent(td05);
						Element td06 = new Element("td",XHTMLNS);
						// Second cell: the trimmed diagnostics, shown for passes and failures
						// alike.
						td06.setText(resultText.toString().trim());
						tr04.addContent(td06);
					}
					// This row is added for executed and excluded variations alike. The link
					// replaces the scheme before the first colon with "xbrl:", e.g.
					// "file:/s/a.xml" becomes "xbrl:/s/a.xml".
					Element tr05 = new Element("tr",XHTMLNS);
					table02.addContent(tr05);
					Element td07 = new Element("td",XHTMLNS);
					Attribute at07 = new Attribute("colspan","2");
					td07.setAttribute(at07);
					tr05.addContent(td07);
					Element link03 = new Element("a",XHTMLNS);
					link03.setText(varF);
					link03.setAttribute("href","xbrl:" + varF.substring(varF.indexOf(':') + 1));
					td07.addContent(link03);
				}
			}
			// Summary table: failed count with the "down" anchor and a link per failed test, then
			// passed and not-executed counts.
			Element table03 = new Element("table",XHTMLNS);
			body.addContent(table03);
			Element tr05 = new Element("tr",XHTMLNS);
			table03.addContent(tr05);
			Element td07 = new Element("td",XHTMLNS);
			tr05.addContent(td07);
			td07.setText("Not passed:");

			Element td08 = new Element("td",XHTMLNS);
			tr05.addContent(td08);
			Element linkDownPair = new Element("a",XHTMLNS);
			linkDownPair.setAttribute("name","down");
			td08.addContent(linkDownPair);
			td08.addContent(new Text((new Integer(countError)).toString()));
			td08.addContent(getErrorsCollection(errors));

			Element tr06 = new Element("tr",XHTMLNS);
			table03.addContent(tr06);
			Element td09 = new Element("td",XHTMLNS);
			tr06.addContent(td09);
			td09.setText("Passed:");
			Element td10 = new Element("td",XHTMLNS);
			tr06.addContent(td10);
			td10.setText((new Integer(countOk)).toString());

			Element tr07 = new Element("tr",XHTMLNS);
			table03.addContent(tr07);
			Element td11 = new Element("td",XHTMLNS);
			tr07.addContent(td11);
			td11.setText("Not executed:");
			Element td12 = new Element("td",XHTMLNS);
			tr07.addContent(td12);
			td12.setText((new Integer(countSkiped)).toString());

			// Pretty-printed UTF-8 text, written to the -o file or to standard output.
			Format ft = Format.getPrettyFormat();
			ft.setEncoding("UTF-8");
			XMLOutputter outputter = new XMLOutputter(ft);
			String s = outputter.outputString(page);
			if(outputFile != null){
				File f = new File(outputFile);
				OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
				fw.write(s);
				fw.flush();
				fw.close();
			}else{
				System.out.println(s);
			}
			long now2 = System.currentTimeMillis();
			log.info("Total execution time " + ((now2 - now) / 1000) + "s");
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SaxonApiException e) {
			e.printStackTrace();
		} catch (XPathException e) {
			e.printStackTrace();
		}
		// Status 0 also after the handled failures above; only usage, license and initialization
		// failures exit with -1.
		System.exit(0);
	}


	/**
	 * Produces a space followed by a link for each failed number; e.g. [3, 7] yields " 3 7",
	 * linking to #3 and #7, which are the anchors set per variation in main.
	 */
	private static Collection<org.jdom.Content> getErrorsCollection(LinkedList<Integer> errors) {
		ArrayList<org.jdom.Content> al = new ArrayList<org.jdom.Content>(errors.size());
		Iterator<Integer> iterError = errors.iterator();
		while(iterError.hasNext()){
			Integer error = iterError.next();
			al.add(new Text(" "));
			Element link = new Element("a",XHTMLNS);
			link.setAttribute("href","#" + error);
			link.setText("" + error);
			al.add(link);
		}
		return al;
	}

	/**
	 * i is the index just after "-p". Following arguments are trimmed and joined with no separator
	 * until one starts with "-", then split on commas into name=value pairs. Example: "-p a=1, b=2
	 * -d OFF" joins to "a=1,b=2", sets a and b, and returns the index of "b=2" so the caller's i++
	 * reaches "-d".
	 */
	private static int readProperties(int i, String[] args, Properties dtsProps) {
		// With "-p" as the last argument nothing is read and i is returned unchanged, which ends
		// the caller's loop.
		if(args.length == i){
			return i;
		}
		StringBuffer sb = new StringBuffer();
		int j;
		String argument;
		for(j = i; j < args.length; j++){
			argument = args[j].trim();
			if(argument.startsWith("-")){
				break;
			}else{
				sb.append(argument);
			}
		}
		i = j - 1;
		// No value tokens after -p is a usage error.
		if(sb.length() == 0){
			usage();
		}
		StringTokenIterator sti = new StringTokenIterator(sb.toString(), ",");
		Item itm = null;
		while((itm = sti.next()) != null){
			String token = itm.getStringValue();
			// Splits at the first '=', so a value may itself contain '='; a token without '=' is a
			// usage error.
			int idx = token.indexOf("=");
			if(idx < 0){
				usage();
			}
			String propName = token.substring(0, idx);
			String propValue = token.substring(idx + 1);
			dtsProps.setProperty(propName,propValue);
		}
		return i;
	}


	/**
	 * Loads the table-model schema into a schema-aware processor and re-parses the expected model
	 * through a validator so its values are typed. It then builds the produced model of the first
	 * table from getTables in the same way and hands both to the node comparison. Returns true
	 * when nothing is expected and no table exists, and false when no table exists or building the
	 * produced model fails.
	 */
	private static boolean compareTableModel(XdmNode tableNode, DTSContainer dts,XBRLInstance loadedInstance, StringBuilder resultText) throws LicenseVerificationException, XBRLValidationException, XFException {
		XBRLTableProcessor tableProc = XBRLTableProcessor.create(dts);
		if(tableProc == null){
			resultText.insert(0, "No table processor instance created ");
			return false;
		}
		// The instance under evaluation is set for model creation and cleared in the finally block
		// on every exit path.
		dts.setUnderEvaluationInstance(loadedInstance);
		try{
			if(tableNode == null && tableProc.getTables().hasNext() == false){
				resultText.insert(0, "Nothing generated and nothing to compare with ");
				return true; 
			}
			Processor proc2 = DTSContainer.getCompatibleProcessor(dts.getConfiguration(), true);
			try {
				// The schema location is resolved through the configuration's URI resolver; a
				// failure is recorded in resultText and comparison continues without that schema.
				proc2.getSchemaManager().load(dts.getConfiguration().getUnderlyingConfiguration().getURIResolver().resolve("http://www.xbrl.org/2014/tablemodel.xsd", null));
			} catch (net.sf.saxon.s9api.SaxonApiException e1) {
				resultText.append(e1.getMessage());
				e1.printStackTrace();
			} catch (TransformerException e1) {
				resultText.append(e1.getMessage());
				e1.printStackTrace();
			}
			DocumentBuilder db2 = XMLTools.newDocumentBuilder(proc2, TreeModel.TINY_TREE, proc2.getSchemaManager().newSchemaValidator());
			try {
				// If schema validation of the expected model fails, the untyped node is kept and
				// the message recorded.
				tableNode = db2.build(tableNode.asSource());
			} catch (net.sf.saxon.s9api.SaxonApiException e1) {
				resultText.append(e1.getMessage());
				e1.printStackTrace();
			}
			java.util.Iterator<XBRLTable> iterator = GeneralIterable.asIterator(tableProc.getTables()).iterator();
			if(iterator.hasNext()){
				XBRLTable t = iterator.next();
				XMLDocumentImpl docModel = tableProc.createModel(t);

				DocumentBuilder db = XMLTools.newDocumentBuilder(proc2, TreeModel.TINY_TREE, proc2.getSchemaManager().newSchemaValidator());
				try {
					XdmNode newDoc = db.build(docModel.getDocumentImpl());
					return compareTableModel(tableNode, newDoc, resultText,dts);
				} catch (net.sf.saxon.s9api.SaxonApiException e) {
					resultText.append(e.getMessage());
					Processor proc = DTSContainer.getCompatibleProcessor(dts.getConfiguration(), false);
					DocumentBuilder db3 = XMLTools.newDocumentBuilder(proc, TreeModel.TINY_TREE, null);
					try {
						XdmNode newDoc = db3.build(docModel.getDocumentImpl());
						return compareTableModel(tableNode, newDoc, resultText,dts);
					} catch (net.sf.saxon.s9api.SaxonApiException e1) {
						resultText.append(e1.getMessage());
						e1.printStackTrace();
					}
				}
			}
		}finally{
			dts.setUnderEvaluationInstance(null);
		}
		return false;
	}

	/**
	 * Handles a missing expected model: passes only when the produced model is also null.
	 * Otherwise both roots are located and the comparison starts at the tableModel elements.
	 */
	private static boolean compareTableModel(XdmNode tableNode, XdmNode producedModel, StringBuilder resultText,DTSContainer dts) {
		boolean bRetVal = false;
		if(tableNode == null){
			bRetVal = (producedModel == null);
			if(bRetVal){
				resultText.insert(0, "Both documents are null ");
			}else{
				resultText.insert(0, (tableNode == null ? "Conformance model" : (producedModel == null) ? "Produced model" : "XX" ) + " is null ");
			}
			return bRetVal;
		}
		// Only the expected side passes through skipComments, stepping over leading non-element
		// siblings.
		XdmNode nodeTable = skipComments(rootNode(tableNode));
		XdmNode nodeProduced = rootNode(producedModel);
		bRetVal = compareTableModelNodes(nodeTable,nodeProduced,resultText,dts);
		if(bRetVal){
			resultText.insert(0, "Equal models ");
		}
		return bRetVal;
	}

	/**
	 * For a document node, returns the first descendant tableModel element; any other node is
	 * returned unchanged.
	 */
	private static XdmNode rootNode(XdmNode node){
		if(node.getNodeKind() == XdmNodeKind.DOCUMENT){
			node = (XdmNode) node.axisIterator(Axis.DESCENDANT, new QName(TableModelNS,"tableModel")).next();
		}
		return node;
	}

	/**
	 * Advances through following siblings until it reaches an element; when no sibling follows,
	 * the current node is returned even if it is not an element.
	 */
	private static XdmNode skipComments(XdmNode tableNode) {
		while((tableNode != null) && 
				(tableNode.getNodeKind() != XdmNodeKind.ELEMENT) && 
				tableNode.axisIterator(Axis.FOLLOWING_SIBLING).hasNext()){
			tableNode = (XdmNode) tableNode.axisIterator(Axis.FOLLOWING_SIBLING).next();
		}
		return tableNode;
	}

	/**
	 * Node names must match, then tableSet children are compared pairwise in document order; an
	 * extra tableSet on either side fails. Reasons are prepended, so an inner "Nodes mistmatch "
	 * becomes "TableSet mistmatch Nodes mistmatch ".
	 */
	private static boolean compareTableModelNodes(XdmNode tableNode, XdmNode producedModel, StringBuilder resultText,DTSContainer dts) {
		if(tableNode.getNodeName().equals(producedModel.getNodeName()) == false){
			resultText.insert(0,"Nodes mistmatch ");
			return false;
		}
		XdmSequenceIterator iterT = tableNode.axisIterator(Axis.CHILD, new QName(TableModelNS,"tableSet"));
		XdmSequenceIterator iterP = producedModel.axisIterator(Axis.CHILD, new QName(TableModelNS,"tableSet"));
		while(iterT.hasNext() && iterP.hasNext()){
			XdmNode setTNode = (XdmNode) iterT.next();
			XdmNode setPNode = (XdmNode) iterP.next();
			if(compareTableSets(setTNode,setPNode,resultText,dts) == false){
				resultText.insert(0,"TableSet mistmatch ");
				return false;
			}			
		}
		if(iterT.hasNext()){
			resultText.insert(0,"Conformance model has more tableSet nodes ");
			return false;
		}
		if(iterP.hasNext()){
			resultText.insert(0,"Produced model has more tableSet nodes ");
			return false;
		}
		return true;
	}

	/**
	 * A table set matches when its name, its label set and its tables all agree.
	 */
	private static boolean compareTableSets(XdmNode tableNode, XdmNode producedModel, StringBuilder resultText,DTSContainer dts) {
		if(tableNode.getNodeName().equals(producedModel.getNodeName()) == false){
			resultText.insert(0,"Nodes mistmatch ");
			return false;
		}
		if(compareLabels(tableNode,producedModel,resultText) == false){
			return false;
		}
		if(compareTable(tableNode,producedModel,resultText,dts) == false){
			return false;
		}		
		return true;
	}

	/**
	 * Tables may appear in any order. Each produced table matches at most one expected table,
	 * tracked by node identity in safeToSkip. countP is the total number of produced tables.
	 */
	private static boolean compareTable(XdmNode tableNode, XdmNode producedModel, StringBuilder resultText,DTSContainer dts) {
		// Greedy first match: expected T1 and T2 against produced P1 and P2, where T1 matches P1
		// so P1 is marked, then T2 skips P1 and is compared with P2. Failed attempts still prepend
		// their reasons to resultText even when a later candidate matches.
		XdmSequenceIterator iterT = tableNode.axisIterator(Axis.CHILD, new QName(TableModelNS,"table"));
		int countT = 0;
		int countP = 0;
		java.util.HashSet<XdmNode> safeToSkip = new HashSet<XdmNode>();
		while(iterT.hasNext()){
			++countT;
			XdmNode tableT = (XdmNode) iterT.next();
			XdmSequenceIterator iterP = producedModel.axisIterator(Axis.CHILD, new QName(TableModelNS,"table"));
			boolean oneFound = false;
			int countPinner = 0;
			while(iterP.hasNext() && oneFound == false){
				if(++countPinner > countP){
					countP = countPinner;
				}
				XdmNode tableP = (XdmNode) iterP.next();
				if(safeToSkip.contains(tableP)){
					continue; //performance optimization already matched this one do not call compareTableNodes
				}
				if(compareTableNodes(tableT,tableP,resultText,dts)){
					oneFound = true;
					safeToSkip.add(tableP);
				}
			}
			if(oneFound == false){
				resultText.insert(0,"Produced model doesn't have an equal table to the proposed table");
				return false;
			}
		}
		// The counter kept during the search stops at the matching table, so all produced tables
		// are recounted before the totals are compared.
		countP = 0;
		XdmSequenceIterator iterPAll = producedModel.axisIterator(Axis.CHILD, new QName(TableModelNS,"table"));
		while(iterPAll.hasNext()){
			iterPAll.next();
			countP++;
		}
		if(countT > countP){
			resultText.insert(0,"Conformance model has more table nodes ");
			return false;
		}
		if(countP > countT){
			resultText.insert(0,"Produced model has more table nodes ");
			return false;
		}
		return true;
	}

	/**
	 * Headers are compared for the z, y and x axes in that order, and the first failing axis is
	 * named in the message; cells are compared only after all three match.
	 */
	private static boolean compareTableNodes(XdmNode tableNode, XdmNode producedModel, StringBuilder resultText,DTSContainer dts) {
		if(tableNode.getNodeName().equals(producedModel.getNodeName()) == false){
			resultText.insert(0,"Nodes mistmatch ");
			return false;
		}
		for (com.elbeno.xbrl.om.table.Axis ax : new com.elbeno.xbrl.om.table.Axis[]{com.elbeno.xbrl.om.table.Axis.z,com.elbeno.xbrl.om.table.Axis.y,com.elbeno.xbrl.om.table.Axis.x}) {
			if(compareHeaders(ax,tableNode,producedModel,resultText,dts) == false){
				resultText.insert(0,"Axis header mistmatch '" + ax + "' ");
				return false;
			}
		}
		if(compareCells(tableNode,producedModel,resultText) == false){
			resultText.insert(0,"cells mistmatch ");
			return false;
		}
		return true;
	}

	/**
	 * Takes the first cells child on each side. When that element's axis attribute is "z" and it
	 * has nested cells, the comparison moves one level down to the first nested one.
	 */
	private static boolean compareCells(XdmNode tableNode, XdmNode producedModel, StringBuilder resultText) {
		XdmSequenceIterator iterT = tableNode.axisIterator(Axis.CHILD, new QName(TableModelNS,"cells"));
		XdmSequenceIterator iterP = producedModel.axisIterator(Axis.CHILD, new QName(TableModelNS,"cells"));

		XdmNode cellsT = (XdmNode) iterT.next();
		if(cellsT.getAttributeValue(new QName("axis")).equals("z")){
			XdmSequenceIterator cellsTiter = cellsT.axisIterator(Axis.CHILD, new QName(TableModelNS,"cells"));
			if(cellsTiter.hasNext()){
				cellsT = (XdmNode) cellsT.axisIterator(Axis.CHILD, new QName(TableModelNS,"cells")).next();
			}
		}
		XdmNode cellsP = (XdmNode) iterP.next();
		if(cellsP.getAttributeValue(new QName("axis")).equals("z")){
			XdmSequenceIterator cellsPiter = cellsP.axisIterator(Axis.CHILD, new QName(TableModelNS,"cells"));
			if(cellsPiter.hasNext()){
				cellsP = (XdmNode) cellsP.axisIterator(Axis.CHILD, new QName(TableModelNS,"cells")).next();
			}
		}
		return compareYCells(cellsT,cellsP,resultText);
	}

	/**
	 * When neither side has nested cells, the cell children are compared directly. Otherwise only
	 * the first nested cells element of each side is passed on. Messages here are appended rather
	 * than prepended.
	 */
	private static boolean compareYCells(XdmNode cellsT, XdmNode cellsP, StringBuilder resultText) {
		XdmSequenceIterator iterT = cellsT.axisIterator(Axis.CHILD, new QName(TableModelNS,"cells"));
		XdmSequenceIterator iterP = cellsP.axisIterator(Axis.CHILD, new QName(TableModelNS,"cells"));
		if(!iterT.hasNext()){
			if(!iterP.hasNext()){
				return compareXCells(cellsT,cellsP,resultText);
			}else{
				resultText.append(" produced model has more cells");
				return false;
			}
		}else{
			if(!iterP.hasNext()){
				resultText.append(" table model has more cells");
				return false;
			}
		}
		XdmNode cellTX = (XdmNode) iterT.next();
		XdmNode cellPX = (XdmNode) iterP.next();
		return compareXCells(cellTX,cellPX,resultText);
	}

	/**
	 * Cells are paired in document order; the first unequal pair or any surplus cell on either
	 * side fails.
	 */
	private static boolean compareXCells(XdmNode cellTX, XdmNode cellPX, StringBuilder resultText) {
		XdmSequenceIterator iterT = cellTX.axisIterator(Axis.CHILD, new QName(TableModelNS,"cell"));
		XdmSequenceIterator iterP = cellPX.axisIterator(Axis.CHILD, new QName(TableModelNS,"cell"));
		while(iterT.hasNext() && iterP.hasNext()){
			XdmNode cellT = (XdmNode) iterT.next();
			XdmNode cellP = (XdmNode) iterP.next();
			if(compareCell(cellT,cellP,resultText) == false){
				resultText.insert(0,"Cell mistmatch ");
				return false;
			}
		}
		if(iterT.hasNext()){
			resultText.insert(0,"Conformance model has more cell nodes ");
			return false;
		}
		if(iterP.hasNext()){
			resultText.insert(0,"Produced model has more cell nodes ");
			return false;
		}
		return true;
	}

	/**
	 * Facts inside a cell are paired in document order, and their counts must be equal.
	 */
	private static boolean compareCell(XdmNode cellT, XdmNode cellP, StringBuilder resultText) {
		XdmSequenceIterator iterT = cellT.axisIterator(Axis.CHILD, new QName(TableModelNS,"fact"));
		XdmSequenceIterator iterP = cellP.axisIterator(Axis.CHILD, new QName(TableModelNS,"fact"));
		while(iterT.hasNext() && iterP.hasNext()){
			XdmNode factT = (XdmNode) iterT.next();
			XdmNode factP = (XdmNode) iterP.next();
			if(comparefact(factT,factP,resultText) == false){
				resultText.insert(0,"Fact mistmatch ");
				return false;
			}
		}
		if(iterT.hasNext()){
			resultText.insert(0,"Conformance model has more fact nodes ");
			return false;
		}
		if(iterP.hasNext()){
			resultText.insert(0,"Produced model has more fact nodes ");
			return false;
		}
		return true;
	}

	/**
	 * Fact texts are compared after trimPath, so only the part after the last '/' matters.
	 */
	private static boolean comparefact(XdmNode factT, XdmNode factP, StringBuilder resultText) {
		String sT = trimPath(factT.getStringValue());
		String sP = trimPath(factP.getStringValue());
		if(sT.equals(sP)){
			return true;
		}
		resultText.insert(0,"Facts mistmatch");
		return false;
	}

	/**
	 * Returns the text after the last '/', e.g. "a/b/c" and "d/c" both give "c"; a text without
	 * '/' is returned whole because lastIndexOf gives -1.
	 */
	private static String trimPath(String stringValue) {
		int idx = stringValue.lastIndexOf('/');
		return stringValue.substring(idx + 1);
	}

	/**
	 * Each side contributes the first headers child whose axis attribute names ax. Absent on both
	 * sides counts as equal, absent on one side fails.
	 */
	private static boolean compareHeaders(com.elbeno.xbrl.om.table.Axis ax, XdmNode tableNode, XdmNode producedModel, StringBuilder resultText,DTSContainer dts) {
		XdmSequenceIterator iterT = tableNode.axisIterator(Axis.CHILD, new QName(TableModelNS,"headers"));
		XdmSequenceIterator iterP = producedModel.axisIterator(Axis.CHILD, new QName(TableModelNS,"headers"));
		XdmNode headerT = findHeader(ax,iterT);
		XdmNode headerP = findHeader(ax,iterP);
		if((headerT == null) && (headerP == null)){
			return true;
		}
		if(headerP == null){
			resultText.insert(0,"header node not found for " + ax + " axis in produced model");
			return false;
		}
		if(headerT == null){
			resultText.insert(0,"header node not found for " + ax + " axis in conformace model");
			return false;
		}
		if(compareHeaderNodes(headerT,headerP,resultText,dts) == false){
			resultText.insert(0,"header nodes mistmatch ");
			return false;
		}
		return true;
	}

	/**
	 * Groups are paired in document order and numbered from 1 in the mismatch message.
	 */
	private static boolean compareHeaderNodes(XdmNode tableNode, XdmNode producedModel, StringBuilder resultText,DTSContainer dts) {
		XdmSequenceIterator iterT = tableNode.axisIterator(Axis.CHILD, new QName(TableModelNS,"group"));
		XdmSequenceIterator iterP = producedModel.axisIterator(Axis.CHILD, new QName(TableModelNS,"group"));
		int groupNumber = 1;
		while(iterT.hasNext() && iterP.hasNext()){
			XdmNode groupT = (XdmNode) iterT.next();
			XdmNode groupP = (XdmNode) iterP.next();
			if(compareGroupNodes(groupT,groupP,resultText,dts) == false){
				resultText.insert(0,"Group " + groupNumber + " mistmatch ");
				return false;
			}
			groupNumber++;
		}
		if(iterT.hasNext()){
			resultText.insert(0,"Conformance model has more group nodes ");
			return false;
		}
		if(iterP.hasNext()){
			resultText.insert(0,"Produced model has more group nodes ");
			return false;
		}
		return true;
	}

	/**
	 * A group matches when its label set agrees and its header children match pairwise in order.
	 */
	private static boolean compareGroupNodes(XdmNode tableNode, XdmNode producedModel, StringBuilder resultText,DTSContainer dts) {
		if(compareLabels(tableNode,producedModel,resultText) == false){
			return false;
		}
		XdmSequenceIterator iterT = tableNode.axisIterator(Axis.CHILD, new QName(TableModelNS,"header"));
		XdmSequenceIterator iterP = producedModel.axisIterator(Axis.CHILD, new QName(TableModelNS,"header"));
		int headerNumber = 1;
		while(iterT.hasNext() && iterP.hasNext()){
			XdmNode headerT = (XdmNode) iterT.next();
			XdmNode headerP = (XdmNode) iterP.next();
			if(compareGroupHeaderNodes(headerT,headerP,resultText,dts) == false){
				resultText.insert(0,"Group header " + headerNumber + " mistmatch ");
				return false;
			}
			headerNumber++;
		}
		if(iterT.hasNext()){
			resultText.insert(0,"Conformance model has more group header nodes ");
			return false;
		}
		if(iterP.hasNext()){
			resultText.insert(0,"Produced model has more group header nodes ");
			return false;
		}
		return true;
	}

	/**
	 * Header cells are paired in document order and numbered from 1 in the message.
	 */
	private static boolean compareGroupHeaderNodes(XdmNode tableNode, XdmNode producedModel, StringBuilder resultText,DTSContainer dts) {
		XdmSequenceIterator iterT = tableNode.axisIterator(Axis.CHILD, new QName(TableModelNS,"cell"));
		XdmSequenceIterator iterP = producedModel.axisIterator(Axis.CHILD, new QName(TableModelNS,"cell"));
		int cellNumber = 1;
		while(iterT.hasNext() && iterP.hasNext()){
			XdmNode cellT = (XdmNode) iterT.next();
			XdmNode cellP = (XdmNode) iterP.next();
			if(compareCellNodes(cellT,cellP,resultText,dts) == false){
				resultText.insert(0,"Cell " + cellNumber + " mistmatch ");
				return false;
			}
			cellNumber++;
		}
		if(iterT.hasNext()){
			resultText.insert(0,"Conformance model has more cell nodes ");
			return false;
		}
		if(iterP.hasNext()){
			resultText.insert(0,"Produced model has more cell nodes ");
			return false;
		}
		return true;
	}

	/**
	 * Labels must agree, then constraints are matched without regard to order: each expected
	 * constraint must equal some produced one, and the totals must be equal. Matches are not
	 * marked as used, so one produced constraint may satisfy several expected ones; e.g. expected
	 * [A, A] against produced [A, B] passes.
	 */
	private static boolean compareCellNodes(XdmNode tableNode, XdmNode producedModel, StringBuilder resultText,DTSContainer dts) {
		if(compareLabels(tableNode,producedModel,resultText) == false){
			return false;
		}
		XdmSequenceIterator iterT = tableNode.axisIterator(Axis.CHILD, new QName(TableModelNS,"constraint"));
		int countT = 0;
		int countP = 0;
		while(iterT.hasNext()){
			++countT;
			XdmNode constraintT = (XdmNode) iterT.next();
			XdmSequenceIterator iterP = producedModel.axisIterator(Axis.CHILD, new QName(TableModelNS,"constraint"));
			boolean bOneFound = false;
			int countPInner = 0;
			while(iterP.hasNext() && (bOneFound == false)){
				if(++countPInner > countP){
					countP = countPInner;
				}
				XdmNode constraintP = (XdmNode) iterP.next();
				bOneFound = compareConstraintNodes(constraintT,constraintP,resultText,dts);
			}
			if(bOneFound == false){
				resultText.insert(0,"Constraint missing " + constraintT.toString());
				return false;
			}
		}
		// The counter from the search stops at the first match, so produced constraints are
		// recounted before the totals are compared.
		countP = 0;
		XdmSequenceIterator iterPAll = producedModel.axisIterator(Axis.CHILD, new QName(TableModelNS,"constraint"));
		while(iterPAll.hasNext()){
			iterPAll.next();
			countP++;
		}
		if(countT > countP){
			resultText.insert(0,"Conformance model has more constraint nodes ");
			return false;
		}
		if(countP > countT){
			resultText.insert(0,"Produced model has more constraint nodes ");
			return false;
		}
		return true;
	}

	/**
	 * Aspect children are compared pairwise in order, then value children the same way; a surplus
	 * on either side fails.
	 */
	private static boolean compareConstraintNodes(XdmNode tableNode, XdmNode producedModel, StringBuilder resultText,DTSContainer dts) {
		XdmSequenceIterator iterT = tableNode.axisIterator(Axis.CHILD, new QName(TableModelNS,"aspect"));
		XdmSequenceIterator iterP = producedModel.axisIterator(Axis.CHILD, new QName(TableModelNS,"aspect"));
		while(iterT.hasNext() && iterP.hasNext()){
			XdmNode aspectNodeT = (XdmNode) iterT.next();
			XdmNode aspectNodeP = (XdmNode) iterP.next();
			if(compareAspectNodes(aspectNodeT,aspectNodeP,resultText,dts) == false){
				resultText.insert(0,"aspect mistmatch ");
				return false;
			}
		}
		if(iterT.hasNext()){
			resultText.insert(0,"Conformance model has more aspect nodes ");
			return false;
		}
		if(iterP.hasNext()){
			resultText.insert(0,"Produced model has more aspect nodes ");
			return false;
		}

		iterT = tableNode.axisIterator(Axis.CHILD, new QName(TableModelNS,"value"));
		iterP = producedModel.axisIterator(Axis.CHILD, new QName(TableModelNS,"value"));
		while(iterT.hasNext() && iterP.hasNext()){
			XdmNode val1 = (XdmNode)iterT.next();
			XdmNode val2 = (XdmNode)iterP.next();
			if(compareValueNodes(val1,val2,resultText,dts) == false){
				resultText.insert(0,"aspect mistmatch ");
				return false;
			}
		}
		if(iterT.hasNext()){
			resultText.insert(0,"Conformance model has more aspect nodes ");
			return false;
		}
		if(iterP.hasNext()){
			resultText.insert(0,"Produced model has more aspect nodes ");
			return false;
		}

		return true;
	}

	private static boolean compareValueNodes(XdmNode tableNode, XdmNode producedModel, StringBuilder resultText,DTSContainer dts) {
		// Equality comes from XMLFragment.equalXdmValues using the container's atomic comparator,
		// so typed values compare by value; no message is added here.
		return com.elbeno.xbrl.om.XMLFragment.equalXdmValues(tableNode, producedModel, dts.getAtomicComparator());
	}

	private static boolean compareAspectNodes(XdmNode tableNode, XdmNode producedModel, StringBuilder resultText,DTSContainer dts) {
		return com.elbeno.xbrl.om.XMLFragment.equalXdmValues(tableNode, producedModel, dts.getAtomicComparator());
	}

	/**
	 * Consumes the iterator up to and including the matching element; the attribute value must
	 * equal the axis name.
	 */
	private static XdmNode findHeader(com.elbeno.xbrl.om.table.Axis ax,XdmSequenceIterator iter) {
		while(iter.hasNext()){
			XdmNode nodeHeader = (XdmNode) iter.next();
			if(nodeHeader.getAttributeValue(new QName("axis")).equals(ax.toString())){
				return nodeHeader;
			}
		}

		return null;
	}

	/**
	 * Labels are compared as sets of string values, so order and duplicates do not count:
	 * ["A","A","B"] equals ["B","A"].
	 */
	private static boolean compareLabels(XdmNode tableNode, XdmNode producedModel, StringBuilder resultText) {
		XdmSequenceIterator iterT = tableNode.axisIterator(Axis.CHILD, new QName(TableModelNS,"label"));
		XdmSequenceIterator iterP = producedModel.axisIterator(Axis.CHILD, new QName(TableModelNS,"label"));
		HashSet<String> labelsT = getLabels(iterT);
		HashSet<String> labelsP = getLabels(iterP);
		if(labelsT.size() != labelsP.size()){
			resultText.insert(0,"Number of labels mistmatch ");
			return false;
		}
		for (String label1 : labelsT) {
			if(labelsP.contains(label1) == false){
				resultText.insert(0,"Missing label ");
				return false;
			}			
		}
		return true;
	}

	private static HashSet<String> getLabels(XdmSequenceIterator iterT) {
		HashSet<String> retValue = new HashSet<String>();
		while(iterT.hasNext()){
			XdmItem label = iterT.next();
			retValue.add(label.getStringValue());
		}
		return retValue;
	}

	/**
	 * Serialises the generated instance under a temporary URI, re-parses it and the expected
	 * instance into the same container, and reads both infosets. Root sizes must agree, then each
	 * generated fact needs some expected fact equal under compareTwoFacts. Matches are not marked
	 * as used. I/O, Saxon and discovery errors print a stack trace and return false.
	 */
	private static boolean compareInstances(XBRLInstance inputInstance, XdmNode instanceNode, StringBuilder resultText) {
		try {
			URI inpInstanceURI = DTSContainer.getTempURL().resolve("tempInstance1.xbrl");
			inputInstance.setURI(inpInstanceURI);
			String ss = new String(XmlFormater.format(inputInstance.generateDocNode()));
			StreamSource ss2 = new StreamSource(new StringReader(ss));
			// The re-parsed text gets the expected instance's system id, so relative references in
			// it resolve against the expected document's location.
			ss2.setSystemId(instanceNode.asSource().getSystemId());
			XBRLInstance cpInstance = null;
			try {
				cpInstance = new XBRLInstance(inputInstance.getContainer(), instanceNode.asSource(), true);
			} catch (SaxonApiException e) {
				resultText.append("There is an error in the instance document in the conformance suite.\n" + 
						instanceNode.getDocumentURI() + "\n" + e.getMessage());
				return false;
			}
			XBRLInstance fpInstance = new XBRLInstance(inputInstance.getContainer(), ss2, true);
			if(log.isTraceEnabled()){
				log.trace("Comparing instances:");
				log.trace("conformance suite instance:");
				log.trace(new String(XmlFormater.format(cpInstance.generateDocNode()), "UTF-8").toString());
				log.trace("Generated instance:");
				log.trace(new String(XmlFormater.format(fpInstance.generateDocNode()), "UTF-8").toString());
			}
			try {
				cpInstance.readInfoset();
				fpInstance.readInfoset();
			} catch (XBRLValidationException e) {
				e.printStackTrace();
				resultText.append("Error reading infoset.");
				return false;
			}
			if(cpInstance.getInstanceRootNode().size() != fpInstance.getInstanceRootNode().size()){
				resultText.append("Number of concepts in instances does not match.");
				return false;
			}
			java.util.Iterator<XBRLFact> iterF = fpInstance.getInstanceRootNode().iterator();
			while(iterF.hasNext()){
				XBRLFact fpFact = iterF.next();
				boolean bFound = false;
				java.util.Iterator<XBRLFact> iterF2 = cpInstance.getInstanceRootNode().iterator();
				while(iterF2.hasNext() && (bFound == false)){
					XBRLFact cpFact = iterF2.next(); 
					if(compareTwoFacts(fpFact,cpFact,resultText)){
						bFound = true;
						// Diagnostics from failed candidates are discarded once a match is found,
						// so resultText keeps only the reasons behind the last failed search.
						resultText.setLength(0);
					}
				}
				if(bFound == false){
					resultText.append("Fact " + fpFact.getNodeName().toString() + " not found.");
					return false;
				}
			}
			return true;
		} catch (SaxonApiException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DTSDiscoveryException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Names must match first. Two items are compared by context and value, two tuples by their
	 * children; an item paired with a tuple of the same name is accepted.
	 */
	private static boolean compareTwoFacts(XBRLFact fpFact, XBRLFact cpFact, StringBuilder resultText) {
		if(fpFact.getNodeName().equals(cpFact.getNodeName()) == false){
			return false;
		}
		if((fpFact instanceof XBRLFactItem) && 
				(cpFact instanceof XBRLFactItem)){
			return compareTwoItemFacts((XBRLFactItem) fpFact, (XBRLFactItem) cpFact,resultText);
		}
		if((fpFact instanceof XBRLFactTuple) && 
				(cpFact instanceof XBRLFactTuple)){
			return compareTwoTupleFacts((XBRLFactTuple) fpFact, (XBRLFactTuple)cpFact,resultText);
		}
		return true;
	}

	/**
	 * Children are paired in order; the equal-size check keeps iter2 from running out before
	 * iter1.
	 */
	private static boolean compareTwoTupleFacts(XBRLFactTuple fpFact, XBRLFactTuple cpFact, StringBuilder resultText) {
		if(fpFact.size() != cpFact.size()){
			resultText.append("tuple has different number of elements");
			return false;
		}
		Iterator<XBRLFact> iter1 = fpFact.iterator();
		Iterator<XBRLFact> iter2 = cpFact.iterator();
		while(iter1.hasNext()){
			XBRLFact fact1 = iter1.next(); 
			XBRLFact fact2 = iter2.next();
			if(compareTwoFacts(fact1,fact2,resultText) == false){
				return false;
			}
		}
		return true;
	}

	/**
	 * Contexts must match first, then numeric or non-numeric values; an item that is numeric on
	 * one side and not on the other is accepted.
	 */
	private static boolean compareTwoItemFacts(XBRLFactItem fpFact, XBRLFactItem cpFact, StringBuilder resultText) {
		XBRLContext ctx1 = fpFact.getContext();
		XBRLContext ctx2 = cpFact.getContext();
		if(compareTwoContexts(ctx1,ctx2,resultText) == false){
			resultText.append(" not equal contexts");
			return false;
		}
		if((fpFact instanceof XBRLFactNumeric) && 
				(cpFact instanceof XBRLFactNumeric)){
			return compareTwoNumericFacts((XBRLFactNumeric)fpFact,(XBRLFactNumeric)cpFact,resultText);
		}
		if((fpFact instanceof XBRLFactNonNumeric) && (cpFact instanceof XBRLFactNonNumeric)){
			return compareTwoNonNumericFacts((XBRLFactNonNumeric) fpFact, (XBRLFactNonNumeric) cpFact,resultText);
		}
		return true;
	}

	/**
	 * Entity, then period by equals, then scenario through the dimension-container comparison.
	 */
	private static boolean compareTwoContexts(XBRLContext ctx1, XBRLContext ctx2, StringBuilder resultText) {
		XBRLEntity entity1 = ctx1.getEntity();
		XBRLEntity entity2 = ctx2.getEntity();
		if(compareTwoEntities(entity1,entity2,resultText) == false){
			resultText.append(" not equal entities");
			return false;
		}
		XBRLPeriod p1 = ctx1.getPeriod();
		XBRLPeriod p2 = ctx2.getPeriod();
		if(p1.equals(p2) == false){
			resultText.append(" not equal periods");
			return false;
		}
		XBRLScenario s1 = ctx1.getScenario();
		XBRLScenario s2 = ctx2.getScenario();
		if(compareTwoDimensionContainers(s1,s2 ,resultText) == false){
			return false;
		}
		return true;
	}

	/**
	 * Scheme and identifier must be equal, then the segments are compared like scenarios.
	 */
	private static boolean compareTwoEntities(XBRLEntity entity1, XBRLEntity entity2, StringBuilder sb) {
		if(entity1.getScheme().equals(entity2.getScheme()) == false){
			return false;
		}
		if(entity1.getIdentifier().equals(entity2.getIdentifier()) == false){
			return false;
		}
		if(compareTwoDimensionContainers(entity1.getSegment(), entity2.getSegment(),sb) == false){
			return false;
		}
		return true;
	}

	/**
	 * Dimension members are searched anywhere in the other container, other
	 * children must appear in the same relative order.
	 */
	private static boolean compareTwoDimensionContainers(XBRLDimensionsContainer dc1, XBRLDimensionsContainer dc2, StringBuilder sb) {
		// Two null or empty containers are equal. Example: dc1 [x, y] against dc2 [y, x] fails,
		// because x is found at index 1 and y is then searched only from index 2; dimension
		// members are searched from index 0 and never move the position.
		if((((dc1 != null) && (dc1.isEmpty() == false)) || 
				((dc2 != null) && (dc2.isEmpty() == false)))){
			if((dc1 == null) || (dc2 == null)){
				sb.append("number of children elements in the context container does not match");
				return false;
			}
			if(dc1.getNumberOfElements() != dc2.getNumberOfElements()){
				sb.append("number of children elements in the context container does not match");
				return false;
			}
			Iterator<com.elbeno.xbrl.om.XMLFragment> iter1 = dc1.getElements();
			XMLFragment dimElement;
			int position = 0;
			int foundAtPosition = -1;
			while(iter1.hasNext()){
				dimElement = iter1.next();
				if(XDTProcessor.typedMemberContainerQName.equals(dimElement.getNodeName())){
					if(findElement(dimElement,dc2,0) < 0){
						return false;
					}
				}else if(XDTProcessor.explicitMemberContainerQName.equals(dimElement.getNodeName())){
					if(findElement(dimElement,dc2,0) < 0){
						return false;
					}
				}else{
					foundAtPosition = findElement(dimElement,dc2,position);
					if(foundAtPosition == -1){
						return false;
					}else{
						position = foundAtPosition + 1 ;
					}
				}
			}
			return true;
		}else{
			return true;
		}
	}

	/**
	 * Linear search from position using XMLFragment.equals; returns the index of the first equal
	 * element or -1.
	 */
	private static int findElement(XMLFragment el, XBRLDimensionsContainer dc2, int position) {
		for(int i = position; i < dc2.getNumberOfElements(); i++){
			XMLFragment child = dc2.getNthElement(i);
			if(child.equals(el)){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Two single atomic values are compared through their schema-comparable forms, so typed
	 * equality applies; two empty sequences are equal. Any other combination fails.
	 */
	private static boolean compareTwoNonNumericFacts(XBRLFactNonNumeric fpFact, XBRLFactNonNumeric cpFact, StringBuilder resultText) {
		net.sf.saxon.s9api.XdmValue v1 = fpFact.getValue();
		net.sf.saxon.s9api.XdmValue v2 = cpFact.getValue();
		net.sf.saxon.om.Sequence vr1 = v1.getUnderlyingValue();
		net.sf.saxon.om.Sequence vr2 = v2.getUnderlyingValue();
		if((vr1 instanceof net.sf.saxon.value.AtomicValue) && 
				(vr2 instanceof net.sf.saxon.value.AtomicValue)){
			return ((net.sf.saxon.value.AtomicValue)vr1).getSchemaComparable().compareTo(((net.sf.saxon.value.AtomicValue)vr2).getSchemaComparable()) == 0;
		}

		if((vr1 == net.sf.saxon.value.EmptySequence.getInstance()) && 
				(vr2 == net.sf.saxon.value.EmptySequence.getInstance())){
			return true;
		}
		resultText.append("not equal fact values");
		return false;
	}

	/**
	 * Units are judged by hashCode alone, and a null second unit is treated as matching.
	 */
	private static boolean compareTwoUnits(XBRLUnit unit1, XBRLUnit unit2) {
		if(unit2 != null && unit1.hashCode() != unit2.hashCode()){
			return false;
		}
		return true;
	}

	/**
	 * Checks units, then decimals and precision, then nil: an expected nil requires a generated
	 * nil, and a generated nil alone fails.
	 */
	private static boolean compareTwoNumericFacts(XBRLFactNumeric fpFact, XBRLFactNumeric cpFact, StringBuilder resultText) {
		if(compareTwoUnits(fpFact.getUnit(),cpFact.getUnit()) == false){
			resultText.append("not equal units");
			return false;
		}
		if(compareAccuracy(fpFact,cpFact) == false){
			resultText.append("not equal accuracy");
			return false;
		}
		if(cpFact.isNil()){
			return fpFact.isNil();
		}else if(fpFact.isNil()){
			return false;
		}
		XBRLNumber v1 = cpFact.getNumericValue();
		XBRLNumber v2 = fpFact.getNumericValue();
		// A missing numeric value on both sides counts as equal.
		if(v1 == null){
			return v2 == null;
		}
		if(v2 == null){
			return v1 == null;
		}
		if(cpFact.isNumber() && fpFact.isNumber()){
			// compareTo ignores scale, so 1.0 and 1.00 are equal here.
			return cpFact.getBigDecimal().compareTo(fpFact.getBigDecimal()) == 0;
		}else{
			// For non-plain numbers the underlying Saxon values are used: both empty is equal,
			// numeric against non-numeric fails, and the string values must finally match.
			net.sf.saxon.om.Sequence val1 = cpFact.getValue().getUnderlyingValue();
			net.sf.saxon.om.Sequence val2 = fpFact.getValue().getUnderlyingValue();
			if((val1 == net.sf.saxon.value.EmptySequence.getInstance()) && 
					(val2 == net.sf.saxon.value.EmptySequence.getInstance())){
				return true;
			}
			if((val1 instanceof net.sf.saxon.value.NumericValue)){
				if((val2 instanceof net.sf.saxon.value.NumericValue)){
					if(!((net.sf.saxon.value.NumericValue)val1).equals(val2)){
						resultText.append("not equal fact values");
						return false;
					}
				}else{
					resultText.append("not equal fact values");
					return false;
				}
			}
			if((val2 instanceof net.sf.saxon.value.NumericValue)){
				if((val1 instanceof net.sf.saxon.value.NumericValue)){
					if(!((net.sf.saxon.value.NumericValue)val2).equals(val1)){
						resultText.append("not equal fact values");
						return false;
					}
				}else{
					resultText.append("not equal fact values");
					return false;
				}
			}
			if (!((net.sf.saxon.om.AtomicSequence)val2).getStringValue().equals(((net.sf.saxon.om.AtomicSequence)val1).getStringValue())){
				resultText.append("not equal fact values");
				return false;
			}
		}
		return true;
	}

	/**
	 * Only attributes present on the generated fact are checked. Generated decimals="2" with none
	 * on the expected fact fails, while the reverse passes.
	 */
	private static boolean compareAccuracy(XBRLFactNumeric fpFact, XBRLFactNumeric cpFact) {
		String decimals1 = fpFact.getAttributeValue(new javax.xml.namespace.QName("decimals"));
		String precision1 = fpFact.getAttributeValue(new javax.xml.namespace.QName("precision"));
		String decimals2 = cpFact.getAttributeValue(new javax.xml.namespace.QName("decimals"));
		String precision2 = cpFact.getAttributeValue(new javax.xml.namespace.QName("precision"));
		if(decimals1 != null){
			if(decimals1.equals(decimals2) == false){
				return false;
			}
		}
		if(precision1 != null){
			if(precision1.equals(precision2) == false){
				return false;
			}
		}
		return true;
	}

}
