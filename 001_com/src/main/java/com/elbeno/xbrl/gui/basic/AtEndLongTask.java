/*
 * Final GUI step of a long task: it runs an optional extra action and then resets the component's
 * cursor to the default one.
 */
package com.elbeno.xbrl.gui.basic;

import java.awt.Component;
import java.awt.Cursor;

public class AtEndLongTask implements BackgroundProcessWithGui.GUITask {
    private Component pane = null;
    private Runnable extraTasks = null;
	
    public AtEndLongTask(Component pane) {
        this.pane = pane;
    }
    
    public AtEndLongTask(Component pane, Runnable tasks) {
        this.pane = pane;
        this.extraTasks = tasks;
    }
    
    @Override
    public void runInSwingThread() {
    	if (extraTasks != null) {
    		// The extra tasks run before the cursor reset, so if they throw, the cursor stays
    		// unchanged.
    		extraTasks.run();
    	}
    	pane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    
}
