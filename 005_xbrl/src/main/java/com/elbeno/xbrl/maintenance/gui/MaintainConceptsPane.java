/*
 * Lets the user pick a named taxonomy that has concepts and edit it in one of two tabs, Automatic
 * or Manual. FirstLevelXBRLDatabaseModel fills the combo box with FriendlyTaxonomy rows and passes
 * refresh, commit, beginTransaction and rollback on to the model of the tab currently shown. When
 * the selection moves, whether between combo items or between tabs, the model being left is
 * committed. The taxonomy URI is then mapped to an XBRLTaxonomy id, and the newly shown tab model
 * opens a transaction and reloads for that id.
 */
package com.elbeno.xbrl.maintenance.gui;

import com.elbeno.xbrl.manage.DbUtil;
import com.elbeno.xbrl.pojo.user.FriendlyTaxonomy;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.hibernate.Query;

public class MaintainConceptsPane extends JPanel implements HasXBRLDatabaseTableModel {

	private static final long serialVersionUID = 1791876489119865740L;
	private JLabel Taxonomy = null;
	private JComboBox<FriendlyTaxonomyWrapper> cmbTaxonomy = null;
	private JTabbedPane jTabbedPane = null;
	private AutomaticMode automaticModeTab = null;
	private ManualMode manualModeTab = null;
	private FirstLevelXBRLDatabaseModel firstLevelXBRLDatabaseModel = null;

	private DbUtil dbUtil;
	/**
	 * Tab shown before the latest tab change. The tab listener commits its model before switching,
	 * and the field stays null until the first change event.
	 */
	private HasXBRLDatabaseTableModel previousTabComponent = null;

	public MaintainConceptsPane(DbUtil dbUtil) {
		this.dbUtil = dbUtil;
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.fill = GridBagConstraints.BOTH;
		gridBagConstraints2.gridy = 1;
		gridBagConstraints2.weightx = 1.0;
		gridBagConstraints2.weighty = 1.0;
		gridBagConstraints2.gridwidth = 2;
		gridBagConstraints2.insets = new Insets(5, 5, 5, 5);
		gridBagConstraints2.gridx = 0;
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.gridy = 0;
		gridBagConstraints1.weightx = 0.0;
		gridBagConstraints1.insets = new Insets(5, 0, 0, 5);
		gridBagConstraints1.gridx = 1;
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints.gridy = 0;
		Taxonomy = new JLabel();
		Taxonomy.setText("Taxonomy:");
		this.setSize(300, 200);
		this.setLayout(new GridBagLayout());
		this.add(Taxonomy, gridBagConstraints);
		// The combo box is built before the tabbed pane because building it creates
		// firstLevelXBRLDatabaseModel, whose q2 the tab listener reads.
		this.add(getCmbTaxonomy(), gridBagConstraints1);
		this.add(getJTabbedPane(), gridBagConstraints2);
	}

	/**
	 * This method initializes cmbTaxonomy	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox<FriendlyTaxonomyWrapper> getCmbTaxonomy() {
		if (cmbTaxonomy == null) {
			cmbTaxonomy = new JComboBox<FriendlyTaxonomyWrapper>();
			cmbTaxonomy.setToolTipText("Only taxonomies with a local name assigned and concept definitions will appear here. Use the Maintain Taxonomies tab in if you don't see a taxonomy here.");

			firstLevelXBRLDatabaseModel = new FirstLevelXBRLDatabaseModel(dbUtil);
			cmbTaxonomy.addItemListener(new java.awt.event.ItemListener() { 
				@Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {    

					// 2 is ItemEvent.DESELECTED: the item being left, so the pending edits in the
					// current tab are committed before another taxonomy loads.
					if (e.getStateChange() == 2) {
						Component c = getJTabbedPane().getSelectedComponent();
						if (c != null && c instanceof HasXBRLDatabaseTableModel) {
							((HasXBRLDatabaseTableModel)c).getXBRLDatabaseTableModel().commit();
						}
					} else if (e.getStateChange() == 1) {
						Component c = getJTabbedPane().getSelectedComponent();
						if (c != null && c instanceof HasXBRLDatabaseTableModel) {
							FriendlyTaxonomyWrapper wrapper = (FriendlyTaxonomyWrapper)e.getItem();
							// 1 is ItemEvent.SELECTED. The URI of the new item is looked up as an
							// XBRLTaxonomy id and only the first result is taken, so the URI must
							// match at least one row. The tab model then starts a transaction
							// before refresh(taxonomyId).
							firstLevelXBRLDatabaseModel.q2.setString("u", wrapper.getObject().getURI());
							Long taxonomyId = (Long)firstLevelXBRLDatabaseModel.q2.list().iterator().next();

							((HasXBRLDatabaseTableModel)c).getXBRLDatabaseTableModel().beginTransaction();
							((TaxonomyXBRLDatabaseTableModel)((HasXBRLDatabaseTableModel)c).getXBRLDatabaseTableModel()).refresh(taxonomyId);
						}
					}
				}
			});  
		}
		return cmbTaxonomy;
	}

	/**
	 * This method initializes jTabbedPane	
	 * 	
	 * @return javax.swing.JTabbedPane	
	 */
	private JTabbedPane getJTabbedPane() {
		if (jTabbedPane == null) {
			jTabbedPane = new JTabbedPane();
			jTabbedPane.addTab("Automatic", null, getJPanel(), null);
			jTabbedPane.addTab("Manual", null, getJPanel1(), null);
			jTabbedPane.addChangeListener(new javax.swing.event.ChangeListener() { 
				@Override
				public void stateChanged(javax.swing.event.ChangeEvent e) {
					// Commits the tab being left, then records the newly selected tab for the next
					// change.
					if (getPreviousTabComponent() != null) {
						getPreviousTabComponent().getXBRLDatabaseTableModel().commit();
					}
					setPreviousTabComponent((HasXBRLDatabaseTableModel)jTabbedPane.getSelectedComponent());
					if (getPreviousTabComponent() != null) {

						Component c = getJTabbedPane().getSelectedComponent();
						if (c != null && c instanceof HasXBRLDatabaseTableModel) {
							// With no taxonomy selected nothing is loaded. That is the case on the
							// manual call below, because the combo box is still empty then.
							FriendlyTaxonomyWrapper item = (FriendlyTaxonomyWrapper)getCmbTaxonomy().getSelectedItem();
							if (item != null && item.getObject() != null) {
								firstLevelXBRLDatabaseModel.q2.setString("u", item.getObject().getURI());
								Long taxonomyId = (Long)firstLevelXBRLDatabaseModel.q2.list().iterator().next();

								((HasXBRLDatabaseTableModel)c).getXBRLDatabaseTableModel().beginTransaction();
								((TaxonomyXBRLDatabaseTableModel)((HasXBRLDatabaseTableModel)c).getXBRLDatabaseTableModel()).refresh(taxonomyId);
							}
						}
					}
				}
			});
			// trigger first time
			for (ChangeListener cl : jTabbedPane.getChangeListeners()) {
				// Runs the listener once by hand so previousTabComponent points at the initially
				// selected tab, which the first real change will then commit.
				cl.stateChanged(new ChangeEvent(jTabbedPane));
			}
		}
		return jTabbedPane;
	}
	private HasXBRLDatabaseTableModel getPreviousTabComponent() {
		return previousTabComponent;
	}
	private void setPreviousTabComponent(HasXBRLDatabaseTableModel previousTabComponent) {
		this.previousTabComponent = previousTabComponent;
	}
	/**
	 * This method initializes automaticModeTab	
	 * 	
	 * @return AutomaticMode	
	 */
	private AutomaticMode getJPanel() {
		if (automaticModeTab == null) {
			automaticModeTab = new AutomaticMode(dbUtil);
		}
		return automaticModeTab;
	}

	/**
	 * This method initializes manualModeTab	
	 * 	
	 * @return ManualMode	
	 */
	private ManualMode getJPanel1() {
		if (manualModeTab == null) {
			manualModeTab = new ManualMode(dbUtil);
		}
		return manualModeTab;
	}

	/**
	 * Model for the combo box rather than for a table. It reuses the session of
	 * XBRLDatabaseTableModel so that q1 and q2 run there, and it wraps each transaction call
	 * around the visible tab's model.
	 */
	private class FirstLevelXBRLDatabaseModel extends XBRLDatabaseTableModel {
		private static final long serialVersionUID = -66521269084509229L;
		/**
		 * q1 lists FriendlyTaxonomy rows whose URI belongs to an XBRLTaxonomy with at least one
		 * concept; q2 maps a URI to XBRLTaxonomy ids.
		 */
		private Query q1 = session.createQuery("from FriendlyTaxonomy where URI in (select URI from XBRLTaxonomy where size(concepts) > 0)");
		private Query q2 = session.createQuery("select id from XBRLTaxonomy where URI = :u");

		protected FirstLevelXBRLDatabaseModel(DbUtil dbUtil) {
			super(dbUtil);
		}

		@Override
		public void refresh() {
			// The selection is saved before the list is rebuilt and is set again afterwards.
			// Clearing and refilling the combo box can itself fire the item listener above,
			// committing or reloading the visible tab.
			Object selected = getCmbTaxonomy().getSelectedItem();
			getCmbTaxonomy().removeAllItems();
			for (FriendlyTaxonomy t : (List<FriendlyTaxonomy>)q1.list()) {
				FriendlyTaxonomyWrapper taxonomyWrapper = new FriendlyTaxonomyWrapper(t);
				getCmbTaxonomy().addItem(taxonomyWrapper);
			}
			if (selected != null)
				getCmbTaxonomy().setSelectedItem(selected);

			// After the combo box is refilled, the visible tab's model reloads as well.
			Component c = getJTabbedPane().getSelectedComponent();
			if (c != null && c instanceof HasXBRLDatabaseTableModel) {
				((HasXBRLDatabaseTableModel)c).getXBRLDatabaseTableModel().refresh();
			}
		}

		@Override
		public void commit() {
			// Each transaction call acts on this model's own state first and then on the visible
			// tab's model, so one outside call covers both levels.
			super.commit();
			Component c = getJTabbedPane().getSelectedComponent();
			if (c != null && c instanceof HasXBRLDatabaseTableModel) {
				((HasXBRLDatabaseTableModel)c).getXBRLDatabaseTableModel().commit();
			}
		}

		@Override
		public void beginTransaction() {
			super.beginTransaction();
			Component c = getJTabbedPane().getSelectedComponent();
			if (c != null && c instanceof HasXBRLDatabaseTableModel) {
				((HasXBRLDatabaseTableModel)c).getXBRLDatabaseTableModel().beginTransaction();
			}
		}

		@Override
		public void rollback() {
			super.rollback();
			Component c = getJTabbedPane().getSelectedComponent();
			if (c != null && c instanceof HasXBRLDatabaseTableModel) {
				((HasXBRLDatabaseTableModel)c).getXBRLDatabaseTableModel().rollback();
			}
		}
	}

	@Override
	public XBRLDatabaseTableModel getXBRLDatabaseTableModel() {
		return firstLevelXBRLDatabaseModel;
	}
}
