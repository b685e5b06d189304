/*
 * Shows a small Swing window that takes a loader configuration file, an XBRL instance file and an
 * output file name, runs the loader on the instance and writes its results to disk. Private
 * getters build the components lazily, and initialize calls each of them once while laying out a
 * four-row grid. Two browse buttons fill the first two text fields and share one
 * remembered-directory key. The OK button turns the three fields into URI strings on the event
 * thread. It then passes loading and writing to a BackgroundProcessWithGui on a new thread,
 * between tasks that set and reset the wait cursor.
 */
package com.elbeno.xbrl.tools;

import com.elbeno.xbrl.dataloader.LoaderConfigurationFileException;
import com.elbeno.xbrl.dataloader.LoaderContext;
import com.elbeno.xbrl.dataloader.LoaderEngine;
import com.elbeno.xbrl.dataloader.LoaderException;
import com.elbeno.xbrl.gui.basic.BackgroundProcessWithGui;
import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.util.LastDirectoryManager;
import com.elbeno.xbrl.util.RSStaticAndUser;
import com.elbeno.xbrl.util.XBRLFileViewClass;
import com.rs.lic.LicenseVerificationException;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.transform.stream.StreamSource;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * <p>
 * TestLoader Frame runs a loader configuration against an XBRL instance file
 * and saves the loaded results.
 * </p>
 */
public class TestLoader extends JFrame {
	private static final long serialVersionUID = -7572560264125937953L;
	private JLabel lblrequiredOutputLoader;
	/**
	 * Path of the loader configuration; the OK handler reads it and turns it into a file URI for
	 * the engine.
	 */
	private JTextField txtLoaderConfFile;
	private JButton btnSearchLoaderConfFile;
	private JLabel lblrequiredOutput;
	/**
	 * Output file name; it becomes a URI that decides where the workbook and the extra documents
	 * are written.
	 */
	private JTextField txtOutputFileName;
	private JLabel lblNewLabel_1;
	/**
	 * Path of the XBRL instance that the loader reads.
	 */
	private JTextField txtXBRLInstanceFile;
	private JButton btnSearchTransformerConfFile;
	private JPanel panel;
	private JButton btnOk;
	private JButton btnCancel;

	/**
	 * Builds every component through initialize, so later calls to the lazy getters return the
	 * existing instances.
	 */
	public TestLoader() {
		initialize();
	}

	/**
	 * Sets the frame sizes and title, then places each component with its own GridBagConstraints;
	 * the maximum size caps the height at 240 while leaving the width unbounded.
	 */
	private void initialize() {
		this.setSize(new Dimension(720, 162));
		this.setMaximumSize(new Dimension(Integer.MAX_VALUE, 240));
		this.setMinimumSize(new Dimension(700, 180));
		this.setTitle(Messages.getString("TestLoader.this.title")); //$NON-NLS-1$
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// Column 1 has the only positive weight, so the text fields take any extra width while
		// labels and buttons keep their preferred size.
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 0, 0, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 0.0,
				Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0,
				Double.MIN_VALUE };
		getContentPane().setLayout(gridBagLayout);
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(5, 5, 5, 5);
		c.gridx = 0;
		c.gridy = 0;
		// Rows 0 to 2 each hold a label and a stretched text field; only the first two rows get a
		// browse button, so the output name is typed by hand.
		getContentPane().add(getLblrequiredOutputLoader(), c);
		GridBagConstraints c_1 = new GridBagConstraints();
		c_1.insets = new Insets(5, 0, 5, 5);
		c_1.fill = GridBagConstraints.HORIZONTAL;
		c_1.gridx = 1;
		c_1.gridy = 0;
		getContentPane().add(getTxtLoaderConfFile(), c_1);
		GridBagConstraints c_2 = new GridBagConstraints();
		c_2.insets = new Insets(5, 0, 5, 5);
		c_2.gridx = 2;
		c_2.gridy = 0;
		getContentPane().add(getBtnSearchLoaderConfFile(), c_2);
		GridBagConstraints c_3 = new GridBagConstraints();
		c_3.anchor = GridBagConstraints.EAST;
		c_3.insets = new Insets(0, 5, 5, 5);
		c_3.gridx = 0;
		c_3.gridy = 1;
		getContentPane().add(getLblNewLabel_1(), c_3);
		GridBagConstraints c_4 = new GridBagConstraints();
		c_4.insets = new Insets(0, 0, 5, 5);
		c_4.fill = GridBagConstraints.HORIZONTAL;
		c_4.gridx = 1;
		c_4.gridy = 1;
		getContentPane().add(getTxtXBRLInstanceFile(), c_4);
		GridBagConstraints c_5 = new GridBagConstraints();
		c_5.insets = new Insets(0, 0, 5, 5);
		c_5.gridx = 2;
		c_5.gridy = 1;
		getContentPane().add(getBtnSearchTransformerConfFile(), c_5);
		GridBagConstraints c_6 = new GridBagConstraints();
		c_6.anchor = GridBagConstraints.EAST;
		c_6.insets = new Insets(0, 5, 5, 5);
		c_6.gridx = 0;
		c_6.gridy = 2;
		getContentPane().add(getLblrequiredOutput(), c_6);
		GridBagConstraints c_7 = new GridBagConstraints();
		c_7.insets = new Insets(0, 0, 5, 5);
		c_7.fill = GridBagConstraints.HORIZONTAL;
		c_7.gridx = 1;
		c_7.gridy = 2;
		getContentPane().add(getTxtOutputFileName(), c_7);
		GridBagConstraints c_8 = new GridBagConstraints();
		c_8.insets = new Insets(0, 5, 5, 5);
		// The button panel spans all three columns, so its trailing flow layout pushes OK and
		// Cancel to the right edge of the frame.
		c_8.gridwidth = 3;
		c_8.fill = GridBagConstraints.HORIZONTAL;
		c_8.gridx = 0;
		c_8.gridy = 3;
		getContentPane().add(getPanel(), c_8);
	}

	/**
	 * <p>
	 * Opens the TestLoader frame on the Swing event thread.
	 * </p>
	 * 
	 * @param args
	 *            ignored
	 */
	public static void main(String[] args) {
		// Builds and shows the frame on the Swing event thread, after calling
		// RSStaticAndUser.setupGUI.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				RSStaticAndUser.setupGUI();
				final JFrame frame = new TestLoader();
				frame.setVisible(true);
			}
		});
	}

	/**
	 * Like the other get methods, creates its component on the first call and returns that same
	 * instance afterwards.
	 */
	private JLabel getLblrequiredOutputLoader() {
		if (lblrequiredOutputLoader == null) {
			lblrequiredOutputLoader = new JLabel(
					Messages.getString("TestLoader.lblrequiredOutputLoader.text")); //$NON-NLS-1$
		}
		return lblrequiredOutputLoader;
	}

	private JTextField getTxtLoaderConfFile() {
		if (txtLoaderConfFile == null) {
			txtLoaderConfFile = new JTextField();
			txtLoaderConfFile.setColumns(10);
			txtLoaderConfFile.setText(Messages
					.getString("TestLoader.txtLoaderConfFile.text")); //$NON-NLS-1$
		}
		return txtLoaderConfFile;
	}

	private JButton getBtnSearchLoaderConfFile() {
		if (btnSearchLoaderConfFile == null) {
			btnSearchLoaderConfFile = new JButton(
					Messages.getString("TestLoader.btnSearchLoaderConfFile.text")); //$NON-NLS-1$
			btnSearchLoaderConfFile.addActionListener(new ActionListener() {

				public void actionPerformed(final ActionEvent e) {
					// Both browse buttons use this same key, so a folder chosen in one becomes the
					// starting folder of the other.
					final String KEY = "LastDirectoryMapperToLoaderTarget";
					final String defaultDirectory = RSStaticAndUser.getMyXBRLDocumentsFolder();
					// The chooser opens in the folder stored under KEY, with the user's XBRL
					// documents folder passed as the default.
					final String lastDirectory = LastDirectoryManager.INSTANCE
							.getLastDirectory(KEY, defaultDirectory); //$NON-NLS-1$
					final JFileChooser chooser = new JFileChooser(lastDirectory);
					chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					chooser.setDialogType(JFileChooser.SAVE_DIALOG);
					chooser.setDialogTitle("Output main loader file name (.xbrle)");
					chooser.setMultiSelectionEnabled(false);
					chooser.addChoosableFileFilter(XBRLFileViewClass.XBRLEFILEFILTER);
					chooser.setFileFilter(XBRLFileViewClass.XBRLEFILEFILTER);
					chooser.setLocation(ExceptionDialog
							.relativePosition(getInstance()));
					// Only an approved choice changes the field; cancelling leaves the text and
					// the remembered folder unchanged.
					if (chooser.showOpenDialog(getInstance()) == JFileChooser.APPROVE_OPTION) {

						final File selectedFile = chooser.getSelectedFile();
						final String lastDirectory2 = selectedFile.getParent();
						getTxtLoaderConfFile().setText(selectedFile.toString());

						// getParent returns null for a bare name with no directory part, and then
						// the remembered folder is not updated.
						if (lastDirectory2 != null) {
							LastDirectoryManager.INSTANCE.setLastDirectory(
									KEY, lastDirectory2); //$NON-NLS-1$
						}
					}
				}
			});
		}
		return btnSearchLoaderConfFile;
	}

	private JLabel getLblrequiredOutput() {
		if (lblrequiredOutput == null) {
			lblrequiredOutput = new JLabel(Messages.getString("TestLoader.lblrequiredOutput.text")); //$NON-NLS-1$
		}
		return lblrequiredOutput;
	}

	private JTextField getTxtOutputFileName() {
		if (txtOutputFileName == null) {
			txtOutputFileName = new JTextField();
			txtOutputFileName.setColumns(10);
			txtOutputFileName.setText(Messages.getString("TestLoader.txtDriverClassName.text")); //$NON-NLS-1$
		}
		return txtOutputFileName;
	}

	private JLabel getLblNewLabel_1() {
		if (lblNewLabel_1 == null) {
			lblNewLabel_1 = new JLabel(Messages.getString("TestLoader.lblNewLabel_1.text")); //$NON-NLS-1$
		}
		return lblNewLabel_1;
	}

	private JTextField getTxtXBRLInstanceFile() {
		if (txtXBRLInstanceFile == null) {
			txtXBRLInstanceFile = new JTextField();
			txtXBRLInstanceFile.setColumns(10);
			txtXBRLInstanceFile.setText(Messages.getString("TestLoader.txtTransformerConfFile.text")); //$NON-NLS-1$
		}
		return txtXBRLInstanceFile;
	}

	private JButton getBtnSearchTransformerConfFile() {
		if (btnSearchTransformerConfFile == null) {
			btnSearchTransformerConfFile = new JButton(Messages.getString("TestLoader.btnSearchTransformerConfFile.text")); //$NON-NLS-1$
			btnSearchTransformerConfFile.addActionListener(new ActionListener() {

				public void actionPerformed(final ActionEvent e) {
					final String KEY = "LastDirectoryMapperToLoaderTarget";
					final String defaultDirectory = RSStaticAndUser.getMyXBRLDocumentsFolder();
					final String lastDirectory = LastDirectoryManager.INSTANCE
							.getLastDirectory(KEY, defaultDirectory); //$NON-NLS-1$
					final JFileChooser chooser = new JFileChooser(lastDirectory);
					chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					chooser.setDialogType(JFileChooser.SAVE_DIALOG);
					chooser.setDialogTitle("Output main loader file name (.xbrl)");
					chooser.setMultiSelectionEnabled(false);
					// Unlike the loader chooser, this one uses the reports filter, since it picks
					// the instance file.
					chooser.addChoosableFileFilter(XBRLFileViewClass.XBRLREPORTSFILEFILTER);
					chooser.setFileFilter(XBRLFileViewClass.XBRLREPORTSFILEFILTER);
					chooser.setLocation(ExceptionDialog
							.relativePosition(getInstance()));
					if (chooser.showOpenDialog(getInstance()) == JFileChooser.APPROVE_OPTION) {

						final File selectedFile = chooser.getSelectedFile();
						final String lastDirectory2 = selectedFile.getParent();
						getTxtXBRLInstanceFile().setText(
								selectedFile.toString());

						if (lastDirectory2 != null) {
							LastDirectoryManager.INSTANCE.setLastDirectory(
									KEY, lastDirectory2); //$NON-NLS-1$
						}
					}
				}
			});
		}
		return btnSearchTransformerConfFile;
	}

	private JPanel getPanel() {
		if (panel == null) {
			panel = new JPanel();
			FlowLayout flowLayout = (FlowLayout) panel.getLayout();
			flowLayout.setAlignment(FlowLayout.TRAILING);
			flowLayout.setVgap(5);
			flowLayout.setHgap(5);
			panel.add(getBtnOk());
			panel.add(getBtnCancel());
		}
		return panel;
	}

	private JButton getBtnOk() {
		if (btnOk == null) {
			btnOk = new JButton(Messages.getString("TestLoader.btnOk.text")); //$NON-NLS-1$
			btnOk.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent arg0) {
					try {
						// The paths become URI strings here on the event thread; the background
						// task captures these strings and parses them back into URIs, so a
						// URISyntaxException is handled by the task's own catch.
						final String tmplt = new File(getTxtLoaderConfFile()
								.getText()).toURI().toString();
						final String instance = new File(
								getTxtXBRLInstanceFile().getText()).toURI()
								.toString();
						// File.toURI yields an absolute URI, so resolve returns the output URI
						// itself: with output name out.xlsx and working folder /work, tofilePath
						// is file:/work/out.xlsx whatever folder holds the instance.
						final String tofilePath = new File(
								getTxtXBRLInstanceFile().getText()).toURI()
								.resolve(
										new File(getTxtOutputFileName()
												.getText()).toURI())
								.toString();

						// BackgroundProcessWithGui receives three parts: a task that sets the wait
						// cursor, the load-and-save work, and a task that restores the default
						// cursor; the whole process runs on a newly started Thread.
						new Thread(
								new BackgroundProcessWithGui(
										new BackgroundProcessWithGui.GUITask() {
											public void runInSwingThread() {
												setCursor(Cursor
														.getPredefinedCursor(Cursor.WAIT_CURSOR));
											}
										},
										new BackgroundProcessWithGui.RunInThisThread() {
											public void run() {
												try {
													final URI loaderTemplate = new URI(
															tmplt);

													// A new engine and context are created on each OK
													// press, so no loaded state carries over between
													// runs.
													final LoaderEngine loaderEngine = new LoaderEngine(
															loaderTemplate,
															0,
															true,
															null);
													final LoaderContext loaderContext = loaderEngine
															.newLoaderContext();
													// The instance is read through a StreamSource built
													// from the file decoded from its URI; load returns
													// the root objects it produced.
													final Object[] loadedObjectRoots = loaderContext
															.load(new StreamSource(
																	new File(
																			new URI(
																					instance))));
													final File toFile = new File(
															new URI(tofilePath));
													// For now assume the first
													// element is the file
													if (loadedObjectRoots.length > 0) {
														Object obj = loadedObjectRoots[0];
														if (obj instanceof Workbook) {
															final Workbook workbook = (Workbook) obj;
															final FileOutputStream outputStream = new FileOutputStream(
																	toFile);
															// The nested finally closes the stream even if
															// workbook.close throws, and closes the workbook
															// even if write throws.
															try {
																workbook.write(outputStream);
															} finally {
																try {
																	workbook.close();
																} finally {
																	outputStream
																			.close();
																}
															}
														}
													}

													// Now save extra objects
													// for all document names
													// registered to be
													// retrieved, resolved
													// against the output
													// file location.
													@SuppressWarnings({ "unchecked", "rawtypes" })
													final Collection<String> extraCollection = (Collection<String>) (Collection) loaderContext
															.getExtraKeys();
													// Each extra key is resolved as a relative URI
													// against the output file, so with toFile at
													// file:/out/report.xlsx the key notes.txt goes to
													// file:/out/notes.txt; an existing file with that
													// name is overwritten.
													for (String slotName : extraCollection) {
														final Object slot = loaderContext
																.getExtra(slotName);
														final URI resolver = toFile
																.toURI()
																.resolve(
																		slotName);
														final File toFile2 = new File(
																resolver);
														final FileOutputStream outputStream = new FileOutputStream(
																toFile2);
														try {
															// The writer uses the platform default charset and
															// is never closed itself, so flush must run before
															// the stream is closed, or buffered text would not
															// reach the file.
															final OutputStreamWriter writer = new OutputStreamWriter(
																	outputStream);
															writer.write(slot
																	.toString());
															writer.flush();
														} finally {
															outputStream.close();
														}
													}
												} catch (final LoaderConfigurationFileException
														| LicenseVerificationException
														| LoaderException
														| IOException
														| URISyntaxException ex) {
													// Checked failures from loading or writing appear in
													// a dialog placed relative to the frame; files
													// already written before the failure stay on disk.
													ExceptionDialog
															.showMessage(
																	ex,
																	ExceptionDialog
																			.relativePosition(getInstance()));
												}
											}
										},
										new BackgroundProcessWithGui.GUITask() {
											public void runInSwingThread() {
												setCursor(Cursor
														.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
											}
										})).start();
					} catch (final Exception e) {
						// Catches failures while building the paths or starting the thread, which
						// happen on the event thread before any background work begins.
						ExceptionDialog.showMessage(e,
								ExceptionDialog.relativePosition(getInstance()));
					}
				}
			});
		}
		return btnOk;
	}

	/**
	 * Returns the frame itself, because inside the anonymous listeners this refers to the listener
	 * object.
	 */
	private TestLoader getInstance() {
		return this;
	}

	private JButton getBtnCancel() {
		if (btnCancel == null) {
			btnCancel = new JButton(Messages.getString("TestLoader.btnCancel.text")); //$NON-NLS-1$
			btnCancel.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// Disposes only this frame, the same effect as closing the window under
					// DISPOSE_ON_CLOSE.
					TestLoader.this.dispose();
				}
			});
			// Copies OK's preferred size so both buttons match; getBtnOk returns the already-built
			// button, because the panel adds OK before Cancel.
			btnCancel.setPreferredSize(getBtnOk().getPreferredSize());
		}
		return btnCancel;
	}

}
