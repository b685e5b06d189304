/*
 * pendingRenames runs InUserFolder in a fresh JVM, so the OnAPIStart singleton, its queue and the
 * notification list start empty. The nested tests run in name order and share that state: each
 * queues a rename with addAction, calls runPendingActions, and checks the files and the count of
 * the start-up notification. Counts carry over between tests, which is why b expects 1 before its
 * own run and c starts at 2.
 */
package com.elbeno.xbrl.om.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.elbeno.xbrl.db.FreshJvm;
import com.elbeno.xbrl.notifications.LocalNotificationsSite;
import com.elbeno.xbrl.notifications.Notification;
import com.elbeno.xbrl.notifications.NotificationServer;
import com.elbeno.xbrl.util.RSStaticAndUser;

/**
 * Deferred start-up actions: a rename queued (as the remote catalog queues one when a downloaded file is locked) is
 * done by the next runPendingActions, which tells the user through a notification.
 */
public class OnAPIStartTest {

	@Test
	public void pendingRenames() throws Exception {
		// A separate JVM keeps the queued actions and notifications out of other tests.
		FreshJvm.run(InUserFolder.class);
	}

	/**
	 * Name order is required, because each test's expected counts include those left by the tests
	 * before it.
	 */
	@FixMethodOrder(MethodSorters.NAME_ASCENDING)
	public static class InUserFolder {

		private static LocalNotificationsSite site;

		private static File dir;

		@BeforeClass
		public static void start() throws Exception {
			// notifications are on (read from the loopback notices site), so the user sees the message
			site = LocalNotificationsSite.start("/support/notifications.xml");
			// The downloads folder sits inside the user properties folder that
			// createRSPropertiesDir returns.
			dir = new File(RSStaticAndUser.createRSPropertiesDir(), "downloads");
			dir.mkdirs();
		}

		@AfterClass
		public static void stop() {
			site.stop();
		}

		private static List<String> startMessages() {
			List<String> found = new ArrayList<>();
			for (Notification n : NotificationServer.getInstance().getNotifications()) {
				// Only this exact text is counted; other notifications from the site are ignored.
				if (n.getMessage().equals("The start-up actions were executed.")) {
					found.add(n.getMessage());
				}
			}
			return found;
		}

		private static File file(String name, String content) throws Exception {
			File f = new File(dir, name);
			Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
			return f;
		}

		private static String read(File f) throws Exception {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		}

		@Test
		public void a_aQueuedRenameIsDoneOnceAtTheNextStart() throws Exception {
			File from = file("catalog.zip.part", "new");
			File to = file("catalog.zip", "old");
			// REPLACE_EXISTING is passed by its name as an extra argument. The file is only queued
			// at this point, so from still exists.
			OnAPIStart.getInstance().addAction(OnAPIStart.ActionCode.RENAME, from.toURI().toString(), to.toURI().toString(),
					StandardCopyOption.REPLACE_EXISTING.toString());
			assertTrue(from.exists());
			OnAPIStart.getInstance().runPendingActions();
			assertFalse(from.exists());
			assertEquals("new", read(to));
			assertEquals(1, startMessages().size());
			OnAPIStart.getInstance().runPendingActions();
			// Still 1: the done action has left the queue, so a second run neither renames nor
			// notifies.
			assertEquals(1, startMessages().size());
		}

		@Test
		public void b_aRenameThatFailsStaysQueuedUntilItCanBeDone() throws Exception {
			File from = file("a.part", "a");
			File to = file("a.xml", "in use");
			// no REPLACE_EXISTING: the target is in the way
			OnAPIStart.getInstance().addAction(OnAPIStart.ActionCode.RENAME, from.toURI().toString(), to.toURI().toString());
			// The target exists and there is no REPLACE_EXISTING, so the rename fails and from
			// stays. The count stays at 1, so this run sends no notification.
			OnAPIStart.getInstance().runPendingActions();
			assertTrue(from.exists());
			assertEquals(1, startMessages().size());
			Files.delete(to.toPath());
			OnAPIStart.getInstance().runPendingActions();
			assertFalse(from.exists());
			assertEquals("a", read(to));
			// Once the target is gone, the kept action succeeds and its run sends the second
			// notification.
			assertEquals(2, startMessages().size());
		}

		@Test
		public void c_aRenameOfAMissingFileIsDropped() throws Exception {
			File from = new File(dir, "b.part");
			File to = new File(dir, "b.xml");
			OnAPIStart.getInstance().addAction(OnAPIStart.ActionCode.RENAME, from.toURI().toString(), to.toURI().toString());
			OnAPIStart.getInstance().runPendingActions();
			// Still 2: a rename whose source is missing sends no notification.
			assertEquals(2, startMessages().size());
			file("b.part", "late");
			OnAPIStart.getInstance().runPendingActions();
			// The source now exists, yet the next run leaves it in place, which shows the action
			// was dropped rather than kept.
			assertTrue(from.exists());
			assertFalse(to.exists());
		}
	}
}
