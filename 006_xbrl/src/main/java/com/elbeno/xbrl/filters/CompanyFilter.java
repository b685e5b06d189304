/*
 * Restricts XBRL facts to one company, named by a friendly name that maps to one or more entity
 * scheme and identifier pairs stored as FriendlyCompanyName rows. A filter is built either from a
 * "c:" string, whose name is looked up in the database, or from an instance entity. For an
 * instance entity, the friendly name is read from that table, or else produced by the resolver
 * pool and saved there. Once built, the filter supplies an HQL where clause with parameter lists
 * for database queries, and it also removes non-matching facts from an in-memory list.
 */
package com.elbeno.xbrl.filters;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.pojo.XBRLEntity;
import com.elbeno.xbrl.pojo.XBRLFactItem;
import com.elbeno.xbrl.pojo.user.FriendlyCompanyName;
import com.elbeno.xbrl.resolvers.ResolversPool;
import com.elbeno.xbrl.resolvers.Supervisor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

public class CompanyFilter implements XBRLFilterInterface {

	private String company;
	/**
	 * Entities that share the friendly name; a fact passes if its entity matches any of them on
	 * both identifier and scheme.
	 */
	private ArrayList<XBRLEntity> entities;
	static String prefix = "c:";
	
	private CompanyFilter(String companyName, ArrayList<XBRLEntity> e) {
		company = companyName;
		entities = e;
	}

	@Override
	public String getAsString() {
		return prefix + company;
	}

	/**
	 * Expects the "c:" prefix: for "c:X" the name "X" is looked up, and every stored scheme and
	 * identifier pair with that name becomes an entity. An unknown name, or a lookup that failed
	 * and left the list empty, ends in a FilterException.
	 */
	public static XBRLFilterInterface newCompanyFilter(String companyName, Session session) throws FilterException {
		if (!isTypeOfFilter(companyName))
			throw new FilterException("Cannot create a Company Name filter for company " + companyName + " invalid filter type");
		
		String name = getMainFilterArgument(companyName);
		ArrayList<XBRLEntity> entity = getEntity(name, session);
		if (entity.size() == 0)
			throw new FilterException("Cannot create a Company Name filter for company '" + name + "'");
		return new CompanyFilter(name, entity);
	}

	@Override
	public void removeFactsNotPass(List<?> data) {
		// Elements that are not facts are left in place. After a removal the index steps back, so
		// the element that shifted into slot i is still checked.
		for (int i=0; i<data.size(); i++) {
			Object element = data.get(i);
			
			// Actual filtering code
			if (element instanceof XBRLFactItem) {
				XBRLFactItem fact = (XBRLFactItem) element;
				XBRLEntity e = fact.getContext().getEntity();
				boolean found = false;
				for (XBRLEntity ent: entities.toArray(new XBRLEntity[0])) {
					if ((e.getIdentifier().equals(ent.getIdentifier())) &&
					    (e.getScheme().equals(ent.getScheme()))) {
						found = true;
						break;
					}
				}
				if (!found) {
					data.remove(i);
					i--;
				}
			}
		}
	}
	
	/**
	 * Unlike the string factory, this one returns null rather than throwing when no friendly name
	 * was obtained, and it wraps exactly one entity copied from the instance entity.
	 */
	public static XBRLFilterInterface newCompanyFilter(com.elbeno.xbrl.om.instance.XBRLEntity entity, XBRLInstance instance, Session s) {
		String friendlyName = getCompanyName(entity, instance, s);

		ArrayList<XBRLEntity> l = new ArrayList<XBRLEntity>();
		XBRLEntity e = new XBRLEntity();
		e.setIdentifier(entity.getIdentifier());
		e.setScheme(entity.getScheme());
		l.add(e);
		
		if (friendlyName != null)
			return new CompanyFilter(friendlyName, l);
		else
			return null;
	}
	
	/**
	 * Tries the stored friendly name first. On a miss it asks the resolver pool, first with the
	 * whole instance and then with the identifier and scheme, and saves the answer. Hibernate
	 * errors are shown in a dialog, and whatever name was reached so far is returned, possibly
	 * null.
	 */
	private static String getCompanyName(com.elbeno.xbrl.om.instance.XBRLEntity e, XBRLInstance instance, Session session) {
		String friendlyName = null;
		try {

			// Retrieve from the database and see if there is any match
			Iterator<?> c = session.createQuery("select friendlyName from FriendlyCompanyName where scheme=:s and identifier=:i")
					.setString("s", e.getScheme())
					.setString("i", e.getIdentifier())
					.iterate();
			while (c.hasNext() && friendlyName == null) {
				Object current = c.next();
				if (current instanceof String)
					friendlyName = (String) current;
			}
			
			// If cache is empty
			if (friendlyName == null) {
				FriendlyCompanyName fCompany = new FriendlyCompanyName();
				fCompany.setScheme(e.getScheme());
				fCompany.setIdentifier(e.getIdentifier());
				friendlyName = (String) ResolversPool.doWork("http://www.reportingstandard.com/role/workers/obtainCompanyNameFromInstance", instance, new CompanyFilterSupervisor(session));
				if (friendlyName == null) {
					String[] arg = new String[2];
					arg[0] = e.getIdentifier();
					arg[1] = e.getScheme();
					friendlyName = (String) ResolversPool.doWork("http://www.reportingstandard.com/role/workers/obtainCompanyNameFromInstance", arg, new CompanyFilterSupervisor(session));
				}
				fCompany.setFriendlyName(friendlyName);
				// Uses the caller's open transaction if there is one, otherwise commits or rolls
				// back its own. The rethrow lands in the outer catch, so a name can still be
				// returned after a failed save.
				boolean ownTransaction = !session.getTransaction().isActive();  
				if (ownTransaction) session.beginTransaction();
				try {
					session.saveOrUpdate(fCompany);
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

	private static ArrayList<XBRLEntity> getEntity(String friendlyName, Session session) {
		ArrayList<XBRLEntity> entity = new ArrayList<XBRLEntity>();
		ScrollableResults entityData = null;
		try {
			// The scroll is read-only and forward-only, and the finally block closes the cursor
			// whether or not the loop fails.
			entityData = session.createQuery("from FriendlyCompanyName where friendlyName=:s")
				.setString("s", friendlyName)
				.setReadOnly(true)
				.scroll(ScrollMode.FORWARD_ONLY);
			while (entityData.next()) {
				FriendlyCompanyName company = (FriendlyCompanyName) entityData.get(0);
				XBRLEntity e = new XBRLEntity();
				e.setIdentifier(company.getIdentifier());
				e.setScheme(company.getScheme());
				entity.add(e);
			}
		} catch (HibernateException he) {
			ExceptionDialog.showMessage(he);
		} finally {
			if (entityData != null) entityData.close();
		}
		return entity;
	}

	public static boolean isTypeOfFilter(String data) {
		return (data != null) && data.startsWith(prefix);
	}
	
	public static String getMainFilterArgument(String data) {
		if (!isTypeOfFilter(data))
			return null;
		return data.substring(prefix.length());
	}

	@Override
	public String getWhere() throws IllegalAccessException {
		// The clause expects the outer query to alias the fact as f.
		return "f.context.entity.scheme in (:scheme) and f.context.entity.identifier in (:identifier)";
	}
	
	@Override
	public boolean hasWhereClause() {
		return true;
	}

	@Override
	public Query setParameters(Query q) throws IllegalAccessException {
		// The sets drop duplicates, so two entities under one scheme bind that scheme once.
		// Schemes and identifiers are bound as separate lists, not as pairs.
		HashSet<String> scheme = new HashSet<String>();
		HashSet<String> identifier = new HashSet<String>();
		for(XBRLEntity e: entities.toArray(new XBRLEntity[0])) {
			scheme.add(e.getScheme());
			identifier.add(e.getIdentifier());
		}
		return q.setParameterList("scheme", scheme).setParameterList("identifier", identifier);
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

	private static class CompanyFilterSupervisor implements Supervisor {
		private Session session;

		public CompanyFilterSupervisor(Session session) {
			this.session = session;
		}

		@Override
		public boolean isOK(Object o) {
			Query q = session.createQuery("select count(friendlyName) from FriendlyCompanyName where friendlyName=:s")
						.setParameter("s", (String) o)
						.setReadOnly(true)
						.setMaxResults(1);
			Long count = (Long) q.uniqueResult();
			return (count.longValue() == 0L);
		}
	}
}
