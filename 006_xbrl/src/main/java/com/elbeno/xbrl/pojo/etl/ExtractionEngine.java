/*
 * Extends the storage service so that, after an XBRL instance is stored successfully, its facts
 * are copied into per-extraction database tables. At construction the Extraction rows are read and
 * one Hibernate mapping per distinct table name is generated from a template and registered. A
 * session and a concept-to-extractions index are then built, and optionally one SQL view per
 * extraction group is recreated. documentStoredEvent then calls processInstance, which runs a
 * configurable filter query, matches each fact's concept and explicit dimensions against the
 * extractions and saves one row per match. The engine session is shared through getSession and
 * endUnitOfWork, and containsClass lets a class loader recognise the generated table names.
 */
package com.elbeno.xbrl.pojo.etl;

import com.elbeno.xbrl.manage.DatabaseManagerBase;
import com.elbeno.xbrl.manage.DbUtil;
import com.elbeno.xbrl.manage.RegisterExtraClasses;
import com.elbeno.xbrl.pojo.XBRLConcept;
import com.elbeno.xbrl.pojo.XBRLFact;
import com.elbeno.xbrl.pojo.XBRLFactExplicitProperty;
import com.elbeno.xbrl.pojo.XBRLFactItem;
import com.elbeno.xbrl.pojo.XBRLFactNumeric;
import com.elbeno.xbrl.pojo.XBRLFactProperty;
import com.elbeno.xbrl.pojo.XBRLFactString;
import com.elbeno.xbrl.pojo.XBRLInstance;
import com.elbeno.xbrl.pojo.XBRLPeriod;
import com.elbeno.xbrl.store.StorageEvent;
import com.elbeno.xbrl.store.StorageEventListener;
import com.elbeno.xbrl.store.StorageService;
import com.elbeno.xbrl.util.XMLTools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

/**
 * An ExtractionEngine extends the base StorageService with XBRL concept extractions.
 * <p/>
 * <p>
 * NOTE:IMPORTANT: please read {@link StorageService} too.
 * </p>
 * <p/>
 * <p>
 * This engine reads the ETL extractions schema an creates corresponding data tables/classes.
 * Facts of every stored instance are processed and the extracted facts are stored in the database.
 * <p/>
 *
 * <p>Extraction engine properties</p>
 * {@code http://www.reportingstandard.com/ExtractionEngine/2013/create-views } - if is set to true
 * views are created for every extraction group.
 * Default value is false.
 * <p/>
 *
 * <p>The system tables Extraction and ExtractionGroup contain the meta model for the ETL engine setup.
 *    1. {@code http://www.reportingstandard.com/ExtractionEngine/2013/query-identifier } Default value
 *          is {@code select f.context.entity.identifier from XBRLFact f where f = :f }
 *    2. {@code http://www.reportingstandard.com/ExtractionEngine/2013/query-instance-filter } Default value
 *          is {@code select count(*) from XBRLInstance i where i = :i }
 * </p>
 *
 */
public class ExtractionEngine extends StorageService implements StorageEventListener {

    /**
     * Identifier query property
     */
    public final static String IDENTIFIER_QUERY = "http://www.reportingstandard.com/ExtractionEngine/2013/query-identifier";

    /**
     * Instance identification property
     */
    public final static String INSTANCE_FILTER_QUERY = "http://www.reportingstandard.com/ExtractionEngine/2013/query-instance-filter";

    /**
     * Create view property
     */
    public final static String CREATE_VIEWS = "http://www.reportingstandard.com/ExtractionEngine/2013/create-views";


    private final static Logger log = LogManager.getLogger(ExtractionEngine.class);

    /**
     * Shared engine returned by getService, null until its first call.
     */
    private static ExtractionEngine theService = null;

    /**
     * Extraction rows loaded from the database by readModel and read by containsClass and isNew,
     * so an empty vector means no extraction was loaded or loading caught an error.
     */
    private Vector<Extraction> extractions = new Vector<Extraction>();
    /**
     * Engine-owned session, opened in readModel or getSession with flush mode COMMIT; closed by
     * endUnitOfWork or when readModel catches an error.
     */
    private Session session = null;
    /**
     * HQL run for each saved row with parameter f; the toString of its single result becomes the
     * row's company id.
     */
    private String queryIdentifier = null;
    /**
     * HQL run once per instance with parameter i; a Boolean false or a numeric zero result makes
     * processInstance skip the instance.
     */
    private String queryInstanceFilter = null;
    /**
     * Set from the create-views property; when true, readModel recreates one view per extraction
     * group.
     */
    private boolean createViews = false;

    /**
     * True when getSession must open a new session; readModel clears it after opening its own
     * session and endUnitOfWork sets it again.
     */
    private boolean mustCreateSession = true;

    /**
     * Last error caught in readModel, exposed through getLastException; stays null if loading
     * succeeded.
     */
    private Throwable lastException = null;

    /**
     * Index from concept to the extractions that target it, built in readModel so processInstance
     * finds candidates for a fact without a query; several extractions on one concept share one
     * list, in load order.
     */
    private HashMap<XBRLConcept, List<Extraction>> extractionsByConcept = new HashMap<XBRLConcept, List<Extraction>>();

    /**
     * Properties are read before readModel because readModel checks createViews to decide whether
     * to build views.
     */
    public ExtractionEngine(RegisterExtraClasses[] extraClasses, Properties properties, boolean cascadeDelete) {
        super(addLocal(extraClasses), properties, cascadeDelete);
        getPropertiesFromDefaultIfNotSet(properties);
        readModel(addLocal(extraClasses));
    }

    /**
     * Same setup as the other constructor, but on the supplied database manager.
     */
    public ExtractionEngine(DatabaseManagerBase dataBaseManager, RegisterExtraClasses[] extraClasses, Properties properties, boolean cascadeDelete) {
        super(dataBaseManager, addLocal(extraClasses), properties, cascadeDelete);
        getPropertiesFromDefaultIfNotSet(properties);
        readModel(addLocal(extraClasses));
    }

    /**
     * Makes sure the ETL class registration is present: returns the input unchanged if it already
     * holds an ExtraClassesETL, otherwise a new array with one placed first. For example null
     * gives a one-element array, and a two-element input gives three elements with the originals
     * moved to positions 1 and 2.
     */
    private static RegisterExtraClasses[] addLocal(RegisterExtraClasses[] r){
        if (r!=null) for (RegisterExtraClasses a : r) if (a instanceof ExtraClassesETL) return r;
        RegisterExtraClasses[] r1 = new RegisterExtraClasses[r==null?1:r.length+1];
        r1[0] = new ExtraClassesETL();
        // Copies r.length entries, since r1 is one slot longer than r.
        if (r!=null) System.arraycopy(r, 0, r1, 1, r1.length - 1);
        return r1;
    }

    /**
     * The arguments are used only on the first call; later calls return the existing engine
     * unchanged.
     */
    public static ExtractionEngine getService(RegisterExtraClasses[] extraClasses, Properties properties, boolean cascadeDelete) {
        if (ExtractionEngine.theService == null) {
            ExtractionEngine.theService = new ExtractionEngine(extraClasses, properties, cascadeDelete);
        }
        return ExtractionEngine.theService;
    }

    /**
     * Fills the query strings and the view flag from the properties, falling back to the defaults;
     * a null Properties behaves as an empty one. For example create-views set to "TRUE" gives true
     * because parseBoolean ignores case, while text such as "yes" gives false.
     */
    private void getPropertiesFromDefaultIfNotSet(Properties properties) {
        if (properties == null) {
            properties = new Properties();
        }
        queryIdentifier = properties.getProperty(IDENTIFIER_QUERY, getDefaultIdentifierQuery());
        queryInstanceFilter = properties.getProperty(INSTANCE_FILTER_QUERY, getDefaultInstanceFilterQuery());
        createViews = Boolean.parseBoolean(properties.getProperty(CREATE_VIEWS, Boolean.FALSE.toString()));
    }

    public static String getDefaultIdentifierQuery() {
        return "select f.context.entity.identifier from XBRLFact f where f = :f";
    }

    /**
     * Counts the instance itself, so for a stored instance it returns 1 and the instance is
     * processed.
     */
    public static String getDefaultInstanceFilterQuery() {
        return "select count(*) from XBRLInstance i where i = :i";
    }

    public String getIdentifierQuery() {
        return queryIdentifier;
    }

    public String getInstanceFilterQuery() {
        return queryInstanceFilter;
    }


    /**
     * Loads the extraction model in three steps. It deletes Extraction rows whose tname starts
     * with **, reads all rows to build one mapping per table, then rebuilds the factory with those
     * mappings, opens the engine session and reloads the rows to fill the concept index. It does
     * nothing if no database is available. On error the factory is reset, the session closed, both
     * collections cleared and the error kept in lastException rather than thrown.
     */
    private void readModel(RegisterExtraClasses[] extraClasses) {
        if (!getDbUtil().isDatabaseAvailable()) {
            return;
        }
        SessionFactory dbSessionFactory = getDbUtil().getSessionFactory(extraClasses);

        if (dbSessionFactory == null) {
            log.error("An error occurred during initialization");
        } else {
            Session smallTransactionSession = null;
            try {
                smallTransactionSession = dbSessionFactory.openSession();
                try {
                    Transaction smallTransaction = smallTransactionSession.beginTransaction();
                    boolean smallRollback = false;
                    try {
                        // Rows with a ** prefix are dropped before mapping; createView skips such
                        // names too.
                        int i = smallTransactionSession.createQuery("delete from Extraction where tname like '**%'").executeUpdate();
                        if (i > 0) {
                            // Log number of corrupted records if any
                            log.trace("Corrupted records removed " + i);
                        }
                    } catch (HibernateException e) {
                        smallRollback = true;
                        log.trace("Exception while delete Extractions where tname like **%", e);
                        // Rethrown so the enclosing catch logs it, after the finally has rolled
                        // back; loading then goes on with the next step.
                        throw e;
                    } finally {
                        try {
                            if (!smallRollback) {
                                smallTransaction.commit();
                            } else {
                                smallTransaction.rollback();
                            }
                        } catch (HibernateException e) {
                        }
                    }
                } catch (Exception e) {
                    XMLTools.noopExceptionIgnored(e);
                    log.error("Error removing corrupted extractions", e);
                }
                // A second transaction on the same small session reads the rows used to generate
                // the mappings.
                Transaction transaction = smallTransactionSession.beginTransaction();
                boolean rollback = false;
                RegisterExtraClasses[] extraClasses1 = null;
                try {
                    // Fills extractions so addExtractions sees every table name; the vector is
                    // cleared again once the new factory exists.
                    extractions.addAll(smallTransactionSession.createQuery("from Extraction").list());
                    // The factory is reset and the engine session closed because both were built
                    // without the extraction mappings; the next getSessionFactory call builds a
                    // new factory.
                    getDbUtil().resetSessionFactory();
                    if (session != null) {
                        session.close();
                        session = null;
                    }
                    // Add a mapping for every extraction table to the extra classes
                    extraClasses1 = addExtractions(addLocal(extraClasses));
                } catch (HibernateException e) {
                    rollback = true;
                    log.trace("Exception while processing Extraction table", e);
                    throw e;
                } finally {
                    try {
                        if (!rollback) {
                            transaction.commit();
                        } else {
                            transaction.rollback();
                        }
                    } catch (HibernateException e) {
                    }
                }
                // Create Session etc for ExtractionEngine
                dbSessionFactory = getDbUtil().getSessionFactory(extraClasses1);
                // Without a factory no session is opened, mustCreateSession stays true and
                // extractions keeps the rows read above, so containsClass still answers from them.
                if (dbSessionFactory == null) {
                    log.error("Cannot create ExtractionEngine session factory");
                    Throwable throwable = getDbUtil().getLastException();
                    if (throwable != null) {
                        log.error("Internal error is:", throwable);
                    }
                } else {
                    // COMMIT flush mode defers writes to the database until a transaction commits.
                    session = dbSessionFactory.openSession();
                    session.setFlushMode(FlushMode.COMMIT);
                    mustCreateSession = false;
                    // Rows are reloaded through the new session, whose factory maps the extraction
                    // tables, and the small session is closed because it is no longer needed.
                    extractions.clear();
                    smallTransactionSession.close();
                    smallTransactionSession = null;
                    transaction = session.beginTransaction();
                    rollback = false;
                    try {
                        extractions.addAll(session.createQuery("from Extraction").list());
                        // Prepare mapping table to minimize queries
                        for (Extraction e : extractions) {
                            // Concept objects are the map keys, so lookups depend on XBRLConcept
                            // equality.
                            XBRLConcept concept = e.getConceptID();
                            List<Extraction> list = extractionsByConcept.get(concept);
                            if (list == null) {
                                list = new Vector<Extraction>();
                                extractionsByConcept.put(concept, list);
                            }
                            list.add(e);
                        }
                    } catch (HibernateException e) {
                        rollback = true;
                        log.trace("Exception while processing Extraction table", e);
                        throw e;
                    } finally {
                        try {
                            if (!rollback) {
                                transaction.commit();
                            } else {
                                transaction.rollback();
                            }
                        } catch (HibernateException e) {
                        }
                    }
                    // Views are built after the index transaction has committed, so createView
                    // opens its own transactions.
                    if (createViews) {
                        createViews(session);
                    }
                }
            } catch (HibernateException e) {
                // After any error the engine is left empty: isNew returns true and processInstance
                // matches no fact.
                log.error("Error occurred during readModel in ExtractionEngine");
                log.error("Error is:", e);
                getDbUtil().resetSessionFactory();
                if (session != null) {
                    session.close();
                    session = null;
                }
                lastException = e;
                extractions.clear();
                extractionsByConcept.clear();
            } catch (Exception e) {
                XMLTools.noopExceptionIgnored(e);
                log.error("Internal error during readModel");
                log.error("Error is:", e);
                getDbUtil().resetSessionFactory();
                if (session != null) {
                    session.close();
                    session = null;
                }
                lastException = e;
                extractions.clear();
                extractionsByConcept.clear();
            } finally {
                // Closes the small session if the step that closes it was never reached.
                if (smallTransactionSession != null) {
                    smallTransactionSession.close();
                }
            }
        }
    }

    public Throwable getLastException() {
        return lastException;
    }

    /**
     * Recreates one view per ExtractionGroup row, using the given session.
     */
    private void createViews(Session session) {
        List<ExtractionGroup> list = session.createQuery("from ExtractionGroup").list();
        for (ExtractionGroup g : list) {
            createView(g, session);
        }
    }

    /**
     * Builds and runs SQL that shows a group as one row per instance, start date, end date and
     * company id, with one column per extraction. The key columns of all extraction tables are
     * combined by UNION, and each table is left-joined back on all four, so a key present in any
     * table appears once, with null where a table has no row. All three loops skip the same null
     * entries and ** names, so the columns, the union and the joins stay aligned.
     */
    private void createView(ExtractionGroup group, Session session) {
        // Create view
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT x.instance, x.startdate, x.enddate, x.companyid, \n");
        boolean first = true;
        // One column per extraction
        for (Extraction e : group.getExtractions()) {
            if (e != null && !e.getTname().startsWith("**")) {
                if (!first) {
                    sql.append(", \n");
                }
                first = false;
                Integer dataType = e.getDataType();
                if (dataType == null) {
                    dataType = new Integer(0);
                }
                // Bit 10 of the data type selects the raw fact id as the column value, for example
                // for 1024 or 1032. Otherwise bits 3 to 6 equal to 1, as in 8, select the double
                // value from factsdouble. Anything else, such as 16 or a null type read as 0,
                // selects a qname name through nodes.
                if ((dataType & 1024) >> 10 == 1) {
                    sql.append("    (" + e.getTname() + ".fact) \"" + e.getColname() + "\"");
                } else if ((dataType & 120) >> 3 == 1) {
                    // If data type is numeric
                    sql.append("    (select doublevalue from factsdouble d where " + e.getTname() + ".fact = d.factdouble_id) \"" + e.getColname() + "\"");
                } else {
                    sql.append("    (select q.name from nodes n, qnames q where n.value = q.qname_id and " + e.getTname() + ".fact = n.node_id ) \"" + e.getColname() + "\"");
                }
            }
        }

        first = true;
        // The derived table x holds each key tuple once, since UNION removes duplicates.
        sql.append("\nFROM (\n");
        for (Extraction e : group.getExtractions()) {
            if (e != null && !e.getTname().startsWith("**")) {
                if (!first) {
                    sql.append("    UNION\n");
                }
                first = false;
                sql.append("    SELECT " + e.getTname() + ".instance, " + e.getTname() + ".startdate, " + e.getTname() + ".enddate, " + e.getTname() + ".companyid FROM " + e.getTname() + "\n");
            }
        }
        sql.append("  ) x\n");

        for (Extraction e : group.getExtractions()) {
            if (e != null && !e.getTname().startsWith("**")) {
                sql.append("LEFT JOIN " + e.getTname() + " ON (" +
                    "x.instance = " + e.getTname() + ".instance and " +
                    "x.startdate = " + e.getTname() + ".startdate and " +
                    "x.enddate = " + e.getTname() + ".enddate and " +
                    "x.companyid = " + e.getTname() + ".companyid)\n");
            }
        }
        sql.append("ORDER BY companyid, startdate, enddate");
        String qq = sql.toString();
        log.trace("Create View SQL Statement:");
        log.trace(qq);
        // And finally a new view
        String groupName = group.getGroupName();
        // Names of 30 or more characters are cut to their first 29, so a 35-character group name
        // becomes 29 characters; the same shortened name is used to drop and to create the view.
        if (groupName.length() >= 30) {
            groupName = groupName.substring(0, 29);
        }
        // A transaction is opened here only when none is active; then the drop and the create each
        // commit on their own, otherwise both run in the caller's transaction and are left for the
        // caller to end.
        boolean startedHere = false;
        Transaction transaction = session.getTransaction();
        if (transaction == null || !transaction.isActive()) {
            transaction = session.beginTransaction();
            startedHere = true;
        }
        boolean rollback = false;
        try {
            // Drop view
            session.createSQLQuery("drop view " + groupName).executeUpdate();
        } catch (HibernateException eee) {
            // A failed drop, such as when the view is not there yet, only causes a rollback;
            // creation still goes ahead.
            rollback = true;
        } finally {
            try {
                if (startedHere) {
                    if (rollback) {
                        transaction.rollback();
                    } else {
                        transaction.commit();
                    }
                }
            } catch (HibernateException eee) {
                log.error(eee);
            }
        }
        // A new transaction is needed because the drop's transaction has just been ended.
        if (startedHere) {
            transaction = session.beginTransaction();
        }
        rollback = false;
        try {
            session.createSQLQuery("create view " + groupName + " as " + qq).executeUpdate();
        } catch (HibernateException ee2) {
            // A failed create is logged with its full statement and not thrown.
            rollback = true;
            log.error("Cannot create view", ee2);
            log.error("Statement:\ncreate view " + groupName + " as " + qq);
        } finally {
            try {
                if (startedHere) {
                    if (rollback) {
                        session.getTransaction().rollback();
                    } else {
                        session.getTransaction().commit();
                    }
                }
            } catch (HibernateException e) {
                log.error(e);
            }
        }
    }


    /**
     * Appends one TableRegisterExtraClasses per distinct table name to r. The set first counts
     * distinct names to size the array, and removing each name on first use keeps later rows with
     * the same name from adding a duplicate. For example rows for tables A, B, A plus two existing
     * registrations give five slots: the two registrations, then A and B, each built from the
     * first row with that name.
     */
    private RegisterExtraClasses[] addExtractions(RegisterExtraClasses[] r) {

        HashSet<String> s = new HashSet<String>();
        for (Extraction e : extractions) {
            s.add(e.getTname());
        }

        RegisterExtraClasses[] r1 = new RegisterExtraClasses[r.length + s.size()];
        System.arraycopy(r, 0, r1, 0, r.length);

        int l = r.length;
        for (Extraction e : extractions) {
            String ss = e.getTname();
            if (s.contains(ss)) {
                r1[l++] = new TableRegisterExtraClasses(e);
                s.remove(ss);
            }
        }

        return r1;

    }

    /**
     * Writes one row to an extraction table for each fact of the instance that matches an
     * extraction, once the instance filter query lets the instance through. It uses the caller's
     * transaction when one is active; otherwise it opens and ends its own, once for the filter and
     * once for the rows. Hibernate errors are logged and end the call.
     */
    public void processInstance(XBRLInstance instance, Session session) {
        boolean startedHere = false;
        Transaction transaction = session.getTransaction();
        if (transaction == null || !transaction.isActive()) {
            transaction = session.beginTransaction();
            startedHere = true;
        }
        boolean rollback = false;
        boolean filterOk = false;
        try {
            // setMaxResults(1) keeps uniqueResult from failing when the query returns several
            // rows; a null result, or one that is neither Boolean nor Number, lets the instance
            // through.
            Object c = session.createQuery(queryInstanceFilter).setParameter("i", instance).setMaxResults(1).uniqueResult();
            // A false or zero result excludes the instance
            if (c instanceof Boolean) {
                filterOk = !(Boolean) c;
            } else if (c instanceof Number) {
                filterOk = ((Number) c).intValue() == 0;
            }
        } catch (HibernateException e) {
            log.error(e);
            // The finally block still ends a transaction started here before the method returns.
            return;
        } finally {
            try {
                if (startedHere) {
                    if (!rollback) {
                        session.getTransaction().commit();
                    } else {
                        session.getTransaction().rollback();
                    }
                }
            } catch (HibernateException e) {
                log.error(e);
            }
        }
        if (filterOk) {
            return;
        }
        rollback = false;
        // A new transaction is opened only if the filter's own transaction was started and
        // committed here; otherwise the rows join the caller's transaction.
        if (startedHere) {
            session.beginTransaction();
        }
        try {
            for (XBRLFact f : instance.getFacts()) {
                XBRLConcept concept = f.getConcept();
                // Facts whose concept has no extraction are skipped without a query.
                if (extractionsByConcept.containsKey(concept)) {
                    XBRLFactItem item = null;
                    // A fact not loaded as an XBRLFactItem is looked up again by id, first as
                    // numeric and then as string, to reach its properties and context; if neither
                    // finds it, item stays null and the fact is not extracted.
                    if (f instanceof XBRLFactItem) {
                        item = (XBRLFactItem) f;
                    } else {
                        // Figure out what kind of fact is there
                        try {
                            item = (XBRLFactNumeric) session.createQuery("from XBRLFactNumeric where id=:d").setParameter("d", f.getId()).uniqueResult();
                        } catch (Exception e) {
                            XMLTools.noopExceptionIgnored(e);
                        }
                        if (item == null) {
                            try {
                                item = (XBRLFactString) session.createQuery("from XBRLFactString where id=:d").setParameter("d", f.getId()).uniqueResult();
                            } catch (Exception e2) {
                                // swallowed;
                                XMLTools.noopExceptionIgnored(e2);
                            }
                        }
                    }
                    for (Extraction e : extractionsByConcept.get(concept)) {
                        boolean ok = true;
                        Set<ExtractionDims> extractionDimsSet = e.getExtractiondims();
                        // With dimensions, every dimension and member pair of the extraction must
                        // appear among the fact's explicit properties.
                        if (!extractionDimsSet.isEmpty()) {
                            if (item != null) {
                                for (ExtractionDims extractionDims : extractionDimsSet) {
                                    // The extraction has a dimension
                                    // Look for a dimension on the fact
                                    Set<XBRLFactProperty> properties = item.getProperties();
                                    boolean found = false;
                                    // found becomes true at the first explicit property that
                                    // matches both dimension and member, and then stays true.
                                    for (XBRLFactProperty xbrlFactProperty : properties) {
                                        // Only properties of type 1 are compared; properties of
                                        // other types do not change found.
                                        if (!found && xbrlFactProperty.getType() == XBRLFactProperty.PROPERTY_TYPE_EXPLICIT) {
                                            XBRLFactExplicitProperty proterty;
                                            if (xbrlFactProperty instanceof XBRLFactExplicitProperty) {
                                                proterty = (XBRLFactExplicitProperty) xbrlFactProperty;
                                            } else {
                                                // An explicit-type property not loaded as
                                                // XBRLFactExplicitProperty is reloaded by id; a null
                                                // result leaves found unchanged.
                                                proterty = (XBRLFactExplicitProperty) session.createQuery("from XBRLFactExplicitProperty where id=:d").setParameter("d", xbrlFactProperty.getId()).uniqueResult();
                                            }
                                            if (proterty != null) {
                                                found = proterty.getDimension().equals(extractionDims.getDimension()) &&
                                                    proterty.getExplicitDimensionValue().equals(extractionDims.getMember());
                                            }
                                        }
                                    }
                                    ok = ok && found;
                                }
                                // As without dimensions, the fact's explicit dimensions must be
                                // exactly those of the extraction: one more leaves it out.
                                int explicitDims = 0;
                                for (XBRLFactProperty xbrlFactProperty : item.getProperties()) {
                                    if (xbrlFactProperty.getType() == XBRLFactProperty.PROPERTY_TYPE_EXPLICIT) {
                                        explicitDims++;
                                    }
                                }
                                // For example, an extraction with one dimension matches a fact
                                // that has only that explicit property, but not one that also
                                // carries a second explicit dimension, since the count 2 differs
                                // from 1.
                                ok = ok && explicitDims == extractionDimsSet.size();
                            }
                        } else {
                            // No dimension in extraction table
                            // Test if the properties list is empty
                            ok = item != null && item.getProperties().isEmpty();
                        }
                        if (ok && item != null) {
                            ExtractionTableImpl row = new ExtractionTableImpl();
                            row.setInstance(instance);
                            XBRLPeriod period = item.getContext().getPeriod();
                            Date start = period.getStart();
                            // A period with a start date is stored with its start and end; an
                            // instant period uses the instant for both dates.
                            if (period.getStart() != null) {
                                // Is duration
                                row.setStartDate(start);
                                row.setEndDate(period.getEnd());
                            } else {
                                row.setStartDate(period.getInstant());
                                row.setEndDate(period.getInstant());
                            }
                            String id;
                            try {
                                // The identifier query runs on the item; a Hibernate error stores
                                // the prefixed message as the company id instead of ending the
                                // instance.
                                id = session.createQuery(queryIdentifier).setParameter("f", item).setMaxResults(1).uniqueResult().toString();
                            } catch (HibernateException ee) {
                                id = "HQL Error: " + ee.getMessage();
                            }
                            row.setCompanyID(id);
                            // The row refers to the original fact f, not to the reloaded item.
                            row.setFact(f);
                            // The table name is the entity name, which picks the mapping that
                            // TableRegisterExtraClasses registered for it.
                            session.saveOrUpdate(e.getTname(), row);
                        }

                    }
                }
            }
        } catch (HibernateException e) {
            // When the transaction was started here, it is rolled back, which drops every row
            // already saved for this instance.
            rollback = true;
            log.error(e);
            return;
        } finally {
            try {
                if (startedHere) {
                    if (!rollback) {
                        session.getTransaction().commit();
                    } else {
                        session.getTransaction().rollback();
                    }
                }
            } catch (HibernateException e) {
                log.error(e);
            }
        }
    }

    /**
     * Runs the base storage handling first, then extracts from the stored instance with the
     * storing thread's session, only for events with OK status.
     */
    @Override
    public void documentStoredEvent(StorageEvent event) {
        super.documentStoredEvent(event);
        if (event.getStatus() == StorageEvent.OK) {
            processInstance(event.getPojoInstance(), event.getThread().getSession());
        }
    }

    /**
     * Opens a session from getSessionFactory(null) when none is current; the same session is
     * returned until endUnitOfWork.
     */
    public Session getSession() {
        if (mustCreateSession) {
            session = getDbUtil().getSessionFactory(null).openSession();
            session.setFlushMode(FlushMode.COMMIT);
            mustCreateSession = false;
        }
        return session;
    }

    /**
     * Closes the current session and marks that the next getSession must open a new one; the field
     * keeps pointing at the closed session until then.
     */
    public void endUnitOfWork() {
        if (session != null && !mustCreateSession) {
            session.close();
        }
        mustCreateSession = true;
    }

    /**
     * Compares the name with the table names of the loaded extractions; the answer is false when
     * none were loaded.
     */
    public boolean containsClass(String className) {
        for (Extraction e : extractions) {
            if (e.getTname().equals(className)) {
                return (true);
            }
        }
        return (false);
    }

    /**
     * True when no extraction was loaded, including after readModel caught an error.
     */
    public boolean isNew() {
        return extractions.size() == 0;
    }

    /**
     * A class that encapsulates a table definition for ExtractionEngine dynamic sets
     */
    private class TableRegisterExtraClasses implements RegisterExtraClasses {

        /**
         * Mapping XML for one table with the **TableName** placeholder replaced; stays null if
         * reading the template fails.
         */
        String s;

        /**
         * Reads the mapping template from the class path, choosing its folder by database type,
         * and keeps the whole text, line by line, with the newlines restored.
         */
        TableRegisterExtraClasses(Extraction e) {
            URL fstream;
            // Read the ExtractionTableImpl.hbm.xml file from the class loader
            // An empty prefix (database without a folder of its own) reads the template from the
            // package folder itself, like DbUtil.addClass.
            String prefix = DbUtil.getDatabasePrefix(getDbUtil().getDatabaseType());
            // A non-empty prefix names a subfolder of the package folder that holds the template
            // for that database type.
            fstream = this.getClass().getClassLoader().getResource("com/elbeno/xbrl/pojo/etl/" + (prefix.isEmpty() ? "" : prefix + "/") + "ExtractionTableImpl.hbm.xml");
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(fstream.openStream()));
                String line;

                StringBuffer b = new StringBuffer();
                while ((line = in.readLine()) != null) {
                    b.append(line);
                    b.append('\n');
                }
                in.close();
                // Replace mnemonics with actual data
                s = b.toString().replace("**TableName**", e.getTname());
            } catch (IOException err) {
            }
        }

        /**
         * Adds the prepared XML to the Hibernate configuration as a mapping; mapping and encoding
         * errors are ignored, so that table gets no mapping.
         */
        @Override
        public void addClasses(Configuration configuration, DbUtil daBa) {
            try {
                InputStream stream = new ByteArrayInputStream(s.getBytes("UTF-8"));
                configuration.addInputStream(stream);
            } catch (MappingException e) {
                // Do nothing
            } catch (UnsupportedEncodingException e) {
                // Do nothing
            }
        }
    }


}
