/*
 * Helpers for tests that drive Swing windows: they find showing windows and components by class,
 * title or text, run code on the event dispatch thread and poll until a probe yields a value. The
 * component searches walk the tree built by all, and closeAll closes windows under StoredF0's exit
 * trap so a window calling System.exit does not end the test JVM.
 */
package com.elbeno.xbrl.store.cmd;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test support for the windows (run under Xvfb): finds windows and components, runs code on the event thread, waits.
 */
public final class Gui {
	private Gui() {
	}

	public static <T> T waitFor(String what, long millis, Callable<T> probe) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			T t = onEdt(probe);
			// Null and Boolean.FALSE mean not yet; any other value ends the wait and is returned.
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			// The deadline is checked after the probe, so the probe runs at least once even when
			// millis is zero.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what + "; windows: " + windows());
			}
			Thread.sleep(100);
		}
	}

	public static <T> T onEdt(Callable<T> c) throws Exception {
		// invokeAndWait throws when called from the event thread itself, so the probe runs
		// directly here.
		if (SwingUtilities.isEventDispatchThread()) {
			return c.call();
		}
		// The list carries the result or exception out of the lambda; an exception is rethrown to
		// the caller unchanged.
		List<Object> out = new ArrayList<Object>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				out.add(c.call());
			} catch (Exception e) {
				out.add(e);
			}
		});
		if (out.get(0) instanceof Exception) {
			throw (Exception) out.get(0);
		}
		@SuppressWarnings("unchecked")
		T t = (T) out.get(0);
		return t;
	}

	public static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	public static String windows() {
		StringBuilder sb = new StringBuilder();
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) {
				sb.append('[').append(w.getClass().getSimpleName()).append(' ').append(title(w)).append(": ").append(text(w)).append(']');
			}
		}
		return sb.toString();
	}

	public static String title(Window w) {
		return w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle() : w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : "";
	}

	/** A showing window of this class (or whose title contains the text). */
	public static Window window(Object classOrTitle) {
		for (Window w : Window.getWindows()) {
			// A Class matches by instance; anything else matches when its text is contained in the
			// title, and the first such showing window wins.
			if (w.isShowing() && (classOrTitle instanceof Class ? ((Class<?>) classOrTitle).isInstance(w) : String.valueOf(title(w)).contains(classOrTitle.toString()))) {
				return w;
			}
		}
		return null;
	}

	/** All the text a window shows (labels, text components, buttons), one piece a line. */
	public static String text(Container c) {
		StringBuilder sb = new StringBuilder();
		for (Component x : all(c)) {
			// Only labels and text components give text here.
			String t = x instanceof JLabel ? ((JLabel) x).getText() : x instanceof JTextComponent ? ((JTextComponent) x).getText() : null;
			if (t != null && !t.isEmpty()) {
				sb.append(t).append('\n');
			}
		}
		return sb.toString();
	}

	public static List<Component> all(Component c) {
		List<Component> l = new ArrayList<Component>();
		l.add(c);
		// A JMenu's items sit in its popup rather than among its children, so they are reached
		// through getMenuComponents.
		if (c instanceof JMenu) {
			for (Component m : ((JMenu) c).getMenuComponents()) {
				l.addAll(all(m));
			}
		} else if (c instanceof Container) {
			for (Component m : ((Container) c).getComponents()) {
				l.addAll(all(m));
			}
		}
		// A menu bar set on the root pane but without a parent is not reached by the child walk,
		// so it is added here.
		if (c instanceof JRootPane && ((JRootPane) c).getJMenuBar() != null && ((JRootPane) c).getJMenuBar().getParent() == null) {
			l.addAll(all(((JRootPane) c).getJMenuBar()));
		}
		return l;
	}

	public static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
		for (Component x : all(c)) {
			if (type.isInstance(x) && test.test(type.cast(x))) {
				return type.cast(x);
			}
		}
		return null;
	}

	/** A button or menu item by its text. */
	public static AbstractButton button(Container c, String text) {
		AbstractButton b = find(c, AbstractButton.class, x -> text.equals(x.getText()));
		if (b == null) {
			throw new AssertionError("No button \"" + text + "\" in " + text(c));
		}
		return b;
	}

	public static JMenuBar menuBar(Container c) {
		return find(c, JMenuBar.class, x -> true);
	}

	/** Closes every window as its user would (window closing), trapping System.exit, then disposes them. */
	public static void closeAll() throws Exception {
		// Setting the trap first makes exitCode leave it in place; it is lifted only at the end.
		StoredF0.trapExits();
		StoredF0.exitCode(() -> {
			try {
				onEdt(() -> {
					for (Window w : Window.getWindows()) {
						if (w.isShowing()) {
							try {
								// With the trap set, a System.exit in the close handler throws
								// here; catching it lets the loop close the other windows.
								w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
							} catch (SecurityException e) {
								// System.exit of the window's exit path
							}
						}
					}
					return null;
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
			return null;
		});
		StoredF0.releaseExits();
	}
}
