/*
 * Runs an XBRL Extensible Enumerations conformance suite and builds an XHTML compliance report
 * from the results. main parses the options and reads the suite index to find the testcase
 * documents. It loads each testcase with schema validation and, for every variation, picks the
 * data file to read and decides whether to run it. It runs the chosen file through
 * ExtensibleEnumeration2TestCase and compares the outcome with the expected error code or 'valid'.
 * The page is printed or written to the -o file, and readProperties and readList consume the
 * values after -p and -t and return the argument index from which main's loop continues.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.util.XMLTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.expr.StringTokenIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.value.QNameValue;

import org.jdom.Attribute;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class LaunchExtensibleEnumerations2ConformanceSuite 
{
	/**
	 * Every generated element is put in this namespace, so the serialized page is XHTML in the
	 * default namespace and matches the strict XHTML doctype set on it.
	 */
	private static final String XHTMLNS = "http://www.w3.org/1999/xhtml";

	/**
	 * Ends the JVM with status -1, so no caller continues past a call to it.
	 */
	public static void usage()
	{
		System.out.println("Usage: LaunchExtensibleEnumerationsConformanceSuite {-f {Conformance suite file}} [-m] [-z] [-x {exclusion pattern}] [-o {Output file}] [-t {test number,[test number]}] [-p {propname=propvalue[,propname=propvalue]}]");
		System.exit(-1);
	}
	
	public static void main(String[] args) 
	{
		try
		{
			String confSuiteFile = null;
			String excludePatterns = null;
			String outputFile = null;
			boolean bShowMemoryUsage = false;

			Properties dtsProps = new Properties();
			
			// Default property, used unless -p is given; -p clears it along with everything else.
			dtsProps.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core,XBRLDimensions");

			// countSkiped counts every variation not run, whether it lacks a single data file or
			// is filtered by -x or -t, while testNumber counts only the variations actually run.
			// Their sum plus one is the 1-based ordinal of the current variation.
			int countError=0;
			int countOk=0;
			int countSkiped=0;
			int testNumber=0;
			// Null means no -t filter was given; once created, only the variation ordinals in this
			// set are run.
			HashSet<Integer> hsIncludedTests = null;

			boolean inThread = false;
			
			// Options that take a value advance i themselves, so the loop's i++ moves to the next
			// option.
			for(int i=0; i<args.length; i++)
			{
				if ("-f".equals(args[i]))
				{
					if (i + 1 >= args.length)
						usage();
					confSuiteFile = args[++i];
				}
				else if ("-m".equals(args[i]))
				{
					bShowMemoryUsage = true;
				}
				else if ("-x".equals(args[i]))
				{
					if (i + 1 >= args.length)
						usage();
					excludePatterns = args[++i];
				}
				else if ("-o".equals(args[i]))
				{
					if (i + 1 >= args.length)
						usage();
					outputFile = args[++i];
				}
				else if ("-p".equals(args[i]))
				{
					if (args.length < i)
						usage();
					i++;
					// The -p list replaces all properties, so a list that does not name the
					// processors sequence runs without the default above.
					dtsProps.clear();
					i = readProperties(i, args, dtsProps);
				}
				else if ("-t".equals(args[i]))
				{
					if (args.length < i)
						usage();
					i++;
					if (hsIncludedTests==null)
						hsIncludedTests = new HashSet<Integer>();
					// readList returns the index just past the last argument it consumed, so the
					// -1 lets the loop's i++ land on it. A -t with no numbers after it leaves an
					// empty set, which excludes every variation.
					i = readList(i, false, args, hsIncludedTests) - 1;
				}
				else if ("-z".equals(args[i]))
				{
					if (args.length < i)
						usage();
					
					// With -z each test case runs on its own thread, but main joins it at once, so
					// variations still run one at a time.
					inThread = true;
				}
				else
				{
					System.out.println(args[i] + " Unknown argument!");

					usage();
				}
			}

			if (confSuiteFile==null)
			{
				usage();
			}

			Processor xproc = XMLTools.newProcessor(true);

			XPathCompiler xpc = xproc.newXPathCompiler();

			xpc.setSchemaAware(true);

			// The index document is built without a schema validator; only the testcase documents
			// below are validated.
			DocumentBuilder builder = XMLTools.newDocumentBuilder(xproc, TreeModel.TINY_TREE, null);

			XdmNode xbrl = builder.build(new File(confSuiteFile));
			
			Document page = new Document();
			DocType docType = new DocType("html", "-//W3C//DTD XHTML 1.0 Strict//EN", "http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd");
			page.setDocType(docType);				
			Element outPageElement = new Element("html", XHTMLNS);
			page.addContent(outPageElement);

			Element outPageElementHead = new Element("head", XHTMLNS);
			outPageElement.addContent(outPageElementHead);
			Element outPageElementHeadTitle = new Element("title", XHTMLNS);
			outPageElementHeadTitle.setText("Compliance report with the XBRL Extensible Enumerations Conformance suite");
			outPageElementHead.addContent(outPageElementHeadTitle);
			Element outPageElementHeadStyle = new Element("style", XHTMLNS);
			outPageElementHead.addContent(outPageElementHeadStyle);
			Attribute styleType = new Attribute("type", "text/css");
			outPageElementHeadStyle.setAttribute(styleType);
			outPageElementHeadStyle.setText("td.testOK { background: lightgreen; }\ntd.testFail { background: red; }");
			
			Element outPageBody = new Element("body", XHTMLNS);
			outPageElement.addContent(outPageBody);

			Element pageH2 = new Element("h2", XHTMLNS);
			pageH2.setText("Compliance report with the XBRL Extensible Enumerations Conformance suite");
			outPageBody.addContent(pageH2);
			Date d = new Date(System.currentTimeMillis());
			// Timestamp with milliseconds and zone offset, for example
			// 2020-01-02T03:04:05.678+0100.
			SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			Element header3 = new Element("h3", XHTMLNS);
			header3.setText("Date executed: "+dtf.format(d));
			outPageBody.addContent(header3);

			Element outTable = new Element("table", XHTMLNS);
			Attribute border1 = new Attribute("border", "1");
			outTable.setAttribute(border1);
			outPageBody.addContent(outTable);

			// Compiled before the namespace t is declared, so testcases/testcase matches only
			// unqualified elements of the index. Each @uri is resolved against its element's base
			// URI, giving absolute testcase locations.
			XPathSelector xps = xpc.compile("for $i in testcases/testcase return resolve-uri($i/@uri,base-uri($i))").load();

			xps.setContextItem(xbrl);
			
			xpc.declareNamespace("t", "http://xbrl.org/2005/conformance");
			
			XPathExecutable execSelExecDescription = xpc.compile("/t:testcase/@description");
			XPathExecutable execSelVariation = xpc.compile("/t:testcase/t:variation");
			XPathExecutable execSelId = xpc.compile("@id");
			XPathExecutable execSelDescText = xpc.compile("t:description/text()");

			XPathExecutable execSelFirstFile = xpc.compile("for $i in t:data/*[@readMeFirst = true()] return resolve-uri($i,base-uri($i))");
			XPathExecutable execSelFirstFileAlt = xpc.compile("for $i in t:data/* return resolve-uri($i,base-uri($i))");
			XPathExecutable execSelResult = xpc.compile("if (exists(t:result/t:error)) then t:result/t:error else 'valid'");

			Iterator<XdmItem> iter = xps.iterator();

			// Timing starts here, so loading the index and building the page header are not
			// counted.
			long now = System.currentTimeMillis();
			
			while(iter.hasNext())
			{
				XdmItem item = iter.next();

				String strURI = item.getStringValue();
				
				URI uri = new URI(strURI);
				StreamSource fstc = new StreamSource(uri.toURL().openStream());
				// Setting the system id gives the testcase document a base URI, which the
				// resolve-uri calls on its data files rely on.
				fstc.setSystemId(strURI);

				// Each testcase is schema-validated with a new validator. Validation gives t:error
				// a typed value, which the cast to QNameValue when reading the expected result
				// needs.
				DocumentBuilder db = XMLTools.newDocumentBuilder(xproc, TreeModel.TINY_TREE, xproc.getSchemaManager().newSchemaValidator());

				XdmNode testcases = db.build(fstc);
				
				XPathSelector selExecDescription = execSelExecDescription.load();
				selExecDescription.setContextItem(testcases);
				String description = selExecDescription.evaluateSingle().getStringValue();

				Element tr01 = new Element("tr", XHTMLNS);
				outTable.addContent(tr01);
				Element td01 = new Element("td", XHTMLNS);
				tr01.addContent(td01);
				td01.setAttribute("style","background: orange");
				// Each testcase contributes one orange row holding its description attribute,
				// followed by one row per variation.
				td01.setText(description);

				XPathSelector selVariation = execSelVariation.load();
				selVariation.setContextItem(testcases);

				Iterator<XdmItem> iterVars = selVariation.iterator();
				
				// Each variation gets a nested table with three rows: id and description, then
				// outcome and result, then a link to the data file.
				while(iterVars.hasNext())
				{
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
					
					XdmItem var = iterVars.next();
					
					XPathSelector selId = execSelId.load();
					selId.setContextItem(var);
					String id = "";
					XdmItem idItem = selId.evaluateSingle();
					// A variation without an id attribute is shown with an empty id.
					if (idItem!=null)
						id = idItem.getStringValue();

					XPathSelector selDescText = execSelDescText.load();
					selDescText.setContextItem(var);
					String desc = selDescText.evaluateSingle().getStringValue();
					
					Element td03 = new Element("td", XHTMLNS);
					tr03.addContent(td03);
					// Displays the ordinal that -t filters on; for example after 3 run and 2
					// skipped variations the next one shows n°6.
					td03.setText("Id: "+id + " n\u00ba:"+(testNumber+countSkiped+1));
					Element td04 = new Element("td", XHTMLNS);
					td04.setText("Description: "+desc);
					tr03.addContent(td04);
					Element tr04 = new Element("tr", XHTMLNS);
					table02.addContent(tr04);

					XPathSelector selFirstFile = execSelFirstFile.load();
					selFirstFile.setContextItem(var);
					XdmItem selFirstFileResult = selFirstFile.evaluateSingle();
					String varF = null;
					if (selFirstFileResult!=null)
					{
						varF = selFirstFileResult.getStringValue();					
					}
					
					// When several data files are marked readMeFirst, evaluateSingle takes the
					// first one.
					if (varF==null || varF.trim().isEmpty())
					{
						// No file marked readMeFirst: use the only data file, if there is exactly one
						XPathSelector selFirstFileAlt = execSelFirstFileAlt.load();
						selFirstFileAlt.setContextItem(var);
						XdmValue lstX = selFirstFileAlt.evaluate();
						if (lstX.size()!=1)
						{
							// Error from testcases file. Show error
							System.err.println("Test number: "+ testNumber+ " conformance suite error. Multiple files exist in the test case and none of them are marked as readMeFirst=true()");
							// With zero or several unmarked data files, the path is set to empty
							// and the variation is reported as not executed.
							varF = "";
							Element td05 = new Element("td", XHTMLNS);
							td05.setText("Execution skipped: no single data file to read first");
							tr04.addContent(td05);
							countSkiped++;
							continue;
						}
						else
						{
							XdmItem var2 = lstX.itemAt(0);
							varF = var2.getStringValue();
						}
					}

					// String.matches needs the whole resolved path to match, so a pattern such as
					// .*enum.* is needed to exclude by substring. The -t check uses the same
					// ordinal that is shown in the report.
					if ((excludePatterns!=null && varF.matches(excludePatterns)) ||
							(hsIncludedTests!=null && !hsIncludedTests.contains(testNumber+countSkiped+1)))
					{
						Element td05 = new Element("td", XHTMLNS);
						td05.setText("Execution excluded");
						tr04.addContent(td05);

						countSkiped++;
						continue;
					}

					// Incremented only for variations that actually run; the test case receives
					// both this number and countSkiped.
					testNumber++;

					ExtensibleEnumeration2TestCase tc = new ExtensibleEnumeration2TestCase(bShowMemoryUsage, testNumber, countSkiped, dtsProps, varF);

					if (inThread)
					{
						Thread th = new Thread(tc);
						th.start();
						try
						{
							th.join();
						}
						catch (InterruptedException e) {}
					}
					else
					{
						tc.run();
					}
					
					XPathSelector selResult = execSelResult.load();
					selResult.setContextItem(var);
					XdmItem resultItem = selResult.evaluateSingle();
					String strRes = "";
					QName errCode = null;
					// The expected-result XPath yields either the string 'valid' or the first
					// t:error element. Its typed value is read as an xs:QName and turned into a
					// javax QName.
					if (resultItem instanceof XdmAtomicValue)
					{
						strRes = ((XdmAtomicValue) resultItem).getStringValue();
					}
					else if (resultItem instanceof XdmNode)
					{
						Sequence v = ((XdmNode)resultItem).getTypedValue().getUnderlyingValue();
						errCode = XMLTools.javaxQName((QNameValue)v);
					}
					
					// An expected error code is judged by tc.isError, and an expected 'valid' by
					// tc.bError. Any other combination falls through to UNKNOWN, which is counted
					// as not passed.
					if (errCode!=null && tc.isError(errCode))
					{
						Element td05 = new Element("td", XHTMLNS);
						Attribute at06 = new Attribute("class", "testOK");
						td05.setAttribute(at06);
						td05.setText("OK. Expected invalid - result is invalid");
						tr04.addContent(td05);

						countOk++;
					}
					else if (errCode!=null && !tc.isError(errCode))
					{
						Element td05 = new Element("td", XHTMLNS);
						Attribute at06 = new Attribute("class", "testFail");
						td05.setAttribute(at06);
						td05.setText("NOT PASS. Expected invalid - result is valid");
						tr04.addContent(td05);

						countError++;
					}
					else if ("valid".equalsIgnoreCase(strRes) && tc.bError)
					{
						Element td05 = new Element("td", XHTMLNS);
						Attribute at06 = new Attribute("class", "testFail");
						td05.setAttribute(at06);
						td05.setText("NOT PASS. Expected valid - result is invalid");
						tr04.addContent(td05);
						
						countError++;
					}
					else if ("valid".equalsIgnoreCase(strRes) && !tc.bError)
					{
						Element td05 = new Element("td", XHTMLNS);
						Attribute at06 = new Attribute("class", "testOK");
						td05.setAttribute(at06);
						td05.setText("OK. Expected valid - result is valid");
						tr04.addContent(td05);
						
						countOk++;
					}
					else
					{
						Element td05 = new Element("td", XHTMLNS);
						td05.setText("UNKNOWN. Expected "+strRes+" result is "+tc.bError);
						tr04.addContent(td05);
						
						countError++;
					}
					
					Element td06 = new Element("td", XHTMLNS);
					// Whatever the outcome, the test case's own result text fills the second cell
					// of the outcome row.
					td06.setText(tc.result.toString());
					tr04.addContent(td06);

					Element tr05 = new Element("tr", XHTMLNS);
					table02.addContent(tr05);
					Element td07 = new Element("td", XHTMLNS);
					Attribute at07 = new Attribute("colspan", "2");
					td07.setAttribute(at07);
					// Add a link with the full path
					Element link = createLinkTo(varF);
					td07.addContent(link);
					tr05.addContent(td07);
				}
			}
			
			// Show total statistics
			Element table03 = new Element("table", XHTMLNS);
			// Totals table: UNKNOWN outcomes count as not passed, and both skipped and excluded
			// variations count as not executed.
			outPageBody.addContent(table03);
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

			Format ft = Format.getPrettyFormat();
			// The declaration written by XMLOutputter names UTF-8, so the file writer below uses
			// the same charset to match it.
			ft.setEncoding("UTF-8");
			XMLOutputter outputter = new XMLOutputter(ft);
			String s = outputter.outputString(page);

			if (outputFile!=null)
			{
				File f = new File(outputFile);
				OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
				fw.write(s);
				fw.flush();
				fw.close();
			}
			else
			{
				System.out.println(s);
			}
			
			long now2 = System.currentTimeMillis();
			
			// Whole seconds, truncated by integer division; this line is printed after the report,
			// so without -o it follows the HTML on standard output.
			System.out.println("Total execution time "+((now2-now)/1000)+"s");
			
		}
		catch (URISyntaxException e) 
		{
			e.printStackTrace();
			System.exit(-1);
		}
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
			System.exit(-1);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			System.exit(-1);
		}
		catch (SaxonApiException e) 
		{
			e.printStackTrace();
			System.exit(-1);
		}
		
		// The process exits with 0 only when none of the exceptions above has been caught.
		System.exit(0);
	}

	/**
	 * Both the href and the visible text are the resolved data file URI.
	 */
	private static Element createLinkTo(String varF) 
	{
		Element link = new Element("a", XHTMLNS);
		Attribute at = new Attribute("href", varF);
		link.setAttribute(at);
		link.setText(varF);
		return link;
	}

	/**
	 * i is the index of the first argument after -p. The method joins the following arguments up
	 * to the next one starting with '-', splits the result on commas into name=value pairs and
	 * returns the index of the last argument consumed.
	 */
	private static int readProperties(int i, String[] args, Properties dtsProps)
	{
		// With -p as the final argument nothing is read, and the properties stay cleared.
		if (args.length == i)
			return i;

		StringBuffer sb = new StringBuffer();

		int j=i;

		for (; j<args.length; j++)
		{
			String argument = args[j].trim();

			if (argument.startsWith("-"))
			{
				break;
			}

			// Arguments are joined with nothing between them, so pairs given as separate arguments
			// need commas. For example 'a=1,' 'b=2' yields a=1 and b=2, while 'a=1' 'b=2' yields
			// one token, a with value 1b=2.
			sb.append(argument);
		}

		// Points at the last consumed argument so main's i++ moves onto the next option.
		i = j - 1;

		if (sb.length()==0)
		{
			usage();
		}

		StringTokenIterator sti = new StringTokenIterator(sb.toString(), ",");

		Item itm=null;

		while((itm=sti.next())!=null)
		{
			String token = itm.getStringValue();

			// Splits at the first '=', so values may themselves contain '='; a token with no '='
			// ends the program through usage.
			int idx = token.indexOf("=");
			if (idx<0)
			{
				usage();
			}
			String propName = token.substring(0, idx);
			String propValue = token.substring(idx+1);

			dtsProps.setProperty(propName, propValue);
		}

		return i;
	}

	/**
	 * Adds the comma-separated integers found in args[i] and the following arguments to hs,
	 * returning the index of the first argument not consumed. For example, with -t 3,5 7 -z it
	 * adds 3, 5 and 7 and returns the index of -z.
	 */
	private static int readList(int i, boolean bSkipComma, String[] args, HashSet<Integer> hs)
	{
		if (args.length == i)
			return i;

		String whatToProcess = args[i].trim();
		
		// Only the first argument may begin with a comma; a lone ',' is consumed and reading
		// continues with the next argument.
		if (!bSkipComma)
		{
			if (whatToProcess.startsWith(","))
				whatToProcess = whatToProcess.substring(1).trim();
			if (whatToProcess.isEmpty())
			{	
				i++;
				return readList(i, true, args, hs);
			}
		}
		
		try
		{
			StringTokenIterator sti = new StringTokenIterator(whatToProcess, ",");
		
			Item itm=null;
		
			while((itm=sti.next())!=null)
			{
				int test = Integer.parseInt(itm.getStringValue());
		
				hs.add(test);
			}
		}
		catch (NumberFormatException e) 
		{
			// The first argument that does not parse fully ends the list and is left for main,
			// though numbers before the bad token in that argument have already been added.
			return i;
		}

		i++;
		
		return readList(i, true, args, hs);
	}
}
