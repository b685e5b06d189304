/*
 * Keeps a stored queue of file actions that later program starts replay, unless a flag in a
 * per-user properties file turns the queue off. The static initializer loads that file, or writes
 * it with the flag set to false when it is missing. addAction hands requests to
 * OnAPIStartDatabase. runPendingActions takes a lock file in the system temporary directory so
 * only one process at a time runs privateRunPendingActions, which executes each stored Action and
 * removes those that succeeded or can never succeed.
 */
package com.elbeno.xbrl.om.start;

import com.elbeno.xbrl.notifications.Notification;
import com.elbeno.xbrl.notifications.NotificationServer;
import com.elbeno.xbrl.util.RSStaticAndUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Properties;
import java.util.Random;

import org.apache.log4j.Logger;

public class OnAPIStart {
	
	private static Logger log = Logger.getLogger(OnAPIStart.class);
	
	//Preferences
	
	private static String configurationFileName = "OnAPIStart.properties";
	
	public static String IGNOREALLREQUESTS = "http://www.reportingstandard.com/OnApiStart/IgnoreAllRequests"; 		
	
	private static Properties props = new Properties();
	
	static
	{
	   if (log.isDebugEnabled())	log.debug("Checking remote catalog");
		try
		{
			// A load failure other than a missing file is only logged, so props may stay empty;
			// every flag lookup passes "false" as its default, which leaves the queue enabled in
			// that case.
			readProperties();
		} catch (FileNotFoundException e)
		{
			props.setProperty(IGNOREALLREQUESTS, "false");
			saveProperties();
		}

	}

	private static void saveProperties()
	{
		String fileNameString = RSStaticAndUser.getUserPropertiesFileName(configurationFileName);
		File fileName = new File(fileNameString);
		try
		{
			FileOutputStream fos = new FileOutputStream(fileName);
			try
			{

				props.store(fos, "OnAPIStart configuration properties");

			} catch (IOException e)
			{
				log.error("Unrecoverable error writing OnAPIStart configuration properties", e);
			} finally
			{
				try
				{
					// Closing in finally releases the handle even when store fails; an error while
					// closing is ignored.
					fos.close();
				} catch (IOException e)
				{
				}
			}
		} catch (FileNotFoundException e)
		{
			log.error("Unrecoverable error writing OnAPIStart configuration properties", e);
		}
	}

	private static void readProperties() throws FileNotFoundException
	{
		String fileNameString = RSStaticAndUser.getUserPropertiesFileName(configurationFileName);
		File fileName = new File(fileNameString);
		FileInputStream fis = new FileInputStream(fileName);
		try
		{
			props.load(fis);
		} catch (IOException e)
		{
			log.error("Unrecoverable error reading OnAPIStart configuration properties", e);
		} finally
		{
			try
			{
				fis.close();
			} catch (IOException e)
			{
			}
		}
	}
	
	public enum ActionCode {
		RENAME;
	}

	private OnAPIStart()
	{
		
	}

	/**
	 * Created eagerly with the class, so getInstance never returns null.
	 */
	private final static OnAPIStart instance = new OnAPIStart();
	
	public static synchronized OnAPIStart getInstance()
	{
		return instance;
	}
	
	public void addAction(ActionCode actionCode, Object... parameters)
	{
		// When the flag is true the request is dropped, not stored for a later start.
		if (Boolean.parseBoolean(props.getProperty(IGNOREALLREQUESTS, "false")))
		{
			log.debug("OnAPIStart action will not be added");
			return;
		}
		OnAPIStartDatabase.getInstance().addAction(actionCode, parameters);
	}

	private static final String fileName = "OnXBRLAPIStart.lck";
	/**
	 * Executes all the actions added from the last APIStart
	 */
	public void runPendingActions() {
		if (Boolean.parseBoolean(props.getProperty(IGNOREALLREQUESTS, "false")))
		{
			log.debug("OnAPIStart disabled by configuration");
			return;
		}

		
		
		Path tempDir = Paths.get (System.getProperty("java.io.tmpdir"), fileName);

		// At most three attempts are made, and deleting a stale lock uses up one of them.
		int retries = 0;
		boolean tryAgain = true;
		while (tryAgain && retries<3)
		{
			tryAgain = false;
			retries++;
			try {
				// createFile throws FileAlreadyExistsException when the lock already exists, which
				// is what keeps two processes sharing the temporary directory from running the
				// actions at the same time.
				Files.createFile(tempDir);
				// If the delete below is never reached, for example because an action throws,
				// deleteOnExit still removes the lock when the JVM exits normally.
				tempDir.toFile().deleteOnExit();
				privateRunPendingActions();
				Files.deleteIfExists(tempDir);
			} catch (FileAlreadyExistsException e) {
				tryAgain = true;
				try {
						FileTime ft = Files.getLastModifiedTime(tempDir);
						// Integer division truncates, so the lock is deleted only once it is at
						// least two full hours old; at 90 minutes hours is 1 and the process just
						// waits and retries.
						long hours = (System.currentTimeMillis() - ft.toMillis()) / (1000*60*60);
						//Delete stale lock files (more than one hour old)
						if (hours>1)
						{
							Files.delete(tempDir);
							// Skips the sleep; tryAgain is already true, so the loop retries at
							// once if attempts remain.
							continue;
						}
				} catch (IOException e2) {}
				//Try again in a random time (between 1 and 5 milliseconds)
				Random r = new Random();
				try {
					// The random delay keeps competing processes from retrying in lockstep.
					Thread.sleep(1+r.nextInt(5));
				} catch (InterruptedException e1) {}
			} catch (IOException e) {
			}

		}
	}
	
	/**
	 * Executes all the actions added from the last APIStart.
	 */
	private void privateRunPendingActions() {
		boolean updatesDone = false;
		for (Action action : OnAPIStartDatabase.getInstance().getActions())
		{
			// A result of 0 leaves the action stored, so it is tried again at the next start.
			int actionResult = action.execute();
			if (actionResult == 1)
			{
				updatesDone = true;
				//Delete the action in case of success.
				//If the action is not successful, it will be cleared in the next APISTART, in the case that the action failed because the file doesn't exists.
				OnAPIStartDatabase.getInstance().deleteAction(action);
			} else if (actionResult == -1)
			{
				//If the action can't be executed beacuse the file doesn't exist, it is removed from the queue
				OnAPIStartDatabase.getInstance().deleteAction(action);
			}
			
		}
		if (updatesDone)
		{
			// The message is posted only when at least one action succeeded; dropping actions
			// whose file is missing does not trigger it.
			NotificationServer.getInstance().addNotification(
					new Notification(
							Notification.NotificationType.MESSAGE,
							com.elbeno.xbrl.om.start.Messages.getString("OnAPIStart.ActionsExecuted"),
							null)
					);
		}
		
	}

}
