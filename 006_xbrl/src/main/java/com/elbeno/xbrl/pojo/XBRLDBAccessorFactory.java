/*
 * Hands out one XBRLDBAccessor per pair of Hibernate Session and database type, building it on
 * first request and caching it in a map keyed by both values. A lazily built singleton owns the
 * cache, so all callers share the same accessors. removeAccesor drops an entry and returns it, so
 * the next request for that pair builds a fresh accessor.
 */
package com.elbeno.xbrl.pojo;

import com.elbeno.xbrl.manage.DbUtil;

import java.util.HashMap;

import org.hibernate.Session;

public class XBRLDBAccessorFactory
{
	/**
	 * Built by the first getInstance call. Synchronizing that static method keeps two threads from
	 * building two factories.
	 */
	private static XBRLDBAccessorFactory instance = null;
	
	private HashMap<SessionAndDatabaseKey, XBRLDBAccessor> createdCache;
	
	private XBRLDBAccessorFactory ()
	{
		createdCache = new HashMap<SessionAndDatabaseKey, XBRLDBAccessor>();
	}
	
	public synchronized static XBRLDBAccessorFactory getInstance ()
	{
		if (instance == null)
		{
			instance = new XBRLDBAccessorFactory();
		}
		return instance;
	}
	
	/**
	 * Repeated calls with the same session and type return the same object. A null session still
	 * forms a valid key.
	 */
	public synchronized XBRLDBAccessor getAccessor (Session session, DbUtil.Database databaseType)
	{
		SessionAndDatabaseKey key = new SessionAndDatabaseKey (session, databaseType);
		
		XBRLDBAccessor accessor = createdCache.get (key);
		
		if (accessor == null)
		{
			accessor = new XBRLDBAccessor (session, databaseType);
			
			createdCache.put (key, accessor);
		}
		
		return accessor;
	}
	
	public synchronized XBRLDBAccessor removeAccesor (Session session, DbUtil.Database databaseType)
	{
		SessionAndDatabaseKey key = new SessionAndDatabaseKey (session, databaseType);
		
		return createdCache.remove (key);
	}
	
	/**
	 * Compares the database type by reference and the session with equals.
	 */
	private static class SessionAndDatabaseKey
	{
		Session session;
		DbUtil.Database databaseType;
		
		public SessionAndDatabaseKey (Session session, DbUtil.Database databaseType)
		{
			this.session = session;
			this.databaseType = databaseType;
		}

		@Override
		public int hashCode() 
		{
			// Null fields count as 0, so the hash stays consistent with equals.
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((databaseType == null) ? 0 : databaseType.hashCode());
			result = prime * result + ((session == null) ? 0 : session.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) 
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof SessionAndDatabaseKey))
				return false;
			SessionAndDatabaseKey other = (SessionAndDatabaseKey) obj;
			if (databaseType != other.databaseType)
				return false;
			if (session == null)
			{
				if (other.session != null)
				{
					return false;
				}
			} 
			else 
			if (!session.equals(other.session))
			{
				return false;
			}
			
			return true;
		}
	}
}
