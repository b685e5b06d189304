/*
 * Runs the Inline XBRL Transformation Registry 1.0 conformance test cases found in one directory
 * and builds an HTML report of the outcome. main parses the options, then reads each file named
 * test-*.xml with XPath to get its documentation, variation name, cfcn:call input and cfcn:test
 * output. It then either runs the case or marks it excluded, according to the -r and -n
 * selections. A run compiles the call expression with the IXT1 function library, binds the call's
 * string result to $result and evaluates the test expression, whose effective boolean value
 * decides pass or fail. Rows build up in a JDOM document that ends with a summary table and is
 * written to a file or to standard output.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.ixbrl.IIXBRLProcessor;
import com.elbeno.xbrl.om.ixbrl.ixt.IXT1FunctionLibrary;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.XMLTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.Source;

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
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.NamespaceNode;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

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
 * A class to launch Inline XBRL Transformation Registry v1.0 Conformance Suite.
 */

public class LaunchIXBRLTRv1ConformanceSuiteXHTML {

	static Object[][] ignoreErrors = new Object[0][];
	private static final String XHTMLNS = "";
	private static final String CONFORMANCE_NAMESPACE = "http://xbrl.org/2008/conformance";

	/**
	 * Holds one test case: the call expression, the test expression, the cfcn:call node whose
	 * in-scope namespaces resolve prefixes in the call, and the buffer that gets the failure text
	 * shown in the report.
	 */
	private static class IXBRLTransformationRegistry1TestCase {
		boolean bShowMemoryUsage;
		int testNumber;
		int countSkiped;
		String xpathInput;
		String xpathOutput;
		XdmNode callNode;
		StringBuilder log;

		IXBRLTransformationRegistry1TestCase(boolean bShowMemoryUsage, int testNumber, int countSkiped, String xpathInput, String xpathOutput, XdmNode callNode, StringBuilder log) {
			super();
			this.bShowMemoryUsage=bShowMemoryUsage;
			this.testNumber=testNumber;
			this.countSkiped=countSkiped;
			this.xpathInput=xpathInput;
			this.xpathOutput=xpathOutput;
			this.callNode=callNode;
			this.log=log;
		}
		
		/**
		 * Returns true only when the test expression is true for the call's result. A
		 * SaxonApiException from compiling or evaluating either expression is written to the log
		 * and counted as a failure, while any other Throwable prints its stack trace and ends the
		 * JVM with status -1.
		 */
		public boolean runTest() {
			try {
				if (bShowMemoryUsage) {
					long total = Runtime.getRuntime().totalMemory();
					long free = Runtime.getRuntime().freeMemory();
					// testNumber was already incremented by main, so testNumber + countSkiped is
					// the same 1-based number the report shows for this case.
					System.out.println("Test number: " + (testNumber + countSkiped) + " Memory at 1: T=" + total
							+ " F=" + free + " U=" + (total - free));
				}
				// A new processor and compiler per case keeps each case's namespace resolver and
				// $result declaration from carrying over into the next one.
				Processor proc = XMLTools.newProcessor(false);

				XPathCompiler xpc = proc.newXPathCompiler();
				FunctionLibrary env = xpc.getUnderlyingStaticContext().getFunctionLibrary();
				if (! (env instanceof FunctionLibraryList)) {
					// The cast below needs the static context's library to be a
					// FunctionLibraryList so that the IXT functions can be added to it.
					throw new RuntimeException("Standard function library is not a library list ??");
				}

				((FunctionLibraryList) env).addFunctionLibrary(new IXT1FunctionLibrary(new IIXBRLProcessor() {

					@Override
					public boolean isFormatValueValid(QNameValue format, AtomicValue value,
							List<XPathException> outErrors) {

						return false;
					}

					@Override
					public XMLDocumentURI getXBRLInstanceSource(Source sourceTree) throws DTSDiscoveryException {

						return null;
					}

					@Override
					public DTSContainer getContainer() {

						return null;
					}

					@Override
					public boolean isFormatDefined(QNameValue format) {

						return false;
					}

					@Override
					public URI resolveToURI(String targetNamespace) {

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
				}));

				IndependentContext ic = (IndependentContext) xpc.getUnderlyingStaticContext();
				ic.setNamespaceResolver(new NamespaceResolver() {

					@Override
					public String getURIForPrefix(String prefix, boolean useDefault) {
						// Looks up the prefix among the namespace nodes in scope on the cfcn:call
						// element of the test case file, and returns XHTMLNS when none of them
						// matches.
						XdmSequenceIterator sq = callNode.axisIterator(Axis.NAMESPACE);
						while (sq.hasNext()) {
							XdmItem namespaceItem = sq.next();
							NamespaceNode nsn = (NamespaceNode) namespaceItem.getUnderlyingValue();
							if (nsn.getLocalPart().equals(prefix))
								return nsn.getStringValue();
						}

						return XHTMLNS;
					}

					@Override
					public Iterator<String> iteratePrefixes() {

						return null;
					}
				});
				XPathExecutable exec = xpc.compile(xpathInput);
				XPathSelector sel = exec.load();

				// Give result to XPath expression
				XdmValue res = sel.evaluate();
				// Only the string value of the first item of the call's result is kept and
				// compared.
				String sValue = res.itemAt(0).getStringValue();

				// $result is declared on the same compiler after the call has been compiled, so
				// only the test expression can refer to it.
				xpc.declareVariable(new QName("result"));
				XPathExecutable testExec = xpc.compile(xpathOutput);
				XPathSelector sel2 = testExec.load();

				// The result is bound as an xs:string, so the test expression gets text even when
				// the call returned a number or a date.
				sel2.setVariable(new QName("result"), XdmValue.wrap(new StringValue(sValue)));
				if (bShowMemoryUsage) {
					// System.gc runs before the second reading so that the used-memory figure
					// reflects live data more than garbage that has not been collected yet.
					System.gc();
					long total = Runtime.getRuntime().totalMemory();
					long free = Runtime.getRuntime().freeMemory();
					System.out.println("Test number: " + (testNumber + countSkiped) + " Memory at 2: T=" + total
							+ " F=" + free + " U=" + (total - free));
				}
				if (sel2.effectiveBooleanValue()) {
					return true;
				} else {
					log.append("Evaluating expression: '");
					log.append(xpathInput);
					log.append("' result is '");
					log.append(sValue);
					log.append("' Expression test: '");
					log.append(xpathOutput);
					log.append("' evaluates to false");
					return false;
				}

			} catch (SaxonApiException e) {
				log.append("Evaluating expression: '");
				log.append(xpathInput);
				log.append("' result is error '");
				log.append(e.getMessage());
				log.append("'");
				return false;
			} catch (Throwable e) {
				e.printStackTrace();
				System.exit(-1);
			}
			return false;
		}
	}
	private static final Logger log = LogManager.getLogger(LaunchIXBRLTRv1ConformanceSuiteXHTML.class);

	/**
	 * Prints the option summary and exits with -1, so no caller continues after an argument error.
	 */
	public static void usage() {
		System.out.println("Usage: LaunchIXBRLTRv1ConformanceSuiteXHTML "
				+ "{-f {Conformance suite directory}} "
				+ "[-m] "
				+ "" + "[-r {starting test case number} {end test case number}] " 
				+ "[-n {test case number}] " + "[-o {Output file}] " 
				+ "[-d {DEBUG_LEVEL}]\n"
				+ "DEBUG LEVEL can be OFF,TRACE,...");
		System.exit(-1);
	}

	private static boolean debug = false;

	@SuppressWarnings("deprecation")
	public static void main(String[] args) {

		try {
			LinkedList<Integer> errors = new LinkedList<Integer>();
			String confSuiteDirectory = null;

			String outputFile = null;
			String debugLevel = "OFF";
			boolean bShowMemoryUsage = false;

			Properties dtsProps = new Properties();
			
				// Parameter validation
				// Loop for every argument
				int countError = 0;
				int countOk = 0;
				int countSkiped = 0;
				int testNumber = 0;
				int startAt = 0;
				int endsAt = Integer.MAX_VALUE;
				ArrayList<Integer> testsToRun = new ArrayList<Integer>();
				// Any argument that is not a known option is skipped without comment. Each option
				// that takes values checks that enough arguments remain and calls usage otherwise.
				for (int i = 0; i < args.length; i++) {

					if ("-f".equals(args[i])) {
						if (args.length < i + 2)
							usage();

						confSuiteDirectory = args[++i];

					} else if ("-m".equals(args[i])) {

						bShowMemoryUsage = true;

					} else if ("-o".equals(args[i])) {
						if (args.length < i + 2)
							usage();

						outputFile = args[++i];

					} else if ("-r".equals(args[i])) {
						if (args.length < i + 3)
							usage();

						// -r and -n take 1-based numbers and store them 0-based. For example, -r 2
						// 4 gives startAt 1 and endsAt 3, which selects the second to fourth
						// matching files.
						startAt = Integer.parseInt(args[++i]) - 1;
						endsAt = Integer.parseInt(args[++i]) - 1;
						
					} else if ("-p".equals(args[i])) {
						if (args.length < i)
							usage();
						
						// readProperties returns the index of the last argument it used, so the
						// loop's i++ moves on to the next option.
						i = readProperties(++i, args, dtsProps);
						
					} else if ("-d".equals(args[i])) {
						if (args.length < i + 2)
							usage();

						debugLevel = args[++i];

					} else if ("-n".equals(args[i])) {
						if (args.length < i + 2)
							usage();

						testsToRun.add(Integer.parseInt(args[++i]) - 1);
					}
				}

				if (confSuiteDirectory == null) {
					usage();
				}
				
				// Changing logger level
				org.apache.logging.log4j.Logger log1 = LogManager.getLogger("com.elbeno.xbrl.om");
				// The same level is applied to the com.elbeno.xbrl.om logger and to this class's
				// logger, and Level.toLevel falls back to DEBUG for a name it does not recognise.
				LogUtils.setLevel(log1, Level.toLevel(debugLevel));
				LogUtils.setLevel(log, Level.toLevel(debugLevel));
				dtsProps.setProperty("http://www.reportingstandard.com/properties/log-level",debugLevel);

				Processor xproc = XMLTools.newProcessor(false);

				XPathCompiler xpc = xproc.newXPathCompiler();

				// These prefixes are bound only on this compiler, which selects parts of the test
				// case files. Expressions run by a test case resolve their prefixes through the
				// namespaces of their call node instead.
				xpc.declareNamespace("c", CONFORMANCE_NAMESPACE);
				xpc.declareNamespace("cfcn", "http://xbrl.org/2008/conformance/function");

				// TEST REPORT
				final String sTitle = "Compliance report with the Inline XBRL Transformation Registry 1.0 Conformance Suite";

				Document page = new Document();
				page.setDocType(new DocType("html"));
				Element html = new Element("html", XHTMLNS);
				page.addContent(html);

				Element head = new Element("head", XHTMLNS);
				html.addContent(head);

				Element title = new Element("title", XHTMLNS);
				title.setText(sTitle);
				head.addContent(title);

				Element style = new Element("style", XHTMLNS);
				head.addContent(style);
				Attribute styleType = new Attribute("type", "text/css");
				style.setAttribute(styleType);
				style.setText("td.testOK { background: lightgreen; }\n" + "td.testFail { background: red; }");

				Element body = new Element("body", XHTMLNS);
				html.addContent(body);

				Element pageH2 = new Element("h2", XHTMLNS);
				pageH2.setText(sTitle);
				body.addContent(pageH2);

				Date d = new Date(System.currentTimeMillis());
				SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				Element header3 = new Element("h3", XHTMLNS);
				header3.setText("Date executed: " + dtf.format(d));
				body.addContent(header3);

				Element outTable = new Element("table", XHTMLNS);
				{
					Attribute border = new Attribute("border", "0");
					outTable.setAttribute(border);
				}
				body.addContent(outTable);

				// Test cases execution
				
				long now = System.currentTimeMillis();
				// Every test case file is built into a Saxon tiny tree from this one builder.
				DocumentBuilder db = XMLTools.newDocumentBuilder(xproc, TreeModel.TINY_TREE, null);
				
				File directory=new File(confSuiteDirectory);
				File[] dirFiles=directory.listFiles();
				if (null!=dirFiles) {
				// Cases are numbered by their position among the matching files in the order
				// listFiles returns them, and files with any other name get no number at all.
				for (File fd:dirFiles) {
					if (fd.getName().startsWith("test-") && fd.getName().endsWith(".xml")) {
						XdmNode xdmTestcase = db.build(fd);

						// The expressions are compiled again for every file. evaluateSingle takes
						// the first match, so only the first variation of a file is read.
						XPathSelector selDocumentation1 = xpc.compile("/c:testcase/c:documentation").load();
						XPathSelector selDocumentation2 = xpc.compile("/c:testcase/c:variation/c:name").load();
						XPathSelector selInputsCall = xpc.compile("/c:testcase/c:variation/c:inputs/cfcn:call").load();
						XPathSelector selOutputsTest = xpc.compile("/c:testcase/c:variation/c:outputs/cfcn:test/text()")
								.load();
						selDocumentation1.setContextItem(xdmTestcase);
						selDocumentation2.setContextItem(xdmTestcase);
						selInputsCall.setContextItem(xdmTestcase);
						selOutputsTest.setContextItem(xdmTestcase);
						String description = selDocumentation1.evaluateSingle().getStringValue().trim();
						description = description + ". " + selDocumentation2.evaluateSingle().getStringValue().trim()
								+ ".";

						// Each file gets an orange row with its name, then a bordered table with a
						// number-and-description row and a row for the outcome.
						Element tr01 = new Element("tr", XHTMLNS);
						outTable.addContent(tr01);
						Element td01 = new Element("td", XHTMLNS);
						tr01.addContent(td01);
						td01.setAttribute("style", "background: orange");

						Element link = new Element("a", XHTMLNS);
						link.setText(fd.getName());
						td01.addContent(link);

						Element tr02 = new Element("tr", XHTMLNS);
						outTable.addContent(tr02);
						Element td02 = new Element("td", XHTMLNS);
						tr02.addContent(td02);

						Element table02 = new Element("table", XHTMLNS);
						td02.addContent(table02);
						{
							Attribute at02 = new Attribute("border", "1");
							table02.setAttribute(at02);
							Attribute at03 = new Attribute("width", "100%");
							table02.setAttribute(at03);
						}

						Element tr03 = new Element("tr", XHTMLNS);
						table02.addContent(tr03);
						Element td03 = new Element("td", XHTMLNS);
						tr03.addContent(td03);
						{
							Element href = new Element("a", XHTMLNS);
							// The anchor name is the case's 1-based number, which the summary
							// links built by getErrorsCollection point to.
							href.setAttribute("name", "" + (testNumber + countSkiped + 1));
							td03.addContent(href);

							td03.addContent(new Text("N\u00ba: " + (testNumber + countSkiped + 1)));
							Element hrefDown = new Element("a", XHTMLNS);
							hrefDown.setAttribute("href", "#down");
							// Links to the "down" anchor placed on the failure count in the
							// summary table.
							hrefDown.setText("(dn)");
							td03.addContent(hrefDown);
						}
						Element td04 = new Element("td", XHTMLNS);
						td04.setText(description);
						tr03.addContent(td04);

						Element tr04 = new Element("tr", XHTMLNS);
						table02.addContent(tr04);

							// testNumber + countSkiped is the 0-based position of the current
							// file. It runs only when inside the -r range and either no -n was
							// given or this position is listed. For example, -r 2 4 -n 3 runs only
							// position 2.
							if (testNumber + countSkiped >= startAt && testNumber + countSkiped <= endsAt
									&& (testsToRun.size() <= 0 || testsToRun.contains(testNumber + countSkiped)))

							{
								// Incrementing before errors.add makes the stored number 1-based.
								// For a third file that runs after two skipped ones, testNumber
								// becomes 1 and countSkiped is 2, so 3 is recorded and matches
								// anchor "3".
								testNumber++;

									XdmNode callNode = (XdmNode) selInputsCall.evaluateSingle();
									String xpathInputCall = callNode.getStringValue().trim();
									String xpathOutputTest = selOutputsTest.evaluateSingle().getStringValue().trim();
									
									StringBuilder log = new StringBuilder();
									IXBRLTransformationRegistry1TestCase tc = new IXBRLTransformationRegistry1TestCase(bShowMemoryUsage, testNumber, countSkiped, xpathInputCall, xpathOutputTest, callNode, log);

									boolean pass = tc.runTest();

									Element td05 = new Element("td", XHTMLNS);
									String message = "unknown";
									if (!pass) {
										// Each test expression is expected to evaluate to true, so
										// a failure is always reported as expected valid but found
										// invalid.
										message = "NOT PASS." + " Expected valid" + " - result is invalid";
										countError++;
										errors.add(testNumber + countSkiped);
									} else {
										message = "OK. Expected valid - result is valid";
										countOk++;
									}
									Attribute at06 = new Attribute("class", pass ? "testOK" : "testFail");
									td05.setAttribute(at06);
									td05.setText(message);
									tr04.addContent(td05);

									Element td06 = new Element("td", XHTMLNS);
									td06.setText(log.toString());
									tr04.addContent(td06);
							} else {
								Element td05 = new Element("td", XHTMLNS);
								td05.setText("Execution excluded");
								tr04.addContent(td05);

								countSkiped++;
							}

					}
				}
				}

				// The summary lists failures with links to each one, then passes, then excluded
				// cases. Executed plus excluded equals the number of matching files.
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
				linkDownPair.setAttribute("name", "down");
				td08.addContent(linkDownPair);
				td08.addContent(new Text(Integer.toString(countError)));

				td08.addContent(getErrorsCollection(errors));

				Element tr06 = new Element("tr", XHTMLNS);
				table03.addContent(tr06);
				Element td09 = new Element("td", XHTMLNS);
				tr06.addContent(td09);
				td09.setText("Passed:");
				Element td10 = new Element("td", XHTMLNS);
				tr06.addContent(td10);
				td10.setText(Integer.toString(countOk));

				Element tr07 = new Element("tr", XHTMLNS);
				table03.addContent(tr07);
				Element td11 = new Element("td", XHTMLNS);
				tr07.addContent(td11);
				td11.setText("Not executed:");
				Element td12 = new Element("td", XHTMLNS);
				tr07.addContent(td12);
				td12.setText(Integer.toString(countSkiped));
			
			Format ft = Format.getPrettyFormat();
			// The declared encoding matches the UTF-8 writer used below, so the file's bytes agree
			// with its XML declaration.
			ft.setEncoding("UTF-8");

			XMLOutputter outputter = new XMLOutputter(ft);
			String s = outputter.outputString(page);
			if (null != outputFile) {
				File f = new File(outputFile);
				Writer fw = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
				fw.write(s);
				fw.flush();
				fw.close();
			} else {
				System.out.println(s);
			}
			long now2 = System.currentTimeMillis();
			
			// Whole seconds from just before the test loop until the report was written, using
			// integer division, so 2500 ms is reported as 2s.
			log.info("Total execution time "+((now2-now)/1000)+"s");

		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (SaxonApiException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		// The exit status is -1 after a caught IOException or SaxonApiException, otherwise 0.
		System.exit(0);

	}

	/**
	 * Builds one space and one link per failing number, in the order the cases ran. For example,
	 * errors [3, 7] becomes " 3 7", with each number linking to "#3" and "#7".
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
	 * Reads every argument from i up to the next one starting with "-". The arguments are joined
	 * with no separator, the result is split on commas, and each token is stored as name=value.
	 * For example, "a=1," "b=2" becomes a=1 and b=2, and the index of "b=2" is returned.
	 */
	private static int readProperties(int i, String[] args, Properties dtsProps) {
		// With no argument left after -p, i is returned unchanged and no properties are read.
		if (args.length==i) return i;
		StringBuilder sb = new StringBuilder();
		int j=i;
		for (j=i;j<args.length;j++) {
			String argument=args[j].trim();
			if (argument.startsWith("-")) {
				break;
			}
			sb.append(argument);
		}
		// j stops at the next option or at the end of args, so j - 1 is the last argument consumed
		// here.
		i=j-1;
		if (sb.length()==0) {
			usage();
		}
		StringTokenIterator sti=new StringTokenIterator(sb.toString(),",");
		Item itm = null;
		while ((itm=sti.next())!=null) {
			String token=itm.getStringValue();
			// The token is split at its first '=', so a value may itself contain '='. A token with
			// no '=' ends the program through usage.
			int idx=token.indexOf('=');
			if (idx<0) {
				usage();
			}
			String propName=token.substring(0,idx);
			String propValue=token.substring(idx+1);
			dtsProps.setProperty(propName, propValue);
		}
		return i;
		
	}
}
