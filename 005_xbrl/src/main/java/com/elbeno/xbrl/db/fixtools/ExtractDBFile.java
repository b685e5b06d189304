/*
 * Writes the stored content of the database document with a given URI to a local file. main reads
 * the -o output path and the -d stored URI, then doIt looks up the document in a transaction that
 * changes nothing and copies its bytes to the file. Bad arguments, a missing document and every
 * caught failure end the process with a non-zero status. A successful run ends it with status 0.
 */
package com.elbeno.xbrl.db.fixtools;

import com.elbeno.xbrl.database.common.XBRLDatabaseAccessApp;
import com.elbeno.xbrl.pojo.XBRLDocument;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

//CHECKSTYLE:OFF
/**
 * Writes the stored content of a database document to a file.
 * See the usage for details.
 *
 */
public class ExtractDBFile extends XBRLDatabaseAccessApp
{
    public ExtractDBFile()
    {
        super(null, null, true, false);
    }

    @SuppressWarnings("resource")
    private void doIt(String fileSystemFileName, String dbFileName)
    {
        Session session = getDbUtil().getSessionFactory(null).openSession();
        Transaction tx = session.beginTransaction();

        Query q = session.createQuery("from XBRLDocument where URI=:u").setParameter("u", dbFileName);
        try
        {
            XBRLDocument doc = (XBRLDocument)q.uniqueResult();
            // Exits at once, so the write below never sees a null document.
            if (doc == null)
            {
                System.err.println("No document found in the database for: " + dbFileName);
                System.exit(-1);
            }

            byte[] byteArray = doc.getContent();
            File file = new File(fileSystemFileName);
            // FileOutputStream creates the file or truncates an existing one. An unwritable path
            // raises FileNotFoundException, which is handled below.
            FileOutputStream stream = new FileOutputStream(file);
            stream.write(byteArray);
            stream.close();

            // Nothing was modified, so committing only ends the transaction.
            tx.commit();
            session.disconnect();
        }
        catch (HibernateException e)
        {
            e.printStackTrace();
            System.exit(-1);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            System.exit(-1);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.exit(-1);
        }

    }

    /**
     * @param args See usage
     */
    public static void main(String[] args)
    {
        String dbFileName = null;
        String fileSystemFileName = null;
        int length = args.length;
        // Options may come in either order, and unknown arguments are skipped. A repeated -o or -d
        // overwrites the earlier value. Example: "-d doc.xml -o out.xml" sets dbFileName to
        // doc.xml and fileSystemFileName to out.xml.
        for (int i = 0; i < length; i++)
        {
            String arg = args[i];
            if ("-o".equals(arg))
            {
                // A flag with no value after it ends in usage, which exits, so args[i] is never
                // read out of range.
                if (++i >= length)
                {
                    usage();
                }
                fileSystemFileName = args[i];
            }
            else if ("-d".equals(arg))
            {
                if (++i >= length)
                {
                    usage();
                }
                dbFileName = args[i];
            }
        }

        if (dbFileName == null || fileSystemFileName == null)
        {
            usage();
        }

        new ExtractDBFile().doIt(fileSystemFileName, dbFileName);
        System.out.println("File content extracted from the database for document file: " + fileSystemFileName);
        System.exit(0);
    }

    public static void usage()
    {
        System.out.println("Usage: ExtractDBFile -o {fileNameToBeCreated} -d {databaseFileName}");
        System.exit(1);
    }

}
