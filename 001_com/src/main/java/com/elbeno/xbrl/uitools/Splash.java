package com.elbeno.xbrl.uitools;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Start window of an application: it shows the application image while the callbacks build the
 * main window, then shows that window and goes away.
 */
public class Splash extends JWindow {

	private static final long serialVersionUID = -4690219811532453233L;

	/**
	 * What the application gives the splash.
	 */
	public interface SplashCallbacks {
		/**
		 * Builds the main window (called on the event dispatch thread).
		 */
		Component createInstance(Splash splash);

		/**
		 * @return the image to show, or null
		 */
		Image getImage();

		/**
		 * Called with the main window once it is shown.
		 */
		void postProcess(Component component);

		/**
		 * @return the command line arguments of the application
		 */
		String[] getArgs();
	}

	private final SplashCallbacks callbacks;
	private boolean started = false;

	public Splash(SplashCallbacks callbacks) {
		this.callbacks = callbacks;
		JLabel picture = new JLabel();
		picture.setHorizontalAlignment(JLabel.CENTER);
		Image img = callbacks.getImage();
		if (img != null) {
			// An image that cannot be read is left out instead of waiting for it.
			MediaTracker tracker = new MediaTracker(picture);
			tracker.addImage(img, 0);
			try {
				tracker.waitForID(0, 5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (tracker.checkID(0) && !tracker.isErrorID(0)) {
				picture.setIcon(new ImageIcon(img));
			}
		}
		picture.setBorder(BorderFactory.createLineBorder(java.awt.Color.GRAY));
		getContentPane().add(picture, BorderLayout.CENTER);
		pack();
		if (getWidth() < 200 || getHeight() < 120) {
			setSize(Math.max(getWidth(), 200), Math.max(getHeight(), 120));
		}
		setLocationRelativeTo(null);
	}

	/**
	 * @return the command line arguments given by the application
	 */
	public String[] getArgs() {
		return callbacks.getArgs();
	}

	/**
	 * Showing the splash the first time also starts building the main window, after the splash
	 * has been painted.
	 */
	public void setVisible(boolean b) {
		super.setVisible(b);
		if (b && !started) {
			started = true;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						Component main = callbacks.createInstance(Splash.this);
						if (main != null) {
							main.setVisible(true);
						}
						callbacks.postProcess(main);
					} catch (RuntimeException e) {
						ExceptionDialog.showMessage(e);
					} finally {
						dispose();
					}
				}
			});
		}
	}
}
