/*
 * Rewrites the URI of every stored record that matches the local file-path pattern in the query,
 * so that it points under a fixed base URI and keeps only its final path segment. Changes to the
 * loaded entities are written when the transaction commits, and the process then exits with status
 * 0.
 */
package com.elbeno.xbrl.db.fixtools;

import com.elbeno.xbrl.database.common.XBRLDatabaseAccessApp;
import com.elbeno.xbrl.pojo.XBRLDocument;

import java.net.URI;
import java.util.Iterator;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class UpdateURIs extends XBRLDatabaseAccessApp
{
    public UpdateURIs()
    {
        super(null, null, true, false);
    }
    
    private void doIt()
    {
        Session session = getDbUtil().getSessionFactory(null).openSession();
        Transaction tx = session.beginTransaction();
        
        Query q = session.createQuery("from XBRLInstance where URI like 'file:/C:/Documents%'");
        Iterator<?> iter = q.list().iterator();
        URI baseUri = URI.create("http://www.svs.cl/xbrl/document.xbrl");
        while (iter.hasNext())
        {
            Object obj = iter.next();
            if (obj instanceof XBRLDocument)
            {
                XBRLDocument inst = (XBRLDocument)obj;
                String curURI = inst.getURI();

                // resolve replaces the base URI's last segment with the extracted file name. When
                // the URI has no '/', lastIndexOf returns -1, so the whole string is used.
                URI newURI = baseUri.resolve(curURI.substring(curURI.lastIndexOf('/')+1));
                inst.setURI(newURI.toString());
            }
        }
        tx.commit();
        session.disconnect();
        System.exit(0);
    }

    public static void main(String[] args)
    {
        new UpdateURIs().doIt();
    }
}
