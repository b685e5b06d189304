package com.elbeno.xbrl.uitools;

import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.gui.interfaces.Stopable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Non-modal progress window: a message, a bar from 0 to 100 and a Stop button that calls the
 * registered Stopable. Values are percentages of the current progress section: a section started
 * with startProgressSection(m) maps 0..100 onto the part of the enclosing range between the
 * current value and m, and endProgressSection puts the enclosing value at m.
 */
public class DTSLoadingBar extends JDialog implements DTSLoadingBarInterface {

	private static final long serialVersionUID = -2755232669575306124L;
	private JLabel jLabelMessage = null;
	private JProgressBar jProgressBar = null;
	private JButton jButtonStop = null;
	private Stopable stopable = null;

	private float value = 0f;
	private String title = "";
	private String tip = null;
	/** open sections: {absolute start, absolute end, end in the enclosing section's values} */
	private final Deque<float[]> sections = new ArrayDeque<float[]>();
	private final Deque<String[]> messages = new ArrayDeque<String[]>();

	public DTSLoadingBar(Frame owner) {
		super(owner, false);
		setTitle("Progress");
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		jLabelMessage = new JLabel(" ");
		jLabelMessage.setPreferredSize(new Dimension(420, 20));
		jProgressBar = new JProgressBar(0, 1000);
		jProgressBar.setStringPainted(true);
		jButtonStop = new JButton("Stop");
		jButtonStop.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				Stopable s = stopable;
				if (s != null) {
					jButtonStop.setEnabled(false);
					s.stop();
				}
			}
		});
		JPanel center = new JPanel(new BorderLayout(4, 4));
		center.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		center.add(jLabelMessage, BorderLayout.NORTH);
		center.add(jProgressBar, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(jButtonStop);
		center.add(buttons, BorderLayout.SOUTH);
		setContentPane(center);
		pack();
		setLocationRelativeTo(owner);
	}

	public void setMessage(String title, String msg) {
		synchronized (this) {
			this.title = title;
			this.tip = msg;
		}
		final String t = title == null || title.length() == 0 ? " " : title;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				jLabelMessage.setText(t);
				jLabelMessage.setToolTipText(msg);
			}
		});
	}

	public void setValue(float f) {
		float abs;
		synchronized (this) {
			value = f;
			abs = toAbsolute(f);
		}
		final int v = Math.round(Math.max(0f, Math.min(100f, abs)) * 10);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				jProgressBar.setValue(v);
				jProgressBar.setString((v / 10) + "%");
			}
		});
	}

	public synchronized float getValue() {
		return value;
	}

	public void setVisible(final boolean f) {
		if (f) {
			jButtonStop.setEnabled(true);
		}
		if (SwingUtilities.isEventDispatchThread()) {
			super.setVisible(f);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					DTSLoadingBar.super.setVisible(f);
				}
			});
		}
	}

	public void setStopable(Stopable obj) {
		this.stopable = obj;
	}

	/**
	 * Hides the Stop button, for jobs that cannot be stopped.
	 */
	public void hideStopButton() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				jButtonStop.setVisible(false);
			}
		});
	}

	public void startProgressSection(float sectionSize) {
		synchronized (this) {
			float start = toAbsolute(value);
			float end = toAbsolute(sectionSize);
			sections.push(new float[] { start, end, sectionSize });
			value = 0f;
		}
	}

	public void endProgressSection() {
		float end;
		synchronized (this) {
			if (sections.isEmpty()) return;
			end = sections.pop()[2];
		}
		setValue(end);
	}

	public synchronized void pushMessage() {
		messages.push(new String[] { title, tip });
	}

	public void popMessage() {
		String[] m;
		synchronized (this) {
			if (messages.isEmpty()) return;
			m = messages.pop();
		}
		setMessage(m[0], m[1]);
	}

	// value of the current section (0..100) as a percentage of the whole bar
	private float toAbsolute(float v) {
		if (sections.isEmpty()) return v;
		float[] s = sections.peek();
		return s[0] + (s[1] - s[0]) * v / 100f;
	}
}
