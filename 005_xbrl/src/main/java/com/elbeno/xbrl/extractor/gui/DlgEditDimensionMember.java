/*
 * Modal dialog that lets the user pick one dimension and one of its members for a given concept,
 * and returns the choice as an ExtractionDims. setExtractionDims queries the fact items of the
 * concept through the data access session. It gathers each explicit dimension, with every member
 * value seen for it, into a sorted map, fills the dimension combo from the map keys and preselects
 * an existing choice. Selecting a dimension refills the member combo from that dimension's entry
 * in the map. After the dialog closes, the caller reads getStatus and getExtractionDims. Both
 * combos hold QNameWrapper items, so QNames display with their prefix.
 */
package com.elbeno.xbrl.extractor.gui;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.pojo.QName;
import com.elbeno.xbrl.pojo.XBRLConcept;
import com.elbeno.xbrl.pojo.XBRLFactExplicitProperty;
import com.elbeno.xbrl.pojo.XBRLFactItem;
import com.elbeno.xbrl.pojo.XBRLFactProperty;
import com.elbeno.xbrl.pojo.etl.ExtractionDims;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DlgEditDimensionMember extends JDialog {
    private static final long serialVersionUID = 2244005085514999202L;
    /**
     * StatusOk
     */
    public static int OK = 0;
    /**
     * Status cancel
     */
    public static int CANCEL = -1;
    /**
     * status initial value
     */
    private int status = CANCEL;
    /**
     * lblDimension
     */
    private JLabel lblDimension;
    /**
     * cmbDimension
     */
    private JComboBox<QNameWrapper> cmbDimension;
    /**
     * lblMember
     */
    private JLabel lblMember;
    /**
     * cmbMember
     */
    private JComboBox<QNameWrapper> cmbMember;
    /**
     * panel
     */
    private JPanel panel;
    /**
     * btnOk
     */
    private JButton btnOk;
    /**
     * btnCancel
     */
    private JButton btnCancel;

    /**
     * Source of the session used by setExtractionDims; it must be usable whenever that method is
     * called.
     */
    private DatabaseExtractor.DataAccess dataAccess;

    /**
     * One comparator instance orders both the map keys and every member set. It compares local
     * names alone, so two QNames sharing a name but in different namespaces count as one entry.
     */
    private QNameComparator SINGLETONQNAMECOMPARATOR = new QNameComparator();
    /**
     * List of dimensions and their members found
     */
    private TreeMap<QName, SortedSet<QName>> sDimensionsAndMembers = new TreeMap<QName, SortedSet<QName>>(SINGLETONQNAMECOMPARATOR);

    /**
     * Constructor
     */
    public DlgEditDimensionMember(Window parent, DatabaseExtractor.DataAccess dataAccess) {
        // APPLICATION_MODAL blocks the caller in setVisible until OK or Cancel disposes the
        // dialog.
        super(parent, Dialog.ModalityType.APPLICATION_MODAL);
        this.dataAccess = dataAccess;
        
        Point p = ExceptionDialog.relativePosition(parent);
        this.setLocation(p);
        initialize();
    }

    /**
     * init component of the window
     */
    private void initialize() {
        // Column 1 takes all extra width, so both combos stretch while the labels keep their
        // preferred size. The rows hold the dimension, the member, then the button panel spanning
        // both columns.
        this.setSize(330, 145);
        this.setTitle(Messages.getString("DlgEditDimensionMember.WindowTitle.text")); //$NON-NLS-1$
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWeights = new double[] { 0.0, 1.0 };
        getContentPane().setLayout(gridBagLayout);
        GridBagConstraints gbc_lblDimension = new GridBagConstraints();
        gbc_lblDimension.insets = new Insets(5, 5, 5, 5);
        gbc_lblDimension.anchor = GridBagConstraints.EAST;
        gbc_lblDimension.gridx = 0;
        gbc_lblDimension.gridy = 0;
        getContentPane().add(getLblDimension(), gbc_lblDimension);
        GridBagConstraints gbc_cmbDimension = new GridBagConstraints();
        gbc_cmbDimension.insets = new Insets(5, 0, 5, 5);
        gbc_cmbDimension.fill = GridBagConstraints.HORIZONTAL;
        gbc_cmbDimension.gridx = 1;
        gbc_cmbDimension.gridy = 0;
        getContentPane().add(getCmbDimension(), gbc_cmbDimension);
        GridBagConstraints gbc_lblLblmember = new GridBagConstraints();
        gbc_lblLblmember.anchor = GridBagConstraints.EAST;
        gbc_lblLblmember.insets = new Insets(0, 5, 5, 5);
        gbc_lblLblmember.gridx = 0;
        gbc_lblLblmember.gridy = 1;
        getContentPane().add(getLblMember(), gbc_lblLblmember);
        GridBagConstraints gbc_cmbMember = new GridBagConstraints();
        gbc_cmbMember.insets = new Insets(0, 0, 5, 5);
        gbc_cmbMember.fill = GridBagConstraints.HORIZONTAL;
        gbc_cmbMember.gridx = 1;
        gbc_cmbMember.gridy = 1;
        getContentPane().add(getCmbMember(), gbc_cmbMember);
        GridBagConstraints gbc_panel = new GridBagConstraints();
        gbc_panel.gridwidth = 2;
        gbc_panel.insets = new Insets(0, 5, 0, 5);
        gbc_panel.fill = GridBagConstraints.HORIZONTAL;
        gbc_panel.gridx = 0;
        gbc_panel.gridy = 2;
        getContentPane().add(getPanel(), gbc_panel);
    }

    /**
     * @param concept
     * @param edims
     */
    public void setExtractionDims(XBRLConcept concept, ExtractionDims edims) {
        // Cleared first so that a second call on the same dialog does not keep dimensions from an
        // earlier concept.
        sDimensionsAndMembers.clear();
        // first extract the list of dims and members for this tag
        List<XBRLFactItem> lItems = dataAccess.getSession().createQuery("from XBRLFactItem f where f.concept = :c ").setParameter("c", concept).list();

        // Walks every fact item of the concept. Only explicit properties count, each adding its
        // member value under its dimension. A member seen twice, or two members with the same
        // local name, is kept once because the set uses the name comparator.
        for (Iterator<XBRLFactItem> iterator = lItems.iterator(); iterator.hasNext();) {
            XBRLFactItem xbrlFactItem = iterator.next();
            for (XBRLFactProperty factProp : xbrlFactItem.getProperties()) {
                if (factProp instanceof XBRLFactExplicitProperty) {
                    XBRLFactExplicitProperty factExpProp = (XBRLFactExplicitProperty) factProp;
                    SortedSet<QName> members = sDimensionsAndMembers.get(factExpProp.getDimension());
                    // The first sighting of a dimension creates its member set, ordered with the
                    // same comparator as the keys.
                    if (members == null) {
                        members = new TreeSet<QName>(SINGLETONQNAMECOMPARATOR);
                        sDimensionsAndMembers.put(factExpProp.getDimension(), members);
                    }
                    members.add(factExpProp.getExplicitDimensionValue());
                }
            }
        }
        // Refilling the dimension model selects its first entry, which fires the dimension
        // listener and fills the members. An empty map leaves both combos empty.
        updateModels();
        // The dimension is selected before the member because selecting the dimension refills the
        // member list. The new wrappers match existing entries through QNameWrapper.equals, and a
        // value absent from a list does not replace that combo's current selection.
        if (edims != null) {
            getCmbDimension().setSelectedItem(new QNameWrapper(edims.getDimension()));
            getCmbMember().setSelectedItem(new QNameWrapper(edims.getMember()));
        }
    }

    /**
     * Only the dimension combo is refilled here; the member combo follows through the dimension
     * listener.
     */
    private void updateModels() {
        Set<QName> dimQNames = sDimensionsAndMembers.keySet();
        ((QNameComboBoxModel)getCmbDimension().getModel()).setValues(dimQNames);
    }

    /**
     * @return Returns status.
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return Returns ExtractionDims.
     */
    public ExtractionDims getExtractionDims() {
        // Returns null unless both combos have a selection, for example when the concept had no
        // explicit properties and both lists are empty. Otherwise the result holds the two
        // selected QNames.
        ExtractionDims res = new ExtractionDims();
        QNameWrapper selectedItem = (QNameWrapper) getCmbDimension().getSelectedItem();
        if (selectedItem == null)
            return null;
        else
            res.setDimension(selectedItem.q);
        selectedItem = (QNameWrapper) getCmbMember().getSelectedItem();
        if (selectedItem == null)
            return null;
        else
            res.setMember(selectedItem.q);
        return res;
    }

    /**
     * lblDimension
     */
    private JLabel getLblDimension() {
        if (lblDimension == null) {
            lblDimension = new JLabel(Messages.getString("DlgEditDimensionMember.LblDimension.text")); //$NON-NLS-1$
        }
        return lblDimension;
    }

    /**
     * cmbDimension
     */
    private JComboBox<QNameWrapper> getCmbDimension() {
        if (cmbDimension == null) {
            cmbDimension = new JComboBox<QNameWrapper>();
            // A null selection, as after the model is cleared, gives an empty list and clears the
            // members. Otherwise the members come from the map entry for the chosen dimension, and
            // refilling selects the first member.
            cmbDimension.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    QNameWrapper selectedItem = (QNameWrapper) cmbDimension.getSelectedItem();
                    Collection<QName> lMembers = null;
                    if(selectedItem!=null)
                        lMembers = sDimensionsAndMembers.get(selectedItem.q);
                    else
                        lMembers = new Vector<QName>();
                    ((QNameComboBoxModel)getCmbMember().getModel()).setValues(lMembers);
                }
            });
            cmbDimension.setModel(new QNameComboBoxModel());
        }
        return cmbDimension;
    }

    /**
     * lblMember
     */
    private JLabel getLblMember() {
        if (lblMember == null) {
            lblMember = new JLabel(Messages.getString("DlgEditDimensionMember.LblLblMember.text")); //$NON-NLS-1$
        }
        return lblMember;
    }

    /**
     * cmbMember
     */
    private JComboBox<QNameWrapper> getCmbMember() {
        if (cmbMember == null) {
            cmbMember = new JComboBox<QNameWrapper>();
            cmbMember.setModel(new QNameComboBoxModel());
        }
        return cmbMember;
    }

    /**
     * panel
     */
    private JPanel getPanel() {
        if (panel == null) {
            panel = new JPanel();
            panel.add(getBtnOk());
            panel.add(getBtnCancel());
        }
        return panel;
    }

    /**
     * btnOk
     */
    private JButton getBtnOk() {
        if (btnOk == null) {
            btnOk = new JButton(Messages.getString("DlgEditDimensionMember.BtnOk.text")); //$NON-NLS-1$
            btnOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The status is set before dispose, so the caller reads OK once the modal call
                    // returns; closing the window any other way leaves CANCEL.
                    status = OK;
                    DlgEditDimensionMember.this.dispose();
                }
            });
            // Copies Cancel's preferred size so both buttons match; getBtnCancel builds Cancel if
            // it does not exist yet.
            btnOk.setPreferredSize(getBtnCancel().getPreferredSize());
        }
        return btnOk;
    }

    /**
     * btnCancel
     */
    private JButton getBtnCancel() {
        if (btnCancel == null) {
            btnCancel = new JButton(Messages.getString("DlgEditDimensionMember.BtnCancel.text")); //$NON-NLS-1$
            btnCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    status = CANCEL;
                    DlgEditDimensionMember.this.dispose();
                }
            });
        }
        return btnCancel;
    }

    /**
     * Orders by local name only, ignoring the namespace; the map and every member set depend on
     * this single ordering.
     */
    private class QNameComparator implements Comparator<QName> {
        public int compare(QName first, QName second) {
            return first.getName().compareTo(second.getName());
        }
    }

    /**
     * Wraps a QName for display in the combos. Equality and hash cover both the outer dialog and
     * the QName, so new wrappers built from the same QName select existing entries.
     */
    private class QNameWrapper {
        
        private QName q;

        QNameWrapper(QName q) {
            this.q = q;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // With prefix p and name Amount the entry displays as p:Amount; a null or empty prefix
            // shows just Amount.
            String prefix = (q.getNamespace().getPrefix());
            if (prefix != null && !prefix.isEmpty()) {
                sb.append(prefix).append(':');
            }
            sb.append(q.getName());
            return sb.toString();
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Including the outer dialog keeps the hash consistent with equals, which treats
            // wrappers from different dialogs as unequal.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((q == null) ? 0 : q.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            QNameWrapper other = (QNameWrapper) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (q == null) {
                if (other.q != null)
                    return false;
            } else if (!q.equals(other.q))
                return false;
            return true;
        }

        private DlgEditDimensionMember getOuterType() {
            return DlgEditDimensionMember.this;
        }
    }

    /**
     * Model used by both combos. setValues replaces all entries with wrappers in the collection's
     * iteration order, which for the sorted key set and member sets means ascending local name.
     */
    public class QNameComboBoxModel extends DefaultComboBoxModel<QNameWrapper> {
        public void setValues(Collection<QName> col) {
            // Clearing also drops the selection, so the first element added becomes selected
            // again, and an empty collection leaves no selection. The collection must be non-null.
            removeAllElements();
            for (Iterator<QName> iterator = col.iterator(); iterator.hasNext();) {
                QName qName = iterator.next();
                addElement(new QNameWrapper(qName));
            }
        }

        private static final long serialVersionUID = 8516390479997270158L;
        
    }

}
