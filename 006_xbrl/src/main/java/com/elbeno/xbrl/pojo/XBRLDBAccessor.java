/*
 * Maps in-memory XBRL model objects (documents, qualified names, namespaces, units, role and
 * arcrole types) to their persisted rows. Each one is looked up by query and, where a create rule
 * exists, built and saved when the lookup finds nothing. Each kind of key gets a lazily built
 * QueryThing whose getQuery and create supply the lookup and the construction. Its shared query
 * method makes lookups of equal keys wait for each other, writes new rows through a separate store
 * session, and moves results into the caller's session. The inserts list travels through every
 * call and collects what was found or created.
 */
package com.elbeno.xbrl.pojo;

import com.elbeno.xbrl.manage.DbUtil;
import com.elbeno.xbrl.util.LogUtils;
import com.elbeno.xbrl.util.TextTools;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class XBRLDBAccessor {
	private Session session;
	/**
	 * Built once on the accessor's session and reused with new parameters; queries bound to a
	 * caller's session are rebuilt on every call instead, since a Hibernate query belongs to the
	 * session that created it.
	 */
	private Query qConceptItem = null;
	private Query qConceptTuple = null;
	private Query qProp = null;

	public Logger log = LogManager.getLogger( XBRLDBAccessor.class );
	/**
	 * Decides whether namespace lookups wrap their string parameters with OracleStringType.
	 */
	private DbUtil.Database databaseType;

	// orders units by id; null sorts first
	public static Comparator<XBRLUnit> unitDisambiguator = new Comparator<XBRLUnit>() {
		@Override
		public int compare( XBRLUnit u1, XBRLUnit u2 ) {
			if( u1 == null && u2 == null ) {
				return 0;
			}
			if( u1 == null ) {
				return -1;
			}
			if( u2 == null ) {
				return 1;
			}
			return u1.getId().compareTo( u2.getId() );
		}
	};

	/**
	 * The session may be null; every lookup that depends on it then returns null.
	 */
	public XBRLDBAccessor( Session session, DbUtil.Database dbtype ) {
		this.session = session;
		setDatabaseType( dbtype );
	}

	/**
	 * These overloads reduce a model document to its URI and cast the result, so a stored document
	 * of another kind at that URI raises a ClassCastException.
	 */
	public XBRLInstance queryDocument( com.elbeno.xbrl.om.instance.XBRLInstance instance, Session xbrlSession,
			List<Object> inserts ) throws XBRLPojoGenerationException {
		return (XBRLInstance) queryDocument( instance.getDocumentURI(), xbrlSession, inserts );
	}

	public XBRLLinkbase queryDocument( com.elbeno.xbrl.om.exLinks.XBRLLinkbase linkbase, Session xbrlSession,
			List<Object> inserts ) throws XBRLPojoGenerationException {
		return (XBRLLinkbase) queryDocument( linkbase.getDocumentURI(), xbrlSession, inserts );
	}

	public XBRLTaxonomy queryDocument( com.elbeno.xbrl.om.taxonomy.XBRLTaxonomy taxonomy, Session xbrlSession,
			List<Object> inserts ) throws XBRLPojoGenerationException {
		return (XBRLTaxonomy) queryDocument( taxonomy.getDocumentURI(), xbrlSession, inserts );
	}

	public XBRLDocument queryDocument( URI documentURI, org.hibernate.Session inSession,
			List<Object> inserts ) throws XBRLPojoGenerationException {
		// Never creates anything, because the document create rule returns null; the result is the
		// stored document or null.
		return getQueryDocument().query( documentURI, inSession, inserts );
	}

	private QueryThing<URI, XBRLDocument> qd = null;

	/**
	 * Synchronized so that concurrent first calls share one instance, and with it the one storing
	 * set that makes lookups of the same URI wait for each other.
	 */
	private synchronized QueryThing<URI, XBRLDocument> getQueryDocument() {
		if( qd == null ) {
			qd = new QueryThing<URI, XBRLDocument>() {
				@Override
				Query getQuery( URI item, Session inSession, List<Object> inserts )
						throws HibernateException, XBRLPojoGenerationException {
					// The row limit keeps uniqueResult from throwing when several documents share
					// a URI.
					return getQueryCacheDocument( inSession ).setParameter( "p",
							item.toString() ).setMaxResults( 1 );
				}

				@Override
				XBRLDocument create( URI item, Session inSession, List<Object> inserts )
						throws XBRLPojoGenerationException {
					// A null result makes query keep the URI in its storing set, so later lookups
					// of that URI block until endDocument releases it.
					return null;
				}

				@Override
				Class<?> lockClass() {
					return XBRLDocument.class;
				}
			};
		}
		return qd;
	}

	/**
	 * Releases a URI left marked by a lookup that created nothing, and wakes any thread waiting on
	 * it.
	 */
	public void endDocument( URI item ) {
		getQueryDocument().removeStoring( item );
	}

	/**
	 * Runs the cached query on the accessor's session and returns the first matching row, or null
	 * when there is no session or no row.
	 */
	public XBRLItem queryConceptItem( Long itemId ) {
		long threadId = Thread.currentThread().getId();
		if( LogUtils.isEnabledFor( log, Level.DEBUG ) ) {
			log.debug( "On thread " + threadId + "; Checking if concept item for id " + itemId
					+ " is in the database" );
		}
		if( session != null ) {
			List<?> list = getQueryCacheConceptItem().setParameter( "i", itemId ).setMaxResults(
					1 ).list();
			if( !list.isEmpty() ) {
				XBRLItem id = (XBRLItem) list.get( 0 );
				if( LogUtils.isEnabledFor( log, Level.DEBUG ) ) {
					log.debug( "On thread " + threadId + "; yes it is" );
				}
				return id;
			}
		}
		if( LogUtils.isEnabledFor( log, Level.DEBUG ) ) {
			log.debug( "On thread " + threadId + "; no it isn't" );
		}
		return null;
	}

	/**
	 * Same lookup pattern as queryConceptItem, against the tuple table.
	 */
	public XBRLTuple queryConceptTuple( Long tupleId ) {
		long threadId = Thread.currentThread().getId();
		if( LogUtils.isEnabledFor( log, Level.DEBUG ) ) {
			log
					.debug( "On thread " + threadId + "; Checking if concept tuple for id "
							+ tupleId + " is in the database" );
		}
		if( session != null ) {
			List<?> list = getQueryCacheConceptTuple().setParameter( "i", tupleId ).setMaxResults(
					1 ).list();
			if( !list.isEmpty() ) {
				XBRLTuple id = (XBRLTuple) list.get( 0 );
				if( LogUtils.isEnabledFor( log, Level.DEBUG ) ) {
					log.debug( "On thread " + threadId + "; yes it is" );
				}
				return id;
			}
		}
		if( LogUtils.isEnabledFor( log, Level.DEBUG ) ) {
			log.debug( "On thread " + threadId + "; no it isn't" );
		}
		return null;
	}

	public QName queryQName( javax.xml.namespace.QName item, Session inSession, List<Object> inserts )
			throws XBRLPojoGenerationException {
		return getQueryQName().query( item, inSession, inserts );
	}

	private QueryThing<javax.xml.namespace.QName, QName> qq = null;

	private synchronized QueryThing<javax.xml.namespace.QName, QName> getQueryQName() {
		if( qq == null ) {
			qq = new QueryThing<javax.xml.namespace.QName, QName>() {
				@Override
				Query getQuery( javax.xml.namespace.QName qName, Session inSession,
						List<Object> inserts ) throws HibernateException,
						XBRLPojoGenerationException {
					// The namespace is resolved first and may be created, so it can be bound as an
					// entity; the name itself is matched by the MD5 of its local part.
					Namespace ns = queryNamespace( qName, inSession, inserts );
					return getQueryCacheQName( inSession ).setEntity( "n", ns ).setParameter( "m",
							TextTools.md5( qName.getLocalPart() ) );
				}

				@Override
				QName create( javax.xml.namespace.QName qName, Session inSession,
						List<Object> inserts ) throws XBRLPojoGenerationException {
					QName q = new QName();
					q.setName( qName.getLocalPart() );
					// pick the matching namespace from the pending inserts
					Namespace name = null;
					// The namespace that getQuery just resolved was appended to inserts by its own
					// query call, and this scan normally finds it there; if nothing matches on
					// both prefix and URI, the namespace stays null.
					for( Object o : inserts ) {
						if( o instanceof Namespace ) {
							o = (Namespace) o;
							if( ( (Namespace) o ).getPrefix().equals( qName.getPrefix() )
									&& ( (Namespace) o ).getNamespace().equals(
											qName.getNamespaceURI() ) ) {
								name = (Namespace) o;
								break;
							}
						}
					}
					q.setNamespace( name );
					return q;
				}

				@Override
				Class<?> lockClass() {
					return QName.class;
				}
			};
		}
		return qq;
	}

	public XBRLUnit queryUnit( com.elbeno.xbrl.om.instance.XBRLUnit item, Session theSession,
			List<Object> queue ) throws XBRLPojoGenerationException {
		return getQueryUnit().query( item, theSession, queue );
	}

	private QueryThing<com.elbeno.xbrl.om.instance.XBRLUnit, XBRLUnit> qu = null;

	private synchronized QueryThing<com.elbeno.xbrl.om.instance.XBRLUnit, XBRLUnit> getQueryUnit() {
		if( qu == null ) {
			qu = new QueryThing<com.elbeno.xbrl.om.instance.XBRLUnit, XBRLUnit>() {
				@Override
				Query getQuery( com.elbeno.xbrl.om.instance.XBRLUnit item, Session inSession,
						List<Object> inserts ) throws HibernateException,
						XBRLPojoGenerationException {
					// Resolving the numerator and denominator names creates any that are missing
					// before the hash is built.
					String md5 = XBRLUnit.prepareMd5( qnameCollection( item.getNumerator(),
							inSession, inserts ), qnameCollection( item.getDenominator(), inSession,
							inserts ) );
					// A null hash yields a null query, and query then skips the lookup and goes
					// straight to create.
					if( md5 == null ) {
						return null;
					} else {
						return getQueryCacheUnit( inSession ).setParameter( "m", md5 );
					}
				}

				@Override
				XBRLUnit create( com.elbeno.xbrl.om.instance.XBRLUnit item, Session inSession,
						List<Object> inserts ) throws XBRLPojoGenerationException {
					XBRLUnit u = new XBRLUnit();
					// The names were already stored while getQuery ran, so resolving them again
					// here through the store session normally finds them instead of creating them.
					u.setNumerator( qnameCollection( item.getNumerator(), inSession, inserts ) );
					u.setDenominator( qnameCollection( item.getDenominator(), inSession, inserts ) );
					return u;
				}

				@Override
				Class<?> lockClass() {
					return XBRLUnit.class;
				}
			};
		}
		return qu;
	}

	/**
	 * Returns null for null input; otherwise it returns one entry per input name, in order and
	 * keeping duplicates, and an entry is null where the lookup returned null.
	 */
	public Collection<QName> qnameCollection( Collection<javax.xml.namespace.QName> collection,
			Session inSession, List<Object> inserts ) throws XBRLPojoGenerationException {
		if( collection == null ) {
			return null;
		}
		Collection<QName> coll = new ArrayList<QName>( collection.size() );
		for( javax.xml.namespace.QName qName : collection ) {
			coll.add( queryQName( qName, inSession, inserts ) );
		}
		return coll;
	}

	private Query getQueryCacheConceptItem() {
		if( qConceptItem == null ) {
			qConceptItem = this.session
					.createQuery( "from XBRLItem item where item.id = :i" );
		}
		return qConceptItem;
	}

	private Query getQueryCacheConceptTuple() {
		if( qConceptTuple == null ) {
			qConceptTuple = this.session.createQuery(
					"from XBRLTuple tuple where tuple.id = :i" );
		}
		return qConceptTuple;
	}

	private Query getQueryCacheDocument( Session inSession ) {
		return inSession.createQuery( "from XBRLDocument where URI = :p" );
	}

	private Query getQueryProperty() {
		if( qProp == null ) {
			qProp = this.session
					.createQuery( "from XBRLFactProperty prop where "
							+ "prop.fact = :f " + "and prop.container = :c "
							+ "and prop.value = :v" );
		}
		return qProp;
	}

	private Query getQueryCacheNamespace( Session inSession ) {
		return inSession
				.createQuery( "from Namespace where NAMESPACE = :n and PREFIX = :p" );
	}

	private Query getQueryCacheQName( Session inSession ) {
		return inSession
				.createQuery( "from QName where namespace = :n and md5 = :m" );
	}

	private Query getQueryCacheUnit( Session inSession ) {
		// When several units share a hash, ordering by id and keeping one row picks the lowest id;
		// for ids 7 and 3 the unit with id 3 is returned.
		return inSession.createQuery( "from XBRLUnit where md5 = :m order by id asc" ).setMaxResults(
				1 );
	}

	private Query getQueryStRole( Session inSession ) {
		// Only root types whose parent is null are matched, by URI.
		return inSession.createQuery( "from XBRLRoleType where uri = :u and parent is null" );
	}

	private Query getQueryStArcrole( Session inSession ) {
		return inSession.createQuery( "from XBRLArcroleType where uri = :u and parent is null" );
	}

	public Namespace queryNamespace( javax.xml.namespace.QName q, Session inSession,
			List<Object> inserts ) throws XBRLPojoGenerationException {
		return getQueryNamespace().query( q, inSession, inserts );
	}

	private QueryThing<javax.xml.namespace.QName, Namespace> qn = null;

	private synchronized QueryThing<javax.xml.namespace.QName, Namespace> getQueryNamespace() {
		if( qn == null ) {
			qn = new QueryThing<javax.xml.namespace.QName, Namespace>() {
				@Override
				Query getQuery( javax.xml.namespace.QName qName, Session inSession,
						List<Object> inserts ) throws HibernateException,
						XBRLPojoGenerationException {
					Query query = getQueryCacheNamespace( inSession );
					// On Oracle both strings pass through OracleStringType before binding; other
					// databases bind them unchanged.
					if( getDatabaseType() == DbUtil.Database.ORACLE ) {
						query = query.setParameter( "n", OracleStringType.toString(
								qName.getNamespaceURI() ) ).setParameter( "p",
								OracleStringType.toString( qName.getPrefix() ) );
					} else {
						query = query.setParameter( "n", qName.getNamespaceURI() ).setParameter(
								"p", qName.getPrefix() );
					}
					return query;
				}

				@Override
				Namespace create( javax.xml.namespace.QName qName, Session inSession,
						List<Object> inserts ) {
					// Never returns null, so every namespace missing from the database is stored.
					Namespace ns = new Namespace();
					ns.setPrefix( qName.getPrefix() );
					ns.setNamespace( qName.getNamespaceURI() );
					return ns;
				}

				@Override
				Class<?> lockClass() {
					return Namespace.class;
				}
			};
		}
		return qn;
	}

	private QueryThing<com.elbeno.xbrl.om.taxonomy.XBRLRoleType, XBRLRoleType> qr = null;

	public XBRLRoleType queryRole( com.elbeno.xbrl.om.taxonomy.XBRLRoleType item, Session inSession,
			List<Object> inserts ) throws XBRLPojoGenerationException {
		return getQueryRole().query( item, inSession, inserts );
	}

	private synchronized QueryThing<com.elbeno.xbrl.om.taxonomy.XBRLRoleType, XBRLRoleType> getQueryRole() {
		if( qr == null ) {
			qr = new QueryThing<com.elbeno.xbrl.om.taxonomy.XBRLRoleType, XBRLRoleType>() {
				@Override
				Query getQuery( com.elbeno.xbrl.om.taxonomy.XBRLRoleType item, Session inSession,
						List<Object> inserts ) throws HibernateException,
						XBRLPojoGenerationException {
					return getQueryStRole( inSession ).setParameter( "u",
							item.getRoleAndArcroleURI() );
				}

				@Override
				XBRLRoleType create( com.elbeno.xbrl.om.taxonomy.XBRLRoleType item, Session inSession,
						List<Object> inserts ) throws XBRLPojoGenerationException {
					// A non-static role is not created, and its key stays in the storing set until
					// endRole is called.
					if( !item.isStatic() ) {
						return null;
					}
					XBRLRoleType role = new XBRLRoleType();
					role.set_static( true );
					role.setVirtual( false );
					role.setDefinition( item.getDefinition() );
					// The used-on rows point at this new role as their parent and are saved in the
					// same store session, and so in the same transaction as the role that query
					// saves after create returns.
					role.setUsedOn( generateUsedOn( item.getUsedOn(), inSession, role, inserts ) );
					role.setUri( item.getRoleAndArcroleURI() );
					return role;
				}

				@Override
				Class<?> lockClass() {
					return XBRLRoleType.class;
				}
			};
		}
		return qr;
	}

	public void endRole( com.elbeno.xbrl.om.taxonomy.XBRLRoleType item ) {
		getQueryRole().removeStoring( item );
	}

	/**
	 * A LinkedHashSet keeps iteration order; entries equal to an earlier one collapse into it, and
	 * null items add at most one null.
	 */
	private Set<XBRLUsedOn> generateUsedOn(
			Iterator<com.elbeno.xbrl.om.taxonomy.XBRLUsedOn> iterator,
			Session inSession, XBRLRoleArcroleType ra, List<Object> queue )
			throws XBRLPojoGenerationException {
		Set<XBRLUsedOn> proxies = new LinkedHashSet<XBRLUsedOn>();
		while( iterator.hasNext() ) {
			com.elbeno.xbrl.om.taxonomy.XBRLUsedOn item = iterator.next();
			XBRLUsedOn used = generate( item, inSession, ra, queue );
			proxies.add( used );
		}
		return proxies;
	}

	/**
	 * Returns null for a null item; the new row is saved only when a session is given.
	 */
	public XBRLUsedOn generate( com.elbeno.xbrl.om.taxonomy.XBRLUsedOn item, Session inSession, XBRLRoleArcroleType ra, List<Object> queue ) throws XBRLPojoGenerationException  {
		if( item == null ) {
			return null;
		}
		XBRLUsedOn us = new XBRLUsedOn();
		us.setParent( ra );
		us.setTarget( queryQName( item.getQName(), inSession, queue ) );
		if( inSession != null ) {
			inSession.saveOrUpdate( us );
		}
		return us;
	}

	private QueryThing<com.elbeno.xbrl.om.taxonomy.XBRLArcroleType, XBRLArcroleType> qa = null;

	public XBRLArcroleType queryArcrole( com.elbeno.xbrl.om.taxonomy.XBRLArcroleType item,
			Session inSession, List<Object> inserts ) throws XBRLPojoGenerationException {
		return getQueryArcrole().query( item, inSession, inserts );
	}

	private synchronized QueryThing<com.elbeno.xbrl.om.taxonomy.XBRLArcroleType, XBRLArcroleType> getQueryArcrole() {
		if( qa == null ) {
			qa = new QueryThing<com.elbeno.xbrl.om.taxonomy.XBRLArcroleType, XBRLArcroleType>() {
				@Override
				Query getQuery( com.elbeno.xbrl.om.taxonomy.XBRLArcroleType item,
						Session inSession, List<Object> inserts )
						throws HibernateException, XBRLPojoGenerationException {
					return getQueryStArcrole( inSession ).setParameter( "u",
							item.getRoleAndArcroleURI() );
				}

				@Override
				XBRLArcroleType create( com.elbeno.xbrl.om.taxonomy.XBRLArcroleType item,
						Session inSession, List<Object> inserts ) throws XBRLPojoGenerationException {
					// Like queryRole, a non-static arcrole creates nothing and stays marked until
					// endArcrole is called.
					if( !item.isStatic() ) {
						return null;
					}
					XBRLArcroleType arcrole = new XBRLArcroleType();
					arcrole.set_static( true );
					arcrole.setVirtual( false );
					arcrole.setDefinition( item.getDefinition() );
					arcrole.setUsedOn(
							generateUsedOn( item.getUsedOn(), inSession, arcrole, inserts ) );
					arcrole.setUri( item.getRoleAndArcroleURI() );
					return arcrole;
				}

				@Override
				Class<?> lockClass() {
					return XBRLArcroleType.class;
				}
			};
		}
		return qa;
	}

	public void endArcrole( com.elbeno.xbrl.om.taxonomy.XBRLArcroleType item ) {
		getQueryArcrole().removeStoring( item );
	}

	private void setDatabaseType( DbUtil.Database databaseType ) {
		this.databaseType = databaseType;
	}

	public DbUtil.Database getDatabaseType() {
		return this.databaseType;
	}

	public XBRLFactProperty queryFactProperty( XBRLFactItem fact, int containerNo,
			XMLFragment overriddenProperty ) {
		long threadId = Thread.currentThread().getId();
		if( LogUtils.isEnabledFor( log, Level.DEBUG ) ) {
			log.debug( "On thread " + threadId + "; " + "Checking for property fact=" + fact.getId()
					+ " container=" + containerNo + " property=" + overriddenProperty.getId() );
		}
		if( session != null ) {
			try {
				// getIdentifier throws for objects not held by the session, so this check avoids
				// binding a transient fact or property into the query.
				session.getIdentifier( fact );
				session.getIdentifier( overriddenProperty );
			} catch( HibernateException e ) {
				// Don't bother. Either the fact or the property is transient.
				if( LogUtils.isEnabledFor( log, Level.DEBUG ) ) {
					log.debug( "On thread " + threadId + "; "
							+ "either the fact or the property are transient." );
				}
				return null;
			}
			Query q = getQueryProperty();
			q.setParameter( "f", fact );
			q.setParameter( "c", containerNo );
			q.setParameter( "v", overriddenProperty );
			try {
				// uniqueResult returns null for no row and throws NonUniqueResultException for
				// more than one.
				XBRLFactProperty prop = (XBRLFactProperty) q.uniqueResult();
				if( prop != null ) {
					if( LogUtils.isEnabledFor( log, Level.DEBUG ) ) {
						log.debug( "On thread " + threadId + "; " + "yes it is" );
					}
					return prop;
				}
			} catch( NonUniqueResultException e ) {
				if( LogUtils.isEnabledFor( log, Level.ERROR ) ) {
					log.error( "The XBRLFactProperties table is corrupted as there is duplicate "
							+ "data for a fact. Please re-run the process to regenerate "
							+ "all fact property proxies." );
				}
				// The same query is rerun with a scroll and only its first row is taken, in
				// whatever order the database returns rows.
				ScrollableResults scr = q.scroll( ScrollMode.FORWARD_ONLY );
				XBRLFactProperty prop = null;
				if( scr.next() ) {
					prop = (XBRLFactProperty) scr.get( 0 );
				}
				scr.close();
				return prop;
			}
		}
		if( LogUtils.isEnabledFor( log, Level.DEBUG ) ) {
			log.debug( "On thread " + threadId + "; " + "no it isn't" );
		}
		return null;
	}

	public boolean queryDocumentStored( URI documentURI, Session s ) {
		// Uses only the given session, so it works even when the accessor has none; the count is
		// true for one or more rows with the URI.
		Long stored = (Long) s.createQuery( "select count(uri) from XBRLDocument "
				+ "where uri = :u" ).setParameter( "u", documentURI.toString() ).uniqueResult();
		return stored != 0;
	}

	/*
	 * Looks up the persistent counterpart of a key; when none exists it is
	 * created and stored through a separate store session. Concurrent lookups
	 * of the same key wait until the first one has finished.
	 */
	private abstract class QueryThing<T, P extends Object> {

		/**
		 * Guards storeSession, currentTransaction and nestedTransactionCount.
		 */
		private Object LCK_StoreSession = new Object();
		private Session storeSession = null;
		private Transaction currentTransaction = null;
		/**
		 * Number of callers inside the current store transaction.
		 */
		private int nestedTransactionCount = 0;
		/**
		 * Keys whose lookup or creation is in progress; its own monitor guards it and signals
		 * waiting threads.
		 */
		private HashSet<T> storing = new HashSet<T>();

		@SuppressWarnings("unchecked")
		P query( T arg, Session inSession, List<Object> inserts )
				throws XBRLPojoGenerationException {
			if( session != null ) {
				boolean queueForDeletion;
				synchronized( storing ) {
					// The loop checks again after each wake-up because notifyAll wakes every
					// waiter and only one may take the key; an interrupt is ignored and the wait
					// resumes.
					while( storing.contains( arg ) ) {
						try {
							storing.wait();
						} catch( InterruptedException e ) {
						}
					}
					storing.add( arg );
					queueForDeletion = true;
				}
				try {
					// The lookup runs in the caller's session outside the store lock, so existing
					// rows are found without waiting for other callers' inserts.
					Query q  = getQuery( arg, inSession, inserts );
					if( q != null ) {
						P p = (P) q.uniqueResult();
						if( p != null ) {
							inserts.add( p );
							// Both sessions are the same here, so the helper moves nothing and
							// only reorders inserts: [p, a] after the add becomes [a, p], with p
							// once at the end.
							return (P) changeSessionHelper( inSession, inSession, inserts, p );
						}
					}
					synchronized( LCK_StoreSession ) {
						if( storeSession == null ) {
							// The store session is opened from the accessor's session and shares
							// its interceptor and its flush-before-completion setting.
							storeSession = ( session
									.sessionWithOptions()
									.flushBeforeCompletion()
									.interceptor() )
									.openSession();
						}
						// All callers on this instance share one store transaction. Whoever finds
						// the count at zero begins it, and whoever brings the count back to zero
						// commits or rolls it back. The lock is held until the caller is done with
						// the store session, so each caller's work lands in its own commit.
						if( currentTransaction == null
								|| nestedTransactionCount == 0 ) {
							// start a new transaction when none is open
							currentTransaction = storeSession.beginTransaction();
						}
						nestedTransactionCount++;
					P p;
					boolean rollback = true;
					try {
						// create gets the store session, so lookups it makes through the accessor,
						// such as qnameCollection for units, query in that session.
						p = create( arg, storeSession, inserts );
						if( p == null ) {
							// The key stays in storing, because removeStoring is skipped for this
							// argument.
							queueForDeletion = false;
						} else {
							inserts.add( p );
							storeSession.saveOrUpdate( p );
						}
						// Reached only when create and the save both returned normally.
						rollback = false;
					} catch( HibernateException e ) {
						log.fatal( "Exception inserting element ", e );
						rollback = true;
						throw e;
					} finally {
						// Reentrant, because this thread already holds LCK_StoreSession.
						synchronized( LCK_StoreSession ) {
							nestedTransactionCount--;
							if( nestedTransactionCount == 0 ) {
								try {
									// Any exception from create leaves rollback set, so the
									// shared transaction is rolled back.
									if( !rollback ) {
										currentTransaction.commit();
									} else {
										currentTransaction.rollback();
									}
								} finally {
									// Cleared so the next caller begins a new transaction; after a
									// rollback the store session is also discarded and the next
									// caller opens a new one.
									currentTransaction = null;
									if( rollback ) {
										storeSession.close();
										storeSession = null;
									}
								}
							}
						}
					}
					// Each object is evicted from the store session and reloaded by id in the
					// caller's session, which can read it because the commit above has already
					// run.
					p = (P) changeSessionHelper( storeSession, inSession, inserts, p );
					synchronized( LCK_StoreSession ) {
						// The session is closed only when no caller holds the shared transaction.
						// No other caller can enter meanwhile, since the lock is still held.
						if( nestedTransactionCount == 0 ) {
							storeSession.close();
							storeSession = null;
						}
					}
					return p;
					}
				} finally {
					// Releases the key and wakes threads waiting on it, unless create returned
					// null.
					if( queueForDeletion ) {
						removeStoring( arg );
					}
				}
			}
			return null;
		}

		/**
		 * Rebuilds inserts with every entry moved to inSession. Entries identical to p are dropped
		 * from their places, and p is appended once at the end unless the move made it null; for
		 * example [ns, q] with p = q becomes [ns', q'].
		 */
		protected Object changeSessionHelper( Session oldSession,
				Session inSession, List<Object> inserts, Object p ) {
			LinkedList<Object> ll = new LinkedList<Object>();
			for( Object o : inserts ) {
				if( o != p ) {
					ll.add( changeSession( oldSession, inSession, o ) );
				}
			}
			p = changeSession( oldSession, inSession, p );
			inserts.clear();
			inserts.addAll( ll );
			if( p != null ) {
				inserts.add( p );
			}
			return p;
		}

		/**
		 * Returns p unchanged when it is null, when both sessions are the same, or when the old
		 * session does not hold it. Otherwise it is evicted, and if the target session does not
		 * already hold it, it is loaded there by id, which gives null when no row exists.
		 */
		private Object changeSession( Session oldSession, Session inSession, Object p ) {
			if( p != null && oldSession != inSession ) {
				if( !oldSession.contains( p ) ) {
					return p;
				} else {
					Serializable id = oldSession.getIdentifier( p );
					oldSession.evict( p );
					if( !inSession.contains( p ) ) {
						p = inSession.get( p.getClass(), id );
					}
				}
			}
			return p;
		}

		
		/**
		 * A null result means nothing is created.
		 */
		abstract P create( T arg, Session inSession, List<Object> inserts )
				throws XBRLPojoGenerationException;

		/**
		 * A null result skips the lookup, and query goes straight to create.
		 */
		abstract Query getQuery( T arg, Session inSession, List<Object> inserts )
				throws HibernateException, XBRLPojoGenerationException;

		abstract Class<?> lockClass();

		/**
		 * The release step for a marked key.
		 */
		void removeStoring( T arg ) {
			synchronized( storing ) {
				storing.remove( arg );
				storing.notifyAll();
			}
		}
	}
}
