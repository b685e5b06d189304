/*
 * Tests the notification server in two setups, each a nested class handed to FreshJvm.run. Each
 * class writes the ignore-all-requests setting into the user properties file and starts the
 * loopback notices site as HTTP proxy before any test calls getInstance. Online checks what the
 * start gathered, a directly read feed and a read failure, while OfflineBySetting checks that
 * nothing is read, kept or requested.
 */
package com.elbeno.xbrl.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.elbeno.xbrl.db.FreshJvm;
import com.elbeno.xbrl.util.RSStaticAndUser;

/**
 * The notification server as a program starts it: settings in NotificationsService.properties of the user folder,
 * feeds read at start and kept in the notifications database. The feeds come from a loopback stand-in of the
 * notices site, never from the network.
 */
public class NotificationServerTest {

	@Test
	public void online() throws Exception {
		FreshJvm.run(Online.class);
	}

	@Test
	public void offlineBySetting() throws Exception {
		FreshJvm.run(OfflineBySetting.class);
	}

	/**
	 * Rewrites the whole settings file with only this one key, as true or false.
	 */
	static void writeSetting(boolean ignoreAllRequests) throws IOException {
		Properties p = new Properties();
		p.setProperty(NotificationServer.IGNOREALLREQUESTS, Boolean.toString(ignoreAllRequests));
		try (OutputStream out = new FileOutputStream(RSStaticAndUser.getUserPropertiesFileName("NotificationsService.properties"))) {
			p.store(out, null);
		}
	}

	/**
	 * The feed as a class-path resource, read without any HTTP request.
	 */
	static URL localFeed() {
		return NotificationServerTest.class.getResource("/support/notifications.xml");
	}

	/**
	 * Turns each notification into "TYPE message" so whole lists compare in one assertion.
	 */
	static List<String> messages(Iterable<Notification> notifications) {
		List<String> messages = new ArrayList<>();
		for (Notification n : notifications) {
			messages.add(n.getType() + " " + n.getMessage());
		}
		return messages;
	}

	public static class Online {

		private static LocalNotificationsSite site;

		@BeforeClass
		public static void start() throws Exception {
			writeSetting(false);
			// The site serves only the notices feed and answers 404 for the other feed address,
			// which produces the expected WARNING.
			site = LocalNotificationsSite.start("/support/notifications.xml");
		}

		@AfterClass
		public static void stop() {
			site.stop();
		}

		@Test
		public void theStartReadsTheFeedsAndKeepsTheirNotifications() throws Exception {
			NotificationServer server = NotificationServer.getInstance();
			// waits for the start to finish
			server.addNotification(Notification.NotificationType.MESSAGE, "probe");
			String vendorFeed = "http://www.xbrl-vendor.example/notifications/notifications.xml";
			// Entries of the served feed come first, then the warning for the unreadable feed,
			// then the probe added after the start.
			assertEquals(Arrays.asList("MESSAGE A new taxonomy package is available", "MESSAGE Maintenance on Sunday",
					"WARNING The notifications could not be read from " + vendorFeed
							+ ": The notifications could not be read or written: " + vendorFeed,
					"MESSAGE probe"), messages(server.getNotifications()));
			assertEquals("http://www.notices.example/notice/1", server.getNotification(0).getLink());
			assertEquals(Notification.NotificationStorage.PERMANENT, server.getNotification(0).getStorage());
			// Entries read at start are kept in the notifications database by their id.
			assertTrue(NotificationsDatabase.getInstance().isStored("urn:example:notice:2"));
		}

		@Test
		public void aFeedGivesOneMessagePerEntryWithIdAndContent() throws Exception {
			List<Notification> read = NotificationServer.readNotificationsServer(NotificationServer.readNotificationsURL(localFeed()));
			assertEquals(Arrays.asList("MESSAGE A new taxonomy package is available", "MESSAGE Maintenance on Sunday"), messages(read));
			assertEquals("urn:example:notice:1", read.get(0).getId());
			assertEquals("http://www.notices.example/notice/1", read.get(0).getLink());
			// An entry without a link gives a null link rather than an empty one.
			assertNull(read.get(1).getLink());
		}

		@Test
		public void aFeedThatCannotBeReadIsReported() throws Exception {
			// A file that is never created inside the properties folder, so opening it fails.
			File missing = new File(RSStaticAndUser.createRSPropertiesDir(), "missing.xml");
			try {
				NotificationServer.readNotificationsURL(missing.toURI().toURL());
				fail();
			} catch (IOException e) {
				// The message starts with the fixed prefix followed by the file path.
				assertTrue(e.getMessage(), e.getMessage().startsWith("The notifications could not be read or written: " + missing.getPath()));
			}
		}
	}

	public static class OfflineBySetting {

		private static LocalNotificationsSite site;

		@BeforeClass
		public static void start() throws Exception {
			// Ignoring all requests is switched on before the server is first obtained.
			writeSetting(true);
			site = LocalNotificationsSite.start("/support/notifications.xml");
		}

		@AfterClass
		public static void stop() {
			site.stop();
		}

		@Test
		public void nothingIsReadOrKept() throws Exception {
			NotificationServer server = NotificationServer.getInstance();
			server.addNotification(Notification.NotificationType.WARNING, "ignored");
			// The added warning is dropped, so the server holds nothing.
			assertEquals(0, server.size());
			assertNull(NotificationServer.readNotificationsURL(localFeed()));
			assertEquals(0, NotificationServer.readNotificationsServer(null).size());
			// No request reached the loopback site, so the start fetched no feed.
			assertEquals(0, site.requests());
		}
	}
}
