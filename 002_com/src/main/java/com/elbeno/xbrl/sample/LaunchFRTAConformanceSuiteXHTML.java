/*
 * Runs every variation of an FRTA 1.0 conformance suite through the validator and writes an XHTML
 * compliance report. The suite index file lists testcase files; each testcase file holds
 * variations, and each variation names an entry document and whether it should be valid. main
 * parses the options, builds default DTS properties, then walks testcases and variations in
 * document order. For each variation that is not excluded, it runs an FRTATestCase and compares
 * the result with the expected outcome. Counters, kept across the whole run, number the variations
 * and feed the final summary table, which getErrorsCollection fills with links back to failed
 * variations.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.quality.QualityProcessor;
import com.elbeno.xbrl.om.quality.rs.RSCHTQFactory;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.XMLTools;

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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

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

public class LaunchFRTAConformanceSuiteXHTML
{
  /**
   * properties to be set specifically for some testcases
   * it only uses FRTA 1.0 Conformance Suite 
   * its format is (testcase number, property,value)
   */
  private static Object[][] testCaseProperties={
      {60,QualityProcessor.getPropertyKey("2.3.9"),"false"}, 
      {61,QualityProcessor.getPropertyKey("2.3.9"),"false"}, 
      {65,QualityProcessor.getPropertyKey("2.3.9"),"false"},
      {72,"http://www.reportingstandard.com/properties/dts-discovery-replace-schema-location-of-official-schemas","true"},
      {88,QualityProcessor.getPropertyKey("2.1.10"),"false"},
      {88,QualityProcessor.getPropertyKey("2.1.11"),"false"},
      {89,QualityProcessor.getPropertyKey("2.1.10"),"false"},
      {89,QualityProcessor.getPropertyKey("2.1.11"),"false"},
      {112,QualityProcessor.getPropertyKey("2.1.5"),"false"},
      {122,QualityProcessor.getPropertyKey("3.1.7"),"false"},
      {123,QualityProcessor.getPropertyKey("3.1.7"),"false"},
      {124,QualityProcessor.getPropertyKey("3.1.7"),"false"},
      {125,QualityProcessor.getPropertyKey("3.1.7"),"false"},
      {126,QualityProcessor.getPropertyKey("3.1.7"),"false"},
      {133,QualityProcessor.getPropertyKey("4.3.2"),"false"},
      {134,QualityProcessor.getPropertyKey("4.3.2"),"false"},
      {136,QualityProcessor.getPropertyKey("4.3.2"),"false"}
  };
  
  /**
   * List of testcases with processed errors (testcase number, error code)
   */
  static Object[][] ignoreErrors={
      {8,620},
      {60,620},
      {61,620},
      {65,620},
      {66,620},
      {72,620},
  };
  private static final String XHTMLNS="";
  private static final String CONFORMANCE_NAMESPACE="";
  /**
   * Logger for this class
   */
  private static final Logger log = LogManager.getLogger(LaunchFRTAConformanceSuiteXHTML.class);

  /**
   * Prints the command syntax and ends the JVM with status -1, so callers during argument parsing
   * never continue after calling it.
   */
  public static void usage()
  {
    System.out.println("Usage: LaunchFRTAConformanceSuiteXHTML {-f {Conformance suite file}} [-m] [-x {exclusion pattern}] [-r {starting test case number} {end test case number}] [-n {test case number}] [-o {Output file}] [-d {DEBUG_LEVEL}]\n"
                      +"DEBUG LEVEL can be OFF,TRACE,..."/*TODO:add properly the description*/);
    System.exit(-1); 
  }

  /**
   * VALID and INVALID serve only as two distinct tags for the expected outcome of a variation.
   */
  private static boolean debug=false;
  private static int VALID=8;
  private static int INVALID=16;

  /**
   * Option arguments are read in order, and an unrecognised argument is silently skipped. Any URI,
   * URL, I/O or Saxon failure prints a stack trace and exits with -1; a completed run exits with
   * 0.
   */
  public static void main(String[] args)
  {
    try
    {
      // One-based numbers of the variations whose verdict was NOT PASS, in run order, later turned
      // into links in the summary.
      LinkedList<Integer> errors = new LinkedList<Integer>();
      String confSuiteFile = null;
      String excludePatterns=null;
      String outputFile=null;
      String debugLevel="OFF";
      boolean bShowMemoryUsage=false;

      Properties dtsProps=new Properties();

      // testNumber counts executed variations and countSkiped counts excluded ones, so their sum
      // is the zero-based index of the current variation before either is incremented.
      int countError=0,countOk=0,countSkiped=0,testNumber=0;

      // Zero-based inclusive index range. The defaults allow every variation to run.
      int startAt=0,endsAt=Integer.MAX_VALUE;
      ArrayList<Integer> testsToRun=new ArrayList<Integer>();
      for (int i=0; i < args.length; i++)
      {
        if ("-f".equals(args[i]))
        {
          if (args.length <= i+1)
          {
            usage();
          }
          i++;
          confSuiteFile = args[i];
        }
        else if ("-m".equals(args[i]))
        {
          bShowMemoryUsage=true;
        }
        else if ("-x".equals(args[i]))
        {
          if (args.length <= i+1)
          {
            usage();
          }
          i++;
          excludePatterns = args[i];
        }
        else if ("-o".equals(args[i]))
        {
          if (args.length <= i+1)
          {
            usage();
          }
          i++;
          outputFile = args[i];
        }
        else if ("-r".equals(args[i]))
        {
          // -r needs two following values. "-r 5 10" stores startAt=4 and endsAt=9, which selects
          // the variations displayed as n°5 to n°10.
          if (args.length <= i+2)
          {
            usage();
          }
          i++;
          startAt=Integer.parseInt(args[i])-1;
          i++;
          endsAt=Integer.parseInt(args[i])-1;
        }
        else if ("-p".equals(args[i]))
        {
          if (args.length < i)
          {
            usage();
          }
          i++;
          // readProperties returns the index of the last value it consumed, so the loop's i++
          // lands on the next option. For example, with "-p a=1,b=2 -d INFO" it returns the index
          // of "a=1,b=2", and the loop then reads "-d".
          i=readProperties(i, args, dtsProps);
        }
        else if ("-d".equals(args[i]))
        {
          if (args.length <= i+1)
          {
            usage();
          }
          i++;
          debugLevel = args[i];
        }
        else if ("-n".equals(args[i]))
        {
          if (args.length <= i+1)
          {
            usage();
          }
          i++;
          // -n may be repeated. Each value is stored zero-based and added to the list of
          // variations to run.
          testsToRun.add(Integer.parseInt(args[i])-1);
        }
      }
      // The suite file is the only required option.
      if(confSuiteFile==null) usage();
      
      // The chosen level applies both to the com.elbeno.xbrl.om loggers and to this class.
      Logger log1=LogManager.getLogger("com.elbeno.xbrl.om");
      LogUtils.setLevel(log1, Level.toLevel(debugLevel));
      LogUtils.setLevel(log, Level.toLevel(debugLevel));
      dtsProps.setProperty("http://www.reportingstandard.com/properties/log-level", debugLevel);
      // These settings run after option parsing, so they overwrite any -p value given for the log
      // level, the processor sequence or any quality rule code.
      dtsProps.setProperty("http://www.reportingstandard.com/properties/processors-sequence","CHTQ");
      RSCHTQFactory rsRulesFactory = new RSCHTQFactory();
      // Every quality rule known to the factory starts disabled. Individual variations change
      // rules only through testCaseProperties.
      for (String ruleCode:rsRulesFactory.getRuleCodes())
      {
        dtsProps.setProperty(QualityProcessor.getPropertyKey(ruleCode), "false");
      }

      //Load the Conformance test
      
      Processor xproc = XMLTools.newProcessor(false); //default processor
      // The "c" prefix is used by the per-testcase expressions below. The index expression itself
      // uses unprefixed names.
      XPathCompiler xpc=xproc.newXPathCompiler(); xpc.declareNamespace("c", CONFORMANCE_NAMESPACE);
      
      //Load the main Conformance suite file
      DocumentBuilder db=XMLTools.newDocumentBuilder(xproc, TreeModel.TINY_TREE, null);
      // The suite index file is parsed once. Its document URI is reused only in the warning for an
      // unreadable testcase.
      XdmNode xbrl=db.build(new File(confSuiteFile));
      
      // Prepare the output XHTML file (using JDOM)
      Document page=new Document();
      // The report starts as a JDOM tree of html, head with title and CSS, and body. The testOK
      // and testFail classes colour the verdict cells.
      page.setDocType(new DocType("html"));
      Element html=new Element("html",XHTMLNS);
      page.addContent(html);
      
      Element head=new Element("head",XHTMLNS);
      html.addContent(head);
      
      Element title=new Element("title",XHTMLNS);
      title.setText("Compliance report with the FRTA 1.0 Conformance Suite");
      head.addContent(title);
      
      Element style=new Element("style",XHTMLNS);
      head.addContent(style);
      
      Attribute styleType=new Attribute("type","text/css");
      style.setAttribute(styleType);
      style.setText("td.testOK { background: lightgreen; }\n"+
                    "td.testFail { background: red; }");
      
      Element body=new Element("body",XHTMLNS);
      html.addContent(body);

      Element pageH2=new Element("h2",XHTMLNS);
      pageH2.setText("Compliance report with the FRTA 1.0 Conformance suite");
      body.addContent(pageH2);
  
      Date d=new Date(System.currentTimeMillis());
      SimpleDateFormat dtf=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"); 
      
      Element header3=new Element("h3",XHTMLNS);
      header3.setText("Date executed: "+dtf.format(d));
      body.addContent(header3);
      
      // All testcase and variation rows are appended to this table as the suite is processed.
      Element out_Table=new Element("table",XHTMLNS);
      
      Attribute border1=new Attribute("border","0");
      out_Table.setAttribute(border1);
      
      body.addContent(out_Table);
      
      // returns the resolved URIs of the testcases in the conformance file
      XPathSelector xps=xpc.compile("for $i in testcases/testcase return resolve-uri($i/@uri,base-uri($i))").load();
      // Each item is an absolute URI string, resolved against the base URI of its own testcase
      // element, so relative paths in the index work.
      xps.setContextItem(xbrl);
      // c:testcase variables path
      XPathExecutable execSelExecDescription=xpc.compile("/c:testcase/@description");
      XPathExecutable execSelVariation=xpc.compile("/c:testcase/c:variation");
      XPathExecutable execSelId=xpc.compile("@id");
      XPathExecutable execSelDescText=xpc.compile("c:description/text()");
      XPathExecutable execSelExecVariationName=xpc.compile("c:name/text()");
      XPathExecutable execSelFirstFile=xpc.compile("for $i in c:data/*[@readMeFirst = true()] return resolve-uri($i,base-uri($i))"); //If the file is in the test case marked as first reader
      XPathExecutable execSelParameters=xpc.compile("c:data/c:parameter"); //not used
      XPathExecutable execSelFirstFileAlt=xpc.compile("for $i in c:data/* return resolve-uri($i,base-uri($i))"); //A list of files but only one file without @readMeFirst = true()

      //true if c:result/@expected is present
      XPathExecutable execSelResult2=xpc.compile("if (exists(c:result/@expected)) then true() else false()"); 
      //This test is valid or invalid (result3)
      XPathExecutable execSelResult3=xpc.compile("if (c:result/@expected eq 'valid') then true() else false()");
      
      // result is file
      XPathExecutable execSelResultFile=xpc.compile("doc(resolve-uri(.,base-uri(.)))");
      
      //Executions
      XPathExecutable execAssertion = xpc.compile("doc(resolve-uri(.,base-uri(.)))"); // assertion
      XPathExecutable execCountSatisfied = xpc.compile("string(./@countSatisfied)"); // countSatisfied
      XPathExecutable execCountNotSatisfied = xpc.compile("string(./@countNotSatisfied)"); // countNotSatisfied
      XPathExecutable execAssertionID = xpc.compile("string(./@assertionID)"); //assertionID
      
      // Every XPathExecutable is compiled once above; a fresh selector is loaded for each use, so
      // context items never carry over between variations.
      Iterator<XdmItem> iter=xps.iterator();
      // Timing starts after the suite index is loaded, so the logged total covers the test loop
      // and writing the report.
      long now=System.currentTimeMillis();
      // for every testcase
      while(iter.hasNext())
      { //Obtain the item in c:testcase/@uri and resolve
        XdmItem item=iter.next();
        String strURI=item.getStringValue();
        URI uri=new URI(strURI);

        StreamSource fstc=null;
        try
        {
          // The testcase file is opened through its URL. A missing file only logs a warning and
          // skips the whole testcase, without adding a row; other I/O errors reach the outer
          // handler and end the run.
          fstc=new StreamSource((uri.toURL()).openStream());
        }
        catch (FileNotFoundException e)
        {
          log.warn("File: "+uri.toURL().toString()+" cannot be oppened!\n"+
                    "Source document: "+xbrl.getDocumentURI().toString());
          continue;
        }
        // The system id is set so that base-uri() inside the testcase resolves relative data file
        // references against the testcase location.
        fstc.setSystemId(strURI);
        DocumentBuilder db2=XMLTools.newDocumentBuilder(xproc, TreeModel.TINY_TREE, null);
        XdmNode testcases=db2.build(fstc);
        // The document is fully built at this point, so the input stream can be closed before the
        // variations are evaluated.
        fstc.getInputStream().close();

        //Obtain the description of the testcase entry point
        XPathSelector selExecDescription=execSelExecDescription.load();
        selExecDescription.setContextItem(testcases);
        // evaluateSingle returns null when the testcase element has no description attribute.
        // "unknown" is then used as the link text.
        XdmItem xDescription=selExecDescription.evaluateSingle(); 
        String description;
        if(xDescription!=null)
        {
          description=xDescription.getStringValue();
        }
        else
        {
          description="unknown";
        }
        
        //Row with a link to the testcase
        Element tr01=new Element("tr",XHTMLNS);
        // Orange header row linking to the testcase file. Its variations follow as separate rows
        // of the same outer table.
        out_Table.addContent(tr01);
        
        Element td01=new Element("td",XHTMLNS);
        tr01.addContent(td01);
        td01.setAttribute("style", "background: orange");
        Element link=new Element("a",XHTMLNS);
        link.setText(description);
        link.setAttribute("href", uri.toURL().toString());
        td01.addContent(link);
        
        //Load the variations selector
        XPathSelector selVariation=execSelVariation.load();
        selVariation.setContextItem(testcases);
        
        Iterator<XdmItem> iterVars=selVariation.iterator();
        // Each variation gets one row holding a nested bordered table with three rows: identity
        // and description, verdict and result text, and a link to the entry document.
        while(iterVars.hasNext())
        {
          Element tr02=new Element("tr",XHTMLNS);
          out_Table.addContent(tr02);
          
          Element td02=new Element("td",XHTMLNS);
          tr02.addContent(td02);
          
          Element table02=new Element("table",XHTMLNS);
          td02.addContent(table02);
          Attribute at02=new Attribute("border","1");
          table02.setAttribute(at02);
          Attribute at03=new Attribute("width","100%");
          table02.setAttribute(at03);
          
          Element tr03=new Element("tr",XHTMLNS);
          table02.addContent(tr03);
          
          //The current variation
          XdmItem var=iterVars.next();
          
          // A missing id or description gives an empty string, and a missing name leaves name
          // null, which omits the Name part of the label.
          XPathSelector selId=execSelId.load();
          selId.setContextItem(var);
          
          String id="";
          XdmItem idItem=selId.evaluateSingle();
          if(idItem!=null)
          {
            id=idItem.getStringValue();
          }
          XPathSelector selDescText=execSelDescText.load();
          selDescText.setContextItem(var);
          
          String desc="";
          XdmItem descItem=selDescText.evaluateSingle();
          if(descItem!=null)
          {
            desc=descItem.getStringValue();
          }

          XPathSelector selVarNameText=execSelExecVariationName.load();
          selVarNameText.setContextItem(var);

          XdmItem nameNode = selVarNameText.evaluateSingle();
          String name=null;
          if (nameNode!=null)
          {
            name = nameNode.getStringValue();
          }

          // Picks the data child marked readMeFirst. evaluateSingle takes the first one if several
          // are marked, or gives null if none is.
          XPathSelector selFirstFile=execSelFirstFile.load();
          selFirstFile.setContextItem(var);
          XdmItem selFirstFileResult=selFirstFile.evaluateSingle();

          Element td03=new Element("td",XHTMLNS);
          tr03.addContent(td03);
          
          Element href=new Element("a",XHTMLNS);
          //testNumber starts in 0
          href.setAttribute("name", ""+(testNumber+countSkiped+1));
          // The anchor name is the one-based variation number. The summary's failure links and the
          // "(dn)" link to the "down" anchor let the reader jump between a variation and the
          // summary.
          td03.addContent(href);
          td03.addContent(new Text( "Id: "+id+" n\u00ba:"+(testNumber+countSkiped+1)+(name!=null ? " Name:"+name : "") ));
          Element hrefDown=new Element("a",XHTMLNS);
          hrefDown.setAttribute("href","#down");
          hrefDown.setText("(dn)");
          td03.addContent(hrefDown);

          Element td04=new Element("td",XHTMLNS);
          td04.setText("Description: "+desc);
          tr03.addContent(td04);
          
          // This row later holds either the exclusion notice or the verdict and result cells.
          Element tr04=new Element("tr",XHTMLNS);
          table02.addContent(tr04);
          
          // config 
          boolean bValidInvalidOk=false;
          //Is present c:result/@expected? True if is present
          XPathSelector selResult2=execSelResult2.load();
          selResult2.setContextItem(var);

          //is valid?
          XPathSelector selResult3=execSelResult3.load();
          selResult3.setContextItem(var);
          // Any expected value other than 'valid', including a missing result element, makes the
          // test INVALID.
          int testType=selResult3.effectiveBooleanValue() ? VALID : INVALID;
          
          // obtain the first file in c:data or in alternative c:data
          String varF=null;
          if(selFirstFileResult!=null)
          {
            varF=selFirstFileResult.getStringValue();
          }
          // Fallback for variations with no readMeFirst file: it is used only when the data
          // element has exactly one child file.
          if(varF==null || varF.trim().isEmpty())
          {
            XPathSelector selFirstFileAlt=execSelFirstFileAlt.load();
            selFirstFileAlt.setContextItem(var);
            
            XdmValue lstX=selFirstFileAlt.evaluate();
            // With zero or several candidates, the entry file is left empty and the log reports
            // the zero-based index. The test still runs unless it is excluded.
            if(lstX.size()!=1) 
            {
              log.error("Test number: "+(testNumber+countSkiped)+" conformance suite error. "+
                        "Multiple files exist in the test case and none of them are marked as readMeFirst=true()");
              varF="";
            }
            else
            {
              varF=lstX.itemAt(0).getStringValue();
            }
          }
          // testNumber is incremented later when the test is executed

          if((excludePatterns!=null && varF.matches(excludePatterns))
            || (testNumber+countSkiped)<startAt 
            || (testNumber+countSkiped)>endsAt
            || (testsToRun.size()>0 && !testsToRun.contains(testNumber+countSkiped))
            )
          {
            // A variation is excluded when its entry file fully matches the -x regular expression
            // (String.matches), or when its zero-based index is outside -r or missing from a
            // non-empty -n list.
            Element td05=new Element("td",XHTMLNS);
            
            td05.setText("Execution excluded");
            tr04.addContent(td05);
            ++countSkiped;
          }
          else
          {
            // After this increment, testNumber+countSkiped equals the one-based displayed number.
            // The testCaseProperties keys and the errors list both use this number.
            ++testNumber;
            // Sets the properties for this testcase
            Properties dts_props=new Properties();
            // Each variation gets its own copy, so per-test overrides never reach later
            // variations.
            dts_props.putAll(dtsProps);
            // Linear scan. Every matching row is applied, so variation 88 gets both of its rule
            // overrides.
            for(Object[] sub : testCaseProperties)
            {
              if(((Integer) sub[0]).intValue()==(testNumber+countSkiped)) dts_props.setProperty(sub[1].toString(), sub[2].toString());
            }
            StringBuilder resultText=new StringBuilder();
            // resultText is handed to the test and read after it finishes. run() is called
            // directly, so the test completes before getExceptionCode and resultText are checked.
            FRTATestCase thread=new FRTATestCase(bShowMemoryUsage, testNumber, countSkiped, dts_props, varF, resultText);
            thread.run();
            int exceptionCode=thread.getExceptionCode();
            Element td05=new Element("td",XHTMLNS);
            
            boolean bTestOk=false;
            String message="unknown";
            // An expected-invalid variation passes when the test produced result text and a
            // non-zero exception code. Code 700 gives "OK", and any other non-zero code gives
            // "POSSIBLY PASS"; both count as passed.
            if(testType==INVALID)
            {
              if(resultText.length()==0 || exceptionCode==0) 
              {
                bTestOk=false;
                message="NOT PASS. Expected invalid - result is valid";
                ++countError;
                errors.add(testNumber+countSkiped);
              }
              else
              {
                if(exceptionCode!=700)
                {
                  bTestOk=true;
                  message="POSSIBLY PASS. Expected invalid - result is invalid with another processor";
                  ++countOk;
                }
                else
                {
                  bTestOk=true;
                  message="OK. Expected invalid - result is invalid";
                  ++countOk;
                  
                }
              }
            }
            else if(testType==VALID)
            {
              // An expected-valid variation passes only when the result text is empty and the
              // exception code is 0. Anything else counts as NOT PASS.
              if(resultText.length()>0 || exceptionCode!=0) 
              {
                bTestOk=false;
                message="NOT PASS. Expected valid - result is invalid";
                ++countError;
                errors.add(testNumber+countSkiped);
              }
              else
              {
                bTestOk=true;
                message="OK. Expected valid - result is valid";
                ++countOk;
              }
            }
            else
            {
              System.out.println("Unexpected testType code");
              System.exit(-1);
            }
            
            // The class selects the green or red background declared in the page's style element.
            Attribute at06=new Attribute("class",bTestOk ? "testOK" : "testFail");
            td05.setAttribute(at06);
            td05.setText(message);
            tr04.addContent(td05);
            
            Element td06=new Element("td",XHTMLNS);
            td06.setText(resultText.toString().trim());
            tr04.addContent(td06);
          }
          
          // Added for run and excluded variations alike, so every variation links to its entry
          // document.
          Element tr05=new Element("tr",XHTMLNS);
          table02.addContent(tr05);

          Element td07=new Element("td",XHTMLNS);
          Attribute at07=new Attribute("colspan","2");
          td07.setAttribute(at07);
          tr05.addContent(td07);
          Element link03=new Element("a",XHTMLNS);
          link03.setText(varF);
          // Drops everything up to the first colon. "file:/suite/a.xsd" becomes "/suite/a.xsd"; a
          // string with no colon gives indexOf -1, so the whole string is kept.
          link03.setAttribute("href", varF.substring(varF.indexOf(':')+1));// removes the "file:" for pure embed
          td07.addContent(link03);
        }
      }
      
      //when it ends the testcases the summary table is added to the page and the page is created
      final Element table03=new Element("table",XHTMLNS);
      // Summary table built after all testcases: not passed with failure links, passed, and not
      // executed.
      body.addContent(table03);

        final Element tr05=new Element("tr",XHTMLNS);
        table03.addContent(tr05);
        
          final Element td07=new Element("td",XHTMLNS);
          tr05.addContent(td07);
          td07.setText("Not passed:");
          
          final Element td08=new Element("td",XHTMLNS);
          tr05.addContent(td08);
            // Target of the "(dn)" links in every variation label.
            final Element linkDownPair = new Element("a",XHTMLNS);
            linkDownPair.setAttribute("name", "down");
            td08.addContent(linkDownPair);
            td08.addContent(new Text((new Integer(countError)).toString()));
            //now the error numbers are shown
            td08.addContent(getErrorsCollection(errors));
            
        final Element tr06=new Element("tr",XHTMLNS);
        table03.addContent(tr06);
      
          final Element td09=new Element("td",XHTMLNS);
          tr06.addContent(td09);
          td09.setText("Passed:");
          
          final Element td10=new Element("td",XHTMLNS);
          tr06.addContent(td10);
          td10.setText((new Integer(countOk)).toString());
          
        final Element tr07=new Element("tr",XHTMLNS);
        table03.addContent(tr07);
        
          final Element td11=new Element("td",XHTMLNS);
          tr07.addContent(td11);
          td11.setText("Not executed:");
          
          final Element td12=new Element("td",XHTMLNS);
          tr07.addContent(td12);
          td12.setText((new Integer(countSkiped)).toString());
          //end table03
          
      Format ft=Format.getPrettyFormat();ft.setEncoding("UTF-8");
      // Pretty-printed UTF-8 output. It is written through a UTF-8 writer when -o is given and to
      // standard output otherwise.
      XMLOutputter outputter = new XMLOutputter(ft);
      String s = outputter.outputString(page);
      if (outputFile!=null)
      {
        File f = new File(outputFile);
        Writer fw=new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        fw.write(s);
        fw.flush();
        fw.close();
      }
      else
      {
        System.out.println(s);
      }
      long now2=System.currentTimeMillis();
      // Integer division truncates the time to whole seconds.
      log.info("Total execution time "+Long.toString((now2-now)/1000)+"s");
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
    System.exit(0);
  }

  
  /**
   * Builds inline content for the summary cell: a space and then a link "#n" for each failed
   * variation number n, matching the anchors named in the variation labels. An empty list gives an
   * empty collection.
   */
  private static Collection<Content> getErrorsCollection(LinkedList<Integer> errors)
  {
    ArrayList<Content> al=new ArrayList<Content>(errors.size());
    for (Integer error : errors)
    {
      al.add(new Text(" "));
      Element link=new Element("a",XHTMLNS);
      link.setAttribute("href","#"+error);
      link.setText(""+error);
      al.add(link);
    }
    return al;
  }

  /**
   * Assigns values into DTS default properties
   * @param i
   * @param args
   * @param dtsProps
   * @return
   */
  private static int readProperties(int i, String[] args, Properties dtsProps)
  {
    // When -p is the last argument, i equals args.length and is returned unchanged, which ends the
    // main loop.
    if(args.length==i) return i;
    StringBuffer sb=new StringBuffer();
    int j;
    // Collects the arguments up to the next one starting with "-" and joins them with no
    // separator, so properties can be split across arguments only at a comma boundary.
    for(j=i;j<args.length;j++)
    {
      String argument=args[j].trim();
      if(argument.startsWith("-")) break;
      sb.append(argument);
    }
    // Points at the last consumed argument, for the caller's loop increment.
    i=j-1;
    if(sb.length()==0)
    {
      usage();
    }
    // Splits the joined text on commas. next() gives null once the tokens are used up.
    StringTokenIterator sti=new StringTokenIterator(sb.toString(),",");
    Item itm=null;
    while((itm=sti.next())!=null)
    {
      String token=itm.getStringValue();
      // A token without "=" ends the program through usage. Splitting at the first "=" lets values
      // contain "=": "x=a=b" sets x to "a=b".
      int idx=token.indexOf("=");
      if(idx<0) usage();
      String propName=token.substring(0, idx);
      String propValue=token.substring(idx+1);
      dtsProps.setProperty(propName, propValue);
    }
    return i;
  }

}
