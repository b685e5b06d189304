package com.elbeno.xbrl.store;

import com.elbeno.xbrl.database.common.XBRLDatabaseAccessApp;
import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.gui.interfaces.HasEnableDisableOpenMenus;
import com.elbeno.xbrl.gui.interfaces.HasErrorsHandler;
import com.elbeno.xbrl.gui.interfaces.HasLoadingBar;
import com.elbeno.xbrl.gui.interfaces.HasLogPanel;
import com.elbeno.xbrl.gui.interfaces.JLogPanelInterface;
import com.elbeno.xbrl.gui.interfaces.Stopable;
import com.elbeno.xbrl.manage.DatabaseManagerBase;
import com.elbeno.xbrl.manage.DbUtil;
import com.elbeno.xbrl.manage.RegisterExtraClasses;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XBRLDocument;
import com.elbeno.xbrl.pojo.PojoExtension;
import com.elbeno.xbrl.pojo.XBRLDBAccessorFactory;
import com.elbeno.xbrl.util.CollectionArray;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;

/**
 * 
 * This component is a utility class that enables to delegate the storage of a
 * document into the database, this is its main responsibility, this is a NON GUI
 * class. An instance of this service can be called to store in a thread and track status of the
 * individual threads the storage of individual files and to track
 * the current status of threads. 
 *
 */
public class StorageService extends XBRLDatabaseAccessApp implements HasEnableDisableOpenMenus, StorageEventListener {
	/**
	 * Enumeration with the different status
	 */
    public enum StorageStatus { 
    	/** unknown status */
    	UNKNOWN_STATUS, 
    	/** just created */              
    	CREATED_STATUS, 
    	/** started running */
    	RUNNING_STATUS,
    	/** already stored */
    	STORED_STATUS, 
    	/** error found */
    	ERROR_STATUS
    }
    /**
     * Class logger
     */
    private static Logger log = LogManager.getLogger(StorageService.class);
    /**
     * Single instance of the service
     */
    private static StorageService theService = null;
    /**
     * Hash table with the different storing and process threads that are active based upon the user requests.
     */
    private Hashtable<StoreXBRLThread, ThreadInfo> activeThreads = new Hashtable<>();
    /**
     * List with the registered listeners
     */
    private StorageEventListener[] registerClassesListeners = null;
    /**
     * List with the registered pojo extensions
     */
    private PojoExtension<?, ?>[] registerPojoExtensions = null;
    /**
     * Constructor based upon extra classess and properties and a flag that specifies if the LOV takes the value from an ENUM or from a String union mapped
     * in a database table.
     * @param extraClasess a list of extra classes to be used
     * @param properties a list of properties parsed
     * @param lovFromEnum flag to determine if the LOV is loaded from the Enum or a String union mapped in database tables
     */
	public StorageService(RegisterExtraClasses[] extraClasess, Properties properties, boolean lovFromEnum) {
		super(extraClasess, properties, true, lovFromEnum);
		extractListenersFromExtraClases(extraClasess);
	}
	/**
	 * Method to extract the different listeners from the list of extra classes
	 * @param extractedClasses list of extra clasess to be converted
	 */
	private void extractListenersFromExtraClases(RegisterExtraClasses[] extractedClasses) {
		// With no extra classes, both registration arrays stay null. The store threads are then
		// given null arrays.
		if (extractedClasses == null || extractedClasses.length == 0)
			return;
		registerStorageEventListeners(extractedClasses);
		registerPojoExtensions(extractedClasses);
	}
	/**
	 * Convert all details about extra pojo classes not already registered 
	 * @param registerClass list of extra classes
	 */
	private void registerPojoExtensions(RegisterExtraClasses[] registerClass) { 
		HashSet<String> knownClasses = new HashSet<>();
		if (this.registerPojoExtensions != null)
			for (PojoExtension<?,?> known : this.registerPojoExtensions) 
				knownClasses.add(known.getClass().getCanonicalName());
		ArrayList<PojoExtension<?, ?>> newExtensions = new ArrayList<>();
		// Duplicates are checked only against extensions registered earlier, not within this call.
		// Two instances of one class passed together are both kept. Classes without a canonical
		// name (anonymous or local) all share the null key.
		for (RegisterExtraClasses aClass : registerClass) 
			if (aClass instanceof PojoExtension && !knownClasses.contains(aClass.getClass().getCanonicalName())) 
				newExtensions.add((PojoExtension<?, ?>) aClass);
		if (newExtensions.size() == 0)
			return;
		// New extensions are placed before the earlier ones. When nothing is new, the array is
		// left as it was, possibly null.
		if (this.registerPojoExtensions != null)
			newExtensions.addAll(CollectionArray.asCollection(this.registerPojoExtensions));
		this.registerPojoExtensions = newExtensions.toArray(new PojoExtension[newExtensions.size()]);
	}
	/**
	 * Method to register all the registered event listeners
	 * @param registerClass list of extra classes
	 */
	private void registerStorageEventListeners(RegisterExtraClasses[] registerClass) {
		// Check the already present classes
		HashSet<String> knownClasses = new HashSet<>();
		if (this.registerClassesListeners != null)
			for (StorageEventListener known : this.registerClassesListeners) 
				knownClasses.add(known.getClass().getCanonicalName());
		ArrayList<StorageEventListener> newL = new ArrayList<>();
		// The same duplicate rule as for pojo extensions applies: compared by canonical name
		// against earlier registrations only. A class that is both a listener and a PojoExtension
		// lands in both arrays.
		for (RegisterExtraClasses aClass : registerClass) 
			if (aClass instanceof StorageEventListener && !knownClasses.contains(aClass.getClass().getCanonicalName())) 
				newL.add((StorageEventListener) aClass);
		if (newL.size() == 0)
			return;
		if (this.registerClassesListeners != null) 
			newL.addAll(CollectionArray.asCollection(this.registerClassesListeners));
		this.registerClassesListeners = newL.toArray(new StorageEventListener[newL.size()]);
	}
	/**
	 * Constructor based upon a previous persistence service, extra classess and properties and a flag that specifies if the LOV takes the value from an ENUM or from a String union mapped
	 * in a database table.
	 * @param previous persistence service already created
	 * @param extraClasess a list of extra classes to be used
	 * @param properties a list of properties parsed
	 * @param lovFromEnum flag to determine if the LOV is loaded from the Enum or a String union mapped in database tables
	 */
	public StorageService(DatabaseManagerBase previous, RegisterExtraClasses[] extraClasess, Properties properties, boolean lovFromEnum) {
		super(previous, extraClasess, properties, true, lovFromEnum);
		extractListenersFromExtraClases(extraClasess);
	}
	/**
	 * Static method to retrieve the single instance of the storage service and create it if there is none
	 * @param extraClasess a list of extra classes to be used
	 * @param properties a list of properties parsed
	 * @param lovFromEnum flag to determine if the LOV is loaded from the Enum or a String union mapped in database tables
	 * @return the single instance of the StorageService
	 */
	static public synchronized StorageService getService(RegisterExtraClasses[] extraClasess, Properties properties, boolean lovFromEnum) {
		// The arguments are used only by the first call. Later calls return the existing instance
		// until clear() resets it.
		if (theService == null) 
			theService = new StorageService(extraClasess, properties, lovFromEnum);
		return theService;
	}
	/**
	 * Method to store the DTS with a callback and a thread in the document attached based upon the parameters.
	 * @param doc XBRL document to store
	 * @param session of the current request
	 * @param callback to attach the different events to the current
	 * @param thread flag to indicate if a thread is to be used or not
	 * @param lovfromenum flag to indicate if to use enum or database tables for the LOV's
	 */
	public void doStoreDTS(XBRLDocument doc, Session session, boolean thread, boolean lovfromenum, Level level, StorageEventListener[] callback) {
		// Check where the errors and the loadings are gone
		ThreadInfo forward = new ThreadInfo();
		/**
		 * Add the log level to the thread
		 */
		forward.threadLogPanel.level = level;
		// The ThreadInfo is built first because its loading bar and log panel are handed to the
		// thread and collect its progress and messages.
		StoreXBRLThread doThread = new StoreXBRLThread(new XBRLDocument[] { doc } , session,
				this , forward.threadLoadingBar, // this is a dummy object
				forward.threadLogPanel, getDbUtil(), lovfromenum);
		// Callbacks are not added to the thread. They are kept on the ThreadInfo and reach the
		// caller only through this service's documentStoredEvent, at most once.
		forward.setListeners(callback);
		// Registering this service is what moves the ThreadInfo status to stored or error and
		// forwards the callbacks.
		doThread.addStorageEventListener(this);
		doThread.addStorageEventListeners(registerClassesListeners);
		doThread.addPojoExtensionListeners(registerPojoExtensions);
		// The entry must be in activeThreads before run() or start(). With thread == false the
		// store runs synchronously, and documentStoredEvent looks the thread up here; without an
		// entry, status updates and callbacks would be dropped.
		synchronized (activeThreads) {
			activeThreads.put(doThread, forward);
		}
		// Launch the execution
		forward.setStatus(StorageStatus.RUNNING_STATUS);
		// When thread is false this call blocks until the whole store finishes.
		if (thread == false) {
			// Run in this thread in the same stack
			doThread.run();
		} else {
			Thread store  = new Thread(doThread, "StoreControlledThread");
			try {
	            // Start the thread the current application is waiting for
	            store.start();
            } catch (IllegalStateException e) {
            	// setStatus with ERROR_STATUS also drops the loading bar and container references.
            	forward.setException(e);
            	forward.setStatus(StorageStatus.ERROR_STATUS);
            }
		}
	}
	/**
	 * Method to store the DTS with a callback and a thread in the document attached based upon the parameters.
	 * @param fromLoad string that identifies from where is the action originated 
	 * @param doc XBRL document to store
	 * @param session of the current request
	 * @param callback to attach the different events to the current
	 * @param thread flag to indicate if a thread is to be used or not
	 * @param lovfromenum flag to indicate if to use enum or database tables for the LOV's
	 */
	public void doStoreDTS(String fromLoad, XBRLDocument doc, Session session, boolean thread, boolean lovfromenum, Level level, StorageEventListener[] callback) {
		// Check where the errors and the loadings are gone
		 
		ThreadInfo forward = new ThreadInfo();
		/**
		 * Add the log level to the thread
		 */
		forward.threadLogPanel.level = level;
		StoreXBRLThread doThread = new StoreXBRLThread(fromLoad, new XBRLDocument[] { doc } , session,
				this,
				forward.threadLoadingBar, // this is a dummy object
				forward.threadLogPanel, getDbUtil(), lovfromenum);
		// Callbacks are held on the ThreadInfo and forwarded once by documentStoredEvent.
		forward.setListeners(callback);
		doThread.addStorageEventListener(this);
		doThread.addStorageEventListeners(registerClassesListeners);
		doThread.addPojoExtensionListeners(registerPojoExtensions);
		// The entry must exist before run() so that synchronous events find their ThreadInfo.
		synchronized (activeThreads) {
			activeThreads.put(doThread, forward);
		}
		// Launch the execution
		forward.setStatus(StorageStatus.RUNNING_STATUS);
		// The same ordering as the other overload applies: register first, then run or start.
		if (thread == false) {
			// Run in this thread in the same stack
			doThread.run();	
		} else {
			Thread store  = new Thread(doThread, "StoreControlledThread");
			try {
	            // Start the thread the current application is waiting for
	            store.start();
            } catch (IllegalStateException e) {
            	forward.setException(e);
            	forward.setStatus(StorageStatus.ERROR_STATUS);
            }
		}
	}
	/**
	 * Method to store a set of URI's into the database with interaction towards the calling classes based upon their respective interfaces
	 * @param uris to be stored
	 * @param fromLoad string identifying where this call is coming from
	 * @param dbUtil database utilities to use during the storage
	 * @param users UI to ask questions to the users
	 * @param menus callback to enable or disable open options in UI
	 * @param loadingBar loading bar in UI
	 * @param errorsHandler errors handler
	 * @param logs JLog panel in UI
	 * @param thread boolean to indicate the storage should be in a thread
	 * @param lovfromenum boolean to indicate the storage should derive the LOV's from the enumerations
	 */
	public void doStoreDTS(URI[] uris, String fromLoad, DbUtil dbUtil, HasStoreUserQuestions users, HasEnableDisableOpenMenus menus, HasLoadingBar loadingBar, HasErrorsHandler errorsHandler, HasLogPanel logs, boolean thread, boolean lovfromenum, 
			StorageEventListener[] callback) {
		// This overload creates no ThreadInfo and leaves activeThreads unchanged.
		// documentStoredEvent therefore returns early for its events, getStatus reports
		// UNKNOWN_STATUS, and the callbacks are added directly to the thread.
		StoreXBRLThread doThread = new StoreXBRLThread(uris, fromLoad, 
				dbUtil, // Should this be dbUtil from the superclass ? or the dbUtil from the passed parameters
				users,
				menus,
				loadingBar,
				logs, errorsHandler, lovfromenum);
		// Add this service as a storage listener
		doThread.addStorageEventListener(this);
		// Add the rest of the listeners
		doThread.addStorageEventListeners(callback);
		doThread.addStorageEventListeners(registerClassesListeners);
		doThread.addPojoExtensionListeners(registerPojoExtensions);
		
		if (thread == false) {
			// Run in this thread in the same stack
			doThread.run();	
		} else {
			Thread store  = new Thread(doThread, "StoreControlledThread");
			try {
	            // Start the thread the current application is waiting for
	            store.start();
            } catch (IllegalStateException e) {
            }
		}
	}	
	/**
	 * Removes the finished threads and the registered classes before clearing the superclass
	 */
	@Override
	public void clear() {
		// Only stored or failed threads are removed. Running threads stay registered so their
		// completion events can still find their ThreadInfo and reach the callbacks.
		synchronized (activeThreads) {
			Vector<StoreXBRLThread> clearThreads = new Vector<>();
			for (Map.Entry<StoreXBRLThread, ThreadInfo> entry : activeThreads.entrySet() ) {
				StorageStatus status = entry.getValue().getStatus();
				if (status == StorageStatus.STORED_STATUS || status == StorageStatus.ERROR_STATUS) 
					clearThreads.add(entry.getKey());
			}
			// Remove only saved threads or the one in error, the rest can not be cancelled at this time
			for (StoreXBRLThread clear : clearThreads)
				activeThreads.remove(clear);
		}
		// Resetting the singleton lets the next getService build a fresh instance with new
		// arguments.
		if (this.equals(theService))
			theService = null;
		// Discard all the registered classes
		this.registerClassesListeners = null;
		// Threads already started received the arrays beforehand. Clearing them affects only later
		// doStoreDTS calls.
		this.registerPojoExtensions = null;
		// Execute the super method
		super.clear();
	}
	/**
	 * Class that forwards to the current ThreadLoadingBar, this bar is only used as the interface towards the current Loading bar
	 * @see com.elbeno.xbrl.gui.interfaces.HasLoadingBar
	 *
	 */
	class ThreadInfo {
		/**
		 * Status of the current thread
		 */
		private StorageStatus status;
		/**
		 * Current thread Loading bar, this is a dummy object that is used as the interfaces towards the current object
		 */
		private HasLoadingBar threadLoadingBar = new HasLoadingBar () {

			@Override
			public DTSLoadingBarInterface getLoadingBar() {
				// A new bar object is returned on each call. All its writes go to the enclosing
				// ThreadInfo fields, so the progress, message and container state is shared
				// between calls.
				return new DTSLoadingBarInterface() {

					@Override
					public boolean isVisible() {
						return true;
					}

					@Override
					public void setVisible(boolean b) {
					}

					// The value is read back by ThreadInfo.getPercentage for getPercentage(thread)
					// queries.
					public float getValue() {
						return percentage;
					}

					@Override
					public void setValue(float p) {
						percentage = p;
					}

					@Override
					public void setMessage(String m1, String m2) {
						lastMessage = m1;
						// In log4j2 a lower intLevel is more severe (WARN 300, INFO 400, DEBUG
						// 500). Messages are therefore logged when the panel level is INFO or
						// more verbose (DEBUG, ALL), and not when it is WARN or stricter.
						if(threadLogPanel.level.intLevel() >= Level.INFO.intLevel())
							log.info(m1);
						lastTooltip = m2;
					}

					public void startProgressSection(float fraction) {
					}

					public void endProgressSection() {
					}

					public void popMessage() {
					}

					public void pushMessage() {
					}

					// The container is kept so getContainer can expose it while the store is
					// running. It is released once a finished status is set through setStatus.
					public void setContainer(DTSContainer container) {
						dts = container;
						setStopable(container);
					}

					// Only a DTSContainer is remembered. Other Stopable objects are ignored.
					public void setStopable(Stopable stopable) {
						if (stopable instanceof DTSContainer) 
							dts = (DTSContainer) stopable;
					}

					public void hideStopButton() {
					}
				};
			} 
		};
		/**
		 * Current thread log panel, this is a dummy object that is used as the interfaces towards the current object
		 */
		private LocalHasLogPanel threadLogPanel = new LocalHasLogPanel();
		private DTSContainer dts;
		private float percentage = 0;
		private String lastTooltip = "";
		private String lastMessage = "";
		private String exceptionStackTrace;
		private StorageEventListener[] listeners = null;
		
		ThreadInfo() {
			status = StorageStatus.CREATED_STATUS;
		}

		/**
		 * A finished status drops the loading bar and container references, so getThreadLoadingBar
		 * and getContainer return null afterwards.
		 */
		void setStatus(StorageStatus status) {
			this.status = status;
			if (this.status == StorageStatus.STORED_STATUS || this.status == StorageStatus.ERROR_STATUS) {
				this.threadLoadingBar = null;
				dts = null;
			}
		}
		
		/**
		 * @return the threadLoadingBar
		 */
		public HasLoadingBar getThreadLoadingBar() {
			return threadLoadingBar;
		}
		/**
		 * @return the threadLogPanel
		 */
		public HasLogPanel getThreadLogPanel() {
			return threadLogPanel;
		}

		/**
		 * The trace is printed and decoded with the platform default charset on both sides, so the
		 * text round-trips.
		 */
		private void setException(Exception e) {
			// Transform the exception into a stack trace for future reference
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			PrintStream output = new PrintStream(bao, true);
			e.printStackTrace(output);
			output.close();
			this.exceptionStackTrace = new String(bao.toByteArray());
		}

		public String getExceptionStackTrace() {
			return exceptionStackTrace;
		}

		public String getLastMessage() {
			return lastMessage;
		}

		public StorageStatus getStatus() {
			return status;
		}

		public String getToolTipMessage() {
			return lastTooltip;
		}

		public float getPercentage() {
			return percentage;
		}

		public DTSContainer getContainer() {
			return dts;
		}
		
		public void setListeners(StorageEventListener[] listnrs) {
			this.listeners = listnrs;
		}
		
		/**
		 * Listeners receive only the first event forwarded for a thread. The array is cleared
		 * afterwards, so later events are only logged at debug level.
		 */
		public void forwardEvents(StorageEvent e) {
			if (listeners == null) {
				log.debug("No listeners to forward storage event " + e.toString());
				return;
			}
			for (StorageEventListener forward : listeners) 
				forward.documentStoredEvent(e);
			// Remove all the references once it has been forwarded
			listeners = null;
		}
		/**
		 * Local log panel that is bridge between the StorageService a separate class
		 *
		 */
		class LocalHasLogPanel implements HasLogPanel {
			/**
			 * Desired log level for the GUI
			 */
			private Level level = Level.INFO;
			/**
			 * Dummy instance of JLogPanelInterface, this instance only collects information
			 */
			private JLogPanelInterface jLogPanel = null;

			/**
			 * @see com.elbeno.xbrl.gui.interfaces.HasLogPanel#getDesiredLogLevel()
			 */
			@Override
			public org.apache.log4j.Level getDesiredLogLevel() {
				// The panel interfaces of the loaders use log4j 1 levels; the names are the same.
				return org.apache.log4j.Level.toLevel(level.toString());
			}

			/**
			 * @see com.elbeno.xbrl.gui.interfaces.HasLogPanel#getJLogPanel()
			 */
			@Override
			public JLogPanelInterface getJLogPanel() {
				// Create a dummy instance if not already present
				if (jLogPanel == null)
					jLogPanel = new LocalLogPanel(this);
				return jLogPanel;
			}
			
		}
		/**
		 * Dummy class that implements the interface JLogPanelInferface, used during the capture of events. The object does capture some information
		 * but this will be forwarded to the point where the GUI can receive the information
		 *
		 */
		class LocalLogPanel implements JLogPanelInterface {
			/**
			 * Link to the parent object
			 */
			private LocalHasLogPanel parent;
			/**
			 * public constructor
			 * @param parent to be linked to
			 */
			public LocalLogPanel(LocalHasLogPanel parent) {
				this.parent = parent;
			}

			public org.apache.log4j.Level getLevel() {
				return parent.getDesiredLogLevel();
			}

		    /**
		     * No extra appender: without a window the loaders log through the appenders their
		     * loggers already have.
		     */
		    @Override
		    public org.apache.log4j.Appender getLogHandler() {
			    return null;
		    }

			public void resetLog() {
			}
			/**
			 * to set the level, to forward towards the parent
			 * @param desiredLevel to be set
			 */
			@Override
			public void setLevel(org.apache.log4j.Level desiredLevel) {
				// The level is written to the parent, so getDesiredLogLevel sees the level set in
				// doStoreDTS before the thread runs.
				parent.level = Level.toLevel(desiredLevel.toString());
			}
		}
	}
	/**
	 * @see com.elbeno.xbrl.gui.interfaces.HasEnableDisableOpenMenus#disableOpen()
	 */
	@Override
	public void disableOpen() {
		//  Not implemented, place to override in subclasses
    }
	/**
	 * @see com.elbeno.xbrl.gui.interfaces.HasEnableDisableOpenMenus#enableOpen()
	 */
	@Override
    public void enableOpen() {
		//  Not implemented, place to override in subclasses
    }
	/**
	 * Captures the different events of success or failure in storing a document and forwards them to the listeners of the thread
	 * @see com.elbeno.xbrl.store.StorageEventListener#documentStoredEvent(com.elbeno.xbrl.store.StorageEvent)
	 */
	@Override
	public void documentStoredEvent(StorageEvent e) {
		StoreXBRLThread thread = e.getThread();
		if (thread == null) {
			log.debug("StoreXBRLThread is null, no event listeners to forward StorageEvent " + e.toString());
			return;
		}
		// Hashtable.get is itself synchronized, so this lookup does not need the activeThreads
		// block.
		ThreadInfo info = activeThreads.get(thread);
		if (info == null) {
			log.debug("ThreadInfo is null, no event listeners to forward StorageEvent " + e.toString());
			return;
		}
		// Transform the event into a status: 0 is stored, -1 is error
		if (e.getStatus() == StorageEvent.OK)
			info.setStatus(StorageStatus.STORED_STATUS);
		if (e.getStatus() == StorageEvent.EXCEPTION) {
			info.setStatus(StorageStatus.ERROR_STATUS);
			info.setException(e.getException());
		}
		info.forwardEvents(e);
	}
	/**
	 * Method used for debugging / further coding, is for instance the XBRLDocument is correctly stored
	 * @param documentURI to be tested whether it has been stored already
	 * @param sessionQueryUIS to be used in the query, implementation dependent so use with caution
	 * @return true is already stored, false if not
	 */
	public boolean isStored(URI documentURI, Session sessionQueryUIS) {
		// The query runs on the session passed in, not on one owned by this service.
		return XBRLDBAccessorFactory.getInstance().getAccessor(sessionQueryUIS, getDbUtil().getDatabaseType()).queryDocumentStored(documentURI, sessionQueryUIS);
	}
	/**
	 * Method to retrieve all active storage threads, including the ones that threads that have been 
	 * stored or in the error status
	 * @return a collection of the different threads, a collection to prevent synchronization going bust
	 */
	public Collection<StoreXBRLThread> getStorageThreads() {
		synchronized (activeThreads) {
			// A copy is returned so callers can iterate without holding the lock while store
			// threads add entries.
			return new Vector<StoreXBRLThread>(activeThreads.keySet());
		}
	}
	
	/**
	 * Retrieve the current status for a document loading in the service
	 * @param thread used to store the current status, the status is unknown to the caller
	 * @return the current status for the storage thread
	 */
	public StorageStatus getStatus(StoreXBRLThread thread) {
		// Threads never registered, or already removed by clear(), report UNKNOWN_STATUS.
		synchronized (activeThreads) {
			ThreadInfo info = activeThreads.get(thread);
			if (info == null)
				return StorageStatus.UNKNOWN_STATUS;
			return info.getStatus();
		}
	}
	/**
	 * Retrieve the current stack trace when the storage thread is in error
	 * @param thread that is asked the question
	 * @return the trace in the form of a string
	 */
	public String getStackTrace(StoreXBRLThread thread) {
		synchronized (activeThreads) {
			ThreadInfo info = activeThreads.get(thread);
			if (info == null)
				return "No info on the stack trace, the information no longer exist";
			// This is null when no error was recorded for a registered thread.
			return info.getExceptionStackTrace();
		}
	}
	/**
	 * Retrieve the current message when the storage thread is busy
	 * @param thread that is asked the question
	 * @return the message in the form of a string
	 */
	public String getLastMessage(StoreXBRLThread thread) {
		synchronized (activeThreads) {
			ThreadInfo info = activeThreads.get(thread);
			if (info == null)
				return "No information available";
			return info.getLastMessage();
		}
	}
	/**
	 * Retrieve the current tooltip message when the storage thread is busy
	 * @param thread that is asked the question
	 * @return the message in the form of a string
	 */
	public String getTooltipMessage(StoreXBRLThread thread) {
		synchronized (activeThreads) {
			ThreadInfo info = activeThreads.get(thread);
			if (info == null)
				return "No information available";
			return info.getToolTipMessage();
		}
	}

	public float getPercentage(StoreXBRLThread thread) {
		synchronized (activeThreads) {
			ThreadInfo info = activeThreads.get(thread);
			if (info == null)
				return 0;
			return info.getPercentage();
		}
	}
}
