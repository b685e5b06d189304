/*
 * Compares the stored content of each document named on the command line with the bytes currently
 * served at its URI, and overwrites the stored content with the fetched bytes when they differ.
 * main rejects an empty argument list, then doIt handles each URI in its own session and
 * transaction, so a failure on one URI does not undo work already committed for earlier ones. Only
 * database errors roll a transaction back. A fetch or URI-syntax error is printed and the
 * unchanged transaction is still committed.
 */
package com.elbeno.xbrl.db.fixtools;

import com.elbeno.xbrl.database.common.XBRLDatabaseAccessApp;
import com.elbeno.xbrl.pojo.XBRLDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class CheckFileList extends XBRLDatabaseAccessApp
{
    public static void main(String[] args)
    {
        // usage exits the process, so doIt is never reached without at least one URI.
        if (args.length == 0)
        {
            usage();
        }

        new CheckFileList().doIt(args);
    }
    
    /**
     * Prints the expected arguments and terminates with status 1; callers rely on it not
     * returning.
     */
    public static void usage()
    {
        System.out.println("Usage: CheckFileList {url} [url] ...");
        System.exit(1);
    }

    public CheckFileList()
    {
        super(null, null, true, false);
    }
    
    private void doIt(String[] urls)
    {
        for (String url : urls)
        {
            System.out.println("Verifying: " + url);
            Session session = getDbUtil().getSessionFactory(null).openSession();
            Transaction tx = session.beginTransaction();
            boolean rollback = false;
            // The argument string is matched exactly against the stored URI, and uniqueResult
            // below expects at most one matching row.
            Query q = session.createQuery("from XBRLDocument where URI=:u").setParameter("u", url);
            try
            {
                XBRLDocument doc = (XBRLDocument)q.uniqueResult();
                if (doc == null)
                {
                    System.out.println("Not in database!");
                }
                else
                {
                    try
                    {
                        byte[] dbBytes = doc.getContent();

                        // Bytes are fetched through java.net.URL, so any scheme the JVM can open
                        // works; a string that is not a valid URI raises URISyntaxException, which
                        // is caught below.
                        InputStream strm = new URI(url).toURL().openStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        int num;
                        try
                        {
                            // read returns -1 only at end of stream, and a zero-length read writes
                            // nothing before the loop continues. Example: a 20000-byte resource
                            // may arrive as chunks of 8192, 8192 and 3616 bytes.
                            while ((num = strm.read(buf, 0, buf.length)) >= 0)
                            {
                                baos.write(buf, 0, num);
                            }
                        }
                        finally
                        {
                            strm.close();
                        }
                        baos.close();
                        byte[] urlBytes = baos.toByteArray();

                        boolean changed = false;
                        // The length test gives a more specific message and skips the content
                        // comparison. For example, 100 stored bytes against 120 fetched bytes
                        // prints both lengths and marks the document changed.
                        if (dbBytes.length != urlBytes.length)
                        {
                            System.out.println("DB byte len: " + dbBytes.length + " != "
                                + "URL byte len: " + urlBytes.length);
                            changed = true;
                        }
                        else if (!Arrays.equals(dbBytes, urlBytes))
                        {
                            System.out.println("Not equal!");
                            changed = true;
                        }
                        else
                        {
                            System.out.println("Equal!");
                        }

                        // Flushing inside the try writes the update now, so a HibernateException
                        // from it reaches the catch below and turns the commit into a rollback.
                        if (changed)
                        {
                            doc.setContent(urlBytes);
                            session.saveOrUpdate(doc);
                            session.flush();
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    catch (URISyntaxException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            catch (HibernateException e)
            {
                // Marks the transaction for rollback. The finally block then chooses between
                // rollback and commit, and closes the session even if that step throws.
                rollback = true;
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (rollback)
                    {
                        tx.rollback();
                    }
                    else
                    {
                        tx.commit();
                    }
                }
                finally
                {
                    session.close();
                }
            }
        }
    }
}
