/*
 * Recomputes the scenario and segment properties of every stored fact item in parallel. main opens
 * one session and transaction, scrolls forward-only over the ids of all fact items, and
 * prepareWork starts one UpdateThread per available processor. Each worker takes ids one at a time
 * through the synchronized next() and passes them to its own UpdateSingleFactProperties. That
 * helper loads the fact in its own transaction and calls two generator methods reached through
 * reflection. main must set scrollResults, theInstance and both Method fields before the workers
 * start, because the workers read these static fields.
 */
package com.elbeno.xbrl.updates;

import com.elbeno.xbrl.database.common.XBRLDatabaseAccessApp;
import com.elbeno.xbrl.manage.DatabaseManagerBase;
import com.elbeno.xbrl.pojo.XBRLContext;
import com.elbeno.xbrl.pojo.XBRLFactItem;
import com.elbeno.xbrl.pojo.XBRLPojoGenerator;
import com.elbeno.xbrl.pojo.XBRLScenario;
import com.elbeno.xbrl.pojo.XBRLSegment;
import com.elbeno.xbrl.util.XMLTools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

/**
 * Fills the context scenario and segment properties of every fact item
 * in the database, using one worker thread per available processor.
 */
public class UpdateFactProperties  extends XBRLDatabaseAccessApp 
{
	/**
	 * Shared cursor over all fact item ids; it is read only through next(), which serializes the
	 * workers' access.
	 */
	static ScrollableResults scrollResults;
	static ArrayList<Long> conceptIds=new ArrayList<Long>();
	static Iterator<Long> backupIterator=null;
	static UpdateFactProperties theInstance;
	/**
	 * Resolved once in main and then invoked by every worker with the arguments (segment, fact,
	 * context).
	 */
	static Method setItemContextSegment;
	static Method setItemContextScenario;
	
	public UpdateFactProperties()
	{
		super(null, null, false, false);
	}
	/**
	 * Scrolls over all fact item ids and lets the worker threads update
	 * the properties of each fact.
	 * @param args
	 * @throws NoSuchMethodException 
	 * @throws SecurityException 
	 * @throws InvocationTargetException 
	 * @throws IllegalAccessException 
	 * @throws IllegalArgumentException 
	 */
	public static void main(String[] args) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		
		theInstance=new UpdateFactProperties();
		if ( theInstance.getStatus() ==  DatabaseManagerBase.DatabaseConfigurationInformationStatus.NO_PROPERTIES_FILE_EXIST) 
			System.out.println("Cannot perform operation because there is no connection with the database.");
		else {
			Session session=theInstance.getDbUtil().getSessionFactory(null).getCurrentSession();
			// Manual flush keeps this id-scanning session from writing on its own; the updates are
			// made in the workers' transactions.
			session.setFlushMode(FlushMode.MANUAL);
			XBRLPojoGenerator pojoGenerator=new XBRLPojoGenerator();
			pojoGenerator.setSession(session, theInstance.getDbUtil().getDatabaseType());
		
			// getDeclaredMethod together with setAccessible lets the workers call a declared
			// method whatever its visibility. If the method is missing, main throws
			// NoSuchMethodException before any thread starts.
			setItemContextSegment=pojoGenerator.getClass().getDeclaredMethod("setItemContextSegmentProperties", new Class[]{XBRLSegment.class, XBRLFactItem.class,XBRLContext.class});
			setItemContextSegment.setAccessible(true);

			setItemContextScenario=pojoGenerator.getClass().getDeclaredMethod("setItemContextScenarioProperties", new Class[]{XBRLScenario.class, XBRLFactItem.class,XBRLContext.class});
			setItemContextScenario.setAccessible(true);
			
			session.getTransaction().begin();
			try {
				scrollResults=session.createQuery("select id from "+XBRLFactItem.class.getSimpleName()).setReadOnly(true).scroll(ScrollMode.FORWARD_ONLY);
				// Returns only after every worker has stopped, so the commit in finally runs after
				// all ids were handed out.
				theInstance.prepareWork();				
			} catch (HibernateException e) {
				e.printStackTrace();
				try {
					session.getTransaction().rollback();
				} catch (HibernateException e1) {
					e1.printStackTrace();
				}
				// System.exit does not return, so the commit in finally is not reached on this
				// path.
				System.exit(-1);
			} finally {
				try {
					session.getTransaction().commit();
				} catch (HibernateException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void prepareWork() {
		// One worker per processor reported by the runtime; for example, 4 processors give threads
		// Updater_0 to Updater_3.
		int NPROC = Runtime.getRuntime().availableProcessors();
		Thread[] theProcessors=new Thread[NPROC];
		for (int x=0; x < NPROC; x++) {
			UpdateThread newUpdateThread=new UpdateThread();
			theProcessors[x]=new Thread(newUpdateThread,"Updater_"+x);
			theProcessors[x].start();
		}
		waitForThreadsToDie(theProcessors);
		
	}
	private static void waitForThreadsToDie(Thread[] theProcessors) {
		// Polls instead of joining: each pass ORs isAlive over all threads and ends the loop once
		// none is alive.
		boolean keepWaiting=true;
		while (keepWaiting) {
			boolean threadsAlive=false;
			for (Thread singleT:theProcessors) 
				threadsAlive|=singleT.isAlive();
			if (!threadsAlive)
				keepWaiting=false;
			else {
				// Waiting requires holding the first thread's monitor. wait(300) returns after at
				// most 300 ms, or earlier when that thread ends, because a terminating thread
				// notifies the waiters on itself.
				synchronized (theProcessors[0]) {
					try {
						theProcessors[0].wait(300);
					} catch (Exception e) {
						XMLTools.noopExceptionIgnored(e);
					}
				}
			}
		}
	}

	/**
	 * Synchronized on theInstance, the one object every worker calls it on, so the cursor step and
	 * the read of its value happen together. It returns null once the cursor is exhausted, which
	 * ends each worker's loop.
	 */
	public synchronized Long next() {
		Long result=null;
		if (scrollResults.next())
			result=scrollResults.getLong(0);
		return result;
	}
	
	public class UpdateThread implements Runnable
	{
		public UpdateThread() {
		}

		@Override
		public void run() {
			// One helper per thread, reused for every id that thread takes.
			UpdateSingleFactProperties updateProperties=new UpdateSingleFactProperties();
			Long factId;
			while ((factId=theInstance.next()) !=null) {
				int result=updateProperties.processFact(factId);
				// Errors are only printed and the worker moves on to the next id, so one failing
				// fact does not stop the run.
				if (result == UpdateSingleFactProperties.ERROR) {
					Exception temp=updateProperties.getException1();
					if (temp != null) temp.printStackTrace();
					temp=updateProperties.getException2();
					if (temp != null) temp.printStackTrace();
				}
			}
		}	
	}
	
	public static class UpdateSingleFactProperties
	{
		public static final int UNINITIALIZED = 1;
		public static final int OK =  0;
		public static final int ERROR = -1;
		
		private Exception ex;
		private Exception ex2;
		private int status;
		private Long factId;
		
		public UpdateSingleFactProperties()
		{
			reset();
		}
		
		public void reset() {
			 status = UNINITIALIZED;
			 factId=null;
			 ex=null;
			 ex2=null;
		}
		
		public int processFact(Long argFactId ) 
		{
			factId=argFactId;
			ex=null;						
			Session session=theInstance.getDbUtil().getSessionFactory(null).getCurrentSession();
			// COMMIT flush mode writes the generator's changes when the transaction commits.
			session.setFlushMode(FlushMode.COMMIT);
			XBRLPojoGenerator pojoGenerator=new XBRLPojoGenerator();
			pojoGenerator.setSession(session, theInstance.getDbUtil().getDatabaseType());

			session.getTransaction().begin();	
				
				try {
					
					// If no fact has this id, fact is null; the getContext call then throws, and
					// the last catch records it as an error.
					XBRLFactItem fact=(XBRLFactItem) session.createQuery("from XBRLFactItem fact where id = :i").setReadOnly(true).setLockMode("fact", LockMode.READ).setParameter("i", argFactId).uniqueResult();
					
					Object[] arguments=new Object[3];
					arguments[0]=fact.getContext().getScenario();
					arguments[1]=fact;
					arguments[2]=fact.getContext();
					setItemContextScenario.invoke(pojoGenerator, arguments);

					// Reuses the array: only slot 0 changes, from scenario to segment, while slots
					// 1 and 2 stay fact and context.
					arguments[0] =fact.getContext().getEntity().getSegment();
					setItemContextSegment.invoke(pojoGenerator, arguments);
					status = OK;
				} catch (HibernateException e) {
					ex = e;
				} catch (IllegalArgumentException e) {
					ex = e;
				} catch (IllegalAccessException e) {				
					ex = e;
				} catch (InvocationTargetException e) {
					ex = e;
				} catch (Exception e) {
					XMLTools.noopExceptionIgnored(e);
					ex = e;					
				} finally {
					// ex decides the outcome: null means commit, anything else means rollback. A
					// status of OK set earlier becomes ERROR if the commit fails. A rollback
					// failure goes to ex2 so that the original cause stays in ex.
					if (ex == null) {
						try {
							session.getTransaction().commit();
						} catch (HibernateException e) {
							ex = e;
							status = ERROR;
						}
					} else {
						status = ERROR;
						try {
							session.getTransaction().rollback();
						} catch (HibernateException e) {
							ex2 = e;
						}
					}
				} 
			return status;
		}

		public int getStatus() {
			return status;
		}

		public Exception getException1() {
			return ex;
		}

		public Exception getException2() {
			return ex2;
		}

		public Long getFactId() {
			return factId;
		}
		
	}	
}
