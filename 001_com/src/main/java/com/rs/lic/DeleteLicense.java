/*
 * A Swing action that removes the license file from three places: the first classpath resource of
 * that name, the directory named by the XBRLLIBRARYPATH environment variable (or the working
 * directory if it is unset), and the user properties location. A location counts as cleared when
 * its file is absent or has been deleted. Afterwards the feature verifier is reset, a
 * DELETELICENSEPROCESSRESULT property change is fired, and a dialog owned by the given JDialog
 * reports the outcome.
 */
package com.rs.lic;

import com.elbeno.xbrl.om.Platform;
import com.elbeno.xbrl.util.RSStaticAndUser;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * An action that deletes the license file (XBRLlicense.lic)
 */
public class DeleteLicense extends AbstractAction {

	/**
	 * Owner of the result dialogs.
	 */
	private JDialog previous;
	public DeleteLicense(JDialog jDialog) {
		super(Messages.getString("DELETE_LICENSE_BUTTON"));
		this.putValue(SHORT_DESCRIPTION, Messages.getString("DELETE_LICENSE_TOOLTIP"));
		previous=jDialog;
	}

	public static final String DeleteLicenseAction = "Delete";
	public static final String DELETELICENSEPROCESSRESULT = "DeleteResult";
	private static final long serialVersionUID = 24555234L;

	@Override
	public void actionPerformed(ActionEvent evt) {
		ClassLoader cl=Thread.currentThread().getContextClassLoader();
		// Falls back to the system loader when the thread has no context loader.
		if(cl==null)cl=ClassLoader.getSystemClassLoader();

		URL inCurrentDir=cl.getResource("XBRLlicense.lic");
		boolean fileInDirIsDeleted=false;
		if(inCurrentDir!=null) {
			try {
				InputStream stream=null;
				try {
					// The stream is only opened and closed here; if this throws IOException, the
					// delete is skipped and this location stays not deleted.
					stream=inCurrentDir.openStream();
				} finally {
					if(stream!=null)stream.close();
				}
				try {
					File licFile=new File(inCurrentDir.toURI());
					fileInDirIsDeleted=licFile.delete();
				} catch (URISyntaxException e) {
				} catch (SecurityException e) {
				}
			} catch (IOException e) {
			}
		} else {
			// A missing resource counts as nothing left to delete here.
			fileInDirIsDeleted=true;
		}

		boolean fileInLibDirIsDeleted=false;
		String libPath = System.getenv("XBRLLIBRARYPATH");
		String libraryDirectory="XBRLlicense.lic";
		if(libPath!=null) {
			// A backslash is added only when no separator ends the path, so C:\lib gives
			// C:\lib\XBRLlicense.lic, while C:\lib\ is used as it is.
			if(!libPath.endsWith("/")&&!libPath.endsWith("\\")) {
				libraryDirectory = libPath + "\\" + libraryDirectory;
			} else {
				libraryDirectory = libPath + libraryDirectory;
			}

		}
		File licenseFile=new File(libraryDirectory);	
		if(licenseFile.exists()) {
			try {
				fileInLibDirIsDeleted=licenseFile.delete();
			} catch (SecurityException e) {
			}
		} else {
			fileInLibDirIsDeleted=true;
		}
		
		boolean fileInHomeDirIsDeleted=false;
		String userFileName=RSStaticAndUser.getUserPropertiesFileName("XBRLlicense.lic");
		File userFile=new File(userFileName);
		if(userFile.exists()) {
			try {
				fileInHomeDirIsDeleted=userFile.delete();
			} catch (SecurityException e) {
			}
		} else {
			fileInHomeDirIsDeleted=true;
		}

		
		// Features are reset whatever the outcome.
		Platform.getVerifier().resetFeatures();
		// Success needs only one location to be cleared, so a file may still remain elsewhere on
		// this branch.
		if(fileInDirIsDeleted||fileInLibDirIsDeleted||fileInHomeDirIsDeleted) {
			firePropertyChange(DELETELICENSEPROCESSRESULT, false, true);
			JOptionPane.showMessageDialog(previous
					,Messages.getString("DeleteLicense.licenseDeleted")
					,Messages.getString("DeleteLicense.message")
					, JOptionPane.PLAIN_MESSAGE);
		} else {
			firePropertyChange(DELETELICENSEPROCESSRESULT, true, false);
			// Only locations still holding a file are listed; inCurrentDir is non-null here
			// because a missing resource sets its flag to true.
			JOptionPane.showMessageDialog(previous
					,Messages.getString("DeleteLicense.licenseCantBeDeleted")+"\n"
					+(fileInDirIsDeleted?"":inCurrentDir.toString()+"\n")
					+(fileInLibDirIsDeleted?"":libraryDirectory+"\n")
					+(fileInHomeDirIsDeleted?"":userFileName)
					,Messages.getString("DeleteLicense.message")
					, JOptionPane.ERROR_MESSAGE);
		}
	}

}
