/*
 * Restricts XBRL facts to a single concept, named by a friendly name stored in FriendlyConceptName
 * rows that are linked to a concept id. Filters are built either from a "fn:" string, resolved to
 * its concept through a shared static cache and the database, or from a concept QName and a
 * taxonomy. In the second case the friendly name is looked up, or created through the resolver
 * pool and persisted. The filter supplies no where clause and no tables, so matching happens only
 * in removeFactsNotPass. DimensionFilter reuses the package-level lookup helpers.
 */
package com.elbeno.xbrl.filters;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy;
import com.elbeno.xbrl.pojo.Namespace;
import com.elbeno.xbrl.pojo.XBRLConcept;
import com.elbeno.xbrl.pojo.XBRLFactItem;
import com.elbeno.xbrl.pojo.user.FriendlyConceptName;
import com.elbeno.xbrl.resolvers.ResolversPool;
import com.elbeno.xbrl.resolvers.Supervisor;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

public class ConceptNameFilter implements XBRLFilterInterface {

	private String conceptName;
	private QName conceptQName;
	private String taxonomyURI;
	
	/**
	 * Maps a friendly name to its concept and is shared by every filter and by DimensionFilter.
	 * Only found concepts are stored, so a miss is queried again on every call.
	 */
	private static Hashtable<String, XBRLConcept> htConceptNameCache = new Hashtable<String, XBRLConcept>();
	static String prefix = "fn:";
	
	private ConceptNameFilter(String n, QName qn, String uri) {
		conceptName = n;
		conceptQName = qn;
		taxonomyURI = uri;
	}
	
	@Override
	public String getAsString() {
		return prefix + conceptName;
	}
	
	@Override
	public void removeFactsNotPass(List<?> data) {
		for (int i=0; i<data.size(); i++) {
			Object element = data.get(i);
			
			// Actual filtering code
			if (element instanceof XBRLFactItem) {
				XBRLFactItem fact = (XBRLFactItem) element;
				XBRLConcept c = fact.getConcept();
				// A fact survives only when all three match: the concept local name, the namespace
				// of its taxonomy, and the taxonomy URI. The QName prefix plays no part.
				if ((!(c.getConceptName().equals(conceptQName.getLocalPart()))) ||
					(!(c.getParent().getNamespace().getNamespace().equals(conceptQName.getNamespaceURI()))) ||
					(!(c.getParent().getURI().equals(taxonomyURI)))) {
					data.remove(i);
					i--;
				}
			}
		}
	}

	public static XBRLFilterInterface newConceptNameFilter(QName concept,XBRLTaxonomy docTax, Session session) {
		String friendlyName = getConceptName(concept, docTax, session);

		if (friendlyName != null)
			return new ConceptNameFilter(friendlyName, concept, docTax.getDocumentURI().toString());
		else
			return null;
	}
	
	/**
	 * Returns null for a string without the "fn:" prefix, or one whose name matches no stored
	 * concept. The QName is rebuilt from the concept's name and its taxonomy's namespace and
	 * prefix.
	 */
	public static XBRLFilterInterface newConceptNameFilter(String friendly, Session session) {
		if (!isTypeOfFilter(friendly))
			return null;
		
		XBRLConcept xbrlConcept = getConcept(getMainFilterArgument(friendly), session);
		
		if (xbrlConcept != null) {
			com.elbeno.xbrl.pojo.XBRLTaxonomy docTax = xbrlConcept.getParent();
			Namespace ns = docTax.getNamespace();
			QName qn = new QName(ns.getNamespace(), xbrlConcept.getConceptName(), ns.getPrefix());
			return new ConceptNameFilter(getMainFilterArgument(friendly), qn, docTax.getURI());
		}
		return null;
	}
	
	static XBRLConcept getConcept(String friendlyName, Session session) {
		XBRLConcept xbrlConcept = htConceptNameCache.get(friendlyName);
		if (xbrlConcept == null) {
			try {
				// Only the first matching row is read, and the inner finally closes the cursor
				// even if reading fails.
				ScrollableResults concept = session.createQuery("select c from XBRLConcept as c, FriendlyConceptName as f where c.id = f.conceptId and f.friendlyName = :n")
					.setString("n", friendlyName)
					.setReadOnly(true)
					.setMaxResults(1)
					.scroll(ScrollMode.FORWARD_ONLY);
				try {
					if (concept.next()) {
						xbrlConcept = (XBRLConcept) concept.get(0);
					}
				} finally {
					concept.close();
				}
			} catch (HibernateException he) {
				ExceptionDialog.showMessage(he);
			}
			if (xbrlConcept != null)
				htConceptNameCache.put(friendlyName, xbrlConcept);
		}
		return xbrlConcept;
	}

	/**
	 * Works in two steps. First it finds the concept id by taxonomy URI, namespace and local name,
	 * returning null when the concept is not stored. Then it finds the friendly name, or on a miss
	 * asks the resolver pool and saves the answer. Hibernate errors are shown in a dialog, and the
	 * name reached so far is returned.
	 */
	static String getConceptName(QName cQName, XBRLTaxonomy docTax, Session session) {
		String friendlyName = null;
		try {

			// Retrieve from the database and see if there is any match
			Iterator<?> c = session.createQuery("select c.id from XBRLConcept c where c.parent.URI=:u and c.parent.namespace.namespace=:n and c.conceptName=:c")
				.setString("u", docTax.getDocumentURI().toString())
				.setString("n", cQName.getNamespaceURI())
				.setString("c", cQName.getLocalPart())
				.iterate();
			
			Long conceptId = null;
			while (c.hasNext() && (conceptId == null)) {
				Object current = c.next();
				if (current instanceof Long)
					conceptId = (Long) current;
			}
			if (conceptId == null)
				return friendlyName;
			
			Iterator<?> cFriendly = session.createQuery("select friendlyName from FriendlyConceptName where conceptId=:c")
				.setLong("c", conceptId)
				.iterate();
			while (cFriendly.hasNext() && friendlyName == null) {
				Object current = cFriendly.next();
				if (current instanceof String)
					friendlyName = (String) current;
			}
			
			// If cache is empty
			if (friendlyName == null) {
				FriendlyConceptName fConcept = new FriendlyConceptName();
				fConcept.setConceptId(conceptId);
				// The resolver gets, in order: the local name, the namespace URI, the taxonomy
				// document URI, and the prefix the taxonomy uses for that namespace.
				String arg[] = new String[4];
				arg[0] = cQName.getLocalPart();
				arg[1] = cQName.getNamespaceURI();
				arg[2] = docTax.getDocumentURI().toString();
				arg[3] = docTax.getPrefix(arg[1]);
				friendlyName = (String) ResolversPool.doWork("http://www.reportingstandard.com/role/workers/obtainConceptName", arg, new ConceptNameSupervisor(session));
				fConcept.setFriendlyName(friendlyName);
				// Uses an active transaction if there is one, otherwise commits or rolls back its
				// own, then rethrows to the outer catch.
				boolean ownTransaction = !session.getTransaction().isActive();  
				if (ownTransaction) session.beginTransaction();
				try {
					session.saveOrUpdate(fConcept);
					if (ownTransaction) session.getTransaction().commit();
				} catch (HibernateException saveError) {
					if (ownTransaction) session.getTransaction().rollback();
					throw saveError;
				}
			}
			
		} catch (HibernateException he) {
			ExceptionDialog.showMessage(he);
		}
		return friendlyName;
	}

	public static boolean isTypeOfFilter(String data) {
		return (data != null) && data.startsWith(prefix);
	}

	public static String getMainFilterArgument(String data) {
		if (data == null)
			return null;
		if (!isTypeOfFilter(data))
			return null;
		return data.substring(prefix.length());
	}

	@Override
	public String getWhere() throws IllegalAccessException {
		throw new IllegalAccessException("This method should not be called on this class");
	}

	@Override
	public boolean hasWhereClause() {
		// With no where clause, getWhere and setParameters throw, so callers must check this
		// first.
		return false;
	}

	@Override
	public Query setParameters(Query q) throws IllegalAccessException {
		throw new IllegalAccessException("This method should not be called on this class");
	}

	@Override
	public boolean hasTables() {
		return false;
	}

	@Override
	public String getTable() throws IllegalAccessException {
		throw new IllegalAccessException();
	}

	@Override
	public String getTableWhere() throws IllegalAccessException {
		throw new IllegalAccessException();
	}

	private static class ConceptNameSupervisor implements Supervisor {
		private Session session;

		public ConceptNameSupervisor(Session session) {
			this.session = session;
		}

		@Override
		public boolean isOK(Object arg) {
			// Rejects non-strings, names longer than 255 characters, and names already stored in
			// FriendlyConceptName.
			if (!(arg instanceof String))
				return false;
			String val = (String) arg;
			if (val.length() > 255)
				return false;
			Query q = session.createQuery("select count(friendlyName) from FriendlyConceptName where friendlyName=:s")
						.setParameter("s", val)
						.setReadOnly(true)
						.setMaxResults(1);
			Long count = (Long) q.uniqueResult();
			return (count.longValue() == 0L);
		}
	}
}
