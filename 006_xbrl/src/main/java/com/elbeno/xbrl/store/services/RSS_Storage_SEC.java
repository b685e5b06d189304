/*
 * Loads XBRL instance filings into a database through the inherited storage service. The filings
 * come from SEC EDGAR RSS feeds, from an XML filing index, or from single instance URLs. main
 * reads the flags and then calls runService for each feed. runService reads feed entries with
 * ROME, and processFiling picks the instance files out of each entry's EDGAR markup.
 * processAddFile records the company name under its CIK, then either loads the instance in this
 * JVM or starts a child JVM with -u that does the load and reports back through its exit code. A
 * serialized black list file holds URLs whose in-process load began but did not finish, and later
 * runs skip them.
 */
package com.elbeno.xbrl.store.services;

import com.elbeno.xbrl.manage.DatabaseURIResolverFactory;
import com.elbeno.xbrl.manage.RegisterExtraClasses;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.pojo.user.FriendlyCompanyName;
import com.elbeno.xbrl.pojo.user.RegisterUserObjects;
import com.elbeno.xbrl.store.StorageEvent;
import com.elbeno.xbrl.store.StorageEventListener;
import com.elbeno.xbrl.store.StorageService;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.RSStaticAndUser;
import com.elbeno.xbrl.util.URITools;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.ClosedByInterruptException;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.tree.linked.DocumentImpl;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;
import org.xml.sax.InputSource;

public class RSS_Storage_SEC extends StorageService {
    /**
     * Namespace of the EDGAR elements and attributes inside each feed entry; jeNS binds it to the
     * prefix "e" for processFiling.
     */
    public static final String edgarNS = "http://www.sec.gov/Archives/edgar";
    private static final NamespaceBinding jeNS = new NamespaceBinding("e", edgarNS);
    /**
     * Stored as the scheme of every FriendlyCompanyName written here, and used in the lookup, so a
     * CIK only matches rows under this scheme.
     */
    private static final String scheme = "http://www.sec.gov/CIK";
    public static Logger log = LogManager.getLogger(RSS_Storage_SEC.class);
    /**
     * Passed to the inherited constructor; the static block fills it, and extraProperties, before
     * any instance can be built.
     */
    private static RegisterExtraClasses[] ext = new RegisterExtraClasses[1];
    private static Properties extraProperties = new Properties();
    /**
     * URLs given with -e; processAddFile skips a URL only on an exact string match.
     */
    private HashSet<String> vExceptions = new HashSet<String>();
    /**
     * Null until readBlackList first runs; after that the cached set is used and the file is not
     * read again, so changes a child process makes to the file are not seen by this instance.
     */
    private HashSet<String> vBlackLists = null;
    /**
     * Shared with the two reader threads of a forked run: false while the child runs, set true
     * once it has exited so a reader still polling gives up.
     */
    private Boolean stop = false;
    /**
     * Exit status of the whole run; listeners set it to -1 on a failed filing, and main hands it
     * to System.exit.
     */
    private int exitCode = 0;

    static {
        ext[0] = new RegisterUserObjects();
        // Hibernate's "update" mode lets the schema be extended to match the mapped classes,
        // including those registered through RegisterUserObjects.
        extraProperties.setProperty("hibernate.hbm2ddl.auto", "update");

    }

    public RSS_Storage_SEC() {
        super(ext, extraProperties, false);

    }

    /**
     * Flags are handled strictly left to right. -t, -u, -x, -b, -r and -h act at once and exit, so
     * only flags placed before them take effect. For example, "-e X -u X" skips X because it is
     * excepted, fires no event, and exits 0 unless X is black-listed.
     */
    public static void main(String[] args) {
        RSS_Storage_SEC usg = new RSS_Storage_SEC();
        // The program returns silently, with no message, when the database cannot be reached.
        if (!usg.getDbUtil().isDatabaseAvailable()) {
            return;
        }
        List<String> vFiles = new LinkedList<String>();
        boolean forked = true;

        // Logging stays off unless an -l flag changes the level.
        LogUtils.setLevel(log, Level.OFF);
        for (int index = 0; index < args.length; index++) {
            String arg = args[index];

            // Each -s appends its feed as given, with no duplicate check.
            if ("-s".equals(arg)) {
                index++;
                if (index >= args.length) {
                    usage();
                    throw new IllegalArgumentException("Invalid use of -s argument");
                }
                vFiles.add(args[index]);
            } else if ("-z".equals(arg)) {
                // -z appends every feed linked from the monthly archive page, and stops the
                // program with -1 if that page cannot be read.
                if (readURIsFromSEC(vFiles) == null) {
                    System.exit(-1);
                }
            } else if ("-l".equals(arg)) {
                index++;
                if (index >= args.length) {
                    usage();
                    throw new IllegalArgumentException("Invalid use of -l argument");
                }
                LogUtils.setLevel(log, Level.toLevel(args[index]));
            } else if ("-e".equals(arg)) {
                index++;
                if (index >= args.length) {
                    usage();
                    throw new IllegalArgumentException("Invalid use of -e argument");
                }
                usg.vExceptions.add(args[index]);
            } else if ("-f".equals(arg)) {
                forked = false;
            } else if ("-h".equals(arg) || "-?".equals(arg)) {
                usage();
                System.exit(0);
            } else if ("-t".equals(arg)) {
                index++;
                if (index >= args.length) {
                    usage();
                    throw new IllegalArgumentException("Invalid use of -t argument");
                }
                // Test load in this JVM: no company row and no DTS are stored. The URL is still
                // added to the black list and removed again only if load and validation succeed.
                usg.processAddFile("", "", args[index], null, true, false, null);
                System.exit(0);
            } else if ("-u".equals(arg)) {
                // Expected form is "-u <url> [-c <cik> <name>]". Without -c the CIK stays empty,
                // so no company row is written. With -c but no name, the name is the empty string.
                // -u with nothing after it falls through to usage.
                index++;
                if (index < args.length) {
                    String uri = args[index];
                    String cik = "";
                    String companyName = "";
                    index++;
                    if (index < args.length && "-c".equals(args[index])) {
                        index++;
                        if (index < args.length) {
                            cik = args[index];
                            index++;
                            if (index < args.length) {
                                companyName = args[index];
                                index++;
                            }
                        }
                    }
                    // Run as the forked child of a feed run: the exit code tells the parent whether
                    // the filing was stored. A failed load or validation leaves the URL on the black
                    // list.
                    usg.processAddFile(companyName, cik, uri, null, false, false, new StorageEventListener[] {
                            new StorageEventListener() {
                                public void documentStoredEvent(StorageEvent evt) {
                                    if (evt.getStatus() == StorageEvent.EXCEPTION) {
                                        usg.exitCode = -1;
                                    }
                                }
                            }
                    });
                    // A URL left on the black list after the call means the in-process load threw
                    // before it could be removed. A URL that was already black-listed is skipped,
                    // and it also yields -1.
                    if (usg.blackListed(uri)) {
                        usg.exitCode = -1;
                    }
                    System.exit(usg.exitCode);
                }
                usage();
                throw new IllegalArgumentException("Invalid use of -u argument");
            } else if ("-x".equals(arg)) {
                index++;
                if (index >= args.length) {
                    usage();
                    throw new IllegalArgumentException("Invalid use of -x argument");
                }
                usg.processCloudFile(args[index]);
                System.exit(0);
            } else if ("-b".equals(arg)) {
                usg.showBlackList();
                System.exit(0);
            } else if ("-r".equals(arg)) {
                index++;
                if (index < args.length) {
                    usg.removeFromBlackList(args[index]);
                    System.exit(0);
                }
                usage();
                throw new IllegalArgumentException("Invalid use of -r argument");
            } else {
                // Any unknown flag prints usage and throws, so nothing is processed.
                usage();
                throw new IllegalArgumentException(arg + " is not a recognized argument");
            }
        }

        // Each feed is processed in turn. One failed filing sets exit code -1 but does not stop
        // the others.
        // Without -s or -z the default feeds are read.
        for (String serviceURI : getRssURIs(vFiles.isEmpty() ? null : vFiles)) {
            usg.runService(serviceURI, new StorageEventListener[] {
                    new StorageEventListener() {
                        // Only EXCEPTION events affect the exit code; OK events are only logged,
                        // and any other status is ignored here.
                        public void documentStoredEvent(StorageEvent evt) {
                            if (evt.getStatus() == StorageEvent.OK) {
                                log.debug("Storage is OK!");
                            } else if (evt.getStatus() == StorageEvent.EXCEPTION) {
                                log.debug("Storage is ERROR!");
                                usg.exitCode = -1;
                                Exception e = evt.getException();
                                log.error(e);
                            }
                        }
                    }
            }, forked);
        }
        // Reached only after every feed has been run; exits with 0, or -1 if any listener saw a
        // failure.
        System.exit(usg.exitCode);
    }

    /**
     * Downloads the monthly archive page and scans its HTML by plain string search instead of an
     * HTML parser. Each href found is resolved against the page URL and appended to vFiles through
     * addList, which skips duplicates. Returns null if the page cannot be opened or read; links
     * added before a read error stay in vFiles.
     */
    private static List<String> readURIsFromSEC(List<String> vFiles) {

        // this will open a connection to a HTTP server
        URL urlToDaySet = null;
        try {
            urlToDaySet = new URL("http://www.sec.gov/Archives/edgar/monthly/");
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
            return null;
        }

        InputStream inputStream = null;
        try {
            inputStream = urlToDaySet.openStream();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }

        BufferedInputStream binputStream = new BufferedInputStream(inputStream);
        InputStreamReader isreader = new InputStreamReader(binputStream);
        BufferedReader breader = new BufferedReader(isreader);

        try {
            String line = null;
            // Lines are handled one at a time, so an anchor tag split across lines is never found.
            while ((line = breader.readLine()) != null) {
                // search case-insensitively, but take the link text from the original line
                String lowerLine = line.toLowerCase();
                int anchorOffset = 0;
                for (;;) {
                    int anchorStart = lowerLine.indexOf("<a ", anchorOffset);
                    if (anchorStart < 0) {
                        break;
                    }
                    int anchorEnd = lowerLine.indexOf(">", anchorStart);
                    if (anchorEnd < 0) {
                        break;
                    }

                    // The next search starts at the end of this tag, so each anchor on a line is
                    // handled once.
                    anchorOffset = anchorEnd;
                    int hrefIndex = lowerLine.indexOf("href=", anchorStart);

                    // The href only counts if it lies inside the current tag; otherwise it belongs
                    // to a later anchor.
                    if (hrefIndex >= 0 && hrefIndex <= anchorEnd) {
                        // The character after "href=" is taken as the quote. For <a
                        // href="feed.xml">, quoteChar is '"', hrefStart points at 'f', hrefEnd at
                        // the closing quote, and the result is "feed.xml".
                        char quoteChar = lowerLine.charAt(hrefIndex + 5);
                        int hrefStart = hrefIndex + 5 + 1;
                        int hrefEnd = lowerLine.indexOf(quoteChar, hrefStart);
                        if (hrefEnd >= 0 && hrefEnd <= anchorEnd) {
                            // The link is cut from the original line, not the lowered copy, so its
                            // case is kept.
                            String uriToProcess = line.substring(hrefStart, hrefEnd);

                            // Links starting with "?" and links ending with "/" are not taken as
                            // feeds.
                            if (!(uriToProcess.startsWith("?") || uriToProcess.endsWith("/"))) {
                                try {
                                    URI feedBase = URI.create("http://www.sec.gov/Archives/edgar/monthly/");

                                    URI feed;

                                    feed = feedBase.resolve(uriToProcess);

                                    URL urlToProcess = feed.toURL();
                                    addList(new String[] {
                                        urlToProcess.toString()
                                    }, vFiles);
                                } catch (MalformedURLException e1) {
                                    // A link that cannot become a URL is reported and skipped; the
                                    // scan goes on.
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closing the outer reader also closes the wrapped readers and the connection stream.
            try {
                breader.close();
            } catch (IOException e) {
                // ignore
            }
        }
        return vFiles;
    }

    /**
     * A non-null list is returned as it is, with no duplicate removal. Null yields a new list of
     * the six default feeds, in the order written.
     */
    public static List<String> getRssURIs(List<String> vFiles) {
        if (vFiles != null) {
            return vFiles;
        }
        vFiles = new LinkedList<String>();
        addList(new String[] {
            "http://www.sec.gov/Archives/edgar/xbrlrss.xml",
            "http://www.sec.gov/Archives/edgar/usgaap.rss.xml",
            "http://www.sec.gov/Archives/edgar/xbrlrss.risk-return.xml",
            "http://www.sec.gov/Archives/edgar/xbrl-rr-vfp.rss.xml",
            "http://www.sec.gov/Archives/edgar/xbrl-rr.rss.xml",
            "http://www.sec.gov/Archives/edgar/xbrlrss.all.xml"
        }, vFiles);
        return vFiles;
    }

    /**
     * Appends each string in array order unless the list already has it or an earlier array
     * element added it. For example, list [a] with files [a, b, b] becomes [a, b]. The set gives
     * constant-time membership checks instead of scanning the list.
     */
    private static void addList(String[] files, List<String> vFiles) {
        HashSet<String> vNoduplicates = new HashSet<String>(vFiles);

        for (String s : files) {
            if (!vNoduplicates.contains(s)) {
                vFiles.add(s);
                vNoduplicates.add(s);
            }
        }
    }

    /**
     * Writes to standard output and ends with the default feed list from getRssURIs.
     */
    private static void usage() {
        System.out
                .println("Usage: USGaapService {{-s < file rss feed> [-s < file rss feed>]}|{-z} [-f] [-l <level>] [-h] | [-t < file xbrl file>]} {-b}\n");
        System.out.println(" argument -s < file rss file> may exist several times");
        System.out
                .println(" argument -f storage is performed in a new fork of a JVM by default. If this argument is used, storage takes place in the same JVM this process is running");
        System.out.println(" argument -z process all files at http://www.sec.gov/Archives/edgar/monthly/ ");
        System.out.println(" argument -l <level>, valid level values are: TRACE, DEBUG, INFO, WARN, ERROR, FATAL.");
        System.out
                .println(" argument -t < file> test loading the file pointed to by the URL indicated in < file> does not write anything in the database");
        System.out
                .println(" argument -u < file> [-c cik_code companyName}] upload the file pointed to by the URL to the database, optionally assign the company name to the cik_code indicated in parameter -c. -c goes after -u");
        System.out
                .println(" argument -e < file> exception file URL. If the file URL matches it will not be loaded into the database");
        System.out.println(" argument -b Shows the content of the BlackList and exists");
        System.out.println(" argument -r < file> removes the URL < file> form the blacklist");
        System.out.println(" argument -x < file> process file < file> as Cloud file");

        System.out.println(" -h shows this help message");
        System.out.println(" Default log level is FATAL");
        System.out.println(" Default rss URLs are the following 3 us-gaap rss feeds:");

        for (String s : getRssURIs(null)) {
            System.out.println("  " + s);
        }
    }

    /**
     * Reads an XML index whose root is edgar-index. For each edgar-filing it takes the
     * xbrl-instance-url, central-index-key and company-name children and passes them to
     * processAddFile. That call runs in this JVM with no listeners, so results show only in the
     * log and the black list.
     */
    private void processCloudFile(String serviceURI) {
        log.debug("ENTERING: processCloudFile; serviceURI=" + serviceURI);

        try {
            URL url = new URL(serviceURI);
            // Redirects are resolved before the connection is opened, so the document is read from
            // the final location.
            url = URITools.getURLAfterRedirects(url);

            URLConnection connection = url.openConnection();
            URITools.configureURLConnection(connection);

            InputStream inputStream = connection.getInputStream();
            InputSource inputSource = new InputSource(inputStream);
            // The system id gives the parsed document a base URI, so relative references in it
            // resolve against the index URL.
            inputSource.setSystemId(serviceURI);
            SAXSource source = new SAXSource(inputSource);
            Processor processor = XMLTools.newProcessor(false);
            DocumentBuilder builder = XMLTools.newDocumentBuilder(processor, TreeModel.TINY_TREE, null);
            XdmNode doc = builder.build(source);
            NodeInfo docInfo = doc.getUnderlyingNode();

            // XMLTools.removeLineNumbering is applied only when the underlying node is a
            // linked-tree DocumentImpl.
            if (docInfo instanceof DocumentImpl) {
                DocumentImpl docImpl = (DocumentImpl) doc.getUnderlyingNode();
                XMLTools.removeLineNumbering(docImpl);
            }
            XPathCompiler xPath = processor.newXPathCompiler();
            XPathSelector filingSelector = xPath.compile("/edgar-index/edgar-filing").load();
            // The three child selectors are compiled once and given each filing as their context
            // in turn.
            XPathSelector xbrlURISelector = xPath.compile("xbrl-instance-url").load();
            XPathSelector cikSelector = xPath.compile("central-index-key").load();
            XPathSelector companyNameSelector = xPath.compile("company-name").load();
            filingSelector.setContextItem(doc);

            XdmSequenceIterator xbrlInstanceIterator = filingSelector.evaluate().iterator();

            while (xbrlInstanceIterator.hasNext()) {
                XdmNode entry = (XdmNode) xbrlInstanceIterator.next();
                xbrlURISelector.setContextItem(entry);
                cikSelector.setContextItem(entry);
                companyNameSelector.setContextItem(entry);
                String uri = xbrlURISelector.evaluateSingle().getStringValue();
                // Long.valueOf inside normalizeCIK throws NumberFormatException, a kind of
                // IllegalArgumentException, on a non-numeric key. The catch below takes it, which
                // ends processing of all remaining filings in the index.
                String cik = normalizeCIK(cikSelector.evaluateSingle().getStringValue());
                String companyName = companyNameSelector.evaluateSingle().getStringValue();
                processAddFile(companyName, cik, uri, null, false, false, null);
            }
            // The stream is closed here only after every filing has been handled.
            inputStream.close();

        } catch (IllegalArgumentException e) {
            log.error("IllegalArgumentException " + e.getMessage(), e);
        } catch (IOException e) {
            log.error("IOException " + e.getMessage(), e);
        } catch (SaxonApiException e) {
            log.error("SaxonApiException " + e.getMessage(), e);
        }
        log.debug("EXITING: processCloudFile");
    }

    /**
     * Fetches one RSS feed with ROME and passes every foreign-markup element of every entry to
     * processFiling. A bad URL, a feed parse error or an I/O error is logged and ends this feed
     * only; main then goes on to the next one. Listeners are not called here, only forwarded to
     * processAddFile.
     */
    public void runService(String serviceURI, StorageEventListener[] listeners, boolean forked) {
        log.debug("ENTERING: runService; serviceURI=" + serviceURI);
        try {
            URL url;

            url = new URL(serviceURI);

            url = URITools.getURLAfterRedirects(url);

            URLConnection connection = url.openConnection();
            URITools.configureURLConnection(connection);

            // Fetch xml
            SyndFeedInput input = new SyndFeedInput();
            XmlReader reader = new XmlReader(connection);
            SyndFeed feed = input.build(reader);

            // The ROME API returns a raw List, so its entries are cast to SyndEntryImpl.
            for (SyndEntryImpl entry : (List<SyndEntryImpl>) feed.getEntries()) {
                // ROME hands the foreign markup over as JDOM elements.
                List<Element> extras = (List<Element>) entry.getForeignMarkup();
                if (extras != null) {
                    for (Element entryDocument : extras) {
                        processFiling(entryDocument, listeners, forked);
                    }
                }
            }
            // The reader is closed only when the whole feed was processed without an exception.
            reader.close();
        } catch (IllegalArgumentException e) {
            log.error("IllegalArgumentException " + e.getMessage(), e);
        } catch (FeedException e) {
            log.error("FeedException " + e.getMessage(), e);
        } catch (IOException e) {
            log.error("IOException " + e.getMessage(), e);
        }
        log.debug("EXITING: runService");
    }

    /**
     * HQL query for company name rows that match a CIK ("i") and a scheme ("s").
     */
    private Query createQuery(Session session) {
        return session
                .createQuery("from FriendlyCompanyName where identifier = :i and scheme = :s");
    }

    /**
     * Handles one EDGAR filing element. It returns without action if companyName or cikNumber is
     * missing. Otherwise it calls processAddFile for each child of xbrlFiles whose namespaced type
     * attribute ends in ".INS" in any case and which has a url attribute. For example,
     * "EX-101.INS" matches and "EX-101.SCH" does not.
     */
    private void processFiling(Element fe, StorageEventListener[] listeners, boolean forked) {
        Namespace ns = Namespace.getNamespace(jeNS.getPrefix(), jeNS.getURI());
        Element companyNode = fe.getChild("companyName", ns);
        if (companyNode == null) {
            return;
        }
        Element cikNode = fe.getChild("cikNumber", ns);
        if (cikNode == null) {
            return;
        }

        // For example, "1234" becomes "0000001234", so CIKs from different sources compare equal
        // as strings.
        String cikNumber = normalizeCIK(cikNode.getValue());

        Iterator<Element> iterator = fe.getChild("xbrlFiles", ns).getChildren().iterator();
        while (iterator.hasNext()) {
            Element xbrlFile = iterator.next();

            Attribute type = xbrlFile.getAttribute("type", ns);

            if (type != null && type.getValue().toUpperCase().endsWith(".INS")) {
                Attribute url = xbrlFile.getAttribute("url", ns);
                if (url != null) {
                    processAddFile(companyNode.getValue(), cikNumber, url.getValue(), null, false, forked, listeners);
                }
            }
        }
    }

    /**
     * Long.valueOf accepts only an optional sign and digits, so whitespace or letters throw
     * NumberFormatException. A value with more than ten digits is kept at full length, not cut.
     */
    private String normalizeCIK(String cikNumber) {
        Long cikCode = Long.valueOf(cikNumber);
        return String.format("%010d", cikCode); // pad with leading 0s up to a length of 10
    }

    /**
     * Opens its own session, closed in the finally block, for one instance URL. Unless test is set
     * and a CIK is given, it first makes sure a company name row exists. It then skips the URL if
     * it is already stored, excepted or black-listed. Otherwise it stores it in a child JVM
     * (forked) or in this one. Every exception is logged and swallowed; callers learn the result
     * only through listeners or the black list.
     */
    public void processAddFile(String companyName, String cikCode, String uri, Collection<String> args, boolean test, boolean forked,
            StorageEventListener[] listeners) {
        log.debug("ENTERING: processAddFile; companyName='" + companyName + "' cik='" + cikCode + "' instanceURL='" + uri + "'");
        Session session = getDbUtil().getSessionFactory(null).openSession();
        // With FlushMode.COMMIT, changes reach the database when the transaction commits, not
        // before each query.
        session.setFlushMode(FlushMode.COMMIT);

        if (!test) {
            // A row is inserted only when none exists for this CIK and scheme, so the first
            // company name seen for a CIK is kept and later names are ignored.
            if (cikCode != null && !cikCode.isEmpty()) {
                try {
                    Transaction tx = session.beginTransaction();

                    boolean rollback = false;
                    try {
                        boolean exists = (createQuery(session).setParameter("i", cikCode).
                                setParameter("s", RSS_Storage_SEC.scheme).setReadOnly(true).list().size() != 0);

                        if (!exists) {
                            FriendlyCompanyName friendlyCompanyName = new FriendlyCompanyName();
                            friendlyCompanyName.setFriendlyName(companyName);
                            friendlyCompanyName.setIdentifier(cikCode);
                            friendlyCompanyName.setScheme(RSS_Storage_SEC.scheme);
                            session.saveOrUpdate(friendlyCompanyName);
                        }
                    } catch (HibernateException he) {
                        log.error("HibernateException " + he.getMessage(), he);
                    } finally {
                        // The transaction is ended here whether or not the query or save threw.
                        if (tx != null && tx.isActive()) {
                            if (rollback) {
                                tx.rollback();
                            } else {
                                tx.commit();
                            }
                        } else {
                            log.debug("Transaction is null or is not active");
                        }
                    }
                } catch (HibernateException he) {
                    log.error("HibernateException " + he.getMessage(), he);
                }
            }
        }

        // Stays 999 if the child process cannot be started or waitFor is interrupted; listeners
        // then receive 999 with the exception.
        int existStatus = 999;
        try {
            URI feedBase = new URI(uri);

            // All three checks run before the decision; blackListed loads the black list file on
            // its first use by this instance.
            boolean isStored = isStored(feedBase, session);
            boolean isExcepted = vExceptions.contains(uri);
            boolean isBlackListed = blackListed(uri);
            if (!isStored && !isExcepted && !isBlackListed) {
                if (forked) {
                    log.debug("Storing in a separate process");
                    String mainClass = RSS_Storage_SEC.class.getCanonicalName();

                    // The location of this class's code is appended to the child's class path, so
                    // the child can load this class even when that location is not on
                    // java.class.path.
                    CodeSource codeSource = RSS_Storage_SEC.class.getProtectionDomain().getCodeSource();
                    String jarFile = null;

                    if (codeSource != null) {
                        File jarFileURL = new File(codeSource.getLocation().toURI());
                        jarFile = jarFileURL.getPath();
                    }
                    List<String> params = new ArrayList<String>();
                    String javaHome = System.getProperty("java.home");
                    params.add(javaHome + File.separatorChar + "bin" + File.separatorChar + "java");
                    params.add("-Xmx1200m");
                    params.add("-cp");
                    StringBuffer sb = new StringBuffer(System.getProperty("java.class.path"));
                    if (jarFile != null) {
                        if (sb.length() > 0) {
                            sb.append(File.pathSeparator);
                        }
                        sb.append(jarFile);
                    }
                    params.add(sb.toString());
                    String javaLibPath = System.getProperty("java.library.path");
                    if (javaLibPath != null && !javaLibPath.isEmpty()) {
                        params.add("-Djava.library.path=" + javaLibPath);
                    }

                    String javaSystemClassLoader = System.getProperty("java.system.class.loader");
                    if (javaSystemClassLoader != null) {
                        params.add("-Djava.system.class.loader=" + javaSystemClassLoader);
                    }
                    // The child must use the same settings (database) and logging configuration.
                    for (String property : new String[] { RSStaticAndUser.RSEnvPropHomeDir, "log4j.configurationFile", "log4j.configuration" }) {
                        String value = System.getProperty(property);
                        if (value != null) {
                            params.add("-D" + property + "=" + value);
                        }
                    }
                    
                    
                    
                    // Extra arguments come before -u, because the child's main acts on flags in
                    // order and exits at -u; a flag placed after it would never be read.
                    params.add(mainClass);
                    if (args != null) {
                        params.addAll(args);
                    }

                    // The child repeats this call through main: -u stores and writes the company
                    // row, while -t only loads and validates.
                    if (!test) {
                        params.add("-u");
                        params.add(uri);
                        params.add("-c");
                        params.add(cikCode);
                        // ProcessBuilder passes each argument as it is: no quotes needed.
                        params.add(companyName);
                    } else {
                        params.add("-t");
                        params.add(uri);
                    }
                    ProcessBuilder pb = new ProcessBuilder(params);
                    // Standard error is merged into standard output, so all the child's text
                    // arrives on the stream that t1 reads.
                    pb.redirectErrorStream(true);

                    Exception pExc = null;
                    try {
                        final Process p = pb.start();
                        try {
                            log.debug("Process Output:");
                            final StringBuffer sbOutput = new StringBuffer();
                            final StringBuffer sbErr = new StringBuffer();

                            existStatus = 999;

                            // Two threads collect the child's output and error streams. Each polls
                            // every 100 ms until bytes are available or stop is set, then reads
                            // until end of stream. Draining the output keeps the child from
                            // blocking on a full pipe while waitFor waits.
                            synchronized (stop) {
                                stop = false;

                                final Thread t1 = new Thread(new Runnable() {
                                    public void run() {
                                        InputStream is = null;
                                        try {
                                            for (;;) {
                                                // wait may only be called while holding the
                                                // Runnable's own monitor; here it serves as a 100 ms
                                                // pause between checks.
                                                synchronized (this) {
                                                    try {
                                                        this.wait(100);
                                                    } catch (InterruptedException ie) {
                                                        // ignore
                                                    }
                                                    is = p.getInputStream();
                                                }
                                                if (is.available() != 0 || stop) {
                                                    break;
                                                }
                                            }
                                            if (!stop) {
                                                int bytesRead = -1;
                                                byte[] buff = new byte[1024];
                                                // Reading ends when the child closes its output,
                                                // which happens when it exits.
                                                while ((bytesRead = is.read(buff)) > 0) {
                                                    String s = new String(buff, 0, bytesRead);
                                                    sbOutput.append(s);
                                                    log.debug(s);
                                                }
                                            }

                                        } catch (ClosedByInterruptException cbie) {
                                            // Ignore
                                        } catch (IOException ioe) {
                                            log.error(ioe);
                                        } finally {
                                            if (is != null) {
                                                try {
                                                    is.close();
                                                } catch (IOException e) {
                                                    // ignore
                                                }
                                            }
                                        }
                                    }
                                });
                                t1.start();

                                final Thread t2 = new Thread(new Runnable() {
                                    public void run() {
                                        InputStream es = null;
                                        try {
                                            for (;;) {
                                                synchronized (this) {
                                                    try {
                                                        this.wait(100);
                                                    } catch (InterruptedException ie) {
                                                        // ignore
                                                    }
                                                    // Because the streams are merged, this stream
                                                    // normally ends without data, and sbErr stays empty.
                                                    es = p.getErrorStream();
                                                }
                                                if (es.available() != 0 || stop) {
                                                    break;
                                                }
                                            }
                                            if (!stop) {
                                                int bytesRead = -1;
                                                byte[] buff = new byte[1024];
                                                while ((bytesRead = es.read(buff)) > 0) {
                                                    String s = new String(buff, 0, bytesRead);
                                                    sbErr.append(s);
                                                    log.debug(s);
                                                }
                                            }
                                        } catch (ClosedByInterruptException cbie) {
                                            // ignore
                                        } catch (IOException ioe) {
                                            log.error(ioe);
                                        } finally {
                                            if (es != null) {
                                                try {
                                                    es.close();
                                                } catch (IOException e) {
                                                    // ignore
                                                }
                                            }
                                        }
                                    }
                                });
                                t2.start();
                                existStatus = p.waitFor();
                                // Once the child has exited, the threads are interrupted and stop
                                // is set, so a thread still polling leaves its loop.
                                t1.interrupt();
                                t2.interrupt();
                                stop = true;
                            }
                            // Any nonzero child exit code is reduced to -1, and pExc is created so
                            // that listeners see a failure.
                            if (existStatus == 0) {
                                existStatus = 0;
                            } else {
                                existStatus = -1;
                                pExc = new Exception(sbErr.toString());
                            }
                        } catch (InterruptedException e) {
                            pExc = e;
                        }
                        if (p != null) {
                            log.debug("EXITING: processAddFile existStatus=" + (existStatus));
                        }
                    } catch (IOException e) {
                        pExc = e;
                    }

                    // One event is sent per forked filing, with no document, the mapped exit
                    // status and any exception.
                    if (listeners != null) {
                        StorageEvent evt = new StorageEvent(null, existStatus, pExc);
                        for (StorageEventListener listener : listeners) {
                            listener.documentStoredEvent(evt);
                        }
                    }
                } else {
                    // The URL is black-listed before loading and removed only after load,
                    // validation and storing all succeed. Any exception skips the removal, so
                    // later runs skip this URL until -r removes it.
                    log.debug("Storing in the same process");
                    log.debug("Adding URL to blacklist: " + uri);
                    addToBlackList(uri);

                    Properties sp = new Properties();

                    // The DTS resolver is built on this session, so the loader works against the
                    // same database connection that stores the result.
                    sp.put("http://www.reportingstandard.com/properties/dts-resolver", new DatabaseURIResolverFactory(session));
                    sp.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core");

                    DTSContainer dtsc = DTSContainer.newEmptyContainer(sp);

                    XBRLDocument xDoc = dtsc.load(feedBase);
                    // An exception thrown by validation reaches the catches below before anything
                    // is stored.
                    dtsc.validate().throwExceptions();
                    if (!test) {
                        log.debug("Calling doStoreDTS");
                        // Storing happens only outside test mode, and the listeners are handed on
                        // to doStoreDTS.
                        doStoreDTS(xDoc, session, false, false, log.getLevel(), listeners);
                        log.debug("Return from doStoreDTS");
                    }
                    log.debug("Removing URL from blacklist: " + uri);
                    removeFromBlackList(uri);
                }
            } else if (isBlackListed) {
                log.debug("BlackListed " + uri);
            } else if (isExcepted) {
                log.debug("Forced Skip " + uri);
            } else if (isStored) {
                log.debug("Already stored " + uri);
            } else {
                log.debug("Unknown reason " + uri);
            }
        } catch (java.net.URISyntaxException e) {
            log.error("URISyntaxException " + e.getMessage(), e);
        } catch (DTSDiscoveryException e) {
            log.error("DTSDiscoveryException " + e.getMessage(), e);
        } catch (LicenseVerificationException e) {
            log.error("LicenseVerificationException " + e.getMessage(), e);
        } catch (XBRLValidationException e) {
            log.error("XBRLValidationException " + e.getMessage(), e);
        } catch (Exception e) {
            log.error("Exception " + e.getMessage() + " URI='" + uri + "'", e);
        } finally {
            // The session is closed on every path, including failed loads and forked runs.
            session.close();
        }
        log.debug("EXITING: processAddFile; companyName='" + companyName + "' cik='" + cikCode + "' instanceURL='" + uri + "'");
    }

    /**
     * Loads the list if needed, removes the URL and writes the whole set back to the file.
     * Removing a URL that is not listed still rewrites the file.
     */
    private void removeFromBlackList(String uri) {
        readBlackList();
        vBlackLists.remove(uri);
        writeBlackList();
    }

    /**
     * Membership test on the cached set; a missing file counts as an empty list.
     */
    private boolean blackListed(String uri) {
        readBlackList();
        return vBlackLists.contains(uri);
    }

    /**
     * The file is rewritten right away, so the entry survives a crash during the load that
     * follows.
     */
    private void addToBlackList(String uri) {
        readBlackList();
        vBlackLists.add(uri);
        writeBlackList();
    }

    /**
     * Serializes the whole set to ".us-sec-blackListedURLs" in the current working directory,
     * replacing the old file. Write errors are ignored, so the list may then exist only in memory
     * for this run.
     */
    private void writeBlackList() {
        try {
            FileOutputStream blfos = new FileOutputStream(".us-sec-blackListedURLs");
            ObjectOutputStream bloos = new ObjectOutputStream(blfos);

            bloos.writeObject(vBlackLists);
            bloos.close();
        } catch (IOException ioex) {
            // ignore write failures
        }

    }

    /**
     * The file is read once per instance. A missing or unreadable file gives an empty set, and
     * later writes create the file.
     */
    private void readBlackList() {
        if (vBlackLists != null) {
            return;
        }

        try {
            FileInputStream blfis = new FileInputStream(".us-sec-blackListedURLs");
            ObjectInputStream blois = new ObjectInputStream(blfis);

            vBlackLists = (HashSet<String>) blois.readObject();
            blois.close();
        } catch (IOException ioex) {
            vBlackLists = new HashSet<String>();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints one URL per line, in HashSet iteration order, which is not sorted.
     */
    private void showBlackList() {
        readBlackList();

        for (String b : vBlackLists) {
            System.out.println(b);
        }
    }
}
