/*
 * Runs every variation of a taxonomy package conformance suite and writes the outcome as an XHTML
 * compliance report. main parses the options, loads the suite with Saxon and walks each
 * c:variation with precompiled XPath expressions. For each one it ORs the expected outcome into
 * the bit flags of testType, opens the selected package file through TaxonomyPackageURIResolver,
 * and compares any reported TPValidationException with the expected error code or the
 * valid/invalid expectation. Each variation adds a nested table to a JDOM page. The shared
 * counters and the errors list then feed a summary table, and the page is printed as UTF-8 to a
 * file or to stdout.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.HasCreateFormulaParameterResolver;
import com.elbeno.xbrl.om.errors.XBRLRuntimeException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.resolvers.TaxonomyPackageURIResolver;
import com.elbeno.xbrl.om.resolvers.errors.TPValidationException;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.XMLTools;

import java.io.File;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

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
import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Holds only static members. All the work runs inside main, and the method-local counters there
 * are not visible to the helpers.
 */
public class LaunchTaxonomyPackageConformanceSuiteXHTML {
	private static final String XHTMLNS = "";
	private static final String CONFORMANCE_NAMESPACE = "";
	
	/**
	 * Keeps an XdmValue until a DTSContainer asks for a formula parameter resolver, then hands
	 * that value to a ConformanceParameters instance.
	 */
	public static class ConformanceParametersFactory implements HasCreateFormulaParameterResolver
	{
		private XdmValue value;
		
		
		public ConformanceParametersFactory(XdmValue value)
		{
			this.value = value;
		}

		/**
		 * Builds the resolver from the held value, installs it on dts, and then clears the field.
		 * A second call therefore builds ConformanceParameters from null rather than from the
		 * original value.
		 */
		public void createAndRegisterFormulaParameterResolver(DTSContainer dts)
		{
			ConformanceParameters ccf = new ConformanceParameters(value);
			dts.installFormulaParameterResolver(ccf);
			value = null;
		}
	}
	
	/**
	 * Compared with the names of the c:result children to decide which flag to set: c:error sets
	 * ERROR_CODE, c:assertionTests sets ASSERTION and c:instance sets FORMULA.
	 */
	private static final QName errorQName			= new QName(CONFORMANCE_NAMESPACE, "c:error");
	
	private static final QName assetionTestQName	= new QName(CONFORMANCE_NAMESPACE, "c:assertionTests");
	
	private static final QName instanceTestQName	= new QName(CONFORMANCE_NAMESPACE, "c:instance");
	
	private static final Logger log = LogManager.getLogger(LaunchTaxonomyPackageConformanceSuiteXHTML.class);

	/**
	 * Exits the JVM with -1, so code that calls usage() on a bad option never continues with
	 * missing values.
	 */
	public static void usage(){
		System.out.println("Usage: LaunchTaxonomyPackageConformanceSuiteXHTML " +
				"{-f {Conformance suite file}} [-m] [-x {exclusion pattern}] " +
				"[-r {starting test case number} {end test case number}] " +
				"[-n {test case number}] " +
				"[-o {Output file}] " +
				"[-d {DEBUG_LEVEL}]\n" +
				"DEBUG LEVEL can be OFF,TRACE,... and applies to com.elbeno.xbrl.om.table");
		System.exit(-1);
	}
	
	private static boolean debug = false;	
	
	/**
	 * These are bit flags ORed into testType. For example, a result with expected='invalid' and a
	 * c:error child gives INVALID | ERROR_CODE = 0x10 | 0x01 = 0x11.
	 */
	private static int	ERROR_CODE 	= 0x01;

	private static int	FORMULA 	= 0x02;

	private static int	ASSERTION 	= 0x04;

	/**
	 * Equals 0x06, so the masked test below only matches when both the FORMULA and ASSERTION bits
	 * are set.
	 */
	private static int ASSERTION_PLUS_INSTANCE = FORMULA | ASSERTION; 
	
	private static int	VALID		= 0x08;

	private static int	INVALID		= 0x10;

	private static int	TABLE		= 0x20;

	private static int	UNKNOWN		= 0;
	
	public static void main(String[] args) {
		try {
			// Holds the 1-based numbers of failed variations in suite order. Every countError
			// increment below is paired with an add here, so the summary count and the link list
			// agree.
			LinkedList<Integer>errors = new LinkedList<Integer>();
	
			String confSuiteFile = null;
			
			String excludePatterns = null;
			
			String outputFile = null;
			
			String debugLevel = "OFF";
			
			boolean bShowMemoryUsage = false;
			
			Properties dtsProps = new Properties();
			
			int countError = 0;
			
			int countOk = 0;
			
			int countSkiped = 0;
			
			// testNumber counts executed variations and countSkiped counts excluded ones. Before
			// testNumber++ their sum is the zero-based index of the current variation; after it,
			// the sum is the 1-based number used in logs and links.
			int testNumber = 0;
			
			// Zero-based inclusive bounds on the variation index. "-r 3 5" stores 2 and 4 and runs
			// only the third to fifth variations.
			int startAt = 0;
			
			int endsAt = Integer.MAX_VALUE;
			
			int testType = UNKNOWN; 
			
			// Zero-based indexes given with -n. When this list is non-empty, only the listed
			// variations run, in addition to the range check.
			ArrayList<Integer>testsToRun = new ArrayList<Integer>();
			
			
			
			// Options that are not recognised are skipped without error. Each value-taking option
			// advances i past its own values.
			for ( int i = 0; i < args.length; i++ ) {
				if ( "-f".equals(args[i]) ) {
					if ( args.length <= i + 1 ) {
						usage();
					}
					confSuiteFile = args[++i];
				} else if ( "-m".equals(args[i]) ) {
					bShowMemoryUsage = true;
				} else if ( "-x".equals(args[i]) ) {
					if ( args.length <= i + 1 ) {
						usage();
					}
					excludePatterns = args[++i];
				} else if ( "-o".equals(args[i]) ) {
					if ( args.length <= i + 1 ) {
						usage();
					}
					outputFile = args[++i];
				} else if ( "-r".equals(args[i]) ) {
					if ( args.length <= i + 2 ) {
						usage();
					}
					// Values on the command line are 1-based; subtracting 1 makes them comparable
					// with the zero-based index checked at the skip test.
					startAt = Integer.parseInt(args[++i])-1;
					endsAt = Integer.parseInt(args[++i])-1;
				} else if ( "-p".equals(args[i]) ) {
					if ( args.length < i ) {
						usage();
					}
					i++;
					dtsProps.clear();
					// readProperties returns the index of the last value it consumed, so the
					// loop's i++ lands on the next option.
					i = readProperties(i, args, dtsProps);
				} else if ( "-d".equals(args[i]) ) {
					if ( args.length <= i + 1 ) {
						usage();
					}
					debugLevel = args[++i];
				} else if ( "-n".equals(args[i])) {
					if ( args.length <= i + 1 ) {
						usage();
					}
					testsToRun.add(Integer.parseInt(args[++i])-1);
				}
			}
			
			if ( confSuiteFile == null ) {
				usage();
			}
			
			// The -d level applies both to the resolver package logger and to this class's logger.
			Logger log1 = LogManager.getLogger("com.elbeno.xbrl.om.resolvers");
			
			LogUtils.setLevel(log1, Level.toLevel(debugLevel));
			
			LogUtils.setLevel(log, Level.toLevel(debugLevel));
			
			Processor xproc = XMLTools.newProcessor(false);
	
			XPathCompiler xpc = xproc.newXPathCompiler();
	
			xpc.declareNamespace("c",
					"");
	
			DocumentBuilder db = XMLTools.newDocumentBuilder(xproc,
					TreeModel.TINY_TREE, null);
	
			// The whole suite file is built as a tiny tree. It serves as the context item for the
			// variation selector.
			XdmNode xbrl = db.build(new File(confSuiteFile));

			Document page = new Document();
			page.setDocType(new DocType("html"));
			Element html = new Element("html", XHTMLNS);
			page.addContent(html);
			Element head = new Element("head", XHTMLNS);
			html.addContent(head);
			Element title = new Element("title", XHTMLNS);
			title.setText("Compliance report with the XBRL Taxonomy Packages Conformance Suite");
			head.addContent(title);
			Element style = new Element("style", XHTMLNS);
			head.addContent(style);
			Attribute styleType = new Attribute("type", "text/css");
			style.setAttribute(styleType);
			// Defines the testOK and testFail classes that each result cell picks from bTestOk1.
			style.setText("td.testOK { background: lightgreen; }\ntd.testFail { background: red; }");
			Element body = new Element("body", XHTMLNS);
			html.addContent(body);
			Element pageH2 = new Element("h2", XHTMLNS);
			pageH2.setText("Compliance report with the XBRL Table Rendering Conformance suite");
			body.addContent(pageH2);

			Date d = new Date(System.currentTimeMillis());
			
			SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			
			Element header3 = new Element("h3", XHTMLNS);
			header3.setText("Date executed: " + dtf.format(d));
			body.addContent(header3);
	
			Element outTable = new Element("table", XHTMLNS);
			Attribute border1 = new Attribute("border", "0");
			outTable.setAttribute(border1);
			body.addContent(outTable);
	
			XPathSelector xps = xpc.compile(
					"for $i in testcases/testcase return resolve-uri($i/@uri,base-uri($i))")
					.load();
			xps.setContextItem(xbrl);
	
	
			// Each expression is compiled once and loaded into a fresh XPathSelector per
			// variation, because a loaded selector holds its own context item.
			XPathExecutable execSelVariation 			= xpc.compile("/c:testcase/c:variation");
			XPathExecutable execSelId 					= xpc.compile("@id");
			XPathExecutable execSelDescText				= xpc.compile("c:description/text()");
			XPathExecutable execSelExecVariationName	= xpc.compile("c:name/text()");
			// Each readMeFirst data file is resolved against its own base URI, so relative paths
			// are read from the document that contains them.
			XPathExecutable execSelFirstFile 			= xpc.compile("for $i in c:data/*[@readMeFirst = true()] return resolve-uri($i,base-uri($i))");
			XPathExecutable execSelParamData 			= xpc.compile("c:data/c:parameter");
			XPathExecutable execSelFirstFileAlt 		= xpc.compile("for $i in c:data/* return resolve-uri($i,base-uri($i))");
			XPathExecutable execSelResult 				= xpc.compile("c:result/*");
			// Evaluated first: only when an expected attribute exists does execSelResult3 pick
			// VALID or INVALID.
			XPathExecutable execSelResult2 				= xpc.compile("if (exists(c:result/@expected)) then true() else false()");
			XPathExecutable execSelResult3 				= xpc.compile("if (c:result/@expected eq 'valid') then true() else false()");
			// Loads the document that a c:instance node names, with its text resolved against that
			// node's base URI.
			XPathExecutable execSelInstance 			= xpc.compile("doc(resolve-uri(.,base-uri(.)))");
			XPathExecutable execSelCountSatisfied		= xpc.compile("string(./@countSatisfied)");
			XPathExecutable execSelCountNotSatisfied	= xpc.compile("string(./@countNotSatisfied)");
			XPathExecutable execSelAssertionId			= xpc.compile("string(./@assertionID)");
			
			long now = System.currentTimeMillis();
			XPathSelector selVariation = execSelVariation.load();
			selVariation.setContextItem(xbrl);
			
			// Each variation becomes one outer table row holding a bordered table. That table has
			// a header row with the id and description, a result row, and a row linking the
			// package file.
			for(Iterator<XdmItem> iterVars = selVariation.iterator(); iterVars.hasNext() ;){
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

				XdmItem testCase = iterVars.next();
				
				XPathSelector selId = execSelId.load();
				selId.setContextItem(testCase);
				String id = "";
				XdmItem idItem  = selId.evaluateSingle();
				if ( idItem != null ) {
					id = idItem.getStringValue();
				}
				
				XPathSelector selDescText = execSelDescText.load();
				selDescText.setContextItem(testCase);
				// Every variation must have c:description text, because the single result is
				// dereferenced without a null check.
				String desc = selDescText.evaluateSingle().getStringValue();
				
				XPathSelector selVarNameText = execSelExecVariationName.load();
				selVarNameText.setContextItem(testCase);
				XdmItem nameNode = selVarNameText.evaluateSingle();
				String name = null;
				if ( nameNode != null ) {
					name = nameNode.getStringValue();
				}				
				
				XPathSelector selFirstFile = execSelFirstFile.load();
				selFirstFile.setContextItem(testCase);
				XdmItem selFirstFileResult = selFirstFile.evaluateSingle();
				
				Element td03 = new Element("td", XHTMLNS);
				tr03.addContent(td03);
				Element href = new Element("a", XHTMLNS);
				// The anchor name is the 1-based variation number. It matches the "#n" links built
				// by getErrorsCollection, while the "(dn)" link jumps to the "down" anchor in the
				// summary.
				href.setAttribute("name", ""+(testNumber+countSkiped+1));
				td03.addContent(href);
				td03.addContent(new Text("Id: " + id + 
						" n\u00ba:" + (testNumber+countSkiped+1) + (name != null ? " Name:"+name : "")));
				Element hrefDown = new Element("a", XHTMLNS);
				hrefDown.setAttribute("href", "#down");
				hrefDown.setText("(dn)");
				td03.addContent(hrefDown);
				
				Element td04 = new Element("td", XHTMLNS);
				td04.setText("Description: " + desc);
				tr03.addContent(td04);
				
				Element tr04 = new Element("tr", XHTMLNS);
				table02.addContent(tr04);

				boolean assertionOk = false;
				
				boolean bValidInvalidOk = false;
				
				javax.xml.namespace.QName errorCode = null;

				XPathSelector selResult = execSelResult.load();
				selResult.setContextItem(testCase);
				XdmValue resultNode = selResult.evaluate();
			
				// testType is reset for each variation, so flags never carry over from the
				// previous one.
				testType 				= UNKNOWN;
				XdmNode rNode = null;
				XdmNode instanceNode = null;
				
				// Records the assertion counts expected by one c:assertionTests element, together
				// with the reported counts that are printed beside them in the result message.
				class ClsAssertionInfo {
					long assertionCountSatisfied 			= 0;
					long assertionCountNotSatisfied			= 0;
					long assertionCountSatisfiedReport 		= 0;
					long assertionCountNotSatisfiedReport	= 0;
					String assertionId 						= "";
				}
			
				Vector<ClsAssertionInfo>htAssertions = new Vector<ClsAssertionInfo>();
			
				XPathSelector selResult2 = execSelResult2.load();
				selResult2.setContextItem(testCase);
				// Without an expected attribute, only the c:result child elements decide the
				// flags.
				if ( selResult2.effectiveBooleanValue() ) {
					XPathSelector selResult3 = execSelResult3.load();
					selResult3.setContextItem(testCase);
					testType |= selResult3.effectiveBooleanValue() ? VALID : INVALID;
				}
			
				XdmSequenceIterator iterator;
				for(iterator = resultNode.iterator(); iterator.hasNext() ;){
					XdmItem itemR = iterator.next();
					rNode = (XdmNode) itemR;
							
					if ( rNode.getNodeName().equals(errorQName) ) {
						testType |= ERROR_CODE;
						XdmNode errorNode = rNode;
									
						// The error text is split at its first colon. "p:someCode" gives prefix
						// "p" and local part "someCode", and the prefix is resolved through the
						// namespaces in scope on the error node. The text must contain a colon.
						AtomicSequence qError = errorNode.getUnderlyingNode().atomize();
						String sVal = qError.getStringValue();
						int idx = sVal.indexOf(':');
						String pfx = sVal.substring(0, idx).trim();
						String local = sVal.substring(idx+1).trim();
						String ns = XMLTools.getNamespaceURIforPrefix(pfx, errorNode);
						errorCode = new javax.xml.namespace.QName(ns, local, pfx);
					}else if ( rNode.getNodeName().equals(assetionTestQName) ) {
						testType |= ASSERTION;
						XPathSelector selCountSatisfied 		= execSelCountSatisfied.load();
						XPathSelector selCountNotSatisfied 		= execSelCountNotSatisfied.load();
						XPathSelector selAssertionId 			= execSelAssertionId.load();
						selCountSatisfied.setContextItem(rNode);
						selCountNotSatisfied.setContextItem(rNode);
						selAssertionId.setContextItem(rNode);
						ClsAssertionInfo asi 					= new ClsAssertionInfo();
						// Both count attributes must be present and numeric, since string() of a
						// missing attribute yields a value that parseInt cannot read.
						asi.assertionCountSatisfied 			= Integer.parseInt(selCountSatisfied.evaluateSingle().getStringValue());
						asi.assertionCountNotSatisfied			= Integer.parseInt(selCountNotSatisfied.evaluateSingle().getStringValue());
						asi.assertionId							= selAssertionId.evaluateSingle().getStringValue();
						htAssertions.add(asi);
					
					}else if ( rNode.getNodeName().equals(instanceTestQName) ) {
							testType |= FORMULA;
							XPathSelector selInstance = execSelInstance.load();
							selInstance.setContextItem(rNode);
							instanceNode = (XdmNode)selInstance.evaluateSingle();
					}
				}	
				String varF = null;
				
				// The file to test is the readMeFirst data file when there is one. Otherwise it is
				// the only c:data child, or "" when there are none or several.
				if ( selFirstFileResult != null ) {
					varF = selFirstFileResult.getStringValue();
				}
						
				if ( varF == null || varF.trim().isEmpty() ) {
					XPathSelector selFirstFileAlt = execSelFirstFileAlt.load();
					selFirstFileAlt.setContextItem(testCase);
					XdmValue lstX = selFirstFileAlt.evaluate();
					
					if ( lstX.size() != 1 ) {
						log.error("Test number: "+(testNumber+countSkiped)+" conformance suite error. Multiple files exist in the test case and none of them are marked as readMeFirst=true()");
						varF = "";
					}else {
						varF = lstX.itemAt(0).getStringValue();
					}
				}
	
				javax.xml.namespace.QName qE= null;
				
				// Uses the zero-based index before testNumber++. A variation is excluded when its
				// file matches the -x regex, lies outside the -r range, or is missing from a
				// non-empty -n list.
				if ( (excludePatterns != null && varF.matches(excludePatterns)) ||
					testNumber+countSkiped < startAt || 
					testNumber+countSkiped > endsAt ||
					(testsToRun.size() > 0 && testsToRun.contains((testNumber+countSkiped)) == false) ) {
					Element td05 = new Element("td", XHTMLNS);
					td05.setText("Execution excluded");
					tr04.addContent(td05);
					countSkiped++;
				}else {	
					StringBuilder resultText = new StringBuilder();			
					testNumber++;
					// debug is true only while the 41st executed variation runs.
					debug = (testNumber) == 41;
					StringBuilder result = new StringBuilder();
					
	
					boolean instanceEquals = false;
					
					boolean tableEquals = false;
							
					try {
						if ( bShowMemoryUsage ) {
							long total 		= Runtime.getRuntime().totalMemory();
							long free 		= Runtime.getRuntime().freeMemory();
							log.info("Test number: "+(testNumber+countSkiped)+" Memory at 1: T=" + total + " F=" + free + " U=" + (total - free) + " L=\"" + varF + "\"");
						}
						XPathSelector selParameters = execSelParamData.load();
						selParameters.setContextItem(testCase);
						// varF must be an absolute file URI. For "" or any non-absolute URI,
						// File(URI) throws IllegalArgumentException, which the RuntimeException
						// handler below counts as a failure.
						File zipF = new File(new URI(varF));
						
						
						// The package is opened before any getTaxonomyPackageError lookup on the
						// same zipF. A TPValidationException thrown here goes to the matching
						// catch below.
						TaxonomyPackageURIResolver.getPackage(zipF);
						
						// When an error code is expected, any recorded error is rethrown so the
						// catch compares its QName with errorCode. If nothing was recorded, the
						// test fails.
						if ( errorCode != null ) {
							TPValidationException error =  TaxonomyPackageURIResolver.getTaxonomyPackageError(zipF);
							if ( error != null ) {
								throw error;
							}
							countError++;
							errors.add((testNumber+countSkiped));							
						}else
						if ( testType == VALID ) {
							TPValidationException error = TaxonomyPackageURIResolver.getTaxonomyPackageError(zipF);
							if ( error == null ) {
								countOk++;
								bValidInvalidOk = true;
							}else {
								countError++;
								errors.add((testNumber+countSkiped));
							}
						}else if ( testType == INVALID ) {
							TPValidationException error = TaxonomyPackageURIResolver.getTaxonomyPackageError(zipF);
							if ( error == null ) {
								countError++;
								errors.add((testNumber+countSkiped));
							}else {
								countOk++;
								bValidInvalidOk = true;
							}
						}else if ( testType == UNKNOWN ) {
							log.error("Unknown test case type: "+(testNumber+countSkiped));
							instanceEquals = false;
							countError++;
							errors.add((testNumber+countSkiped));
						}else {
							countError++;
							errors.add((testNumber+countSkiped));
							bValidInvalidOk = false;
						}
				
					} catch (TPValidationException e) {						
						qE = e.getQNameError();
						
						if ( errorCode != null && qE.equals(errorCode) ) {
							countOk++;
							bValidInvalidOk = true;
						}else {						
							countError++;
							errors.add((testNumber+countSkiped));
							bValidInvalidOk = false;
						}
						
						resultText.append(" ");
						resultText.append(XBRLValidationException.documentException(e));
						resultText.append("\n");
						result.append(qE.getPrefix());
						result.append(":");
						result.append(qE.getLocalPart());
					}catch (XBRLRuntimeException e) {
						// Without an expected code this passes only if INVALID was expected. With an
						// expected code, it passes only if the wrapped validation error carries it.
						if ( errorCode == null ) {	
							if ( (testType & INVALID) == INVALID  ) {
								countOk++;
								bValidInvalidOk = true;
							}else {
								countError++;
								errors.add((testNumber+countSkiped));
								bValidInvalidOk = false;
							}								
						}else {	
							qE = e.getValidationException() == null ? null : e.getValidationException().getQNameError();
							if ( errorCode.equals(qE) ) {
								countOk++;
								bValidInvalidOk = true;
							}else {
								countError++;
								errors.add((testNumber+countSkiped));
								bValidInvalidOk = false;
							}
						}
						
						resultText.append(" ");
						resultText.append(XBRLValidationException.documentException(e));
						resultText.append("\n");
						result.append(qE == null ? "" : qE.getPrefix());
						result.append(":");
						result.append(qE == null ? XBRLValidationException.documentException(e) : qE.getLocalPart());
					}catch (NullPointerException e){
						resultText.append("NullPointerException received.");
						result.append(resultText.toString());
						countError++;					
						errors.add((testNumber+countSkiped));
						if ( log.isTraceEnabled() ) {
							e.printStackTrace();						
						}
					}catch (RuntimeException e){
						resultText.append("RuntimeException received.");
						resultText.append(XBRLValidationException.documentException(e));
						result.append(resultText.toString());
						countError++;
						errors.add((testNumber+countSkiped));
						if ( log.isTraceEnabled() ) {
							e.printStackTrace();						
						}					 
					}
					
					// Running the garbage collector first makes the second reading closer to the
					// memory still live after the test.
					if (bShowMemoryUsage  ) {
						System.gc();
						long total 		= Runtime.getRuntime().totalMemory();
						long free 		= Runtime.getRuntime().freeMemory();
						log.info("Test number: "+(testNumber+countSkiped)+" Memory at 2: T=" + total + " F=" + free + " U=" + (total - free));
					}
					
					
					
					Element td05 = new Element("td", XHTMLNS);
			
					// The blocks below run in order and later matches overwrite earlier ones. For
					// INVALID | ERROR_CODE (0x11), the ERROR_CODE block writes the message, then
					// the INVALID block replaces bTestOk1 with bValidInvalidOk but keeps that
					// message.
					boolean bTestOk1 = false;
					String message1 = null; 
			
					if ((testType & ASSERTION_PLUS_INSTANCE) == ASSERTION_PLUS_INSTANCE) {
						bTestOk1 = assertionOk;
						message1 = "";
						for(ClsAssertionInfo as : htAssertions) {
							message1 += ( bTestOk1 ? "Assertion OK. Expected " + as.assertionId + " Count satisfied=" + as.assertionCountSatisfied + " Count not satisfied=" + as.assertionCountNotSatisfied + " - result is " + as.assertionId + " Count satisfied=" + as.assertionCountSatisfiedReport + " Count not satisfied=" + as.assertionCountNotSatisfiedReport + ". " + resultText.toString() : "Assertion NOT PASS. Expected " + as.assertionId + " Count satisfied=" + as.assertionCountSatisfied + " Count not satisfied=" + as.assertionCountNotSatisfied + " - result is " + as.assertionId + " Count satisfied=" + as.assertionCountSatisfiedReport + " Count not satisfied=" + as.assertionCountNotSatisfiedReport + ". " + resultText.toString());
						}					
					}
					if ((testType & FORMULA) == FORMULA) {
						bTestOk1 = instanceEquals;
						message1 = bTestOk1 ? "Formula OK. Expected " + ( errorCode == null ? (instanceNode == null ? "valid" : "instance") : errorCode.getPrefix()+":" + errorCode.getLocalPart()) + " - result is " + (result.length() == 0 ? (instanceEquals ? "comparison OK" : "valid") : result.toString()) + ". " + resultText.toString().trim() : "Formula NOT PASS. Expected " + ( errorCode == null ? (instanceNode == null ? "valid" : "instance") : errorCode.getPrefix()+":" + errorCode.getLocalPart()) + " - result is " + (result.length() == 0 ? (instanceEquals ? "comparison OK" : "comparison Fail") : result.toString()) + ". " + resultText.toString().trim();
					}
			
					if ((testType & ERROR_CODE) == ERROR_CODE) {
						// errorCode is non-null here, because ERROR_CODE is only set where
						// errorCode is assigned. If no error was reported, qE is null and the test
						// is marked failed.
						bTestOk1 = errorCode.equals(qE);
						message1 = (bTestOk1 ? "Error code OK. Expected " + ( errorCode == null ? (instanceNode == null ? "valid" : "instance") : errorCode.getPrefix()+":"+errorCode.getLocalPart()) + " - result is " + (result.length() == 0 ? (instanceEquals ? "comparison OK" : "valid") : result.toString()) + ". " + resultText.toString().trim() : "Error code NOT PASS. Expected " + ( errorCode == null ? (instanceNode == null ? "valid" : "instance") : errorCode.getPrefix()+":"+errorCode.getLocalPart()) + " - result is " + (result.length() == 0 ? (instanceEquals ? "comparison OK" : "No error code detected.") : result.toString()) + ". " + resultText.toString().trim());
					}
					if ((testType & ASSERTION) == ASSERTION) {
						bTestOk1 = assertionOk;
						message1 = "";
						for(ClsAssertionInfo as : htAssertions) {
							message1 += (bTestOk1 ? "Assertion OK. Expected " + as.assertionId + " Count satisfied=" + as.assertionCountSatisfied + " Count not satisfied=" + as.assertionCountNotSatisfied + " - result is "+as.assertionId+" Count satisfied=" + as.assertionCountSatisfiedReport + " Count not satisfied=" + as.assertionCountNotSatisfiedReport + ". " + resultText.toString().trim() : "Assertion NOT PASS. Expected " + as.assertionId + " Count satisfied=" + as.assertionCountSatisfied + " Count not satisfied=" + as.assertionCountNotSatisfied + " - result is "+as.assertionId+" Count satisfied=" + as.assertionCountSatisfiedReport + " Count not satisfied=" + as.assertionCountNotSatisfiedReport + ". " + resultText.toString().trim());
						}
					}
					if ( (testType & TABLE) == TABLE) {
						bTestOk1 = tableEquals;
						message1 = bTestOk1 ? "Table OK. Expected model and produced model matches" : "Table NOT PASS. Expected model and produced model mistmatch";
					}
					if ( testType == UNKNOWN ) {
						bTestOk1 = false;
						message1 = "UNKNOWN test type.";
					}
					
					// VALID and INVALID decide the final pass state whenever their bit is set.
					// They write their own message only if no earlier block produced one.
					if ( ( testType & INVALID ) == INVALID ) {
						bTestOk1 = bValidInvalidOk;
						if (message1 == null ) {
							message1 = resultText.length() > 0 ? resultText.toString() : "Test case detected invalid";
						}
					}
					
					if ( ( testType & VALID ) == VALID ) {
						bTestOk1 = bValidInvalidOk;
						if (message1 == null ) {
							message1 = resultText.length() > 0 ? resultText.toString() : "Test case is valid";
						}
					}				
					
					// Selects the green or red cell style defined in the page head.
					Attribute at06 = new Attribute("class", bTestOk1 ? "testOK" : "testFail");
					td05.setAttribute(at06);
					td05.setText(message1);
					tr04.addContent(td05);
			
					Element td06 = new Element("td", XHTMLNS);
					td06.setText(resultText.toString().trim());
					tr04.addContent(td06);
				}	
				Element tr05 = new Element("tr", XHTMLNS);
				table02.addContent(tr05);
				Element td07 = new Element("td", XHTMLNS);
				Attribute at07 = new Attribute("colspan", "2");
				td07.setAttribute(at07);		
				tr05.addContent(td07);
				Element link03 = new Element("a", XHTMLNS);
				link03.setText(varF);
				// The link uses the xbrl: scheme with everything after the first colon of varF.
				// "file:/s/a.zip" gives "xbrl:/s/a.zip", and an empty varF gives "xbrl:".
				link03.setAttribute("href", "xbrl:" + varF.substring(varF.indexOf(':')+1));
				td07.addContent(link03);
				
			}
	
			// The summary table sits after all variations. Its "down" anchor is the target of each
			// "(dn)" link.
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
			td08.addContent(new Text(new Integer(countError).toString()));
			// The links follow the count in one cell, so failures 3 and 7 render as "2 3 7", each
			// number linking to its variation anchor.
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
			// Sets the encoding declared in the output. The writer below writes with the same
			// charset.
			ft.setEncoding("UTF-8");
			XMLOutputter outputter = new XMLOutputter(ft);
			// The whole page is serialised into memory before it is written anywhere.
			String s = outputter.outputString(page);
			
			if ( outputFile != null ) {
				File f = new File(outputFile);
				// Writes with the same UTF-8 charset that the output format declares.
				Writer fw = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
				fw.write(s);
				fw.flush();
				fw.close();
			}else {
				System.out.println(s);
			}
			long now2 = System.currentTimeMillis();
			// Covers the variation loop and the report output, in whole seconds. For example, 2500
			// ms logs as "2s".
			log.info("Total execution time "+((now2 - now)/1000)+"s");
		} catch (URISyntaxException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (MalformedURLException e){
			e.printStackTrace();
			System.exit(-1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (SaxonApiException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (XPathException e ) {
			e.printStackTrace();
			System.exit(-1);
		}
		// Exits with 0 whether or not tests failed. Only usage() and a caught exception exit
		// with -1.
		System.exit(0);
	} 
	
	/**
	 * Produces alternating space and anchor nodes. Errors [3, 7] yield " ", a#3, " ", a#7, and an
	 * empty list yields no nodes.
	 */
	private static Collection<Content> getErrorsCollection(LinkedList<Integer>errors){
		ArrayList<Content>al = new ArrayList<Content>(errors.size());
		for(Integer error : errors) {
			al.add(new Text(" "));
			Element link = new Element("a", XHTMLNS);
			link.setAttribute("href", "#"+error);
			link.setText(""+error);
			al.add(link);
		}
		return al;
	}
	
	/**
	 * i points at the first argument after -p. Arguments up to the next one starting with "-" are
	 * joined without separators and split on commas into name=value pairs. For "-p a=1, b=2 -d
	 * INFO", this sets a=1 and b=2 and returns the index of "b=2".
	 */
	private static int readProperties(int i, String[] args, Properties dtsProps) {
	    
	    // When -p is the last argument, i equals args.length and is returned unchanged, so the
	    // caller's loop ends.
	    if ( args.length == i ) return i;
	    
	    StringBuffer sb = new StringBuffer();

	    int j;
	    for(j = i; j < args.length; j++) {
	    	String argument = args[j].trim();
	        if ( argument.startsWith("-") ) {
	            break;
	        }
	        sb.append(argument);
	    }
	    // Points at the last consumed value, so the caller's increment moves to the following
	    // option.
	    i = j-1;
	    
	    // A -p directly followed by another option, or by blank arguments, has nothing to parse
	    // and ends in usage().
	    if ( sb.length() == 0 ) usage();
	    
	    StringTokenIterator sti = new StringTokenIterator(sb.toString(), ",");
	    
	    Item itm = null;
	    
	    while ((itm = sti.next()) != null ) {
	        String token = itm.getStringValue();
	        
	        int idx = token.indexOf("=");
	        
	        if ( idx < 0 ) usage();
	        
	        // The split is at the first "=", so "k=a=b" stores name "k" with value "a=b". A token
	        // without "=" ends in usage().
	        String propName = token.substring(0, idx);
	        
	        String propValue = token.substring(idx+1);
	        
	        dtsProps.setProperty(propName, propValue);
	    }

	    return i;
	}
}
