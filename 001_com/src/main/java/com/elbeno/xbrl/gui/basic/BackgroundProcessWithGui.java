/*
 * Runs a job on a new thread between two optional GUI steps: prepareGUI runs on the Swing event
 * thread before the job, and runAtEnd runs there after it. start launches the thread and blocks
 * the caller until run has begun, using runHere as the monitor for the started flag. Each GUI step
 * is waited for with invokeAndWait, so the job starts only after the preparation has finished.
 */
package com.elbeno.xbrl.gui.basic;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public class BackgroundProcessWithGui implements Runnable {
    private GUITask prepareGUI = null;
    private RunInThisThread runHere = null;
    private GUITask runAtEnd = null;
    private boolean started = false;
    
    public BackgroundProcessWithGui(GUITask prepareGUI, RunInThisThread runHere, GUITask runAtEnd) {
        this.prepareGUI = prepareGUI;
        this.runHere = runHere;
        this.runAtEnd = runAtEnd;
    }

    @Override
    public void run() {
        // runHere serves as the lock and so must not be null; notifyAll wakes the caller waiting
        // in start.
        synchronized(runHere) {
            started = true;
            runHere.notifyAll();
        }
        if (prepareGUI != null)
	        try {
	        	// invokeAndWait cannot be called from the event thread itself, so on that thread
	        	// the step runs directly.
	        	if (SwingUtilities.isEventDispatchThread())
	        		prepareGUI.runInSwingThread();
	        	else
		        	SwingUtilities.invokeAndWait(new Runnable() {
		        		@Override
		        		public void run() {
		        			prepareGUI.runInSwingThread();
		        		}
		        	});
			} catch (InterruptedException e) {
				ExceptionDialog.showMessage(e);
			} catch (InvocationTargetException e) {
				ExceptionDialog.showMessage(e);
			}
        try {
            runHere.run();
        } finally {
        if (runAtEnd != null) {
	        try {
	        	if (SwingUtilities.isEventDispatchThread())
	        		runAtEnd.runInSwingThread();
	        	else
		        	SwingUtilities.invokeAndWait(new Runnable() {
		        		@Override
		        		public void run() {
		        			runAtEnd.runInSwingThread();
		        		}
		        	});
			} catch (InterruptedException e) {
				ExceptionDialog.showMessage(e);
			} catch (InvocationTargetException e) {
				ExceptionDialog.showMessage(e);
			}
        }
        }
    }
    
    public void start(String name) {
        new Thread(this, name).start();
        synchronized(runHere) {
            // The flag covers both a spurious wakeup and a notifyAll that happens before wait is
            // reached. An interrupt is ignored and the waiting resumes.
            while (!started) {
                try {
                    runHere.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public interface GUITask {
    	public void runInSwingThread();
    }
   
    public interface RunInThisThread {
    	public void run();
    }
}
