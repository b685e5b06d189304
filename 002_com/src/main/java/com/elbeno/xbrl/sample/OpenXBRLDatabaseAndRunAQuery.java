/*
 * Opens a Hibernate session through the inherited database utility and prints the URI and fact
 * count of each XBRLInstance row, all within one transaction.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.database.common.XBRLDatabaseAccessApp;
import com.elbeno.xbrl.pojo.XBRLInstance;

import java.util.Iterator;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Sample code for reading all the document instances in an XBRL database.
 * 
 *
 */
public class OpenXBRLDatabaseAndRunAQuery extends XBRLDatabaseAccessApp {


	public OpenXBRLDatabaseAndRunAQuery() {
		// indicate to open the default connector profile, and no particular options.
		super(null,null,true,false);
	}

	@SuppressWarnings("deprecation")
	public static void main(String[] args) {
		
		OpenXBRLDatabaseAndRunAQuery application = new OpenXBRLDatabaseAndRunAQuery();
		application.showInstanceDocuments();
	}

	@SuppressWarnings({ "unchecked" })
	private void showInstanceDocuments() {
		// The session is closed in the finally block whether the query succeeds or fails.
		Session session = getDbUtil().getSessionFactory(null).openSession();
		try {
		Query query = session.createQuery("from XBRLInstance");
		session.beginTransaction();
		Iterator<?> iter = query.iterate();
		while (iter.hasNext()) {
			Object report = iter.next();
			// Results that are not XBRLInstance objects are passed over silently.
			if (report instanceof XBRLInstance) {
				XBRLInstance xReport = (XBRLInstance)report;
				System.out.println(xReport.getURI() + " facts=" + xReport.getFacts().size());
			}
		}
		session.getTransaction().commit();
		} catch (RuntimeException e) {
			// A runtime failure rolls back the open transaction before being rethrown to main.
			if (session.getTransaction().isActive()) {
				session.getTransaction().rollback();
			}
			throw e;
		} finally {
			session.close();
		}
	}

	
}
