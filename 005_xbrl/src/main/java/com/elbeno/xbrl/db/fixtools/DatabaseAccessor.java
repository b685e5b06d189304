/*
 * Replaces the stored content of one database document with the bytes of a local file, looking the
 * document up by its exact URI. UpdateFileContent calls it with the local path and the stored URI.
 * A missing document, a database error or a file error ends the process with status -1.
 */
package com.elbeno.xbrl.db.fixtools;

import com.elbeno.xbrl.database.common.XBRLDatabaseAccessApp;
import com.elbeno.xbrl.pojo.XBRLDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

class DatabaseAccessor extends XBRLDatabaseAccessApp
{
    DatabaseAccessor()
    {
        super(null, null, true, false);
    }
    
    @SuppressWarnings({ "resource" })
    void doIt(String fileSystemFileName, String dbFileName)
    {
        Session session = getDbUtil().getSessionFactory(null).openSession();            
        Transaction tx = session.beginTransaction();

        Query q = session.createQuery("from XBRLDocument where URI=:u").setParameter("u", dbFileName);
        try
        {
            XBRLDocument doc = (XBRLDocument)q.uniqueResult();
            // Rolls back, closes the session and exits, so the code below only runs with a found
            // document.
            if (doc == null)
            {
                System.err.println("No stored document with URI " + dbFileName);
                tx.rollback();
                session.close();
                System.exit(-1);
            }
            
            File file = new File(fileSystemFileName);
            int fileSize = (int)file.length();
            
            byte[] byteArray = new byte[fileSize];
            
            FileInputStream in = new FileInputStream(file);                
            int bytesRead = -1;
            int totalBytesRead = 0;
            // The buffer is sized to the file, and each read asks only for the space still left.
            // Example: a 10000-byte file read as 8192 and then 1808 bytes leaves 0 to read, so the
            // next read returns 0 and the loop ends.
            int maxBytesToRead = fileSize;
                
            // stops at end of stream or once the buffer is full
            while ((bytesRead = in.read(byteArray, totalBytesRead, maxBytesToRead)) > 0)
            {
                totalBytesRead += bytesRead;                    
                maxBytesToRead -= bytesRead;                    
            };                
            in.close();
                
            // doc was loaded by this session, so Hibernate writes the changed content at commit
            // without an explicit save.
            doc.setContent(byteArray);
                
            tx.commit();
            session.disconnect();
        } 
        catch (HibernateException | IOException e)
        {
            e.printStackTrace();
            System.exit(-1);
        }
    }
}
