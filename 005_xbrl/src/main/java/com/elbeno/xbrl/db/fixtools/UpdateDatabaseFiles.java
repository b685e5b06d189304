/*
 * Refetches every stored XBRL document from its own URI, parses it with Saxon and stores a
 * formatted serialization in place of the old content. All documents are loaded and updated in one
 * session and one transaction, which is committed after the loop, so the changes are written
 * together. A document whose URI cannot be opened, read or parsed is reported and left unchanged
 * while the loop continues. A database error ends the process with status -1, and a normal run
 * ends with status 0.
 */
package com.elbeno.xbrl.db.fixtools;

import com.elbeno.xbrl.database.common.XBRLDatabaseAccessApp;
import com.elbeno.xbrl.pojo.XBRLDocument;
import com.elbeno.xbrl.util.XMLTools;
import com.elbeno.xbrl.util.XmlFormater;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.tree.linked.DocumentImpl;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.xml.sax.InputSource;

/**
 * Reloads every database document from its URI and stores it formatted.
 *
 */
public class UpdateDatabaseFiles extends XBRLDatabaseAccessApp
{
    /**
     * Default constructor.
     */
    public UpdateDatabaseFiles()
    {
        super(null, null, true, false);
    }

    @SuppressWarnings("unchecked")
    private void doIt()
    {
        Session session = getDbUtil().getSessionFactory(null).openSession();            
        Transaction tx = session.beginTransaction();

        Query q = session.createQuery("from XBRLDocument");
        try
        {
            // The whole result list stays in memory, attached to the session, for the length of
            // the loop.
            List<XBRLDocument> docList = q.list();
            for (XBRLDocument doc : docList)
            {
            	// NOSONAR doNotCallSuggester
                System.gc();
                
                // Each document gets its own Processor from XMLTools.newProcessor(false) instead
                // of one shared across the loop.
                final Processor processor = XMLTools.newProcessor(false);
            
                
                try
                {
                    InputStream in = new URL(doc.getURI()).openStream();
                    InputSource inputSource = new InputSource(in);
                    SAXSource src = new SAXSource(inputSource);
                    try
                    {
                        // The source is built as a TINY_TREE. Line numbering is removed only when
                        // the root turns out to be a linked-tree DocumentImpl.
                        XdmNode xdmNode = XMLTools.newDocumentBuilder(processor,
                            TreeModel.TINY_TREE, null).build(src);
                        NodeInfo root = xdmNode.getUnderlyingNode();
                        if (root instanceof DocumentImpl)
                        {
                            XMLTools.removeLineNumbering((DocumentImpl) root);                    
                        }
                        
                        // update database entry with formatted document
                        byte[] formattedByteArray = XmlFormater.format(xdmNode);
                    
                        // doc belongs to this session, so the new bytes are written when the
                        // transaction commits after the loop.
                        doc.setContent(formattedByteArray);
                        session.saveOrUpdate(doc);
                    }
                    catch (SaxonApiException e)
                    {
                        // A parse failure is reported and the loop moves on. The stream is still
                        // closed by the next statement.
                        System.out.println("Failed for document " + doc.getURI());
                        e.printStackTrace();
                    }
                    in.close();
                }
                catch (MalformedURLException e)
                {
                    // Malformed URIs and read failures print only the document's URI, with no
                    // stack trace, and that document is skipped.
                    System.out.println("MalformedURLException for document " + doc.getURI());
                }
                catch (IOException e)
                {
                    System.out.println("IOException for document " + doc.getURI());
                }
            }
            tx.commit();
            session.disconnect();
        }
        catch (HibernateException e)
        {
            e.printStackTrace();
            System.exit(-1);
        }
        System.exit(0);
    }

    public static void main(String[] args)
    {
        new UpdateDatabaseFiles().doIt();
    }

}
