/*
 * Stores an XBRL document set in a database on a worker thread, in one of two modes chosen by the
 * constructor. In disk mode, run() loads the DTS from URIs through LoadDTSInThread with a
 * database-backed URI resolver. It then asks the user whether to continue after validation and
 * hands the first instance document and the container to load(). In memory mode, the
 * already-parsed documents go straight to load(). load() runs LoadPojoInThread synchronously on
 * the same session and sends its outcome as a StorageEvent to every registered listener; any
 * exception thrown in run() also becomes an EXCEPTION event. The open menus are disabled for the
 * duration and re-enabled in a finally block.
 */
package com.elbeno.xbrl.store;

import com.elbeno.xbrl.gui.interfaces.HasEnableDisableOpenMenus;
import com.elbeno.xbrl.gui.interfaces.HasErrorsHandler;
import com.elbeno.xbrl.gui.interfaces.HasLoadingBar;
import com.elbeno.xbrl.gui.interfaces.HasLogPanel;
import com.elbeno.xbrl.manage.DbUtil;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.pojo.DatabaseUriResolver;
import com.elbeno.xbrl.pojo.PojoExtension;
import com.elbeno.xbrl.util.LoadDTSInThread;
import com.elbeno.xbrl.util.XMLTools;

import java.net.URI;
import java.util.Vector;

import org.hibernate.FlushMode;
import org.hibernate.Session;

/**
 * This thread parses an XBRL document, in order to store lately in a database the parse information.
 * It creates a {@link LoadDTSInThread}, pass a {@link StorageEvent} to each {@link StorageEventListener} once the documents are stored.
 * It can use POJO extensions.
 * 
 */
public class StoreXBRLThread implements Runnable {
	private String dtsName;
	private String instanceUriOnDatabase=null;
	private URI[] dtsURIs=null;
	private DbUtil dbUtil=null;
	private HasEnableDisableOpenMenus app=null;
	private HasLoadingBar appHasLoadingBar=null;
	private HasLogPanel appHasLogPanel=null;
	private HasStoreUserQuestions appHasStoreUserQuestions=null;
	private HasErrorsHandler errorHandler=null;
	/**
	 * Created lazily on the first add and reset to null when the last listener is removed; it
	 * holds at most one listener per class, compared by canonical class name.
	 */
	private Vector<StorageEventListener> vListeners=null;
	private Vector<PojoExtension<?, ?>> vExtensions=null;

	/**
	 * Selects the branch in run(): the two URI constructors set the disk mode, and the two
	 * document-array constructors set the memory mode.
	 */
	private static final int MODE_LOAD_FROM_DISK=0;
	private static final int MODE_LOAD_FROM_MEMORY=1;
	private int mode;
	private XBRLInstance doc=null;
	/**
	 * Only the memory-mode constructors supply a session; in disk mode, run() opens one and stores
	 * it here.
	 */
	private Session session=null;
	private DTSContainer dts=null;
	private boolean bForUpdate=false;
	
	public StoreXBRLThread(URI[] dtsURIs, 
			String dtsName, DbUtil dbUtil, 
			HasStoreUserQuestions appHasStoreUserQuestions,
			HasEnableDisableOpenMenus app, HasLoadingBar appHasLoadingBar, 
			HasLogPanel appHasLogPanel, 
			HasErrorsHandler errorHandler, boolean bForUpdate) {
		super();
		this.dtsURIs=dtsURIs;
		this.dtsName=dtsName;
		this.dbUtil=dbUtil;
		this.bForUpdate=bForUpdate;
		this.appHasStoreUserQuestions=appHasStoreUserQuestions;
		this.app=app;
		this.appHasLoadingBar=appHasLoadingBar;
		this.appHasLogPanel=appHasLogPanel;
		this.errorHandler=errorHandler;
		mode=MODE_LOAD_FROM_DISK;
	}

	public StoreXBRLThread(String instanceURI, URI[] dtsURIs, 
			String dtsName, DbUtil dbUtil, 
			HasStoreUserQuestions appHasStoreUserQuestions,
			HasEnableDisableOpenMenus app, HasLoadingBar appHasLoadingBar, 
			HasLogPanel appHasLogPanel, 
			HasErrorsHandler errorHandler, boolean bForUpdate) {
		super();
		this.instanceUriOnDatabase=instanceURI;
		this.dtsURIs=dtsURIs;
		this.dtsName=dtsName;
		this.dbUtil=dbUtil;
		this.bForUpdate=bForUpdate;
		this.appHasStoreUserQuestions=appHasStoreUserQuestions;
		this.app=app;
		this.appHasLoadingBar=appHasLoadingBar;
		this.appHasLogPanel=appHasLogPanel;
		this.errorHandler=errorHandler;
		mode=MODE_LOAD_FROM_DISK;
	}

	/**
	 * Memory mode: docs must hold at least one element, because the container is read from
	 * docs[0]. The first XBRLInstance found becomes the stored instance, and doc stays null if
	 * there is none. The error handler and the user-question callback are left unset, since only
	 * the disk path reads them.
	 */
	public StoreXBRLThread(String instanceURI, XBRLDocument[] docs, Session session, HasEnableDisableOpenMenus app, HasLoadingBar appHasLoadingBar, 
			HasLogPanel appHasLogPanel, 
			DbUtil dbUtil, boolean bForUpdate) {
		super();
		this.instanceUriOnDatabase=instanceURI;
		for(XBRLDocument doc : docs) {
			if(doc instanceof XBRLInstance) {
				this.doc=(XBRLInstance)doc;
				break;
			}
		}
		this.session=session;
		dts=docs[0].getContainer();
		this.bForUpdate=bForUpdate;
		this.dbUtil=dbUtil;
		this.app=app;
		this.appHasLoadingBar=appHasLoadingBar;
		this.appHasLogPanel=appHasLogPanel;
		mode=MODE_LOAD_FROM_MEMORY;
	}

	/**
	 * Same as the constructor above but with no instance URI, so null is passed on to the pojo
	 * loader.
	 */
	public StoreXBRLThread(XBRLDocument[] docs, Session session, HasEnableDisableOpenMenus app, HasLoadingBar appHasLoadingBar, 
			HasLogPanel appHasLogPanel, 
			DbUtil dbUtil, boolean bForUpdate) {
		super();
		for(XBRLDocument doc : docs) {
			if(doc instanceof XBRLInstance) {
				this.doc=(XBRLInstance)doc;
				break;
			}
		}
		this.session=session;
		dts=docs[0].getContainer();
		this.bForUpdate=bForUpdate;
		this.dbUtil=dbUtil;
		this.app=app;
		this.appHasLoadingBar=appHasLoadingBar;
		this.appHasLogPanel=appHasLogPanel;
		mode=MODE_LOAD_FROM_MEMORY;
	}
	
	public StoreXBRLThread() {
		super();
	}
	
	/**
	 * Each {@link StorageEventListener} can be added only once
	 * @param event
	 */
	public void addStorageEventListener(StorageEventListener event) {
		if(vListeners==null) {
			vListeners=new Vector<StorageEventListener>();
		}
		for(StorageEventListener listener : vListeners) {
			// Because classes are compared by canonical name, a second object of an already
			// registered class is silently dropped rather than replacing the first.
			if(event.getClass().getCanonicalName().equals(listener.getClass().getCanonicalName())) {
				//We already added a listener of this class
				return;
			}
		}
		vListeners.add(event);
	}
	
	/**
	 * Follows the same one-per-class rule as listeners; load() hands the collected extensions to
	 * LoadPojoInThread as an array, or null when none were added.
	 */
	private void addPojoExtensionListener(PojoExtension<?, ?> extension) {
		if(vExtensions==null) {
			vExtensions=new Vector<PojoExtension<?, ?>>();
		}
		for(PojoExtension<?, ?> ext : vExtensions) {
			if(extension.getClass().getCanonicalName().equals(ext.getClass().getCanonicalName())) {
				//We already added an extension of this class
				return;
			}
		}
		vExtensions.add(extension);
	}

	public void removeStorageEventListener(StorageEventListener event) {
		if(vListeners==null) {
			return;
		}
		vListeners.remove(event);
		// Dropping the emptied vector means getListeners returns null, and sendEvent then does
		// nothing.
		if(vListeners.size()==0) {
			vListeners=null;
		}
	}
	
	private StorageEventListener[] getListeners() {
		if(vListeners==null) {
			return null;
		}
		// Copying into an array makes sendEvent iterate over a snapshot, so a listener may remove
		// itself during dispatch.
		StorageEventListener[] array=new StorageEventListener[vListeners.size()];
		vListeners.toArray(array);
		return array;
	}
	
	@Override
	/** 
	 * Creates a {@link LoadDTSInThread} and call its {@link Runnable#run()} method in order to get a preparsed {@link DTSContainer}.
	 * Stores the preparsed {@link DTSContainer} via a {@link Session}.
	 * Call each {@link StorageEventListener}.
	 */
	public void run() {
		LoadDTSInThread load;
		
		app.disableOpen();

		try {
			switch(mode) {
			case MODE_LOAD_FROM_DISK:
				load=new LoadDTSInThread(dtsURIs, true, true, true, false, 
						appHasLogPanel.getJLogPanel().getLogHandler(), 
						appHasLogPanel.getDesiredLogLevel(), 
						appHasLoadingBar.getLoadingBar(), 
						errorHandler, null, null, null);

				// The disk-mode constructors never set a session, so one is opened here with
				// commit-only flushing and kept in the field for getSession.
				if(session==null) {
					session=dbUtil.getSessionFactory(null).openSession();
					session.setFlushMode(FlushMode.COMMIT);
				}

				DatabaseUriResolver resolver=new DatabaseUriResolver(load.getDts().getDTSURIResolver(), session);

				// The resolver must be installed before load.run() so that document lookups during
				// parsing go through the session.
				load.getDts().installDTSURIResolver(resolver);
				load.getDts().setSerializationMethod(1);
				
				load.run();

				DTSContainer dts=load.getDts();
				// A null container, or a refused continuation below, ends the thread without any
				// event; the finally block still re-enables the menus.
				if(dts==null) {
					return;
				}
				if(!appHasStoreUserQuestions.continueProcessing(errorHandler, load.getValidationReport())) {
					return;
				}
				dts.setName(dtsName);
				
				XBRLInstance doc=null;
				// Only the first XBRLInstance is stored; when the loaded set holds no instance,
				// doc stays null and only the container is passed on.
				if(load.getDocs()>0) {
					for(XBRLDocument addedDoc : load.getDocsArray()) {
						if(addedDoc instanceof XBRLInstance) {
							doc=(XBRLInstance)addedDoc;
							break;
						}
					}
				}

				load(instanceUriOnDatabase, doc, dts, session);

				try {
					// Clearing happens after the event has been sent; a failure here is ignored so
					// it cannot turn a successful store into an EXCEPTION event.
					dts.clear();
				} catch (Throwable ignore) {
					XMLTools.noopThrowableIgnored(ignore);
				}
				break;
			case MODE_LOAD_FROM_MEMORY:
				load(instanceUriOnDatabase, this.doc, this.dts, session);
				break;
			}
		} catch (Exception e) {
			// Exceptions from either mode reach listeners as an EXCEPTION event; with no listeners
			// registered, they are dropped.
			sendEvent(new StorageEvent(this, StorageEvent.EXCEPTION, e));
		} finally {
			app.enableOpen();
		}
	}

	private void load(String instanceURI, XBRLInstance doc, DTSContainer dts, Session session) {
		// Set again here because in memory mode the session comes from the caller with whatever
		// flush mode it had.
		session.setFlushMode(FlushMode.COMMIT);
		// The panel gives log4j 1 objects; the pojo loader logs with log4j 2. Its appender is
		// used only if it serves both, the level is taken by name.
		Object logHandler = appHasLogPanel.getJLogPanel().getLogHandler();
		LoadPojoInThread loadPojo=new LoadPojoInThread(instanceURI, doc, dts, dbUtil, session, 
				logHandler instanceof org.apache.logging.log4j.core.Appender ? (org.apache.logging.log4j.core.Appender) logHandler : null, 
				org.apache.logging.log4j.Level.toLevel(String.valueOf(appHasLogPanel.getDesiredLogLevel())), 
				appHasLoadingBar.getLoadingBar(), 
				bForUpdate, vExtensions==null ? null : vExtensions.toArray(new PojoExtension[vExtensions.size()]));
		// Runs on this thread, so the result getters read below are complete once run() returns.
		loadPojo.run();
		StorageEvent event=null;
		Object o=null;
		com.elbeno.xbrl.pojo.XBRLInstance instance=loadPojo.getInstance();
		com.elbeno.xbrl.pojo.DTSContainer pojoDTS=loadPojo.getDts();
		// Success is judged only by the absence of a stored exception; the OK event carries both
		// the stored pojo objects and the parsed model objects, plus the loader's message.
		if(loadPojo.getException()==null) {
			event=new StorageEvent(this, 
					StorageEvent.OK, 
					instance, doc, 
					pojoDTS, dts,
					loadPojo.getMessage());
		} else {
			event=new StorageEvent(this, StorageEvent.EXCEPTION, loadPojo.getException());
		}
		sendEvent(event);
	}

	private void sendEvent(StorageEvent event) {
		StorageEventListener[] listeners=getListeners();
		if(listeners==null) {
			return;
		}
		for(StorageEventListener listener : listeners) {
			listener.documentStoredEvent(event);
		}
	}

	public Session getSession() {
		return session;
	}

	public void addStorageEventListeners(StorageEventListener[] listeners) {
		if(listeners==null) {
			return;
		}
		for(StorageEventListener listener : listeners) {
			addStorageEventListener(listener);
		}
	}
	
	public void addPojoExtensionListeners(PojoExtension<?, ?>[] extensions) {
		if(extensions==null) {
			return;
		}
		for(PojoExtension<?, ?> extension : extensions) {
			addPojoExtensionListener(extension);
		}
	}
}
