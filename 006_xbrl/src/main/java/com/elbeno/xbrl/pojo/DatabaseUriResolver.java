/*
 * Resolves document URIs to copies stored in a database through a Hibernate session, and passes
 * every other request to the next resolver of the chain. resolve builds the absolute URI and looks
 * up the stored XBRLDocument by that URI string inside a transaction. When a copy is found, its
 * bytes are served as a stream source. When there is no session, no match or a failed query, it
 * delegates with the original href and base.
 */
package com.elbeno.xbrl.pojo;

import com.elbeno.xbrl.om.XBRLCatalogStreamSource;
import com.elbeno.xbrl.om.resolvers.DTSCascadeURIResolver;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.XMLTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * URIResolver that returns the content of documents stored in the
 * database. If the document is not in the database the next resolver
 * in the chain is called.
 * 
 */
public class DatabaseUriResolver implements DTSCascadeURIResolver {
	private URIResolver nextResolver;
	/**
	 * This is set to null after a failed query, so later calls skip the database and go straight
	 * to the next resolver.
	 */
	private Session session;
	
	public DatabaseUriResolver(URIResolver nextResolverToCall, Session session) {
		this.nextResolver = nextResolverToCall;
		setSession(session);
	}
	
	public void setSession( Session session ) {
		this.session = session;
	}
	
	@Override
	public Source resolve(String href, String base) throws TransformerException {
        Logger logger = LogManager.getLogger("com.elbeno.xbrl");

        Source result = null;
        
        URI uri;
        try {
            // For example, base file:/t/a.xsd and href b.xsd give file:/t/b.xsd, and that string
            // is the key looked up in the database.
            if ( base != null ) {
                uri = URI.create(base).resolve(href);
            } else {
                uri = URI.create(href);
            }
        } catch ( IllegalArgumentException e ) {
            // A URI that cannot be parsed is never looked up. The next resolver gets it unchanged,
            // and the result is null when there is no next resolver.
            URIResolver next = getNextResolver();
            return next != null ? next.resolve(href, base) : null;
        }

        // Check if the URI is stored in the database
        XBRLDocument doc = null;

        if (session != null) {
            Transaction trans = session.getTransaction();
            boolean bTransCreated = false;
            boolean bTransRollback = false;
            // A transaction is opened only when none is active, and only that one is committed or
            // rolled back below. An active transaction of the caller is left as it is.
            if (trans == null || !trans.isActive()) {
                bTransCreated = true;
                // Create a transaction
                trans = session.beginTransaction();
            }
            
            try {
            	doc = (XBRLDocument) session.createQuery("from XBRLDocument where URI = :u")
            			.setParameter("u", uri.toString()).uniqueResult();
            } catch ( HibernateException evf ) {
            	if ( LogUtils.isEnabledFor(logger, Level.ERROR) ) {
                    logger.error("Cannot execute query. connection closed?");
                }
                doc = null;
                session = null;
                bTransRollback = true;
            } finally {
                if ( bTransCreated ) {
                	if ( !bTransRollback ) {
                		trans.commit();
                	} else {
                		trans.rollback();
                	}
                }
            }
        }
        
        if ( doc != null ) {
        	if ( LogUtils.isEnabledFor(logger, Level.TRACE) ) {
                logger.trace("Database resolver, the database contains a copy of the document at "+href);
            }
            // The database contains the file
            StreamSource ss = new StreamSource(new ByteArrayInputStream(doc.getContent()));
            ss.setSystemId(uri.toString());
            
            try {
            	// The wrapper carries a pseudo file named with the prefix database:### before the
            	// URI. If it cannot be built, the plain stream source is returned instead.
            	XBRLCatalogStreamSource strm = new XBRLCatalogStreamSource(ss);
            	strm.setLocalFile(
            			new File("database:###"+uri.toString()));
            	result = strm;
            } catch (Exception e) {
            	XMLTools.noopExceptionIgnored(e);
            	logger.warn("File "+uri.toString()+" cannot create XBRLCatalogStreamSource", e);
            	result = ss;
            }
        } else {
	        URIResolver nextResolver = getNextResolver();
	        if ( nextResolver != null ) {
	            if ( LogUtils.isEnabledFor(logger, Level.TRACE) ) {
	                logger.trace(this.getClass().getCanonicalName()+" is calling next resolver in chain "+nextResolver.getClass().getCanonicalName());
	            }
	
	            result = nextResolver.resolve(href, base);
	        }
        }

        return result;
    }
	
	public URIResolver getNextResolver() {
		return nextResolver;
	}

	public void setNextResolver(URIResolver nextResolver) {
		this.nextResolver = nextResolver;
	}

	/**
	 * The container calls these around a load when this resolver heads its chain; nothing is kept
	 * per discovery here.
	 */
	public void startDTSDiscovery() {
	}

	public void endDTSDiscovery() {
	}
}
