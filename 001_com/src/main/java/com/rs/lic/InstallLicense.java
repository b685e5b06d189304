package com.rs.lic;

import com.elbeno.licenses.WebServiceResellerInterface;
import com.elbeno.licenses.WebServiceResellerService;
import com.elbeno.xbrl.gui.basic.AppContext;
import com.elbeno.xbrl.gui.interfaces.DTSLoadingBarInterface;
import com.elbeno.xbrl.gui.interfaces.HasLoadingBar;
import com.elbeno.xbrl.gui.interfaces.HasPreAction;
import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.util.RSStaticAndUser;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.xml.ws.WebServiceException;

/**
 * This class wraps the Install License action in a UI standard
 */
public class InstallLicense extends AbstractAction {
	/** The PropertyChange value for whenever the install license window is closed */
	public static final String INSTALLLICENSERESULT = "InstallResult";
	
	private JDialog previous;
	private static final long serialVersionUID = 245234L;

	/** The selection result */
	public enum InstallLicenseResult {
		/** When a user clicks the cancel button */
		CANCEL,
		/** When the license file was installed */
		FILE_COPIED,
		/** When user switched to From File but 
		 * there was an error trying to update license file */
		FILE_COPIED_ERROR
	}
	
	/**
	 * Creates the action. The action is paired with the instance of this {@link JDialog} so that it can be
	 * used as a centralized processing of the action to show the window. If the dialog implements
	 * {@link HasPreAction}, its pre-action is run before the window is shown.
	 * 
	 * @param previous Current dialog to show the Install License window on
	 */
	public InstallLicense(JDialog previous) {
		super(Messages.getString("INSTALL_LICENSE_BUTTON")); //$NON-NLS-1$
		putValue(SHORT_DESCRIPTION, Messages.getString("INSTALL_LICENSE_TOOLTIP")); //$NON-NLS-1$
		this.previous = previous;
	}
	/**
	 * Triggers the Install License Screen as a Modal Dialog
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The pre-action runs once per click; the retries below call processRequest directly and
		// skip it.
		if(previous instanceof HasPreAction)
			((HasPreAction)previous).preAction(e);
		processRequest();
	}
	
	/** Used to query the user and complete the operation */
	private void processRequest()
	{
		// Runs again on every retry, since each failure path below re-enters processRequest.
		Platform.getVerifier().resetFeatures();
		
		final DlgLicenseCode dlg = new DlgLicenseCode(previous);
		// The status is read straight after this, so this relies on setVisible returning only once
		// the modal dialog has closed.
		dlg.setVisible(true);

		DlgLicenseCode.Status status = dlg.getStatus();
		
		if(status==DlgLicenseCode.Status.OK)
		{
		    // The install starts only after the current event handling has finished.
		    SwingUtilities.invokeLater(new Runnable() 
		    {
				@Override public void run() 
				{
					install(dlg.getCode());
				}
			});
		}
		else if(status==DlgLicenseCode.Status.SWITCH_TO_FILE)
		{
			FileDialog fc = new FileDialog(previous,
				Messages.getString("INSTALL_LICENSE_LOCATE_LICENSE_FILE"), FileDialog.LOAD);
			fc.setName("XBRLlicense.lic");
			fc.setVisible(true);
			// A null file means the file chooser was cancelled, so the code dialog is shown again.
			if(fc.getFile()!=null) {
			    final String source = fc.getDirectory() + fc.getFile();
			    // On failure the copy has already shown its own error dialog, and a second notice
			    // follows.
			    if(doCopy(source, RSStaticAndUser.getUserPropertiesFileName("XBRLlicense.lic")))
			    	firePropertyChange(INSTALLLICENSERESULT, null, InstallLicenseResult.FILE_COPIED);
			    else
			    {
			    	firePropertyChange(INSTALLLICENSERESULT, null, InstallLicenseResult.FILE_COPIED_ERROR);
					JOptionPane.showMessageDialog(
							previous, 
							Messages.getString("INSTALL_LICENSE_LICENSE_NOT_INSTALLED_ERRORS"), 
							Messages.getString("INSTALL_LICENSE_LICENSE_ACTION_CONFIRMATION"),
							JOptionPane.INFORMATION_MESSAGE);
			    }
			}
			else
				processRequest();
		}
		else {
			// Any status other than OK or SWITCH_TO_FILE counts as a cancel.
			firePropertyChange(INSTALLLICENSERESULT, null, InstallLicenseResult.CANCEL);
			JOptionPane.showMessageDialog(
					previous, 
					Messages.getString("INSTALL_LICENSE_USER_CANCELLED"), 
					Messages.getString("INSTALL_LICENSE_LICENSE_ACTION_CONFIRMATION"),
					JOptionPane.INFORMATION_MESSAGE);
		}
	}
	    
	private void install(final String licenseCode)
	{
	    // A captured local must be effectively final, so the bar sits in a holder that the worker
	    // can clear.
	    class WrapBar {DTSLoadingBarInterface bar = null;}
	    final WrapBar holder = new WrapBar();
	    Object application = AppContext.getApplication();
	    // Without a HasLoadingBar application the bar stays null, and every bar step below is
	    // skipped.
	    if(application!=null && application instanceof HasLoadingBar) {
	    	holder.bar = ((HasLoadingBar)application).getLoadingBar();
	    	holder.bar.setValue(0f);
	    	holder.bar.setMessage(Messages.getString("RenewLicense.contactingService"), Messages.getString("RenewLicense.pleaseWait"));
	    	holder.bar.setStopable(null);
	    	holder.bar.setVisible(true);
	    }
	    SwingWorker<Void, Void> downloadWorker = new SwingWorker<Void, Void>() 
	    {
			// Runs off the event thread, so every dialog and retry from here is posted with
			// invokeLater.
			@Override protected Void doInBackground()
			{
			    try {
					WebServiceResellerService service = new WebServiceResellerService();
					WebServiceResellerInterface webServiceResellerPort = service.getWebServiceResellerPort();
					if(holder.bar!=null)
						holder.bar.setValue(50f);
					// A null response would throw at startsWith and end up in the generic catch
					// below.
					String fResponse = webServiceResellerPort.downloadLicense(licenseCode);
				    if(holder.bar!=null) {
				    	holder.bar.setVisible(false);
				    	holder.bar=null;
				    }
					// An OK response holds a status line followed by the license text, and doCopy
					// drops that first line.
					if(fResponse.startsWith("OK"))
						doCopy(fResponse);
					else {
						// These are prefix tests, so "ERROR: 12" also counts as an invalid code.
						if(fResponse.startsWith("ERROR: 1") || fResponse.startsWith("ERROR: 2") || fResponse.startsWith("ERROR: 3"))
							fResponse = Messages.getString("INSTALL_LICENSE_CODE_INVALID");
						else if(fResponse.startsWith("ERROR: java.lang.Exception "))
							fResponse = "ERROR: " + fResponse.substring("ERROR: java.lang.Exception ".length());
						final String fResponse1 = fResponse;
						SwingUtilities.invokeLater(new Runnable() {
							@Override public void run() {
								JOptionPane.showMessageDialog(
									previous, 
									Messages.getString("RenewLicense.licenseServiceError") + ":\n" + 
										fResponse1, 
										Messages.getString("RenewLicense.WARNING"), 
										javax.swing.JOptionPane.WARNING_MESSAGE);
								// Reopens the code dialog so the user can try again.
								processRequest();
							}
						});
					}
			    } catch (WebServiceException e) {
				    if(holder.bar!=null) {
				    	holder.bar.setVisible(false);
				    	holder.bar=null;
				    }
			    	// Walks to the innermost cause so its message is the one shown. The loop stops
			    	// if a cause returns itself.
			    	Throwable fCause = e;
			    	Throwable cause = e.getCause();
			    	while(cause!=null && cause!=fCause) {
			    		fCause = cause;
			    		cause = fCause.getCause();
			    	}
					final Throwable fCause1 = fCause;
					SwingUtilities.invokeLater(new Runnable() {
			    		@Override public void run() {
					    	JOptionPane.showMessageDialog(
					    		previous, 
					    		Messages.getString("RenewLicense.anErrorOccurred") + ":\n" + fCause1.getMessage() + "\n" + Messages.getString("RenewLicense.tryLater")+"...", 
					    		Messages.getString("RenewLicense.WARNING"), 
								javax.swing.JOptionPane.WARNING_MESSAGE);
					    	processRequest();
			    		}
			    	});
		        } catch (Exception e) {
				    if(holder.bar!=null) {
				    	holder.bar.setVisible(false);
				    	holder.bar=null;
				    }
					SwingUtilities.invokeLater(new Runnable() {
			    		@Override public void run() {
					    	JOptionPane.showMessageDialog(
					    		previous, 
					    		Messages.getString("RenewLicense.anErrorOccurred") + ":\n" + e.getMessage() + "\n" + Messages.getString("RenewLicense.tryLater")+"...", 
					    		Messages.getString("RenewLicense.WARNING"), 
								javax.swing.JOptionPane.WARNING_MESSAGE);
					    	processRequest();
			    		}
			    	});
		        }
		        return null;
			}
			
			// Every path in doInBackground already hides and clears the bar. This covers an Error,
			// which neither catch handles.
			@Override protected void done() {
			    if(holder.bar!=null) {
			    	holder.bar.setVisible(false);
			    	holder.bar=null;
			    }
			}
		};
		
		downloadWorker.execute();
	}

	/** Writes the license service response, without its first line, into the user license file. */
	private boolean doCopy(String response) {
		String userPropertiesFileName = RSStaticAndUser.getUserPropertiesFileName("XBRLlicense.lic");
		File destFile = new File(userPropertiesFileName);
		try {
		    // Overwrites any existing license file from the start.
		    FileOutputStream is1 = new FileOutputStream(destFile);
		    try 
		    {
			    OutputStreamWriter creator = new OutputStreamWriter(is1, "windows-1252");
			    try {
		    		StringReader stringReader = new StringReader(response);
		    		BufferedReader reader = new BufferedReader(stringReader);
		    		try {
		    		    // Discards the status line, so "OK\nA\nB" is written as "A\nB\n".
		    		    reader.readLine();
	    		   		String line;
	    		   		while((line = reader.readLine())!=null) {
	    		   			creator.write(line);
	    		   			creator.write('\n');
	    		   		}
	    		   		// Called from the worker thread, so the success event and message go to
	    		   		// the event thread.
	    		   		SwingUtilities.invokeLater(
							new Runnable() 
							{
							    @Override public void run() 
						    	{
				  					firePropertyChange(INSTALLLICENSERESULT, null, InstallLicenseResult.FILE_COPIED);
				  					JOptionPane.showMessageDialog(
				  							previous, 
				  							Messages.getString("INSTALL_LICENSE_LICENSE_INSTALLED"), 
				  							Messages.getString("INSTALL_LICENSE_LICENSE_ACTION_CONFIRMATION"),
				  							JOptionPane.INFORMATION_MESSAGE);
							    }
							}
						);
		    		   		// The finally blocks still close both streams. A close failure there
		    		   		// reaches the outer catch and returns false.
		    		   		return true;
		    		} catch (IOException e) {
		    			return false;
	    		    }
		    	} finally {
		    	    creator.close();
		    	}
	    	} finally {
	    		is1.close();
	    	}
		} catch (IOException e) {
			return false;
		}
		
	}
	
	/**
	 * Copies the file from source to target.
	 * 
	 * @param source Source file, fully qualified (with its parent) to be copied as a whole.
	 * @param target Target location for the source file content to be copied.
	 * @return True if successful, false if encountered any error.
	 */
    private boolean doCopy(String source, String target) {
    	File inFile = new File(source);
    	File outFile = new File(target);
    		FileInputStream input = null;
    		try {
    			input = new FileInputStream(inFile);
    			FileOutputStream output = null;
    			try {
    				output = new FileOutputStream(outFile);
    				// A false returned from a finally block below overrides this result.
    				return doCopy(input, output, source, target);
    			} catch (FileNotFoundException e) {
    	    		// Messages here are shown from the calling thread, which for the file path is
    	    		// the event thread.
    	    		JOptionPane.showMessageDialog(previous, "Unable to copy source file\n\"" + source + "\"\nto\n\"" + target + "\"\n\nThe error is " + e.getLocalizedMessage() + " while creating the target file\nPlease restart with administrative privileges or do it manually.", "Rename Error", JOptionPane.ERROR_MESSAGE);
    				return false;
    			} finally {
    				try {
						if(output!=null)
							output.close();
					} catch (IOException e) {
			    		JOptionPane.showMessageDialog(previous, "Unable to copy source file\n\"" + source + "\"\nto\n\"" + target + "\"\n\nThe error is " + e.getLocalizedMessage() + " while closing target file\nPlease restart with administrative privileges or do it manually.", "Rename Error", JOptionPane.ERROR_MESSAGE);
						return false;
					}
    			}
    		} catch (FileNotFoundException e) {
        		JOptionPane.showMessageDialog(previous, "Unable to copy source file\n\"" + source + "\"\nto\n\"" + target + "\"\n\nThe error is " + e.getLocalizedMessage() + " while opening the source file\nPlease restart with administrative privileges or do it manually.", "Rename Error", JOptionPane.ERROR_MESSAGE);
    			return false;
    		} finally {
				try {
		    		if(input!=null)
		    			input.close();
				} catch (IOException e) {
		    		JOptionPane.showMessageDialog(previous, "Unable to copy source file\n\"" + source + "\"\nto\n\"" + target + "\"\n\nThe error is " + e.getLocalizedMessage() + " while closing input file\nPlease restart with administrative privileges or do it manually.", "Rename Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
    		}
    }

    /**
     * Copies all data from the input stream into the output stream. The streams will be closed after all the data is transferred.
     *
     * @param input InputStream that provides the data to copy.
     * @param output OutputStream that receives the copied data.
     * @param source File name from which the data was pulled.
     * @param target File name which will contain the copied data.
     * @return True if successful, false if unable to finish the copy due to some error, displaying the appropriate error message.
     */
    private boolean doCopy(InputStream input, OutputStream output, String source, String target) {
    	// The same size is used for the read buffer and the BufferedInputStream.
    	final int bufferSize = 8192;
    	byte[] buffer = new byte[bufferSize];

    	BufferedInputStream reader =  null;
    	try {
    		reader = new BufferedInputStream(input, bufferSize);
    			BufferedOutputStream writer = null;
    			try {
    				writer = new BufferedOutputStream(output);
    				try {
    					int count;
    					// -1 marks end of stream. A read may return fewer than bufferSize bytes,
    					// so only count bytes are written.
    					while ((count = reader.read(buffer, 0, bufferSize)) != -1) {
    						writer.write(buffer, 0, count);
    					}
    				} catch (IOException e) {
			    		JOptionPane.showMessageDialog(previous, "Unable to copy source file\n\"" + source + "\"\nto\n\"" + target + "\"\n\nThe error is " + e.getLocalizedMessage() + " during read/write operations\nPlease restart with administrative privileges or do it manually.", "Rename Error", JOptionPane.ERROR_MESSAGE);
						return false;
    				}
    			} finally {
    				try {
						// Closing flushes the buffered bytes and closes the underlying output
						// stream. A failed final write is reported here.
						if(writer!=null)
							writer.close();
					} catch (IOException e) {
			    		JOptionPane.showMessageDialog(previous, "Unable to copy source file\n\"" + source + "\"\nto\n\"" + target + "\"\n\nThe error is " + e.getLocalizedMessage() + " while closing input file\nPlease restart with administrative privileges or do it manually.", "Rename Error", JOptionPane.ERROR_MESSAGE);
						return false;
					}
    			}
    		} finally {
				try {
					// Also closes the underlying input stream. The caller closes it again in its
					// own finally.
					if(reader!=null)
						reader.close();
				} catch (IOException e) {
		    		JOptionPane.showMessageDialog(previous, "Unable to copy source file\n\"" + source + "\"\nto\n\"" + target + "\"\n\nThe error is " + e.getLocalizedMessage() + " while closing input file\nPlease restart with administrative privileges or do it manually.", "Rename Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
    		}
		// Reached only when reading, writing and both closes all succeeded.
		return true;
	}

}
