package com.elbeno.xbrl.gui.basic;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test only: drives Swing windows from a test thread, as a user would (under Xvfb). Buttons that open a modal
 * dialog are pressed later on the event thread, so the test thread is never blocked by the dialog.
 */
public final class SwingDriver {

	private static final long TIMEOUT_MS = 20000;

	private SwingDriver() {
	}

	public static <V> V onEdt(Callable<V> call) throws Exception {
		AtomicReference<V> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	/** Waits until a showing window of this type that matches appears. */
	public static <T extends Window> T waitFor(Class<T> type, Predicate<T> matches) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < end) {
			T found = onEdt(() -> {
				for (Window w : Window.getWindows()) {
					if (type.isInstance(w) && w.isShowing() && matches.test(type.cast(w))) {
						return type.cast(w);
					}
				}
				return null;
			});
			if (found != null) {
				return found;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " was shown");
	}

	/** Waits until a message box (JOptionPane) is shown and returns its pane. */
	public static JOptionPane waitForMessage() throws Exception {
		Window w = waitFor(Window.class, x -> !find(x, JOptionPane.class).isEmpty());
		return find(w, JOptionPane.class).get(0);
	}

	public static void waitUntilClosed(Window w) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (onEdt(w::isShowing)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(w.getClass().getSimpleName() + " was not closed");
			}
			Thread.sleep(50);
		}
	}

	public static <T extends Component> List<T> find(Component c, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(c)) {
			found.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	public static <T extends AbstractButton> T button(Component c, Class<T> type, String text) {
		for (T b : find(c, type)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Presses the button on the event thread and returns at once (the button may open a modal dialog). */
	public static void pressLater(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Presses the button and waits until its action has run. */
	public static void press(AbstractButton b) throws Exception {
		onEdt(() -> {
			b.doClick();
			return null;
		});
	}
}
