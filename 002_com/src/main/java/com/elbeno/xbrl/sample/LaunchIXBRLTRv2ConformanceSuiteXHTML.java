/*
 * Runs the transformation cases of an Inline XBRL conformance-suite file and renders the outcome
 * as an XHTML report. main parses the options, builds the suite with a schema-validating Saxon
 * DocumentBuilder and walks each c:transform and its c:variation children in document order. Each
 * variation inside the selected range gets an IXBRLTransformationRegistry2TestCase, whose runTest
 * compiles an XPath call to the named transformation function. That verdict is matched against the
 * variation's result attribute and added as a row to a JDOM table, followed by summary totals.
 * Variations are numbered 1-based in the report and on the command line, and 0-based internally as
 * testNumber+countSkiped.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.ixbrl.IIXBRLProcessor;
import com.elbeno.xbrl.om.ixbrl.ixt.IXT1FunctionLibrary;
import com.elbeno.xbrl.om.ixbrl.ixt.IXT2FunctionLibrary;
import com.elbeno.xbrl.om.ixbrl.ixt.IXT3FunctionLibrary;
import com.elbeno.xbrl.om.ixbrl.ixt.IXT4FunctionLibrary;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.XMLTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.expr.StringTokenIterator;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.NamespaceNode;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;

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
 * <p>Runs the conformance test suite of the Inline XBRL Transformation Registry 2
 * and produces an HTML report of the passed / not passed tests.
 * For valid variations the transformed value is compared with the expected output,
 * for invalid variations the transformation is expected to fail.</p>
 */
public class LaunchIXBRLTRv2ConformanceSuiteXHTML {
	
	/**
	 * Carries one variation's data from the suite into runTest and hands back any error text
	 * through the caller's StringBuilder.
	 */
	private static class IXBRLTransformationRegistry2TestCase {

		boolean bShowMemoryUsage;
		int testNumber;
		/**
		 * Variations excluded before this one, added to testNumber only to label the memory
		 * printout with the variation's position.
		 */
		int countSkiped;
		/**
		 * The variation element, whose in-scope namespace nodes are used to resolve prefixes in
		 * the function name.
		 */
		XdmItem callNode;
		XdmItem functionName;
		XdmItem input;
		XdmItem output;
		XdmItem outputType;
		XdmItem variationResult;
		Processor xproc;
		/**
		 * Owned by the caller, which shows its trimmed content in the report row, so exception
		 * messages appended here become the visible failure detail.
		 */
		StringBuilder resultText;
		
		
		IXBRLTransformationRegistry2TestCase(
				Processor xproc,
				boolean bShowMemoryUsage, 
				int testNumber,
				int countSkiped,
				XdmItem itemVariation,
				XdmItem functionName,
				XdmItem outputType,
				XdmItem input, 
				XdmItem output,
				XdmItem variationResult, 
				StringBuilder resultText ) {
			this.bShowMemoryUsage = bShowMemoryUsage;
			this.testNumber = testNumber;
			this.countSkiped = countSkiped;
			this.callNode = itemVariation;
			this.functionName = functionName;
			this.input = input;
			this.output = output;
			this.resultText = resultText;
			this.xproc = xproc;
			this.outputType = outputType;
			this.variationResult = variationResult;
		}

		/**
		 * For a valid variation this returns true only if every item returned by the function
		 * equals the typed expected value; for any other variation it returns true when the call
		 * evaluates without throwing. Any exception leaves bPass false and appends its message to
		 * resultText.
		 */
		public boolean runTest () {
			boolean bPass=false;
			try {
				if (bShowMemoryUsage) {
					long total = Runtime.getRuntime().totalMemory();
					long free = Runtime.getRuntime().freeMemory();
					System.out.println("Test number: " + (testNumber+countSkiped) + " Memory at 1: T="+total+" F="+free+ " U="+((total-free) ));
				}

				// Saxon warnings, errors and fatal errors are sent to this class's logger at error
				// level; the thrown exception that runTest catches still decides the verdict.
				Processor proc = DTSContainer.getCompatibleProcessor(xproc, true);
				proc.getUnderlyingConfiguration().setErrorListener(new ErrorListener() {

					@Override
					public void warning(TransformerException exception) throws TransformerException {
						log.error(exception);
					}

					@Override
					public void error(TransformerException exception) throws TransformerException {
						log.error(exception);
					}

					@Override
					public void fatalError(TransformerException exception) throws TransformerException {
						log.error(exception);
					}

				});

				XPathCompiler xpc = proc.newXPathCompiler();
				xpc.setSchemaAware(true);

				// The IXT libraries are appended to the compiler's own function library, which
				// only works if it is a FunctionLibraryList.
				FunctionLibrary env = xpc.getUnderlyingStaticContext().getFunctionLibrary();
				if (! (env instanceof FunctionLibraryList)) {
					throw new RuntimeException("Standard function library is not a library list ??");
				}
				// The IXT libraries need an IIXBRLProcessor, but a single function call on a
				// literal input has no instance or DTS, so every query here answers false or null.
				IIXBRLProcessor fakeProcessor = new IIXBRLProcessor() {

					@Override
					public boolean isFormatValueValid(QNameValue format, AtomicValue value, List<XPathException> outErrors) {
						return false;
					}

					@Override
					public boolean isFormatDefined (QNameValue format) {
						return false;
					}

					@Override
					public URI resolveToURI(String targetNamespace) {
						return null;
					}

					@Override
					public XMLDocumentURI getXBRLInstanceSource(Source sourceTree) throws DTSDiscoveryException {
						return null;
					}

					@Override
					public String[] getTargets() {
						return null;
					}

					@Override
					public XBRLInstance getInstance(String target) {
						return null;
					}

					@Override
					public DTSContainer getContainer() {
						return null;
					}

				};

				((FunctionLibraryList)env).addFunctionLibrary(new IXT1FunctionLibrary (fakeProcessor));
				((FunctionLibraryList)env).addFunctionLibrary(new IXT2FunctionLibrary (fakeProcessor));
				((FunctionLibraryList)env).addFunctionLibrary(new IXT3FunctionLibrary (fakeProcessor));
				((FunctionLibraryList)env).addFunctionLibrary(new IXT4FunctionLibrary (fakeProcessor));

				// The cast assumes the compiler's static context is an IndependentContext, the
				// type that accepts a custom namespace resolver.
				IndependentContext ic = (IndependentContext) xpc.getUnderlyingStaticContext();

				// Prefixes are resolved against the namespaces in scope on the variation node
				ic.setNamespaceResolver(new NamespaceResolver() {

					@Override
					public Iterator<String> iteratePrefixes() {
						return null;
					}

					@Override
					public String getURIForPrefix(String prefix, boolean useDefault) {

						// Returns the URI of the first namespace node on the variation whose local
						// part equals the prefix; if none matches, XHTMLNS is returned.
						XdmSequenceIterator sq = ((XdmNode) callNode).axisIterator(Axis.NAMESPACE);
						while (sq.hasNext()) {
							XdmItem namespaceItem = sq.next();
							NamespaceNode nsn = (NamespaceNode) namespaceItem.getUnderlyingValue();
							if (nsn.getLocalPart().equals(prefix)) return nsn.getStringValue();
						}

						return  XHTMLNS;
					}

				});
				// Needed for the xs constructor names that checkOutputType returns.
				xpc.declareNamespace("xs", "http://www.w3.org/2001/XMLSchema");

				String xpathInput;

				// The external $input must be declared before compiling, because both query forms
				// refer to it.
				xpc.declareVariable(new QName("input"));
				// Example: name "ixt:numdotdecimal", output type "xs:decimal" and output "1234.5"
				// give every $result in (ixt:numdotdecimal($input)) satisfies $result eq
				// xs:decimal("1234.5"). An empty result sequence satisfies every, so it counts as
				// true.
				if (variationResult.getStringValue().equals("valid")) 
					xpathInput = String.format("every $result in (%1$s($input)) satisfies $result eq %2$s(\"%3$s\")", 
							functionName.getStringValue(),
							checkOutputType(outputType.getStringValue()), 
							output.getStringValue());
				else 
					xpathInput = String.format("%1$s($input)", functionName.getStringValue());
				XPathExecutable exec = xpc.compile(xpathInput);
				XPathSelector sel = exec.load();
				// The input attribute value is bound as it was read from the suite, so the
				// function sees the raw suite text.
				sel.setVariable(new QName("input"), input);

				if (variationResult.getStringValue().equals("valid")) {
					bPass = sel.effectiveBooleanValue();
				} else {
					// Only the absence of an exception matters here and the returned item is
					// discarded; true means the call succeeded, which main reports as NOT PASS for
					// an invalid variation.
					sel.evaluateSingle();
					bPass = true;
				}
			} catch ( SaxonApiException e) {
				// Compilation and evaluation errors land here; their message is the report text
				// and bPass stays false.
				this.resultText.append(e.getMessage());
			} catch (Throwable e) {
				// Any other throwable is also recorded as a failure, with its stack trace printed
				// as well.
				this.resultText.append(e.getMessage());
				e.printStackTrace();
			} finally {

				if (bShowMemoryUsage) {
					// Collecting garbage before the second reading makes U closer to live memory,
					// so the two readings can be compared.
					System.gc();
					long total = Runtime.getRuntime().totalMemory();
					long free = Runtime.getRuntime().freeMemory();
					System.out.println("Test number: " + (testNumber+countSkiped) + " Memory at 2: T="+total+" F="+free+ " U="+((total-free) ));
				}
			}
			return bPass;
		}

		/**
		 * Maps three ixt output type names to an XPath constructor; any other value, such as
		 * "xs:date", passes through unchanged and must itself be a callable constructor name.
		 * Example: "ixt:zeroIntegerType" gives "xs:integer".
		 */
		private String checkOutputType(String type) {
			if ("ixt:nocontentType".equals(type)) return "xs:string";
			if ("ixt:nonNegativeDecimalType".equals(type)) return "xs:decimal";
			if ("ixt:zeroIntegerType".equals(type)) return "xs:integer";
			return type;
		}

	}
	
	static Object[][] ignoreErrors = new Object[][] {
	};

	/**
	 * Used as the namespace of every report element and as the resolver's fallback URI.
	 */
	private static final String XHTMLNS = "";

	/**
	 * Bound to prefix c in the compiler that reads the suite file.
	 */
	private static final String CONFORMANCE_NAMESPACE = "http://xbrl.org/2011/conformance-rendering/transforms";
	
	private static final Logger log = LogManager.getLogger(LaunchIXBRLTRv2ConformanceSuiteXHTML.class);
	
	/**
	 * Ends the process with status -1, so no caller continues after a usage error.
	 */
	public static void usage() {
		System.out.println(
				"Usage: LaunchIXBRLTRv2ConformanceSuiteXHTML {-f {Conformance suite file}} [-m] "
				+ "[-r {starting test case number} {end test case number}] "
				+ "[-n {test case number}] [-o {Output file}] [-d {DEBUG_LEVEL}]\n"
				+ "DEBUG LEVEL can be OFF,TRACE,...");
		System.exit(-1);
	}
	
	private static boolean debug=false;

	@SuppressWarnings({ "deprecation", "unchecked", "unused", "rawtypes" })
	public static void main(String[] args) {
		
		
		try {
			 
			// Holds 1-based numbers of failed variations, used as anchor targets in the summary.
			LinkedList<Integer> errors = new LinkedList<Integer> ();
			
			String confSuiteFile = null;
			String outputFile = null;
			String debugLevel = "OFF";
			boolean bShowMemoryUsage = false;
			Properties dtsProps = new Properties();
			
			int countError=0;
			int countOk=0;
			int countSkiped=0;
			int testNumber=0;
			// Inclusive 0-based range of variation positions to execute; by default every position
			// is in range.
			int startAt=0;
			int endsAt=Integer.MAX_VALUE;
			// Empty means no -n filter; otherwise a variation must also be listed here to run.
			ArrayList<Integer> testsToRun = new ArrayList<Integer>();
			
			// Example: -r 5 10 gives startAt 4 and endsAt 9, so report numbers 5 to 10 run. -n may
			// be repeated, and unknown arguments are ignored.
			for (int i=0;i<args.length;i++) {
				if ("-f".equals(args[i])) {
					if (args.length < i+2) usage();
					confSuiteFile=args[++i];
				} else if ("-m".equals(args[i])){
					bShowMemoryUsage=true;
				} else if ("-o".equals(args[i])){
					if (args.length < i+2) usage();
					outputFile=args[++i];
				} else if ("-r".equals(args[i])){
					if (args.length < i+3) usage();
					startAt=Integer.parseInt(args[++i])-1;
					endsAt=Integer.parseInt(args[++i])-1;
				} else if ("-p".equals(args[i])){
					if (args.length < i) usage();
					// readProperties returns the index of the last argument it used, so the loop's
					// increment moves to the next option.
					i = readProperties(++i,args,dtsProps);
				} else if ("-d".equals(args[i])){
					if (args.length < i+2) usage();
					debugLevel=(args[++i]);
				} else if ("-n".equals(args[i])){
					if (args.length < i+2) usage();
					testsToRun.add(Integer.parseInt(args[++i])-1);
				}
				
			}

			// -f is the only required option.
			if (confSuiteFile==null) usage(); 
				
			Logger omLogger = LogManager.getLogger("com.elbeno.xbrl.om");
			LogUtils.setLevel(omLogger, Level.toLevel(debugLevel));
			LogUtils.setLevel(log, Level.toLevel(debugLevel));
			
			dtsProps.setProperty("http://www.reportingstandard.com/properties/log-level",debugLevel);
			
			Processor xproc = XMLTools.newProcessor(true);
			
			String sTitle = "Compliance report with the Inline XBRL Transformation Registry 2 Conformance Suite";
			
			// The report is built in memory as a JDOM tree and serialised only after all
			// variations have run.
			Document page = new Document();
			page.setDocType(new DocType("html"));
			Element html = new Element ("html",XHTMLNS);
			page.addContent(html);
			Element head =  new Element ("head",XHTMLNS);
			html.addContent(head);
			Element title =  new Element ("title",XHTMLNS);
			title.setText(sTitle);
			head.addContent(title);
			Element style =  new Element ("style",XHTMLNS);
			head.addContent(style);
			Attribute styleType = new Attribute("type","text/css");
			style.setAttribute(styleType);
			style.setText("td.testOK { background: lightgreen; }\n"+
					"td.testFail { background: red; }"
			);
			
			Element body = new Element ("body",XHTMLNS);
			html.addContent(body);
			
			Element pageH2 =  new Element ("h2",XHTMLNS);
			pageH2.setText(sTitle);
			body.addContent(pageH2);
			
			Date d = new Date(System.currentTimeMillis());
			// Date with milliseconds and zone offset, shown in the report header.
			SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			
			Element header3 = new Element ("h3",XHTMLNS);
			header3.setText("Date executed: " + dtf.format(d));
			body.addContent(header3);
			
			Element outTable = new Element("table",XHTMLNS);
			Attribute border1 = new Attribute("border","0");
			outTable.setAttribute(border1);
			body.addContent(outTable);
			
			SchemaValidator scv = xproc.getSchemaManager().newSchemaValidator();
			// The suite document is built through a schema validator, so an invalid suite file
			// fails in db.build.
			DocumentBuilder db = XMLTools.newDocumentBuilder(xproc,TreeModel.TINY_TREE,scv);
			
			XPathCompiler xpc = xproc.newXPathCompiler();
			xpc.setSchemaAware(true);
			xpc.declareNamespace("c",CONFORMANCE_NAMESPACE	);
			XdmNode xdmTestcase = db.build(new File(confSuiteFile));
			// Each selector is compiled once and reused by resetting its context item for every
			// transform or variation.
			XPathSelector selAllTransforms = xpc.compile("for $i in /c:testcase/c:transform return $i").load();
			XPathSelector selVariationTransform = xpc.compile("for $i in ./c:variation return $i").load();
			XPathSelector selTransformName = xpc.compile("data(@name)").load();
			XPathSelector selVariationInput = xpc.compile("data(@input)").load();
			XPathSelector selVariationOutput = xpc.compile("data(@output)").load();
			XPathSelector selVariationResult = xpc.compile("data(@result)").load();
			XPathSelector selVariationOutputType = xpc.compile("data(@outputType)").load();

			
			// Test case variation to list
			
			selAllTransforms.setContextItem(xdmTestcase);

			Iterator<XdmItem> iterTransform = selAllTransforms.iterator();
						
			// Timing starts after the suite has been loaded and the queries compiled.
			long now = System.currentTimeMillis();
			
			while (iterTransform.hasNext()) {
				XdmItem itemTransform = iterTransform.next();
				
				selTransformName.setContextItem(itemTransform);
				XdmItem functionName = selTransformName.evaluateSingle();
				selVariationOutputType.setContextItem(itemTransform);
				// The output type comes from the transform, so every variation of a transform is
				// compared against the same type.
				XdmItem outputType = selVariationOutputType.evaluateSingle();
				// Each transform gets an orange header row with its function name, followed by one
				// nested table per variation.
				Element tr01 = new Element("tr",XHTMLNS);
				outTable.addContent(tr01);
				Element td01 = new Element("td",XHTMLNS);
				tr01.addContent(td01);
				td01.setAttribute("style","background: orange" );
				Element link = new Element("a",XHTMLNS);
				link.setText(functionName.getStringValue());
				td01.addContent(link);
				
				selVariationTransform.setContextItem(itemTransform);
				Iterator<XdmItem> iterVariation = selVariationTransform.iterator();
				while (iterVariation.hasNext()) {
					XdmItem itemVariation = iterVariation.next();
					selVariationInput.setContextItem(itemVariation);
					XdmItem variationInput = selVariationInput.evaluateSingle();
					selVariationOutput.setContextItem(itemVariation);
					XdmItem variationOutput = selVariationOutput.evaluateSingle();
					selVariationResult.setContextItem(itemVariation);
					XdmItem variationResult = selVariationResult.evaluateSingle();

					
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
					Element td03 = new Element("td",XHTMLNS);
					tr03.addContent(td03);
					Element href = new Element("a",XHTMLNS);
					// 1-based anchor that the links in the Not passed summary point to.
					href.setAttribute("name", ""+(testNumber+countSkiped+1));
					td03.addContent(href);
					td03.addContent(new Text("N\u00ba: "+(testNumber+countSkiped+1)));
					Element hrefDown = new Element("a",XHTMLNS);
					// Jumps to the summary anchor named "down".
					hrefDown.setAttribute("href", "#down");
					hrefDown.setText("(dn)");
					td03.addContent(hrefDown);
					Element td04 = new Element("td",XHTMLNS);
					td04.setText("input=\""+variationInput+"\" "+
							"output=\""+variationOutput+"\" "+
							"result=\""+variationResult+"\"");
					tr03.addContent(td04);
					
					Element tr04 = new Element("tr",XHTMLNS);
					table02.addContent(tr04);
					

					// testNumber+countSkiped equals the number of variations seen so far, whether
					// run or skipped, so it is this variation's 0-based position. Example: -r 3 4
					// skips positions 0 and 1, then runs 2 and 3.
					if (!((testNumber+countSkiped >= startAt && testNumber+countSkiped <= endsAt) && 
							(testsToRun.isEmpty() || testsToRun.contains(testNumber+countSkiped)))) {
						Element td05 = new Element("td",XHTMLNS);
						td05.setText("Execution excluded");
						tr04.addContent(td05);
						// Skipping still advances the position through countSkiped, so later
						// numbers stay aligned with the suite order.
						countSkiped++;
						continue;
					}
					
					// After this increment testNumber+countSkiped is the 1-based number, which is
					// the value recorded in errors.
					testNumber++;
					StringBuilder resultText = new StringBuilder();
					IXBRLTransformationRegistry2TestCase tc = new IXBRLTransformationRegistry2TestCase (
							xproc,
							bShowMemoryUsage,
							testNumber,
							countSkiped,
							itemVariation,
							functionName,
							outputType,
							variationInput,
							variationOutput,
							variationResult,
							resultText);
					boolean bPass = tc.runTest();

					Element td05 = new Element("td",XHTMLNS);
					String message="unknown";
					boolean passAttr;
					// Expected and actual outcomes give four cases. A result attribute that is
					// neither "valid" nor "invalid" takes the invalid path in runTest and ends in
					// one of the two NOT PASS branches.
					if (bPass) {
						if (variationResult.getStringValue().equals("valid")) {
							message ="OK. Expected valid - result is valid"; countOk++;
							passAttr=true;
						} else 	{
							message ="NOT PASS. Expected invalid - result is valid"; countError++;
							errors.add(testNumber+countSkiped);
							passAttr=false;
						}							
					} else {
						if (variationResult.getStringValue().equals("invalid")) {
							message ="OK. Expected invalid - result is invalid"; 
							countOk++;
							passAttr=true;
						} else	{
							message ="NOT PASS. Expected valid - result is invalid"; 
							countError++;
							errors.add(testNumber+countSkiped);
							passAttr=false;
						}

					}
					// The class selects the green or red background defined in the style element.
					Attribute at06=new Attribute("class",passAttr?"testOK":"testFail");
					td05.setAttribute(at06);
					td05.setText(message);
					tr04.addContent(td05);
					Element td06 = new Element("td",XHTMLNS);
					// Empty when the test ran without an exception.
					td06.setText(resultText.toString().trim());
					tr04.addContent(td06);
					
				}
			}
			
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
			// Target of the (dn) links in every variation row.
			linkDownPair.setAttribute("name", "down");
			td08.addContent(linkDownPair);
			td08.addContent(new Text(Integer.toString(countError)));
			// Follows the failure count with one link per failed variation.
			td08.addContent(getErrorsCollection(errors));
			
			
			Element tr06 = new Element("tr",XHTMLNS);
			table03.addContent(tr06);
			Element td09 = new Element("td",XHTMLNS);
			tr06.addContent(td09);
			td09.setText("Passed:");
			Element td10 = new Element("td",XHTMLNS);
			tr06.addContent(td10);
			td10.setText(Integer.toString(countOk));
			
			
			Element tr07 = new Element("tr",XHTMLNS);
			table03.addContent(tr07);
			Element td11 = new Element("td",XHTMLNS);
			tr07.addContent(td11);
			td11.setText("Not executed:");
			Element td12 = new Element("td",XHTMLNS);
			tr07.addContent(td12);
			td12.setText(Integer.toString(countSkiped));
			
			// Pretty-printed UTF-8 text, written to the -o file if given, otherwise to standard
			// output.
			Format ft = Format.getPrettyFormat();
			ft.setEncoding("UTF-8");
			XMLOutputter outputter = new XMLOutputter(ft);
			String s = outputter.outputString(page);
			if (outputFile!=null) {
				File f = new File(outputFile);
				OutputStreamWriter fw = new OutputStreamWriter (new FileOutputStream(f), "UTF-8"); 
				fw.write(s);
				fw.flush();
				fw.close();
			} else System.out.println(s);
			
			long now2 = System.currentTimeMillis();
			
			// Whole seconds by integer division; 2500 ms prints as 2s.
			log.info("Total execution time "+((now2-now)/1000)+"s");
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (SaxonApiException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		// The exit status is -1 after one of the checked exceptions above was printed, 0 otherwise.
		System.exit(0);
		
	}

	/**
	 * Example: errors 3 and 7 give the content " 3 7", each number a link to "#3" or "#7"; an
	 * empty list gives an empty collection.
	 */
	private static Collection<Content> getErrorsCollection(LinkedList<Integer> errors) {
		ArrayList<Content> al = new ArrayList<Content>(errors.size());
		for (Integer error : errors) {
			al.add(new Text(" "));
			Element link = new Element("a",XHTMLNS);
			link.setAttribute("href", "#"+error);
			link.setText(""+error);
			al.add(link);
		}
		return al;
	}
	

	/**
	 * Reads comma separated name=value pairs starting at args[i] into dtsProps
	 * and returns the index of the last consumed argument.
	 */
	private static int readProperties(int i, String[] args, Properties dtsProps) {
		// With no argument after -p, nothing is read and i is returned unchanged.
		if (args.length==i) return i;
		StringBuilder sb = new StringBuilder();
		int j;
		// Arguments are joined without a separator until the next one starting with "-", so "a=1,"
		// "b=2" become "a=1,b=2".
		for (j=i;j<args.length;j++) {
			String argument = args[j].trim();
			if (argument.startsWith("-")) break;
			sb.append(argument);
		}
		i=j-1;
		// -p followed directly by another option is a usage error.
		if (sb.length()==0) usage();

		// Tokens are split on commas. A token without "=" is a usage error, and the value is
		// everything after the first "=", so "k=a=b" stores k as "a=b".
		StringTokenIterator sti = new StringTokenIterator(sb.toString(),",");
		Item itm=null;
		while ((itm = sti.next())!=null) {
			String token = itm.getStringValue();
			int idx = token.indexOf("=");
			if (idx < 0) {
				usage();
			} else {
				String propName = token.substring(0,idx);
				String propValue = token.substring(idx+1);
				dtsProps.setProperty(propName,propValue);
			}
		}

		// j-1 is the last argument joined into the property string.
		return i;
	}

}
