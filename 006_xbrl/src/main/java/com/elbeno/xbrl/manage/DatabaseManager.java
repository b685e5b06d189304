/*
 * Shows a modal Swing dialog where the user enters Hibernate JDBC settings (driver class, user,
 * password, URL and dialect), checks them in steps, and closes it with OK or Cancel. Field values
 * are copied into the Properties held by the DatabaseManagerBase, and each check reads those
 * properties. Test opens a plain JDBC connection on the event thread. Validate and Drop build a
 * Hibernate session factory on a worker thread and report back through SwingUtilities.invokeLater.
 * State is kept in a few flags whose setters fire bound property events on the dialog, and
 * listeners registered by the lazy component getters recompute which fields and buttons are
 * enabled. The intended order is Test, then Validate or Drop, then OK; OK turns on only after both
 * checks pass and the base reports its configuration as read from file or newly created.
 */
package com.elbeno.xbrl.manage;

import com.elbeno.xbrl.database.common.DatabaseManagerGUI;
import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.gui.common.userdriver.DlgUserDialect;
import com.elbeno.xbrl.gui.common.userdriver.DlgUserDriver;
import com.elbeno.xbrl.util.JarAndClasses;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.hibernate.SessionFactory;

/**
 * Every component is built lazily by its getter and cached in a field, so a getter can be called
 * from several places and still registers its listeners only once. The actions never set enabled
 * states directly. Each action changes a flag and fires a property event, and the listeners then
 * derive every enabled state from the flags.
 */
public class DatabaseManager extends javax.swing.JDialog implements DatabaseManagerGUI {
	private static final long serialVersionUID = -5190085318397330884L;
	private javax.swing.JPanel jContentPane = null;
	private javax.swing.JLabel jLabel = null;
	private javax.swing.JTextField txtDriver = null;
	private javax.swing.JLabel jLabel1 = null;
	private javax.swing.JTextField txtUser = null;
	private javax.swing.JLabel jLabel2 = null;
	private javax.swing.JPasswordField txtPassword = null;
	private javax.swing.JLabel jLabel3 = null;
	private javax.swing.JTextField txtUrl = null;
	private javax.swing.JButton btnTest = null;
	private javax.swing.JPanel jPanel = null;
	private javax.swing.JPanel jPanel1 = null;
	private javax.swing.JLabel jLabel4 = null;
	private javax.swing.JTextField txtDialect = null;
	private javax.swing.JButton btnOk = null;
	private javax.swing.JButton btnNew = null;
	private javax.swing.JButton btnEdit = null;
	private javax.swing.JButton btnOracle = null;
	private javax.swing.JButton btnSQLServer = null;
	private javax.swing.JButton btnPostgreSQL = null;
	private javax.swing.JButton btnDB2 = null;
	private javax.swing.JButton btnCustom = null;
	private javax.swing.JButton btnCancel = null;
	private javax.swing.JButton btnDrop = null;
	private javax.swing.JButton btnValidate = null;
	/**
	 * Value returned by getStatus. It stays -1 when the dialog is closed from its frame
	 * (DISPOSE_ON_CLOSE), becomes 0 on OK, and becomes CANCEL on Cancel.
	 */
	private int status = -1;
	/**
	 * Outcome of the last Validate or Drop run. It starts as UNKNOWN, so OK stays disabled until
	 * one of those runs sets it to OK.
	 */
	private DbStatus dbStatus = DbStatus.UNKNOWN;
	/**
	 * True after Test connected with the current fields. While true, the text fields and vendor
	 * buttons are locked and Edit, Validate and Drop are unlocked; Edit and New set it back to
	 * false.
	 */
	private boolean bConnectionValidated = false;
	/**
	 * Updated by setDbStatus. The enable listeners take the status from dbmb.getStatus() rather
	 * than from this field, so an event on this name only acts as a trigger for them.
	 */
	private DatabaseManagerBase.DatabaseConfigurationInformationStatus dbConfStatus = DatabaseManagerBase.DatabaseConfigurationInformationStatus.NO_PROPERTIES_FILE_EXIST;
	/**
	 * Set from DbUtil.isDatabaseAvailable after a successful Validate, and also by setDbStatus.
	 * Its events trigger the OK, Drop and Validate listeners, but none of their conditions read
	 * its value.
	 */
	private boolean bDatabaseAvailable = false;
	/**
	 * True only after Validate or Drop built a session factory. OK requires it, and New, Edit and
	 * any failed run clear it.
	 */
	private boolean bDatabaseValidated = false;
	/**
	 * Handed unchanged to DbUtil.getSessionFactory by Validate and Drop; main passes null.
	 */
	private RegisterExtraClasses[] registerExtraClasses = null;
	/**
	 * Owner of the Properties edited here and of saveProperties. The constructor rejects null, and
	 * later code relies on that.
	 */
	private DatabaseManagerBase dbmb = null;
	private JButton btnFindDriver;
	/**
	 * Created on the first click of the find button and reused on later clicks. setExternalJars is
	 * given a fresh table before each showing.
	 */
	private DlgUserDriver userDriver = null;
	private DlgUserDialect userDialect = null;
	private JButton btnFindDialect;
	
	/**
	 * @param dbmb Instancia de DatabaseManagerBase.
	 */
	public DatabaseManager(final RegisterExtraClasses[] registerExtraClasses, final DatabaseManagerBase dbmb) {
		// A null owner with modal set to true makes setVisible(true) block the caller until OK,
		// Cancel or the close box disposes the dialog. This is how a caller reads getStatus
		// afterwards.
		super((java.awt.Frame)null, true); // Modal dialog.
		this.registerExtraClasses = registerExtraClasses;
		// Checked before initialize, because getTxtDialect and the enable listeners dereference
		// dbmb without testing it.
		if (dbmb == null) throw new NullPointerException("DatabaseManagerBase cannot be null"); 
		this.dbmb = dbmb;
		// Status of the base at construction time; setDbStatus replaces it later.
		this.dbConfStatus = dbmb.getStatus();
		// Must run last. Building the content pane calls every component getter, and those getters
		// read dbmb's properties to fill the fields.
		initialize();
	}

	/**
	 * Construction.
	 * 
	 * @return void
	 */
	private void initialize() {
		// Fixed size in pixels, 697 wide and 260 high. pack() is not called, so the grid built in
		// getJContentPane has to fit inside this size.
		this.setSize(697, 260);
		this.setContentPane(getJContentPane());
		this.setTitle(Messages.getString("DatabaseManager.this.title"));
		// Closing from the frame disposes the dialog without touching status, which leaves it at
		// -1.
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}
	
	/**
	 * Lets anonymous listeners use the dialog as parent for message boxes and call dispose on it,
	 * since inside a listener "this" refers to the listener.
	 */
	private DatabaseManager getInstance() {
		return this;
	}
	
	/* (non-Javadoc)
	 * @see com.elbeno.xbrl.database.common.DatabaseManagerGUI#updateAllFields()
	 */
	@Override
	public void updateAllFields() {
		// Copies the five Hibernate keys from the base into the fields. fieldsToProperties is the
		// reverse direction. Validation flags are not touched here.
		if (dbmb != null) {
			getTxtDriver().setText(dbmb.getProperties().getProperty("hibernate.connection.driver_class"));
			getTxtUser().setText(dbmb.getProperties().getProperty("hibernate.connection.username"));
			getTxtPassword().setText(dbmb.getProperties().getProperty("hibernate.connection.password"));
			getTxtUrl().setText(dbmb.getProperties().getProperty("hibernate.connection.url"));
			getTxtDialect().setText(dbmb.getProperties().getProperty("hibernate.dialect"));
		}
	}
	
	/**
	 * Writes the field texts into the Properties returned by dbmb.getProperties(). Only Test calls
	 * this. Validate and Drop read the properties directly and rely on Test having copied the
	 * fields, which stay disabled until Edit or New. Nothing is written to disk here;
	 * saveProperties runs only after a check succeeds.
	 */
	private void fieldsToProperties() {
		if (dbmb == null) return;
		final Properties props = dbmb.getProperties();
		props.put("hibernate.connection.driver_class", getTxtDriver().getText());
		props.put("hibernate.connection.username", getTxtUser().getText());
		// JPasswordField hands back a char array, so it is turned into a String to be stored as a
		// property value.
		props.put("hibernate.connection.password", new String(getTxtPassword().getPassword()));
		props.put("hibernate.connection.url", getTxtUrl().getText());
		props.put("hibernate.dialect", getTxtDialect().getText());
	}

	/**
	 * This method initializes txtDriver	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private javax.swing.JTextField getTxtDriver() {
		// On the first call this creates the field, fills it from the driver_class property, and
		// registers a listener that disables it while bConnectionValidated is true. Later calls
		// return the cached field.
		if (txtDriver == null) {
			txtDriver = new javax.swing.JTextField();
			txtDriver.setText(dbmb == null ? "" : dbmb.getProperties().getProperty("hibernate.connection.driver_class"));
			// The listener reads the field bConnectionValidated instead of evt.getNewValue(). Both
			// agree because every writer assigns the field before firing the event.
			addPropertyChangeListener("bConnectionValidated", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					txtDriver.setEnabled(!bConnectionValidated);
				}});
		}
		return txtDriver;
	}

	/**
	 * This method initializes txtUser	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private javax.swing.JTextField getTxtUser() {
		// Same lazy pattern as the driver field, for the username property.
		if (txtUser == null) {
			txtUser = new javax.swing.JTextField();
			txtUser.setText(dbmb == null ? "" : dbmb.getProperties().getProperty("hibernate.connection.username"));
			addPropertyChangeListener("bConnectionValidated", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					txtUser.setEnabled(!bConnectionValidated);
				}});
		}
		return txtUser;
	}

	/**
	 * This method initializes txtPassword	
	 * 	
	 * @return javax.swing.JPasswordField	
	 */
	private javax.swing.JPasswordField getTxtPassword() {
		// Same lazy pattern for the password. setText stores the clear text, and the field only
		// masks its display.
		if (txtPassword == null) {
			txtPassword = new javax.swing.JPasswordField();
			txtPassword.setText(dbmb == null ? "" : dbmb.getProperties().getProperty("hibernate.connection.password"));
			addPropertyChangeListener("bConnectionValidated", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					txtPassword.setEnabled(!bConnectionValidated);
				}});
		}
		return txtPassword;
	}

	/**
	 * This method initializes txtUrl	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private javax.swing.JTextField getTxtUrl() {
		// Same lazy pattern for the connection URL.
		if (txtUrl == null) {
			txtUrl = new javax.swing.JTextField();
			txtUrl.setText(dbmb == null ? "" : dbmb.getProperties().getProperty("hibernate.connection.url"));
			addPropertyChangeListener("bConnectionValidated", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					txtUrl.setEnabled(!bConnectionValidated);
				}});
		}
		return txtUrl;
	}

	/**
	 * This method initializes btnTest	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private javax.swing.JButton getBtnTest() {
		// Test button. It copies the fields into the properties and opens and closes one JDBC
		// connection through validateParameters. Only when that succeeds does it save the
		// properties and set bConnectionValidated, which locks the fields and unlocks Edit,
		// Validate and Drop.
		if (btnTest == null) {
			btnTest = new javax.swing.JButton();
			btnTest.setText(Messages.getString("DatabaseManager.btnTest.text"));
			btnTest.setToolTipText(Messages.getString("DatabaseManager.btnTest.toolTipText"));
			btnTest.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					boolean bOldValue;
					try {
						// Must come before validateParameters, which reads the properties and not
						// the fields.
						fieldsToProperties();
						// When validateParameters returns false, the flag is left as it was; that
						// method has already told the user why.
						if (validateParameters(dbmb.getProperties())) {
							// The success message is shown before saving. If saveProperties then
							// throws, the catch still clears the flag and shows the exception.
							JOptionPane.showMessageDialog(getInstance(), Messages.getString("DatabaseManager.validateParameters.ok"), Messages.getString("DatabaseManager.Message"), JOptionPane.INFORMATION_MESSAGE);
							dbmb.saveProperties();
							bOldValue = bConnectionValidated;
							// The field is assigned before firing so that listeners reading it see
							// the new value. If it was already true, Component.firePropertyChange
							// sends no event and enabled states stay as they are.
							bConnectionValidated = true;
							firePropertyChange("bConnectionValidated", bOldValue, true);
						}
					} catch (Exception ex) {
						// Any exception, including one from saveProperties, clears the flag, and
						// the listeners re-enable the fields for editing.
						bOldValue = bConnectionValidated;
						bConnectionValidated = false;
						firePropertyChange("bConnectionValidated", bOldValue, false);
						ExceptionDialog.showMessage(ex);
					}
				}});
		}
		return btnTest;
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private javax.swing.JPanel getJPanel() {
		// Lays out the action buttons in one row, ordered by gridx: New 0, Edit 1, Test 2,
		// Validate 3, Drop 4, OK 5, Cancel 6. The order of the add calls does not match this
		// visual order.
		if (jPanel == null) {
			java.awt.GridBagConstraints gridBagConstraints32 = new java.awt.GridBagConstraints();
			gridBagConstraints32.insets = new java.awt.Insets(0, 0, 0, 5);
			gridBagConstraints32.gridx = 1;
			gridBagConstraints32.gridy = 0;
			java.awt.GridBagConstraints gridBagConstraints31 = new java.awt.GridBagConstraints();
			gridBagConstraints31.gridx = 0;
			gridBagConstraints31.gridy = 0;
			gridBagConstraints31.insets = new java.awt.Insets(3, 0, 3, 5);
			java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
			gridBagConstraints5.gridx = 3;
			gridBagConstraints5.gridy = 0;
			gridBagConstraints5.insets = new java.awt.Insets(3, 0, 3, 5);
			java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
			gridBagConstraints4.gridx = 4;
			gridBagConstraints4.gridy = 0;
			gridBagConstraints4.insets = new java.awt.Insets(3, 0, 3, 5);
			java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
			gridBagConstraints3.gridx = 5;
			gridBagConstraints3.gridy = 0;
			gridBagConstraints3.insets = new java.awt.Insets(3, 0, 3, 5);
			java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
			gridBagConstraints2.insets = new java.awt.Insets(3, 0, 3, 5);
			gridBagConstraints2.gridx = 2;
			gridBagConstraints2.gridy = 0;
			jPanel = new javax.swing.JPanel();
			jPanel.setLayout(new java.awt.GridBagLayout());
			jPanel.add(getBtnNew(), gridBagConstraints31);
			jPanel.add(getBtnEdit(), gridBagConstraints32);
			jPanel.add(getBtnTest(), gridBagConstraints2);
			// getBtnOk calls getBtnCancel itself to copy its preferred size, so Cancel already
			// exists before it is added to the panel.
			jPanel.add(getBtnOk(), gridBagConstraints3);
			jPanel.add(getBtnDrop(), gridBagConstraints4);
			jPanel.add(getBtnValidate(), gridBagConstraints5);
			java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
			gridBagConstraints6.gridx = 6;
			gridBagConstraints6.gridy = 0;
			jPanel.add(getBtnCancel(), gridBagConstraints6);
		}
		return jPanel;
	}

	/**
	 * @return {@link DbStatus}
	 */
	@Override
	public DbStatus getDatabaseStatus() {
		return dbStatus;
	}
	
	/**
	 * @param dbStatus {@link DbStatus}
	 */
	private void setDatabaseStatus(DbStatus dbStatus) {
		// Fires "dbStatus" so that the OK listener re-evaluates. Component.firePropertyChange
		// skips the event when the old and new values are equal.
		final DbStatus old = this.dbStatus;
		this.dbStatus = dbStatus;
		this.firePropertyChange("dbStatus", old, dbStatus);
	}
	
	private void setDatabaseAvailable(boolean bDatabaseAvailable) {
		// Fires "bDatabaseAvailable", which re-runs the OK, Drop and Validate listeners. A boolean
		// event is sent only when the value actually changes.
		final boolean old = this.bDatabaseAvailable;
		this.bDatabaseAvailable = bDatabaseAvailable;
		this.firePropertyChange("bDatabaseAvailable", old, bDatabaseAvailable);
	}

	/**
	 * @return {@code 0}, si se cerró con OK o Cancel.<br>
	 * {@code -1}, en otro caso.<br>
	 */
	@Override
	public int getStatus() {
		// Meaningful only after the modal setVisible has returned; while the dialog is open it is
		// still -1.
		return status;
	}

	/**
	 * This method initializes txtDialect	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private javax.swing.JTextField getTxtDialect() {
		// Unlike the other field getters, this one reads dbmb without a null test. The constructor
		// guarantees dbmb is not null.
		if (txtDialect == null) {
			txtDialect = new javax.swing.JTextField();
			txtDialect.setText(dbmb.getProperties().getProperty("hibernate.dialect"));
			addPropertyChangeListener("bConnectionValidated", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					txtDialect.setEnabled(!bConnectionValidated);
				}});
		}
		return txtDialect;
	}

	/**
	 * This method initializes btnOk	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private javax.swing.JButton getBtnOk() {
		// OK starts disabled because the listeners react only to changes. The shared listener
		// enables it only when four things hold: the connection was tested, the base status is
		// PROPERTIES_READ_FROM_FILE or NEW_PROPERTIES_CREATED, dbStatus is OK, and
		// bDatabaseValidated is true. It is registered under five property names so that a change
		// in any of them triggers the same recomputation.
		if (btnOk == null) {
			btnOk = new javax.swing.JButton();
			btnOk.setEnabled(false);
			btnOk.setText(Messages.getString("DatabaseManager.btnOk.text"));
			// Calls getBtnCancel, creating it if needed, so that both buttons share one preferred
			// size.
			btnOk.setPreferredSize(getBtnCancel().getPreferredSize());
			btnOk.setToolTipText(Messages.getString("DatabaseManager.btnOk.toolTipText"));
			
			final PropertyChangeListener pcl = new java.beans.PropertyChangeListener() {
				@Override
				public void propertyChange(java.beans.PropertyChangeEvent event) {
					// Example: after Test the connection flag is true and the base reports
					// NEW_PROPERTIES_CREATED. A successful Validate then sets dbStatus to OK and
					// bDatabaseValidated to true, and the later of those two events enables OK. A
					// following Edit fires both flags as false and disables it again.
					btnOk.setEnabled(bConnectionValidated && 
							(dbmb.getStatus().equals(DatabaseManagerBase.DatabaseConfigurationInformationStatus.PROPERTIES_READ_FROM_FILE) ||
							dbmb.getStatus().equals(DatabaseManagerBase.DatabaseConfigurationInformationStatus.NEW_PROPERTIES_CREATED)) &&
							dbStatus == DbStatus.OK &&
							bDatabaseValidated);
				}};
			addPropertyChangeListener("dbStatus", pcl);
			addPropertyChangeListener("bConnectionValidated", pcl);
			addPropertyChangeListener("dbConfStatus", pcl);
			addPropertyChangeListener("bDatabaseAvailable", pcl);
			addPropertyChangeListener("bDatabaseValidated", pcl);
			
			btnOk.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// 0 is the value the getStatus javadoc gives for closing with OK. No further
					// checks are made, because the button is enabled only in the valid state.
					status = 0;
					getInstance().dispose();
				}});
		}
		return btnOk;
	}
	
	/**
	 * This method initializes btnDrop	// @jve:decl-index=0:
	 * 	
	 * @return javax.swing.JButton	
	 */
	private javax.swing.JButton getBtnDrop() {
		// Drop is enabled under the same test as Validate: a tested connection and a base status
		// of read-from-file or newly created. It ignores dbStatus, so it stays usable after a
		// failed Validate.
		if (btnDrop == null) {
			btnDrop = new javax.swing.JButton();
			btnDrop.setText(Messages.getString("DatabaseManager.btnDrop.text"));
			btnDrop.setToolTipText(Messages.getString("DatabaseManager.btnDrop.toolTipText"));
			btnDrop.setEnabled(false);
			
			final PropertyChangeListener pcl = new java.beans.PropertyChangeListener() {
				@Override
				public void propertyChange(java.beans.PropertyChangeEvent event) {
					btnDrop.setEnabled(bConnectionValidated && 
							(dbmb.getStatus().equals(DatabaseManagerBase.DatabaseConfigurationInformationStatus.PROPERTIES_READ_FROM_FILE) ||
							dbmb.getStatus().equals(DatabaseManagerBase.DatabaseConfigurationInformationStatus.NEW_PROPERTIES_CREATED)));
				}};
			addPropertyChangeListener("dbStatus", pcl);
			addPropertyChangeListener("bConnectionValidated", pcl);
			addPropertyChangeListener("dbConfStatus", pcl);
			addPropertyChangeListener("bDatabaseAvailable", pcl);
			
			btnDrop.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Only a YES answer proceeds. The if has no braces, so the try below is its
					// whole body.
					if (JOptionPane.showConfirmDialog(getInstance(), 
							Messages.getString("DatabaseManager.btnDrop.confirm"), 
							Messages.getString("DatabaseManager.Warning"), 
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
						try {
							// The wait cursor is set on the event thread before the worker starts.
							// Every exit path of the worker restores the default cursor through
							// invokeLater.
							setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							final Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										// Works on a clone of the Properties, so the create-drop
										// setting never reaches the base's properties, which are
										// what saveProperties writes.
										final Properties properties = (Properties)dbmb.getProperties().clone();
										// With create-drop, Hibernate builds the schema for the
										// mapped classes when the session factory starts,
										// replacing existing tables, and drops it when the factory
										// closes.
										properties.setProperty("hibernate.hbm2ddl.auto", "create-drop");
										final DbUtil dbUtil = new DbUtil(properties);
										// The driver and dialect named in the clone are registered
										// before the factory is built from the same properties.
										DbUtil.registerDriver(properties.getProperty("hibernate.connection.driver_class"), properties.getProperty("hibernate.dialect"));
										final SessionFactory sessionFactory = dbUtil.getSessionFactory(registerExtraClasses);
										// DbUtil keeps the cause instead of throwing; it is shown as
										// Validate does.
										if (sessionFactory == null) {
											// The cause is captured in a final local so the
											// event-thread Runnable can use it after this thread
											// moves on.
											final Throwable cause = dbUtil.getLastException();
											SwingUtilities.invokeLater(new Runnable() {
												@Override
												public void run() {
													setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
													setDatabaseValidated(false);
													setDatabaseStatus(DbStatus.ERROR);
													if (cause != null) {
														ExceptionDialog.showMessage(cause);
													} else {
														JOptionPane.showMessageDialog(getInstance(), Messages.getString("DatabaseManager.btnValidate.error"), Messages.getString("DatabaseManager.Error"), JOptionPane.ERROR_MESSAGE);
													}
												}});
											// Leaves without saving properties and skips the
											// success path below.
											return;
										}
										// The returned session is not kept. If this call throws,
										// saveProperties is skipped and the catch reports the
										// error.
										sessionFactory.getCurrentSession();
										dbmb.saveProperties();
										SwingUtilities.invokeLater(new Runnable() {
											@Override
											public void run() {
												setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
												// Setting dbStatus and then bDatabaseValidated fires
												// two events; the OK listener sees every condition
												// met on the second one.
												setDatabaseStatus(DbStatus.OK);
												setDatabaseValidated(true);
												JOptionPane.showMessageDialog(getInstance(), Messages.getString("DatabaseManager.btnDrop.ok"), 
														Messages.getString("DatabaseManager.Message"), JOptionPane.INFORMATION_MESSAGE);
											}});
									} catch (final Throwable t) {
										// Catches Throwable, so errors such as a class that cannot
										// be loaded also reach the user and the cursor is reset.
										SwingUtilities.invokeLater(new Runnable() {
											@Override
											public void run() {
												setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
												setDatabaseValidated(false);
												setDatabaseStatus(DbStatus.ERROR);
												ExceptionDialog.showMessage(t);
											}});
									}
								}});
							thread.start();
						} catch (Exception ex) {
							setDatabaseStatus(DbStatus.ERROR);
							setDatabaseValidated(false);
							setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							ExceptionDialog.showMessage(ex);
						}
				}});
		}
		return btnDrop;
	}
	
	/**
	 * This method initializes btnValidate	// @jve:decl-index=0:
	 * 	
	 * @return javax.swing.JButton	
	 */
	private javax.swing.JButton getBtnValidate() {
		// Validate is enabled under the same conditions as Drop. It checks the configured schema
		// against the mappings without changing the database, and on success it saves the
		// properties and records whether the database is available.
		if (btnValidate == null) {
			btnValidate = new javax.swing.JButton();
			btnValidate.setText(Messages.getString("DatabaseManager.btnValidate.text"));
			btnValidate.setToolTipText(Messages.getString("DatabaseManager.btnValidate.toolTipText"));
			btnValidate.setEnabled(false);
			final PropertyChangeListener pcl = new java.beans.PropertyChangeListener() {
				@Override
				public void propertyChange(java.beans.PropertyChangeEvent event) {
					btnValidate.setEnabled(bConnectionValidated && 
							(dbmb.getStatus().equals(DatabaseManagerBase.DatabaseConfigurationInformationStatus.PROPERTIES_READ_FROM_FILE) ||
							dbmb.getStatus().equals(DatabaseManagerBase.DatabaseConfigurationInformationStatus.NEW_PROPERTIES_CREATED)));
				}};
			addPropertyChangeListener("dbStatus", pcl);
			addPropertyChangeListener("bConnectionValidated", pcl);
			addPropertyChangeListener("dbConfStatus", pcl);
			addPropertyChangeListener("bDatabaseAvailable", pcl);
			btnValidate.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						// Validates a clone, so the validate setting added in the worker stays out
						// of the base's properties. This action does not read the fields; it uses
						// what Test last copied in.
						final Properties cloneProps = (Properties)dbmb.getProperties().clone();
						// The JDBC check runs on the event thread first. If it fails, its message
						// is shown and bDatabaseValidated is cleared without starting a worker.
						if (validateParameters(cloneProps)) {
							setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							final Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										/* El driver externo tiene que ser visible desde el class loader de este hilo */
										dbmb.getExternalDriverApp().setContextClassLoader(Thread.currentThread());
										// With validate, Hibernate compares the mappings with the
										// existing schema and fails on a mismatch, leaving the
										// schema unchanged.
										cloneProps.setProperty("hibernate.hbm2ddl.auto",  "validate");
										final DbUtil dbUtil = new DbUtil(cloneProps);
										DbUtil.registerDriver(cloneProps.getProperty("hibernate.connection.driver_class"), cloneProps.getProperty("hibernate.dialect"));
										final SessionFactory sessionFactory = dbUtil.getSessionFactory(registerExtraClasses);
										if (sessionFactory != null) {
											sessionFactory.getCurrentSession();
											dbmb.saveProperties();
											// The availability query runs on the worker to keep
											// database calls off the event thread. Its result is
											// copied to a final local for the Runnable.
											final boolean bAvailable = dbUtil.isDatabaseAvailable();
											
											SwingUtilities.invokeLater(new Runnable() {
												@Override
												public void run() {
													setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
													setDatabaseStatus(DbStatus.OK);
													// Set before bDatabaseValidated, so the final event,
													// which is the one that can enable OK, comes last.
													setDatabaseAvailable(bAvailable);
													setDatabaseValidated(true);
													JOptionPane.showMessageDialog(getInstance(), Messages.getString("DatabaseManager.btnValidate.ok"), Messages.getString("DatabaseManager.Message"), JOptionPane.INFORMATION_MESSAGE);
												}});
										} else {
											// se eleva la exception para que la vea 
											if (dbUtil.getLastException() != null)
												throw dbUtil.getLastException();
											// Reached only when the factory is null and DbUtil
											// kept no cause. In that case a generic error message
											// is shown instead of an exception dialog.
											setDatabaseValidated(false);
											setDatabaseStatus(DbStatus.ERROR);
											SwingUtilities.invokeLater(new Runnable() {
												@Override
												public void run() {
													setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
													JOptionPane.showMessageDialog(getInstance(), Messages.getString("DatabaseManager.btnValidate.error"), Messages.getString("DatabaseManager.Error"), JOptionPane.ERROR_MESSAGE);
												}});
										}
									} catch (Throwable e) {
										// Any failure, including a cause rethrown from DbUtil,
										// clears the validated flag and sets ERROR on the event
										// thread before the exception is shown.
										SwingUtilities.invokeLater(new Runnable() {
											@Override
											public void run() {
												setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
												setDatabaseValidated(false);
												setDatabaseStatus(DbStatus.ERROR);
												ExceptionDialog.showMessage(e);
											}});
									}
								}});
							thread.start();
						} else setDatabaseValidated(false);
					} catch (Throwable ex) {
						// Covers failures on the event thread, such as cloning or starting the
						// thread. validateParameters catches its own exceptions and returns false
						// instead.
						setDatabaseValidated(false);
						setDatabaseStatus(DbStatus.ERROR);
						ExceptionDialog.showMessage(ex);
					}
				}});
		}
		return btnValidate;
	}
	
	private void setDatabaseValidated(boolean bDatabaseValidated) {
		// Assigns before firing so that listeners reading the field see the new value. A repeated
		// value fires no event.
		final boolean old = this.bDatabaseValidated;
		this.bDatabaseValidated = bDatabaseValidated;
		this.firePropertyChange("bDatabaseValidated", old, bDatabaseValidated);
	}
	
	private void setConnectionValidated(boolean bConnectionValidated) {
		// Same pattern for the connection flag. New and Edit use this setter, while Test assigns
		// the field and fires inline.
		final boolean old = this.bConnectionValidated;
		this.bConnectionValidated = bConnectionValidated;
		this.firePropertyChange("bConnectionValidated", old, bConnectionValidated);
	}
	
	/**
	 * @param properties {@link Properties}
	 * @return <code>true</code> si se validaron los datos.
	 */
	private boolean validateParameters(Properties properties) {
		try {
			String s = properties.getProperty("hibernate.connection.driver_class");
			// A missing key and an empty string are treated the same.
			if (s == null || s.isEmpty()) {
				JOptionPane.showMessageDialog(getInstance(),
						Messages.getString("DatabaseManager.validateParameters.driver"),
						Messages.getString("DatabaseManager.Message"),
						JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
			s = properties.getProperty("hibernate.dialect");
			if (s == null || s.isEmpty()) {
				JOptionPane.showMessageDialog(getInstance(),
						Messages.getString("DatabaseManager.validateParameters.dialect"),
						Messages.getString("DatabaseManager.Message"),
						JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
			// URL, user and password are not checked for emptiness. A bad or missing URL surfaces
			// as an exception from DriverManager, which is caught below.
			final String url = properties.getProperty("hibernate.connection.url");
			final String user = properties.getProperty("hibernate.connection.username");
			final String password = properties.getProperty("hibernate.connection.password");
			Connection cnx = null;
			// With no user name, the URL-only overload is used and the password is not passed at
			// all.
			if (user == null || user.isEmpty()) {
				cnx = DriverManager.getConnection(url);
			} else {
				cnx = DriverManager.getConnection(url, user, password);
			}
			// Only reaching the server matters, so the connection is closed at once. If close
			// throws, the method returns false.
			cnx.close();
			return true;
		} catch (Exception ex) {
			// The dialog is positioned relative to this one, unlike the other ExceptionDialog
			// calls in this class.
			ExceptionDialog.showMessage(ex, ExceptionDialog.relativePosition(getInstance()));
			return false;
		}
	}

	/**
	 * This method initializes btnNew	// @jve:decl-index=0:
	 * 	
	 * @return javax.swing.JButton	
	 */
	private javax.swing.JButton getBtnNew() {
		// New clears every field and resets both validation flags. Through the listeners this
		// re-enables the fields and disables Edit, OK, Drop and Validate. The base's properties
		// are unchanged until the next Test copies the empty fields into them.
		if (btnNew == null) {
			btnNew = new javax.swing.JButton();
			btnNew.setText(Messages.getString("DatabaseManager.btnNew.text"));
			btnNew.setToolTipText(Messages.getString("DatabaseManager.btnNew.toolTipText"));
			btnNew.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					getTxtDriver().setText("");
					getTxtUser().setText("");
					getTxtPassword().setText("");
					getTxtUrl().setText("");
					getTxtDialect().setText("");
					setConnectionValidated(false);
					setDatabaseValidated(false);
				}});
		}
		return btnNew;
	}

	/**
	 * This method initializes btnEdit	// @jve:decl-index=0:
	 * 	
	 * @return javax.swing.JButton	
	 */
	private javax.swing.JButton getBtnEdit() {
		// Edit starts disabled and follows bConnectionValidated. Clicking it unlocks the fields
		// without clearing them. It also clears bDatabaseValidated, so OK needs a new Test
		// followed by Validate or Drop.
		if (btnEdit == null) {
			btnEdit = new javax.swing.JButton();
			btnEdit.setText(Messages.getString("DatabaseManager.btnEdit.text"));
			btnEdit.setEnabled(false);
			btnEdit.setToolTipText(Messages.getString("DatabaseManager.btnEdit.toolTipText"));
			addPropertyChangeListener("bConnectionValidated", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					btnEdit.setEnabled(bConnectionValidated);
				}});
			btnEdit.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setConnectionValidated(false);
					setDatabaseValidated(false);
				}});
			
		}
		return btnEdit;
	}

	/**
	 * This method initializes jPanel1	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private javax.swing.JPanel getJPanel1() {
		// Stacks the vendor preset buttons in one column, rows 0 to 4. Horizontal fill makes them
		// equally wide. The titled border wraps an empty border, so only the title is drawn.
		if (jPanel1 == null) {
			java.awt.GridBagConstraints gridBagConstraints8 = new java.awt.GridBagConstraints();
			gridBagConstraints8.gridx = 0;
			gridBagConstraints8.gridy = 0;
			gridBagConstraints8.fill = java.awt.GridBagConstraints.HORIZONTAL;
			java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
			gridBagConstraints7.gridx = 0;
			gridBagConstraints7.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gridBagConstraints7.gridy = 1;
			java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
			gridBagConstraints6.gridx = 0;
			gridBagConstraints6.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gridBagConstraints6.gridy = 2;
			java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
			gridBagConstraints5.gridx = 0;
			gridBagConstraints5.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gridBagConstraints5.gridy = 3;
			jPanel1 = new javax.swing.JPanel();
			jPanel1.setLayout(new java.awt.GridBagLayout());
			jPanel1.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EmptyBorder(0, 0, 0, 0), Messages.getString("DatabaseManager.jPanel1.borderTitle"), javax.swing.border.TitledBorder.CENTER, javax.swing.border.TitledBorder.TOP, null, new java.awt.Color(0, 0, 0)));
			jPanel1.add(getBtnOracle(), gridBagConstraints8);
			jPanel1.add(getBtnSQLServer(), gridBagConstraints7);
			jPanel1.add(getBtnPostgreSQL(), gridBagConstraints6);
			jPanel1.add(getBtnDB2(), gridBagConstraints5);
			java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
			gridBagConstraints4.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gridBagConstraints4.gridx = 0;
			gridBagConstraints4.gridy = 4;
			jPanel1.add(getBtnCustom(), gridBagConstraints4);
		}
		return jPanel1;
	}

	/**
	 * This method initializes btnOracle	// @jve:decl-index=0:
	 * 	
	 * @return javax.swing.JButton	
	 */
	private javax.swing.JButton getBtnOracle() {
		// Fills the dialect and driver with DbUtil's presets for ORACLE, clears the URL, and shows
		// a message. Both writes depend on whether the dialect field is enabled, which follows
		// bConnectionValidated. The button itself is disabled under that same flag.
		if (btnOracle == null) {
			btnOracle = new javax.swing.JButton();
			btnOracle.setText(Messages.getString("DatabaseManager.btnOracle.text"));
			btnOracle.setToolTipText(Messages.getString("DatabaseManager.btnOracle.toolTipText"));
			addPropertyChangeListener("bConnectionValidated", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					btnOracle.setEnabled(!bConnectionValidated);
				}});
			btnOracle.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					final DbUtil.Database database = DbUtil.Database.ORACLE;
					boolean bChanged = false;
					
					if (getTxtDialect().isEnabled()) {
						getTxtDialect().setText(DbUtil.getDialect(database));
						bChanged = true;
					}
					if (getTxtDialect().isEnabled()) {
						getTxtDriver().setText(DbUtil.getDriver(database));
						bChanged = true;
					}
					if (bChanged) {
						// The URL is emptied so that no URL from another vendor stays next to the
						// new driver.
						getTxtUrl().setText("");
						JOptionPane.showMessageDialog(getInstance(), Messages.getString("DatabaseManager.btnOracle.ok"), Messages.getString("DatabaseManager.btnOracle.okTitle"), JOptionPane.INFORMATION_MESSAGE);
					}
				}});
		}
		return btnOracle;
	}

	/**
	 * This method initializes btnSQLServer	// @jve:decl-index=0:
	 * 	
	 * @return javax.swing.JButton	
	 */
	private javax.swing.JButton getBtnSQLServer() {
		// Same steps as the Oracle preset, using DbUtil.Database.SQL_SERVER.
		if (btnSQLServer == null) {
			btnSQLServer = new javax.swing.JButton();
			btnSQLServer.setText(Messages.getString("DatabaseManager.btnSQLServer.text"));
			btnSQLServer.setToolTipText(Messages.getString("DatabaseManager.btnSQLServer.toolTipText"));
			addPropertyChangeListener("bConnectionValidated", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					btnSQLServer.setEnabled(!bConnectionValidated);
				}});
			btnSQLServer.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					final DbUtil.Database database = DbUtil.Database.SQL_SERVER;
					boolean bChanged = false;
					
					if (getTxtDialect().isEnabled()) {
						getTxtDialect().setText(DbUtil.getDialect(database));
						bChanged = true;
					}
					if (getTxtDialect().isEnabled()) {
						getTxtDriver().setText(DbUtil.getDriver(database));
						bChanged = true;
					}
					if (bChanged) {
						getTxtUrl().setText("");
						JOptionPane.showMessageDialog(getInstance(), Messages.getString("DatabaseManager.btnSQLServer.ok"), Messages.getString("DatabaseManager.btnSQLServer.okTitle"), JOptionPane.INFORMATION_MESSAGE);
					}
				}});
		}
		return btnSQLServer;
	}

	/**
	 * This method initializes btnPostgreSQL	// @jve:decl-index=0:
	 * 	
	 * @return javax.swing.JButton	
	 */
	private javax.swing.JButton getBtnPostgreSQL() {
		// Same steps as the Oracle preset, using DbUtil.Database.POSTGRESQL.
		if (btnPostgreSQL == null) {
			btnPostgreSQL = new javax.swing.JButton();
			btnPostgreSQL.setText(Messages.getString("DatabaseManager.btnPostgreSQL.text"));
			btnPostgreSQL.setToolTipText(Messages.getString("DatabaseManager.btnPostgreSQL.toolTipText"));
			addPropertyChangeListener("bConnectionValidated", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					btnPostgreSQL.setEnabled(!bConnectionValidated);
				}});
			btnPostgreSQL.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					final DbUtil.Database database = DbUtil.Database.POSTGRESQL;
					boolean bChanged = false;
					
					if (getTxtDialect().isEnabled()) {
						getTxtDialect().setText(DbUtil.getDialect(database));
						bChanged = true;
					}
					if (getTxtDialect().isEnabled()) {
						getTxtDriver().setText(DbUtil.getDriver(database));
						bChanged = true;
					}
					if (bChanged) {
						getTxtUrl().setText("");
						JOptionPane.showMessageDialog(getInstance(), Messages.getString("DatabaseManager.btnPostgreSQL.ok"), Messages.getString("DatabaseManager.btnPostgreSQL.okTitle"), JOptionPane.INFORMATION_MESSAGE);
					}
				}});
		}
		return btnPostgreSQL;
	}

	/**
	 * This method initializes btnDB2	// @jve:decl-index=0:
	 * 	
	 * @return javax.swing.JButton	
	 */
	private javax.swing.JButton getBtnDB2() {
		// Same steps as the Oracle preset, using DbUtil.Database.DB2.
		if (btnDB2 == null) {
			btnDB2 = new javax.swing.JButton();
			btnDB2.setText(Messages.getString("DatabaseManager.btnDB2.text"));
			btnDB2.setToolTipText(Messages.getString("DatabaseManager.btnDB2.toolTipText"));
			addPropertyChangeListener("bConnectionValidated", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					btnDB2.setEnabled(!bConnectionValidated);
				}});
			btnDB2.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					final DbUtil.Database database = DbUtil.Database.DB2;
					boolean bChanged = false;
					
					if (getTxtDialect().isEnabled()) {
						getTxtDialect().setText(DbUtil.getDialect(database));
						bChanged = true;
					}
					if (getTxtDialect().isEnabled()) {
						getTxtDriver().setText(DbUtil.getDriver(database));
						bChanged = true;
					}
					if (bChanged) {
						getTxtUrl().setText("");
						JOptionPane.showMessageDialog(getInstance(), Messages.getString("DatabaseManager.btnDB2.ok"), Messages.getString("DatabaseManager.btnDB2.okTitle"), JOptionPane.INFORMATION_MESSAGE);
					}
				}});
		}
		return btnDB2;
	}

	/**
	 * This method initializes btnCustom	// @jve:decl-index=0:
	 * 	
	 * @return javax.swing.JButton	
	 */
	private javax.swing.JButton getBtnCustom() {
		// Clears the dialect, driver and URL instead of filling in a preset, so the user types
		// them or picks classes with the find buttons.
		if (btnCustom == null) {
			btnCustom = new javax.swing.JButton(Messages.getString("DatabaseManager.btnCustom.text"));
			btnCustom.setToolTipText(Messages.getString("DatabaseManager.btnCustom.toolTipText"));
			addPropertyChangeListener("bConnectionValidated", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					btnCustom.setEnabled(!bConnectionValidated);
				}});
			btnCustom.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					boolean bChanged = false;
					
					if (getTxtDialect().isEnabled()) {
						getTxtDialect().setText("");
						bChanged = true;
					}
					if (getTxtDialect().isEnabled()) {
						getTxtDriver().setText("");
						bChanged = true;
					}
					if (bChanged) {
						getTxtUrl().setText("");
						JOptionPane.showMessageDialog(getInstance(), Messages.getString("DatabaseManager.btnCustom.ok"), Messages.getString("DatabaseManager.btnCustom.okTitle"), JOptionPane.INFORMATION_MESSAGE);
					}
				}});
		}
		return btnCustom;
	}
	
	/**
	 * Standalone entry point. It picks the Nimbus look and feel if one is installed, otherwise the
	 * system look and feel, then opens the dialog on a new DatabaseManagerBase(true, true) with no
	 * extra classes. Because the dialog is modal, setVisible blocks until it closes, and then
	 * System.exit ends the program whatever the result.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Affects only frames created after the call, which is why it comes before any
				// window is built.
				JFrame.setDefaultLookAndFeelDecorated(true);
				try {
					String lookAndFeelClassName = UIManager.getSystemLookAndFeelClassName();
					// Example: if the installed list contains an entry named Nimbus, its class
					// name replaces the system default; otherwise the system look and feel stays.
					for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
						if ("Nimbus".equals(info.getName())) {
							lookAndFeelClassName = info.getClassName();
							break;
						}
					}
					UIManager.setLookAndFeel(lookAndFeelClassName);
				} catch (final ClassNotFoundException e) {
					// Any look-and-feel failure aborts startup with a RuntimeException thrown on
					// the event thread.
					throw new RuntimeException("Cannot create GUI", e);
				} catch (final InstantiationException e) {
					throw new RuntimeException("Cannot create GUI", e);
				} catch (final IllegalAccessException e) {
					throw new RuntimeException("Cannot create GUI", e);
				} catch (final UnsupportedLookAndFeelException e) {
					throw new RuntimeException("Cannot create GUI", e);
				}
				try {
					new DatabaseManager(null, new DatabaseManagerBase(true, true)).setVisible(true);
				} catch (Exception ex) {
					// Exceptions from building the base or the dialog are shown, and the program
					// still exits afterwards.
					ExceptionDialog.showMessage(ex);
				}
				System.exit(0);
			}
		});
	}

	/**
	 * This method initializes jContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	private javax.swing.JPanel getJContentPane() {
		// Builds a grid. Column 0 holds the right-aligned labels, column 1 the text fields, and
		// column 2 the two find buttons in rows 0 and 4. Column 3 holds the vendor panel spanning
		// rows 0 to 4, and row 5 holds the action bar spanning all four columns. User, password
		// and URL span two columns because their rows have no find button.
		if (jContentPane == null) {
			java.awt.GridBagConstraints gridBagConstraints28 = new java.awt.GridBagConstraints();
			gridBagConstraints28.insets = new java.awt.Insets(0, 0, 5, 0);
			gridBagConstraints28.gridx = 3;
			// A gridheight of 5 lets the vendor panel run beside all five input rows.
			gridBagConstraints28.gridheight = 5;
			gridBagConstraints28.weightx = 0.0D;
			gridBagConstraints28.gridy = 0;
			java.awt.GridBagConstraints gridBagConstraints22 = new java.awt.GridBagConstraints();
			gridBagConstraints22.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gridBagConstraints22.gridy = 4;
			gridBagConstraints22.weightx = 1.0D;
			gridBagConstraints22.insets = new java.awt.Insets(0, 0, 5, 5);
			gridBagConstraints22.gridx = 1;
			java.awt.GridBagConstraints gridBagConstraints18= new java.awt.GridBagConstraints();
			gridBagConstraints18.gridx = 0;
			gridBagConstraints18.anchor = java.awt.GridBagConstraints.EAST;
			gridBagConstraints18.insets = new java.awt.Insets(0, 5, 5, 5);
			gridBagConstraints18.gridy = 4;
			jLabel4 = new javax.swing.JLabel();
			jLabel4.setText(Messages.getString("DatabaseManager.jLabel4.text"));
			java.awt.GridBagConstraints gridBagConstraints30 = new java.awt.GridBagConstraints();
			gridBagConstraints30.gridx = 0;
			gridBagConstraints30.gridwidth = 4;
			gridBagConstraints30.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gridBagConstraints30.weightx = 1.0D;
			gridBagConstraints30.gridy = 5;
			java.awt.GridBagConstraints gridBagConstraints15 = new java.awt.GridBagConstraints();
			gridBagConstraints15.gridwidth = 2;
			gridBagConstraints15.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gridBagConstraints15.gridy = 3;
			gridBagConstraints15.weightx = 1.0D;
			gridBagConstraints15.insets = new java.awt.Insets(0, 0, 5, 5);
			gridBagConstraints15.gridx = 1;
			java.awt.GridBagConstraints gridBagConstraints14 = new java.awt.GridBagConstraints();
			gridBagConstraints14.gridx = 0;
			gridBagConstraints14.anchor = java.awt.GridBagConstraints.EAST;
			gridBagConstraints14.insets = new java.awt.Insets(0, 5, 5, 5);
			gridBagConstraints14.gridy = 3;
			jLabel3 = new javax.swing.JLabel();
			jLabel3.setText(Messages.getString("DatabaseManager.jLabel3.text"));
			java.awt.GridBagConstraints gridBagConstraints13 = new java.awt.GridBagConstraints();
			gridBagConstraints13.gridwidth = 2;
			gridBagConstraints13.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gridBagConstraints13.gridy = 2;
			gridBagConstraints13.weightx = 1.0;
			gridBagConstraints13.insets = new java.awt.Insets(0, 0, 5, 5);
			gridBagConstraints13.gridx = 1;
			java.awt.GridBagConstraints gridBagConstraints12 = new java.awt.GridBagConstraints();
			gridBagConstraints12.gridx = 0;
			gridBagConstraints12.anchor = java.awt.GridBagConstraints.EAST;
			gridBagConstraints12.insets = new java.awt.Insets(0, 5, 5, 5);
			gridBagConstraints12.gridy = 2;
			jLabel2 = new javax.swing.JLabel();
			jLabel2.setText(Messages.getString("DatabaseManager.jLabel2.text"));
			java.awt.GridBagConstraints gridBagConstraints11 = new java.awt.GridBagConstraints();
			gridBagConstraints11.gridwidth = 2;
			gridBagConstraints11.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gridBagConstraints11.gridy = 1;
			gridBagConstraints11.weightx = 1.0;
			gridBagConstraints11.insets = new java.awt.Insets(0, 0, 5, 5);
			gridBagConstraints11.gridx = 1;
			java.awt.GridBagConstraints gridBagConstraints10 = new java.awt.GridBagConstraints();
			gridBagConstraints10.gridx = 0;
			gridBagConstraints10.anchor = java.awt.GridBagConstraints.EAST;
			gridBagConstraints10.insets = new java.awt.Insets(0, 5, 5, 5);
			gridBagConstraints10.gridy = 1;
			jLabel1 = new javax.swing.JLabel();
			jLabel1.setText(Messages.getString("DatabaseManager.jLabel1.text"));
			java.awt.GridBagConstraints gridBagConstraints9 = new java.awt.GridBagConstraints();
			gridBagConstraints9.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gridBagConstraints9.gridy = 0;
			gridBagConstraints9.weightx = 1.0D;
			gridBagConstraints9.insets = new java.awt.Insets(0, 0, 5, 5);
			gridBagConstraints9.gridx = 1;
			java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
			gridBagConstraints7.gridx = 0;
			gridBagConstraints7.insets = new java.awt.Insets(0, 5, 5, 5);
			gridBagConstraints7.anchor = java.awt.GridBagConstraints.EAST;
			gridBagConstraints7.gridy = 0;
			jLabel = new javax.swing.JLabel();
			jLabel.setText(Messages.getString("DatabaseManager.jLabel.text"));
			jContentPane = new javax.swing.JPanel();
			java.awt.GridBagLayout gridBagLayout = new java.awt.GridBagLayout();
			// All row weights are zero, so no row takes extra height and the grid stays centred
			// vertically.
			gridBagLayout.rowWeights = new double[]{0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D};
			gridBagLayout.rowHeights = new int[]{0, 0, 0, 0, 0, 0};
			jContentPane.setLayout(gridBagLayout);
			jContentPane.add(jLabel, gridBagConstraints7);
			// Calling the field getters here is what creates the fields and registers their
			// listeners.
			jContentPane.add(getTxtDriver(), gridBagConstraints9);
			GridBagConstraints gbc_btnFindDriver = new GridBagConstraints();
			gbc_btnFindDriver.insets = new Insets(0, 0, 5, 5);
			gbc_btnFindDriver.gridx = 2;
			gbc_btnFindDriver.gridy = 0;
			jContentPane.add(getBtnFindDriver(), gbc_btnFindDriver);
			jContentPane.add(jLabel1, gridBagConstraints10);
			jContentPane.add(getTxtUser(), gridBagConstraints11);
			jContentPane.add(jLabel2, gridBagConstraints12);
			jContentPane.add(getTxtPassword(), gridBagConstraints13);
			jContentPane.add(jLabel3, gridBagConstraints14);
			jContentPane.add(getTxtUrl(), gridBagConstraints15);
			jContentPane.add(jLabel4, gridBagConstraints18);
			jContentPane.add(getTxtDialect(), gridBagConstraints22);
			GridBagConstraints gbc_btnFindDialect = new GridBagConstraints();
			gbc_btnFindDialect.insets = new Insets(0, 0, 5, 5);
			gbc_btnFindDialect.gridx = 2;
			gbc_btnFindDialect.gridy = 4;
			jContentPane.add(getBtnFindDialect(), gbc_btnFindDialect);
			// The action bar is built here, and building it creates the state listeners for OK,
			// Drop, Validate and Edit.
			jContentPane.add(getJPanel(), gridBagConstraints30);
			jContentPane.add(getJPanel1(), gridBagConstraints28);
		}
		return jContentPane;
	}

	@Override
	public Properties getProperties() {
		// Returns the base's Properties. Edits in the fields reach them only through
		// fieldsToProperties during Test.
		return dbmb.getProperties();
	}

	@Override
	public void setProperties(final Properties properties) {
		// Replaces the base's properties and then refreshes the fields from them. The validation
		// flags are left as they are.
		dbmb.setProperties(properties);
		updateAllFields();
	}
	
	@Override
	public void setVisible() {
		// Interface variant without arguments. It blocks like setVisible(true) because the dialog
		// is modal.
		setVisible(true);
	}
	
	@Override
	public void setDbStatus(final DatabaseManagerBase.DatabaseConfigurationInformationStatus dbConfStatus, boolean bDatabaseAvailable) {
		// Lets the owner push a new configuration status and availability. Both values fire events
		// that make the OK, Drop and Validate listeners recompute. Those listeners take the status
		// from dbmb.getStatus(), not from this argument.
		final DatabaseManagerBase.DatabaseConfigurationInformationStatus old = this.dbConfStatus;
		this.dbConfStatus = dbConfStatus;
		this.firePropertyChange("dbConfStatus", old, dbConfStatus);
		setDatabaseAvailable(bDatabaseAvailable);
	}

	/**
	 * This method initializes btnCancel	// @jve:decl-index=0:
	 * 	
	 * @return javax.swing.JButton	
	 */
	private javax.swing.JButton getBtnCancel() {
		if (btnCancel == null) {
			btnCancel = new javax.swing.JButton(Messages.getString("DatabaseManager.btnCancel.text"));
			btnCancel.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Closes without saving anything further. Properties already saved by Test,
					// Validate or Drop stay saved.
					status = CANCEL;
					getInstance().dispose();
				}});
		}
		return btnCancel;
	}
	/**
	 * Opens the driver-picking dialog, seeded with the jar of the currently registered external
	 * driver if there is one. Its result is accepted only when exactly one jar with exactly one
	 * class was chosen. Example: one jar listing two classes shows the too-many-classes message
	 * and empties the driver field. One jar with one class registers it with the ExternalDriverApp
	 * and puts the class name in the field.
	 */
	private JButton getBtnFindDriver() {
		if (btnFindDriver == null) {
			btnFindDriver = new JButton(Messages.getString("DatabaseManager.button.text"));
			btnFindDriver.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					final DlgUserDriver userDriver = getDlgUserDriver();
					// Raw Hashtable keyed by the jar URL string, with a JarAndClasses value. A
					// malformed URL leaves it empty and the picker starts with no jars.
					final Hashtable externalJars = new Hashtable();
					if (dbmb.getExternalDriverApp().getExternalDriverClass() != null) {
						final String driverJar = dbmb.getExternalDriverApp().getExternalDriverJar();
						if (driverJar != null)
							try {
								externalJars.put(driverJar, new JarAndClasses(new URL(driverJar)));
							} catch (MalformedURLException ex) { }
					}
					userDriver.setExternalJars(externalJars);
					userDriver.setVisible(true);
					// A status other than 0 from the picker leaves the field and the registered
					// driver unchanged.
					if (userDriver.getStatus() == 0) {
						final Hashtable jars = userDriver.getExternalJars();
						if (jars.size() > 1) {
							JOptionPane.showMessageDialog(getInstance(),
									Messages.getString("DatabaseManager.btnFindDriver.tooManyJarsError"),
									Messages.getString("DatabaseManager.btnFindDriver.tooManyJarsErrorTitle"),
									JOptionPane.INFORMATION_MESSAGE);
							getTxtDriver().setText("");
						} else {
							if (jars.size() == 1) {
								final Map.Entry sel = (Map.Entry) jars.entrySet().iterator().next();
								if (((JarAndClasses)sel.getValue()).size() > 1) {
									JOptionPane.showMessageDialog(getInstance(),
											Messages.getString("DatabaseManager.btnFindDriver.tooManyClassesError"),
											Messages.getString("DatabaseManager.btnFindDriver.tooManyClassesErrorTitle"),
											JOptionPane.INFORMATION_MESSAGE);
									getTxtDriver().setText("");
								} else if (((JarAndClasses)sel.getValue()).size() == 1) {
									dbmb.getExternalDriverApp().setExternalDriver((String)sel.getKey(), ((JarAndClasses)sel.getValue()).get(0));
									// If registration reports ERROR, the field keeps its previous
									// text and the stored error is shown.
									if (dbmb.getExternalDriverApp().getStatus() == ExternalDriverApp.Status.ERROR) {
										ExceptionDialog.showMessage(dbmb.getExternalDriverApp().getLastError());
									} else {
										getTxtDriver().setText(((JarAndClasses)sel.getValue()).get(0));
									}
								} else getTxtDriver().setText("");
							}
						}
					}
				}
			});
			btnFindDriver.setToolTipText(Messages.getString("DatabaseManager.btnFindDriver.toolTipText"));
		}
		return btnFindDriver;
	}
	/**
	 * Created once with this dialog as owner and reused on later clicks.
	 */
	private DlgUserDriver getDlgUserDriver() {
		if (userDriver == null)
			userDriver = new DlgUserDriver(this);
		return userDriver;
	}
	/**
	 * Same flow as the driver finder, applied to the dialect. It is seeded from the external
	 * dialect jar, requires one jar with one class, registers that class through
	 * setExternalDialect, and writes the class name into the dialect field.
	 */
	private JButton getBtnFindDialect() {
		if (btnFindDialect == null) {
			btnFindDialect = new JButton(Messages.getString("DatabaseManager.button.text_1"));
			btnFindDialect.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					final DlgUserDialect userDialect = getDlgUserDialect();
					final Hashtable externalJars = new Hashtable();
					if (dbmb.getExternalDriverApp().getExternalDialectClass() != null) {
						final String dialectJar = dbmb.getExternalDriverApp().getExternalDialectJar();
						if (dialectJar != null)
							try {
								externalJars.put(dialectJar, new JarAndClasses(new URL(dialectJar)));
							} catch (MalformedURLException ex) { }
					}
					userDialect.setExternalJars(externalJars);
					userDialect.setVisible(true);
					if (userDialect.getStatus() == 0) {
						final Hashtable jars = userDialect.getExternalJars();
						if (jars.size() > 1) {
							JOptionPane.showMessageDialog(getInstance(),
									Messages.getString("DatabaseManager.btnFindDialect.tooManyJarsError"),
									Messages.getString("DatabaseManager.btnFindDialect.tooManyJarsErrorTitle"),
									JOptionPane.INFORMATION_MESSAGE);
							getTxtDialect().setText("");
						} else {
							if (jars.size() == 1) {
								final Map.Entry sel = (Map.Entry) jars.entrySet().iterator().next();
								if (((JarAndClasses)sel.getValue()).size() > 1) {
									JOptionPane.showMessageDialog(getInstance(),
											Messages.getString("DatabaseManager.btnFindDialect.tooManyClassesError"),
											Messages.getString("DatabaseManager.btnFindDialect.tooManyClassesErrorTitle"),
											JOptionPane.INFORMATION_MESSAGE);
									getTxtDialect().setText("");
								} else if (((JarAndClasses)sel.getValue()).size() == 1) {
									dbmb.getExternalDriverApp().setExternalDialect((String)sel.getKey(), ((JarAndClasses)sel.getValue()).get(0));
									if (dbmb.getExternalDriverApp().getStatus() == ExternalDriverApp.Status.ERROR) {
										ExceptionDialog.showMessage(dbmb.getExternalDriverApp().getLastError());
									} else {
										getTxtDialect().setText(((JarAndClasses)sel.getValue()).get(0));
									}
								} else getTxtDialect().setText("");
							}
						}
					}
				}
			});
		}
		return btnFindDialect;
	}
	/**
	 * Created once with this dialog as owner and reused, like the driver picker.
	 */
	private DlgUserDialect getDlgUserDialect() {
		if (userDialect == null)
			userDialect = new DlgUserDialect(this);
		return userDialect;
	}
}
