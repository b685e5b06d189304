/*
 * Builds friendly names for the concepts of one taxonomy by joining a chosen namespace prefix, a
 * typed separator and each concept name, and stores them through Hibernate. The nested table model
 * owns the session queries and the current taxonomyId; its refresh fills the prefix combo box,
 * while changes to the prefix or the separator redraw a sample list from a limited query. The
 * Update All button walks every concept of the taxonomy and creates a FriendlyConceptName row only
 * where a concept has none or has duplicates.
 */
package com.elbeno.xbrl.maintenance.gui;

import com.elbeno.xbrl.manage.DbUtil;
import com.elbeno.xbrl.pojo.XBRLConcept;
import com.elbeno.xbrl.pojo.user.FriendlyConceptName;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.hibernate.FlushMode;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Query;

/**
 * Lays out a prefix chooser, a separator field, a sample list and an Update All button, and
 * exposes its query-backed model through HasXBRLDatabaseTableModel.
 */
class AutomaticMode extends JPanel implements HasXBRLDatabaseTableModel {
	private static final long serialVersionUID = 1227655645512580351L;
	private JLabel 			jLabel = null;
	private JTextField 		txtSeparator = null;
	private JLabel 			jLabel1 = null;
	private JComboBox<String> cmbPrefix = null;
	private JLabel 			jLabel3 = null;
	private JList<String> 	jList = null;
	private JLabel 			jLabel5 = null;
	private JPanel jPanel2 = null;
	private JPanel jPanel3 = null;
	private JButton btnUpdateAll = null;
	/**
	 * Holds the session, taxonomyId and queries that updateSamples and the Update All handler read
	 * directly.
	 */
	private AutomaticModeVirtualXBRLDatabaseTableModel 
							virtualTableModel = null;

	/**
	 * This is the default constructor
	 */
	public AutomaticMode(DbUtil dbUtil) {
		super();
		initialize();
		// This assignment comes after initialize, which adds no combo items and sets no text, so
		// the listeners that call updateSamples, which dereferences this field, have not fired
		// yet.
		virtualTableModel = new AutomaticModeVirtualXBRLDatabaseTableModel(dbUtil);
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		GridBagConstraints gridBagConstraints111 = new GridBagConstraints();
		gridBagConstraints111.gridx = 1;
		gridBagConstraints111.gridwidth = 6;
		gridBagConstraints111.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints111.insets = new Insets(5, 0, 5, 0);
		gridBagConstraints111.gridy = 5;
		GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
		gridBagConstraints11.gridx = 1;
		gridBagConstraints11.gridwidth = 6;
		gridBagConstraints11.fill = GridBagConstraints.BOTH;
		gridBagConstraints11.weighty = 1.0;
		gridBagConstraints11.gridy = 4;
		jLabel5 = new JLabel();
		jLabel5.setText("Samples:"); //$NON-NLS-1$
		GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
		gridBagConstraints20.gridx = 1;
		gridBagConstraints20.gridy = 2;
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.gridx = 4;
		gridBagConstraints4.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints4.gridy = 1;
		jLabel3 = new JLabel();
		jLabel3.setText("Separator:"); //$NON-NLS-1$
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.gridy = 1;
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 6;
		gridBagConstraints1.insets = new Insets(5, 0, 0, 5);
		gridBagConstraints1.gridy = 1;
		jLabel1 = new JLabel();
		jLabel1.setText("Element Name"); //$NON-NLS-1$
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints3.gridy = 1;
		gridBagConstraints3.weightx = 0.5;
		gridBagConstraints3.insets = new Insets(5, 0, 0, 5);
		gridBagConstraints3.gridx = 5;
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints.gridy = 1;
		jLabel = new JLabel();
		jLabel.setText("Prefix:"); //$NON-NLS-1$
		GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
		gridBagConstraints10.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints10.gridy = 1;
		gridBagConstraints10.weightx = 0.5;
		gridBagConstraints10.insets = new Insets(5, 0, 0, 5);
		gridBagConstraints10.gridx = 3;
		// All header widgets share grid row 1; the sample panel in row 4 has weighty 1.0 so it
		// takes the extra height, and the button panel sits below it in row 5.
		this.setLayout(new GridBagLayout());
		this.setSize(new Dimension(341, 192));
		this.add(jLabel, gridBagConstraints);
		this.add(getCmbPrefix(), gridBagConstraints10);
		this.add(jLabel3, gridBagConstraints4);
		this.add(getTxtSeparator(), gridBagConstraints3);
		this.add(jLabel1, gridBagConstraints1);
		this.add(getJPanel2(), gridBagConstraints11);
		this.add(getJPanel3(), gridBagConstraints111);
	}

	/**
	 * This method initializes cmbPrefix	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	@SuppressWarnings("unchecked")
	private JComboBox<String> getCmbPrefix() {
		if (cmbPrefix == null) {
			cmbPrefix = new JComboBox<String>();
			cmbPrefix.setEditable(false);
			// Each selection change rebuilds the samples, so removeAllItems and addItem in refresh
			// also trigger sample updates.
			cmbPrefix.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					updateSamples();
				}
			});
		}
		return cmbPrefix;
	}

	/**
	 * Shows the names Update All would create for the first concepts of the taxonomy, using the
	 * current separator text and selected prefix.
	 */
	private void updateSamples() {
		String separator = getTxtSeparator().getText();
		String prefix = (String)getCmbPrefix().getSelectedItem();
		if ("<none>".equals(prefix)){ //$NON-NLS-1$
			prefix = ""; //$NON-NLS-1$
		}
		@SuppressWarnings("unchecked")
		final DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>)getJList().getModel();
		model.removeAllElements();
		// q2 is capped at ten results, so at most ten samples are listed however large the
		// taxonomy is.
		Iterator<XBRLConcept> iteratorXBRLConcept = virtualTableModel.q2.setParameter("i", virtualTableModel.taxonomyId).iterate(); //$NON-NLS-1$
		XBRLConcept concept;
		while (iteratorXBRLConcept.hasNext()){
			concept = iteratorXBRLConcept.next();
			model.addElement(prefix + separator + concept.getConceptName());
		}
	}

	/**
	 * This method initializes txtSeparator	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getTxtSeparator() {
		if (txtSeparator == null) {
			txtSeparator = new JTextField();
			// Insert, remove and attribute changes all refresh the samples, so every edit of the
			// separator shows its effect at once.
			txtSeparator.getDocument().addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) {
					updateSamples();
				}
				public void insertUpdate(DocumentEvent e) {
					updateSamples();
				}
				public void removeUpdate(DocumentEvent e) {
					updateSamples();
				}});
		}
		return txtSeparator;
	}

	/**
	 * This method initializes jList	
	 * 	
	 * @return javax.swing.JList	
	 */
	@SuppressWarnings("unchecked")
	private JList<String> getJList() {
		if (jList == null) {
			jList = new JList<String>();
			// A DefaultComboBoxModel is used because it supports addElement and removeAllElements,
			// which updateSamples relies on.
			jList.setModel(new DefaultComboBoxModel<String>());
		}
		return jList;
	}

	/**
	 * This method initializes jPanel2	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel2() {
		if (jPanel2 == null) {
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.fill = GridBagConstraints.BOTH;
			gridBagConstraints5.gridwidth = 1;
			gridBagConstraints5.gridx = 1;
			gridBagConstraints5.gridy = 0;
			gridBagConstraints5.weightx = 1.0;
			gridBagConstraints5.weighty = 1.0;
			gridBagConstraints5.insets = new Insets(5, 0, 0, 5);
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints.gridwidth = 1;
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.weightx = 0.0;
			gridBagConstraints.insets = new Insets(5, 5, 0, 0);
			jPanel2 = new JPanel();
			jPanel2.setLayout(new GridBagLayout());
			// The label is anchored top-left with no horizontal weight, while the list fills the
			// rest of the panel in both directions.
			jPanel2.add(jLabel5, gridBagConstraints);
			jPanel2.add(getJList(), gridBagConstraints5);
		}
		return jPanel2;
	}

	/**
	 * This method initializes jPanel3	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel3() {
		if (jPanel3 == null) {
			jPanel3 = new JPanel();
			jPanel3.setLayout(new GridBagLayout());
			jPanel3.add(getBtnUpdateAll(), new GridBagConstraints());
		}
		return jPanel3;
	}

	/**
	 * This method initializes btnUpdateAll	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getBtnUpdateAll() {
		if (btnUpdateAll == null) {
			btnUpdateAll = new JButton();
			btnUpdateAll.setText("Update All"); //$NON-NLS-1$
			btnUpdateAll.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					//  Knowing that sometimes this takes a long time to find out, then the 
					//      waiting cursor can be displayed
					Cursor oldCursor = getCursor();
					// The wait cursor covers the whole loop, and the finally block restores the
					// previous cursor even if a query or save throws.
					setCursor(new Cursor(Cursor.WAIT_CURSOR));
					try {
						//	Update all friendly names
						String separator = getTxtSeparator().getText();
						String prefix = (String)getCmbPrefix().getSelectedItem();
						if ("<none>".equals(prefix)){ //$NON-NLS-1$
							prefix = ""; //$NON-NLS-1$
						}
						// q3 is the same query as q2 without the ten-row limit, so every concept
						// of the taxonomy is visited.
						Iterator<XBRLConcept> iteratorXBRLConcept = virtualTableModel.
										q3.setParameter("i", virtualTableModel.taxonomyId).iterate(); //$NON-NLS-1$
						XBRLConcept concept;
						FriendlyConceptName friendlyConceptName = null;
						while (iteratorXBRLConcept.hasNext()){
							concept = iteratorXBRLConcept.next();
							//	intercept Non-Unique Data Error and if it occurs,
							//		then delete the duplicated friendly names 
							try {
								// Null means the concept has no friendly name yet; exactly one
								// existing name is kept unchanged and never overwritten with the
								// new pattern.
								friendlyConceptName = (FriendlyConceptName)virtualTableModel.
											q4.setParameter("c", concept.getId()).uniqueResult(); //$NON-NLS-1$
							}
							catch (NonUniqueResultException e1) {
								//  Remove all the friendly names of this concept so a new one is created
								Iterator<Object> iteratorBad;
								// When a concept has several friendly names, every one is deleted
								// so that a single fresh name replaces them below.
								for (iteratorBad = virtualTableModel.q4.setParameter("c", concept.getId()).iterate(); iteratorBad.hasNext(); ) {
									virtualTableModel.session.delete(iteratorBad.next());
								}
								friendlyConceptName = null;
							}
							// Only concepts with no name or with removed duplicates reach this
							// branch; for concept "Assets" with prefix "ifrs" and separator ":"
							// the stored name is "ifrs:Assets".
							if (friendlyConceptName == null) {
								friendlyConceptName = new FriendlyConceptName();
								friendlyConceptName.setConceptId(concept.getId());
								friendlyConceptName.setFriendlyName(prefix + separator + concept.getConceptName());
								virtualTableModel.session.saveOrUpdate(friendlyConceptName);
							}
							// Evicting each concept once handled keeps the session cache from
							// holding every concept of a large taxonomy.
							virtualTableModel.session.evict(concept);
						}
					}
					finally {
						setCursor(oldCursor);
					}
				}
			});
		}
		return btnUpdateAll;
	}

	/**
	 * Get the virtual model used for supporting friendly objects
	 * 
	 */
	public XBRLDatabaseTableModel getXBRLDatabaseTableModel() {
		// Returns the nested model, whose refresh is what loads the prefix list for the current
		// taxonomy.
		return virtualTableModel;
	}
	
	/**
	 * Table model for the automatic mode; refreshing it reloads the prefix list
	 */
	private class AutomaticModeVirtualXBRLDatabaseTableModel extends TaxonomyXBRLDatabaseTableModel {
		/**
		 * These field initializers run after super(dbUtil) returns, so the session inherited from
		 * the superclass is already available to build the queries.
		 */
		private Query q1 = session.createQuery(
				"select ns.prefix from Namespace as ns where ns.namespace in " + //$NON-NLS-1$
				"(select tx.namespace.namespace from XBRLTaxonomy as tx where tx.id = :i)" //$NON-NLS-1$
				).setReadOnly(true).setFlushMode(FlushMode.MANUAL);

		/**
		 * q2 and q3 are read-only with manual flush, as they only read concepts; the :i parameter
		 * is bound to taxonomyId on each use.
		 */
		Query q2 = session.createQuery(
				"from XBRLConcept where parent.id = :i" //$NON-NLS-1$
				).setMaxResults(10).setReadOnly(true).setFlushMode(FlushMode.MANUAL);

		Query q3 = session.createQuery(
				"from XBRLConcept where parent.id = :i" //$NON-NLS-1$
				).setReadOnly(true).setFlushMode(FlushMode.MANUAL);

		/**
		 * q4 is not read-only because the Update All handler deletes and saves the friendly names
		 * it finds or creates, and its flush mode is set to COMMIT.
		 */
		Query q4 = session.createQuery(
				"from FriendlyConceptName where conceptId = :c" //$NON-NLS-1$
				).setFlushMode(FlushMode.COMMIT);
		
		private static final long serialVersionUID = -2550383093908572464L;
		
		protected AutomaticModeVirtualXBRLDatabaseTableModel(DbUtil dbUtil) {
			super(dbUtil);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void refresh() {
			// The current selection is saved before the list is cleared so the user's prefix
			// choice can be restored after the reload.
			Object selectedValue = getCmbPrefix().getSelectedItem();
			getCmbPrefix().removeAllItems();
			Iterator<String> iteratorValues = q1.setParameter("i", taxonomyId).iterate(); //$NON-NLS-1$
			String prefix;
			while (iteratorValues.hasNext()){
				prefix = iteratorValues.next();
				if ((prefix != null) && !prefix.isEmpty()){
					getCmbPrefix().addItem(prefix);
				}
			}
			getCmbPrefix().addItem("<none>"); //$NON-NLS-1$
			// Nothing is reselected when no prefix was chosen before, leaving the combo box with
			// its default selection.
			if (selectedValue != null){
				getCmbPrefix().setSelectedItem(selectedValue);
			}
		}	
	}
}
