package com.elbeno.xbrl.uitools;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Small busy indicator: a turning arc drawn in the foreground colour while the work started
 * with start() runs, until stop().
 */
public class WaitImage extends JPanel {

	private static final long serialVersionUID = -1622493620843796359L;
	private int angle = 0;
	private boolean running = false;
	private final Timer timer;

	public WaitImage() {
		super();
		timer = new Timer(80, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				angle = (angle + 30) % 360;
				repaint();
			}
		});
	}

	/**
	 * Starts the animation. It may be called from any thread.
	 */
	public void start() {
		running = true;
		timer.start();
		repaint();
	}

	/**
	 * Stops the animation and clears the picture.
	 */
	public void stop() {
		running = false;
		timer.stop();
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (!running) return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int size = Math.min(getWidth(), getHeight()) - 8;
		if (size > 0) {
			g2.setColor(getForeground());
			g2.setStroke(new BasicStroke(Math.max(2f, size / 8f)));
			g2.drawArc((getWidth() - size) / 2, (getHeight() - size) / 2, size, size, -angle, 270);
		}
		g2.dispose();
	}
}
