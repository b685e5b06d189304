/*
 * Shows the concepts of one taxonomy in a two-column table and lets the user edit each concept's
 * friendly name. The panel builds its scroll pane and table on first use. The table's
 * ConceptsTableModel reads XBRLConcept rows through a Hibernate scrollable cursor and looks up
 * each concept's FriendlyConceptName when a cell asks for it. Callers reach the model through
 * getXBRLDatabaseTableModel to load a taxonomy with refresh(Long) and to begin, commit or roll
 * back the transaction that carries the edits.
 */
package com.elbeno.xbrl.maintenance.gui;

import com.elbeno.xbrl.manage.DbUtil;
import com.elbeno.xbrl.pojo.XBRLConcept;
import com.elbeno.xbrl.pojo.user.FriendlyConceptName;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.hibernate.Query;
import org.hibernate.ScrollableResults;

class ManualMode extends JPanel implements HasXBRLDatabaseTableModel
{
    private JScrollPane jScrollPane = null;
    private JTable jTable = null;
    private DbUtil dbUtil = null;
    private static final long serialVersionUID = 3967840212797058350L;
    
    
    
    /**
     * Carries a friendly-name entity in a table cell: toString gives the friendly name the table
     * displays, and getObject keeps the entity reachable.
     */
    private class FriendlyConceptNameWraper
    {
        FriendlyConceptName fcn;
        
        FriendlyConceptNameWraper(FriendlyConceptName fcn)
        {
            this.fcn = fcn;
        }
        
        public String toString()
        {
            return fcn.getFriendlyName();
        }
        
        public FriendlyConceptName getObject()
        {
            return fcn;
        }
        
        
    }
    
    
    
    
    
    
    /**
     * The row count comes from the cursor's size, and each cell call moves the shared cursor to
     * the requested row, so rows are read from the cursor and not copied into the model.
     */
    private class ConceptsTableModel extends TaxonomyXBRLDatabaseTableModel 
    {
        private Query conceptQuery;
        private Query friendlyNameQuery;
        private ScrollableResults results = null;
        private static final long serialVersionUID = 8735343691897943837L;
        
        protected ConceptsTableModel(DbUtil util)
        {
            super(util);
            addColumn("Taxonomy Name");
            addColumn("Excel Name");
            // Both queries are built once against the model's session and rebound with new
            // parameters on every refresh or cell access.
            conceptQuery = session.createQuery("from XBRLConcept where parent.id = :t");
            friendlyNameQuery = session.createQuery("from FriendlyConceptName where conceptId = :c");
             
        }
        
        /**
         * Needs taxonomyId, normally set through refresh(Long). The table is emptied before the
         * old cursor is closed, so it holds no rows that point into a closed cursor.
         */
        public void refresh()
        {
            setRowCount(0);
            if (results != null)
                results.close();
            results = conceptQuery.setLong("t",taxonomyId).scroll();
            // On an empty result last() is false and the row count stays zero. For five concepts
            // last() lands on row 4, giving five rows, and first() then rewinds.
            if (results.last())
            {
                // row numbers are zero-based
                setRowCount(results.getRowNumber() + 1);
                results.first();
            }
        }
        
        /**
         * Column 1 runs a friendly-name query on every call, so each repaint of that column
         * queries the database once per visible row. Any other column, or an empty row, gives
         * null.
         */
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            if (columnIndex == 0)
            {
                results.setRowNumber(rowIndex);
                XBRLConcept concept = (XBRLConcept) results.get(0);
                if (concept != null)
                    return concept.getConceptName();

            }
            else
                if (columnIndex == 1)
                {
                    results.setRowNumber(rowIndex);
                    XBRLConcept concept = (XBRLConcept) results.get(0);
                    if (concept != null)
                    {
                        FriendlyConceptName name = firstFriendlyName(concept);
                        if (name==null)
                            return null;
                        else
                            return new FriendlyConceptNameWraper(name);
                        
                    }
                }
            return null;
        }
        
        /**
         * The concept's friendly name, or null. Of duplicate names the first is shown and edited,
         * and all are kept.
         */
        private FriendlyConceptName firstFriendlyName(XBRLConcept concept)
        {
            List<?> names = friendlyNameQuery.setParameter("c", concept.getId()).list();
            return names.isEmpty() ? null : (FriendlyConceptName) names.get(0);
        }
        
        /**
         * Only the Excel Name column can be edited; concept names are read-only.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return columnIndex == 1;
        }

        /**
         * Changes the concept's first friendly name, or creates one tied to the concept id if it
         * has none, and saveOrUpdate inserts or updates it. With the session's flush mode set to
         * COMMIT, the change is written only when commit is called on the model.
         */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            if (columnIndex == 1)
            {
                results.setRowNumber(rowIndex);
                XBRLConcept concept = (XBRLConcept) results.get(0);
                if (concept != null)
                {
                    FriendlyConceptName name = firstFriendlyName(concept);
                    if (name==null)
                    {
                        name = new FriendlyConceptName();
                        name.setConceptId(concept.getId());
                        name.setFriendlyName(aValue.toString());
                    }
                    else
                        name.setFriendlyName(aValue.toString());
                    session.saveOrUpdate(name);
                    
                }
            }
            
            
            
        }
        
    }

    public ManualMode(DbUtil dbUtil)
    {
        super();
        this.dbUtil = dbUtil;
        initialize();
    }
    
    private void initialize()
    {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weighty=1.0;
        constraints.weightx=1.0;
        
        this.setLayout(new GridBagLayout());
        this.add(getJScrollPane(),constraints);
    }
    
    

    
    private JScrollPane getJScrollPane()
    {
        if (jScrollPane == null)
        {
            jScrollPane = new JScrollPane();
            jScrollPane.setViewportView(getJTable());
        }
        return jScrollPane;
    }
    
    /**
     * Built once, so each panel has one model and one Hibernate session.
     */
    private JTable getJTable()
    {
        if (jTable == null)
        {
            jTable = new JTable();
            jTable.setModel(new ConceptsTableModel(dbUtil));
        }
        return jTable;
    }
    
    
    public XBRLDatabaseTableModel getXBRLDatabaseTableModel()
    {
        return (ConceptsTableModel) getJTable().getModel();
    }

}
