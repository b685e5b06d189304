package com.elbeno.xbrl.uitools;

import com.elbeno.xbrl.gui.interfaces.JLogPanelInterface;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Panel that shows log events as text. The Appender from getLogHandler writes every event at or
 * above the panel's level into the text area; attach it to the loggers to watch.
 */
public class JLogPanel extends JPanel implements JLogPanelInterface {

	private static final long serialVersionUID = -3390457427370536711L;
	private JTextArea jTextArea = null;
	private Level level = Level.ALL;
	private TextAreaAppender appender = null;

	public JLogPanel() {
		super(new BorderLayout());
		// the rows and columns give the panel, and the window packed around it, a readable size
		jTextArea = new JTextArea(24, 80);
		jTextArea.setEditable(false);
		jTextArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		add(new JScrollPane(jTextArea), BorderLayout.CENTER);
	}

	public void resetLog() {
		if (jTextArea.getDocument().getLength() == 0) return;
		if (SwingUtilities.isEventDispatchThread()) {
			jTextArea.setText("");
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					jTextArea.setText("");
				}
			});
		}
	}

	public synchronized Appender getLogHandler() {
		if (appender == null) {
			appender = new TextAreaAppender();
			appender.setName("JLogPanel");
			appender.setLayout(new PatternLayout("%-5p %m%n"));
			appender.setThreshold(level);
		}
		return appender;
	}

	public Level getLevel() {
		return level;
	}

	public synchronized void setLevel(Level newLevel) {
		this.level = newLevel;
		if (appender != null) appender.setThreshold(newLevel);
	}

	/**
	 * The same for a log4j 2 level: the log4j 1 level of the same name.
	 */
	public void setLevel(org.apache.logging.log4j.Level newLevel) {
		setLevel(Level.toLevel(newLevel.name(), Level.ALL));
	}

	/**
	 * Appends the text of each event to the area, on the event dispatch thread.
	 */
	private class TextAreaAppender extends AppenderSkeleton {
		protected void append(LoggingEvent event) {
			StringBuilder sb = new StringBuilder(getLayout().format(event));
			String[] thrown = event.getThrowableStrRep();
			if (thrown != null && getLayout().ignoresThrowable()) {
				for (String line : thrown) {
					sb.append(line).append('\n');
				}
			}
			final String text = sb.toString();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					jTextArea.append(text);
					jTextArea.setCaretPosition(jTextArea.getDocument().getLength());
				}
			});
		}

		public boolean requiresLayout() {
			return true;
		}

		public void close() {
			closed = true;
		}
	}
}
