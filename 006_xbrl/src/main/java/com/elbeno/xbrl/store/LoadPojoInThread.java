/*
 * Converts an XBRL instance, or a DTS when no instance is given, into pojo objects and stores them
 * through an optional Hibernate session, as a Runnable for a worker thread. The constructors fix
 * every input; run attaches the caller's appender and level to the loader logger, drives an
 * optional progress bar, generates, flushes, stamps the System row's last update time and commits,
 * then restores the logger and bar. Results and any caught exception stay in fields that the
 * getters read after run returns. On failure both results are null and the session's transaction
 * is rolled back.
 */
package com.elbeno.xbrl.store;

import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.manage.DbUtil;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.pojo.PojoExtension;
import com.elbeno.xbrl.pojo.XBRLInstance;
import com.elbeno.xbrl.pojo.XBRLPojoGenerationException;
import com.elbeno.xbrl.pojo.XBRLPojoGenerator;
import com.elbeno.xbrl.util.LogUtils;

import java.util.Date;
import java.util.Iterator;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Runs the generation and storage of pojo objects from a DTS or an instance,
 * so that it can be executed on its own thread.
 */
public class LoadPojoInThread implements Runnable{
	/**
	 * Read only when instanceIn is null, since the instance path takes priority.
	 */
	private DTSContainer dtsIn=null;
	private Appender logHandler;
	private Level level;
	/**
	 * Set only on the DTS path, and reset to null when any exception is caught.
	 */
	private com.elbeno.xbrl.pojo.DTSContainer dtsOut = null;
    private XBRLInstance instanceOut= null;
	private com.elbeno.xbrl.om.instance.XBRLInstance instanceIn = null;
	private DTSLoadingBarInterface bar = null;
	/**
	 * Holds the exception caught by run, with exMessage holding its formatted text; both stay null
	 * after success.
	 */
	private Exception ex = null;
	private String exMessage = null;
	private Session session=null;
	/**
	 * Passed to the generator only on the instance path.
	 */
	private boolean bForUpdate=false;
	private DbUtil dbUtil;
	/**
	 * Left null by the first constructor and passed unchanged to instance generation.
	 */
	private String instanceUriOnDatabase = null;
    public Logger log = LogManager.getLogger(LoadPojoInThread.class);
    /**
     * Each extension is registered on the generator before generation starts, and null means none.
     */
    private PojoExtension<?, ?>[] pojoExtensions = null;
	
    /**
     * Same as the second constructor but with no database URI for the instance.
     */
    public LoadPojoInThread(com.elbeno.xbrl.om.instance.XBRLInstance instanceIn, DTSContainer dtsIn, 
                                        DbUtil dbUtil, Session session,
                                    Appender logHandler, Level level, DTSLoadingBarInterface bar, 
                                    boolean b, PojoExtension<?, ?>[] pojoExtensions) {
        this.instanceIn = instanceIn;
        this.dtsIn = dtsIn;
        this.session=session;
        this.dbUtil=dbUtil;
        this.logHandler = logHandler;
        this.level = level;
        this.bar = bar;
        this.bForUpdate = b;
        this.pojoExtensions = pojoExtensions;
    }

	public LoadPojoInThread(String instanceUriOnDatabase, com.elbeno.xbrl.om.instance.XBRLInstance instanceIn, DTSContainer dtsIn, 
                                        DbUtil dbUtil, Session session,
                                    Appender logHandler, Level level, DTSLoadingBarInterface bar, 
                                    boolean b, PojoExtension<?, ?>[] pojoExtensions) {
		this.instanceUriOnDatabase = instanceUriOnDatabase;
		this.instanceIn = instanceIn;
		this.dtsIn = dtsIn;
		this.session=session;
		this.dbUtil=dbUtil;
		this.logHandler = logHandler;
		this.level = level;
		this.bar = bar;
		this.bForUpdate = b;
        this.pojoExtensions = pojoExtensions;
	}
	
	public void run() 
	{
		// The thread id prefixes each debug and error message so that concurrent runs can be told
		// apart in the log.
		long id = Thread.currentThread().getId();
		if(LogUtils.isEnabledFor(log,Level.DEBUG))
			log.debug("On thread " + id + "; Entering storing process...");
        // The loader logger gets the caller's appender and level only for this run, and the
        // finally block removes the appender on every path.
        org.apache.logging.log4j.Logger xbrlEDGARLog = LogManager.getLogger("com.elbeno.xbrl.loader");
		
        if(logHandler!=null)
            LogUtils.addAppender(xbrlEDGARLog, logHandler);
        LogUtils.setLevel(xbrlEDGARLog,level);

        // Remembers whether the bar was already shown, so the finally block hides it only when
        // this run made it visible.
        boolean visible=true;
        if(bar!=null)
        {
        	visible=bar.isVisible();
        	if(!visible) bar.setVisible(true);
    		bar.setValue(0);
    		bar.setMessage("", null);
        }
		
		try {
			// Becomes 1 only when this run began the transaction, so a transaction the caller
			// already had active is flushed but left for the caller to commit.
			int commit=0;
			XBRLPojoGenerator pojoGenerator = new XBRLPojoGenerator(dbUtil.getProperties());
			
			if(session!=null)
			{
				// The session must be handed to the generator before generate so that the
				// generated objects are created in it.
				pojoGenerator.setSession(session, dbUtil.getDatabaseType());
				Transaction transaction = session.getTransaction();
				// only commit a transaction that was started here
				if(transaction==null || !transaction.isActive())
				{
					session.beginTransaction();
					commit=1;
				}
			}

			if(bar!=null)
				pojoGenerator.registerBar(bar);
			if(LogUtils.isEnabledFor(xbrlEDGARLog,Level.TRACE))
				xbrlEDGARLog.trace("Phase 1 Transforming DTS Objects...");
			if(bar!=null)
			{
				bar.setMessage("Phase 1 Transforming DTS Objects...", null);
	    		bar.setValue(10);
			}
			

			
			if( pojoExtensions != null )
			    for(PojoExtension<?, ?> inst: pojoExtensions )
			        pojoGenerator.addClassExtension(inst);
			
			
			// When both inputs are given, dtsIn is ignored.
			if(instanceIn!=null)
			{
				if(LogUtils.isEnabledFor(log,Level.DEBUG))
					log.debug("On thread " + id + "; " + "Starting generation of instance...");
				instanceOut = pojoGenerator.generate(instanceIn, bForUpdate, instanceUriOnDatabase);
			}
			else
			{
				if(LogUtils.isEnabledFor(log,Level.DEBUG))
					log.debug("On thread " + id + "; " + "Starting generation of dts...");
				dtsOut = pojoGenerator.generate(dtsIn);
			}
			
			
			// Progress moves through 0, 10, 70 and 100 as the phases advance.
			if(LogUtils.isEnabledFor(xbrlEDGARLog,Level.TRACE))
				xbrlEDGARLog.trace("Phase 2 Storing converted objects...");
			if(bar!=null)
			{
	    		bar.setValue(70);
				bar.setMessage("Phase 2 Storing converted objects...", null);
			}
			
			if(session!=null)
			{
				// Flushing before the System update and commit makes database errors surface
				// inside the try, where they lead to rollback.
				session.flush();

				
			}
			if(bar!=null)
			{
				bar.setMessage("Process finished. Committing changes...", null);
				bar.setValue(100);
			}
			if(LogUtils.isEnabledFor(log,Level.DEBUG))
				log.debug("On thread " + id + "; " + "Generation finished going to commit");
			if(session!=null)
			{
				// At most one System row is read, and a new one is created when the table is
				// empty; saveOrUpdate then inserts it or updates the existing row with the current
				// time.
				Iterator<?> systemIter = session.createQuery("from System").setMaxResults(1).list().iterator();
				com.elbeno.xbrl.pojo.System system=null;
				if(!systemIter.hasNext())
					system = new com.elbeno.xbrl.pojo.System();
				else
					system = (com.elbeno.xbrl.pojo.System) systemIter.next();
				system.setLastDatabaseUpdate(new Date());
				session.saveOrUpdate(system);
				
				if(commit==1)
				    session.getTransaction().commit();
				// Runs only after the commit step, and an exception in any earlier step skips it.
				pojoGenerator.clearSession(session, dbUtil.getDatabaseType());
			}
			if(LogUtils.isEnabledFor(log,Level.DEBUG))
				log.debug("On thread " + id + "; " + "Commit finished successfuly");
		} 
		catch (XBRLPojoGenerationException e)
		{
		    // The message is the exception class, then its localized message and that of each
		    // cause in the chain, skipping null ones; for example an outer "bad" caused by "io"
		    // gives "Exception <class>\nbad\nio". When the top message is null, no causes are
		    // appended.
		    ex = e;
            StringBuffer sb = new StringBuffer("Exception ");
            sb.append(e.getClass().getCanonicalName());
            sb.append("\n");
            String locMess = e.getLocalizedMessage();
            if(locMess!=null)
            {
            	sb.append(locMess);
            	Throwable cause = e.getCause();
                while (cause != null)
                {
                    String causeMess = cause.getLocalizedMessage();
                    if(causeMess!=null)
                    {
                    	sb.append("\n");
                    	sb.append(causeMess);
                    }
                    cause = cause.getCause();
                }
            }
            xbrlEDGARLog.log(org.apache.logging.log4j.Level.ERROR, sb.toString());
            exMessage = sb.toString();
			if(LogUtils.isEnabledFor(log,Level.ERROR))
				log.error("On thread " + id + "; " + sb.toString(), e);
			// Results are cleared so that the getters report failure rather than partial output.
			dtsOut = null;
			instanceOut = null;

			if(session!=null)
			{
				if(LogUtils.isEnabledFor(log,Level.ERROR))
					log.error("On thread " + id + "; " + "Transaction aborted");
				try
				{
					session.getTransaction().rollback();
				}
				catch (org.hibernate.HibernateException e2)
				{
					// A failed rollback is only logged, so ex keeps the original exception.
					log.error("Exception during rollback. ", e2);
				}
			}
		}
		catch (HibernateException e)
		{
		    // Same formatting as above but with a "HibernateException " prefix; generation
		    // exceptions are caught by the earlier clause first.
		    ex = e;
            StringBuffer sb = new StringBuffer("HibernateException ");
            sb.append(e.getClass().getCanonicalName());
            sb.append("\n");
            String locMess = e.getLocalizedMessage();
            if(locMess!=null)
            {
            	sb.append(locMess);
            	Throwable cause = e.getCause();
                while (cause != null)
                {
                    String causeMess = cause.getLocalizedMessage();
                    if(causeMess!=null)
                    {
                    	sb.append("\n");
                    	sb.append(causeMess);
                    }
                    cause = cause.getCause();
                }
            }
            xbrlEDGARLog.log(org.apache.logging.log4j.Level.ERROR, sb.toString());
            exMessage = sb.toString();
			if(LogUtils.isEnabledFor(log,Level.ERROR))
				log.error("On thread " + id + "; " + sb.toString(), e);
			dtsOut = null;
			instanceOut = null;

			if(session!=null)
			{
				if(LogUtils.isEnabledFor(log,Level.ERROR))
					log.error("On thread " + id + "; " + "Transaction aborted");
				try
				{
					session.getTransaction().rollback();
				}
				catch (org.hibernate.HibernateException e2)
				{
					log.error("Exception during rollback. ", e2);
				}
			}
		}
		catch (Exception e2)
		{
		    // Catches every other exception with the same formatting, logging, clearing of results
		    // and rollback.
		    ex = e2;
            StringBuffer sb = new StringBuffer("Exception ");
            sb.append(e2.getClass().getCanonicalName());
            sb.append("\n");
            String locMess = e2.getLocalizedMessage();
            if(locMess!=null)
            {
            	sb.append(locMess);
            	Throwable cause = e2.getCause();
                while (cause != null)
                {
                    String causeMess = cause.getLocalizedMessage();
                    if(causeMess!=null)
                    {
                    	sb.append("\n");
                    	sb.append(causeMess);
                    }
                    cause = cause.getCause();
                }
            }
            xbrlEDGARLog.log(org.apache.logging.log4j.Level.ERROR, sb.toString());
            exMessage = sb.toString();
			if(LogUtils.isEnabledFor(log,Level.ERROR))
				log.error("On thread " + id + "; " + sb.toString(), e2);
			dtsOut = null;
			instanceOut = null;

			if(session!=null)
			{
				if(LogUtils.isEnabledFor(log,Level.ERROR))
					log.error("On thread " + id + "; " + "Transaction aborted");
				try
				{
					session.getTransaction().rollback();
				}
				catch (org.hibernate.HibernateException e3)
				{
					log.error("Exception during rollback. ", e3);
				}
			}
		}
		finally
		{
	            if(logHandler!=null)
	                LogUtils.removeAppender(xbrlEDGARLog,logHandler);
		
	            if(bar!=null && !visible)
	            	bar.setVisible(false);
	            if(LogUtils.isEnabledFor(log,Level.DEBUG))
	            	log.debug("On thread " + id + "; " + "Exiting storing process");
	        // Clearing detaches all entities loaded in this run, whether it succeeded or failed,
	        // so the session does not keep holding them.
	        if(session!=null)
	        	session.clear();
		}
	}

	/**
	 * Null unless the DTS path finished without an exception, and meaningful only after run has
	 * returned.
	 */
	public com.elbeno.xbrl.pojo.DTSContainer getDts() {
		return dtsOut;
	}

    /**
     * Null unless the instance path finished without an exception.
     */
    public XBRLInstance getInstance() {
        return instanceOut;
    }

	public Exception getException() {
		return ex;
	}

	public String getMessage() {
		return exMessage;
	}

}
